/*
 * Stand-in for the androidx.camera 1.0.0-alpha API, which no registry here serves any more.
 * A camera is a device: this lets the code run, it does not film.
 */
package androidx.camera.core;

public enum AspectRatio {
    RATIO_4_3, RATIO_16_9
}
