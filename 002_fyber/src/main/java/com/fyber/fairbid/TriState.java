/*
 * Three-valued flag whose value is a nullable Boolean, null for UNDEFINED.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.Nullable;

public enum TriState {

    TRUE(true),
    FALSE(false),
    /**
     * UNDEFINED has no boolean form, so callers reading value must handle null.
     */
    UNDEFINED(null);

    @Nullable
    public final Boolean value;

    TriState(@Nullable Boolean value) {
        this.value = value;
    }

    /**
     * TRUE and FALSE swap; UNDEFINED stays UNDEFINED.
     */
    public TriState not() {
        return this == TRUE ? FALSE : this == FALSE ? TRUE : UNDEFINED;
    }

}
