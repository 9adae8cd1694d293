/*
 * Subclasses build the Android Dialog in create; show calls create for the given activity, hooks
 * dismissal and displays the dialog. Listeners hear of content changes through changed and of each
 * dismissal through that hook.
 */
package com.brisalio.autour.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A dialog of the app, shown by {@link AGDialogController} as an Android dialog on the
 * foreground activity.
 */
public abstract class AGDialog {

    public interface Listener {
        void onDialogChanged(AGDialog dialog);

        void onDialogDismissed(AGDialog dialog);
    }

    /**
     * A copy-on-write list lets listeners be added while a notification loop is still running over
     * it.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Makes the Android dialog for the activity. */
    protected abstract Dialog create(Activity activity);

    protected void changed() {
        for (Listener listener : listeners) {
            listener.onDialogChanged(this);
        }
    }

    /** Shows the dialog on the activity; its dismissal is told to the listeners. */
    void show(Activity activity) {
        Dialog dialog = create(activity);
        // Each show creates a new Dialog with its own hook, so the dismissal of every shown Dialog
        // reaches all listeners.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                for (Listener listener : listeners) {
                    listener.onDialogDismissed(AGDialog.this);
                }
            }
        });
        dialog.show();
    }
}
