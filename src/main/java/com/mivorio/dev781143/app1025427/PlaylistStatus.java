/*
 * The constants come in groups: UNKNOWN first, then the load states from LOADING to
 * CANCELLED_LOADING, the expand states and the save states.
 */
package com.mivorio.dev781143.app1025427;

/**
 * The state of a playlist manager's last load, expand or save. The names are stored in shared
 * preferences and sent in broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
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
