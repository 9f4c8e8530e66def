/*
 * Receives the bonding-started, connected and disconnected notifications that BtAudioExecutor
 * fires.
 */
package com.bravevel.edsplayer.bluetooth;

public interface BtAudioCallback {
    void onBondingStarted();
    void onConnected();
    void onDisconnected();
}
