package com.brisalio.autour;

/**
 * Brings the content up from the server.
 */
public class LoaderMediator {

    /** When the loader starts. */
    public enum KLoaderStart {
        /** At the app's start. */
        BOOTSTRAP
    }

    private final KLoaderStart start;

    private LoaderMediator(KLoaderStart start) {
        this.start = start;
    }

    public static LoaderMediator create(KLoaderStart start) {
        return new LoaderMediator(start);
    }
}
