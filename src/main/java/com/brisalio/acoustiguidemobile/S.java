/*
 * Each accessor looks up one string resource by id through the application context on every call,
 * so the text follows whatever language the resources resolve to at that moment. Each public
 * method is a one-line wrapper around get and is named after its resource.
 */
package com.brisalio.acoustiguidemobile;

import com.brisalio.autour.Autour;

/**
 * The app's texts, from res/values/strings.xml in the current language.
 */
public final class S {

    /**
     * Only the static accessors are used, so no instance is ever made.
     */
    private S() {
    }

    /**
     * Every accessor goes through here, so the lookup always uses the application's context rather
     * than a screen's.
     */
    private static String get(int id) {
        return Autour.getAndroidApplication().getString(id);
    }

    public static String OK() {
        return get(R.string.OK);
    }

    public static String LABEL_OK() {
        return get(R.string.LABEL_OK);
    }

    public static String PROCEED() {
        return get(R.string.PROCEED);
    }

    public static String CONTENT_UNLOCK_TITLE() {
        return get(R.string.CONTENT_UNLOCK_TITLE);
    }

    public static String CONTENT_UNLOCK_DESCRIPTION() {
        return get(R.string.CONTENT_UNLOCK_DESCRIPTION);
    }

    public static String CONTENT_UNLOCK_HINT() {
        return get(R.string.CONTENT_UNLOCK_HINT);
    }

    public static String CONTENT_UNLOCK_WRONG() {
        return get(R.string.CONTENT_UNLOCK_WRONG);
    }

    public static String CONTENT_UNLOCK_TIMEOUT() {
        return get(R.string.CONTENT_UNLOCK_TIMEOUT);
    }

    public static String CONTENT_UNLOCK_INCORRECT() {
        return get(R.string.CONTENT_UNLOCK_INCORRECT);
    }

    public static String CONTENT_UNLOCK_EXPIRED() {
        return get(R.string.CONTENT_UNLOCK_EXPIRED);
    }

    public static String PERMISSION_RATIONALE_NEARME() {
        return get(R.string.PERMISSION_RATIONALE_NEARME);
    }
}
