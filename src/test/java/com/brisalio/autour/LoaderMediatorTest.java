package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.contentserver.SampleServer;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoaderMediatorTest {

    @ClassRule
    public static SampleServer server = new SampleServer();

    public static class Delegate extends Activity implements AGMLoaderMediatorDelegate {
        int updates;

        @Override
        public void applicationRecordWasUpdated() {
            updates++;
        }
    }

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void theAppStartedOnAnEmptyStoreEndsWithTheSampleTourReadable() throws Exception {
        SampleServer.awaitContent();
        Tour tour = Datastore.getTour(1);
        assertEquals("Highlights", tour.byLanguage().title);
        assertEquals("Entrance hall", Datastore.getStopById(tour.stops.get(0)).byLanguage().title);
        assertTrue(Platform.getFile("files/6_1.png").exists()); // the mandatory map image
        assertFalse(Platform.getFile("files/12_1.png").exists()); // an optional stop image
        assertFalse(Datastore.get_active_device().is_rental());

        Delegate delegate = Robolectric.buildActivity(Delegate.class).setup().get();
        LoaderMediator.create(LoaderMediator.KLoaderStart.BOOTSTRAP);
        SampleServer.await(() -> {
            ShadowLooper.idleMainLooper();
            return delegate.updates == 1;
        });
    }
}
