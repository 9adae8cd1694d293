package com.brisalio.autour.db;

/** A map of the site, whose image the stops are pinned on. */
public class SiteMap extends VersionedModel {
    /** The map image's file id. */
    public long image;
}
