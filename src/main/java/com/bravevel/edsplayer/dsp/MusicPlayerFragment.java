/*
 * Drives a music player screen for two playback paths. The USB path is fed by setters from outside
 * and sends user actions to a PlaybackListener as numbered commands. The Bluetooth path (mode 1)
 * is backed by a child AudioPlayFragment that reports back through audioListener. The field `mode`
 * picks the path: setMode and refresh go through switchPlayList, which highlights a tab, shows one
 * child fragment and then calls updateTextCover to swap between player content and a text overlay.
 * Most USB setters do nothing unless mode is 4, and most audio callbacks do nothing unless mode is
 * 1. onCreateView must run before any method that touches views or child fragments, and a listener
 * must be set before user input arrives.
 */
package com.bravevel.edsplayer.dsp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.edsplayer.bluetooth.VolumeListener;
import com.bravevel.edsplayer.bluetooth.VolumeRamp;
import com.bravevel.edsplayer.constants.MusicCommands;
import com.bravevel.edsplayer.constants.TabSources;
import com.bravevel.edsplayer.music.AudioPlayService;
import com.bravevel.edsplayer_dsp1.R;

public class MusicPlayerFragment extends Fragment {
	private static final String TAG = "MusicPlayerFragment";

	private UsbPlayFragment usbFragment;
	private AudioPlayFragment audioFragment;

	private TextView[] tabViews;
	private TextView trackNowText;
	private TextView trackAllText;
	private TextView id3Text;
	private TextView folderText;
	private TextView trackFormText;
	private TextView minutesText;
	private TextView secondsText;
	private TextView totalMinutesText;
	private TextView totalSecondsText;

	private ProgressBar progressBar;

	private Button prevButton;
	private Button nextButton;
	private ToggleButton playPauseButton;
	private Button repeatButton;
	private ToggleButton shuffleButton;

	private LinearLayout volLayout;
	private TextView volText;
	private Button volSubButton;
	private Button volAddButton;

	private LinearLayout coverLayout;
	private TextView coverText;

	/**
	 * Only the value 1 is tested here: it lets a refresh request from the USB list reach
	 * playerListener.
	 */
	private int listState = 0;
	private PlaybackListener playerListener;

	private int minutes;
	private int seconds;
	private int totalMinutes;
	private int totalSeconds;

	/**
	 * Both are in seconds. duration is the progress bar maximum, and progress is pushed to the bar
	 * only while it does not exceed duration.
	 */
	private int progress;
	private int duration;
	/**
	 * addVol and decreaseVolume keep this within 0..100. setVolume stores the caller's value as
	 * given.
	 */
	private int volume = 0;

	/**
	 * Per-source caches that switchPlayList writes back into the shared text views when the user
	 * changes source.
	 */
	private int usbTrackNow;
	private int usbTrackAll;
	private String usbId3;
	private String usbFolder;

	private int btTrackNow;
	private int btTrackAll;
	private String btId3;
	private String btFolder;

	/**
	 * Updated by setPlaying in every mode, so switching to mode 1 can restore the play toggle.
	 */
	private boolean playing;

	/**
	 * Last loop mode received in mode 1. The value 2 selects the single-track repeat icons.
	 */
	private int loopMode;

	/**
	 * Current pair of repeat drawables. The touch listener shows the press image on down and the
	 * normal image on up.
	 */
	private int repeatNormalRes;
	private int repeatPressRes;

	/**
	 * Runs from 0 to 100 while a volume button is held, and reports each step through
	 * volumeListener.
	 */
	private VolumeRamp volumeController;

	/**
	 * Starts at 0, so calling setTrackForm(0) before any other value is skipped as unchanged.
	 */
	private int trackFormId;

