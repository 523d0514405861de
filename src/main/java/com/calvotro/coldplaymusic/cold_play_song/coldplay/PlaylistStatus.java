/*
 * Lists statuses by phase: loading with its outcomes, expanding with its outcomes, and saving with
 * its outcomes, plus UNKNOWN.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * Status of a playlist manager. The managers store it by name in their shared preferences, so a
 * renamed constant no longer reads back.
 */
enum PlaylistStatus {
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
