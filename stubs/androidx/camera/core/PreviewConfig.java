/*
 * Stand-in for the androidx.camera 1.0.0-alpha API, which no registry here serves any more.
 * A camera is a device: this lets the code run, it does not film.
 */
package androidx.camera.core;

public class PreviewConfig {

    final AspectRatio aspectRatio;

    PreviewConfig(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public static class Builder {
        private AspectRatio aspectRatio = AspectRatio.RATIO_4_3;

        public Builder setTargetAspectRatio(AspectRatio aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(aspectRatio);
        }
    }
}
