/*
 * Base theme holding the Themable value type and a helper that applies a Themable's background to
 * any view. The background and image are read through suppliers, so a Themable carries them and
 * they are fetched by calling get.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.common.base.Supplier;

import javax.annotation.Nullable;

/**
 * A look for the app's screens: for a view of a screen, its themable.
 */
public class Theme {

    /** How one view of a screen looks: its background and its image. */
    public static class Themable {
        /** The background, or null for none. */
        public final Supplier<Drawable> background;
        /** The image's drawable resource, or null for none. */
        public final Supplier<Integer> image;

        public Themable(Supplier<Drawable> background, Supplier<Integer> image) {
            this.background = background;
            this.image = image;
        }
    }

    /** Sets the themable's background on the view; no themable, or one without, clears it. */
    public static void setBackground(@Nullable Themable themable, View view) {
        // The supplier is read on every call. A supplier that returns null clears the view's
        // background just as a missing Themable does.
        view.setBackground(themable == null ? null : themable.background.get());
    }
}
