/*
 * Holds theme values as static strings: a primary colour and a text colour in hex, plus drawable
 * names for back icons and a header background. The non-final fields can be reassigned at run
 * time.
 */
package com.brisalio.autour;

/**
 * The app's theme data, read by name by {@link AutourConfig}: colours (COLOR + name), images
 * (IMAGE + name, a drawable's name) and, per screen and view, BACKGROUND and IMAGE.
 */
public final class Theme {
    public static final String COLORPRIMARY = "#336699";
    public static String COLORTEXT = "#FFFFFF";
    public static final String IMAGEBACK = "icon_back";
    public static String STOPHEADERBACKGROUND = "theme_header";
    public static final String STOPBACKIMAGE = "icon_back";

    private Theme() {
    }
}
