package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain fields of a configuration object: id, version, tags, a language list that starts empty,
 * and home links.
 */
public class ApplicationConfiguration {
    public long uid;
    public long version_id;
    public String tags;
    public List<String> languages = new ArrayList<>();
    public String home_link;
    public String home_link_tablet;
}
