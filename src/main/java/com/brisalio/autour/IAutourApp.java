package com.brisalio.autour;

/**
 * The app built on the Autour library, loaded by name by {@link AutourApplication}.
 */
public interface IAutourApp {
    /** At start, before the Datastore opens. */
    void onInit(AutourApplication application);

    /** Once the content has an active snapshot. */
    void onConfigure(AutourApplication application);
}
