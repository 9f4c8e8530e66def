package com.bravevel.edsplayer.dsp;

/**
 * Actions from the USB browser panel. Positions are rows of the list on screen.
 */
public interface UsbPlayListener {
    void onRefresh();

    void onItemSelected(int position);

    void onBack();

    void onItemOpened(int position);
}
