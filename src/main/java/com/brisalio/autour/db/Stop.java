/*
 * A localized stop: i18n maps a language to a title and sections, and byLanguage picks one entry
 * through Util.byLanguage. Each section pairs a title and text with a media file id and a list of
 * image file ids.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Util;

import java.util.List;
import java.util.Map;

public class Stop extends LocalizedModel {
    public String stop_type;
    public String code;
    /** "Map name:x,y", the site map the stop is on and its pin there, in percent of the map's size. */
    public String location;
    public Map<String, StopByLanguage> i18n;

    public static class StopByLanguage {
        public String title;
        public List<StopSectionByLanguage> sections;
    }

    public static class StopSectionByLanguage {
        public String title;
        public String text;
        /** The section's audio or video file id. */
        public long media;
        /** The section's image file ids. */
        public List<Long> images;
    }

    @Override
    public StopByLanguage byLanguage() {
        return Util.byLanguage(i18n);
    }
}
