/*
 * Shows a CameraX preview stream in a TextureView inflated from a layout and keeps it rotated and
 * scaled to match the display. start checks the camera permission, then posts a restart that
 * rebinds a 4:3 Preview use case to the lifecycle owner from setLifecycleOwner, which must be set
 * first. Each new preview output installs its surface texture and recomputes the transform, and
 * each layout change recomputes it with the new view size. The display rotation and the buffer and
 * view sizes are cached and compared on each update.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraX;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.brisalio.util.Debug;

public class CameraXPreview extends FrameLayout {

    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";

    private TextureView                       viewFinder;

    private Integer                           bufferRotation  = null;
    private Integer                           viewFinderRotation  = null;
    /**
     * A zero size means not yet known; updateTransform returns before applying a matrix until both
     * sizes are non-zero.
     */
    private Size                              bufferDimens = new Size(0, 0);
    private Size                              viewFinderDimens = new Size(0, 0);

    /**
     * Must be set before the posted restart runs, because bindToLifecycle ties the preview to this
     * owner.
     */
    private LifecycleOwner lifecycleOwner;
    private boolean layoutListenerAdded;

    public CameraXPreview(Context context) {
        this(context, null);
    }

    public CameraXPreview(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The inflated layout must contain a TextureView with id view_finder, which becomes the
     * preview target.
     */
    public CameraXPreview(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        inflate(getContext(), R.layout.camera_x_preview_layout, this);
        viewFinder = findViewById(R.id.view_finder);

    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    /**
     * Without the camera permission it only logs and binds nothing; the restart is posted to the
     * view finder's queue instead of run inline.
     */
    public void start() {
        if (!allPermissionsGranted()) {
            Debug.error("cameraXPreview missing permissions");
        } else {
            viewFinder.post(new Runnable() {
                @Override
                public void run() {
                    restartCamera();
                }
            });
            // Added once: a later start, such as on each resume, reuses it.
            if (!layoutListenerAdded) {
                layoutListenerAdded = true;
                this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        // Uses this view's new size, not the view finder's, together with the last
                        // cached buffer size.
                        Size newViewFinderDimens =
                                new Size(right - left, bottom - top);

                        Integer rotationDegrees = getDisplaySurfaceRotation();
                        updateTransform(rotationDegrees, bufferDimens, newViewFinderDimens);
                    }
                });
            }
        }
    }

    private boolean allPermissionsGranted() {
        if (ContextCompat.checkSelfPermission(getContext(), CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unbinds every CameraX use case first, so calling start again, for example on each resume,
     * replaces the previous preview instead of adding a second one.
     */
    private void restartCamera() {
        PreviewConfig.Builder builder = new PreviewConfig.Builder();

        builder.setTargetAspectRatio(AspectRatio.RATIO_4_3);
        PreviewConfig previewConfig = builder.build();

        // Build the viewfinder use case

        Preview preview = new Preview(previewConfig);

        preview.setOnPreviewOutputUpdateListener(new Preview.OnPreviewOutputUpdateListener() {
            @Override
            public void onUpdated(Preview.PreviewOutput output) {
                try {
                    // Detaches and reattaches the view finder at index 0, beneath any other
                    // children, before handing it the new surface texture; any exception here is
                    // only logged and the transform is left unchanged.
                    removeView(viewFinder);
                    addView(viewFinder, 0);
                    viewFinder.setSurfaceTexture(output.getSurfaceTexture());
                    bufferRotation = output.getRotationDegrees();
                    // Passes the cached view size, so no matrix is applied until a layout change
                    // has recorded a non-zero size.
                    updateTransform(getDisplaySurfaceRotation(), output.getTextureSize(),
                                    viewFinderDimens);
                } catch (Exception e) {
                    Debug.error("CameraXPreview's parent must be a ViewGroup");
                }
            }
        });

        // Bind use cases to camera
        CameraX.unbindAll();
        CameraX.bindToLifecycle(lifecycleOwner, preview);
    }

    /**
     * Returns null only for a value outside the four rotation constants, which updateTransform
     * treats as nothing to do.
     */
    private Integer getDisplaySurfaceRotation() {
        switch (viewFinder.getDisplay().getRotation()) {
        case Surface.ROTATION_0:
            return 0;
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        default:
            return null;
        }
    }

    /**
     * Recomputes the TextureView matrix when the rotation differs or either Size argument is a
     * different object from the cached one; Sizes are compared by reference, so a new but equal
     * Size still triggers the work. Each early return keeps the values cached by the steps before
     * it.
     */
    private void updateTransform(Integer newRotation, Size newBufferDimens, Size newViewFinderDimens) {
        if (((newRotation != null) && !newRotation.equals(viewFinderRotation)) || (newBufferDimens != bufferDimens) || (
                newViewFinderDimens != viewFinderDimens)) {
            if (newRotation == null) {
                return;
            } else {
                viewFinderRotation = newRotation;
            }

            if ((newBufferDimens.getWidth() == 0) || (newBufferDimens.getHeight() == 0)) {
                return;
            } else {
                bufferDimens = newBufferDimens;
            }

            if ((newViewFinderDimens.getWidth() == 0) || (newViewFinderDimens.getHeight() == 0)) {
                return;
            } else {
                viewFinderDimens = newViewFinderDimens;
            }

            Matrix matrix = new Matrix();

            // Compute the center of the view finder
            float centerX = viewFinderDimens.getWidth() / 2f;
            float centerY = viewFinderDimens.getHeight() / 2f;

            // Correct preview output to account for display rotation
            matrix.postRotate(-viewFinderRotation, centerX, centerY);

            float bufWid = bufferDimens.getWidth();
            float bufHgt = bufferDimens.getHeight();
            // Buffer height over width, for example 480 / 640 = 0.75 for a 640x480 buffer.
            float bufToVfWidRatio = bufHgt / bufWid;
            int scaledHeight;
            int longerSide;
            // Both values take the longer view side, so the vertical scale below is 1 in portrait
            // and width over height in landscape.
            if (viewFinderDimens.getWidth() > viewFinderDimens.getHeight()) {
                scaledHeight = viewFinderDimens.getWidth();
                longerSide = viewFinderDimens.getWidth();
            } else {
                scaledHeight = viewFinderDimens.getHeight();
                longerSide = viewFinderDimens.getHeight();
            }

            // For a 640x480 buffer and a 1080x1920 view this is 1920 * 0.75 = 1440, giving a
            // horizontal scale of 1440 / 1080 ≈ 1.33 and a vertical scale of 1.
            int correctedVFwid = (int) (longerSide * bufToVfWidRatio);

            // Also remove any difference between the buffer and view finder dimensions
            matrix.preScale((float) correctedVFwid / viewFinderDimens.getWidth(),
                            (float) scaledHeight / viewFinderDimens.getHeight(), centerX, centerY);

            // Finally, apply transformations to our TextureView
            viewFinder.setTransform(matrix);
        }
    }
}
