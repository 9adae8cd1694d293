/*
 * An end-to-end start-up check against SampleServer's content. The launcher intent opens
 * SplashActivity, whose next started activity must be StopActivity for stop 2. That intent is then
 * built into a visible StopActivity, whose title is checked, and the activity's decor view is laid
 * out and drawn into a PNG. Datastore.stop after each test releases the store before the next
 * test.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.contentserver.SampleServer;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Also the README's start command: it prints the opened stop and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    @ClassRule
    public static SampleServer server = new SampleServer();

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void theLauncherOpensTheFirstStopOfTheFirstTour() throws Exception {
        // Waits until the sample content is in place, so the splash screen reads a filled store.
        SampleServer.awaitContent();
        Intent launch = Autour.getAndroidApplication().getPackageManager().getLaunchIntentForPackage("com.brisalio.acoustiguidemobile");
        // setup() takes the activity through create, start, postCreate, resume and visible, which
        // is where the splash screen starts its next activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(2, next.getLongExtra(StopActivity.EXTRA_STOPID, 0));

        StopActivity stop = Robolectric.buildActivity(StopActivity.class, next).setup().visible().get();
        String text = ((TextView) stop.findViewById(R.id.section_text)).getText().toString();
        System.out.println("Opened stop: " + stop.getTitle() + "\nFirst text: " + text);
        assertEquals("Entrance hall", stop.getTitle().toString());

        // Views draw nothing until they are measured and laid out, so the EXACTLY specs and layout
        // fix the decor view at 480x800, matching the bitmap.
        View screen = stop.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the test's working directory, so the target directory
        // must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
