package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.welbebex.android.qbook.TAN0009.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app the way a launcher does (MAIN/LAUNCHER intent from the manifest) with Robolectric
 * standing in for the device, waits for the first page, prints the visible texts and saves a
 * screenshot. Not a test: its name does not match Surefire's default includes, so only
 * {@code mvn test -Dtest=AppStarter} runs it.
 * Options: -Dapp.activity=fully.qualified.Activity, -Dapp.screenshot=path.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    /**
     * Upper bound on the wait for the first page. Loading is not failed when it runs out.
     */
    private static final long PAGE_LOAD_TIMEOUT_MS = 10_000;

    @Test
    public void start() throws Exception {
        // What a device would report for any media file: 10 s long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        Context context = RuntimeEnvironment.getApplication();
        // With no property, the activity is the one the launcher would start.
        String name = System.getProperty("app.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            // The class name comes from the launch intent, so the class loaded below is that
            // activity.
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(context, name);
        }
        // Throws if the name is not an Activity subclass, before anything is built.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume to a visible window.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what startup posted before the loading is polled.
        shadowOf(Looper.getMainLooper()).idle();
        waitForFirstPage(activity);

        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + name + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        printTexts(decor, "  ");
        File png =
                Screenshots.save(decor, System.getProperty("app.screenshot", "target/app-start.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * The pages load on a background thread and post to the main looper; the progress indicator
     * goes when the first page is there. Runs the main looper until then (at most ~10 s).
     */
    private static void waitForFirstPage(Activity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress);
        if (progress == null) return; // another activity: nothing to wait for
        long deadline = System.currentTimeMillis() + PAGE_LOAD_TIMEOUT_MS;
        // The main looper runs posted work only when idled. The sleep gives the loading thread
        // time to post.
        while (progress.getVisibility() != View.GONE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        // Only a warning, so the texts and screenshot of a half-loaded page are still produced.
        if (progress.getVisibility() != View.GONE) {
            System.out.println(
                    "Warning: the first page did not finish loading within "
                            + PAGE_LOAD_TIMEOUT_MS / 1000
                            + " s");
        }
    }

    private static void printTexts(View view, String indent) {
        // Views outside the window, such as pages beside the current one, have no visible rect.
        // Their whole subtree is skipped.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return; // skip off-screen pages
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Every depth gets the same indent, so the listing is flat.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
