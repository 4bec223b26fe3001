/*
 * Robolectric tests that AudioRecorderView copes with a recorder whose prepare fails and whose
 * amplitude query throws, and that a recording started after the surface is destroyed uses a new
 * recorder. Each test gets a fresh view on a freshly set-up activity.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AudioRecorderView view = new AudioRecorderView(activity, 1, true, 3);

    @Test
    public void recorderThatCannotStartShowsNoLevelAndItsSurfaceGoesQuietly() {
        // Before anything was recorded
        view.surfaceDestroyed(view.getHolder());

        // The view's recorder field is swapped for one whose prepare throws IOException, so
        // startRecording must handle the failure itself.
        view.recorder = new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                throw new IOException("the microphone is busy");
            }

            // As a device's recorder answers when it isn't recording
            @Override
            public int getMaxAmplitude() {
                throw new IllegalStateException();
            }
        };
        view.startRecording();
        // Runs whatever the view posted to the main looper over one second. The test passes only
        // if none of it lets an exception escape.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.stopCapture();
        // A second surfaceDestroyed after the failed start must also not throw.
        view.surfaceDestroyed(view.getHolder());
    }

    @Test
    public void recordingAgainAfterTheSurfaceWentTakesANewRecorder() {
        view.startRecording();
        // Kept so the recorder in use after the surface is destroyed can be compared by identity.
        MediaRecorder released = view.recorder;
        view.surfaceDestroyed(view.getHolder());

        view.startRecording();
        // A new instance must be created, and the shadow must report it as actually recording.
        assertNotSame(released, view.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(view.recorder).getState());
    }
}
