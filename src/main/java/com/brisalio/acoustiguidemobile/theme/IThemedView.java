/*
 * Lets callers reach the themer that keeps a view in step with the theme, whatever the view's
 * type.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.view.View;

/** A view themed by a {@link ViewThemer}. */
public interface IThemedView {
    ViewThemer<? extends View> getThemer();
}
