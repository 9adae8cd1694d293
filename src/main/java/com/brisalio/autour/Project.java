/*
 * Holds build-time settings as public static fields: the application id, the default and supported
 * languages, build flags, the splash drawable, an online-map switch and the server addresses.
 */
package com.brisalio.autour;

import com.brisalio.acoustiguidemobile.R;

/**
 * The app's settings, read by name by {@link AutourConfig}.
 */
public final class Project {
    public static final long APPLICATION_ID = 1;
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String[] SUPPORTED_LANGUAGES = { "en", "fr" };
    public static final Boolean BUILD_HAS_MODIFICATIONS = false;
    public static final String BUILD_REVISION = "1";
    public static final Integer SPLASH_RESOURCE = R.drawable.splash;
    /** 1 to show tours tagged "gps" on Google's map. */
    public static Integer ONLINE_MAP = 0;
    /** The content server; the stand-in in stubs/ on this machine unless -Dautour.server says otherwise. */
    public static String SERVER_ADDRESS = System.getProperty("autour.server", "http://127.0.0.1:8080");
    /** The featured-apps service, on the same server. */
    public static String SERVICES_URL_BASE = SERVER_ADDRESS;

    private Project() {
    }
}
