/*
 * Verifies that ImageDownloader puts the view in a loading state while an image downloads, then
 * shows the bitmap and gives back the view's own padding and scale type. Start sets the loading
 * state at once, while the bitmap reaches the view only after queued main-thread work runs, so the
 * test polls with the looper until it appears.
 */
package com.brisalio.acoustiguidemobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.contentserver.SampleServer;
import com.brisalio.widget.FileImageView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    @ClassRule
    public static SampleServer server = new SampleServer();

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void theImageShowsAfterItsDownloadWithPaddingAndScaleRestored() throws Exception {
        SampleServer.awaitContent();
        FileImageView view = new FileImageView(Autour.getAndroidApplication());
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setPadding(0, 3, 0, 0);
        // Right after start the top padding is the 40 passed here and the scale type is CENTER, in
        // place of the 3 and FIT_XY set above.
        new ImageDownloader(12, view, 40).start();
        assertEquals(40, view.getPaddingTop());
        assertEquals(ImageView.ScaleType.CENTER, view.getScaleType());

        // Each poll runs the main looper first, because the bitmap is set on the main thread after
        // the download completes.
        SampleServer.await(() -> {
            ShadowLooper.idleMainLooper();
            return view.getDrawable() instanceof BitmapDrawable;
        });
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        // The padding and scale type in force before start come back once the image is shown.
        assertEquals(3, view.getPaddingTop());
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }
}
