package com.bravevel.edsplayer.music;

/**
 * A playlist row: the song plus the initial shown before its title and that initial's code.
 */
public class SongListItem {

    private final Song song;
    private int initialCode;
    private String initial;

    public SongListItem(Song song) {
        this.song = song;
    }

    public Song getSong() {
        return song;
    }

    public void setInitialCode(int initialCode) {
        this.initialCode = initialCode;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

    public String getInitial() {
        return initial;
    }
}
