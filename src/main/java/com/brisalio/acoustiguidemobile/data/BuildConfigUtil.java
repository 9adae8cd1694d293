/*
 * Tells which store installed the app, which decides where purchases go.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

/**
 * Facts about how this build of the app was installed.
 */
public final class BuildConfigUtil {

    public enum InAppProductProvider {
        /** Purchases through the Google Play store. */
        GOOGLE,
        /** Purchases on the web, for a build installed from elsewhere. */
        WEB
    }

    private BuildConfigUtil() {
    }

    @SuppressWarnings("deprecation")
    public static InAppProductProvider getInAppProductProvider(Context context) {
        // getInstallerPackageName can be null, for instance for an app installed over adb. Any
        // installer other than the Play store's package, null included, gives WEB.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.android.vending".equals(installer) ? InAppProductProvider.GOOGLE : InAppProductProvider.WEB;
    }
}
