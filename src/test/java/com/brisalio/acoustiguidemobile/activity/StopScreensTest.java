/*
 * Tests of the screens a stop opens: ZoomActivity, ShowOnMapActivity and PhotoActivity. content()
 * fills the store with tour 10 and writes real PNGs whose widths identify them, so a test can tell
 * which image a ViewAnimator shows from its intrinsic width. PhotoActivity is driven through
 * Robolectric's fake surface holder and camera shadows. The last test serves one image from a
 * local ContentServer to check that zoom downloads missing files and adds them when they arrive.
 */
package com.brisalio.acoustiguidemobile.activity;

import static com.brisalio.autour.db.DatastoreTest.store;
import static com.brisalio.autour.db.DatastoreTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.Project;
import com.brisalio.contentserver.ContentServer;
import com.brisalio.contentserver.SampleServer;
import com.brisalio.util.Platform;
import com.brisalio.widget.CameraPreviewTest;
import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StopScreensTest {

    /** Tour 10: stops 20 and 21 close together, 22 far off, on a 200x100 map; images 61-63. */
    private static Intent content() throws Exception {
        store(v(10, "tour", "T", "", ",\"stops\":[20,21,22]"), stop(20, "25,30"), stop(21, "27,30"), stop(22, "75,80"),
              v(5, "map", "Main map", "", ",\"image\":60"), v(60, "file", "m.png", "", ""),
              v(61, "file", "a.png", "", ""), v(62, "file", "b.png", "", ""), v(63, "file", "c.png", "", ""));
        // The widths tag the files: 200 is map image 60, and 11, 12 and 13 are images 61, 62 and
        // 63, so a shown width of 12 means image 62.
        int[] widths = {200, 11, 12, 13};
        for (int i = 0; i < widths.length; i++) {
            // Writes each PNG at the local path Datastore gives for id 60+i with 1 as the second
            // argument, which is the path the app reads.
            try (OutputStream out = Platform.openFileOutput(Datastore.get_file_path(60 + i, 1))) {
                ImageIO.write(new BufferedImage(widths[i], 100, BufferedImage.TYPE_INT_RGB), "png", out);
            }
        }
        // Starts at stop 20 of tour 10; each test adds SectionIndex and ImageIndex where it needs
        // them.
        return new Intent().putExtra("StopId", 20L).putExtra("TourId", 10L);
    }

    private static String stop(long id, String pin) {
        // Pins a stop on Main map at the given coordinates, with one section holding images 61, 62
        // and 63.
        return v(id, "stop", "S", "", ",\"location\":\"Main map:" + pin
                + "\",\"i18n\":{\"en\":{\"title\":\"S\",\"sections\":[{\"images\":[61,62,63]}]}}");
    }

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void zoomShowsTheSectionsImagesFromTheChosenOne() throws Exception {
        Intent intent = content().putExtra("SectionIndex", 0).putExtra("ImageIndex", 1);
        Activity zoom = Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
        // The ViewAnimator is the first child of the content frame, with one child per image.
        ViewAnimator images = (ViewAnimator) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, images.getChildCount());
        // ImageIndex 1 opens on the second image (width 12), and a click advances to the third
        // (width 13).
        assertEquals(12, shownWidth(images));
        images.performClick();
        assertEquals(13, shownWidth(images));
    }

    private static int shownWidth(ViewAnimator images) {
        // The drawable's intrinsic width is the PNG width written in content().
        return ((ImageView) ((ViewGroup) images.getCurrentView()).getChildAt(0)).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void mapPinsTheToursStopsAndClustersTheOverlappingOnes() throws Exception {
        Activity map = Robolectric.buildActivity(ShowOnMapActivity.class, content()).setup().get();
        ViewGroup pins = (ViewGroup) map.findViewById(R.id.map_pins);
        // Stops 20 and 21, at 25,30 and 27,30, overlap and share one pin labelled 2. Stop 22, at
        // 75,80, gets its own unlabelled pin.
        assertEquals(2, pins.getChildCount());
        assertEquals("2", ((TextView) pins.getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) pins.getChildAt(1)).getText().toString());
    }

    @Test
    @Config(shadows = CameraPreviewTest.ShadowJpegCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @SuppressWarnings("deprecation")
    public void photoReturnsTheUriOfTheSavedJpeg() throws Exception {
        Activity photo = takePhoto();
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        Uri uri = Uri.parse(shadowOf(photo).getResultIntent().getStringExtra("PhotoUri"));
        assertEquals("content", uri.getScheme());
        // The result is a content Uri, so the bytes are read back through the ContentResolver and
        // decoded to check size and type.
        byte[] bytes = ByteStreams.toByteArray(photo.getContentResolver().openInputStream(uri));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        assertEquals(64, BitmapFactory.decodeByteArray(bytes, 0, bytes.length, jpeg).getWidth());
        assertEquals("image/jpeg", jpeg.outMimeType);
    }

    @SuppressWarnings("deprecation")
    private static Activity takePhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera 0, so the activity finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) photo.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks by itself, so each one is told
        // surfaceCreated by hand before the shutter button is clicked.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        photo.findViewById(R.id.take_photo).performClick();
        return photo;
    }

    /** Robolectric's own camera hands over no bytes, a capture that does not decode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCaptureThatDoesNotDecodeReturnsNoPhoto() {
        Activity photo = takePhoto();
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
    }

    @Test
    public void zoomFetchesTheImagesNotOnTheDeviceAndShowsThemWhenTheyArrive() throws Exception {
        Intent intent = content().putExtra("SectionIndex", 0).putExtra("ImageIndex", 1);
        // A server holding only that image: the app's own loader finds no content there.
        File served = Files.createTempDirectory("zoom").toFile();
        new File(served, "blobs").mkdir();
        Files.move(Platform.getFile(Datastore.get_file_path(62, 1)).toPath(), new File(served, "blobs/62_1.png").toPath());
        ContentServer server = new ContentServer(served);
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed again, and that
        // port is handed to the ContentServer.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertTrue(server.start(port));
        // Points the app's downloads at the local server.
        Project.SERVER_ADDRESS = "http://127.0.0.1:" + port;
        try {
            Activity zoom = Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
            ViewAnimator images = (ViewAnimator) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
            // Each check idles the main looper so work posted by the download can run; the wait
            // ends once all three images are in the animator.
            SampleServer.await(() -> {
                ShadowLooper.idleMainLooper();
                return images.getChildCount() == 3;
            });
            // The downloaded image 62 is shown first, as ImageIndex 1 asked, and a click still
            // advances to image 63.
            assertEquals(12, shownWidth(images));
            images.performClick();
            assertEquals(13, shownWidth(images));
        } finally {
            server.stop();
        }
    }
}
