/*
 * Returns the service object it was built with, so a client in the same process calls it directly
 * instead of through IPC.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.os.Binder;

/**
 * Hands a bound client of a local service the service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
