package com.mivorio.dev137436.app234805;

/** Where a playlist manager's last LOAD, EXPAND or SAVE stands; stored and broadcast by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
