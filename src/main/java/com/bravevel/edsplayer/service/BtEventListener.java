package com.bravevel.edsplayer.service;

/**
 * Events that BTService raises on the main thread while it finds, connects to and talks with the
 * amplifier.
 */
public interface BtEventListener {
	/** A connect has started. */
	void onConnecting();

	/** The device passed the custom-id check. */
	void onConnected();

	/** The link is gone: a timeout, a failed check or a lost connection. */
	void onDisconnected();

	/** The service has stopped talking to the device and closed the link. */
	void onConnectFailed();

	/** The LE scan saw a device with this address. */
	void onBTScanUpdate(String address);

	/** The LE scan ran out of time. */
	void onBTScanOver();

	/** A register read has started. */
	void onReloading();

	/** Every register marked for reading has been read. */
	void onReloadSuccess();

	/** The device saved a preset. */
	void onReloadFail();

	/** Percent of the registers read or written so far. */
	void onConnectProgress(int progress);

	/** A write of every pending register has started. */
	void onDSPDownloading();

	/** Every pending register has been written. */
	void onDSPDownloadSuccess();

	/** A preset selection has been queued. */
	void onCallModeSetting();

	/** The device selected the preset. */
	void onCallModeSuccess();

	/** The device locked a preset. */
	void onCallModeFail();

	/** The name of a preset as the device reported it. */
	void onDataReceived(char[] data);

	/** The track number and the number of tracks on the stick. */
	void onTrackNumberUpdate(int trackNumber, int trackCount);

	void onPlayTimeUpdate(int minutes, int seconds);

	void onTotalTimeUpdate(int minutes, int seconds);

	/** The DSP mode (1..6) and the input source (1..4). */
	void onModeUpdate(int dspMode, int inputVal);

	/** The repeat flag (0 or 8) and the track's format code. */
	void onPlayModeUpdate(int repeatMode, int trackForm);

	/** The cluster of the track playing. */
	void onTrackClusterUpdate(int trackId);

	/** The folder at this index got its first track during a scan. */
	void onFolderUpdate(int index);

	/** The track at this index has been read during a scan. */
	void onTrackUpdate(int index);

	/** The folder scan is over. */
	void onMusicPlayerReloadOver();

	/** The name of the folder playing has been read. */
	void onMusicPlayerFolderID3Update();

	/** The name of the track playing has been read. */
	void onMusicPlayerTrackID3Update();

	/** The device's music volume, 0..100. */
	void onVolumeUpdate(int volume);
}
