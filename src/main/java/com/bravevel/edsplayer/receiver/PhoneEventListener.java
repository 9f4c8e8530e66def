package com.bravevel.edsplayer.receiver;

/**
 * Told when a phone call starts (ringing, dialling or off hook) and when the phone is idle again.
 */
public interface PhoneEventListener {
    void onCallStarted();

    void onCallEnded();
}
