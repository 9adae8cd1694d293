/*
 * Tests TourData's static helpers over tours, stops, maps and beacons stored through the Datastore
 * test helpers. They cover purchase and unlock status read from tags and tag state, visit and
 * trigger state kept per locale with listeners told once, tour colours, and the tour chosen for a
 * stop. They also cover map corners parsed from tags, the stop-to-beacon map and the count of a
 * tour's items. Static listener and state calls outlive a test, so the listener is removed once it
 * has been heard.
 */
package com.brisalio.acoustiguidemobile.data;

import static com.brisalio.autour.db.DatastoreTest.store;
import static com.brisalio.autour.db.DatastoreTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.GeoUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TourDataTest {

    /**
     * A JSON fragment giving an English title; models built with it have text in the test's
     * default language.
     */
    private static final String EN = ",\"i18n\":{\"en\":{\"title\":\"T\"}}";

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void aTourNeedsPurchaseUntilPaidAndUnlockWhileLocked() throws Exception {
        // The free_iap_android tag waives the purchase that product_id would require, and the
        // locked tour needs an unlock rather than a purchase and is unavailable until then.
        store(v(1, "tour", "Paid", "product_id=p1", ""), v(2, "tour", "Free", "product_id=p1, free_iap_android", ""),
              v(3, "tour", "Locked", "locked=12", ""));
        assertTrue(TourData.isTourNeedPurchase(Datastore.getTour(1)));
        assertFalse(TourData.isTourNeedPurchase(Datastore.getTour(2)));
        assertFalse(TourData.isTourNeedPurchase(Datastore.getTour(3)));
        assertTrue(TourData.isTourNeedUnlock(Datastore.getTour(3)));
        assertFalse(TourData.isTourAvailable(Datastore.getTour(3)));
        // Marking product p1 purchased makes tour 1 need no purchase and become available.
        Datastore.set_tag_state("p1", Datastore.TagState.PURCHASED);
        assertFalse(TourData.isTourNeedPurchase(Datastore.getTour(1)));
        assertTrue(TourData.isTourAvailable(Datastore.getTour(1)));
    }

    @Test
    public void visitAndTriggerStateArePerLocaleAndListenersHearOnce() {
        List<Long> heard = new ArrayList<>();
        TourData.VisitedListener listener = heard::add;
        TourData.addStopVisitedListener(listener);
        TourData.setStopVisitState(42);
        // The second call for stop 42 changes nothing, so the listener is told only once.
        TourData.setStopVisitState(42);
        TourData.removeStopVisitedListener(listener);
        assertEquals(1, heard.size());
        assertTrue(TourData.wasStopVisited(42));
        // Trigger state is kept for the pair of values, so 8 with the same stop 42 stays
        // untriggered.
        TourData.setStopTriggerState(7, 42);
        assertTrue(TourData.wasStopTriggered(7, 42));
        assertFalse(TourData.wasStopTriggered(8, 42));

        // Under the French locale, neither the visit nor the trigger recorded in English is seen.
        RuntimeEnvironment.setQualifiers("fr");
        assertFalse(TourData.wasStopVisited(42));
        assertFalse(TourData.wasStopTriggered(7, 42));
    }

    @Test
    public void colourTourOfAStopMapCornersAndBeacons() throws Exception {
        store(v(1, "tour", "A", "ordinal=3, color=0xFF8800", ",\"stops\":[9]"),
              v(2, "tour", "B", "ordinal=1, color=#336699", ",\"stops\":[9]"),
              v(3, "tour", "C", "ordinal=1", ",\"stops\":[9]"),
              v(9, "stop", "S", "", EN),
              v(5, "map", "M", "map_top_left_coordinate=51.5x-0.12, map_bottom_right_coordinate=bad", ""),
              v(6, "beacon", "B", "", ",\"uuid\":\"x\",\"refs\":[9]"));
        // A colour tag in 0xRRGGBB form gives the same value as #RRGGBB, and a tour with no colour
        // tag gets black.
        assertEquals(Color.parseColor("#FF8800"), TourData.tourColorByTour(Datastore.getTour(1)));
        assertEquals(Color.BLACK, TourData.tourColorByTour(Datastore.getTour(3)));
        Stop stop = Datastore.getStopById(9);
        // Stop 9 is in all three tours; tour 2 is chosen without a hint, and passing tour 3 makes
        // it return tour 3.
        assertEquals(2, TourData.tourByStop(stop).uid);
        assertEquals(3, TourData.tourByStop(stop, Datastore.getTour(3)).uid);

        SiteMap map = Datastore.get_map(5);
        // The coordinate tag is split at the x into latitude 51.5 and longitude -0.12; the value
        // "bad" cannot be parsed and gives latitude 0.
        GeoUtil.Coordinate topLeft = TourData.getMapTopLeftCoordinate(map);
        assertEquals(51.5, topLeft.latitude, 0);
        assertEquals(-0.12, topLeft.longitude, 0);
        assertEquals(0, TourData.getMapBottomRightCoordinate(map).latitude, 0);

        // Beacon 6 lists stop 9 in its refs, so the map has an entry for that stop holding beacon
        // 6.
        Map<VersionedModel, Collection<AutourBeacon>> beacons = TourData.createStopToBeaconMap();
        assertEquals(6, beacons.get(stop).iterator().next().uid);
    }

    @Test
    public void itemsOfATourCountOnlyTitledQuizzesAndStops() throws Exception {
        store(v(1, "tour", "T", "", ",\"items\":[{\"type\":\"quiz\",\"object_id\":10},{\"type\":\"stop\",\"object_id\":11},"
                        + "{\"type\":\"stop\",\"object_id\":12},{\"type\":\"quiz\",\"object_id\":13},{\"type\":\"tour\",\"object_id\":2}]"),
              v(10, "quiz", "Q", "", ",\"questions\":[]" + EN), v(11, "stop", "S", "", EN),
              v(12, "stop", "S2", "", ""), v(13, "quiz", "Q2", "", ",\"questions\":[]"));
        // Of the five items, only quiz 10 and stop 11 have English text; stop 12 and quiz 13 lack
        // it and the tour entry is not counted, giving 2.
        assertEquals(2, TourData.getNumberOfItems(1L));
        assertTrue(TourData.hasTour(1));
    }
}
