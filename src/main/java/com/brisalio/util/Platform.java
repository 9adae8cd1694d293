package com.brisalio.util;

import android.content.Context;

/**
 * The device and the app's files.
 */
public final class Platform {

    private Platform() {
    }

    public static int pxFromDp(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
