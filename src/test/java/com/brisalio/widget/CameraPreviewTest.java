/*
 * Drives CameraPreview through the surface callbacks with two Robolectric cameras, back at 90° and
 * front at 270°. The back camera opens when the surface comes up; switching releases it and opens
 * the front one; a picture then reaches the listener as a 64×48 bitmap because the shadow below
 * returns a real JPEG, which native graphics mode can encode. Pausing and resuming release and
 * reopen the camera, and destroying the surface releases it for good, after which a picture can no
 * longer be taken.
 */
package com.brisalio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPreviewTest.ShadowJpegCamera.class)
@SuppressWarnings("deprecation")
public class CameraPreviewTest {

    /** Robolectric's camera, except that a picture is a real 64x48 JPEG rather than no bytes. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * Only the jpeg callback is called, with a blank 64×48 bitmap compressed at quality 90 and
         * a null camera; the shutter and raw callbacks are never used.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), null);
        }
    }

    @Test
    public void previewsTheBackCameraSwitchesToTheFrontOneAndTakesAPicture() {
        // Camera ids 0 and 1, each with its facing and sensor orientation.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPreview preview = new CameraPreview(activity);
        activity.setContentView(preview);

        // The surface comes up: the back camera opens on it and previews in portrait.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The test plays the surface lifecycle itself: surfaceCreated to every registered
        // callback, then a 320×480 change.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 480);
        Camera back = preview.getCamera();
        assertNotNull(back);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(2, preview.numberOfCameras());
        assertFalse(preview.usingFrontCamera());
        assertSame(holder, shadowOf(back).getPreviewDisplay());
        assertTrue(shadowOf(back).isPreviewing());
        // The back camera's sensor at 90 gives a display orientation of 90.
        assertEquals(90, shadowOf(back).getDisplayOrientation());

        // Switching releases the back camera and previews the front one.
        preview.setUsingFrontCamera(true);
        Camera front = preview.getCamera();
        assertTrue(shadowOf(back).isReleased());
        assertNotSame(back, front);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(preview.usingFrontCamera());
        assertTrue(shadowOf(front).isPreviewing());
        // The front sensor at 270 also gives 90, which matches mirroring it: (360 − 270) % 360 =
        // 90.
        assertEquals(90, shadowOf(front).getDisplayOrientation());

        // The picture reaches the listener as a bitmap, marked as taken with the front camera, and
        // the preview goes on.
        final List<Bitmap> pictures = new ArrayList<>();
        final List<Boolean> fronts = new ArrayList<>();
        // The shadow calls back at once, so the listener has already run when takePicture returns
        // true.
        assertTrue(preview.takePicture(new CameraPreview.CameraResultListener() {
            @Override
            public void onPictureTaken(Bitmap image, boolean camWasFront) {
                pictures.add(image);
                fronts.add(camWasFront);
            }
        }));
        assertEquals(1, fronts.size());
        assertEquals(64, pictures.get(0).getWidth());
        assertEquals(48, pictures.get(0).getHeight());
        assertTrue(fronts.get(0));
        assertTrue(shadowOf(front).isPreviewing());

        // Pause releases the camera, resume opens it again; the surface going away releases it.
        preview.pause();
        assertNull(preview.getCamera());
        assertTrue(shadowOf(front).isReleased());
        // Resuming opens the front camera again (id 1), so the choice made before the pause is
        // kept.
        preview.resume();
        Camera resumed = preview.getCamera();
        assertTrue(shadowOf(resumed).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertNull(preview.getCamera());
        assertTrue(shadowOf(resumed).isReleased());
        // With no camera open, takePicture returns false even with a null listener.
        assertFalse(preview.takePicture(null));
    }

    /**
     * Builds the camera info that ShadowCamera reports for an id.
     */
    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
