package com.bravevel.edsplayer.dialog;

/**
 * Told how a message dialog was closed: isOk is true for the ok button, false for cancel.
 */
public interface DialogResultListener {
    void onResult(int dialogId, boolean isOk);
}
