package com.fyber.fairbid;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract and checked, so callers must catch or declare a concrete subclass.
 */
public abstract class SdkException extends Exception {

    /**
     * Constructor used by all subclasses of this class
     *
     * @param message The error message
     */
    public SdkException(@Nullable String message) {
        super(message);
    }

}
