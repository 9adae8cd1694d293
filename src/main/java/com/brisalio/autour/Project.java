package com.brisalio.autour;

/**
 * The app's settings, read by name by {@link AutourConfig}.
 */
public final class Project {
    public static final long APPLICATION_ID = 1;
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String[] SUPPORTED_LANGUAGES = { "en", "fr" };
    public static final Boolean BUILD_HAS_MODIFICATIONS = false;
    public static final String BUILD_REVISION = "1";

    private Project() {
    }
}
