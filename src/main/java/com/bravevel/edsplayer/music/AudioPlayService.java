/*
 * Commands reach handleCommand either through onStartCommand or directly from a client holding the
 * service through LocalBinder, and each branch drives the single MediaPlayer and answers with a
 * broadcast. The prepared flag is shared by every branch and the tick, and gates each call that
 * needs a loaded file. The tick runs on a main-looper handler that is started on play or replay
 * and removed on pause, completion without repeat, a new play and destroy. Loop mode and the
 * shuffle flag are loaded from Prefs on create and written back whenever a command changes them.
 */
package com.bravevel.edsplayer.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bravevel.edsplayer.util.Prefs;

import java.io.IOException;

/**
 * Plays one local file at a time for the playlist screen. Commands come as intents with an
 * "action" extra; results go back as local "AUDIO_PLAYER_EVENT" broadcasts, and while playing the
 * progress is broadcast as "AUDIO_PLAYER_PLAYING" every 500 ms. Loop mode 2 repeats the current
 * song; any other mode reports "finished" and leaves the next choice to the playlist.
 */
public class AudioPlayService extends Service {

    private static final String TAG = "AudioPlayService";
    /**
     * The tick reposts itself at this interval until stopTicks removes it.
     */
    private static final long TICK_MS = 500;

    private final LocalBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only after a successful prepare and until the next reset or release; getDuration,
     * getCurrentPosition and start are valid only in that span.
     */
    private boolean prepared;
    private AudioManager audioManager;
    private String path;
    private String title;
    private String artist;
    /**
     * The duration extra of the last play intent, sent instead of the player's own value when that
     * is not positive.
     */
    private int duration;
    private int loopWay;
    /**
     * Stored under "list_is_order" and echoed back in events; nothing else in the service reads
     * it.
     */
    private boolean shuffle;

    /**
     * Focus changes are not acted on; the listener only identifies this service's requests.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.i(TAG, "onAudioFocusChange: " + focusChange);
                }
            };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Without a loaded file nothing is sent, but the tick still reschedules, so it runs
            // until stopTicks.
            if (player != null && prepared) {
                int total = player.getDuration();
                Intent intent = new Intent("AUDIO_PLAYER_PLAYING");
                intent.putExtra("title", title);
                intent.putExtra("artist", artist);
                intent.putExtra("path", path);
                // Example: if the player reports -1 for an unknown length, the duration extra from
                // the play intent is sent instead.
                intent.putExtra("duration", total > 0 ? total : duration);
                intent.putExtra("current", player.getCurrentPosition());
                LocalBroadcastManager.getInstance(AudioPlayService.this).sendBroadcast(intent);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Mode 2 restarts the same song and leaves the ticks running; every other mode
                    // stops them before reporting "finished".
                    if (loopWay == 2) {
                        mp.seekTo(0);
                        mp.start();
                    } else {
                        stopTicks();
                        sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "finished"));
                    }
                }
            };

    /**
     * Gives bound clients the service itself.
     */
    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The defaults fix the Integer and Boolean types the casts expect, and the put calls in
        // handleCommand store the same types under these keys.
        loopWay = (Integer) Prefs.get(this, "player_data", "loop_way", 0);
        shuffle = (Boolean) Prefs.get(this, "player_data", "list_is_order", false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A redelivery with a null intent, or an intent with no action, does nothing.
        if (intent != null && intent.hasExtra("action")) {
            handleCommand(intent);
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated without a new
        // start intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ticks are removed first because the main-looper handler outlives the service and would
        // otherwise keep touching a released player.
        stopTicks();
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
        abandonFocus();
        super.onDestroy();
    }

    public void handleCommand(Intent intent) {
        String action = intent.getStringExtra("action");
        if (action == null) {
            return;
        }
        switch (action) {
            case "play":
                play(intent);
                break;
            case "pause":
                // Ticks stop and pause_event is sent even when nothing was playing.
                stopTicks();
                if (player != null && prepared && player.isPlaying()) {
                    player.pause();
                }
                if (intent.getBooleanExtra("abandon_audio_focus", false)) {
                    abandonFocus();
                }
                sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "pause_event"));
                break;
            case "replay":
                // With no loaded file, replay does nothing and sends no event.
                if (player != null && prepared) {
                    requestFocus();
                    player.start();
                    startTicks();
                    sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "replay_event"));
                }
                break;
            case "next":
                // Next and previous only echo an event; the playlist chooses the song and sends a
                // new play command.
                sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "next_event"));
                break;
            case "previous":
                sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "previous_event"));
                break;
            case "loop_way":
                // A missing extra keeps the current value, which is still saved and echoed.
                loopWay = intent.getIntExtra("loop_way", loopWay);
                Prefs.put(this, "player_data", "loop_way", loopWay);
                sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "change_loop_event")
                        .putExtra("loop_way", loopWay));
                break;
            case "list_shuffle":
                shuffle = intent.getBooleanExtra("list_is_order", shuffle);
                Prefs.put(this, "player_data", "list_is_order", shuffle);
                sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "list_order_event")
                        .putExtra("list_is_order", shuffle));
                break;
            default:
                Log.i(TAG, "handleCommand: unknown action " + action);
                break;
        }
    }

    /**
     * Loads the file and starts it only when playNow is set. A file that cannot be read is logged
     * and no event is sent.
     */
    private void play(Intent intent) {
        // Ticks stop first so none read the player while it is reset and reloaded.
        stopTicks();
        if (player == null) {
            player = new MediaPlayer();
            // The player is created once, so the completion listener stays attached across songs;
            // reset returns it to the idle state that setDataSource needs.
            player.setOnCompletionListener(completionListener);
        } else {
            player.reset();
        }
        // Cleared before loading so that after a failed load the tick, pause and replay skip the
        // player; path, title and artist keep the previous song's values in that case.
        prepared = false;
        String newPath = intent.getStringExtra("path");
        try {
            player.setDataSource(newPath);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            player.prepare();
        } catch (IOException e) {
            Log.e(TAG, "play: cannot load " + newPath, e);
            return;
        }
        prepared = true;
        path = newPath;
        title = intent.getStringExtra("title");
        artist = intent.getStringExtra("artist");
        duration = intent.getIntExtra("duration", 0);
        int current = intent.getIntExtra("current", 0);
        // Resumes from a saved position; zero or a missing extra starts from the beginning.
        if (current > 0) {
            player.seekTo(current);
        }
        boolean started = false;
        if (intent.getBooleanExtra("playNow", false)) {
            requestFocus();
            player.start();
            started = true;
            startTicks();
        }
        // Checked after starting, so with playNow and abandon_audio_focus both set, the focus just
        // requested is released at once.
        if (intent.getBooleanExtra("abandon_audio_focus", false)) {
            abandonFocus();
        }
        sendEvent(new Intent("AUDIO_PLAYER_EVENT").putExtra("event", "play_event")
                .putExtra("playNow", started));
    }

    private void requestFocus() {
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    private void startTicks() {
        // Removing first means repeated calls never leave two tick chains running; post runs the
        // first tick right away.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void stopTicks() {
        handler.removeCallbacks(tick);
    }

    private void sendEvent(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
