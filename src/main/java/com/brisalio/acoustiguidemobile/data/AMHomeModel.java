/*
 * Wraps each tour from TourData.sortedTours in an item and builds a new list on every call. The
 * result therefore reflects the current store, and callers may change the list freely.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * What the home screen lists: the tours of the active snapshot in the current language, by
 * ordinal.
 */
public class AMHomeModel {

    private static final AMHomeModel model = new AMHomeModel();

    public enum Type {
        Tour
    }

    public static class AMHomeItem {
        private final Tour tour;

        AMHomeItem(Tour tour) {
            this.tour = tour;
        }

        public Type getType() {
            // Every item is a tour, the only type there is.
            return Type.Tour;
        }

        public Tour getTour() {
            return tour;
        }
    }

    public static AMHomeModel get() {
        return model;
    }

    public List<AMHomeItem> allItems() {
        List<AMHomeItem> items = new ArrayList<>();
        for (Tour tour : TourData.sortedTours()) {
            items.add(new AMHomeItem(tour));
        }
        return items;
    }
}
