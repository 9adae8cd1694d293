/*
 * A versioned model whose subclasses supply the current language's texts; hasLanguage is true
 * exactly when byLanguage returns non-null.
 */
package com.brisalio.autour.db;

import javax.annotation.Nullable;

/**
 * A model whose texts come per language.
 */
public abstract class LocalizedModel extends VersionedModel {

    /** The texts in the current language, or null when the model has none. */
    @Nullable
    public abstract Object byLanguage();

    public boolean hasLanguage() {
        return byLanguage() != null;
    }
}
