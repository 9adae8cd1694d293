/*
 * A versioned model that adds only a product tag string.
 */
package com.brisalio.autour.db;

/** A purchasable part of the content, unlocked by its product tag. */
public class Parcel extends VersionedModel {
    public String product_tag;
}
