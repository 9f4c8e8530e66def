/*
 * Lists the device's songs, sorted by pinyin-converted title, in a RecyclerView and drives an
 * AudioPlayService through intent commands. Clicks and the previous, next and finished events pick
 * an index, in list order or through a shuffled permutation, and playIndex sends a play command,
 * shows the title and the track's format, and saves loop mode, shuffle flag and index to prefs.
 * Results come back as local broadcasts: "AUDIO_PLAYER_EVENT" updates the playing flag, loop mode,
 * shuffle and selection, and "AUDIO_PLAYER_PLAYING" updates progress. setPlaybackControl must be
 * called before the view is created, because loading prefs there writes to the control, and
 * setPlayService before any command is sent.
 */
package com.bravevel.edsplayer.dsp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravevel.edsplayer.music.AudioPlayService;
import com.bravevel.edsplayer.music.Song;
import com.bravevel.edsplayer.music.SongAdapter;
import com.bravevel.edsplayer.music.SongAdapter.ItemClickListener;
import com.bravevel.edsplayer.music.SongListItem;
import com.bravevel.edsplayer.music.SongLoader;
import com.bravevel.edsplayer.util.Prefs;
import com.bravevel.edsplayer_dsp1.R;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioPlayFragment extends Fragment {

    private RecyclerView recyclerView;
    private SongAdapter adapter;
    private List<Song> songs;
    private List<SongListItem> items;
    private AudioPlayService playService;
    /**
     * 2 replays the current track on every advance; 0 stops a finished track at the list end;
     * toggleLoopMode only switches between 1 and 2.
     */
    private int loopMode;
    private BroadcastReceiver progressReceiver;
    private BroadcastReceiver eventReceiver;
    /**
     * Index into items; playIndex skips a request for this index unless it is forced.
     */
    private int currentIndex = 0;
    /**
     * Permutation of item indexes with the current song first; shuffleCursor is the position in
     * it.
     */
    private List<Integer> shuffleOrder;
    private int shuffleCursor = 0;
    private boolean playing = false;
    private boolean shuffle = false;
    private PlaybackControl playbackControl;
    /**
     * Set on init so that the first advance reloads the saved track instead of moving; while set,
     * play commands also carry abandon_audio_focus.
     */
    private boolean reloadCurrent;

    public AudioPlayFragment() {
    }

    private Intent buildPlayIntent(Song song) {
        Intent intent = new Intent();
        intent.putExtra("path", song.getPath());
        intent.putExtra("title", song.getTitle());
        intent.putExtra("artist", song.getArtist());
        intent.putExtra("albumId", song.getAlbumId());
        intent.putExtra("duration", song.getDuration());
        intent.putExtra("current", 0);
        return intent;
    }

    /**
     * Does nothing on an empty list, leaving currentIndex unchanged; otherwise index must be below
     * items.size().
     */
    private void playIndex(int index, boolean play, boolean shouldUpdateShuffle, boolean force) {
        if (!force && index == currentIndex) {
            return;
        }
        if (items.size() > 0) {
            Song song = items.get(index).getSong();
            // Puts the chosen song first in a new shuffle, so the cursor restarts at 0.
            if (shouldUpdateShuffle) {

                reshuffle(items, index);
                shuffleCursor = 0;
            }
            Intent intent = buildPlayIntent(song);
            intent.putExtra("action", "play");
            intent.putExtra("playNow", play);
            if (reloadCurrent) {
                intent.putExtra("abandon_audio_focus", true);
            }
            playService.handleCommand(intent);

            playbackControl.setTitle(song.getTitle());
            playbackControl.setArtist(song.getSubtitle());

            String path = song.getPath();
            MediaFormat mediaFormat = null;
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only track 0's format is read. Missing keys, or a file that gives no track, fall back
            // to 320000 bps, 44100 Hz and 2 channels.
            mediaFormat = mediaExtractor.getTrackCount() > 0 ? mediaExtractor.getTrackFormat(0) : new MediaFormat();
            mediaExtractor.release();

            int bitrate;
            int samprate;
            int channel;

            if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                bitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
            } else {
                bitrate = 320000;
            }
            if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                samprate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } else {
                samprate = 44100;
            }
            if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channel = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else {
                channel = 2;
            }
            playbackControl.setAudioFormat(bitrate, samprate, channel);

            // The index changes only after the command is sent, and is then saved with the other
            // prefs.
            currentIndex = index;
            savePrefs();
        }
    }

    /**
     * Rebuilds the identity list only when the size has changed; otherwise it reshuffles the
     * existing permutation.
     */
    private void reshuffle(List<?> origin, int currentIndex) {
        if (shuffleOrder.size() != origin.size()) {
            shuffleOrder.clear();
            for (int i = 0; i < origin.size(); i++) {

                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder);
        // swap current play at position zero
        for (int i = 0; i < shuffleOrder.size(); i++) {
            // The Integer unboxes against the int, so this compares values.
            if (shuffleOrder.get(i) == currentIndex) {
                Collections.swap(shuffleOrder, i, 0);
                break;
            }
        }
    }

    private void advance(boolean next, boolean isButtonPress) {
        // The first advance after init replays the saved track whatever its direction, then clears
        // the flag.
        if (reloadCurrent) {
            playIndex(currentIndex, playing, false, true);
            reloadCurrent = false;
        } else if (loopMode == 2) {
            playIndex(currentIndex, playing, false, true);
        } else {
            // Stays 0 on an empty list, where playIndex then does nothing.
            int toIndex = 0;
            if (shuffle && shuffleOrder.size() > 0) {
                int size = shuffleOrder.size();
                if (next) {
                    // With 5 entries, cursor 4 moves to 0 on next, and cursor 0 moves to (0-1+5)%5
                    // = 4 on previous.
                    shuffleCursor = (shuffleCursor + 1) % size;
                    toIndex = shuffleOrder.get(shuffleCursor);
                } else {
                    shuffleCursor = (shuffleCursor - 1 + size) % size;
                    toIndex = shuffleOrder.get(shuffleCursor);
                }
            } else if (items.size() > 0) {
                int size = items.size();
                if (next) {
                    // Wraps the same way in list order: index 4 of 5 goes to 0.
                    toIndex=(currentIndex + 1) % size;
                } else {
                    toIndex=(currentIndex - 1 + size) % size;
                }
            }
            // A finished track that leads to index 0 (in shuffle, back to cursor 0) in loop mode 0
            // loads that track without playing it, so playback stops at the list end. Every other
            // move keeps the playing state, reshuffles with the new song first and resets the cursor.
            if ((shuffle ? shuffleCursor : toIndex)==0&&next&&!isButtonPress&&loopMode==0){
                playIndex(toIndex, false, shuffle, true);
            }else {
                playIndex(toIndex, playing, true, true);
            }

        }

    }

    /**
     * Order matters: songs load before prefs so that the saved index can be checked against the
     * list size, and shuffleOrder exists before any reshuffle. Without storage permission the list
     * stays empty.
     */
    private void initPlayList() {
        Log.i("AudioPlayFragment", "initPlayList");
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            loadSongs();
        } else {
            Log.i("AudioPlayFragment", "无访问内部存储权限");
        }
        loadPrefs();
        shuffleOrder = new ArrayList<>();
        if (shuffle && items.size() > 0) {
            reshuffle(items, currentIndex);
        }
        reloadCurrent = true;
        registerReceivers();
    }

    private void registerReceivers() {
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra("event");
                if (event != null) {
                    Log.i("AudioPlayFragment", "onReceive: " + event);
                    switch (event) {
                        case "play_event":
                            // A missing flag counts as not playing.
                            boolean isplaying = intent.getBooleanExtra("playNow", false);
                            adapter.setSelectedPosition(currentIndex);
                            recyclerView.scrollToPosition(currentIndex);
                            // Shows a 1-based number, so index 0 of 12 songs reads as 1 of 12.
                            playbackControl.setTrackIndex(currentIndex + 1, items.size());
                            if (isplaying) {
                                playing = true;
                            } else {
                                playing = false;
                            }
                            playbackControl.setPlaying(playing);
                            break;
                        case "pause_event":
                            playing = false;
                            playbackControl.setPlaying(playing);
                            break;
                        case "replay_event":
                            playing = true;
                            playbackControl.setPlaying(playing);
                            break;
                        case "change_loop_event":
                            // A missing value defaults to mode 1.
                            loopMode = intent.getIntExtra("loop_way", 1);
                            savePrefs();
                            break;
                        case "list_order_event":
                            // The flag stored under "list_is_order" becomes the shuffle flag; a
                            // missing extra turns shuffle on.
                            shuffle = intent.getBooleanExtra("list_is_order", true);
                            if (shuffle && items.size() > 0) {
                                reshuffle(items, currentIndex);
                                shuffleCursor = 0;
                            }
                            savePrefs();
                            break;
                        case "next_event":
                            // Button presses pass true, so loop mode 0 never stops playback on
                            // them.
                            advance(true, true);
                            break;
                        case "previous_event":
                            advance(false, true);
                            break;
                        case "finished":
                            // A track that ends naturally is the only case that may stop at the
                            // list end in loop mode 0.
                            advance(true, false);
                            break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("AUDIO_PLAYER_EVENT"));
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateProgress(intent.getExtras());
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, new IntentFilter("AUDIO_PLAYER_PLAYING"));
    }

    /**
     * Called from onDestroyView, pairing with the registration made while the view was created.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
    }

    private void savePrefs() {
        Prefs.put(getActivity(), "player_data", "loop_way", loopMode);
        Prefs.put(getActivity(), "player_data", "list_is_order", shuffle);
        Prefs.put(getActivity(), "player_data", "last_play", currentIndex);
    }

    private void loadPrefs() {
        // The casts need the stored values to be an int, a boolean and an int.
        loopMode = (int) Prefs.get(getActivity(), "player_data", "loop_way", 0);
        shuffle = (boolean) Prefs.get(getActivity(), "player_data", "list_is_order", false);
        int lastPlay = (int) Prefs.get(getActivity(), "player_data", "last_play", 0);
        // 0 - (n-1)
        if (lastPlay < adapter.getItemCount()) {
            currentIndex = lastPlay;
        }
        playbackControl.setLoopMode(loopMode);
        playbackControl.setShuffle(shuffle);
    }


    /**
     * The adapter must exist before initPlayList, since loadSongs and loadPrefs both use it.
     */
    private void initViews(View view) {
        items = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_audio_play);
        adapter = new SongAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_playlist_divider));
        recyclerView.addItemDecoration(divider);

        adapter.setOnItemClickListener(itemClickListener);
        initPlayList();
    }

    /**
     * Each character with a pinyin reading is replaced by its first reading, so a character with
     * several readings always sorts by the first one; other characters are kept as they are.
     */
    private static String toPinyin(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null) {
                sb.append(pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Converts milliseconds to whole seconds after clamping: duration 215500 with current 216000
     * gives 215 of 215. Missing extras give 0 of 0.
     */
    private void updateProgress(Bundle bundle) {
        int duration = bundle.getInt("duration", 0);
        int current = bundle.getInt("current", 0);
        current = Math.min(current, duration);
        int total = duration / 1000;
        int sec = current / 1000;
        playbackControl.setProgress(sec, total);
    }

    /**
     * Only sends the command; this fragment moves its own index in advance, when a next_event or
     * previous_event broadcast arrives.
     */
    public void next() {
        Intent intent = new Intent();
        intent.putExtra("action", "next");
        playService.handleCommand(intent);
    }

    public void previous() {
        Intent intent = new Intent();
        intent.putExtra("action", "previous");
        playService.handleCommand(intent);
    }

    ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // A click always forces playback and reshuffles with the clicked song first.
            playIndex(position, true, true, true);
        }
    };

    /**
     * Flips and shows the flag at once without reshuffling or saving it; that happens when
     * list_order_event arrives or on the next playIndex.
     */
    public void toggleShuffle() {

        Intent intent = new Intent();
        intent.putExtra("action", "list_shuffle");
        shuffle = !shuffle;
        intent.putExtra("list_is_order", shuffle);
        playService.handleCommand(intent);
        playbackControl.setShuffle(shuffle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_play, container, false);
        initViews(view);
        return view;
    }

    public void loadSongs() {
        Comparator<Song> comparator = new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {
                // Compares the pinyin forms of both titles, ignoring case.
                return toPinyin(o1.getTitle()).compareToIgnoreCase(toPinyin(o2.getTitle()));
            }
        };
        songs = SongLoader.querySongs(getActivity(), comparator);
        int i = 0;
        for (Song song : songs) {
            SongListItem listItem = new SongListItem(song);
            String pinyin = toPinyin(song.getTitle()).toUpperCase();
            // An empty title gets initial code -1 and an empty initial; otherwise both come from
            // the first uppercase pinyin character.
            listItem.setInitialCode(pinyin.length() > 0 ? pinyin.charAt(0) : -1);
            listItem.setInitial(pinyin.length() > 0 ? "" + pinyin.charAt(0) : "");
            Log.i("AudioPlayFragment", "list: " + listItem.getSong().getTitle());
            Log.i("AudioPlayFragment", "list: " + listItem.getSong().getSubtitle());
            // Inserting at i keeps the adapter in the comparator's sorted order.
            adapter.addItem(i, listItem);
            i++;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setPlaybackControl(PlaybackControl playbackControl) {
        this.playbackControl = playbackControl;
    }

    public void setPlayService(AudioPlayService playService) {
        this.playService = playService;
    }

    /**
     * Any mode other than 1 or 2, such as 0 from prefs, goes to 1; the new mode is saved only when
     * change_loop_event arrives or on the next playIndex.
     */
    public void toggleLoopMode() {
        Intent intent = new Intent();
        intent.putExtra("action", "loop_way");
        if (loopMode == 1) {
            loopMode = 2;
        } else if (loopMode == 2) {
            loopMode = 1;
        } else {
            loopMode = 1;
        }
        intent.putExtra("loop_way", loopMode);
        playService.handleCommand(intent);
        playbackControl.setLoopMode(loopMode);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void playOrPause() {

        if (currentIndex >= 0) {
            Intent intent = new Intent();
            // The playing flag is not changed here; it follows the pause_event or replay_event
            // that comes back.
            if (playing) {
                intent.putExtra("action", "pause");
                intent.putExtra("abandon_audio_focus", true);
            } else {
                intent.putExtra("action", "replay");
            }
            playService.handleCommand(intent);
        }
    }

    @Override
    public void onDetach() {
        // Receivers were already unregistered in onDestroyView, which runs before detach.
        playbackControl = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        unregisterReceivers();
        super.onDestroyView();
    }
}
