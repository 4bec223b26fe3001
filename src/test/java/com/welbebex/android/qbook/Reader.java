package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.welbebex.android.qbook.activities.ReaderActivity;
import com.welbebex.android.qbook.views.PageFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Starts the reader on the shipped book as the launcher does and waits for its pages, which load
 * on background threads and post to the main looper.
 */
public final class Reader {
    /**
     * Only static helpers; no instances.
     */
    private Reader() {
    }

    public static ReaderActivity start() {
        return launch().get();
    }

    /** Like start, with the controller that pauses, resumes and destroys the reader. */
    public static ActivityController<ReaderActivity> launch() {
        // What a device would report for any media file: 10 s long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // setup() runs the reader through resume before its pages are awaited.
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class).setup();
        page(reader.get(), 1);
        return reader;
    }

    /** The loaded fragment of the page (counting from 1), running the main looper until it is. */
    public static PageFragment page(ReaderActivity activity, int pageNumber) {
        // About 10 s, as in AppStarter.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Every fragment of the reader is taken to be a PageFragment; any other kind
                // throws ClassCastException.
                PageFragment page = (PageFragment) fragment;
                // Loaded alone is not enough: the page's view must also be built before callers
                // search it.
                if (page.getPage().getPageNumber() == pageNumber && page.isLoaded() && page.getView() != null) {
                    // Runs what was posted while the view was built, such as page setup.
                    idle();
                    return page;
                }
            }
            try {
                // Gives the loading threads time before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("page " + pageNumber + " did not load");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileProvider keeps the roots of the first test's folders; each test has new ones. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reads FileProvider's private static cache by name. Clearing it makes the next Uri lookup
        // build its roots from the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
