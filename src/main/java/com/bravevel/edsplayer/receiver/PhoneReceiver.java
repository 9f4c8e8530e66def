package com.bravevel.edsplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Turns outgoing-call and phone-state broadcasts into call start and call end events for the
 * listener set through setListener. Without a listener the broadcasts are ignored.
 */
public class PhoneReceiver extends BroadcastReceiver {
    private static PhoneEventListener listener;

    public static void setListener(PhoneEventListener phoneListener) {
        listener = phoneListener;
    }

    /** Ringing and off hook count as a call in progress; idle ends it. */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneEventListener current = listener;
        if (current == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            current.onCallStarted();
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                    || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                current.onCallStarted();
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                current.onCallEnded();
            }
        }
    }
}