	// source ids: 1 bluetooth, 2 input level high, 3 input level low, 4 usb
	private int mode = 1;
	/**
	 * Controls whether tab clicks are reported, and whether USB mode shows the disconnected
	 * overlay.
	 */
	private boolean connected = false;
	/**
	 * Defaults to true, so USB mode shows player content until it is told there is no media.
	 */
	private boolean hasMedia = true;

	public MusicPlayerFragment() {

	}

	/**
	 * Toggles only when the audio fragment reports that it is playing, so a repeated call does not
	 * resume playback. It acts on the audio fragment whatever the current mode is.
	 */
	public void pause() {
		if (audioFragment.isPlaying()) {
			audioFragment.playOrPause();
		}
	}

	/**
	 * Mirror of pause: toggles only when the audio fragment is stopped.
	 */
	public void play() {
		if (!audioFragment.isPlaying()) {
			audioFragment.playOrPause();
		}
	}

	public int getListState() {
		return listState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_music_player, container, false);
		initViews(rootView);
		return rootView;
	}

	/**
	 * Steps up by one and caps at 100. At 100 the value stays 100, but the listener is still
	 * called. Neither the label nor the ramp is updated here.
	 */
	public void addVol() {
		volume++;
		if (volume >= 100) {
			volume = 100;
		}
		Log.i(TAG, "addVol: " + volume);
		playerListener.onMusicVolumeChanged(volume);
	}

	public void setUsbTrackInfo(int trackNow, int trackAll, String fileName) {
		usbFragment.setTrackInfo(trackNow, trackAll, fileName);
	}

	/**
	 * Stores the state for the refresh check in usbListener before passing it to the USB list.
	 */
	public void setListState(int state, String title) {
		this.listState = state;
		usbFragment.setListState(state, title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setPlaybackListener(PlaybackListener listener) {
		this.playerListener = listener;
	}

	/**
	 * Relies on audioFragment, which initViews creates, so it may only be called after
	 * onCreateView.
	 */
	public void setAudioService(AudioPlayService playService) {
		audioFragment.setPlayService(playService);
	}

	/**
	 * Re-runs the overlay logic because in USB mode the connection state decides which cover is
	 * shown.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
		updateTextCover();
	}

	public void clearUsbFileList() {
		usbFragment.clearFileList();
	}

	public void clearUsbFolderList() {
		usbFragment.clearFolderList();
	}

	/**
	 * Reapplies the tab, child fragment and overlay for the current mode without changing it.
	 */
	public void refresh() {
		switchPlayList();
	}

	private void initViews(View rootView) {
		usbFragment = new UsbPlayFragment();
		usbFragment.setListener(usbListener);

		audioFragment = new AudioPlayFragment();
		audioFragment.setPlaybackControl(audioListener);

		// Both children are added before any show or hide, so switchPlayList can toggle between
		// them later.
		getChildFragmentManager().beginTransaction().add(R.id.layout_usb_play, usbFragment).add(R.id.layout_audio_play, audioFragment).commit();

		// Slots are placed by indexOfTab, so the array follows the order of TabSources.sources
		// rather than the layout. Sources 1, 2 and 4 are bound here.
		tabViews = new TextView[TabSources.sources.length];
		tabViews[indexOfTab(4)] = (TextView) rootView.findViewById(R.id.tv_tab_usb);
		tabViews[indexOfTab(1)] = (TextView) rootView.findViewById(R.id.tv_tab_bt);
		tabViews[indexOfTab(2)] = (TextView) rootView.findViewById(R.id.tv_tab_level_h);
		for (int i = 0; i < TabSources.sources.length; i++) {
			tabViews[i].setOnClickListener(clickListener);
		}

		trackNowText = (TextView) rootView.findViewById(R.id.tv_track_now);
		trackAllText = (TextView) rootView.findViewById(R.id.tv_track_all);
		id3Text = (TextView) rootView.findViewById(R.id.tv_id3);
		folderText = (TextView) rootView.findViewById(R.id.tv_folder);
		trackFormText = (TextView) rootView.findViewById(R.id.tv_track_form);

		minutesText = (TextView) rootView.findViewById(R.id.tv_time_min);
		secondsText = (TextView) rootView.findViewById(R.id.tv_time_sec);
		totalMinutesText = (TextView) rootView.findViewById(R.id.tv_time_total_min);
		totalSecondsText = (TextView) rootView.findViewById(R.id.tv_time_total_sec);

		progressBar = (ProgressBar) rootView.findViewById(R.id.music_progressbar);

		prevButton = (Button) rootView.findViewById(R.id.btn_prev);
		prevButton.setOnClickListener(clickListener);
		nextButton = (Button) rootView.findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		playPauseButton = (ToggleButton) rootView.findViewById(R.id.btn_play_pause);
		playPauseButton.setOnClickListener(clickListener);
		repeatButton = (Button) rootView.findViewById(R.id.btn_repeat);
		repeatButton.setOnTouchListener(touchListener);
		shuffleButton = (ToggleButton) rootView.findViewById(R.id.btn_shuffle);
		shuffleButton.setOnClickListener(clickListener);

		// Repeat-all icons are shown until a repeat or loop mode update arrives.
		repeatNormalRes = R.drawable.btn_repeat_all_normal;
		repeatPressRes = R.drawable.btn_repeat_all_press;
		repeatButton.setBackgroundResource(repeatNormalRes);

		volLayout = (LinearLayout) rootView.findViewById(R.id.layout_vol);
		volText = (TextView) rootView.findViewById(R.id.tv_music_vol);
		// The label is the music_vol string followed by the number, so a volume of 0 appends "0".
		volText.setText(getResources().getString(R.string.music_vol) + String.format("%d", volume));

		volSubButton = (Button) rootView.findViewById(R.id.btn_vol_sub);
		volSubButton.setOnTouchListener(touchListener);
		volAddButton = (Button) rootView.findViewById(R.id.btn_vol_add);
		volAddButton.setOnTouchListener(touchListener);

		// The range 0..100 matches the clamps in addVol and decreaseVolume.
		volumeController = new VolumeRamp(0, 100);
		volumeController.setCallback(volumeListener);

		coverText = (TextView) rootView.findViewById(R.id.tv_input_cover);
		coverLayout = (LinearLayout) rootView.findViewById(R.id.layout_musicplayer_all);

		// Syncs the new views to the default mode 1.
		switchPlayList();
	}

	/**
	 * Used by the Bluetooth path. Any loop mode other than 2 falls back to repeat-all, and the new
	 * normal image is applied at once.
	 */
	private void updateRepeatIcon(int loopMode) {
		// loop mode 2 repeats a single track
		if (loopMode == 2) {
			repeatNormalRes = R.drawable.btn_repeat_1_normal;
			repeatPressRes = R.drawable.btn_repeat_1_press;
		} else {
			repeatNormalRes = R.drawable.btn_repeat_all_normal;
			repeatPressRes = R.drawable.btn_repeat_all_press;
		}
		repeatButton.setBackgroundResource(repeatNormalRes);
	}

	/**
	 * Modes 4 and 1 restore their cached track info and show their own child fragment while hiding
	 * the other. Modes 2 and 3 change only the tab and the overlay, so fragment visibility stays
	 * as it was. commitAllowingStateLoss lets this run even after the host has saved its state.
	 */
	private void switchPlayList() {
		Log.i(TAG, "switchPlayList: " + mode);
		selectTab(indexOfTab(mode));
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		if (mode == 4) {
			trackNowText.setText(String.format("%d", usbTrackNow));
			trackAllText.setText(String.format("%d", usbTrackAll));
			if (usbId3 != null) {
				id3Text.setText(usbId3);
			}
			if (usbFolder != null) {
				folderText.setText(usbFolder);
			}
			transaction.show(usbFragment).hide(audioFragment).commitAllowingStateLoss();
		} else if (mode == 1) {
			trackNowText.setText(String.format("%d", btTrackNow));
			trackAllText.setText(String.format("%d", btTrackAll));
			if (btId3 != null) {
				id3Text.setText(btId3);
			}
			if (btFolder != null) {
				folderText.setText(btFolder);
			}
			// Reapplies audio state gathered while another mode was active: playing is kept in
			// every mode, and loopMode holds the last value seen in mode 1.
			playPauseButton.setChecked(playing);
			updateRepeatIcon(loopMode);
			transaction.show(audioFragment).hide(usbFragment).commitAllowingStateLoss();
		}

		updateTextCover();
	}

	/**
	 * Picks between the player content (coverLayout) and the text overlay. Modes 2 and 3 leave the
	 * shuffle, volume and track form views as the previous mode set them.
	 */
	private void updateTextCover() {
		Log.i(TAG, "updateTextCover: " + mode);
		if (mode == 4) {
			// Each time this branch runs, the USB lists and track fields are wiped. That includes
			// values just restored by switchPlayList, and it also happens after setConnected or a
			// change in hasMedia.
			refreshUsbFragment();
			clearTrackInfo();

			// A lost connection takes precedence over having no media.
			if (!connected) {
				coverLayout.setVisibility(View.INVISIBLE);
				coverText.setVisibility(View.VISIBLE);
				coverText.setText(getResources().getString(R.string.device_disconnected));
			} else if (!hasMedia) {
				coverLayout.setVisibility(View.INVISIBLE);
				coverText.setVisibility(View.VISIBLE);
				coverText.setText(getResources().getString(R.string.no_media));
			} else {
				coverLayout.setVisibility(View.VISIBLE);
				coverText.setVisibility(View.INVISIBLE);
				coverText.setText("");
			}

			// USB mode hides shuffle and shows volume and track form. Mode 1 reverses this, and
			// uses GONE so the hidden rows free their layout space.
			shuffleButton.setVisibility(View.INVISIBLE);
			volLayout.setVisibility(View.VISIBLE);
			trackFormText.setVisibility(View.VISIBLE);
		} else if (mode == 1) {
			coverLayout.setVisibility(View.VISIBLE);
			coverText.setVisibility(View.INVISIBLE);
			shuffleButton.setVisibility(View.VISIBLE);
			volLayout.setVisibility(View.GONE);
			trackFormText.setVisibility(View.GONE);
		} else if (mode == 2) {
			coverLayout.setVisibility(View.INVISIBLE);
			coverText.setVisibility(View.VISIBLE);
			coverText.setText(getResources().getString(R.string.input_level_h));
		} else if (mode == 3) {
			coverLayout.setVisibility(View.INVISIBLE);
			coverText.setVisibility(View.VISIBLE);
			coverText.setText(getResources().getString(R.string.input_level_l));
		}
	}

	private void refreshUsbFragment() {
		usbFragment.clearFileList();
		usbFragment.clearFolderList();
	}

	/**
	 * Resets only what is displayed. Cached fields such as usbTrackNow, minutes and duration keep
	 * their values.
	 */
	private void clearTrackInfo() {
		trackNowText.setText("");
		trackAllText.setText("");
		folderText.setText("");
		id3Text.setText("");
		minutesText.setText("00:");
		secondsText.setText("00");
		totalMinutesText.setText("00:");
		totalSecondsText.setText("00");
		progressBar.setProgress(0);
		usbFragment.setTitle("");
	}

	public void setUsbInfo(int index, String folderName) {
		usbFragment.setInfo(index, folderName);
	}

	public void setUsbTitle(String title) {
		usbFragment.setTitle(title);
	}

	/**
	 * Steps down by one with a floor of 0. The listener is notified even when the value is already
	 * 0.
	 */
	public void decreaseVolume() {
		volume--;
		if (volume < 0) {
			volume = 0;
		}
		Log.i(TAG, "subVol: " + volume);
		playerListener.onMusicVolumeChanged(volume);
	}

	/**
	 * Ignored unless mode is 4. The counts are cached so switchPlayList can show them again.
	 */
	public void setTrackCounts(int trackNow, int trackAll) {
		if (mode == 4) {
			this.usbTrackNow = trackNow;
			this.usbTrackAll = trackAll;

			this.trackNowText.setText(String.format("%d", trackNow));
			this.trackAllText.setText(String.format("%d", trackAll));
		}
	}

	public void setId3(String id3) {
		if (mode == 4) {
			this.usbId3 = id3;
			this.id3Text.setText(id3);
		}
	}

	public void setFolderName(String folderName) {
		if (mode == 4) {
			this.usbFolder = folderName;
			this.folderText.setText(folderName);
		}
	}

	/**
	 * R.array.track_form and MusicCommands.trackForms are read as parallel arrays: if
	 * trackForms[1] equals the id, forms[1] is shown, and an id with no match blanks the text. A
	 * repeated id is skipped. The loop is bounded by forms.length.
	 */
	public void setTrackForm(int trackForm) {
		if (mode == 4 && trackForm != trackFormId) {
			this.trackFormId = trackForm;
			String[] forms = getResources().getStringArray(R.array.track_form);
			for (int i = 0; i < forms.length; i++) {
				if (trackFormId == MusicCommands.trackForms[i]) {
					trackFormText.setText(forms[i]);
					return;
				}
			}
			trackFormText.setText("");
		}
	}

	/**
	 * Call this before setSeconds, because setSeconds computes progress from the stored minutes.
	 */
	public void setMinutes(int minutes) {
		if (mode == 4) {
			this.minutes = minutes;
			this.minutesText.setText(String.format("%02d:", minutes));
		}
	}

	@Override
	public void onDetach() {
		playerListener = null;
		super.onDetach();
	}

	/**
	 * For example, minutes 3 and seconds 25 give progress 205. The bar moves only if that is
	 * within the duration from setTotalSeconds.
	 */
	public void setSeconds(int seconds) {
		if (mode == 4) {
			this.seconds = seconds;
			this.secondsText.setText(String.format("%02d", seconds));
			this.progress = this.minutes * 60 + this.seconds;

			if (progress <= duration) {
				progressBar.setProgress(progress);
			}
		}
	}

	/**
	 * Call this before setTotalSeconds, which computes duration from the stored total minutes.
	 */
	public void setTotalMinutes(int totalMinutes) {
		if (mode == 4) {
			this.totalMinutes = totalMinutes;
			this.totalMinutesText.setText(String.format("%02d:", totalMinutes));
		}
	}

	public void setTotalSeconds(int totalSeconds) {
		if (mode == 4) {
			this.totalSeconds = totalSeconds;
			this.totalSecondsText.setText(String.format("%02d", totalSeconds));

			// For example, 4 minutes and 10 seconds give a duration of 250, which becomes the bar
			// maximum.
			this.duration = this.totalMinutes * 60 + this.totalSeconds;
			progressBar.setMax(duration);
		}
	}

	/**
	 * State 2 checks the play toggle and state 3 unchecks it. Any other value leaves the toggle
	 * unchanged.
	 */
	public void setPlayState(int state) {
		if (mode == 4) {
			if (state == 2) {
				this.playPauseButton.setChecked(true);
			} else if (state == 3) {
				this.playPauseButton.setChecked(false);
			}
		}
	}

	/**
	 * Repeat mode 0 maps to repeat-all and 8 to single-track. Other values keep the previous pair,
	 * which is still reapplied.
	 */
	public void setRepeatMode(int repeatMode) {
		if (mode == 4) {
			setRepeatIcon(repeatMode);
			repeatButton.setBackgroundResource(repeatNormalRes);
		}
	}

	public void setUsbPosition(int position) {
		usbFragment.setPosition(position);
	}

	public void scrollUsbListTo(int row) {
		usbFragment.scrollToRow(row);
	}

	public void loadSongs() {
		audioFragment.loadSongs();
	}

	/**
	 * This is the only path that refreshes the label. Unlike addVol and decreaseVolume, it does
	 * not call playerListener, and it also passes the value to the ramp.
	 */
	public void setVolume(int volume) {
		this.volume = volume;
		volumeController.setVolume(volume);
		volText.setText(getResources().getString(R.string.music_vol) + String.format("%d", volume));
	}

	private void setRepeatIcon(int repeatMode) {
		switch (repeatMode) {
			case 0:
				repeatNormalRes = R.drawable.btn_repeat_all_normal;
				repeatPressRes = R.drawable.btn_repeat_all_press;
				break;

			case 8:
				repeatNormalRes = R.drawable.btn_repeat_1_normal;
				repeatPressRes = R.drawable.btn_repeat_1_press;
				break;

			default:
				break;
		}
	}

	/**
	 * A source not found in TabSources.sources falls back to index 0, the first tab.
	 */
	private int indexOfTab(int source) {
		for (int i = 0; i < TabSources.sources.length; i++) {
			if (source == TabSources.sources[i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Clears every tab first, so exactly one tab ends up selected.
	 */
	private void selectTab(int index) {
		for (int i = 0; i < TabSources.sources.length; i++) {
			tabViews[i].setSelected(false);
		}
		tabViews[index].setSelected(true);
	}

	/**
	 * Setting the same mode again does nothing. Use refresh to redraw without a change.
	 */
	public void setMode(int mode) {
		if (mode != this.mode) {
			this.mode = mode;
			switchPlayList();
		}
	}

	/**
	 * Redraws only when the value actually changes.
	 */
	public void setHasMedia(boolean hasMedia) {
		if (this.hasMedia != hasMedia) {
			this.hasMedia = hasMedia;
			updateTextCover();
		}
	}

	/**
	 * Returns false so each event still goes on to the view's own handling. The repeat action
	 * fires on release rather than on press. Holding minus starts the ramp with 1, holding plus
	 * starts it with 0, and release or cancel stops it, so a lost touch does not leave it running.
	 */
	private android.view.View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v == repeatButton) {
					repeatButton.setBackgroundResource(repeatPressRes);
				} else if (v == volSubButton || v == volAddButton) {
					if (v == volSubButton) {
						volumeController.start(1);
					} else if (v == volAddButton) {
						volumeController.start(0);
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (v == repeatButton) {
					repeatButton.setBackgroundResource(repeatNormalRes);
					if (mode == 4) {
						// USB command 5 changes the repeat mode
						playerListener.onUsbCommand(5);
					} else if (mode == 1) {
						audioFragment.toggleLoopMode();
					}
				} else if (v == volSubButton || v == volAddButton) {
					volumeController.stop();
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (v == volSubButton || v == volAddButton) {
					volumeController.stop();
				}
			}
			return false;
		}
	};

	/**
	 * Tab clicks are only reported while connected. The mode itself changes later, through
	 * setMode. By the time onClick runs, the ToggleButton has already flipped, so a checked play
	 * toggle means the user asked to play (USB command 0).
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (connected) {
				for (int i = 0; i < TabSources.sources.length; i++) {
					if (v == tabViews[i]) {
						playerListener.onSourceSelected(TabSources.sources[i]);
					}
				}
			}

			if (mode == 4) {
				// USB commands: 0 play, 1 pause, 3 previous, 4 next
				if (v == playPauseButton) {
					if (playPauseButton.isChecked()) {
						playerListener.onUsbCommand(0);
					} else {
						playerListener.onUsbCommand(1);
					}
				} else if (v == prevButton) {
					playerListener.onUsbCommand(3);
				} else if (v == nextButton) {
					playerListener.onUsbCommand(4);
				}
			} else if (mode == 1) {
				if (v == playPauseButton) {
					audioFragment.playOrPause();
				} else if (v == prevButton) {
					audioFragment.previous();
				} else if (v == nextButton) {
					audioFragment.next();
				} else if (v == shuffleButton) {
					audioFragment.toggleShuffle();
				}
			}
		}
	};

	/**
	 * Reports only values that differ from the stored volume, which drops ramp steps that repeat
	 * the last value.
	 */
	private VolumeListener volumeListener = new VolumeListener() {

		@Override
		public void onVolumeChanged(int volume) {
			if (volume != MusicPlayerFragment.this.volume) {
				MusicPlayerFragment.this.volume = volume;
				playerListener.onMusicVolumeChanged(MusicPlayerFragment.this.volume);
			}
		}
	};

	/**
	 * Forwards USB list actions to playerListener. A refresh goes through only when listState is
	 * 1.
	 */
	UsbPlayListener usbListener = new UsbPlayListener() {
		@Override
		public void onRefresh() {
			if (listState == 1) {
				playerListener.onUsbRefresh();
			}
		}

		@Override
		public void onItemSelected(int position) {
			playerListener.onUsbItemSelected(position);
		}

		@Override
		public void onBack() {
			playerListener.onUsbBack();
		}

		@Override
		public void onItemOpened(int position) {
			playerListener.onUsbItemOpened(position);
		}

	};

	/**
	 * setPlaying applies in every mode. The other callbacks act only in mode 1, so Bluetooth
	 * updates do not overwrite the USB display.
	 */
	PlaybackControl audioListener = new PlaybackControl() {
		@Override
		public void setPlaying(boolean playState) {
			playing = playState;
			playPauseButton.setChecked(playing);
		}

		@Override
		public void setTitle(String id3) {
			if (mode == 1) {
				MusicPlayerFragment.this.btId3 = id3;
				id3Text.setText(id3);
			}
		}

		@Override
		public void setArtist(String folderName) {
			if (mode == 1) {
				MusicPlayerFragment.this.btFolder = folderName;
				folderText.setText(folderName);
			}
		}

		@Override
		public void setShuffle(boolean shuffleState) {
			if (mode == 1) {
				if (shuffleState) {
					shuffleButton.setChecked(true);
				} else {
					shuffleButton.setChecked(false);
				}
			}
		}

		@Override
		public void setProgress(int currentPos, int duration) {
			if (mode == 1) {
				minutes = currentPos / 60;
				seconds = currentPos % 60;
				minutesText.setText(String.format("%02d:", minutes));
				secondsText.setText(String.format("%02d", seconds));

				totalMinutes = duration / 60;
				totalSeconds = duration % 60;
				totalMinutesText.setText(String.format("%02d:", totalMinutes));
				totalSecondsText.setText(String.format("%02d", totalSeconds));

				MusicPlayerFragment.this.duration = duration;
				progress = currentPos;

				if (progress <= MusicPlayerFragment.this.duration) {
					progressBar.setMax(MusicPlayerFragment.this.duration);
					progressBar.setProgress(progress);
				}
			}
		}

		@Override
		public void setTrackIndex(int current, int total) {
			if (mode == 1) {
				btTrackNow = current;
				btTrackAll = total;
				trackNowText.setText(String.format("%d", current));
				trackAllText.setText(String.format("%d", total));
			}
		}

		@Override
		public void setAudioFormat(int bitrate, int samprate, int channel) {
			// do nothing
		}

		@Override
		public void setLoopMode(int loopingMode) {
			// Loop changes arriving outside mode 1 are dropped, so switchPlayList restores the
			// last value seen in mode 1.
			if (mode == 1) {
				Log.i(TAG, "onAudioPlayLoopChange: " + loopingMode);
				MusicPlayerFragment.this.loopMode = loopingMode;
				updateRepeatIcon(loopMode);
			}
		}
	};
}
