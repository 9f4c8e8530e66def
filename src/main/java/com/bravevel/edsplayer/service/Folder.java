package com.bravevel.edsplayer.service;

/**
 * A folder of the USB stick. Its tracks are a run of the track list: firstTrackIndex is the
 * position of its first track there and trackCount the length of the run.
 */
public class Folder extends UsbEntry {
	private int firstTrackIndex;
	private int trackCount;
	private boolean hasTracks;

	public int getFirstTrackIndex() {
		return firstTrackIndex;
	}

	public void setFirstTrackIndex(int firstTrackIndex) {
		this.firstTrackIndex = firstTrackIndex;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public void setHasTracks(boolean hasTracks) {
		this.hasTracks = hasTracks;
	}
}
