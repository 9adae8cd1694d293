/*
 * Checks the application singleton at start: the store is open with no active snapshot, the
 * language is "en" and a file cache exists. It then drives an activity through the Robolectric
 * lifecycle to show that the application tracks the resumed activity and calls a one-time listener
 * exactly once per registration.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.brisalio.autour.db.Datastore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutourApplicationTest {

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void startsOnAnEmptyStoreAndTracksTheForegroundActivity() {
        AutourApplication app = AutourApplication.getInstance();
        assertTrue(app.getApp() instanceof AutourApp);
        assertNotNull(Datastore.sharedConnection());
        assertNull(Datastore.get_active_snapshot());
        assertEquals("en", Datastore.get_language());
        assertNotNull(Autour.getFileCache());

        final List<Context> told = new ArrayList<>();
        AutourApplication.ForegroundActivityListener listener = told::add;
        app.registerOneTimeForegroundActivityListener(listener);
        // No activity is in the foreground yet, so registering only holds the listener.
        assertTrue(told.isEmpty());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), app.getForegroundActivity());
        // setup() brings the activity to resumed, which makes it the foreground activity and fires
        // the listener once.
        assertEquals(1, told.size());
        controller.pause();
        assertNull(app.getForegroundActivity());
        controller.resume();
        // Resuming again does not call the listener a second time, because it was dropped after
        // firing.
        assertEquals(1, told.size());

        app.registerOneTimeForegroundActivityListener(listener);
        // Registering while an activity is already in the foreground calls the listener at once.
        assertEquals(2, told.size());
    }
}
