package com.brisalio.autour.db;

import com.brisalio.util.Util;

import java.util.List;
import java.util.Map;

public class Stop extends LocalizedModel {
    public String stop_type;
    public String code;
    /** "Map name:pin", the site map the stop is on. */
    public String location;
    public Map<String, StopByLanguage> i18n;

    public static class StopByLanguage {
        public String title;
        public List<StopSectionByLanguage> sections;
    }

    public static class StopSectionByLanguage {
        public String title;
        public String text;
        /** The section's media file id. */
        public long media;
    }

    @Override
    public StopByLanguage byLanguage() {
        return Util.byLanguage(i18n);
    }
}
