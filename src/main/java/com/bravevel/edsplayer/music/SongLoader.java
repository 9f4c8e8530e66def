/*
 * Queries the external audio table for rows flagged as music, turns each row into a Song from five
 * columns, closes the cursor and optionally sorts the result with the caller's comparator.
 */
package com.bravevel.edsplayer.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the music files of external storage from the media store. A null cursor gives an empty
 * list.
 */
public class SongLoader {

    /**
     * The column order fixes the indexes 0 to 4 read in querySongs; changing one means changing
     * the other.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION
    };

    private static final String SELECTION = MediaStore.Audio.Media.IS_MUSIC + " != 0";

    public static List<Song> querySongs(Context context, Comparator<Song> comparator) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, SELECTION, null, null);
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getInt(4)));
            }
        } finally {
            // Closed in finally so a failing getter does not leave the cursor open.
            cursor.close();
        }
        // A null comparator keeps the order the provider returned, since no sort order is passed
        // to the query.
        if (comparator != null) {
            Collections.sort(songs, comparator);
        }
        return songs;
    }
}
