/*
 * Looks up a file record and the active snapshot, then asks a one-file download set whether the
 * file is already on disk. If it is not, the task starts the download and waits for the set's
 * completion listener. Every outcome ends in done, which posts the result to the handler. So
 * onFileDownloaded always runs later on the handler's thread and never inside start, and
 * subclasses override it to receive the file.
 */
package com.brisalio.threading;

import android.os.Handler;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Brings a file of the active snapshot onto the disk, downloading it when it is not there, then
 * calls {@link #onFileDownloaded(File)} on the handler's thread.
 */
public class FileDownloadTask {

    private final Handler handler;
    private final long fileId;

    public FileDownloadTask(Handler handler, long fileId) {
        this.handler = handler;
        this.fileId = fileId;
    }

    public void start() {
        FileVersion file = Datastore.get_file(fileId);
        Snapshot snapshot = Datastore.get_active_snapshot();
        // An unknown file id, or no active snapshot, ends the task at once with null.
        if (file == null || snapshot == null) {
            done(null);
            return;
        }
        final File local = Platform.getFile(file.get_path());
        DownloadSet download = new DownloadSet(snapshot.uid);
        download.queueFile(fileId);
        if (download.isDownloaded()) {
            done(local);
            return;
        }
        download.addOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean failed) {
                // A failed download gives null instead of the local path.
                done(failed ? null : local);
            }
        });
        download.queueDownloads();
    }

    private void done(@Nullable final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFileDownloaded(file);
            }
        });
    }

    /** @param file the file on disk, or null when it could not be had */
    protected void onFileDownloaded(@Nullable File file) {
    }
}
