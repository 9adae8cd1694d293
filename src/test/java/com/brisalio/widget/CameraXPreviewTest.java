/*
 * Checks under Robolectric that CameraXPreview, set as an activity's content with that activity as
 * its lifecycle owner, behaves in two ways on start(). Without the camera permission it only logs.
 * With the permission, its view finder TextureView gets the bound preview's surface texture and a
 * 4:3 scaling transform. The main looper is idled after each step so that posted work has run
 * before the asserts.
 */
package com.brisalio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraXPreviewTest {

    /** An activity that owns a lifecycle, as the app's activities do. */
    public static class LifecycleActivity extends Activity implements LifecycleOwner {
        /**
         * Observers are dropped and the state is always RESUMED, so this activity answers state
         * queries but never delivers a lifecycle event.
         */
        private final Lifecycle lifecycle = new Lifecycle() {
            @Override
            public void addObserver(@NonNull LifecycleObserver observer) {
            }

            @Override
            public void removeObserver(@NonNull LifecycleObserver observer) {
            }

            @NonNull
            @Override
            public State getCurrentState() {
                return State.RESUMED;
            }
        };

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }

    @Test
    public void startShowsTheCameraPreviewOnlyWithCameraPermission() {
        LifecycleActivity activity = Robolectric.buildActivity(LifecycleActivity.class).setup().get();
        CameraXPreview preview = new CameraXPreview(activity);
        preview.setLifecycleOwner(activity);
        activity.setContentView(preview);
        TextureView viewFinder = preview.findViewById(R.id.view_finder);
        // Runs everything posted to the main looper so far; without this, the asserts below could
        // see work that has not yet run.
        shadowOf(Looper.getMainLooper()).idle();

        // Without the camera permission, start only logs.
        preview.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Debug", "cameraXPreview missing permissions"));
        // A null surface texture shows that nothing was attached to the view finder.
        assertNull(viewFinder.getSurfaceTexture());

        // With it, the bound preview's output shows in the view finder, scaled for 4:3.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        preview.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(viewFinder.getSurfaceTexture());
        int width = viewFinder.getWidth();
        int height = viewFinder.getHeight();
        Matrix transform = viewFinder.getTransform(null);
        assertFalse(transform.isIdentity());
        float[] values = new float[9];
        transform.getValues(values);
        int longer = Math.max(width, height);
        // The expected x scale is three quarters of the longer side, truncated to an int, over the
        // width; the y scale is the longer side over the height. For a 320x470 view finder that
        // gives 352/320 = 1.1 and 470/470 = 1.0.
        assertEquals((int) (longer * 0.75f) / (float) width, values[Matrix.MSCALE_X], 1e-4f);
        assertEquals(longer / (float) height, values[Matrix.MSCALE_Y], 1e-4f);
    }

    /**
     * True when any log message under the tag contains the text as a substring, so the logged
     * message may carry more words.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
