package com.brisalio.acoustiguidemobile.controller;

/**
 * An activity that wants to know when the loader has stored a new application record and its
 * content.
 */
public interface AGMLoaderMediatorDelegate {
    /** Called on the main thread. */
    void applicationRecordWasUpdated();
}
