/*
 * Builds a row of equal-width tab buttons from the stop's sections in the current language, shown
 * only when there are at least two. Choosing a tab records the index, marks that tab selected and
 * tells every listener in the order they were added. Each new stop resets the row and the
 * listeners to the first section. Back returns from a later section to the first one.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of a stop's sections, when it has more than one. The selected section is told to the
 * section listeners.
 */
public class StopFooterView extends LinearLayout {

    /** Told which section the user chose. */
    public interface SectionListener {
        void onSectionSelected(int index);
    }

    /**
     * Listeners are kept across stops and are never removed here.
     */
    private final List<SectionListener> listeners = new ArrayList<>();
    /**
     * The index last chosen, which onBack reads.
     */
    private int selected = 0;

    public StopFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTourAndStop(Tour tour, Stop stop) {
        // Old tabs are dropped so that repeated calls do not pile up buttons.
        removeAllViews();
        Stop.StopByLanguage texts = stop.byLanguage();
        int count = texts == null || texts.sections == null ? 0 : texts.sections.size();
        // The count > 1 test lets a single-section stop make no tabs at all.
        for (int i = 0; count > 1 && i < count; i++) {
            final int index = i;
            String title = texts.sections.get(i).title;
            Button tab = new Button(getContext());
            // An untitled section gets its 1-based position, so the third section shows "3".
            tab.setText(title == null ? String.valueOf(i + 1) : AMConfig.htmlLight(title));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            // A width of 0 with weight 1 shares the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // This runs even with no tabs, so the listeners are always set back to section 0 for the
        // new stop.
        select(0);
    }

    public void addSectionListener(SectionListener listener) {
        listeners.add(listener);
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        for (SectionListener listener : listeners) {
            listener.onSectionSelected(index);
        }
    }

    /** Back from a later section goes to the first; true when it did. */
    public boolean onBack() {
        if (selected > 0) {
            select(0);
            return true;
        }
        return false;
    }
}
