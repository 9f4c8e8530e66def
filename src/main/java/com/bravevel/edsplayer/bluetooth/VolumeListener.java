/*
 * Receives each new volume value that VolumeRamp reports after a step.
 */
package com.bravevel.edsplayer.bluetooth;

public interface VolumeListener {
    void onVolumeChanged(int volume);
}
