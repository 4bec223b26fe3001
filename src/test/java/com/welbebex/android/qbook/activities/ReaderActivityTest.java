/*
 * Runs the reader on the shipped book under Robolectric and checks whole features. Each test taps
 * page elements or their overlays, found by element id, then checks what the reader starts,
 * broadcasts, plays, saves or draws. Tests begin with the local start helper, which returns once
 * pages 1 and 2 are loaded. Later pages are reached with goToPage followed by Reader.page, which
 * runs the main looper until that page's fragment is loaded. listen collects the reader's
 * broadcasts for one test, and tearDown clears static caches so one test's folders and readers do
 * not reach the next.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.b.a.a.v0;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.suke.widget.SwitchButton;
import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0009.R;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.TextBlockView;
import com.welbebex.android.qbook.views.TextOverlayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    /**
     * The text of element 3 on page 1 in each language, as read back by storyText.
     */
    private static final String ENGLISH_STORY = "The little cat sat on the warm mat.";
    private static final String FRENCH_STORY = "Le petit chat dort sur le tapis.";

    /**
     * Filled in arrival order by the receiver that listen registers; tests read it by index from
     * 0, so listen must run before the action whose broadcasts are checked.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * FileProvider's root cache and the LocalBroadcastManager singleton are static and outlive the
     * test. Setting mInstance to null makes the next getInstance build a fresh manager with no
     * receivers.
     */
    @After
    public void tearDown() throws ReflectiveOperationException {
        Reader.forgetFileProviderRoots();
        // The readers of earlier tests would stay registered with the shared broadcast manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void goToPageShowsThatPage() {
        ReaderActivity reader = Reader.start();
        reader.goToPage(3);
        Reader.page(reader, 3);
        // goToPage counts pages from 1 and the pager counts items from 0, so page 3 is item 2.
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    @Test
    public void goingToPageTwoScrollsItToItsStartAnchor() {
        ReaderActivity reader = start();
        reader.goToPage(2);
        PageFragment page = Reader.page(reader, 2);
        // The anchor "start" is 200 design pixels down
        assertEquals((int) (200 * page.getPage().getScale()), page.pageScrollView.getScrollY());
    }

    @Test
    public void languageButtonReloadsTheBookInFrench() {
        ReaderActivity reader = start();
        element(Reader.page(reader, 1), 7).getView().performClick();
        // The chosen language is read back from the default shared preferences, and page 1 is
        // fetched again because the book reloads.
        assertEquals("fr", language(reader));
        assertEquals(FRENCH_STORY, storyText(Reader.page(reader, 1)));
    }

    @Test
    public void languageListOfTheMenuSwitchesToThePickedLanguage() {
        ReaderActivity reader = start();
        reader.menuButton.performClick();
        // Item 0 of the menu opens the language list for a result. Robolectric only records that
        // request, so the test builds LanguageList itself from the recorded intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        LanguageList list = Robolectric.buildActivity(LanguageList.class, request.intent).setup().get();
        ListView items = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Français
        items.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());

        // Backing out of the list changes nothing
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ENGLISH_STORY, storyText(Reader.page(reader, 1)));
        // The list's own result code and intent are handed back, as the system would deliver them
        // after it finishes.
        shadowOf(reader).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("fr", language(reader));
        assertEquals(FRENCH_STORY, storyText(Reader.page(reader, 1)));
    }

    @Test
    public void languageSwitchKeepsThePageShown() {
        ReaderActivity reader = start();
        reader.goToPage(3);
        // Overlay 27 switches the language from page 3; the pager must stay on item 2, and element
        // 26 must now point at the French picture.
        overlay(Reader.page(reader, 3), 27).performClick();
        PageFragment page = Reader.page(reader, 3);
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertEquals("images/label_read_fr.png", element(page, 26).getAssets().get(0).getPath());
    }

    @Test
    public void languageSwitchWhileThePagesReloadKeepsTheReaderRunning() throws InterruptedException {
        ReaderActivity reader = start();
        element(Reader.page(reader, 1), 7).getView().performClick();
        // Tapped again once the new pages are read but before the main thread has built their views
        loadedNotShown(reader, 2);
        element(loadedNotShown(reader, 1), 7).getView().performClick();
        assertEquals(FRENCH_STORY, storyText(Reader.page(reader, 1)));
    }

    @Test
    public void menuElementOpensTheMenu() {
        ReaderActivity reader = start();
        overlay(Reader.page(reader, 1), 8).performClick();
        // Overlay 8 opens the same menu as the menu button, with the two entries checked here.
        assertArrayEquals(new CharSequence[]{"Languages", "Read to me"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void readToMeLocksTouchAndHighlightsUntilStoppedFromTheMenu() {
        ReaderActivity reader = start();
        listen(reader);
        reader.menuButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Broadcasts and highlighting are posted to the main looper, so they only show up after
        // idle.
        Reader.idle();
        assertTrue(reader.isTouchLocked());
        assertEquals("QBookNotification.action.AutoPlayTurnedOn", broadcasts.get(0).getAction());

        TextBlockView story = (TextBlockView) element(Reader.page(reader, 1), 3).getView();
        // highlights counts background-colour spans on the story text: one while a word is being
        // read, none after stopping.
        assertEquals(1, highlights(story));

        reader.menuButton.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // While reading, the menu offers only the stop entry, which is why item 0 is clicked here.
        assertArrayEquals(new CharSequence[]{"Stop reading"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        Reader.idle();
        assertFalse(reader.isTouchLocked());
        assertEquals("QBookNotification.action.AutoPlayTurnedOff", broadcasts.get(1).getAction());
        assertEquals(0, highlights(story));
    }

    @Test
    public void readToMeTurnsToPageTwoWhenPageOnesNarrationEnds() {
        ReaderActivity reader = start();
        listen(reader);
        reader.menuButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Page 1's narration lasts 3.9 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(pageChanged(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pageChanged(2).getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false));
        // At least item 1, since reading may already have moved beyond page 2.
        assertTrue(reader.viewPager.getCurrentItem() >= 1);
    }

    @Test
    public void readToMeOnTheLastPageEndsAfterIt() {
        ReaderActivity reader = start();
        reader.goToPage(3);
        PageFragment page = Reader.page(reader, 3);
        listen(reader);
        // Overlay 26 starts reading on page 3. With no page after it, reading turns itself off, so
        // after one idle the list begins with the on broadcast and ends with the off one.
        overlay(page, 26).performClick();
        assertTrue(reader.isTouchLocked());
        Reader.idle();
        assertEquals("QBookNotification.action.AutoPlayTurnedOn", broadcasts.get(0).getAction());
        assertEquals("QBookNotification.action.AutoPlayTurnedOff", broadcasts.get(broadcasts.size() - 1).getAction());
        assertFalse(reader.isTouchLocked());
    }

    @Test
    public void photoFromTheCameraShowsInTheFrame() throws Exception {
        ReaderActivity reader = start();
        // Page 2 is loaded beside page 1
        PageFragment page = Reader.page(reader, 2);
        element(page, 17).getView().performClick();
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The reader must hand the camera a content Uri from its file provider rather than a file
        // path.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());

        // The camera writes the photo through the Uri
        try (OutputStream out = reader.getContentResolver().openOutputStream(output)) {
            // The test writes what a camera would: a 7 by 5 image through the same Uri.
            ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // The result carries no data, so the frame can only get the photo from the Uri the reader
        // gave out.
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) element(page, 16).getView()).getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
    }

    @Test
    public void fullScreenButtonPlaysTheVideoOnFromWhereThePlayerIs() {
        ReaderActivity reader = start();
        // Page 2, loaded beside page 1, holds the player
        PlayerView player = AppConfig.getInstance().playerView;
        // The player is moved to 1500 ms so the full-screen activity's start position can be
        // checked against it.
        player.getPlayer().seekTo(1500);
        player.findViewById(R.id.exo_controller).findViewById(R.id.exo_fullscreen_button).performClick();

        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("video/clip.mp4", intent.getStringExtra("VideoFile"));
        // The full-screen activity receives the file, window 0 and position 1500 as extras.
        assertEquals(0, intent.getIntExtra("mResumeWindow", -1));
        assertEquals(1500, intent.getLongExtra("mResumePosition", 0));
        // Building the activity from the recorded intent plays the part of the system starting it.
        Activity fullScreen = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
        PlayerView fullPlayer = (PlayerView) ((ViewGroup) fullScreen.findViewById(android.R.id.content)).getChildAt(0);
        // The full-screen player must be set to play and be at or past the handed-over 1500 ms.
        assertTrue(fullPlayer.getPlayer().getPlayWhenReady());
        assertTrue(fullPlayer.getPlayer().g() >= 1500);
    }

    @Test
    public void recordButtonRecordsAndMergesTheSegments() throws Exception {
        ReaderActivity reader = start();
        reader.goToPage(3);
        PageFragment page = Reader.page(reader, 3);
        // The first tap on overlay 31 starts a recording, shown by a recorder view whose
        // MediaRecorder is in the recording state.
        overlay(page, 31).performClick();
        AudioRecorderView recorder = find(page.getView(), AudioRecorderView.class);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder.recorder).getState());
        File folder = new File(reader.getExternalFilesDir(null), "recording");
        // The test writes the two numbered segments that recording would leave, from MP4
        // resources.
        copy("segment1.mp4", new File(folder, "recording_en_capture_3_1.mp3"));
        copy("segment2.mp4", new File(folder, "recording_en_capture_3_2.mp3"));
        // The second tap stops recording and merges the segments into one file named without a
        // number.
        overlay(page, 31).performClick();

        assertNull(find(page.getView(), AudioRecorderView.class));
        // After a merge only the merged file is left; the segments are deleted.
        assertArrayEquals(new String[]{"recording_en_capture_3.mp3"}, folder.list());
        List<Track> tracks = MovieCreator.build(new File(folder, "recording_en_capture_3.mp3").getPath()).getTracks();
        assertEquals(1, tracks.size());
        // "soun" is the MP4 handler type of an audio track; its sample count must equal the two
        // segments' counts added together.
        assertEquals("soun", tracks.get(0).getHandler());
        assertEquals(samples("segment1.mp4") + samples("segment2.mp4"), tracks.get(0).getSamples().size());
    }

    @Test
    public void recordingThatCannotBeMergedKeepsItsSegments() throws Exception {
        ReaderActivity reader = start();
        reader.goToPage(3);
        PageFragment page = Reader.page(reader, 3);
        File folder = new File(reader.getExternalFilesDir(null), "recording");
        File segment = new File(folder, "recording_en_capture_3_1.mp3");
        overlay(page, 31).performClick();
        // What a recording stopped at once leaves
        assertTrue(segment.createNewFile());
        // Stopping with only an empty segment must not delete it.
        overlay(page, 31).performClick();
        assertTrue(segment.exists());

        overlay(page, 31).performClick();
        copy("segment1.mp4", segment);
        // The merged file can't be written
        assertTrue(new File(folder, "recording_en_capture_3.mp3").mkdir());
        // Here the segment is valid but a folder takes the merged file's name, so writing fails
        // and the segment is kept.
        overlay(page, 31).performClick();
        assertTrue(segment.exists());
    }

    @Test
    public void recordingEndsWhenTheTimeIsUpAndReplacesTheLongerOneBefore() throws Exception {
        ReaderActivity reader = start();
        reader.goToPage(3);
        PageFragment page = Reader.page(reader, 3);
        File folder = new File(reader.getExternalFilesDir(null), "recording");
        File merged = new File(folder, "recording_en_capture_3.mp3");
        folder.mkdirs();
        // An earlier, longer recording
        Files.write(merged.toPath(), new byte[20_000]);
        overlay(page, 31).performClick();
        copy("segment1.mp4", new File(folder, "recording_en_capture_3_1.mp3"));

        // Recordings last 30 s at most
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(find(page.getView(), AudioRecorderView.class));
        // The overlay's selected state marks a running recording and is cleared when it stops.
        assertFalse(overlay(page, 31).isSelected());
        assertArrayEquals(new String[]{"recording_en_capture_3.mp3"}, folder.list());
        // A shorter file shows the merge replaced the earlier recording rather than writing over
        // its start only.
        assertTrue("the earlier recording's end is left in the file", merged.length() < 20_000);
    }

    @Test
    public void pagePlayerPlaysAndPausesFromItsControlAndPlaysAgainAfterAPageChange() {
        ReaderActivity reader = start();
        reader.goToPage(2);
        PlayerView view = AppConfig.getInstance().playerView;
        View playPause = view.findViewById(R.id.exo_play_pause);
        // The play-pause control toggles the page's player and its content description between
        // Pause and Play.
        playPause.performClick();
        assertTrue(view.getPlayer().isPlaying());
        assertEquals("Pause", playPause.getContentDescription());
        playPause.performClick();
        assertFalse(view.getPlayer().isPlaying());
        assertEquals("Play", playPause.getContentDescription());

        playPause.performClick();
        // Leaving page 2 while playing must pause the player and reset the control to Play.
        reader.goToPage(3);
        Reader.page(reader, 3);
        assertEquals("Play", playPause.getContentDescription());
        reader.goToPage(2);
        // Back on page 2, one tap must start playing again.
        playPause.performClick();
        assertTrue(view.getPlayer().isPlaying());
    }

    @Test
    public void reloadOnResumeBuildsThePagesAfreshAndTheirPlayersGoWithThem() {
        ActivityController<ReaderActivity> controller = Reader.launch();
        ReaderActivity reader = controller.get();
        Reader.page(reader, 2);
        v0 player = (v0) AppConfig.getInstance().playerView.getPlayer();
        // The player of the first set of pages is told to play so that the reload can be seen to
        // stop it.
        player.setPlayWhenReady(true);

        // Pausing and resuming reloads the book; each page must have one text block or text box,
        // not one more per reload.
        controller.pause().resume();
        assertEquals(1, Reader.page(reader, 1).getTextBlocks().size());
        assertEquals(1, Reader.page(reader, 2).getTextBoxes().size());
        // The old pages' player must have stopped once its pages are gone.
        assertFalse(player.isPlaying());

        player = (v0) AppConfig.getInstance().playerView.getPlayer();
        player.setPlayWhenReady(true);
        // The new pages' player must also stop when the reader is destroyed.
        controller.pause().stop().destroy();
        assertFalse(player.isPlaying());
    }

    @Test
    public void petsSwitchKeepsItsSavedStateAcrossAReload() {
        ReaderActivity reader = start();
        // tap sends touch events rather than performClick. Each Reader.start builds a new reader,
        // so the state seen there came from saved storage.
        tap(find(Reader.page(reader, 2).getView(), SwitchButton.class));
        SwitchButton pets = find(Reader.page(Reader.start(), 2).getView(), SwitchButton.class);
        assertTrue(pets.isChecked());
        tap(pets);
        assertFalse(find(Reader.page(Reader.start(), 2).getView(), SwitchButton.class).isChecked());
    }

    @Test
    public void linkOverlaysOpenTheWebsiteRingTheBellShowThePictureAndGoToPageTwo() throws Exception {
        ReaderActivity reader = start();
        reader.goToPage(3);
        PageFragment page = Reader.page(reader, 3);
        // Hooks are set before the taps, so the bell's player is index 0 and the picture's sound
        // player index 1.
        List<MediaPlayer> players = players();

        // Overlay 22 opens the website with ACTION_VIEW.
        overlay(page, 22).performClick();
        Intent website = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://example.com/", website.getDataString());

        overlay(page, 25).performClick();
        assertPlays(reader, "audio/bell.mp3", players.get(0));

        overlay(page, 29).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView picture = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        assertPlays(reader, "audio/show.mp3", players.get(1));
        // Tapping the picture closes the dialog and releases its sound player, leaving it in the
        // END state.
        picture.performClick();
        Reader.idle();
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // A touch on the page reaches the target through the label over it
        tap(overlay(page, 23));
        // Overlay 23 leads to page 2, item 1 of the pager.
        assertEquals(1, reader.viewPager.getCurrentItem());
    }

    @Test
    public void guideOpensThePdfAtTheBooksPageAndItsCloseButtonClosesIt() throws Exception {
        ReaderActivity reader = start();
        reader.goToPage(3);
        overlay(Reader.page(reader, 3), 32).performClick();
        Reader.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        PDFView pdf = dialog.findViewById(R.id.pdfView);
        // PDFView keeps its source in private fields, so the asset name and first page are read by
        // reflection.
        Object source = field(field(pdf, "decodingAsyncTask"), "docSource");
        assertEquals("docs/guide.pdf", field(source, "assetName"));
        // "pdf;2": the viewer counts pages from 0
        assertEquals(1, field(pdf, "defaultPage"));
        dialog.findViewById(R.id.button_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void textBoxesSaveTheirTextAndShowItAfterAReloadUntilTheNameIsCleared() {
        ReaderActivity reader = start();
        PageFragment page = Reader.page(reader, 2);
        // The name box is the one with a hint; the notes box has none.
        EditText name = textBox(page, true);
        EditText notes = textBox(page, false);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // DONE on an empty name box leaves it enabled, so an empty name is not kept as final.
        assertTrue("an empty box is saved", name.isEnabled());
        name.setText("Ada");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After a name is entered, DONE saves it and disables the box.
        assertFalse(name.isEnabled());
        notes.requestFocus();
        notes.setText("Likes cats");
        // The notes box saves when it loses focus rather than on DONE.
        notes.clearFocus();

        // A new reader must show both saved texts and keep the name box disabled.
        page = Reader.page(Reader.start(), 2);
        name = textBox(page, true);
        assertEquals("Ada", name.getText().toString());
        assertFalse(name.isEnabled());
        assertEquals("Likes cats", textBox(page, false).getText().toString());
        // Overlay 28 clears the saved name and enables the box again.
        overlay(page, 28).performClick();
        assertEquals("", name.getText().toString());
        assertTrue(name.isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsAPngOfThePageWithoutTheShareButton() throws Exception {
        ReaderActivity reader = start();
        // Granted first, so the share goes straight to the chooser without a permission request.
        shadowOf(reader.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        reader.goToPage(3);
        PageFragment page = Reader.page(reader, 3);
        View share = element(page, 30).getView();
        overlay(page, 30).performClick();

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welbebex.android.qbook.TAN0009.provider", uri.getAuthority());
        assertEquals("image/png", reader.getContentResolver().getType(uri));
        Bitmap png;
        try (InputStream in = reader.getContentResolver().openInputStream(uri)) {
            png = BitmapFactory.decodeStream(in);
        }
        View content = (View) share.getParent();
        // The PNG has the size of the page content that holds the share button.
        assertEquals(content.getWidth(), png.getWidth());
        assertEquals(content.getHeight(), png.getHeight());
        // Where the share button's colour would be, at its left end, the page shows through
        assertEquals(Color.TRANSPARENT, png.getPixel(share.getLeft() + 8, share.getTop() + share.getHeight() / 2));
        // The button must be shown again after the PNG is made.
        assertEquals(View.VISIBLE, share.getVisibility());
    }

    @Test
    public void shareWithoutTheStoragePermissionsSendsThePageOnceTheyAreAnswered() {
        ReaderActivity reader = start();
        reader.goToPage(3);
        overlay(Reader.page(reader, 3), 30).performClick();
        // Only the permissions are asked for
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(reader).getNextStartedActivity().getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(reader).getLastRequestedPermission();
        reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(reader).getNextStartedActivity().getAction());
    }

    @Test
    public void videoMinimisesIntoItsCornerAndBackFromItsButton() {
        ReaderActivity reader = start();
        reader.goToPage(2);
        View page = Reader.page(reader, 2).getView();
        // The page beside it loads after it
        Reader.page(reader, 3);
        VideoView video = find(page, VideoView.class);
        ViewGroup.MarginLayoutParams full = (ViewGroup.MarginLayoutParams) video.getLayoutParams();
        View button = null;
        for (Button candidate : all(page, Button.class, new ArrayList<>())) {
            // Only a view of exactly class Button is taken, not a subclass, because the minimize
            // button is a plain Button.
            if (candidate.getClass() == Button.class) {
                button = candidate;
            }
        }
        assertTrue(button.getBackground() instanceof BitmapDrawable);

        button.performClick();
        ViewGroup.MarginLayoutParams small = (ViewGroup.MarginLayoutParams) video.getLayoutParams();
        assertEquals(full.width / 2, small.width);
        // The right and bottom edges stay where they were, so the video shrinks into its
        // bottom-right corner.
        assertEquals(full.leftMargin + full.width, small.leftMargin + small.width);
        assertEquals(full.topMargin + full.height, small.topMargin + small.height);
        button.performClick();
        // A second click gives back the full width.
        assertEquals(full.width, video.getLayoutParams().width);
    }

    @Test
    public void pageVideoPlaysItsCachedCopyWhileItsPageIsShown() {
        ReaderActivity reader = start();
        reader.goToPage(2);
        VideoView video = find(Reader.page(reader, 2).getView(), VideoView.class);
        assertTrue(video.isPlaying());
        // The video plays from a copy named clip.mp4 in the reader's cache folder, not from the
        // package.
        assertEquals(new File(reader.getCacheDir(), "clip.mp4").getPath(), shadowOf(video).getVideoPath());

        reader.goToPage(3);
        // Going to another page stops the video.
        assertFalse(video.isPlaying());
    }

    /** The reader with its first two pages loaded, so that no load is still running. */
    private static ReaderActivity start() {
        ReaderActivity reader = Reader.start();
        Reader.page(reader, 2);
        return reader;
    }

    /** Waits, without running the main looper, until the page's elements are read. */
    private static PageFragment loadedNotShown(ReaderActivity reader, int pageNumber) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
                PageFragment page = (PageFragment) fragment;
                if (page.getPage().getPageNumber() == pageNumber && page.isLoaded()) {
                    return page;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("page " + pageNumber + " did not load");
    }

    /**
     * Registered with the shared LocalBroadcastManager; the receiver stays until tearDown drops
     * that manager.
     */
    private void listen(Context context) {
        IntentFilter filter = new IntentFilter("QBookNotification.action.AutoPlayTurnedOn");
        filter.addAction("QBookNotification.action.AutoPlayTurnedOff");
        filter.addAction("QBookNotification.action.PageChanged");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The first page-changed broadcast for the given page, or null if none has come yet. A missing
     * page-number extra reads as 0, so it never matches a page from 1 up.
     */
    private Intent pageChanged(int pageNumber) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("QBookNotification.action.PageChanged")
                    && intent.getIntExtra("QBookNotification.param.PageNumber", 0) == pageNumber) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The segments come from /recording on the test classpath. REPLACE_EXISTING lets a segment
     * file created earlier be overwritten.
     */
    private void copy(String segment, File to) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/recording/" + segment)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The sample count of the first track of a /recording resource, used as the expected count
     * after merging.
     */
    private int samples(String segment) throws Exception {
        return MovieCreator.build(getClass().getResource("/recording/" + segment).getPath()).getTracks().get(0).getSamples().size();
    }

    /**
     * Counts background-colour spans across the whole text, which is how highlighted words show.
     */
    private static int highlights(TextBlockView block) {
        Spannable text = block.getSpannableText();
        return text.getSpans(0, text.length(), BackgroundColorSpan.class).length;
    }

    /** Players made from now on, each told by the place of its asset in the package. */
    private static List<MediaPlayer> players() {
        // Each file-descriptor data source becomes the string of its offset, so a player's source
        // tells which packaged asset it opened. Created players are added in creation order.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /**
     * Builds the expected source from the asset's descriptor the same way, so players must have
     * been called first for the comparison to hold.
     */
    private static void assertPlays(Context context, String asset, MediaPlayer player) throws Exception {
        AssetFileDescriptor fd = context.getAssets().openFd(asset);
        assertEquals(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    /** A finger down and up in the middle of the view, given to the page that holds it. */
    private static void tap(View view) {
        // getLeft and getTop are relative to the parent, so the event goes to the parent. Left 100
        // and width 50 give x 125.
        ViewGroup content = (ViewGroup) view.getParent();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Running the main looper delivers any click posted by the touch.
        Reader.idle();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Page 2's name box, whose hint is its description, or its notes box. */
    private static EditText textBox(PageFragment page, boolean nameBox) {
        for (EditText box : all(page.getView(), EditText.class, new ArrayList<>())) {
            // The name box is the one with a hint and the notes box the one without; the first
            // match in tree order is returned.
            if ((box.getHint() != null) == nameBox) {
                return box;
            }
        }
        throw new AssertionError("no text box");
    }

    private static String language(Context context) {
        // Null when no language has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Main.CurrentLanguage", null);
    }

    private static PageElement element(PageFragment page, int id) {
        // Searches the page model's elements, not its views, and throws AssertionError when the id
        // is missing.
        for (PageElement element : page.getPage().getElements()) {
            if (element.getId() == id) {
                return element;
            }
        }
        throw new AssertionError("no element " + id);
    }

    private static String storyText(PageFragment page) {
        return ((TextView) element(page, 3).getView()).getText().toString();
    }

    /** The tap area of an element that shows a picture over it. */
    private static TextOverlayView overlay(PageFragment page, int id) {
        // Searches the page's view tree for the overlay that carries the element with that id.
        for (TextOverlayView view : all(page.getView(), TextOverlayView.class, new ArrayList<>())) {
            if (view.element.getId() == id) {
                return view;
            }
        }
        throw new AssertionError("no overlay " + id);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type, new ArrayList<>());
        // The first match in depth-first order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> List<T> all(View view, Class<T> type, List<T> into) {
        // A matching view's children are not searched; other groups are visited child by child in
        // index order.
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
        return into;
    }
}
