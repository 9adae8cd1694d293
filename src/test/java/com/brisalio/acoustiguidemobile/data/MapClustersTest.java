/*
 * Tests how MapClusters groups pins whose annotation rectangles overlap at a given zoom.
 * getClusters returns one list per input pin: a pin merged into an earlier pin's cluster leaves an
 * empty list in its own slot, so positions always follow the input order. setZoom reports whether
 * the clusters changed, and setting a new pin list counts as a change.
 */
package com.brisalio.acoustiguidemobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapClustersTest {

    private static final List<Integer> NONE = Collections.emptyList();

    /** Pins 0 and 1 lie 5 px apart, pin 2 far off; every annotation is 40x40. */
    private static MapClusters threePins() {
        // The rectangle gives each annotation a 40 by 40 size at offset 0,0, used to decide
        // overlap.
        MapClusters clusters = new MapClusters();
        clusters.setAnnotationPoints(Arrays.asList(new Point(0, 0), new Point(5, 5), new Point(500, 500)),
                new Rect(0, 0, 40, 40), new Point(0, 0));
        return clusters;
    }

    @Test
    public void overlappingPinsClusterAndFarPinsStaySeparate() {
        MapClusters clusters = threePins();
        // At zoom 1, pins 0 and 1 lie 5 px apart, inside 40 px, so pin 0's cluster holds both and
        // slot 1 is empty, while pin 2 at 500,500 stays alone.
        assertTrue(clusters.setZoom(1));
        assertEquals(Arrays.asList(Arrays.asList(0, 1), NONE, Arrays.asList(2)), clusters.getClusters());

        // Zoomed in far enough, pin 1 moves off pin 0.
        assertTrue(clusters.setZoom(20));
        assertEquals(Arrays.asList(Arrays.asList(0), Arrays.asList(1), Arrays.asList(2)), clusters.getClusters());
    }

    @Test
    public void setZoomReportsAChangeOnlyWhenTheClustersChange() {
        MapClusters clusters = threePins();
        assertTrue(clusters.setZoom(1));
        // Repeating the same zoom with the same pins leaves the clusters unchanged, so setZoom
        // returns false.
        assertFalse(clusters.setZoom(1));
        assertTrue(clusters.setZoom(20));
        assertFalse(clusters.setZoom(20));

        // A new, shorter pin list is a change too, even where its one pin keeps its own cluster.
        clusters.setAnnotationPoints(Arrays.asList(new Point(0, 0)), new Rect(0, 0, 40, 40), new Point(0, 0));
        // The new pin list makes setZoom report a change even at the unchanged zoom of 20.
        assertTrue(clusters.setZoom(20));
        assertEquals(Arrays.asList(Arrays.asList(0)), clusters.getClusters());
    }
}
