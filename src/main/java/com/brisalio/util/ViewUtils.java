/*
 * View helpers: one posts work to a view's message queue, and viewop wraps a view in a ViewOp that
 * measures the view's bounds relative to another view in the same window.
 */
package com.brisalio.util;

import android.graphics.Rect;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Posts {@code runnable} to the view's queue; false when the view cannot take it. */
    public static boolean postOrCleanup(View view, Runnable runnable) {
        return view.post(runnable);
    }

    public static ViewOp viewop(View view) {
        return new ViewOp(view);
    }

    public static class ViewOp {
        private final View view;

        ViewOp(View view) {
            this.view = view;
        }

        /** Sets {@code out} to the view's bounds in the coordinates of {@code root}. */
        public void rectInView(View root, Rect out) {
            int[] at = new int[2];
            int[] rootAt = new int[2];
            view.getLocationInWindow(at);
            root.getLocationInWindow(rootAt);
            // Both positions are window coordinates, so subtracting cancels the shared window
            // offset; a view at (120,300) inside a root at (20,100) gives left 100 and top 200.
            int left = at[0] - rootAt[0];
            int top = at[1] - rootAt[1];
            out.set(left, top, left + view.getWidth(), top + view.getHeight());
        }
    }
}
