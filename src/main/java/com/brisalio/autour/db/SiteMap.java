package com.brisalio.autour.db;

public class SiteMap extends VersionedModel {
}
