package com.welbebex.android.qbook.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.b.a.a.v0;
import c.g.b_2;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.suke.widget.SwitchButton;
import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.TAN0009.R;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.activities.LanguageList;
import com.welbebex.android.qbook.activities.ReaderActivity;
import com.welbebex.android.qbook.misc.Placeholder;
import com.welbebex.android.qbook.model.AnimationTrigger;
import com.welbebex.android.qbook.model.BookInfo;
import com.welbebex.android.qbook.model.BookPage;
import com.welbebex.android.qbook.model.ElementAction;
import com.welbebex.android.qbook.model.ElementAsset;
import com.welbebex.android.qbook.model.ElementLink;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.model.PageEventInfo;
import com.welbebex.android.qbook.model.ScrollAnchor;
import com.welbebex.android.qbook.model.WordRegion;
import com.welbebex.android.qbook.model.WordTiming;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements OnTouchListener because onCreateView registers this fragment on contentLayout, so
 * every touch on the page content reaches onTouch; onTouch returns true for every event, so the
 * content layout receives the rest of each gesture after its down event.
 */
public class PageFragment extends Fragment implements View.OnTouchListener {

    /**
     * The last element of type 33, 34 or 201 loaded on this page and the VideoView built for it;
     * each later video element on the page replaces both, and they are handed to ReaderActivity
     * when the page is already visible.
     */
    private PageElement videoElement;
    private VideoView videoView;
    /**
     * Overlay of the last element loaded with a record_audio action; onRecordingTimeUp clicks it
     * so that a time-up ends the recording through the same toggle the user taps.
     */
    public TextOverlayView recordButton;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment;
     * newInstance is the path that fills in the page, and onCreate restores the page from the
     * arguments.
     */
    public PageFragment() {

    }

    /**
     * Created on the UI thread only for a type-201 video and handed to ReaderActivity after a
     * complete load; it stays null on pages without such an element.
     */
    private VideoPlayerHelper videoHelper;
    /**
     * Element whose overlay shares a capture of the page; set during loading for each element with
     * a capture action, so with several such elements it holds the last one.
     */
    public PageElement captureElement;
    /**
     * Size of the minimise button drawn over a type-201 video, derived from 60 by 62 and the page
     * scale in newInstance.
     */
    private int minButtonWidth;
    private int minButtonHeight;

    /**
     * Set directly by newInstance and again from the serialized Page argument in onCreate, so a
     * fragment the framework recreates gets its page back.
     */
    private BookPage pageData = null;
    /**
     * The last type-100 element marked autoplay or looping; it starts when this page becomes
     * visible or resumes without reload, and stops when the page is hidden or paused.
     */
    private ElementAnimation autoPlayAnimation = null;
    /**
     * Both lists are created anew at the start of each loadElements run; runPendingClick searches
     * them for the name of an auto-start trigger.
     */
    private List<ElementButton> clickableViews;
    private List<TextOverlayView> overlayViews;


    /**
     * Animation of the type-502 button most recently selected while it has audio;
     * resetElementGroup stops it.
     */
    private ElementAnimation activeAnimation;
    private boolean isMenuVisible = false;
    private BroadcastReceiver pageReceiver = null;
    /**
     * Copied from the IsAutoPlayOn extra of the last page broadcast and passed to each
     * TextBlockView built afterwards; AutoPlayTurnedOff clears it.
     */
    private boolean isAutoPlayOn = false;
    /**
     * A block enters textBlocks only after its view has been added on the UI thread, but enters
     * pendingTextBlocks as soon as the loading thread builds it; touch selection, playback and
     * teardown use textBlocks, and getAllTextBlocks returns pendingTextBlocks.
     */
    private final ArrayList<TextBlockView> textBlocks = new ArrayList<>();
    private final ArrayList<AnimatedElementView> animations = new ArrayList<>();
    /**
     * Views that onTouch hit-tests by their bounds on finger up and clicks directly; every entry
     * must also be a View, because onTouch casts it to one.
     */
    private final ArrayList<View.OnClickListener> clickListeners = new ArrayList<>();
    private final ArrayList<TextBlockView> pendingTextBlocks = new ArrayList<>();
    /**
     * Type-600 answer boxes in the order they were built, exposed through getTextBoxes; onResume
     * empties it before a reload.
     */
    private final ArrayList<EditText> textBoxes = new ArrayList<>();
    /**
     * Parent of every element view; onCreateView creates it at the page's full size and registers
     * this fragment as its touch listener.
     */
    FrameLayout contentLayout = null;
    public PageScrollView pageScrollView = null;
    Context context = null;
    /**
     * The type-502 button clicked most recently; resetElementGroup clicks it once more to deselect
     * it when it is still selected.
     */
    private ElementButton selectedButton = null;

    /**
     * Screen page size set in onCreateView from the orientation and page scale; when the page
     * data's own size differs from it, isPageSizeChanged is true and the scroll view may scroll.
     */
    int pageWidth = 0;
    int pageHeight = 0;

    /**
     * Created in onCreate on the main thread, so every runnable loadElements posts from the
     * loading thread runs on the UI thread, in the order it was posted.
     */
    private Handler uiHandler = null;
    /**
     * Preview image of the page, shown until a complete load removes its ImageView and clears both
     * fields.
     */
    private Bitmap pageBitmap = null;
    private ImageView pageImageView = null;
    public c.g.c_2 exoPlayer = null;

    /**
     * Extra pixels added on each side of a word region for touch hits and debug outlines; a word
     * 40 by 20 at (100, 50) answers touches with x from 96 to 145 and y from 46 to 75.
     */
    private int touchPadding = 5;
    /**
     * First and last word regions of the current touch; they are compared by identity, and all
     * four selection fields are cleared when the finger lifts.
     */
    private WordRegion firstTouchedWord = null;
    private WordRegion lastTouchedWord = null;
    /**
     * Created in every onCreateView but only attached when the page is wider than the screen page;
     * runPendingClick scrolls it together with the page scroll view.
     */
    private HorizontalScrollView horizontalScroll = null;
    /**
     * Carries the delayed button deselects, scheduled animation triggers and the delayed pending
     * click; AutoPlayTurnedOff removes all of them at once.
     */
    final Handler delayHandler = new Handler();
    Map<String, EditText> textBoxesByName = new HashMap<>();
    /**
     * Timings of the first and last words of a drag; words whose times lie between them are
     * highlighted and played.
     */
    WordTiming selectionStart = null;
    WordTiming selectionEnd = null;
    /**
     * Start anchor found for an auto-start start_after trigger; runPendingClick scrolls to it once
     * the page has loaded.
     */
    private boolean hasScrollTarget = false;
    private double scrollX = 0;
    private double scrollY = 0;
    /**
     * Taken from the extra info of the capture and record_audio elements while loading; with
     * several such elements, the last one loaded sets them.
     */
    public String captureBaseName = "";
    public String recordingName = "";
    public Boolean hideSelfOnCapture = false;
    /**
     * Set at the end of every loadElements run, including cancelled and empty ones;
     * runPendingClick acts only after this, and otherwise leaves pendingScroll for the load to
     * pick up.
     */
    private boolean hasLoaded = false;

    /**
     * loaded becomes true only when a load reaches every element without a cancel; loadCancelled
     * is polled between elements; allowReload decides whether onResume rebuilds the page.
     */
    private boolean loadCancelled = false;
    private boolean loaded = false;
    private boolean allowReload = true;

    /**
     * Set when runPendingClick runs before loading has finished; loadElements clears it and runs
     * the click itself a second later.
     */
    private boolean pendingScroll = false;
    /**
     * Set when a type-200 element is built; the page-change receiver, onResume and onDestroyView
     * act on it when it is not null.
     */
    private v0 mediaPlayer;
    /**
     * Name of an auto-start trigger found on the page, reset to empty at each load;
     * runPendingClick clicks every button and overlay with that name.
     */
    private String pendingClickName = "";
    /**
     * Not null while a background load runs; startLoading ignores further calls until the thread
     * clears it at its end.
     */
    private Thread loadThread = null;
    public static b_2 audioPlayer;

    /**
     * Passed to the full-screen video activity as mResumeWindow and mResumePosition; the position
     * is clamped to zero or more.
     */
    private int resumeWindow;
    private long resumePosition;

    private List<ElementButton> buttons = new ArrayList<ElementButton>();
    private List<ImageElementView> imageElements = new ArrayList<ImageElementView>();

    /**
     * Stores the page directly and as the Page argument, since onCreate reads it back from the
     * arguments. The minimum button size scales with the page: at scale 1.5 it becomes 90 by 93.
     */
    public static PageFragment newInstance(BookPage page, ReaderActivity activity) {
        PageFragment pf = new PageFragment();

        pf.pageData = page;


        Bundle args = new Bundle();
        args.putSerializable("Page", page);
        pf.setArguments(args);

        pf.minButtonWidth= (int)Math.round(page.getScale()*60);
        pf.minButtonHeight= (int)Math.round(page.getScale()*62);

        return pf;
    }

    /**
     * Starts FullScreenVideoActivity with the asset path and the playback place read from the
     * PlayerView kept on the application object, which the type-200 branch of loadElements stores
     * there.
     */
    final void openFullScreenVideo(String videoFile) {

        Intent intent = new Intent(getActivity(), FullScreenVideoActivity.class);


        AppConfig appConfig = (AppConfig) getActivity().getApplication();

        resumeWindow = appConfig.playerView.getPlayer().M();
        resumePosition = Math.max(0, appConfig.playerView.getPlayer().g());

        intent.putExtra("VideoFile", videoFile);
        intent.putExtra("mResumeWindow", resumeWindow);
        intent.putExtra("mResumePosition", resumePosition);

        startActivity(intent);
    }

    /**
     * Stops only animations that are still running; the autoplay receiver calls it before
     * scheduling the page's triggers.
     */
    private void stopIdleAnimations() {
        for (AnimatedElementView anim : animations) {
            if (!anim.isStopped()) {
                anim.stop();
            }
        }
    }

    /**
     * commit writes synchronously, so the value is stored before the method returns; the Textbox-
     * prefix is shared with loadTextBoxValue and clearTextBoxValue.
     */
    private void saveTextBoxValue(String textBoxId, String value) {
        Context context = requireContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Textbox-" + textBoxId, value);
        editor.commit();
    }

