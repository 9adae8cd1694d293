/*
 * Builds an ImageViewAnimator with one view per image of the chosen section. Images on disk are
 * added at once, others when their download finishes, and each view's integer tag keeps the views
 * in section order. The image at ImageIndex is displayed whenever it is added, now or later, and a
 * tap moves to the next child.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Platform;
import com.brisalio.widget.ImageViewAnimator;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Shows the images of a stop's section (extras StopId, SectionIndex) one at a time, starting at
 * ImageIndex; a tap shows the next one. Images not on the device yet are fetched.
 */
public class ZoomActivity extends AutourActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Stop stop = Datastore.getStopById(intent.getLongExtra("StopId", 0));
        // The stop must exist and SectionIndex must be in range, otherwise this line throws.
        // Missing extras read as 0.
        List<Long> images = stop.byLanguage().sections.get(intent.getIntExtra("SectionIndex", 0)).images;
        final int imageIndex = intent.getIntExtra("ImageIndex", 0);

        final ImageViewAnimator animator = new ImageViewAnimator(this);
        for (int i = 0; i < images.size(); i++) {
            File file = Datastore.getFile(images.get(i));
            if (file != null && file.exists()) {
                addImage(animator, i, file, i == imageIndex);
            } else {
                // An image that is not on disk yet is fetched and shown when it arrives.
                final int at = i;
                new ImageDownloader(this, images.get(i), new ImageDownloader.OnDownloadCompletionListener() {
                    @Override
                    public void onDownloadComplete(File imageFile) {
                        addImage(animator, at, imageFile, at == imageIndex);
                    }
                }).start();
            }
        }
        animator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animator.showNext();
            }
        });
        setContentView(animator);
    }

    /** Adds the section's image at index among those shown, in the section's order; shows it when chosen. */
    private void addImage(ImageViewAnimator animator, int index, @Nullable File file, boolean chosen) {
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
        // An image that fails to decode, or a download with no file, is left out, so a child's
        // position need not equal its section index.
        if (bitmap == null) {
            return;
        }
        int at = 0;
        // Tags hold section indexes, and this finds the first child with a larger one, because
        // downloads finish in any order. For example, with children tagged 0 and 3, adding 2 stops
        // at position 1, giving 0, 2, 3.
        while (at < animator.getChildCount() && (Integer) animator.getChildAt(at).getTag() < index) {
            at++;
        }
        View view = new ImageViewAnimator.ImageAnimationView(this, bitmap, 0, Platform.pxFromDp(10, this));
        view.setTag(index);
        animator.addView(view, at);
        if (chosen) {
            // The chosen image is displayed when it is added, even if the user has already tapped
            // on to another one.
            animator.setDisplayedChild(at);
        }
    }
}
