/*
 * Stand-in for the androidx.camera 1.0.0-alpha API, which no registry here serves any more.
 * A camera is a device: this lets the code run, it does not film. Once bound, the preview hands
 * its listener an output with a surface texture of its own, sized for the configured ratio.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.util.Size;

public class Preview {

    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    void bind() {
        if (listener != null) {
            // The size here follows the ratio alone and rotation is always 0, while CameraX takes
            // both from the camera and the display.
            Size size = config.aspectRatio == AspectRatio.RATIO_4_3 ? new Size(640, 480) : new Size(640, 360);
            listener.onUpdated(new PreviewOutput(new SurfaceTexture(0), 0, size));
        }
    }

    public static class PreviewOutput {
        private final SurfaceTexture surfaceTexture;
        private final int rotationDegrees;
        private final Size textureSize;

        PreviewOutput(SurfaceTexture surfaceTexture, int rotationDegrees, Size textureSize) {
            this.surfaceTexture = surfaceTexture;
            this.rotationDegrees = rotationDegrees;
            this.textureSize = textureSize;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        public int getRotationDegrees() {
            return rotationDegrees;
        }

        public Size getTextureSize() {
            return textureSize;
        }
    }
}
