/*
 * Checks the purchase state of the unlock-all product through InAppProduct, looking it up by its
 * ID on each call.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.util.InAppProduct;

/**
 * The audio guide's own products.
 */
public final class AMInAppProduct {

    /** The product that unlocks every tour. */
    public static final String unlockAllProductID = "unlock_all";

    private AMInAppProduct() {
    }

    public static boolean hasUnlockAll() {
        return InAppProduct.fromID(unlockAllProductID).isPurchased();
    }
}
