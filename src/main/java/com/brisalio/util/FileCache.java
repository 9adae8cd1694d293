/*
 * Downloads run on a shared pool of two threads and land in a folder under the app's cache
 * directory. Each file is named by the SHA-256 hex of its URL, so the same URL always maps to the
 * same file. Each download is written to a ".part" file first and then renamed into place.
 * removeExpired deletes files by their modification time.
 */
package com.brisalio.util;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Files downloaded from addresses, kept in the app's cache folder until they expire.
 */
public class FileCache {

    /** How long a cached file is kept after its download. */
    static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Shared by every FileCache, so at most two downloads run at once across the app and further
     * ones wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final File folder;

    public FileCache(Context context) {
        folder = new File(context.getCacheDir(), "filecache");
        // If the folder cannot be made, listFiles later returns null and removeExpired does
        // nothing.
        folder.mkdirs();
    }

    /** Deletes the cached files older than {@link #MAX_AGE_MS}. */
    public void removeExpired() {
        File[] files = folder.listFiles();
        if (files != null) {
            long now = System.currentTimeMillis();
            for (File file : files) {
                // Partial ".part" files age the same way, so a download left unfinished is removed
                // too.
                if (now - file.lastModified() > MAX_AGE_MS) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Downloads url into the cache on a background thread. The future gives the file, or null when
     * the server does not answer 200. A timeout of 0 waits without limit.
     */
    public Future<File> downloadFile(final String url, final int connectTimeoutMs, final int readTimeoutMs) {
        return executor.submit(new Callable<File>() {
            @Override
            public File call() throws Exception {
                File file = new File(folder, Hashing.sha256().hashString(url, StandardCharsets.UTF_8).toString());
                // Writing to a separate file keeps a half-written download from ever appearing
                // under the final name.
                File part = new File(folder, file.getName() + ".part");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(connectTimeoutMs);
                    connection.setReadTimeout(readTimeoutMs);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        ByteStreams.copy(in, out);
                    }
                } finally {
                    connection.disconnect();
                }
                // A failed rename gives null, the same as an answer other than 200.
                return part.renameTo(file) ? file : null;
            }
        });
    }
}
