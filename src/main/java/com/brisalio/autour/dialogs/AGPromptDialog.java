/*
 * Text asks for one line of input in an AlertDialog. Hint, input type, button label and done
 * action are read when create runs, so they must be set before the dialog is shown. Each edit
 * stores the text in value and calls changed, and the positive button passes Decision.DONE to the
 * done action before the dialog closes.
 */
package com.brisalio.autour.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.core.util.Consumer;

/** Dialogs that ask the user for a value. */
public final class AGPromptDialog {

    /**
     * No instances; the class only groups prompt types.
     */
    private AGPromptDialog() {
    }

    /** Asks for a text; the done button hands the decision to the done action. */
    public static class Text extends AGChoiceDialog {
        private final String title;
        private final String description;
        private String hint;
        private String done;
        private int inputType;
        /**
         * Optional; when null, the done button only closes the dialog.
         */
        private Consumer<Decision> doneAction;
        private String value;

        public Text(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public void setHintLabel(String hint) {
            this.hint = hint;
        }

        public void setDoneLabel(String done) {
            this.done = done;
        }

        public void setDoneAction(Consumer<Decision> doneAction) {
            this.doneAction = doneAction;
        }

        public void setInputType(int inputType) {
            this.inputType = inputType;
        }

        /** The text entered so far, or null before any. */
        public String getValue() {
            return value;
        }

        @Override
        protected Dialog create(Activity activity) {
            // create builds a new EditText each time, so an earlier value is not put back into it;
            // value keeps the last text until the next edit.
            EditText input = new EditText(activity);
            input.setHint(hint);
            input.setInputType(inputType);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, deletions included, so value is never null after the
                    // first edit.
                    value = s.toString();
                    changed();
                }
            });
            return new AlertDialog.Builder(activity).setTitle(title).setMessage(description).setView(input)
                    .setPositiveButton(done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (doneAction != null) {
                                doneAction.accept(Decision.DONE);
                            }
                        }
                    }).create();
        }
    }
}
