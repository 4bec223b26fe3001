/*
 * Robolectric tests that load pages of the bundled book database through BookInfo and BookPage.
 * They check four things: the chosen language picks each element's text and language-bound assets,
 * reloading a page replaces what it held, and design coordinates are scaled by the screen width
 * over 768. They also check that word regions line up with word timings, and that the book's
 * resource element carries its sound. Before each test the reader activity is started, its
 * "book.db" is opened read-only, and a BookInfo is built at the display width in English. The
 * database is closed after each test.
 */
package com.welbebex.android.qbook.model;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.activities.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookPageTest {
    /**
     * Tolerance for comparing scaled double coordinates, which pick up rounding error from the
     * division by 768.
     */
    private static final double DELTA = 1e-9;

    private ReaderActivity activity;
    private SQLiteDatabase db;
    private String path;
    private int width;
    private BookInfo book;

    @Before
    public void openBook() {
        activity = Reader.start();
        // The book file the activity uses; the tests read the same database it reads.
        path = activity.getDatabasePath("book.db").getPath();
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // The screen width sets the scale BookInfo applies to design pixels, so expected values
        // below are written as design pixels times width / 768.
        width = activity.getResources().getDisplayMetrics().widthPixels;
        book = new BookInfo(path, width, "en");
    }

    @After
    public void closeBook() {
        // Closed after every test because each test opens its own handle in openBook.
        db.close();
    }

    /**
     * Page numbers are 1-based, so page 1 is index 0. The page's elements are loaded in the given
     * language before it is returned.
     */
    private BookPage page(int number, String lang) {
        BookPage page = book.getPages().get(number - 1);
        page.loadElements(db, lang, activity);
        return page;
    }

    /**
     * Linear search by element name; a missing name fails the test with the name in the message.
     */
    private static PageElement element(BookPage page, String name) {
        for (PageElement element : page.getElements()) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        throw new AssertionError("no element " + name);
    }

    /**
     * Asset paths in the order the element lists them, so a single-item list checks both content
     * and count.
     */
    private static List<String> paths(PageElement element) {
        List<String> paths = new ArrayList<>();
        for (ElementAsset asset : element.getAssets()) {
            paths.add(asset.getPath());
        }
        return paths;
    }

    @Test
    public void languageChoosesTextAndAssets() {
        PageElement story = element(page(1, "fr"), "story_text");
        assertEquals("Le petit chat dort sur le tapis.", story.getText());
        assertEquals("L'histoire", story.getDescription());
        assertEquals(Arrays.asList("audio/narration_fr.mp3"), paths(story));

        BookPage page = page(1, "en");
        story = element(page, "story_text");
        assertEquals("The little cat sat on the warm mat.", story.getText());
        assertEquals("The story", story.getDescription());
        assertEquals(Arrays.asList("audio/narration_en.mp3"), paths(story));
        assertEquals(Arrays.asList("images/p1_background.png"), paths(element(page, "background")));

        // German has no story text, so the text and description come back as empty strings with no
        // narration. The background image, not tied to a language, still loads.
        page = page(1, "de");
        story = element(page, "story_text");
        assertEquals("", story.getText());
        assertEquals("", story.getDescription());
        assertEquals(0, story.getAssets().size());
        assertEquals(Arrays.asList("images/p1_background.png"), paths(element(page, "background")));
    }

    @Test
    public void loadsReplaceWhatThePageHeld() {
        // Index 1 is page 2. Each loader runs twice, so any duplicate left by the second pass
        // would show in the counts below.
        BookPage page = book.getPages().get(1);
        for (int i = 0; i < 2; i++) {
            page.loadElements(db, "en", activity);
            page.loadEventTriggers(db, "en", activity);
            page.loadViewPorts(db, "en", activity);
        }
        List<Integer> ids = new ArrayList<>();
        for (PageElement element : page.getElements()) {
            ids.add(element.getId());
        }
        // Front-most first: the page puts each view beneath those before it.
        assertEquals(Arrays.asList(37, 34, 28, 17, 16, 15, 14, 13, 12, 11, 10, 9), ids);
        assertEquals(2, page.anchors.size());
        // Page 2's triggers all belong to elements, so none is the page's own.
        assertEquals(0, page.getAnimationTriggers().size());
        assertEquals("details", element(page, "details_button").getTriggers().get(0).getName());

        // Page 1 has one page-level trigger. Loading it twice must still leave exactly one, with
        // its time of 500.
        BookPage first = book.getPages().get(0);
        first.loadEventTriggers(db, "en", activity);
        first.loadEventTriggers(db, "en", activity);
        assertEquals(1, first.getAnimationTriggers().size());
        assertEquals(500, first.getAnimationTriggers().get(0).getTime());
    }

    @Test
    public void anchorsAreScaledAndNeverNull() {
        // For example, a 1080-pixel-wide screen gives 1080 / 768 = 1.40625, so the anchor at
        // design y 900 is expected at 1265.625.
        double scale = width / 768.0;
        BookPage page = book.getPages().get(1);
        page.loadViewPorts(db, "en", activity);
        assertEquals("details", page.anchors.get(0).getName());
        assertEquals(900 * scale, page.anchors.get(0).getY(), DELTA);
        assertEquals("start", page.anchors.get(1).getName());
        assertEquals(200 * scale, page.anchors.get(1).getY(), DELTA);

        BookPage first = book.getPages().get(0);
        first.loadViewPorts(db, "en", activity);
        // A page with no anchors yields an empty list rather than null, so size() is safe here.
        assertEquals(0, first.anchors.size());
    }

    @Test
    public void everyWordHasItsTimingAndTheLinkWordItsLink() {
        for (String lang : new String[]{"en", "fr"}) {
            PageElement story = element(page(1, lang), "story_text");
            List<WordRegion> regions = story.getWordRegions();
            List<WordTiming> timings = story.getTimings();
            // The language is passed as the assertion message so a failure names it. The English
            // sentence has eight words and the French one seven.
            assertEquals(lang, lang.equals("en") ? 8 : 7, regions.size());
            assertEquals(lang, regions.size(), timings.size());
            for (int i = 0; i < regions.size(); i++) {
                assertEquals(lang, regions.get(i).getStart(), timings.get(i).getStart());
                assertEquals(lang, regions.get(i).getLength(), timings.get(i).getLength());
                // Only "cat" in English and "chat" in French carries link id 1; every other word
                // must have link id 0.
                boolean link = regions.get(i).getWord().equals(lang.equals("en") ? "cat" : "chat");
                assertEquals(lang, link ? 1 : 0, regions.get(i).getLinkId());
            }
            assertEquals(1, story.getLinks().get(0).getId());
        }
    }

    @Test
    public void coordinatesAreDesignPixelsTimesScale() {
        double scale = width / 768.0;
        BookPage page = page(1, "en");
        assertEquals(1024 * scale, page.getHeight(), DELTA);
        PageElement hills = element(page, "hills");
        assertEquals(420 * scale, hills.getY(), DELTA);
        assertEquals(768 * scale, hills.getWidth(), DELTA);
        assertEquals(200 * scale, hills.getHeight(), DELTA);
        PageElement story = element(page, "story_text");
        assertEquals(60 * scale, story.getX(), DELTA);
        assertEquals(40 * scale, story.getFontSize(), DELTA);
        // Index 7 is the eighth English word, "mat". Its fractional design values, such as 686.8,
        // are still multiplied by the same scale.
        WordRegion mat = story.getWordRegions().get(7);
        assertEquals(60 * scale, mat.getX(), DELTA);
        assertEquals(686.8 * scale, mat.getY(), DELTA);
        assertEquals(62.4 * scale, mat.getWidth(), DELTA);
        assertEquals(46.8 * scale, mat.getHeight(), DELTA);
    }

    @Test
    public void resourceElementHasTheBell() {
        // No language chosen yet: the book's first language, English.
        PageElement resources = new BookInfo(path, width, null).getResourceElement();
        assertEquals("Shared sounds", resources.getDescription());
        ElementAsset bell = resources.getAssets().get(0);
        assertEquals("bell", bell.getAdditionalInfo());
        assertEquals("audio/bell.mp3", bell.getPath());
        // The resource asset's extra info is the same when the book is opened in French.
        assertEquals("bell", new BookInfo(path, width, "fr").getResourceElement().getAssets().get(0).getAdditionalInfo());
    }
}
