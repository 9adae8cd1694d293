package com.brisalio.autour.db;

/** A pin on a site map. */
public class Annotation extends VersionedModel {
    /** The map's id. */
    public String map;
}
