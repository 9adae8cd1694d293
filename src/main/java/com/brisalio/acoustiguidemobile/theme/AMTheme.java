/*
 * Resolves how a screen's view should look from string settings read through the app config. The
 * key is the screen name followed by the view id. With includeCurrentLanguage, a key with the
 * capitalised language code appended is tried first, and each part falls back on its own to the
 * plain key. The background value becomes either a colour drawable or a named drawable resource,
 * and the image name becomes a resource id. Both are wrapped in a Themable.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import javax.annotation.Nullable;

/**
 * The app's theme, from the fields of the settings class com.brisalio.autour.Theme: for screen
 * "Stop" and id "Header", STOPHEADERBACKGROUND (a colour "#rrggbb" or a drawable's name) and
 * STOPHEADERIMAGE (a drawable's name); with the current language, STOPHEADEREN... first.
 */
public class AMTheme extends Theme {

    /**
     * The single shared instance holds no state, so every lookup reads the config again.
     */
    private static final AMTheme current = new AMTheme();

    public static AMTheme getCurrentTheme() {
        return current;
    }

    @Nullable
    public Themable getThemable(String screen, String id) {
        return getThemable(screen, id, false);
    }

    /** The themable of the screen's view id, or null when the theme has none. */
    @Nullable
    public Themable getThemable(String screen, String id, boolean includeCurrentLanguage) {
        // For example, screen "Stop" and id "Header" give the key "StopHeader".
        String key = screen + id;
        String language = Datastore.get_language();
        String background = null;
        String image = null;
        // A language code shorter than two characters skips the localized keys. For "fr", the keys
        // read are "StopHeaderFrBackground" and "StopHeaderFrImage".
        if (includeCurrentLanguage && language.length() > 1) {
            String localized = key + Character.toUpperCase(language.charAt(0)) + language.substring(1);
            background = value(localized + "Background");
            image = value(localized + "Image");
        }
        // Each part falls back separately, so a localized background can be paired with a plain
        // image.
        background = background != null ? background : value(key + "Background");
        image = image != null ? image : value(key + "Image");
        // Null only when neither key has a value. A value that names no drawable still gives a
        // Themable whose suppliers return null.
        if (background == null && image == null) {
            return null;
        }
        // Both values are resolved here, once: Suppliers.ofInstance hands back the same Drawable
        // and id on every get.
        return new Themable(Suppliers.ofInstance(drawable(background)), Suppliers.ofInstance(drawableId(image)));
    }

    @Nullable
    private static String value(String key) {
        return AutourActivityBase.getConfig().getThemeStringValue(key);
    }

    @Nullable
    private static Integer drawableId(@Nullable String name) {
        if (name == null) {
            return null;
        }
        Context context = Autour.getAndroidApplication();
        // getIdentifier returns 0 when no drawable resource has that name, and that case is turned
        // into null.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : id;
    }

    @Nullable
    private static Drawable drawable(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // A leading "#" marks a colour such as "#336699". Color.parseColor throws
        // IllegalArgumentException on a malformed one.
        if (value.startsWith("#")) {
            return new ColorDrawable(Color.parseColor(value));
        }
        Integer id = drawableId(value);
        return id == null ? null : Autour.getAndroidApplication().getDrawable(id);
    }
}
