package com.bravevel.edsplayer.music;

/**
 * One local audio file as read from the media store. Duration is in milliseconds.
 */
public class Song {

    private final String path;
    private final String title;
    private final String artist;
    private final long albumId;
    private final int duration;

    public Song(String path, String title, String artist, long albumId, int duration) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The second line of a list row: the artist, or an empty string when there is none.
     */
    public String getSubtitle() {
        return artist != null ? artist : "";
    }
}