    /**
     * Saves the box's text when it loses focus or when the keyboard's Done action fires, then sets
     * the box enabled or disabled by enabledAfterSave. Returns the stored value it loads into the
     * box, empty when nothing is stored, so callers can lock a box that already holds an answer.
     */
    private String bindTextBox(final EditText textBox, final String key, final Boolean enabledAfterSave) {
        textBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Empty text or an empty key saves nothing and leaves the enabled state
                    // unchanged.
                    if (!textBox.getText().toString().equals("") && !key.equals("")) {
                        saveTextBoxValue(key, textBox.getText().toString());
                        textBox.setEnabled(enabledAfterSave);
                    }
                }
            }
        });

        textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!textBox.getText().toString().equals("") && !key.equals("")) {
                        saveTextBoxValue(key, textBox.getText().toString());
                        textBox.setEnabled(enabledAfterSave);

                    }
                }
                // Returning false leaves the action unconsumed, so the framework's default Done
                // handling still runs after the save.
                return false;
            }
        });
        String val =loadTextBoxValue(key);
        textBox.setText(val);
        return val;
    }

    /**
     * Starts only the first animation whose identifier matches; the autoplay receiver and
     * scheduleAnimations call it with trigger names.
     */
    private void playAnimation(String identifier) {
        for (AnimatedElementView animation : animations) {
            if (animation.getIdentifier().equals(identifier)) {
                Log.d("Anim", "Animation: " + identifier + "started");
                animation.start();
                break;
            }
        }
    }

    /**
     * Called when a new touch starts and through createStopAudioTask.
     */
    private void stopAudioTextViews() {
        // Stop any playback
        Log.i("PageFragment", "stopAudioTextViewsPlayback()");

        for (TextBlockView txt : textBlocks) {
            txt.stopPlayback();
        }
    }

    /**
     * Places each child of the group relative to the group, e.g. a child at (10, 20) in a group at
     * (300, 400) gets left 310 and top 420, shows or hides it, and brings it to the front so it
     * draws above the button. Children are found by parent id.
     */
    private void showElementsInGroup(PageElement groupElement, boolean show) {
        for (PageElement pageElement : this.pageData.getElements()) {
            Log.i("KIWA_I", pageElement.getParentId() + "-" + groupElement.getId());
            if (pageElement.getParentId() == groupElement.getId()) {

                // Each child needs a view with FrameLayout params, which loadElements gives every
                // element it builds.
                FrameLayout.LayoutParams lpChild = (FrameLayout.LayoutParams) pageElement.getView().getLayoutParams();
                lpChild.topMargin = (int) (pageElement.getY() + groupElement.getY());
                lpChild.leftMargin = (int) (pageElement.getX() + groupElement.getX());
                pageElement.getView().setLayoutParams(lpChild);
                pageElement.getView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                pageElement.getView().bringToFront();

            }
        }
    }

    /**
     * After removal loadTextBoxValue returns empty again for this id; resetTextBox also empties
     * the box on screen.
     */
    private void clearTextBoxValue(final String textBoxId) {
        Context context = requireContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("Textbox-" + textBoxId);
        editor.commit();
    }


    /**
     * Linear search over the page's elements; returns null when no element has the id, in which
     * case the hide-sibling action sets no listener.
     */
    private PageElement findElementById(int identifier) {
        for (PageElement el : pageData.getElements()) {
            if (el.getId() == identifier)
                return el;
        }
        return null;
    }

    /**
     * Reads through the context field set in onCreateView rather than requireContext; a missing
     * key yields an empty string.
     */
    private String loadTextBoxValue(String textBoxId) {
        Context context = this.context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("Textbox-" + textBoxId, "");

    }

    /**
     * Writes the bitmap as a PNG into images/ under the app's external files folder, replacing a
     * file of the same name, and returns a content Uri from the app's FileProvider authority for
     * other apps to read. On any failure it shows the message in a toast and returns null.
     */
    private Uri saveBitmapForShare(Bitmap image, String fileName) {
        Context context = requireContext();
        Uri bmpUri = null;
        // App-specific external folder for shared images
        File path = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/images/");

        if (!path.exists()) {
            path.mkdirs();
        }

        try {
            File file = new File(path, fileName);
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 90 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            bmpUri = FileProvider.getUriForFile(getActivity(), "com.welbebex.android.qbook.TAN0009.provider", file);
        }catch (Exception e){
            Toast.makeText(getActivity(), e.getMessage()+"", Toast.LENGTH_LONG).show();
        }


        return bmpUri;

    }

    /**
     * Names a recording by the current language code and number, e.g. code en and number 3 give
     * recording_en_capture_3.mp3; updateRecordingButtons looks for this name in the recording
     * folder.
     */
    final String recordingFileName(int num) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext());
        String lang = pref.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());

        return "recording_" + lang + "_capture_" + num + ".mp3";
    }

    /**
     * Returns the first word region, across the text blocks in the order they were added, whose
     * padded box holds the point; left and top edges are excluded and right and bottom edges
     * included. Placeholder blocks are skipped, and null means no word was hit.
     */
    private WordRegion findWordAt(int x, int y) {

        for(TextBlockView blockView : textBlocks){
            if(blockView.isPlaceholder()){
                continue;
            }

            for(WordRegion wordRegion : blockView.element.getWordRegions()){
                int left = (int) wordRegion.getX() - touchPadding;
                int top = (int) wordRegion.getY() - touchPadding;
                int width = (int) (wordRegion.getWidth() + touchPadding * 2);
                int height = (int) (wordRegion.getHeight() + touchPadding * 2);

                boolean isTouching = x > left
                        && x <= left + width
                        && y > top
                        && y <= top + height;

                if(isTouching)
                    return wordRegion;

            }
        }
        return null;
    }

    /**
     * Matches a region to its timing by equal character start and length among its element's
     * timings; returns null when the word has no timing, which stops selection from starting or
     * growing on it.
     */
    private WordTiming findTimingFor(WordRegion w){

        for (WordTiming timing :w.getElement().getTimings() ){
            if(timing.getStart() == w.getStart() &&
            timing.getLength() == w.getLength())
            {
                return timing;
            }

        }
        return null;
    }

    /**
     * Fires every text click listener, in any block, whose link id equals the word's link id,
     * passing the block that owns the listener.
     */
    private void dispatchWordClick(WordRegion wordRegion)
    {
        for(TextBlockView blockView : textBlocks){
            // find matching text click listener
            for(TextClickListener clickListener : blockView.textClickListeners){
                ElementLink link = clickListener.link;

                if( link!=null && link.getId() == wordRegion.getLinkId()){
                    clickListener.onClick(blockView);

                }
            }
        }
    }

    /**
     * Ignores the touch entirely while ReaderActivity reports touch as locked; only down, move and
     * up actions are dispatched, and any other action is dropped.
     */
    private void handleTouchEvent(View v,MotionEvent event, boolean isClicked){


        if(((ReaderActivity)getActivity()).isTouchLocked())
            return;

        int x = (int)event.getX();
        int y = (int)event.getY();
        int action = event.getAction();

        if(action==MotionEvent.ACTION_DOWN){
            onTouchStart(x,y);
        }else if(action == MotionEvent.ACTION_MOVE){
            onTouchMove(x,y);
        }else if(action == MotionEvent.ACTION_UP){
            onTouchEnd(x,y,isClicked);
        }



    }

    /**
     * Clears existing selections and stops text playback, announces that playback ended on this
     * page, then records the word under the finger. If it has a timing and a selectable block
     * exists, paging and vertical scrolling are turned off so the drag selects words; onTouchEnd
     * turns them back on.
     */
    private void onTouchStart(int x,int y){

        for(TextBlockView textBlockView : textBlocks)
        {
            if(!textBlockView.isPlaceholder()){
                textBlockView.clearSelection();
            }
        }
        stopAudioTextViews();

        // Tells listeners that text on this page stopped playing, since the call above has just
        // stopped it.
        Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
        intent.putExtra("QBookNotification.param.PageNumber",pageData.getPageNumber());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        firstTouchedWord = findWordAt(x,y);

        if(firstTouchedWord == null)
            return;

        // A release with no new word keeps lastTouchedWord null or equal to the first word, which
        // onTouchEnd treats as a click on one word.
        lastTouchedWord = null;

        if(firstTouchedWord!=null) {

            selectionStart = findTimingFor(firstTouchedWord);

            if(selectionStart == null)
                return;

            for(TextBlockView block : textBlocks){
                if(selectionStart!=null && block.isSelectable())
                {
                    ((ReaderActivity) getActivity()).viewPager.setIsScrollEnabled(false);
                    pageScrollView.setScrollingEnabled(false);
                }
            }
            return;
        }
        if(firstTouchedWord!=null)
            Log.i("PageFragment","StartTouched word: " + firstTouchedWord.getWord());
        else
            Log.i("PageFragment","StartTouched word: null");

    }

    /**
     * Repositions and shows or hides the group's children, stops the active button animation and
     * deselects the selected button through its own click, which drops its pending reset and
     * shows its normal picture again.
     */
    private void resetElementGroup(PageElement groupElement, boolean show) {

        for (PageElement pageElement : this.pageData.getElements()) {
            Log.i("KIWA_I", pageElement.getParentId() + "-" + groupElement.getId());
            if(pageElement.getParentId()==groupElement.getId()) {

                FrameLayout.LayoutParams lpChild = (FrameLayout.LayoutParams) pageElement.getView().getLayoutParams();
                lpChild.topMargin = (int) (pageElement.getY()+ groupElement.getY());
                lpChild.leftMargin = (int) (pageElement.getX() + groupElement.getX());
                pageElement.getView().setLayoutParams(lpChild);
                pageElement.getView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }

        }
        if (activeAnimation != null) {
            activeAnimation.stop();
        }
        // Checking selected keeps this from toggling a deselected button back on; when the button
        // calls this from its own deselect, selected is already false and it isn't clicked again.
        if (selectedButton != null && selectedButton.selected) {
            selectedButton.callOnClick();
        }
    }

    /**
     * Extends the selection while the finger moves over timed words. A word timed before the
     * current end is ignored, so the end only moves forward: dragging from a word at 1.2 s onto
     * one at 2.0 s highlights that range, and moving back onto one at 1.5 s changes nothing.
     */
    private void onTouchMove(int x, int y){
        WordRegion region = findWordAt(x,y);
        if(region == null)
            return;

        WordTiming timing = findTimingFor(region);
        if(timing == null)
            return;

        if(selectionEnd!=null && timing.getTime() < selectionEnd.getTime()){
            return;
        }

        // When the drag began off any word, the first timed word reached becomes the start.
        if(firstTouchedWord==null){
            firstTouchedWord = region;
            selectionStart = timing;
        }
        else if(firstTouchedWord!=region){
            lastTouchedWord = region;
            selectionEnd = timing;
        }

        // Highlighting starts only once a second, different word has been reached.
        if(firstTouchedWord!=null && lastTouchedWord!=null) {
            if (firstTouchedWord != lastTouchedWord) {
                for(TextBlockView textBlockView : textBlocks){
                    textBlockView.highlightRange(selectionStart,selectionEnd);
                }

            }
        }

    }

    /**
     * Re-enables paging and sets vertical scrolling by the page-size rule, undoing onTouchStart.
     * The word under the release extends the selection when it is later in time. Two distinct
     * words play the range in each block and colour its words; one word fires that word's link.
     * All selection state is cleared at the end.
     */
    private void onTouchEnd(int x,int y,boolean consumed){
        ((ReaderActivity) getActivity()).viewPager.setIsScrollEnabled(true);
        pageScrollView.setScrollingEnabled(isPageSizeChanged());

        // A release that began on no word and was not taken by a tap area is announced as a plain
        // tap on the screen.
        if(firstTouchedWord==null && !consumed){
            Intent intent = new Intent("QBookNotification.action.UserTappedOnScreen");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }


        WordRegion region = findWordAt(x,y);

        WordTiming timing = region!=null ? findTimingFor(region) : null;

        if(timing!=null && region!=null){
            // Releasing on the start word with no end yet makes it both first and last, which
            // leads to the single-word click below.
            if(selectionEnd==null || timing.getTime()> selectionEnd.getTime()){
                lastTouchedWord = region;
                selectionEnd = timing;

            }
        }

        if (firstTouchedWord != null) {
            if (firstTouchedWord != lastTouchedWord && lastTouchedWord != null) {

                for (TextBlockView textBlockView : textBlocks) {

                    List<WordTiming> wordTimings = textBlockView.getTimmings();

                    // Every block plays the range; each of its words between the start and end
                    // times is coloured at once and loses its colour when its own time ends.
                    textBlockView.playRange(selectionStart, selectionEnd);

                    Spannable spannableString = textBlockView.getSpannableText();

                    for (WordTiming wordTiming : wordTimings) {
                        if (wordTiming.getTime() >= selectionStart.getTime() &&
                                wordTiming.getTime() <= selectionEnd.getTime()) {

                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(textBlockView.getWordColor(wordTiming, textBlockView.defaultColor)));
                            textBlockView.addSpan(colorSpan);
                            spannableString.setSpan(colorSpan, wordTiming.getStart(), wordTiming.getStart() + wordTiming.getLength(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // Delay in ms from the selection start to the end of this word: start
                            // 1.0 s and a word at 1.6 s lasting 0.4 s give round(1.0 × 1000) =
                            // 1000 ms.
                            uiHandler.postDelayed(textBlockView.removeSpanTask(colorSpan), (int) (Math.round((wordTiming.getTime()
                                    - selectionStart.getTime() + wordTiming.getDuration()) * 1000)));
                        }
                    }

                    textBlockView.updateText();
                }

                Log.d("PageFragment", "First word: " + firstTouchedWord.getWord() + ", last: " + lastTouchedWord.getWord());
            }
            else {
                Log.i("PageFragment", "Clicked: " + firstTouchedWord.getWord());
                this.dispatchWordClick(firstTouchedWord);

            }

        }

        // Clearing here means each touch starts a new selection.
        selectionStart = null;
        firstTouchedWord = null;
        selectionEnd = null;
        lastTouchedWord = null;


    }
    /**
     * True when the page's stored size, truncated to int, differs from the screen page size
     * computed in onCreateView; vertical scrolling is allowed only then.
     */
    private boolean isPageSizeChanged() {

        return    (int)pageData.getWidth() != pageWidth
                ||  (int)pageData.getHeight() != pageHeight;

    }

    /**
     * Runs on the loading thread. For each element it computes layout params, builds the view for
     * the element's type and posts the addView to uiHandler; most views go in at index 0, beneath
     * those already added. A cancel seen before an element stops the loop and leaves the page not
     * loaded, and a failure in one element is logged before moving to the next.
     */
    protected void loadElements() {

        clickableViews = new ArrayList<>();
        overlayViews = new ArrayList<>();
        pendingClickName = "";

        FrameLayout.LayoutParams  layoutParams;

        // The text block whose id equals this event's element id is built as the block that ends
        // the page.
        PageEventInfo eventInfo = pageData.getBookInfo().getPageEvents().get(pageData.getPageNumber());
        Log.d("PageFragment","Loading elements for page: " + getPage().getPageNumber());

        if (pageData.getElements().size() > 0) {

            // In debug builds a label at the top shows the screen size and its density bucket;
            // densities outside the five listed show default.
            if (AppConfig.getInstance().isDebug()) {

                final TextView tv = new TextView(contentLayout.getContext());
                DisplayMetrics displaymetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                wm.getDefaultDisplay().getMetrics(displaymetrics);
                int dpi = displaymetrics.densityDpi;
                String dpiFolder = "";
                switch (dpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        dpiFolder = "ldpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        dpiFolder = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        dpiFolder = "hdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        dpiFolder = "xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        dpiFolder = "xxhdpi";
                        break;
                    default:
                        dpiFolder = "default";
                        break;
                }

                tv.setText("Screen Resolution: " + displaymetrics.widthPixels + "x" + displaymetrics.heightPixels + "\nDpi folder:" + dpiFolder);
                tv.setGravity(Gravity.RIGHT);
                tv.setTextColor(Color.BLACK);

                final FrameLayout.LayoutParams debugLayout = new FrameLayout.LayoutParams(displaymetrics.widthPixels, 150);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayout.addView(tv, 0, debugLayout);
                    }
                });


            }
            // Set when a text block of this page ends the page
            boolean pageBreak = false;
            // Only a load that reaches every element marks the page loaded, removes the preview
            // and informs the activity.
            boolean completed = true;

            for (PageElement pageElement : pageData.getElements()) {

                try {
                    Log.i("KIWA_I", "Loading " + pageElement.getName() + " ...");

                    // Checked before each element, so onStop or onDestroyView can end the load
                    // between elements.
                    if (isLoadCancelled()) {
                        completed = false;
                        Log.i("KIWA_D", "Cancelled.");
                        break;
                    }

                    int width = (int) pageElement.getWidth();
                    int height = (int) pageElement.getHeight();

                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenHeight = dm.heightPixels;
                    // Elements that reach past the page bottom are clipped to the page, or
                    // stretched to the screen bottom when the screen is taller. The first branch
                    // simplifies to screenHeight - y: with page height 1000, screen 1200 and y
                    // 900, the height is 300.
                    if (pageElement.getHeight() +
                            pageElement.getY() > pageData.getHeight() && screenHeight > pageData.getHeight()) {

                        height =  (screenHeight - (int)pageData.getHeight()) + (int)pageData.getHeight() - (int) pageElement.getY();
                    } else if (pageElement.getHeight() + pageElement.getY() > pageData.getHeight()) {
                        height = (int) pageData.getHeight() - (int) pageElement.getY();
                    }else {
                        height = (int) pageElement.getHeight();
                    }

                    // Only the height is adjusted to the page; the width comes unchanged from the
                    // element.
                    layoutParams = new FrameLayout.LayoutParams(width,height);
                    layoutParams.leftMargin = (int) pageElement.getX();
                    layoutParams.topMargin = (int) pageElement.getY();
                    // Holds the element's right edge, x plus width, rather than a gap from the
                    // parent's right side.
                    layoutParams.rightMargin = (int) (pageElement.getX() + layoutParams.width);

                    Log.i("PageFragment", "View " + pageElement.getName() + " created: (" +
                            layoutParams.leftMargin + ", " + layoutParams.topMargin + ")"
                    );

                    // Type 1 is a still image, a parallax image when the element asks for it; a
                    // description of "false" in any letter case hides it from accessibility
                    // instead of labelling it.
                    if (pageElement.getType() == 1) {

                        // Only use first image in case of multiple
                        ElementAsset img = pageElement.getAssets().get(0);

                        ImageElementView element;
                        if (pageElement.isParallax()) {
                            ParallaxImageView parallaxView = new ParallaxImageView(contentLayout.getContext(), img);
                            element = parallaxView;
                            parallaxView.setParallaxIntensity(pageElement.getParallaxIntensity());
                        } else {
                            element = new ImageElementView(contentLayout.getContext(), img);
                        }


                        pageElement.setView(element);
                        if (pageElement.getDescription().toLowerCase().equals("false")) {
                            element.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            element.setContentDescription(pageElement.getDescription());
                        }

                        // Children of a group start a scaled 1024 from the left, e.g. 768 at scale
                        // 0.75, and hidden, until showElementsInGroup places them relative to
                        // their group.
                        if (pageElement.getParentId() > 0) {
                            layoutParams.leftMargin = (int) (pageElement.getScale() * 1024);
                        }

                        final FrameLayout.LayoutParams lLayoutParams = layoutParams;
                        final ImageElementView lelement = element;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayout.addView(lelement, 0, lLayoutParams);
                            }
                        });
                    }


                    // Type 502 is a toggle button with optional normal and selected pictures and
                    // an audio asset. Selecting it shows its group, starts its animation when it
                    // has audio and schedules a deselect after the audio's length; deselecting
                    // cancels that, stops the animation and hides the group again.
                    if (pageElement.getType() == 502) {

                        ElementAsset btnRes = null;
                        ElementAsset btnSelectedRes = null;
                        ElementAsset btnAudioRes = null;

                        //Load Button resources
                        Boolean hasSelectedImage = false;
                        Boolean hasAudio = false;
                        int delay = 0;


                        // When several assets of one kind are present, the last one read is used.
                        for(ElementAsset asset : pageElement.getAssets()){

                            if(asset.getType().contains("audio")){
                                hasAudio = true;
                                btnAudioRes = asset;
                            }

                            if(asset.getType().contains("image")){
                                if(asset.getAdditionalInfo().equals("normal")){
                                    btnRes = asset;
                                }

                                if(asset.getAdditionalInfo().equals("selected")){
                                    btnSelectedRes = asset;
                                }
                            }
                        }


                        ImageElementView selectedImage = null;
                        // The two-state picture exists only when both normal and selected images
                        // are present; otherwise the button is an invisible tap area.
                        if(btnRes!=null && btnSelectedRes!=null){
                            hasSelectedImage = true;
                            selectedImage =   new ImageElementView(contentLayout.getContext(), btnRes,btnSelectedRes);

                        }
                        final ImageElementView finalImage = selectedImage;
                        // Animation started while the button is selected
                        final ElementAnimation animation = new ElementAnimation(contentLayout.getContext(), pageElement);
                        if (hasAudio) {
                            if (btnAudioRes != null) {
                                // Audio length in seconds becomes the deselect delay in ms: 2.5 s
                                // gives 2500. Without audio the delay stays 0 and no deselect is
                                // scheduled.
                                delay = (int) (btnAudioRes.getDuration() * 1000);
                            }
                        }

                        Log.d("Happy","Element Type : " + pageElement.getType() + "  "+ pageElement.getId());
                        final ElementButton button = new ElementButton(contentLayout.getContext());
                        clickableViews.add(button);
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.name = pageElement.getName();

                        boolean finalHasAudio = hasAudio;
                        final int finalAudioDelay = delay;
                        final Boolean finalHasSelectedImage = hasSelectedImage;
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Recorded for resetElementGroup, which clicks it again to
                                // deselect it.
                                selectedButton = button;
                                button.selected = !button.selected;

                                if (finalHasSelectedImage && finalImage != null) {
                                    finalImage.toggleImage();
                                }



                                if (button.selected) {
                                    if (finalAudioDelay > 0) {
                                        // Deselect the button again once the audio has finished
                                        button.resetTask = () -> {
                                            v.callOnClick();
                                        };

                                        delayHandler.postDelayed(button.resetTask, finalAudioDelay);
                                    }

                                    // Show group elements
                                    showElementsInGroup(pageElement,true);

                                    // Start animation if relevant
                                    if (finalHasAudio) {
                                        animation.start();
                                        activeAnimation = animation;
                                    }


                                } else {

                                    // If the button is being toggled off manually, remove the delayed reset
                                    delayHandler.removeCallbacks(button.resetTask);

                                    if (finalHasAudio) {
                                        animation.stop();
                                    }
                                    Log.d("Happy", "********************** coming in click  for false...2nd time");
                                    // Restore the group state
                                    resetElementGroup(pageElement,false);


                                }

                            }
                        });
                        pageElement.setView(button);
                        button.setContentDescription(pageElement.getDescription());
                        button.setLayoutParams(layoutParams);

                        final FrameLayout.LayoutParams lp = layoutParams;

                        // The picture goes in at index 0 and then the button at index 0 in front
                        // of it in the child list, so the button is drawn beneath the picture.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalHasSelectedImage) {
                                    contentLayout.addView(finalImage, 0, lp);
                                }
                                contentLayout.addView(button, 0, lp);
                            }
                        });


                    }


                    if (pageElement.getType() == 200) {
                        final Activity activity = this.getActivity();
                        final FrameLayout.LayoutParams flp=layoutParams;
                        final PageElement ele = pageElement;
                        activity.runOnUiThread(() -> {
                            new Button(contentLayout.getContext());
                            exoPlayer = null;
                            PlayerView playerView = new PlayerView(contentLayout.getContext());
                            RelativeLayout rl2 = new RelativeLayout(contentLayout.getContext());
                            RelativeLayout.LayoutParams rl2lp = new RelativeLayout.LayoutParams
                                    (RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.MATCH_PARENT);
                            rl2lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                            try {
                                ElementAsset asset = ele.getAssets().get(0);
                                final String path = asset.getPath();
                                // Any failure in this block is logged, and the RelativeLayout is
                                // still added, without the player view if it failed before being
                                // attached.
                                PlaybackControlView cv= playerView.findViewById(R.id.exo_controller);
                                ImageView im= cv.findViewById(R.id.exo_fullscreen_icon);
                                FrameLayout fl= cv.findViewById(R.id.exo_fullscreen_button);

                                v0 player = c.b.a.a.x.b(getActivity());
                                mediaPlayer = player;
                                ((AppConfig) getActivity().getApplication()).playerView = playerView;

                                fl.setOnClickListener(view -> openFullScreenVideo(path));
                                playerView.setPlayer(player);

                                c.b.a.a.i1.s dataSourceFactory = new c.b.a.a.i1.s(
                                        contentLayout.getContext(),
                                        c.b.a.a.j1.i0.T(contentLayout.getContext(), "TAN0009"));

                                // The asset path is lower-cased, so the file must be stored under
                                // a lower-case name.
                                String fullPath="asset:///"+ asset.getPath().toLowerCase();
                                player.t0(new c.b.a.a.f1.z.a_2(dataSourceFactory).a(Uri.parse(fullPath)));
                                playerView.setLayoutParams(rl2lp);
                                rl2.addView(playerView);


                                Looper.prepare();

                            } catch (Exception e) {
                                Log.d("Here:", e.getMessage());
                                e.printStackTrace();
                            }
                            final RelativeLayout rLayout = rl2;
                            final FrameLayout.LayoutParams videoLayoutParams = flp;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    contentLayout.addView(rLayout, 0, videoLayoutParams);
                                }
                            });
                        });

                    }



                    // Type 5001 is a transparent button whose numeric actions pick a language by
                    // its index in ReaderActivity's list: with five languages, command 2 switches
                    // to the third. When no action switches, it opens the normal menu, or the
                    // autoplay menu in autoplay mode.
                    if (pageElement.getType() == 5001) {
                        Log.i("KIWA_I", "Button " + (int) pageElement.getWidth() + ", " + (int) pageElement.getHeight());

                        // Create a button to capture clicks and pass it on
                        final Button button = new Button(contentLayout.getContext());
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Boolean handled = false;
                                for (ElementAction action : pageElement.getActions()) {
                                    String command = action.getCommand();
                                    ArrayList<LanguageList.LanguageOption> languages = ((ReaderActivity) getActivity()).getLanguages();
                                    int languageIndex = -1;
                                    Boolean isNumber = true;
                                    try {
                                        languageIndex = Integer.parseInt(command);
                                    } catch (NumberFormatException e) {
                                        isNumber = false;
                                    }

                                    // Non-numeric commands and indexes past the end are skipped so
                                    // that later actions are still tried.
                                    if (!isNumber || languageIndex > languages.size() - 1) {
                                        // Command is not a language
                                        continue;
                                    }

                                    LanguageList.LanguageOption language = languages.get(languageIndex);
                                    ((ReaderActivity) getActivity()).switchLanguage(language.getCode());
                                    handled = true;
                                    break;

                                }

                                if (!handled) {
                                    if (!AppConfig.getInstance().isAutoPlayMode()) {
                                        ((ReaderActivity) getActivity()).showMenu();
                                    }else {
                                        ((ReaderActivity) getActivity()).showAutoPlayMenu();
                                    }

                                }
                            }
                        });

                        pageElement.setView(button);
                        button.setContentDescription(pageElement.getDescription());

                        final FrameLayout.LayoutParams finalLayoutParams = layoutParams;
                        final Button lButton = button;

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayout.addView(lButton, 0, finalLayoutParams);
                            }
                        });

                    }

                    // Types 33, 34 and 201 are VideoView videos. For 201 a minimise button of the
                    // minimum button size sits one pixel inside the corner named by the extra
                    // info: top;right with the video at x 100, width 400 and a button 90 wide
                    // gives left 100 + 400 − 90 − 1 = 409.
                    if (pageElement.getType() == 33 || pageElement.getType() == 34 || pageElement.getType() == 201) {
                        Log.d("Here:", "Element Type *************************************:");
                        FrameLayout.LayoutParams layoutParamsButton = new FrameLayout.LayoutParams(minButtonWidth,minButtonHeight);
                        if(pageElement.getType()==201){
                            //Set position for maximise hint button
                            if(pageElement.getAdditionalInfo().equals("min_button;top;right")) {
                                layoutParamsButton.leftMargin = (int) pageElement.getX()+layoutParams.width-  minButtonWidth-1;
                                layoutParamsButton.topMargin = (int) pageElement.getY()+1;
                            }else if(pageElement.getAdditionalInfo().equals("min_button;top;left")){
                                layoutParamsButton.leftMargin = (int)pageElement.getX()+1 ;
                                layoutParamsButton.topMargin = (int) pageElement.getY()+1;
                            }else if(pageElement.getAdditionalInfo().equals("min_button;bottom;left")){
                                layoutParamsButton.leftMargin = (int)pageElement.getX()+1 ;
                                layoutParamsButton.topMargin = (int)pageElement.getY()+layoutParams.height-minButtonHeight-1 ;
                            }else if(pageElement.getAdditionalInfo().equals("min_button;bottom;right")){
                                layoutParamsButton.leftMargin = (int)pageElement.getX()+layoutParams.width- minButtonWidth-1;
                                layoutParamsButton.topMargin = (int)pageElement.getY()+layoutParams.height-minButtonHeight-1;
                            }
                        }


                        final VideoView videoView = new VideoView(contentLayout.getContext());

                        // Add media controller
                        if (AppConfig.getInstance().isVideoMode()) {

                            final MediaController mediaController
                                    = new MediaController(getActivity());
                            mediaController.setAnchorView(videoView);
                            mediaController.requestFocus();
                            videoView.setMediaController(mediaController);
                            ((ReaderActivity) getActivity()).mediaController = mediaController;

                        }
                        if (pageElement.getType() == 200) {

                            final Button button = new Button(contentLayout.getContext());
                            Log.d("Here:", "Element Type *************************************:");

                            button.setText("RRRRRRRR");
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    if (!AppConfig.getInstance().isAutoPlayMode()) {
                                        ((ReaderActivity) getActivity()).showMenu();
                                    } else {
                                        ((ReaderActivity) getActivity()).showAutoPlayMenu();
                                    }

                                }
                            });

                            pageElement.setView(button);
                            if (pageElement.getDescription().toLowerCase().equals("false")) {
                                button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                button.setContentDescription(pageElement.getDescription());
                            }
                            final FrameLayout.LayoutParams finalLayoutParams = layoutParams;
                            final Button lButton = button;

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    contentLayout.addView(lButton, 0, finalLayoutParams);
                                }
                            });
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {


                                    Intent intent = new Intent("QBookNotification.action.VideoPlayerCompleted");
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                                }
                            });

                        }

                        // The VideoView becomes the element's view, and the page keeps it as its
                        // current video.
                        pageElement.setView(videoView);
                        videoView.setContentDescription(pageElement.getDescription());

                        videoElement = pageElement;
                        this.videoView = videoView;

                        // If menu is already open, send video to Activity
                        if (isMenuVisible) {
                            ((ReaderActivity) getActivity()).setVideoView(this.videoView);
                            ((ReaderActivity) getActivity()).setVideoElement(videoElement);
                            ((ReaderActivity) getActivity()).setVideoHelper(videoHelper);

                        }

                        // Created for every video, but given the minimise picture and click
                        // handler, and added to the layout, only for type 201.
                        final Button button = new Button(contentLayout.getContext());

                        if(pageElement.getType()==201) {
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setBackgroundResource(R.drawable.sign_language_minimise_button);

                            button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    ((ReaderActivity) getActivity()).minimizeVideo(button);

                                }
                            });
                        }

                        final FrameLayout.LayoutParams fLayoutParams = layoutParams;
                        final Button lButton = button;
                        final FrameLayout.LayoutParams minButtonLayoutParams=layoutParamsButton;
                        // The video is appended without an index, so it draws above views inserted
                        // at index 0; the helper attaches on the UI thread only after the view is
                        // in the layout.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayout.addView(videoView, fLayoutParams);
                                if(pageElement.getType()==201){
                                    contentLayout.addView(lButton, minButtonLayoutParams);
                                    videoHelper = new VideoPlayerHelper();
                                    videoHelper.attach(PageFragment.this.videoView, videoElement.getAdditionalInfo());
                                }
                            }
                        });
                    }

                    // Create an animation layer
                    if (pageElement.getType() == 100) {

                        // Type 100 animation: an autoplay or looping one becomes autoPlayAnimation
                        // and starts at once when the page is visible; any other is clicked
                        // through onTouch when its area is tapped.
                        final ElementAnimation animationView = new ElementAnimation(contentLayout.getContext(), pageElement);
                        pageElement.setView(animationView);

                        if (pageElement.getDescription().toLowerCase().equals("false")) {
                            animationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            animationView.setContentDescription(pageElement.getDescription());
                        }


                        // Debug builds outline the layer; setBackgroundDrawable is used below
                        // Jelly Bean, where setBackground is not available.
                        if (AppConfig.getInstance().isDebug()) {
                            GradientDrawable border = new GradientDrawable();
                            border.setStroke(1, Color.BLACK);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                animationView.setBackgroundDrawable(border);
                            } else {
                                animationView.setBackground(border);
                            }
                        }

                        final FrameLayout.LayoutParams animLayout = layoutParams;
                        final PageElement pageElementFinal = pageElement;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayout.addView(animationView, 0, animLayout);

                                if (pageElementFinal.isAutoPlay() ||
                                        pageElementFinal.isLooping()) {
                                    autoPlayAnimation = animationView;
                                    if (isMenuVisible) {
                                        autoPlayAnimation.start();
                                    }
                                } else {
                                    clickListeners.add(animationView);
                                }
                            }
                        });
                    }

                    // Create an animation layer
                    if (pageElement.getType() == 2) {

                        if (pageElement.getId() == 752 &&
                                pageData.getId() == 744) {
                            Log.i("KIWA_I", "stop here");
                        }

                        // Type 2 animations go into animations for autoplay scheduling, visibility
                        // changes and teardown; those not on autoplay are also clicked through
                        // onTouch.
                        final AnimatedElementView animationView = new AnimatedElementView(
                                contentLayout.getContext(), pageElement, 0.0);
                        pageElement.setView(animationView);
                        animationView.setContentDescription(pageElement.getDescription());

                        final FrameLayout.LayoutParams animLayout = layoutParams;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayout.addView(animationView, 0, animLayout);

                                animations.add(animationView);

                                // Ignore animations that run on autoplay
                                if (!animationView.isAutoPlay()) {
                                    clickListeners.add(animationView);
                                }
                            }
                        });
                    }
                    // Create a text overlay
                    if (pageElement.getType() == 300) {
                        // Type 300 is a text block. Each word region with sub-text index 0 first
                        // gets an empty ImageView over its padded box, outlined in debug builds.
                        for (WordRegion wr : pageElement.getWordRegions()) {

                            try {
                                if (wr.subTextIndex == 0) {
                                    ImageView imgElement = new ImageView(contentLayout.getContext());

                                    int regionWidth = (int) (wr.getWidth() + touchPadding*2);
                                    int regionHeight = (int) (wr.getHeight() + touchPadding*2);

                                    FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(regionWidth, regionHeight);

                                    parms.leftMargin = (int) wr.getX() - touchPadding;
                                    parms.topMargin = (int) wr.getY() - touchPadding;

                                    if (AppConfig.getInstance().isDebug()) {
                                        GradientDrawable border = new GradientDrawable();
                                        border.setStroke(1, Color.BLACK); //black border with full opacity
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            imgElement.setBackgroundDrawable(border);
                                        } else {
                                            imgElement.setBackground(border);
                                        }
                                    }

                                    final ImageView finalImgElement = imgElement;
                                    final FrameLayout.LayoutParams finalParms = parms;
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            contentLayout.addView(finalImgElement, 0, finalParms);
                                        }
                                    });

                                }

                            } catch (Exception e) {
                                Log.d("PageFragment","Error loading subtexts: " + e.getMessage());
                            }

                        }

                        TextBlockView textBody;

                        // The block matched to the page event ends the page, so no extra page
                        // break is appended after the loop.
                        if (eventInfo != null && eventInfo.getElementId() == pageElement.getId()) {
                            textBody = new TextBlockView(contentLayout.getContext(), pageElement, true, isAutoPlayOn);
                            pageBreak = true;
                        } else {
                            textBody = new TextBlockView(contentLayout.getContext(), pageElement, false, isAutoPlayOn);
                        }

                        pendingTextBlocks.add(textBody);

                        pageElement.setView(textBody);

                        new DisplayMetrics();

                        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        ViewGroup.MarginLayoutParams parms = new ViewGroup.MarginLayoutParams((int) pageElement.getWidth(), (int) pageElement.getHeight());

                        FrameLayout.LayoutParams lparms = new FrameLayout.LayoutParams(parms);
                        lparms.leftMargin = (int) pageElement.getX();
                        lparms.topMargin = (int) pageElement.getY();
                        lparms.rightMargin = (int) (pageElement.getX() + lparms.width);


                        textBody.setPadding(0, 0, 0, 0);
                        textBody.setIncludeFontPadding(false);

                        // The block's box is scaled by the app's width, height, top and left
                        // factors, the right margin by the left factor too; a left factor of 1.1
                        // moves a block at x 200 to 220.
                        layoutParams.width = (int) (layoutParams.width * AppConfig.getInstance().getWidthScale());
                        layoutParams.height = (int) (layoutParams.height * AppConfig.getInstance().getHeightScale());
                        layoutParams.topMargin = (int) (layoutParams.topMargin * AppConfig.getInstance().getTopScale());
                        layoutParams.leftMargin = (int) (layoutParams.leftMargin * AppConfig.getInstance().getLeftScale());
                        layoutParams.rightMargin = (int) (layoutParams.rightMargin * AppConfig.getInstance().getLeftScale());

                        final FrameLayout.LayoutParams finalLayoutParams = layoutParams;
                        final TextBlockView lTextBody = textBody;
                        // Adding to textBlocks on the UI thread keeps that list changed only on
                        // the thread that iterates it during touches.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayout.addView(lTextBody, 0, finalLayoutParams);
                                textBlocks.add(lTextBody);
                            }
                        });

                    }

                    // Type 400 is an animation trigger; only its first trigger counts. An
                    // auto-start trigger other than start_after becomes the pending click, and an
                    // auto-start start_after makes the page scroll to its start anchor once
                    // loaded. A trigger button appears only when the trigger asks for one, isn't
                    // start_after or auto-started, and an anchor has its name.
                    if (pageElement.getType() == 400 ) {

                        String eventName = "";
                        Boolean showTriggerButton = false;
                        Iterator<AnimationTrigger> triggers;
                        // Only the first trigger of the element is used
                        if (pageElement.getTriggers() != null && (triggers = pageElement.getTriggers().iterator()).hasNext()) {
                            AnimationTrigger t = triggers.next();

                            showTriggerButton=t.hasButton;
                            eventName = t.getName();
                            if (t.getName().equals("start_after")) {
                                showTriggerButton = false;
                            }

                            if (t.isAutoStart() && !t.getName().equals("start_after")) {
                                pendingClickName = t.getName();
                                showTriggerButton = false;
                            }

                            // Check for scroll anchor command
                            if (t.isAutoStart() && t.getName().equals("start_after")) {

                                // When several anchors are named start, the last one wins.
                                for (ScrollAnchor a: pageData.anchors) {
                                    if (a.getName().equals("start")) {
                                        hasScrollTarget = true;
                                        scrollX = a.getX();
                                        scrollY = a.getY();
                                    }
                                }
                            }
                        }

                        if (!showTriggerButton) {
                            // Skips the rest of this element, including the hide-index check at
                            // the end of the try block.
                            continue;
                        }

                        // Add animation trigger button
                        final TextOverlayView  overlayView = new TextOverlayView(contentLayout.getContext(), pageElement);
                        pageElement.setView(overlayView);
                        overlayView.setContentDescription(pageElement.getDescription());


                        List<ScrollAnchor> anchors = pageData.anchors;

                        boolean hasAnchor = false;
                        if (anchors != null) {

                            // Tapping the button scrolls the page vertically to the first anchor
                            // whose name equals the trigger's; without such an anchor the button
                            // is never added.
                            for (ScrollAnchor anchor: pageData.anchors) {
                                if (anchor.getName().equals(eventName)) {

                                    hasAnchor = true;
                                    final double anchorY = anchor.getY();

                                    overlayView.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {

                                            pageScrollView.scrollTo(0, (int) anchorY);
                                        }
                                    });
                                    break;
                                }
                            }
                        }

                        if (hasAnchor) {
                            // Add to layout
                            final FrameLayout.LayoutParams finalLayoutParams =layoutParams;
                            final TextOverlayView finalOverlayView = overlayView;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalOverlayView != null) {
                                        contentLayout.addView(finalOverlayView, 0, finalLayoutParams);
                                    }
                                }
                            });
                        }
                    }



                    // Type 50001 is a form control chosen by the start of its extra info: textview
                    // builds a multi-line box, switch builds a switch; both store their value
                    // under the whole extra info as the key.
                    if (pageElement.getType() == 50001) {

                        if (pageElement.getAdditionalInfo() != null) {
                            if (pageElement.getAdditionalInfo().startsWith("textview")) {
                                final Activity a = this.getActivity();
                                final FrameLayout.LayoutParams textParms = layoutParams;
                                final PageElement p = pageElement;

                                a.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EditText textBox = new EditText(a);
                                        textBox.setLayoutParams(textParms);
                                        textBox.setSingleLine(false);
                                        textBox.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                        textBox.setSingleLine(false);

                                        textBox.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                        textBox.setGravity(Gravity.TOP|Gravity.LEFT);
                                        // Passing true keeps this box editable after each save,
                                        // unlike type-600 boxes.
                                        bindTextBox(textBox, p.getAdditionalInfo(), true);

                                        contentLayout.addView(textBox, 0, textParms);

                                    }
                                });

                            }
                        }

                        if (pageElement.getAdditionalInfo() != null) {
                            if (pageElement.getAdditionalInfo().startsWith("switch")) {
                                final SwitchButton switchButton = new SwitchButton(this.getActivity());
                                // The switch starts checked only when the stored value is exactly
                                // checked; it stores checked or notchecked on every change.
                                switchButton.setChecked("checked".equals(loadTextBoxValue(pageElement.getAdditionalInfo())));

                                final FrameLayout.LayoutParams switchParams = layoutParams;
                                final PageElement p = pageElement;
                                switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                                        saveTextBoxValue(p.getAdditionalInfo(), isChecked ? "checked" : "notchecked");
                                    }
                                });
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        contentLayout.addView(switchButton, 0, switchParams);
                                    }
                                });

                            }
                        }

                    }

                    // Type 10 is a photo slot: ReaderActivity registers the ImageView under the
                    // key page id = extra info and loads any stored photo for it; page 12 with
                    // extra info photo1 uses 12=photo1, the same key form the access_photo element
                    // sets before taking a picture.
                    if (pageElement.getType() == 10) {
                        final ImageView imageView=new ImageView(this.getActivity());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        pageElement.setView(imageView);


                        Log.i("PageFragment","Element Type: "+ pageElement.getType());
                        final ReaderActivity readerActivity = (ReaderActivity) this.getActivity();

                        String imgname = pageData.getId() + "=" + pageElement.getAdditionalInfo();
                        readerActivity.registerPhotoView(imgname, imageView);
                        readerActivity.loadPhoto(imgname);
                        final FrameLayout.LayoutParams parms = layoutParams;
                        final PageElement el = pageElement;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                contentLayout.addView(imageView, 0, parms);
                                if(el.getDescription().toLowerCase().equals("false")) {
                                    contentLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                }else{
                                    contentLayout.setContentDescription(el.getDescription());
                                }
                            }
                        });
                    }

                    // Type 500 with access_photo is a photo button: a tap stores the element id
                    // and the key page id = first action command in ReaderActivity's static
                    // fields, then asks the activity to take the photo.
                    if (pageElement.getType() == 500 && pageElement.getAdditionalInfo() != null
                            && pageElement.getAdditionalInfo().equals("access_photo")) {
                        TextOverlayView photoView = new TextOverlayView(this.getActivity(), pageElement);
                        pageElement.setView(photoView);

                        if (pageElement.getDescription().toLowerCase().equals("false")) {
                            photoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            photoView.setContentDescription(pageElement.getDescription());
                        }


                        Log.i("PageFragment","Element Type: "+ pageElement.getType());
                        final ReaderActivity readerActivity = (ReaderActivity) this.getActivity();
                        // Needs at least one action; get(0) throws on an empty list and the loop's
                        // catch moves on to the next element.
                        final ElementAction action = pageElement.getActions().get(0);

                        PageElement ele= pageElement;
                        photoView.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ReaderActivity.photoElementId = ele.getId();
                                ReaderActivity.photoKey = pageData.getId() + "=" + action.getCommand();

                                readerActivity.selectPhotoElement(ele.getId());
                                readerActivity.takePhoto();
                            }
                        });

                        final FrameLayout.LayoutParams parms = layoutParams;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                contentLayout.addView(photoView, 0, parms);

                            }
                        });
                    } else if (pageElement.getType() != 500) {
                        if (pageElement.getType() == 600) {

                            Log.i("KIWA_I", "Debug" + (int) pageElement.getWidth() + ", " + (int) pageElement.getHeight());

                            final Handler mainHandler = new Handler(Looper.getMainLooper());
                            final PageElement textBoxElement = pageElement;
                            final FrameLayout.LayoutParams textBoxLayoutParams = layoutParams;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    EditText editText = new EditText(context);
                                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                    editText.setGravity(Gravity.CENTER);
                                    editText.setTypeface(null, Typeface.BOLD);
                                    editText.setTextSize(12);
                                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                    editText.setTextColor(Color.BLACK);
                                    editText.setPadding(0,0,0,0);
                                    editText.setIncludeFontPadding(false);

                                    editText.setHint(textBoxElement.getDescription());
                                    // The description is set as hint text but drawn in a
                                    // transparent colour, so it doesn't show in the box.
                                    editText.setHintTextColor(Color.TRANSPARENT);

                                    textBoxes.add(editText);
                                    // Get text box name

                                    String command = "";
                                    if (textBoxElement.getActions().size() > 0) {
                                        command = textBoxElement.getActions().get(0).getCommand();
                                    }
                                    // Without actions the name is empty, and bindTextBox then
                                    // never saves the box.
                                    command = command.replace("input://textbox/", "");
                                    textBoxesByName.put(command, editText);
                                    String value = bindTextBox(editText, command, false);
                                    if (!value.equals(""))
                                        editText.setEnabled(false);
                                    else
                                        editText.setEnabled(true);
                                    contentLayout.addView(editText, 0, textBoxLayoutParams);

                                    if(textBoxElement.getDescription().toLowerCase().equals("false"))
                                    {
                                        contentLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                    }
                                    else {
                                        contentLayout.setContentDescription(textBoxElement.getDescription());
                                    }
                                    Log.d("Test","");
                                }
                            });

                        }
                        else if (pageElement.getType() == 505) {
                            // Type 505 opens the reader menu by clicking the activity's menu
                            // button when its first action is exactly open menu; any other command
                            // does nothing on tap.
                            final TextOverlayView  overlayView = new TextOverlayView(contentLayout.getContext(), pageElement);

                            final ReaderActivity readerActivity = (ReaderActivity) this.getActivity();
                            final ElementAction menuAction = pageElement.getActions().get(0);
                            pageElement.setView(overlayView);

                            overlayView.setContentDescription(pageElement.getDescription());
                            overlayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if("open menu".equals(menuAction.getCommand())) {
                                        readerActivity.menuButton.callOnClick();
                                    }


                                }
                            });
                            final FrameLayout.LayoutParams finalLayoutParams =layoutParams;
                            final TextOverlayView finalOverlayView = overlayView;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalOverlayView != null) {
                                        contentLayout.addView(finalOverlayView, 0, finalLayoutParams);
                                    }
                                }
                            });
                        }
                        else {

                            Log.w("PageFragment", "Unkown Element Type: " + pageElement.getType());
                        }
                    } else {

                        // Add (invisible) links to any element

                        if (pageElement.getId() == 10044) {
                            Log.i("KIWA_D", "Debug.");
                        }

                        // Final branch for type 500: an invisible overlay, optionally under an
                        // image, whose tap comes from its actions and extra info. Each rule that
                        // applies replaces the listener set before it, so the last one wins, in
                        // this order: URL or PDF, go to page, hide sibling, play audio, autoplay,
                        // switch language, reset data, show image, capture and record.
                        ImageElementView touchImage = null;
                        // The first asset is shown as an image when the element has assets and
                        // extra info other than show_image; the image then becomes the element's
                        // view instead of the overlay.
                        if(pageElement.getAssets()!=null &&
                                pageElement.getAssets().size()>0 &&
                                pageElement.getAdditionalInfo()!=null &&
                                !pageElement.getAdditionalInfo().equals("show_image")){


                            for(int i=0;i<pageElement.getAssets().size();i++) {
                                Log.d("Cheez:", "At : " + i + "is " + pageElement.getAssets().get(i).getId());
                            }
                            ElementAsset asset = pageElement.getAssets().get(0);
                            touchImage = new ImageElementView(contentLayout.getContext(), asset);
                            pageElement.setView(touchImage);
                            if (pageElement.getDescription().toLowerCase().equals("false")) {
                                touchImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                touchImage.setContentDescription(pageElement.getDescription());
                            }

                        }


                        Log.i("PageFragment","Element Type: "+ pageElement.getType());
                        TextOverlayView overlayView = new TextOverlayView(contentLayout.getContext(), pageElement);
                        if (touchImage == null) {
                            pageElement.setView(overlayView);
                            if (pageElement.getDescription().toLowerCase().equals("false")) {
                                overlayView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                overlayView.setContentDescription(pageElement.getDescription());
                            }
                        }

                        Boolean captureAction = false;
                        String audioPath = "";
                        Boolean hasPdf = false;
                        Boolean isURL = false;
                        Boolean goToPageAction = false;
                        Boolean playAudioAction = false;
                        Boolean showAudioAction = false;
                        Boolean hideAction = false;
                        Integer goToPageNumber = 0;
                        String url = "";
                        String pdfFilePath = "";
                        String pdfPageNumberString = "";

                        // Extra info bookmark makes the overlay go to page 1; a numeric action
                        // command replaces that number.
                        if (pageElement.getAdditionalInfo() != null && pageElement.getAdditionalInfo().equals("bookmark")) {
                            goToPageNumber = 1;
                            goToPageAction = true;
                        }

                        try {
                            Iterator<ElementAction> it = pageElement.getActions().iterator();

                            // Every action is checked against every rule, so a later action can
                            // overwrite the page number, URL or PDF path an earlier one set.
                            while (it.hasNext()) {

                                String command = it.next().getCommand();

                                if (command != null && command.equals("capture")) {
                                    captureAction = true;
                                }

                                if(command!=null && command.equals("record_audio")){
                                    showAudioAction = true;
                                }

                                // Check for the audio file identified
                                if (command != null && command.toLowerCase().startsWith("play") && !command.equals("play")) {
                                    playAudioAction = true;
                                    String[] commands = command.split(";");
                                    if (commands.length > 2) {
                                        String audioName = commands[2];

                                        for (ElementAsset img : ((ReaderActivity) this.getActivity()).getResourceElement().getAssets()) {
                                            Log.i("PageFragment", "AssetAddInfo: " + img.getAdditionalInfo() + " / " + audioName);

                                            if (img.getAdditionalInfo().equals(audioName)) {
                                                audioPath = img.getPath();
                                            }
                                        }
                                    }
                                }

                                if (command != null && command.toLowerCase().equals("hide sibling")) {
                                    hideAction = true;
                                }

                                // A numeric command above zero is a page to go to; other text,
                                // including null, fails to parse and is skipped.
                                try {
                                    goToPageNumber = Integer.parseInt(command);
                                    if (goToPageNumber > 0) {
                                        goToPageAction = true;
                                    }
                                } catch (NumberFormatException ex) {

                                }

                                // new URL accepts only text with a known protocol such as http;
                                // null or other text throws and the command isn't a URL. Once an
                                // action is a URL, later actions are no longer checked as PDFs.
                                try {
                                    new URL(command);
                                    isURL = true;
                                    url = command;
                                } catch (Exception e) {
                                }

                                if (!isURL && command != null) {
                                    if (pageElement.getAdditionalInfo() != null) {
                                        // A PDF needs a command containing .pdf and extra info
                                        // with a ; whose second part is the page to open, counted
                                        // from 1: extra info pdf;3 opens the third page.
                                        if (command.toLowerCase().contains(".pdf")) {
                                            if (pageElement.getAdditionalInfo().contains(";")) {
                                                String[] commands = pageElement.getAdditionalInfo().split(";");
                                                if (commands.length > 1) {
                                                    hasPdf = true;
                                                    pdfPageNumberString = commands[1];
                                                }
                                                pdfFilePath = command;
                                            }
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            Log.i("KIWA_I", "load command failed: " + e.getMessage());

                        }
                        // For capture, the text before the first ; of the extra info is the shared
                        // file name, and hide_self as the second part hides the element while the
                        // page is captured.
                        if (captureAction && pageElement.getAdditionalInfo() != null) {
                            String[] commands = pageElement.getAdditionalInfo().split(";");

                            captureBaseName = commands[0];

                            if (commands.length > 1 && commands[1].equals("hide_self")) {
                                hideSelfOnCapture = true;
                            }
                        }

                        // The first part of the record info is the recording number
                        // RecordAudioClickListener parses; a second part, when present, becomes
                        // recordingName.
                        if (showAudioAction && pageElement.getAdditionalInfo()!=null) {
                            String[] recordingInfo =pageElement.getAdditionalInfo().split(";");

                            String recordingNameAndNumber = recordingInfo[0];

                            if (recordingInfo.length > 1) {
                                recordingName = recordingInfo[1];
                            }

                        }

                        final int pageNumber = goToPageNumber;
                        final String lURL = url;
                        final String filePath = pdfFilePath;

                        // A URL opens in another app through ACTION_VIEW unless a page number is
                        // also set; a failure, such as no app to open it, is ignored.
                        if (isURL && !goToPageAction) {


                            overlayView.setOnClickListener(view -> {

                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lURL));
                                    getActivity().startActivity(intent);
                                } catch (Exception ex) {
                                }
                            });

                        } else {
                            if (hasPdf) {
                                // Converts the page from the extra info, counted from 1, to the
                                // viewer's index counted from 0; a non-numeric part throws here
                                // and the loop's catch moves to the next element.
                                final int tempPageNumber = Integer.parseInt(pdfPageNumberString) - 1;
                                final String path = filePath;

                                // Opens an untitled dialog showing the PDF from the app's assets
                                // at that page, fitted to width, with swiping, double-tap zoom and
                                // a close control.
                                overlayView.setOnClickListener(view -> {

                                    final Dialog dlg = new Dialog(requireContext());
                                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dlg.setContentView(R.layout.pdf_dialog);

                                    ImageView close = dlg.findViewById(R.id.button_close);
                                    close.setContentDescription("Close");
                                    close.setOnClickListener(view1 -> {
                                        dlg.dismiss();
                                    });

                                    PDFView pdfView = dlg.findViewById(R.id.pdfView);
                                    PDFView.Configurator config = pdfView.fromAsset(path);
                                    config.defaultPage(tempPageNumber);
                                    config.pageFitPolicy(FitPolicy.WIDTH);
                                    config.enableSwipe(true);
                                    config.enableDoubletap(true);
                                    config.enableAntialiasing(true);
                                    config.load();

                                    dlg.show();
                                    // The window size is set after show so that the dialog covers
                                    // the whole screen.
                                    dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                });

                            }
                        }
                        // A page number replaces any URL or PDF listener set above.
                        if (goToPageAction) {

                            overlayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((ReaderActivity) getActivity()).goToPage(pageNumber);
                                }
                            });
                        }

                        if (hideAction) {
                            // Hide sibling hides the group this element belongs to and deselects
                            // the selected button; no listener is set when the parent element
                            // isn't on the page.
                            PageElement parentElement = findElementById(pageElement.getParentId());
                            if (parentElement != null) {
                                overlayView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        resetElementGroup(parentElement, false);
                                    }
                                });
                            }
                        }


                        // Plays through ReaderActivity only when the play command named an asset
                        // that was found.
                        if (playAudioAction && !audioPath.equals("")) {

                            final String audioFile = audioPath;

                            overlayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Start audio play
                                    ((ReaderActivity) getActivity()).playAudio(audioFile);
                                }
                            });
                        }

                        if (pageElement.getAdditionalInfo() != null && pageElement.getAdditionalInfo().equals("autoplay")) {
                            overlayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((ReaderActivity) getActivity()).startAutoPlay();
                                }
                            });
                        }

                        if (pageElement.getAdditionalInfo() != null && pageElement.getAdditionalInfo().startsWith("switch_language:")) {
                            final PageElement p = pageElement;
                            overlayView.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {

                                    String newLanguage = p.getAdditionalInfo().replace("switch_language:", "");
                                    ((ReaderActivity) getActivity()).switchLanguage(newLanguage);

                                }
                            });
                        }

                        if (pageElement.getAdditionalInfo() != null && pageElement.getAdditionalInfo().equals("reset_user_data")) {

                            final PageElement ele = pageElement;
                            overlayView.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    List<ElementAction> actions = ele.getActions();
                                    if (actions == null || actions.size() == 0) {
                                        return;
                                    }

                                    // Clears the stored value and the type-600 box named by the
                                    // first action's command; an element without actions does
                                    // nothing on tap.
                                    resetTextBox(actions.get(0).getCommand());
                                    if(ele.getDescription().toLowerCase().equals("false")) {
                                        overlayView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                    }else {
                                        overlayView.setContentDescription(ele.getDescription());
                                    }
                                }
                            });
                        }

                        if(pageElement.getAdditionalInfo()!=null && pageElement.getAdditionalInfo().equals("show_image") && pageElement.getAssets()!=null && pageElement.getAssets().size()>0)
                        {
                            // The last audio and the last image asset are passed to showImage, and
                            // either may be null.
                            ElementAsset audio=null;
                            ElementAsset img=null;

                            Iterator<ElementAsset> ita = pageElement.getAssets().iterator();

                            while(ita.hasNext()){
                                ElementAsset asset=ita.next();
                                if(asset.getType().toLowerCase().contains("audio")){
                                    audio= asset;
                                }
                                if(asset.getType().toLowerCase().contains("image")) {
                                    img=asset;
                                }

                            }
                            final ElementAsset fAudio=audio;
                            final ElementAsset fImg=img;

                            overlayView.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((ReaderActivity) getActivity()).showImage(fImg,fAudio);

                                }
                            });
                        }
                        if(captureAction){
                            // The tap reads the fragment's captureBaseName and hideSelfOnCapture
                            // fields, which hold the values of the last capture element loaded.
                            captureElement = pageElement;
                            final PageElement p = pageElement;
                            overlayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Before Android 6 the storage permissions come with the install.
                                    // Later they are requested with request code 202, and the
                                    // reader shares the capture once they are answered.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                            getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                    == PackageManager.PERMISSION_GRANTED &&
                                            getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                                    == PackageManager.PERMISSION_GRANTED ) {

                                        shareImage(captureBaseName,hideSelfOnCapture,p);

                                    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        getActivity().requestPermissions(new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        Manifest.permission.READ_EXTERNAL_STORAGE}, ReaderActivity.REQUEST_CAPTURE);
                                    }

                                }

                            });

                        }
                        // Each tap toggles recording for this element; recordButton lets
                        // onRecordingTimeUp end it.
                        if(showAudioAction){
                            recordButton=overlayView;
                            overlayView.setOnClickListener(new RecordAudioClickListener(pageElement));

                        }


                        final FrameLayout.LayoutParams overlayLayout = layoutParams;
                        final TextOverlayView lOverlayView = overlayView;
                        final ImageElementView lTouchImage = touchImage;
                        // The image goes in at index 0 before the overlay also goes in at index 0,
                        // so the image is drawn above the overlay; only the overlay is listed for
                        // runPendingClick.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (lTouchImage != null) {
                                    contentLayout.addView(lTouchImage, 0, overlayLayout);
                                }
                                if (lOverlayView != null) {
                                    overlayViews.add(lOverlayView);
                                    contentLayout.addView(lOverlayView, 0, overlayLayout);
                                }
                            }
                        });
                    }



                    // In video mode, elements with a hide index start invisible.
                    if(pageElement.getHideIndex() > -1){

                        View elementView =  pageElement.getView();

                        if(elementView!=null && AppConfig.getInstance().isVideoMode()) {
                            elementView.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.i("KIWA_I", "Error load content loop. ElementID:  " +
                            pageElement.getId() + "-" + pageElement.getName() + " ..." );

                }
                // Runs outside the try, so a group's child starts hidden even when its branch
                // threw after creating the view; showElementsInGroup reveals it later.
                if(pageElement.getView()!=null && pageElement.getParentId()>0){
                    pageElement.getView().setVisibility(View.INVISIBLE);
                }

            }
            // Without a page-ending text block, a page break is appended above the other views.
            if(!pageBreak){
                final PageBreakView pageBreakView = new PageBreakView(context, pageData.getPageNumber(),true);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayout.addView(pageBreakView);
                    }
                });
            }
            setLoaded(completed);

            // The removal is posted after all element additions, so the preview stays until the
            // page's views are in place.
            if (completed && pageImageView != null) {

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayout.removeView(pageImageView);
                        pageImageView = null;
                        pageBitmap = null;
                    }
                });
            }

            // Only a complete load hands the video helper to the activity and, on the first or
            // last page, reports that an edge page has loaded.
            if (completed) {
                ((ReaderActivity) getActivity()).setVideoHelper(videoHelper);

                if (getPage().getPageNumber() == 1 || getPage().getPageNumber() == ((ReaderActivity) getActivity()).getPageCount() )

                    ((ReaderActivity) getActivity()).onEdgePageLoaded();

            }

            loadThread = null;


        } else {

            // A page without elements is treated as a placeholder when its id is -1.
            if (getPage().getId() == -1) {
                layoutPlaceholder();
                Log.d("Debug","OMG OMG WE FOUND THE PLACE");
            }
        }

        // Set after cancelled or empty loads too, so a later runPendingClick acts at once instead
        // of waiting.
        hasLoaded = true;

        // A runPendingClick that arrived too early runs again one second after loading, once the
        // posted views have been added.
        if (pendingScroll) {
            pendingScroll = false;

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runPendingClick();
                }
            }, 1000);
        }

    }

    protected void layoutPlaceholder() {

        if(getPage().getId() == -1) {

            BookInfo info =this.pageData.getBookInfo();
            int width = (int) Math.round(info.getWidth() * info.getScale());
            int height  = (int)Math.round(info.getHeight()*  info.getScale());
            FrameLayout.LayoutParams layout =new FrameLayout.LayoutParams(width,height);
            layout.leftMargin = 0;
            layout.topMargin = 0;
        }
    }


    public void resetTextBox(String valueName){

        clearTextBoxValue(valueName);

        EditText textBox = textBoxesByName.get(valueName);
        if(textBox!=null){
            textBox.setText("");
            textBox.setEnabled(true);
        }
    }
    /**
     * Schedules each page trigger whose time lies strictly between fromTime and toTime, delayed by
     * its offset from fromTime: from 1000 to 5000, a trigger at 3000 fires after 2000 ms, while
     * triggers at exactly 1000 or 5000 are skipped.
     */
    public void scheduleAnimations(int fromTime, int toTime) {

        if (pageData.getAnimationTriggers() != null) {
            for (AnimationTrigger animTrigger : pageData.getAnimationTriggers()) {

                if (animTrigger.getTime() > fromTime &&
                        animTrigger.getTime() < toTime) {

                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playAnimation(animTrigger.getName());
                        }
                    }, animTrigger.getTime() - fromTime);
                }
            }
        }
    }

    /**
     * Synchronized with isLoadCancelled so a cancel set from the UI thread is seen by the loading
     * thread at its next element.
     */
    public synchronized void setLoadCancelled(boolean value) {

        loadCancelled = value;
    }

    /**
     * When false, onResume keeps the built page and only restarts autoPlayAnimation.
     */
    public void setAllowReload(boolean allow) {
        allowReload = allow;
    }

    public synchronized void setLoaded(boolean value) {

        loaded = value;

    }

    /**
     * Only stores the preview; it appears at the next showPageBitmap, called from onCreateView,
     * onResume and a forced reload.
     */
    public void setPageBitmap(Bitmap b) {

        pageBitmap = b;
    }

    /**
     * Shows the preview over the whole page area, the book size times its scale, so 1024 by 768 at
     * scale 0.5 gives 512 by 384; an earlier preview view is replaced, and nothing happens without
     * a bitmap. It is appended above views inserted at index 0.
     */
    protected void showPageBitmap() {

        if (pageBitmap == null) {
            return;
        }

        BookInfo info = pageData.getBookInfo();

        int width = (int) Math.round(info.getWidth() * info.getScale());
        int height = (int) Math.round(info.getHeight() * info.getScale());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;

        if (pageImageView != null) {
            contentLayout.removeView(pageImageView);
            pageImageView = null;
        }

        pageImageView = new ImageView(context);
        pageImageView.setImageBitmap(pageBitmap);
        contentLayout.addView(pageImageView, layoutParams);

    }
    /**
     * Captures the content layout, optionally with the element hidden, saves it as a PNG and opens
     * the share chooser with the page name as subject. Hiding shows in the capture because
     * captureView draws the layout at once rather than waiting for a new frame.
     */
    public void shareImage(String filename, Boolean hideOnCapture,PageElement element){
        if(hideOnCapture) {
            element.getView().setVisibility(View.INVISIBLE);
        }
        Bitmap image = captureView(contentLayout);
        Uri  imageuri=   saveBitmapForShare(image,filename);
        Intent share = new Intent(Intent.ACTION_SEND);

        share.putExtra(Intent.EXTRA_STREAM, imageuri);
        share.putExtra(Intent.EXTRA_TEXT,"");
        share.putExtra(Intent.EXTRA_SUBJECT,pageData.getName());
        share.setType("image/png");

        startActivity(Intent.createChooser(share, "Share Via"));

        // The element is made visible again afterwards, whatever its visibility was before.
        element.getView().setVisibility(View.VISIBLE);
    }

    /**
     * Starts one background load unless one is running. The thread opens the book database
     * read-only, loads the page's elements, event triggers and viewports for the current language,
     * builds the views with loadElements and closes the database; errors are logged, and the
     * thread clears loadThread when done.
     */
    public void startLoading() {

        if (loadThread != null) {
            Log.i("KIWA_I", "Still Loading...Ignore loading signal.");
            return;
        }

        // A loaded page only tells the activity it may stop, unless it contains a type-600 text
        // box, in which case it is cleared back to the preview and loaded again.
        if (isPageLoaded()) {
            Log.i("KIWA_I", "Set Can Stop True 1");
            Boolean reload = false;

            ((ReaderActivity) getActivity()).setCanStop(true);

            Log.i("KIWA_I", "Already loaded...Ignore loading signal.");

            for (PageElement pageElement : pageData.getElements()) {

                if (pageElement.getType() == 600) {
                    contentLayout.removeAllViews();
                    showPageBitmap();
                    this.loaded = false;
                    loadCancelled = false;
                    reload = true;
                }
            }
            if(!reload) {
                return;
            }
        }

        // Start loading new page content
        Runnable loadContent = new Runnable() {
            @Override
            public void run() {

                // Temp local copy
                ReaderActivity ref = (ReaderActivity) getActivity();
                // The activity is read once at the start, and that same reference is used for the
                // preferences, the model loading and the final setCanStop.
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ref.getApplicationContext());
                    String langCode = pref.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());

                    setLoadCancelled(false);

                    Log.i("KIWA_I", "openDatabase started: page number:" + pageData.getPageNumber());
                    // OPEN_READONLY keeps the load from writing to the book, and
                    // NO_LOCALIZED_COLLATORS opens it without setting up localized collation.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(pageData.getBookInfo().getDatabasePath(),
                            null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Log.i("KIWA_I", "openDatabase finished: page number:" + pageData.getPageNumber());

                    Log.i("KIWA_I", "loadElements started: page number:" + pageData.getPageNumber());
                    if(pageData.getPageNumber()==6){
                        Log.i("KIWA_I","here");

                    }
                    pageData.loadElements(db, langCode,ref);
                    Log.i("KIWA_I", "loadElements finished: page number:" + pageData.getPageNumber());

                    Log.i("KIWA_I", "loadEventTriggers started: page number:" + pageData.getPageNumber());
                    pageData.loadEventTriggers(db, langCode,ref);
                    Log.i("KIWA_I", "loadEventTriggers finished: page number:" + pageData.getPageNumber());

                    Log.i("KIWA_I", "loadViewPorts started: page number:" + pageData.getPageNumber());
                    pageData.loadViewPorts(db, langCode,ref);
                    Log.i("KIWA_I", "loadViewPorts finished: page number:" + pageData.getPageNumber());

                    // A failure while building views is logged on its own, so the database is
                    // still closed.
                    try {
                        loadElements();
                    }catch(Exception e){
                        Log.i("KIWA_I", "loadElementContents failed: pageid:" + pageData.getId() + " - " + e.getMessage());
                    }

                    db.close();

                    if (ref != null) {
                        ref.setCanStop(true);

                    }


                } catch (Exception ex) {
                    Log.i("KIWA_I", "Load crashed re-lloading app: pageid: " + pageData.getId() + " - " + ex.getMessage());

                }
                loadThread = null;
            }
        };

        loadThread = new Thread(loadContent);
        loadThread.start();
    }

    /**
     * Once the page has loaded, clicks every button and overlay named by the pending auto-start
     * trigger and scrolls both scroll views to the start anchor; before that it only sets
     * pendingScroll, and loadElements calls it again a second after finishing.
     */
    public void runPendingClick() {

        if (hasLoaded) {
            if (pendingClickName != "") {

                for (ElementButton button : clickableViews) {

                    if (pendingClickName.equals(button.name)) {
                        button.callOnClick();
                    }
                }

                for (TextOverlayView overlayView : overlayViews) {

                    if (pendingClickName.equals(overlayView.element.getName())) {
                        overlayView.callOnClick();
                    }
                }
            }

            // Scroll to the anchored position
            if (hasScrollTarget && horizontalScroll != null) {
                Log.d("PageFragment","Scroll:"  + horizontalScroll.getHeight() + " - " + (int) scrollY);
                horizontalScroll.scrollTo((int) scrollX, (int) scrollY);
                pageScrollView.scrollTo((int) scrollX, (int) scrollY);
            }
        } else {
            pendingScroll = true;
        }
    }

    /**
     * Wraps stopAudioTextViews in a Runnable for callers that post or delay it.
     */
    public Runnable createStopAudioTask() {

        return new Runnable() {
            @Override
            public void run() {
                stopAudioTextViews();
            }
        };
    }

    /**
     * Enables and colours both buttons when the recording file for the number exists in the
     * recording folder, and greys out and disables them otherwise; when the folder itself is
     * missing, the buttons are left as they are.
     */
    public void updateRecordingButtons(int  rNumber,Button rb, Button br){
        String path = requireContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
        File file = new File(path);
        if (file.exists()) {
            File audiofile = new File(file, recordingFileName(rNumber));
            if (audiofile.exists()) {
                rb.setEnabled(true);
                br.setEnabled(true);
                rb.setTextColor(Color.parseColor("#ff453c"));
                br.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                rb.setTextColor(Color.parseColor("#939395"));
                br.setTextColor(Color.parseColor("#939395"));
                rb.setEnabled(false);
                br.setEnabled(false);
            }
        }


    }

    public ArrayList<TextBlockView> getTextBlocks() {return this.textBlocks;}
    /**
     * Restores pageData from the Page argument, null without arguments, and creates uiHandler on
     * the main thread, which loadElements relies on for all view changes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN", "onCreate");
        pageData = (BookPage) (getArguments() != null ? getArguments().getSerializable("Page") : null);
        uiHandler = new Handler();
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, over its background or plain
     * white when it has none; the view must be laid out, since a zero width or height makes
     * createBitmap throw.
     */
    public Bitmap captureView(View view) {


        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        Drawable bgDrawable =view.getBackground();

        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);

        return bitmap;
    }

    public ArrayList<EditText> getTextBoxes() {return textBoxes; }

    /**
     * Builds the scroll hierarchy, shows the preview and registers the broadcast receiver. The
     * screen page is 768 by 1024 times the scale in portrait and 1024 by 768 in landscape, so
     * scale 1.25 in portrait gives 960 by 1280. The scroll area is as wide as the screen page and
     * as tall as the book's tallest page, capped at the screen height.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        pageWidth = 0;
        pageHeight = 0;

        int orientation = getResources().getConfiguration().orientation;


        if (orientation ==Configuration.ORIENTATION_PORTRAIT) {

            pageWidth = (int) Math.round(pageData.getScale() * 768);
            pageHeight = (int) Math.round(pageData.getScale() * 1024);

        } else {

            pageWidth = (int) (pageData.getScale() * 1024);
            pageHeight = (int) (pageData.getScale() * 768);

        }


        Log.i("KIWA_I_F", "onCreateView");

        // Kept for loadElements, loadTextBoxValue, showPageBitmap and the receiver's unregistering
        // in onDestroyView.
        context = container.getContext();

        // Layout parameters for content layout
        FrameLayout.LayoutParams lparms = new FrameLayout.LayoutParams((int) pageData.getWidth(), (int) pageData.getHeight());

        // Takes the largest page height in the book: pages of 900 and 1400 with a 1200-pixel
        // screen give a scroll area 1200 high.
        int tallestPageHeight =0;
        for (BookPage page : pageData.getBookInfo().getPages()) {
            if(tallestPageHeight==0 || page.getHeight() > tallestPageHeight)
                tallestPageHeight = (int) page.getHeight();
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics( dm );
        int screenHeight = dm.heightPixels;

        int topchildheight = tallestPageHeight > screenHeight ? screenHeight : tallestPageHeight;

        FrameLayout.LayoutParams veryouterlparms = new FrameLayout.LayoutParams(this.pageWidth,topchildheight);

        // Landscape centres the scroll area both ways; portrait centres it vertically only.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            veryouterlparms.gravity = Gravity.CENTER;
        }
        else
            veryouterlparms.gravity = Gravity.CENTER_VERTICAL;

        FrameLayout rootLayout=new FrameLayout(container.getContext());

        // The background is black in video mode and white otherwise; a non-empty configured colour
        // string overrides both.
        if(AppConfig.getInstance().isVideoMode()){rootLayout.setBackgroundColor(Color.BLACK);}else{rootLayout.setBackgroundColor(Color.WHITE);}
        String s = AppConfig.getInstance().getBackgroundColor();

        if(!s.isEmpty()){ rootLayout.setBackgroundColor(Color.parseColor(s)); }
        horizontalScroll = new HorizontalScrollView(container.getContext());
        pageScrollView = new PageScrollView(container.getContext());
        contentLayout = new FrameLayout(container.getContext());
        contentLayout.setOnTouchListener(this);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);

        // A page wider than the screen page gets horizontal scrolling around the vertical scroll
        // view; otherwise the vertical one sits directly in the root.
        if (pageData.getWidth() > pageWidth) {
            rootLayout.addView(horizontalScroll, veryouterlparms);

            horizontalScroll.addView(pageScrollView, veryouterlparms);
        }
        else{
            rootLayout.addView(pageScrollView, veryouterlparms);
        }

        pageScrollView.addView(contentLayout, lparms);

        // Scrolling stays off when the page exactly fits the screen page; onTouchEnd applies this
        // same rule after each touch.
        if (!isPageSizeChanged()) {
            pageScrollView.setScrollingEnabled(false);
        }

        firstTouchedWord = null;
        selectionStart = null;
        selectionEnd = null;
        lastTouchedWord = null;

        // PageChanged stops this page's player when another page is current; AutoPlayTurnedOn
        // scrolls to the top and freezes scrolling; AutoPlayTurnedOff clears all delayed work and
        // unfreezes. Every action except AutoPlayTurnedOff then reads the page number and autoplay
        // extras, and when autoplay is on for this page it stops running animations and schedules
        // each trigger at its own time.
        pageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {

                // ViewPager items count from 0 and page numbers from 1, so item 4 is page 5.
                if (intent.getAction().equals("QBookNotification.action.PageChanged")) {

                    /*Stop audio*/
                    if (((ReaderActivity) getActivity()).viewPager.getCurrentItem()+1 != pageData.getPageNumber()
                            && mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    b_2 audioPlayer = PageFragment.audioPlayer;
                    if (audioPlayer != null) {
                        audioPlayer.c();
                    }

                }
                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOn") ) {

                    // Send user back to top when autoplay is turned on
                    pageScrollView.scrollTo(0, 0);
                    pageScrollView.setScrollingEnabled(false);

                }

                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff") ) {

                    isAutoPlayOn = false;

                    // Drops every runnable waiting on delayHandler: scheduled triggers, pending
                    // button deselects and the delayed pending click.
                    delayHandler.removeCallbacksAndMessages(null);
                    pageScrollView.setScrollingEnabled(true);

                }else {

                    // A broadcast without a page number gives 0, which matches no page counted
                    // from 1, so it schedules nothing.
                    int selectedPage = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                    isAutoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);

                    Log.i("PageFragment", "isAutoplay " + isAutoPlayOn);

                    if (!isAutoPlayOn || selectedPage != pageData.getPageNumber()) {

                        return;
                    }

                    // Delay animations on active page
                    stopIdleAnimations();

                    // Add all animations
                    if (pageData.getAnimationTriggers() != null) {
                        // Each trigger is delayed by its full time from now, unlike
                        // scheduleAnimations, which counts from a start time.
                        for (final AnimationTrigger animTrigger : pageData.getAnimationTriggers()) {
                            Log.d("AnimDebug", "Animation scheduled: " + animTrigger.getName() + " at: " + animTrigger.getTime());

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playAnimation(animTrigger.getName());
                                }
                            }, animTrigger.getTime());


                        }
                    }
                }
            }
        };

        // One receiver registered for three filters receives each action once; unregistering in
        // onDestroyView removes it from all three.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(container.getContext());
        broadcastManager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        broadcastManager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        broadcastManager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));


        // The preview appears at once, so the page isn't blank while the background load runs.
        showPageBitmap();


        return rootLayout;
    }

    public VideoPlayerHelper getVideoHelper() {
        return videoHelper;
    }

    /**
     * Cancels any running load, unregisters the receiver through the context saved in
     * onCreateView, stops the type-2 animations, releases the text blocks and the player, and
     * empties the layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        setLoadCancelled(true);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(pageReceiver);
        pageReceiver = null;

        // Properly stop all element animations
        for (AnimatedElementView view : animations) {
            view.stop();
        }

        // Also stop all element overlays
        for (TextBlockView txt : textBlocks) {
            txt.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        contentLayout.removeAllViews();
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public PageElement getVideoElement() {
        return videoElement;
    }

    /**
     * Becoming visible starts autoPlayAnimation and every stopped autoplay animation and redraws
     * the rest; becoming hidden stops only autoPlayAnimation. The flag also decides whether video
     * and autoplay animations built later are handed over or started at once.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isMenuVisible = menuVisible;

        Log.w("PageFragment", "Page: " + pageData.getPageNumber() + " setMenuVisibility " + menuVisible);

        if (autoPlayAnimation != null) {
            if (menuVisible) {
                autoPlayAnimation.start();
            }
            else {
                autoPlayAnimation.stop();
            }

        }

        if (animations != null) {
            for (AnimatedElementView anim : animations) {
                if (menuVisible) {
                    // Autoplay all stopped animations that are not bound to interaction
                    if ( anim.isAutoPlay() &&
                            anim.isStopped()) {
                        anim.start();

                    } else {
                        anim.invalidate();
                    }
                }
            }
        }
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public BookPage getPage() {

        return pageData;
    }

    /**
     * Returns blocks as soon as the loading thread builds them, before their views are added,
     * unlike getTextBlocks.
     */
    public ArrayList<TextBlockView> getAllTextBlocks() {

        return pendingTextBlocks;
    }

    /**
     * On finger up, outside autoplay and video mode, tells ReaderActivity the page was touched,
     * clicks every tap listener whose view strictly contains the point, and hides the soft
     * keyboard; a view at (100, 100) sized 200 by 50 takes x strictly between 100 and 300 and y
     * strictly between 100 and 150. Every event then goes to handleTouchEvent with whether a tap
     * area took the release.
     */
    @Override
    public boolean onTouch( View view, MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        boolean consumed = false;



        if(event.getAction()==MotionEvent.ACTION_UP){

            if(!AppConfig.getInstance().isAutoPlayMode()) {
                if(!AppConfig.getInstance().isVideoMode() && getActivity() instanceof  ReaderActivity)
                    ((ReaderActivity) getActivity()).onPageTouched();

            }
            Log.i("PageFragment", "Touch coordinates : " +
                    String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()) +
                    ", View: " + view.getClass().getName());


            // Overlapping tap areas all fire on one release.
            for (View.OnClickListener listener : clickListeners) {

                View lview = (View) listener;

                // Check that image area was pressed
                if (x > lview.getX() && x < lview.getWidth() + lview.getX()
                        && y > lview.getY() && y < lview.getHeight() + lview.getY()) {
                    listener.onClick(lview);
                    consumed = true;
                }
            }


            // Hide keyboard on page touch
            View v = getActivity().getCurrentFocus();
            if (v != null) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        handleTouchEvent(view,event,consumed);

        // Returning true keeps the rest of the gesture coming to this listener after the down
        // event.
        return true;
    }

    /**
     * Stops autoPlayAnimation, the tap listeners that are ElementAnimation instances, and text
     * playback.
     */
    @Override
    public void onPause() {


        if (autoPlayAnimation != null) {
            autoPlayAnimation.stop();
        }

        // Send pause message to animations
        for (View.OnClickListener listener : clickListeners) {

            Log.d("QBLP", "Class=" + listener.getClass());

            if (listener instanceof  ElementAnimation) {
                ((ElementAnimation)listener).stop();
            }
        }

        for (TextBlockView txt : textBlocks) {
            txt.stopPlayback();
        }
        Log.d("QBLP", "onPausePage...");
        super.onPause();

    }

    public synchronized boolean isLoadCancelled() {
        return loadCancelled;
    }

    public boolean isReloadAllowed() {
        return allowReload;
    }

    /**
     * Without reload, only autoPlayAnimation is restarted.
     */
    @Override
    public void onResume() {
        super.onResume();

        // When reloads are allowed, every resume clears the page and the lists of its views,
        // releases its player, shows the preview and loads from scratch.
        if (isReloadAllowed()) {

            contentLayout.removeAllViews();
            textBlocks.clear();
            pendingTextBlocks.clear();
            animations.clear();
            clickListeners.clear();
            textBoxes.clear();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            showPageBitmap();
            this.loaded = false;
            this.loadCancelled = false;

            // startLoading returns at once when an earlier load thread is still running.
            startLoading();

            Log.i("KIWA_I_F", "onResume reload");
        } else {

            if (autoPlayAnimation != null) {
                autoPlayAnimation.start();
            }



            Log.i("KIWA_I_F", "onResume no reload " + isPageLoaded() + ", " + isLoadCancelled());
        }
    }

    public synchronized boolean isPageLoaded() {
        return loaded;
    }


    @Override
    public void onStart() {
        super.onStart();

        Log.i("KIWA_I_F", "onStart");
    }

    /**
     * Cancels a running load so its thread stops before the next element; onResume clears the flag
     * before loading again.
     */
    @Override
    public void onStop() {
        super.onStop();

        setLoadCancelled(true);
    }

    /**
     * Toggles a recording for one record_audio element. The recorder view exists only between
     * selecting and deselecting the control, and the fragment is on the event bus only during that
     * time, so onRecordingTimeUp acts only on a recording in progress.
     */
    private final class RecordAudioClickListener implements View.OnClickListener {

        private final PageElement element;
        private AudioRecorderView recorder;

        RecordAudioClickListener(PageElement element) {
            this.element = element;
        }

        /**
         * Selecting the control records over it into recordingFileName(n), n being the number
         * before ';' in the element's extra info; deselecting it, or the time running out, ends
         * the recording.
         */
        @Override
        public void onClick(View view) {
            // Toggles the state of the recording control
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {
                // Extra info 3;My song gives recording number 3; text before the first ; that
                // isn't numeric throws here.
                int number = Integer.parseInt(element.getAdditionalInfo().split(";")[0]);
                recorder = new AudioRecorderView(getActivity(), pageData.getId(), true, number);
                // The recorder copies the control's FrameLayout params, so it covers the control
                // exactly.
                contentLayout.addView(recorder, new FrameLayout.LayoutParams((FrameLayout.LayoutParams) view.getLayoutParams()));
                // Registering before recording starts keeps the fragment subscribed for the
                // recording's whole length.
                AppConfig.getEventBus().register(PageFragment.this);
                recorder.startRecording();
            } else {
                AppConfig.getEventBus().unregister(PageFragment.this);
                recorder.stopCapture();
                recorder.finishRecording();
                contentLayout.removeView(recorder);
            }
        }
    }

    /**
     * Delivered on the main thread; clicking the record control again takes the deselect path,
     * which unsubscribes, stops and finishes the recording and removes the recorder view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordingTimeUp(Placeholder event) {
        recordButton.callOnClick();
    }
}
