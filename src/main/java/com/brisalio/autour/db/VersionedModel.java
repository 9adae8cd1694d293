/*
 * Jackson fills the common fields of a stored object version. Equality and hashing use only uid,
 * so two versions of one object are equal, even across subclasses, and collide in sets and maps.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A model stored as one version of an object: equal to another version of the same object.
 */
public class VersionedModel extends Model {
    @JsonProperty("id")
    public long uid;
    public long version_id;
    public String type;
    public String name;
    public String tags;
    public long application;

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionedModel && ((VersionedModel) o).uid == uid;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(uid).hashCode();
    }
}
