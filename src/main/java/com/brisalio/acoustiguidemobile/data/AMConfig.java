/*
 * Reads optional settings by field name from the Project class through the inherited
 * staticValueFromClass, each falling back to a fixed default when the lookup gives null. Theme
 * colours and image names come through getThemeStringValue. Integer settings act as flags, and any
 * nonzero value means true. The single private instance exists only to reach the inherited lookups
 * from static methods.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourConfig;
import com.brisalio.util.ObjectUtils;

/**
 * The audio guide's settings, read like the others from the Project and Theme classes.
 */
public class AMConfig extends AutourConfig {

    private static final AMConfig config = new AMConfig();

    public enum DistanceUnit {
        METRIC, IMPERIAL
    }

    private static boolean flag(String name, int whenAbsent) {
        Integer value = (Integer) config.staticValueFromClass("com.brisalio.autour.Project", name);
        // For example, CONTINUE_PLAY_ON_ZOOM absent, with default 1, gives true, and present as 0
        // gives false. A value that is not an Integer fails the cast.
        return ObjectUtils.ifNotNullElse(value, whenAbsent) != 0;
    }

    /** Metric unless DISTANCE_UNIT is "imperial". */
    public static DistanceUnit getDistanceUnit() {
        Object unit = config.staticValueFromClass("com.brisalio.autour.Project", "DISTANCE_UNIT");
        // Any other value, or none, gives metric. The comparison is case-sensitive.
        return "imperial".equals(unit) ? DistanceUnit.IMPERIAL : DistanceUnit.METRIC;
    }

    /** The default radius around a stop that triggers it, in the distance unit; 20 when absent. */
    public static int getTourTriggerRadiusInDistanceUnit() {
        Integer radius = (Integer) config.staticValueFromClass("com.brisalio.autour.Project", "TOUR_TRIGGER_RADIUS");
        return ObjectUtils.ifNotNullElse(radius, 20);
    }

    public static boolean isContinuePlayOnZoomEnabled() {
        return flag("CONTINUE_PLAY_ON_ZOOM", 1);
    }

    public static boolean isOnlineMapEnabled() {
        return flag("ONLINE_MAP", 0);
    }

    public static boolean isStopAudioAutoPlayEnabled() {
        return flag("STOP_AUDIO_AUTOPLAY", 1);
    }

    public static boolean isUnlockAllToursOnly() {
        return flag("UNLOCK_ALL_TOURS_ONLY", 0);
    }

    public static boolean shouldShowPermissionRationaleMessages() {
        return flag("SHOW_PERMISSION_RATIONALE", 1);
    }

    /** The theme colour named name (Theme field COLOR + name), black when absent. */
    public static int getThemeColor(String name) {
        String color = config.getThemeStringValue("Color" + name);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read as #RRGGBB,
        // #AARRGGBB or a known colour name.
        return color == null ? Color.BLACK : Color.parseColor(color);
    }

    /** The drawable of the theme image named name (Theme field IMAGE + name), 0 when absent. */
    public static int getThemeImageId(String name) {
        String image = config.getThemeStringValue("Image" + name);
        Context context = Autour.getAndroidApplication();
        // getIdentifier returns 0 when no drawable has that name, the same value as an absent
        // setting.
        return image == null ? 0 : context.getResources().getIdentifier(image, "drawable", context.getPackageName());
    }

    /** A text with light HTML markup (bold, italics, line breaks) as styled text. */
    public static CharSequence htmlLight(String text) {
        // A null text becomes empty text before it reaches Html.fromHtml.
        return Html.fromHtml(text == null ? "" : text, Html.FROM_HTML_MODE_LEGACY);
    }
}
