package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Platform;
import com.brisalio.widget.ImageViewAnimator;

import java.io.File;
import java.util.List;

/**
 * Shows the images of a stop's section (extras StopId, SectionIndex) one at a time, starting at
 * ImageIndex; a tap shows the next one.
 */
public class ZoomActivity extends AutourActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Stop stop = Datastore.getStopById(intent.getLongExtra("StopId", 0));
        List<Long> images = stop.byLanguage().sections.get(intent.getIntExtra("SectionIndex", 0)).images;
        int imageIndex = intent.getIntExtra("ImageIndex", 0);

        final ImageViewAnimator animator = new ImageViewAnimator(this);
        int shown = 0;
        for (int i = 0; i < images.size(); i++) {
            File file = Datastore.getFile(images.get(i));
            Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
            // An image that is not on disk yet is left out.
            if (bitmap != null) {
                if (i == imageIndex) {
                    shown = animator.getChildCount();
                }
                animator.addView(new ImageViewAnimator.ImageAnimationView(this, bitmap, 0, Platform.pxFromDp(10, this)));
            }
        }
        animator.setDisplayedChild(shown);
        animator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animator.showNext();
            }
        });
        setContentView(animator);
    }
}
