/*
 * Shows the stop's title and the header buttons allowed by the active device's flags and the
 * stop's share settings. As a section listener it refreshes the zoom button for the current
 * section's images. setTourAndStop must run before any button is clicked, because the zoom, map
 * and photo share handlers read the tour, stop and section fields at click time. The share panel's
 * open state lives in the back button's tag, which onBack checks and clears.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.PhotoActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import javax.annotation.Nullable;

/**
 * The stop's title, its back button, and the share, photo, zoom and map buttons that the device's
 * flags and the stop's share rules allow. The share button opens a panel, which back closes: the
 * back button's tag is "x" while it is open.
 */
public class StopHeaderView extends LinearLayout implements StopFooterView.SectionListener {

    private Tour tour;
    private Stop stop;
    /**
     * Starts at 0 and changes only through onSectionSelected; setTourAndStop does not reset it.
     */
    private int section;

    public StopHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // super runs first so the inflated children exist before findViewById wires them.
        super.onFinishInflate();
        findViewById(R.id.share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.share_panel).setVisibility(VISIBLE);
                // The tag "x" is the only record that the panel is open.
                findViewById(R.id.back).setTag("x");
            }
        });
        findViewById(R.id.share_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, ((TextView) findViewById(R.id.share_text)).getText().toString());
                getContext().startActivity(Intent.createChooser(send, null));
                // The panel closes once the chooser has been started.
                onBack();
            }
        });
        findViewById(R.id.photo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(new Intent(getContext(), PhotoActivity.class), 9);
            }
        });
        findViewById(R.id.zoom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StopActivity.startZooming(getContext(), stop, section, 0);
            }
        });
        findViewById(R.id.map).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StopActivity.showOnMap(getContext(), tour, stop);
            }
        });
    }

    private CharSequence title() {
        Stop.StopByLanguage texts = stop.byLanguage();
        // When the stop has no texts in the current language, the title is empty.
        return AMConfig.htmlLight(texts == null ? "" : texts.title);
    }

    public void setTourAndStop(Tour tour, Stop stop) {
        this.tour = tour;
        this.stop = stop;
        ((TextView) findViewById(R.id.title)).setText(title());
        ((TextView) findViewById(R.id.share_text)).setText(title());
        updateButtons();
    }

    /** Shows the buttons that the application record and the stop allow. */
    public void updateButtons() {
        Device device = Datastore.get_active_device();
        // The share button needs both the device's permission and the stop's own share flag.
        boolean sharing = device.allows_sharing() && TourData.isStopShareEnabled(stop);
        Stop.StopByLanguage texts = stop.byLanguage();
        // This also guards a section index past the section count: section 2 of a two-section stop
        // counts as having no images.
        boolean images = texts != null && texts.sections != null && texts.sections.size() > section
                && texts.sections.get(section).images != null && !texts.sections.get(section).images.isEmpty();
        show(R.id.share, sharing);
        // The photo button has its own stop flag, so it can show while the share button is hidden.
        show(R.id.photo, device.allows_sharing() && TourData.isStopSharePhotoEnabled(stop));
        show(R.id.zoom, device.allows_zoom() && images);
        // The map button needs both a tour and a stop location that maps to a site map.
        show(R.id.map, tour != null && MapUtil.mapNameFromStop(stop) != null);
    }

    private void show(int id, boolean shown) {
        findViewById(id).setVisibility(shown ? VISIBLE : GONE);
    }

    @Override
    public void onSectionSelected(int index) {
        section = index;
        updateButtons();
    }

    /** Closes the open share panel; true when there was one. */
    public boolean onBack() {
        View back = findViewById(R.id.back);
        // Comparing from the literal side also handles a null tag.
        if ("x".equals(back.getTag())) {
            back.setTag(null);
            findViewById(R.id.share_panel).setVisibility(GONE);
            return true;
        }
        return false;
    }

    /** Offers the photo to the apps that share images, with the stop's title. */
    public void sharePhoto(@Nullable Uri photo) {
        // A null photo starts nothing.
        if (photo != null) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, photo).putExtra(Intent.EXTRA_TEXT, title().toString());
            getContext().startActivity(Intent.createChooser(send, null));
        }
    }
}
