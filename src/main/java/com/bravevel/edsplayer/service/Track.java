package com.bravevel.edsplayer.service;

/**
 * A track of the USB stick and the index of the folder that holds it.
 */
public class Track extends UsbEntry {
	private int folderIndex;

	public int getFolderIndex() {
		return folderIndex;
	}

	public void setFolderIndex(int folderIndex) {
		this.folderIndex = folderIndex;
	}
}
