/*
 * Adds the Decision enum, whose DONE value prompt dialogs pass on.
 */
package com.brisalio.autour.dialogs;

/** A dialog that ends in a decision of the user's. */
public abstract class AGChoiceDialog extends AGDialog {

    public enum Decision {
        DONE
    }
}
