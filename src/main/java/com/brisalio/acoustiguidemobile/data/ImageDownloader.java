/*
 * Downloads an image file by id and either shows it in a FileImageView or hands it to a completion
 * callback. start puts a small indeterminate progress drawable in the view, centered and
 * optionally with temporary top padding. When FileDownloadTask reports the file, the callback runs
 * first; loadImageFile then restores the saved padding and scale type and sets the file. The
 * marker constructor keeps no view when a marker is given, only reopening its info window on
 * completion; with a null marker it behaves like the plain view constructor.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.Marker;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.widget.FileImageView;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Handles downloading an image and setting it to a view, with a progress indicator and optional
 * extra top padding while downloading; the original padding and scale type are restored afterwards.
 */
public class ImageDownloader {
    public interface OnDownloadCompletionListener {
        void onDownloadComplete(File imageFile);
    }

    private Context context;
    private long imageId;
    /**
     * Null unless given directly or built for a marker; start only calls it when set.
     */
    private OnDownloadCompletionListener completionListener;

    /**
     * Stays null for the context constructor and for a non-null marker, and then no view is
     * touched.
     */
    private FileImageView imageView = null;
    private ProgressBar progressBar;
    private ImageView.ScaleType imageViewScaleType; // restored once the download has finished
    /**
     * Zero leaves the padding alone; only a positive value triggers the save and restore of the
     * top padding.
     */
    private int extraPaddingTop = 0;
    /**
     * Saved in start only when extra padding is applied, and read back in loadImageFile.
     */
    private int imageViewPaddingTop;

    public ImageDownloader (long imageId, FileImageView imageView) {
        this.imageId = imageId;
        this.imageView = imageView;
        this.context = imageView.getContext();
    }

    public ImageDownloader (long imageId, FileImageView imageView, int extraPaddingTop) {
        this.imageId = imageId;
        this.imageView = imageView;
        this.context = imageView.getContext();
        this.extraPaddingTop = extraPaddingTop;
    }

    /**
     * A non-null marker replaces the view with a listener that refreshes the marker's info window
     * once the file arrives.
     */
    public ImageDownloader (long imageId, FileImageView imageView, final Marker marker) {
        this.imageId = imageId;
        this.context = imageView.getContext();
        if (marker != null) {
            this.completionListener = new OnDownloadCompletionListener() {
                @Override
                public void onDownloadComplete(File imageFile) {
                    marker.showInfoWindow();
                }
            };
        } else {
            this.imageView = imageView;
        }
    }

    public ImageDownloader (Context context, long imageId, OnDownloadCompletionListener completionListener) {
        //  use constructor if you do not have ImageView to set downloaded image to
        this.context = context;
        this.imageId = imageId;
        this.completionListener = completionListener;
    }

    /**
     * Synchronized on the instance, like loadImageFile, so the saved padding and scale type are
     * written and read under the same lock.
     */
    public synchronized void start() {
        // The bar is never added to a layout; only its indeterminate drawable is used as the
        // placeholder image.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        if (extraPaddingTop > 0 && imageView != null) {
            imageViewPaddingTop = imageView.getPaddingTop();
            // Start, end and bottom padding are kept; only the top is replaced.
            imageView.setPaddingRelative(imageView.getPaddingStart(), extraPaddingTop, imageView.getPaddingEnd(), imageView.getPaddingBottom());
        }
        if (imageView != null) {
            // The scale type is saved before being forced to CENTER, which draws the spinner at
            // its own size instead of scaling it.
            imageViewScaleType = imageView.getScaleType();
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageDrawable(progressBar.getIndeterminateDrawable());
        }

        new FileDownloadTask(new Handler(Looper.getMainLooper()), imageId) {

            @Override
            protected void onFileDownloaded(@Nullable File file) {
                // The file may be null; the listener and loadImageFile then both receive null.
                if (completionListener != null) {
                    completionListener.onDownloadComplete(file);
                }
                loadImageFile(file);
            }
        }.start();
    }

    private synchronized void loadImageFile(File imageFile) {
        if (imageView != null ) {
            // Clears the spinner drawable before the padding and scale type are restored.
            imageView.setImageDrawable(null);
            if (extraPaddingTop > 0) {
                imageView.setPaddingRelative(imageView.getPaddingStart(), imageViewPaddingTop, imageView.getPaddingEnd(), imageView.getPaddingBottom());
            }
            imageView.setScaleType(imageViewScaleType);
            imageView.setFile(imageFile);
        }


    }
}
