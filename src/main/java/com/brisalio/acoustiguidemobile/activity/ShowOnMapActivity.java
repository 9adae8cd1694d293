/*
 * Loads the stop's site map image and turns every tour stop on the same map into a pixel point. It
 * hands those points and the pin size to MapClusters. After each layout that changes the image's
 * scale, the new scale goes to the clusters. On a later turn of the message loop, one pin view per
 * cluster leader is rebuilt in the overlay, placed by the image matrix's offset and scale.
 * pinFromStopLocation is also used by the online map screen.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.MapClusters;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Shows the site map of a stop (extra StopId) fitted to the screen, with a pin for each stop of
 * the tour (extra TourId) on that map. Pins that overlap are shown as one pin with their count.
 */
public class ShowOnMapActivity extends AutourActivityBase {
    /**
     * Groups overlapping pins. It gets the points once and a new zoom on each scale change, and
     * its cluster list is indexed like points.
     */
    private final MapClusters clusters = new MapClusters();
    /** The pins' tips, in pixels of the map image. */
    private final List<Point> points = new ArrayList<>();
    private Rect pinSize;
    /** The map image's scale on screen, 0 until it is laid out. */
    private float zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_show_on_map);
        // The stop must exist, because its location is read at once. A missing extra reads as id
        // 0.
        Stop stop = Datastore.getStopById(getIntent().getLongExtra("StopId", 0));
        Tour tour = Datastore.getTour(getIntent().getLongExtra("TourId", 0));
        // The stop's map name selects the SiteMap and later keeps only the tour's stops that are
        // on this same map.
        String mapName = Datastore.mapNameFromStopLocation(stop.location);
        SiteMap map = Datastore.getVersionByName(mapName, SiteMap.class);
        File file = map == null ? null : Datastore.getFile(map.image);
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
        // StopActivity opens this screen even for a stop without a map; it then stays empty.
        if (bitmap == null) {
            return;
        }
        final ImageView mapView = (ImageView) findViewById(R.id.map_image);
        mapView.setImageBitmap(bitmap);
        Drawable image = mapView.getDrawable();
        for (Stop tourStop : TourData.getTourStops(tour).values()) {
            PointF pin = pinFromStopLocation(tourStop.location);
            if (pin != null && mapName.equals(Datastore.mapNameFromStopLocation(tourStop.location))) {
                // Converts percent to pixels of the image's intrinsic size. For example, a pin at
                // 25,50 on an 800 by 600 image gives point (200, 300). The int cast drops any
                // fraction.
                points.add(new Point((int) (pin.x * image.getIntrinsicWidth() / 100), (int) (pin.y * image.getIntrinsicHeight() / 100)));
            }
        }
        Drawable pin = getDrawable(R.drawable.map_pin);
        pinSize = new Rect(0, 0, pin.getIntrinsicWidth(), pin.getIntrinsicHeight());
        // A pin's tip, at the bottom centre of its art, sits on its point.
        clusters.setAnnotationPoints(points, pinSize, new Point(pinSize.width() / 2, 0));

        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final float[] matrix = new float[9];
                mapView.getImageMatrix().getValues(matrix);
                // Layout runs often. Only a change of scale re-clusters and moves the pins, and
                // because zoom starts at 0, the first layout with a nonzero scale always counts.
                if (matrix[Matrix.MSCALE_X] != zoom) {
                    zoom = matrix[Matrix.MSCALE_X];
                    clusters.setZoom(zoom);
                    // Pins are added after this layout pass, not during it.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // The array holds this layout's matrix. Its translation is where the
                            // image's top left corner sits inside the view.
                            placePins(matrix[Matrix.MTRANS_X], matrix[Matrix.MTRANS_Y]);
                        }
                    });
                }
            }
        });
    }

    /** Puts one pin per cluster on the map image, whose top left corner is at (left, top). */
    private void placePins(float left, float top) {
        FrameLayout pins = (FrameLayout) findViewById(R.id.map_pins);
        // Old pins are cleared first, because this runs again after every scale change.
        pins.removeAllViews();
        List<List> clustered = clusters.getClusters();
        for (int i = 0; i < clustered.size(); i++) {
            int count = clustered.get(i).size();
            // Only a cluster's leader has members; it stands for them all at its own point.
            if (count > 0) {
                TextView pin = new TextView(this);
                pin.setBackgroundResource(R.drawable.map_pin);
                pin.setGravity(Gravity.CENTER);
                pin.setText(count > 1 ? String.valueOf(count) : "");
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pinSize.width(), pinSize.height());
                // The point's screen x is the offset plus image pixels times scale, minus half the
                // pin width so the tip is centred. For example, left 40, x 200, zoom 0.5 and a
                // 32-wide pin give 140 - 16 = 124.
                params.leftMargin = (int) (left + points.get(i).x * zoom) - pinSize.width() / 2;
                // The full pin height is subtracted so that the pin's bottom edge rests on the
                // point.
                params.topMargin = (int) (top + points.get(i).y * zoom) - pinSize.height();
                pins.addView(pin, params);
            }
        }
    }

    /**
     * The pin of a stop's location "Map name:x,y", x and y in percent of the map image's size, or
     * null for a location without one.
     */
    @Nullable
    static PointF pinFromStopLocation(@Nullable String location) {
        // A null location, or one with no colon, gives an empty array and so returns null below.
        // Otherwise the text after the first colon is split on commas. For example, "Hall:12.5,
        // 40" gives (12.5, 40), and any further parts are ignored.
        String[] xy = location == null || !location.contains(":") ? new String[0]
                : location.substring(location.indexOf(':') + 1).split(",");
        if (xy.length < 2) {
            return null;
        }
        // A part that is not a number makes parseFloat throw NumberFormatException.
        return new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
    }
}
