/*
 * Display that AudioPlayFragment pushes playback state into; progress arrives in whole seconds and
 * the track index is 1-based.
 */
package com.bravevel.edsplayer.dsp;

public interface PlaybackControl {
    void setAudioFormat(int bitrate, int samprate, int channel);

    void setProgress(int current, int total);

    void setTitle(String name);

    void setArtist(String name);

    void setPlaying(boolean playing);

    void setLoopMode(int mode);

    void setShuffle(boolean shuffle);

    void setTrackIndex(int current, int total);
}
