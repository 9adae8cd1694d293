/*
 * A localized tour that lists stop ids, typed item references and quiz ids, with a per-language
 * title that byLanguage picks through Util.byLanguage.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Util;

import java.util.List;
import java.util.Map;

public class Tour extends LocalizedModel {
    public List<Long> stops;
    public List<ItemRef> items;
    public List<Long> quizzes;
    public Map<String, TourByLanguage> i18n;

    /** An entry of the tour: a stop, a quiz or another tour. */
    public static class ItemRef {
        public String type;
        /**
         * Id of the object that type names.
         */
        public long object_id;
    }

    public static class TourByLanguage {
        public String title;
    }

    @Override
    public TourByLanguage byLanguage() {
        return Util.byLanguage(i18n);
    }
}
