package com.bravevel.edsplayer.dialog;

/**
 * Told which device the user picked in the device list dialog.
 */
public interface DeviceListListener {
    void onDeviceSelected(String address);
}
