/*
 * A versioned file model with a content language. It computes its storage path from uid, version
 * and the name's extension: uid 7 with version 3 gives "files/7_3" followed by
 * StringUtils.getExtensionString(name).
 */
package com.brisalio.autour.db;

import com.brisalio.util.StringUtils;

public class FileVersion extends VersionedModel {
    public String content_language;

    /** The file's path under the app's files, as {@link Datastore#get_file_path} gives it. */
    public String get_path() {
        return get_path(name, uid, version_id);
    }

    public static String get_path(String name, long xid, long version_id) {
        return "files/" + xid + "_" + version_id + StringUtils.getExtensionString(name);
    }
}
