/*
 * Shows a live preview from the legacy android.hardware.Camera API on a SurfaceView and takes one
 * still picture at a time. The surface callbacks drive the camera's lifecycle: surfaceCreated
 * opens the camera, surfaceChanged sets the display orientation and starts the preview, and
 * surfaceDestroyed stops and releases it. pause, resume, setUsingFrontCamera and setPortrait reuse
 * the same teardownCamera, setupCamera and startCameraPreview sequence, and mSurfaceCreated gates
 * every step that needs the surface. Front and back camera ids are found during the first
 * setupCamera and kept for later switches.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brisalio.util.TristanLogger;

@Deprecated
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Open camera, or null while the surface is absent, while paused, when no camera of the wanted
     * facing exists, or after a failed open; only setupCamera assigns it and only teardownCamera
     * and the failure path clear it.
     */
    Camera            mCamera;
    int                mCameraId = -1;
    /**
     * -1 means no camera of that facing has been found yet; the ids are filled by the first
     * setupCamera and never reset, so numberOfCameras returns 0 before the surface is first
     * created.
     */
    int                mCameraIdFront = -1;
    int                mCameraIdBack = -1;
    boolean            mUsingFrontCamera = false;
    boolean            mSurfaceCreated = false;
    /**
     * Set only by pause after it tears down an open camera; resume reopens only when this is set,
     * so a view that was never paused is left to the surface callbacks.
     */
    private boolean _paused = false;
    /**
     * Non-null while a capture is in flight; it also acts as the flag that makes takePicture
     * refuse a second request until the capture callback clears it.
     */
    private CameraResultListener cameraListener = null;

    public interface CameraResultListener {
        void onPictureTaken(Bitmap image, boolean camWasFront);
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    public CameraPreview(Context context) {
        super(context);
        init();
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("deprecation")
    private void setSurfaceType() {
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Registers this view for its own surface callbacks, which open and close the camera.
     */
    private void init() {
        this.getHolder().addCallback(this);
        setSurfaceType();
    }

    /**
     * Returns null whenever no camera is open, so callers must check before using it.
     */
    public final Camera getCamera() {
        return mCamera;
    }

    public boolean usingFrontCamera() {
        return mUsingFrontCamera;
    }

    @Deprecated
    public void setPortrait(boolean portrait) {
        onOrientationChanged();
    }

    /**
     * Acts only once the surface exists; a full reopen makes setCameraDisplayOrientation read the
     * current display rotation again.
     */
    private void onOrientationChanged() {
        if (mSurfaceCreated) {
            teardownCamera();
            setupCamera();
            startCameraPreview();
        }
    }

    /**
     * Counts at most one front and one back camera, so a device with two back cameras and one
     * front camera still reports 2.
     */
    public int numberOfCameras() {
        int count = 0;
        if (mCameraIdFront >= 0) {
            count++;
        }
        if (mCameraIdBack >= 0) {
            count++;
        }
        return count;
    }

    /**
     * The old camera is released before the flag changes, so the following setupCamera opens the
     * other id; without a surface only the flag is stored for the next surfaceCreated.
     */
    public void setUsingFrontCamera(boolean wantFrontCam) {
        if (mSurfaceCreated) {
            // Tear down so we can reset
            teardownCamera();
        }
        // Falls back to the back camera when no front id is known, for example on a device without
        // one or before the first setupCamera, where calling this with true leaves the flag false.
        mUsingFrontCamera = wantFrontCam && (mCameraIdFront >= 0);
        if (mSurfaceCreated) {
            // If surface has been created, set up again.
            setupCamera();
            startCameraPreview();
        }
    }

    /**
     * Starts an asynchronous JPEG capture and returns true, or returns false when no camera is
     * open or an earlier capture has not finished; the listener is called once with the decoded
     * bitmap, then cleared so another capture can start.
     */
    public boolean takePicture(CameraResultListener listener) {
        if ((mCamera != null) && (cameraListener == null)) {
            cameraListener = listener;
            mCamera.takePicture(null, null, new PictureCallbackWrapper(new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Restart the preview after the capture.
                    mCamera.startPreview();
                    // decodeByteArray returns null when the bytes cannot be decoded, and the
                    // listener then receives that null.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // The front-camera flag is read when the picture arrives, not when the capture
                    // started.
                    cameraListener.onPictureTaken(bitmap, mUsingFrontCamera);
                    cameraListener = null;
                }
            }));
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * _paused is cleared even if no camera could be opened, for example while the surface is gone,
     * leaving the opening to surfaceCreated.
     */
    public void resume() {
        if (mCamera != null) {
            // Camera already running.
            return;
        }
        if (!_paused) {
            // Never even paused.
            return;
        }
        setupCamera();
        startCameraPreview();
        _paused = false;
    }

    /**
     * Does nothing when no camera is open, so pausing before the surface exists leaves _paused
     * false and a later resume returns early.
     */
    public void pause() {
        if (mCamera == null) {
            // Already have nothing to do.
            return;
        }
        if (_paused) {
            // Already paused.
            return;
        }
        teardownCamera();
        _paused = true;
    }

    /**
     * Scans every camera but keeps only the first id of each facing and skips facings already
     * found. The camera opens only when the surface exists and the wanted id is known; on any
     * exception it logs, releases a partly opened camera and leaves mCamera null, which makes
     * startCameraPreview do nothing.
     */
    private void setupCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if ((mCameraIdFront < 0) && (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                mCameraIdFront = i;
            }
            if ((mCameraIdBack < 0) && (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
                mCameraIdBack = i;
            }
        }

        mCameraId = mUsingFrontCamera ? mCameraIdFront : mCameraIdBack;
        if (mSurfaceCreated && (mCameraId >= 0)) {
            try {
                mCamera = Camera.open(mCameraId);
                mCamera.setPreviewDisplay(getHolder());
            } catch (Exception e) {
                TristanLogger.error(e);
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
            }
        }
    }

    /**
     * Stops the preview before releasing the camera; does nothing when none is open.
     */
    private void teardownCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Turns the display rotation into degrees and rotates the preview to match the sensor
     * mounting; for the back camera a sensor at 90 with the display at 0 gives (90 - 0 + 360) %
     * 360 = 90, and with the display at 90 gives 0.
     */
    private void setCameraDisplayOrientation() {
        if ((mCamera != null) && mSurfaceCreated) {
            Camera.Parameters params = mCamera.getParameters();
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = (mUsingFrontCamera ? mCameraIdFront : mCameraIdBack);
            Camera.getCameraInfo(cameraId, info);
            final int rotation = this.getDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                params.set("orientation", "portrait");
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                params.set("orientation", "landscape");
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                params.set("orientation", "portrait");
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                params.set("orientation", "landscape");
                break;
            }
            // Set the camera screen orientation
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras are mirrored, so the summed angle is negated: a sensor at 270 with
                // the display at 0 gives (360 - 270 % 360) % 360 = 90.
                mCamera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
            } else {
                mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            }
            mCamera.setParameters(params);
        }
    }

    /**
     * Needs both an open camera and an existing surface; the orientation is set before
     * startPreview.
     */
    private void startCameraPreview() {
        if (mCamera != null) {
            if (mSurfaceCreated) {
                setCameraDisplayOrientation();
                mCamera.startPreview();
            }
        }
    }

    /**
     * Returns the supported preview size with the largest area that fits inside width by height,
     * keeping the earlier one on equal areas, or null if none fits; in an 800x600 box, 640x480 and
     * 800x600 fit but 1280x720 does not, so 800x600 wins.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if ((size.width <= width) && (size.height <= height)) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea)
                        result = size;
                }
            }
        }
        return (result);
    }

    /**
     * Opens the camera without starting the preview; surfaceChanged, which follows once the
     * surface has a size, starts it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        setupCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        teardownCamera();
        mSurfaceCreated = false;
    }

    /**
     * The size arguments are ignored; only the orientation is recomputed and the preview started.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Start preview with new settings.
        startCameraPreview();
    }

    /**
     * Forwards only the first onPictureTaken to the wrapped callback and then drops its reference,
     * so any repeat call does nothing.
     */
    public static class PictureCallbackWrapper implements Camera.PictureCallback {

        private Camera.PictureCallback callback = null;

        public PictureCallbackWrapper(Camera.PictureCallback realCallback) {
            callback = realCallback;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (callback != null) {
                callback.onPictureTaken(data, camera);
            }
            callback = null;
        }
    }

}
