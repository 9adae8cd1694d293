package com.brisalio.util;

import android.content.Context;

import java.io.File;

/**
 * Files downloaded from addresses, kept in the app's cache folder until they expire.
 */
public class FileCache {

    /** How long a cached file is kept after its download. */
    static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private final File folder;

    public FileCache(Context context) {
        folder = new File(context.getCacheDir(), "filecache");
        folder.mkdirs();
    }

    /** Deletes the cached files older than {@link #MAX_AGE_MS}. */
    public void removeExpired() {
        File[] files = folder.listFiles();
        if (files != null) {
            long now = System.currentTimeMillis();
            for (File file : files) {
                if (now - file.lastModified() > MAX_AGE_MS) {
                    file.delete();
                }
            }
        }
    }
}
