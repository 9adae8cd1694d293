/*
 * For a linear tour, finds the stop's place in the tour's ordered stop ids and points the previous
 * and next buttons at its neighbours. Any other tour, or no tour, hides the whole view. A button
 * click opens a new StopActivity for the neighbour and finishes the current one.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.util.List;

/**
 * The previous and next stops of a linear tour; hidden for other tours.
 */
public class LinearTourStopNavigatorView extends LinearLayout {

    public LinearTourStopNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTourAndStop(final Tour tour, Stop stop) {
        // A null tour counts as not linear, so the navigator is hidden.
        boolean linear = tour != null && TourData.isLinear(tour);
        setVisibility(linear ? VISIBLE : GONE);
        if (linear) {
            List<Long> stops = TourData.getTourStopID(tour);
            // A stop that is not in the list gives -1. Both neighbours then become 0 and both
            // buttons turn invisible.
            int at = stops.indexOf(stop.uid);
            // For stops [11, 12, 13] and stop 12, at is 1, so previous is 11 and next is 13. On
            // stop 11, previous falls to 0.
            link(R.id.previous, tour, at > 0 ? stops.get(at - 1) : 0);
            link(R.id.next, tour, at >= 0 && at + 1 < stops.size() ? stops.get(at + 1) : 0);
        }
    }

    /** The button opens stopId of the tour in place of this stop; hidden without one. */
    private void link(int button, final Tour tour, final long stopId) {
        View view = findViewById(button);
        // 0 means there is no stop in that direction. INVISIBLE rather than GONE keeps the
        // button's space, so the other button does not shift.
        view.setVisibility(stopId == 0 ? INVISIBLE : VISIBLE);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs the view to be inflated with an Activity as its context.
                Activity activity = (Activity) getContext();
                activity.startActivity(new Intent(activity, StopActivity.class)
                        .putExtra(StopActivity.EXTRA_STOPID, stopId).putExtra(StopActivity.EXTRA_TOURID, tour.uid));
                // Finishing replaces this stop screen with the neighbour's rather than stacking
                // another on top of it.
                activity.finish();
            }
        });
    }
}
