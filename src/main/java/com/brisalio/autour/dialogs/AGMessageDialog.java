/*
 * Builds an AlertDialog from the stored title and message with a single positive button, whose
 * null listener just lets the dialog close.
 */
package com.brisalio.autour.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import javax.annotation.Nullable;

/** A message with one button that closes it. */
public class AGMessageDialog extends AGDialog {

    private final String title;
    private final String message;
    private final String button;

    /**
     * A null title leaves the dialog without one.
     */
    public AGMessageDialog(@Nullable String title, String message, String button) {
        this.title = title;
        this.message = message;
        this.button = button;
    }

    @Override
    protected Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(button, null).create();
    }
}
