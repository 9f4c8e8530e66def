/*
 * Ramps a volume up or down while a control is held. start applies one step at once, then a Timer
 * posts a message every 200 ms after a 500 ms delay, and the Handler turns each message into a
 * step that is reported to the callback. Step size grows with the number of ticks and the value is
 * clamped to the min and max, while stop cancels the timer and drops queued ticks.
 */
package com.bravevel.edsplayer.bluetooth;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeRamp {
    private int maxVolume;
    private int minVolume;
    private int step;
    private int direction;
    private int volume;
    private VolumeListener callback;
    private boolean running;
    private int tickCount;
    Timer timer;
    TimerTask timerTask;
    /**
     * A Handler built with no Looper argument binds to the thread that creates this object, so
     * steps and callbacks run there rather than on the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    stepVolume();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VolumeRamp(){

    }
    public VolumeRamp(int min, int max) {
        this.minVolume = min;
        this.maxVolume = max;
    }

    private void startTimer() {
        if (!running) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            };
            timer.schedule(timerTask, 500, 200);
            running = true;
            // Reset only when a new timer starts, so a start while running keeps the current step
            // size.
            tickCount = 0;
        }
    }

    private void stopTimer() {
        if (running) {
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;
            // Drops ticks already queued, after the timer is cancelled, so that no step arrives
            // after stop.
            handler.removeMessages(0);
            running = false;
        }
    }

    /**
     * tickCount also counts the immediate step from start: ticks 1–4 move by 1, ticks 5–9 by 3,
     * later ticks by 10. Rising from 20 toward a max of 100 gives 24 after four ticks, 39 after
     * nine and 49 after ten.
     */
    private void stepVolume() {
        tickCount++;
        if (tickCount < 5) {
            step = 1;
        } else if (tickCount < 10) {
            step = 3;
        } else {
            step = 10;
        }
        // 0 raises and 1 lowers; any other direction leaves the volume as it is but still reports
        // it.
        if (direction == 0) {
            volume += step;
            if (volume >= maxVolume) {
                volume = maxVolume;
            }
        } else if (direction == 1) {
            volume -= step;
            if (volume < minVolume) {
                volume = minVolume;
            }
        }
        callback.onVolumeChanged(volume);
    }

    public void stop() {
        stopTimer();
    }

    /**
     * The callback must be set before this, since the first step reports at once.
     */
    public void start(int direction) {
        this.direction = direction;
        startTimer();
        stepVolume();
    }

    public void setCallback(VolumeListener callback) {
        this.callback = callback;
    }

    /**
     * Sets the value the next step starts from; it is not clamped here.
     */
    public void setVolume(int v) {
        volume=v;
    }
}
