package com.welbebex.android.qbook.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.TAN0009.R;
import com.welbebex.android.qbook.model.BookInfo;
import com.welbebex.android.qbook.model.ElementAsset;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.views.PageBreakView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.TextBlockView;
import com.welbebex.android.qbook.views.VideoPlayerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import c.g.b_2;

/**
 * The reader: opens the book, pages through it and does what the pages ask of it (languages, the
 * menu, reading aloud, sounds, pictures, photos and videos).
 */
public class ReaderActivity extends FragmentActivity {
    /**
     * These are request codes for onActivityResult. REQUEST_CAPTURE belongs to permission results,
     * a separate stream.
     */
    private static final int REQUEST_LANGUAGE = 1;
    private static final int REQUEST_PHOTO = 2;
    /** The code with which a page asks for the storage permissions before it shares a capture. */
    public static final int REQUEST_CAPTURE = 202;

    /** The photo element and the key of the photo being taken. */
    public static int photoElementId;
    /**
     * photoKey names the photo's file: key "cat" gives photos/cat.jpg in the app's external files
     * folder.
     */
    public static String photoKey;

    public QBookViewPager viewPager;
    public View menuButton;
    public MediaController mediaController;

    private BookInfo bookInfo;
    private View progress;
    /**
     * This is true only between startAutoPlay and stopAutoPlay.
     */
    private boolean touchLocked = false;
    private boolean canStop = false;
    /**
     * Holds only the pages the pager holds now. A page not yet instantiated reads as null, which
     * every lookup here allows for except minimizeVideo.
     */
    private final SparseArray<PageFragment> pages = new SparseArray<>();
    private final Map<String, ImageView> photoViews = new ConcurrentHashMap<>();
    /**
     * Every reading retry is posted here, so removing its callbacks cancels a pending readPage.
     */
    private final Handler readingHandler = new Handler(Looper.getMainLooper());

    private VideoView videoView;
    private PageElement videoElement;

