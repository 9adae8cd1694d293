/*
 * Shows a full-screen image chosen by the config, in the config's orientation. On every resume it
 * checks whether the home model already has a tour with stops. If so, it opens StopActivity on
 * that tour's first stop and finishes, so going back does not return to the splash. The loader can
 * also call applicationRecordWasUpdated when new content is stored, which runs the same check.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Tour;

import java.util.List;

/**
 * The launcher: the splash that the settings describe, until the content is there; then the first
 * stop of the first home tour.
 */
public class SplashActivity extends AutourActivityBase implements AGMLoaderMediatorDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getConfig().getSplashOrientation(this));
        ImageView splash = new ImageView(this);
        splash.setImageResource(getConfig().getSplashResource());
        setContentView(splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applicationRecordWasUpdated();
    }

    @Override
    public void applicationRecordWasUpdated() {
        List<AMHomeModel.AMHomeItem> items = AMHomeModel.get().allItems();
        // An empty home list, a null tour or a tour without stops all leave the splash showing
        // until a later call finds content.
        Tour tour = items.isEmpty() ? null : items.get(0).getTour();
        List<Long> stops = tour == null ? null : TourData.getTourStopID(tour);
        if (stops != null && !stops.isEmpty()) {
            startActivity(new Intent(this, StopActivity.class)
                    .putExtra(StopActivity.EXTRA_TOURID, tour.uid).putExtra(StopActivity.EXTRA_STOPID, stops.get(0)));
            finish();
        }
    }
}
