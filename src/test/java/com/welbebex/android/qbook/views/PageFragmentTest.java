/*
 * Robolectric tests of PageFragment touch handling: dragging or tapping over a text block's words,
 * locking touches during read-aloud, group buttons with their child elements, and tapping animated
 * elements. Each test opens page 1 or page 3 of the reader, which sets the page and block fields
 * that the helpers use. Touches are MotionEvents sent to page.onTouch on the content layout at the
 * centre of a word region or at given points. The main looper is then advanced to let audio and
 * highlight timers run. Private state (TextBlockView's player, ImageElementView's selectedImage)
 * is read by reflection.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.activities.ReaderActivity;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.model.WordRegion;
import com.welbebex.android.qbook.model.WordTiming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PageFragmentTest {

    private PageFragment page;
    private TextBlockView block;

    @Test
    public void dragOverWordsPlaysTheRangeAndColoursEachWordUntilItsAudioEnds() throws Exception {
        openPage1();
        // Timings for regions 1 to 3 (little, cat, sat); the drag should play exactly this range.
        List<WordTiming> range = block.getTimmings().subList(1, 4);

        drag(1, 2, 3);
        // Reference time for when each word's colour should end, since playback starts at the
        // touch-up.
        long upTime = SystemClock.uptimeMillis();

        MediaPlayer player = narrationPlayer();
        assertTrue(player.isPlaying());
        assertEquals(Arrays.asList(4, 11, 15), colouredWords()); // little, cat, sat
        // Robolectric's clock may jump a frame or so while idling, hence the margins.
        for (WordTiming word : range) {
            // Word times are offsets into the narration, so each end is measured from the range's
            // first word. For example, a word at 1.6 s lasting 0.4 s, in a range starting at 1.2
            // s, should end 800 ms after the touch-up.
            long end = upTime + ms(word.getTime() - range.get(0).getTime() + word.getDuration());
            idle(end - 100 - SystemClock.uptimeMillis());
            assertTrue(word.getStart() + " early", colouredWords().contains(word.getStart()));
            idle(end + 100 - SystemClock.uptimeMillis());
            assertFalse(word.getStart() + " late", colouredWords().contains(word.getStart()));
        }
        WordTiming last = range.get(2);
        assertFalse(player.isPlaying());
        // The player should stop at the end of the last word in the range, within 50 ms.
        assertEquals(ms(last.getTime() + last.getDuration()), player.getCurrentPosition(), 50);
    }

    @Test
    public void dragBackOverAnEarlierWordKeepsTheFurthestEnd() throws Exception {
        openPage1();

        // Moving back from sat to cat before lifting must not shrink the range, so all three words
        // stay coloured.
        drag(1, 3, 2, 2); // little, over sat, back to cat

        assertEquals(Arrays.asList(4, 11, 15), colouredWords());
    }

    @Test
    public void tapOnALinkedWordPlaysAndHighlightsTheLinkedWords() throws Exception {
        openPage1();
        WordRegion cat = regionLinkedTo(block.element.getLinks().get(0).getId());
        WordTiming timing = timingOf(cat);

        touch(MotionEvent.ACTION_DOWN, cat);
        touch(MotionEvent.ACTION_UP, cat);

        Spannable text = block.getSpannableText();
        BackgroundColorSpan[] highlights = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Exactly one background span, covering the linked word's characters and nothing else.
        assertEquals(1, highlights.length);
        assertEquals(cat.getStart(), text.getSpanStart(highlights[0]));
        assertEquals(cat.getStart() + cat.getLength(), text.getSpanEnd(highlights[0]));
        MediaPlayer player = narrationPlayer();
        assertTrue(player.isPlaying());
        // Waits the word's duration plus 50 ms; by then playback must have stopped at the word's
        // end.
        idle(ms(timing.getDuration()) + 50);
        assertFalse(player.isPlaying());
        assertEquals(ms(timing.getTime() + timing.getDuration()), player.getCurrentPosition(), 50);
    }

    @Test
    public void touchDownOnATimedWordFreezesPagerAndPageScrollUntilTouchUp() {
        ReaderActivity reader = openPage1();
        WordRegion little = block.element.getWordRegions().get(1);
        // Whether the page scroll view takes touches depends on the page, so its initial state is
        // recorded and restored later rather than assumed.
        boolean pageScrolls = takesTouches(page.pageScrollView);

        // A touch beside the words must leave page swiping alone.
        page.onTouch(page.contentLayout, event(MotionEvent.ACTION_DOWN, 2, 2));
        assertTrue(takesTouches(reader.viewPager));
        page.onTouch(page.contentLayout, event(MotionEvent.ACTION_UP, 2, 2));

        touch(MotionEvent.ACTION_DOWN, little);
        // While a finger is down on a timed word, neither the view pager nor the page scroll view
        // may take a gesture.
        assertFalse(takesTouches(reader.viewPager));
        assertFalse(takesTouches(page.pageScrollView));

        touch(MotionEvent.ACTION_UP, little);
        assertTrue(takesTouches(reader.viewPager));
        assertEquals(pageScrolls, takesTouches(page.pageScrollView));
    }

    @Test
    public void touchesAreIgnoredWhileReadingAloud() throws Exception {
        ReaderActivity reader = openPage1();
        // Read-aloud mode locks touches, so the drag below must have no effect.
        reader.startAutoPlay();
        assertTrue(reader.isTouchLocked());

        touch(MotionEvent.ACTION_DOWN, block.element.getWordRegions().get(1));
        assertTrue(takesTouches(reader.viewPager));
        touch(MotionEvent.ACTION_UP, block.element.getWordRegions().get(3));
        // Lets anything posted by the touches run before checking.
        idle(1);

        assertTrue(narrationPlayer().isPlaying());
        assertEquals(0, colouredWords().size());
        // The drag neither coloured words nor turned the page; narration from auto-play keeps
        // going.
        assertEquals(0, reader.viewPager.getCurrentItem());
    }

    @Test
    public void groupButtonShowsItsChildrenAndPlaysUntilItsAudioEnds() {
        List<MediaPlayer> players = openPage3();
        // Element 18 is the group button; elements 19 and 20 are its children.
        ElementButton group = (ElementButton) element(18).getView();

        group.performClick();
        idle(1);

        assertEquals(View.VISIBLE, element(19).getView().getVisibility());
        assertEquals(View.VISIBLE, element(20).getView().getVisibility());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // At 1.3 s after the click the children are still shown; by 1.6 s the group has
        // deselected, hidden them and released its player.
        idle(1300);
        assertEquals(View.VISIBLE, element(19).getView().getVisibility());
        idle(300);
        assertFalse(group.selected);
        assertEquals(View.INVISIBLE, element(19).getView().getVisibility());
        assertEquals(View.INVISIBLE, element(20).getView().getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void hideSiblingChildHidesTheGroupForGood() {
        List<MediaPlayer> players = openPage3();
        element(18).getView().performClick();
        // Half a second in, while the group is still selected and playing.
        idle(500);

        // Element 20 hides its sibling; this must hide element 19 and end the group's player at
        // once.
        element(20).getView().performClick();

        assertEquals(View.INVISIBLE, element(19).getView().getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // The group's own 1.5 s deselect must not bring it back.
        idle(1500);
        assertEquals(View.INVISIBLE, element(19).getView().getVisibility());
        assertEquals(1, players.size());
    }

    @Test
    public void afterHideSiblingTheGroupButtonIsDeselectedAndTheNextTapSelectsIt() throws Exception {
        List<MediaPlayer> players = openPage3();
        ElementButton group = (ElementButton) element(18).getView();
        group.performClick();
        idle(500);

        element(20).getView().performClick();
        // The group button must also drop its selected state and selected picture, so the next tap
        // selects it again rather than deselecting it.
        assertFalse(group.selected);
        assertFalse(showsSelectedPicture(group));

        group.performClick();
        idle(1);
        assertTrue(group.selected);
        assertTrue(showsSelectedPicture(group));
        assertEquals(View.VISIBLE, element(19).getView().getVisibility());
        // The newest player is the one this second tap created.
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void tapStartsTheAnimationItLandsInOnly() {
        openPage1();
        AnimatedElementView bird = (AnimatedElementView) element(4).getView();
        ElementAnimation cat = (ElementAnimation) element(6).getView();
        float right = bird.getX() + bird.getWidth();
        float bottom = bird.getY() + bird.getHeight();
        float middleX = bird.getX() + bird.getWidth() / 2f;
        float middleY = bird.getY() + bird.getHeight() / 2f;

        // Points one pixel past the bird's right edge and bottom edge must not start it.
        tap(right + 1, middleY);
        tap(middleX, bottom + 1);
        assertTrue(bird.isStopped());

        tap(middleX, middleY);
        assertFalse(bird.isStopped());
        // A tap on the bird starts only the bird, not the cat animation.
        assertFalse(cat.running);

        tap(cat.getX() + cat.getWidth() / 2f, cat.getY() + cat.getHeight() / 2f);
        assertTrue(cat.running);
    }

    private ReaderActivity openPage1() {
        ReaderActivity reader = Reader.start();
        page = Reader.page(reader, 1);
        block = page.getTextBlocks().get(0);
        return reader;
    }

    /** Page 3 once its trigger's own click of group1 has run out; collects the players made after. */
    private List<MediaPlayer> openPage3() {
        ReaderActivity reader = Reader.start();
        // Page 3's own trigger clicks the group button on arrival.
        reader.goToPage(3);
        page = Reader.page(reader, 3);
        // Waits out that click's playback and deselect, so tests start from an idle group.
        idle(3000);
        List<MediaPlayer> players = new ArrayList<>();
        // Registered after the idle, so players made during the trigger's click are not collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /**
     * Finds an element by id among the page's loaded elements; a missing id fails the test.
     */
    private PageElement element(int id) {
        for (PageElement element : page.getPage().getElements()) {
            if (element.getId() == id) {
                return element;
            }
        }
        throw new AssertionError("no element " + id);
    }

    /** Whether the picture shown over the group button is its selected one. */
    private boolean showsSelectedPicture(ElementButton button) throws ReflectiveOperationException {
        // The group's picture is the child placed right after the button in the content layout. It
        // counts as selected when its bitmap is the very object held in the private selectedImage
        // field.
        ImageElementView picture = (ImageElementView) page.contentLayout.getChildAt(page.contentLayout.indexOfChild(button) + 1);
        Field selected = ImageElementView.class.getDeclaredField("selectedImage");
        selected.setAccessible(true);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap() == selected.get(picture);
    }

    private WordRegion regionLinkedTo(int linkId) {
        for (WordRegion region : block.element.getWordRegions()) {
            if (region.getLinkId() == linkId) {
                return region;
            }
        }
        throw new AssertionError("no word linked to " + linkId);
    }

    private WordTiming timingOf(WordRegion word) {
        // Timings are matched to a region by the word's start offset in the text.
        for (WordTiming timing : block.getTimmings()) {
            if (timing.getStart() == word.getStart()) {
                return timing;
            }
        }
        throw new AssertionError("no timing for " + word.getWord());
    }

    /** Down on the first word, moves over the middle ones, up on the last (indexes of regions). */
    private void drag(int... words) {
        // Needs at least one index: with one, the down and up land on the same word, and with
        // none, words[0] throws.
        List<WordRegion> regions = block.element.getWordRegions();
        touch(MotionEvent.ACTION_DOWN, regions.get(words[0]));
        for (int i = 1; i < words.length - 1; i++) {
            touch(MotionEvent.ACTION_MOVE, regions.get(words[i]));
        }
        touch(MotionEvent.ACTION_UP, regions.get(words[words.length - 1]));
    }

    /**
     * Touches the centre of the region, in the same scaled coordinates the layout uses.
     */
    private void touch(int action, WordRegion word) {
        page.onTouch(page.contentLayout, event(action,
                (float) (word.getX() + word.getWidth() / 2), (float) (word.getY() + word.getHeight() / 2)));
    }

    private void tap(float x, float y) {
        page.onTouch(page.contentLayout, event(MotionEvent.ACTION_DOWN, x, y));
        page.onTouch(page.contentLayout, event(MotionEvent.ACTION_UP, x, y));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Whether the view would take a gesture that starts on it. */
    private static boolean takesTouches(View view) {
        boolean taken = view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        // The cancel ends the probe gesture so the view is not left mid-touch for the next check.
        view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 1, 1));
        return taken;
    }

    /** Text starts of the words coloured in the block's highlight colour. */
    private List<Integer> colouredWords() {
        Spannable text = block.getSpannableText();
        List<Integer> starts = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Every foreground span must use the element's highlight colour, so only highlighted
            // words are counted.
            assertEquals(Color.parseColor(block.element.getHighlightColor()), span.getForegroundColor());
            starts.add(text.getSpanStart(span));
        }
        // Sorted by start, so the result does not depend on the order getSpans returns.
        starts.sort(null);
        return starts;
    }

    private MediaPlayer narrationPlayer() throws ReflectiveOperationException {
        // TextBlockView keeps its narration player private, so it is read by reflection.
        Field player = TextBlockView.class.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(block);
    }

    private static int ms(double seconds) {
        // Converts seconds to whole milliseconds, rounding: 1.2345 s gives 1235 ms.
        return (int) Math.round(seconds * 1000);
    }

    private static void idle(long millis) {
        // Waits computed from the clock can already be past, so negative values are clamped to
        // zero.
        ShadowLooper.idleMainLooper(Math.max(0, millis), TimeUnit.MILLISECONDS);
    }
}
