/*
 * Asks the MapFragment for its map asynchronously. Once the map is ready, it adds a marker for
 * every tour stop that has both a site map and a pin, converting the pin's percentages to latitude
 * and longitude between the map's corner coordinates. Each marker carries its Stop as its tag, and
 * the info window adapter reads that tag to build a title and the first image found in the stop's
 * sections. The camera moves only to the requested stop's marker; if that stop has no marker, the
 * camera stays where the map starts.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;

/**
 * Shows the stops of a tour (extra TourId) on Google's map, each at the position its pin has
 * between its site map's corner coordinates, centred on the stop of extra StopId. A marker's info
 * window shows the stop's title and first image.
 */
public class ShowOnOnlineMapActivity extends AutourActivityBase implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter {
    /** Google's zoom level for a few streets around the stop. */
    private static final float STOP_ZOOM = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_show_on_online_map);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.online_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        long stopId = getIntent().getLongExtra("StopId", 0);
        Tour tour = Datastore.getTour(getIntent().getLongExtra("TourId", 0));
        map.setInfoWindowAdapter(this);
        for (Stop stop : TourData.getTourStops(tour).values()) {
            SiteMap siteMap = Datastore.getVersionByName(Datastore.mapNameFromStopLocation(stop.location), SiteMap.class);
            PointF pin = ShowOnMapActivity.pinFromStopLocation(stop.location);
            if (siteMap != null && pin != null) {
                GeoUtil.Coordinate topLeft = TourData.getMapTopLeftCoordinate(siteMap);
                GeoUtil.Coordinate bottomRight = TourData.getMapBottomRightCoordinate(siteMap);
                // Each axis is interpolated on its own: y runs from the top latitude to the bottom
                // one, and x from the left longitude to the right one. For example, top 50.0,
                // bottom 49.0 and pin y 25 give 50.0 - 1.0 × 0.25 = 49.75.
                LatLng position = new LatLng(topLeft.latitude + (bottomRight.latitude - topLeft.latitude) * pin.y / 100,
                        topLeft.longitude + (bottomRight.longitude - topLeft.longitude) * pin.x / 100);
                Marker marker = map.addMarker(new MarkerOptions().position(position).title(stop.byLanguage().title));
                // The tag is how getInfoContents finds the stop again.
                marker.setTag(stop);
                if (stop.uid == stopId) {
                    // Centres on the requested stop at street zoom. showInfoWindow then makes the
                    // adapter build that marker's contents straight away.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, STOP_ZOOM));
                    marker.showInfoWindow();
                }
            }
        }
    }

    /** The default window frame, around {@link #getInfoContents(Marker)}. */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * The stop's title and first image. An image not on disk yet is downloaded, and the download
     * opens the window again, which then finds it.
     */
    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout contents = new LinearLayout(this);
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(marker.getTitle());
        contents.addView(title);
        // Only the first section that has any images contributes, and only its first image; the
        // break ends the search there.
        for (Stop.StopSectionByLanguage section : ((Stop) marker.getTag()).byLanguage().sections) {
            if (section.images != null && !section.images.isEmpty()) {
                FileImageView imageView = new FileImageView(this);
                File file = Datastore.getFile(section.images.get(0));
                // A null file or one not yet on disk both start a download, which is handed the
                // marker so the window can be opened again.
                if (file != null && file.exists()) {
                    imageView.setFile(file);
                } else {
                    new ImageDownloader(section.images.get(0), imageView, marker).start();
                }
                // A fixed 160 by 120 dp box, converted to pixels, so the window has the same size
                // before and after the image arrives.
                contents.addView(imageView, new LinearLayout.LayoutParams(Platform.pxFromDp(160, this), Platform.pxFromDp(120, this)));
                break;
            }
        }
        return contents;
    }
}
