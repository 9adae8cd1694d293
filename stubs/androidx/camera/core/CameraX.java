/*
 * Stand-in for the androidx.camera 1.0.0-alpha API, which no registry here serves any more.
 * A camera is a device: this lets the code run, it does not film.
 */
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class CameraX {

    private static final List<Preview> bound = new ArrayList<>();

    private CameraX() {
    }

    public static synchronized void unbindAll() {
        bound.clear();
    }

    public static synchronized void bindToLifecycle(LifecycleOwner owner, Preview preview) {
        // The owner is ignored here, while CameraX ties the use case to the owner's lifecycle.
        bound.add(preview);
        preview.bind();
    }
}
