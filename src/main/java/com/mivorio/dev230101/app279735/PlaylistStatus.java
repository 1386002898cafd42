package com.mivorio.dev230101.app279735;

/**
 * Progress of Audio30813_PlaylistManager, kept in its shared preferences under the constant's
 * name and broadcast with its results.
 */
public enum PlaylistStatus {
    /**
     * Stored by constant name, so renaming or removing a constant changes how saved values read
     * back.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
