/*
 * Models a playlist of AudioItem tracks and gives two ways to produce one. FileHandler round-trips
 * a playlist through a JSON file in the app's private storage, and Builder assembles one from
 * parallel resource arrays. Both share Task's volatile state, which goes from PENDING to RUNNING
 * to DONE or FAILED, and a cancel from another thread can hold it at CANCELLED. A cancelled read
 * returns without touching playlist, so only the state tells a finished run from a stopped one.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks in order.
 */
class Playlist {

    final String id;
    final String title;
    /**
     * Optional metadata. A field missing from a read file stays null.
     */
    String description, imageUrl, artist, genre, subtitle, folder, album, variant;
    /**
     * The reference is final but the list is mutable: Builder.addTracks and FileHandler.read
     * append to it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }


    /**
     * The state of a file handler or a builder. The managers cancel on the main thread while the
     * worker thread reads, writes or builds, so the state is volatile and a later step does not
     * overwrite a cancel.
     */
    abstract static class Task {

        enum State {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        volatile State state = State.PENDING;

        void setState(State state) {
            // Once the state is CANCELLED, no later setState moves it to RUNNING or DONE. Only
            // failed() and Builder.cancel write the field directly.
            if (!isCancelled()) {
                this.state = state;
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }


    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files.
     */
    static final class FileHandler extends Task {

        /**
         * When the file was written, in the milliseconds of System.currentTimeMillis.
         */
        long timestamp;
        private Playlist playlist;

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist. A cancel stops the read, leaving no playlist.
         */
        void read(Context context, String filename) throws IOException {
            // A cancel made before read starts keeps the state CANCELLED, so the loop below reads
            // nothing and the method returns at the check after it.
            setState(State.RUNNING);
            StringBuilder text = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(new FileInputStream(context.getFileStreamPath(filename)), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    // The cancel flag is checked before every 8192-char chunk, so a cancel takes
                    // effect within one chunk.
                    for (int count; !isCancelled() && (count = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // A cancel during reading returns here with no exception and leaves playlist and
                // timestamp as they were.
                if (isCancelled()) {
                    return;
                }

                JSONObject json = new JSONObject(text.toString());
                // write drops a null field, because putting null removes the key. The null
                // fallback of optString then reads the missing key back as null, so null metadata
                // survives a round trip.
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.description = json.optString("description", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.artist = json.optString("artist", null);
                read.genre = json.optString("genre", null);
                read.subtitle = json.optString("subtitle", null);
                read.folder = json.optString("folder", null);
                read.album = json.optString("album", null);
                read.variant = json.optString("variant", null);
                // Unlike the opt calls, getJSONArray and getLong are required: a file with no
                // tracks or no timestamp throws JSONException, which is rethrown as an
                // IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                // playlist is assigned only after every track and the timestamp have parsed, so a
                // failed read never exposes a half-built playlist.
                playlist = read;
                setState(State.DONE);
            } catch (JSONException e) {
                // failed() sets FAILED directly, not through setState, before the exception is
                // rethrown.
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /**
         * Writes the playlist with the time of writing as its timestamp.
         */
        void write(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            // The timestamp is taken before the JSON is built and stays set even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                // Tracks are written in list order, and read rebuilds them in that same order.
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("url", track.url)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("artist", playlist.artist)
                        .put("genre", playlist.genre)
                        .put("subtitle", playlist.subtitle)
                        .put("folder", playlist.folder)
                        .put("album", playlist.album)
                        .put("variant", playlist.variant)
                        .put("tracks", tracks);
                // getFileStreamPath resolves the name in the app's private files directory, and
                // FileOutputStream truncates any file already there.
                Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    // Closing flushes the writer's buffer; until then the file may hold only part
                    // of the JSON.
                    writer.close();
                }
                setState(State.DONE);
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /**
         * Returns its argument so callers can write throw failed(e) in one statement.
         */
        private IOException failed(IOException e) {
            state = State.FAILED;
            return e;
        }

        /**
         * The playlist read, or the one given to write.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }


    /**
     * Builds a playlist from the string arrays of the app's resources. A cancel stops adding
     * tracks.
     */
    static final class Builder extends Task {

        /**
         * The metadata build gives the playlist.
         */
        String description, imageUrl, artist, genre, subtitle, folder, album, variant;
        private final Playlist playlist;

        Builder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Appends one track for each index of the arrays, which are of one length.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder cancelled beforehand stays CANCELLED and adds no tracks.
            setState(State.RUNNING);
            // isCancelled is checked before each track, so a cancel stops between tracks and keeps
            // those already added. A titles, descriptions or trackTypes array shorter than files
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the builder's metadata fields onto the playlist and returns the same playlist
         * object on every call.
         */
        Playlist build() {
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.subtitle = subtitle;
            playlist.folder = folder;
            playlist.album = album;
            playlist.variant = variant;
            // A cancelled builder stays CANCELLED here but still returns its partly filled
            // playlist.
            setState(State.DONE);
            return playlist;
        }

        void cancel() {
            // Writing the field directly makes the cancel land from any state, DONE included.
            state = State.CANCELLED;
        }
    }
}
