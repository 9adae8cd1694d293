/*
 * Wraps a product id and checks it against the stored tag states.
 */
package com.brisalio.util;

import com.brisalio.autour.db.Datastore;

import javax.annotation.Nullable;

/**
 * A product sold in the app. Billing is not part of this app: a product counts as paid only when
 * the app's own purchase record (Datastore's purchased tags) says so.
 */
public class InAppProduct {

    private final String id;

    private InAppProduct(String id) {
        this.id = id;
    }

    @Nullable
    public static InAppProduct fromID(@Nullable String id) {
        // A null or empty id gives no product, so callers get null instead of an object without an
        // id.
        return id == null || id.isEmpty() ? null : new InAppProduct(id);
    }

    public boolean isPurchased() {
        // Every tag state other than DISABLED counts as purchased.
        return Datastore.get_tag_state(id) != Datastore.TagState.DISABLED;
    }
}
