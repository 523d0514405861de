/*
 * Joins click handling with item binding so that CardAdapter takes a single object for both.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * What a CardAdapter needs from its dashboard: the click handler and how items are bound.
 */
public interface DashboardCallbacks extends ItemClickHandler {
    ItemBindingUtils getItemBindingUtils();
}