    /** In autoplay, the end of the current page moves to the next one, or ends autoplay after the last. */
    private final BroadcastReceiver pageEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Page numbers count from 1, so an end from any page but the shown one is ignored.
            // Example: with 5 pages on item 2, the end of page 3 moves to item 3. The end of page
            // 5 stops autoplay.
            int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
            if (!AppConfig.getInstance().isAutoPlayMode() || pageNumber != viewPager.getCurrentItem() + 1) {
                return;
            }
            if (pageNumber < getPageCount()) {
                viewPager.setCurrentItem(pageNumber);
            } else {
                stopAutoPlay();
            }
        }
    };

    private class PageAdapter extends FragmentStatePagerAdapter {
        PageAdapter() {
            super(getSupportFragmentManager());
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(bookInfo.getPages().get(position), ReaderActivity.this);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Fragments restored from saved state come through here without getItem, so the map is
            // filled here and not in getItem.
            PageFragment page = (PageFragment) super.instantiateItem(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return bookInfo.getPages().size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        viewPager = findViewById(R.id.viewPager);
        progress = findViewById(R.id.progress);
        menuButton = findViewById(R.id.menuButton);

        menuButton.setOnClickListener(v -> {
            if (AppConfig.getInstance().isAutoPlayMode()) {
                showAutoPlayMenu();
            } else {
                showMenu();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        // The receiver is registered locally and is removed only in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pageEndReceiver,
                new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));

        openBook();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageEndReceiver);
        // This drops a pending readPage retry so it can not run after the activity is gone.
        readingHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Makes the book database from the SQL in the assets on first start, reads the book in the
     * current language and shows it from the page the pager is on.
     */
    private void openBook() {
        // The database is built only once. A database that already exists is kept as it is.
        File database = getDatabasePath("book.db");
        if (!database.exists()) {
            createDatabase(database);
        }
        // Null on first start, in which case BookInfo reads the book's first language.
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("Main.CurrentLanguage", null);
        bookInfo = new BookInfo(database.getPath(), getResources().getDisplayMetrics().widthPixels, lang);
        // This is always the book's first language, not the chosen one.
        AppConfig.getInstance().setDefaultLanguage(bookInfo.getLanguages().get(0).getCode());

        // A new adapter resets the pager, so the item is saved and restored without animation.
        // Switching language stays on the same page.
        int current = viewPager.getCurrentItem();
        viewPager.setAdapter(new PageAdapter());
        viewPager.setCurrentItem(current, false);
        // The pager reports no selection for the page it starts on.
        viewPager.post(() -> onPageShown(viewPager.getCurrentItem()));
    }

    private void createDatabase(File database) {
        database.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
             InputStream in = getAssets().open("book.sql")) {
            // Each statement ends with ';' at the end of its line.
            Scanner statements = new Scanner(in, "UTF-8").useDelimiter(";\\s*\\n");
            // All statements run in one transaction, which is marked successful only after every
            // statement has run.
            db.beginTransaction();
            while (statements.hasNext()) {
                String statement = statements.next();
                // Skips the blank piece after the last ';' and blank lines between statements.
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (IOException e) {
            // The reader can not go on without its book, so a read failure ends the app's start.
            throw new IllegalStateException("The book can not be read", e);
        }
    }

    /**
     * Tells the pages which one is shown, starts its video and its pending clicks, and reads it
     * in autoplay.
     */
    private void onPageShown(int position) {
        Intent intent = new Intent("QBookNotification.action.PageChanged");
        intent.putExtra("QBookNotification.param.PageNumber", position + 1);
        intent.putExtra("QBookNotification.param.IsAutoPlayOn", AppConfig.getInstance().isAutoPlayMode());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The previous page's video stops even when the new page is not instantiated yet.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        PageFragment page = pages.get(position);
        if (page == null) {
            return;
        }
        setVideoView(page.getVideoView());
        setVideoElement(page.getVideoElement());
        page.runPendingClick();
        if (AppConfig.getInstance().isAutoPlayMode()) {
            readPage(position);
        }
    }

    public boolean isTouchLocked() {
        return touchLocked;
    }

    public ArrayList<LanguageList.LanguageOption> getLanguages() {
        return bookInfo.getLanguages();
    }

    public void switchLanguage(String code) {
        // apply changes the in-memory preferences at once, so openBook below reads the new code.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Main.CurrentLanguage", code).apply();
        openBook();
    }

    public void showMenu() {
        CharSequence[] items = {getString(R.string.languages), getString(R.string.read_to_me)};
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            // Index 0 is the languages entry and 1 is read to me, in the order of items.
            if (which == 0) {
                Intent intent = new Intent(this, LanguageList.class).putExtra("Languages", getLanguages());
                startActivityForResult(intent, REQUEST_LANGUAGE);
            } else {
                startAutoPlay();
            }
        }).show();
    }

    public void showAutoPlayMenu() {
        CharSequence[] items = {getString(R.string.stop_reading)};
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> stopAutoPlay()).show();
    }

    /** Locks touches and reads the book aloud from the current page. */
    public void startAutoPlay() {
        AppConfig.getInstance().setAutoPlayMode(true);
        touchLocked = true;
        Intent intent = new Intent("QBookNotification.action.AutoPlayTurnedOn");
        intent.putExtra("QBookNotification.param.PageNumber", viewPager.getCurrentItem() + 1);
        intent.putExtra("QBookNotification.param.IsAutoPlayOn", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        readPage(viewPager.getCurrentItem());
    }

    private void stopAutoPlay() {
        AppConfig.getInstance().setAutoPlayMode(false);
        touchLocked = false;
        readingHandler.removeCallbacksAndMessages(null);
        // Only the page on screen can have blocks reading, so only its blocks are stopped.
        PageFragment page = pages.get(viewPager.getCurrentItem());
        if (page != null) {
            for (TextBlockView block : page.getAllTextBlocks()) {
                block.isAutoPlayOn = false;
                block.stopPlayback();
                block.clearSelection();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("QBookNotification.action.AutoPlayTurnedOff"));
    }

    /** Waits for the page to load, then reads its text blocks one after another. */
    private void readPage(int position) {
        PageFragment page = pages.get(position);
        // Retries every 200 ms until the page is instantiated and loaded. stopAutoPlay and
        // onDestroy cancel the retry.
        if (page == null || !page.isLoaded()) {
            readingHandler.postDelayed(() -> readPage(position), 200);
            return;
        }
        readBlock(page, 0);
    }

    /**
     * The block that ends the page, or after the last block the page's break, signals the end
     * of the page.
     */
    private void readBlock(PageFragment page, int index) {
        // Checked on every step, so stopping autoplay ends the chain before the next block.
        if (!AppConfig.getInstance().isAutoPlayMode()) {
            return;
        }
        List<TextBlockView> blocks = page.getAllTextBlocks();
        // Past the last block the page break, if the page has one, signals the end. Without one
        // nothing more happens here.
        if (index == blocks.size()) {
            PageBreakView pageBreak = findPageBreak(page.getView());
            if (pageBreak != null) {
                pageBreak.reached();
            }
            return;
        }
        TextBlockView block = blocks.get(index);
        if (!block.isAttachedToWindow()) {
            // A block not yet on the page
            readBlock(page, index + 1);
            return;
        }
        block.isAutoPlayOn = true;
        block.readAloud(() -> {
            // A block that ends the page sends the page end itself, so blocks after it are not
            // read. The receiver then turns the page.
            if (block.endsPage) {
                Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
                // This counts from 1, as the receiver's check expects.
                intent.putExtra("QBookNotification.param.PageNumber", page.getPage().getPageNumber());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                readBlock(page, index + 1);
            }
        });
    }

    /**
     * Searches depth-first and returns the first break found.
     */
    private static PageBreakView findPageBreak(View view) {
        if (view instanceof PageBreakView) {
            return (PageBreakView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PageBreakView found = findPageBreak(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Counts from 1. */
    public void goToPage(int pageNumber) {
        viewPager.setCurrentItem(pageNumber - 1);
    }

    public int getPageCount() {
        return bookInfo.getPages().size();
    }

    /** Plays a sound of the assets, stopping the one before. */
    public void playAudio(String path) {
        // Created once and kept on PageFragment, so every page and dialog share one player.
        if (PageFragment.audioPlayer == null) {
            PageFragment.audioPlayer = new b_2(getApplicationContext());
        }
        PageFragment.audioPlayer.c();
        PageFragment.audioPlayer.play(path);
    }

    /** Shows the picture in a dialog and plays the sound while it is open; either may be null. */
    public void showImage(ElementAsset image, ElementAsset audio) {
        Dialog dialog = new Dialog(this);
        ImageView view = new ImageView(this);
        // When the picture can not be read, no dialog is shown and no sound plays.
        if (image != null) {
            try (InputStream in = getAssets().open(image.getPath())) {
                view.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                return;
            }
        }
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        if (audio != null) {
            playAudio(audio.getPath());
            dialog.setOnDismissListener(d -> PageFragment.audioPlayer.c());
        }
        dialog.show();
    }

    public PageElement getResourceElement() {
        return bookInfo.getResourceElement();
    }

    public void registerPhotoView(String key, ImageView view) {
        photoViews.put(key, view);
    }

    /** Shows the photo taken for the key in its view; nothing when there is none yet. */
    public void loadPhoto(String key) {
        File file = photoFile(key);
        ImageView view = photoViews.get(key);
        // Does nothing until a view is registered for the key and the photo file exists.
        if (view != null && file.exists()) {
            Bitmap photo = BitmapFactory.decodeFile(file.getPath());
            // The photo is decoded on the calling thread and only set on the main thread.
            runOnUiThread(() -> view.setImageBitmap(photo));
        }
    }

    public void selectPhotoElement(int id) {
        photoElementId = id;
    }

    /** Asks the camera for a photo, written through the file provider to the file of photoKey. */
    public void takePhoto() {
        // The authority must equal the one of the app's FileProvider, or getUriForFile throws.
        Uri output = FileProvider.getUriForFile(this, "com.welbebex.android.qbook.TAN0009.provider", photoFile(photoKey));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The camera app needs this grant to write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    private File photoFile(String key) {
        File folder = new File(getExternalFilesDir(null), "photos");
        // mkdirs returns false when the folder already exists; the path is still good.
        folder.mkdirs();
        return new File(folder, key + ".jpg");
    }

    /**
     * A capture asked for the storage permissions first. Its picture goes to the app's own folder,
     * which needs neither, so the page shown shares it whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PageFragment page = pages.get(viewPager.getCurrentItem());
        // The capture is shared whatever grantResults holds.
        if (requestCode == REQUEST_CAPTURE && page != null && page.captureElement != null) {
            page.shareImage(page.captureBaseName, page.hideSelfOnCapture, page.captureElement);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled photo or pick changes nothing, and any earlier photo stays.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_LANGUAGE) {
            switchLanguage(data.getStringExtra("Code"));
        } else if (requestCode == REQUEST_PHOTO) {
            loadPhoto(photoKey);
        }
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    /** Plays the page's video from a copy of its asset, made once, which a VideoView can open. */
    public void setVideoElement(PageElement videoElement) {
        this.videoElement = videoElement;
        if (videoView == null || videoElement == null) {
            return;
        }
        // The first asset of the element is taken as the video.
        String path = videoElement.getAssets().get(0).getPath();
        // The copy is named after the file name alone: videos/p3/intro.mp4 becomes intro.mp4 in
        // the cache. Two assets with the same name share one copy.
        File copy = new File(getCacheDir(), new File(path).getName());
        if (!copy.exists()) {
            try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A partial copy is deleted so the next call copies again instead of reusing it.
                copy.delete();
                return;
            }
        }
        // Captured so a later setVideoView does not change the view that plays.
        VideoView view = videoView;
        runOnUiThread(() -> {
            view.setVideoPath(copy.getPath());
            view.start();
        });
    }

    /**
     * Pages hand their helper when they load, the pages beside the one shown too, so minimizeVideo
     * asks the page on screen for its own instead.
     */
    public void setVideoHelper(VideoPlayerHelper videoHelper) {
    }

    /** Shrinks the video of the page on screen into its corner, or gives it its size back. */
    public void minimizeVideo(Button button) {
        VideoPlayerHelper videoHelper = pages.get(viewPager.getCurrentItem()).getVideoHelper();
        if (videoHelper != null) {
            videoHelper.toggleMinimized();
        }
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    /** The first or the last page has loaded: the book is ready. */
    public void onEdgePageLoaded() {
        // Can be called from any thread.
        runOnUiThread(() -> progress.setVisibility(View.GONE));
    }

    /** A tap on a page shows or hides the menu button. */
    public void onPageTouched() {
        // INVISIBLE keeps the button's space in the layout, so the page does not shift.
        menuButton.setVisibility(menuButton.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }
}
