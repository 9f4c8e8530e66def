package com.bravevel.edsplayer.service;

import java.nio.charset.StandardCharsets;

/**
 * What folders and tracks of the device's USB stick share: the name, the cluster that the device
 * knows the entry by, and whether the entry has been read in full.
 */
abstract class UsbEntry {
	private String name = "";
	private int cluster;
	private boolean complete;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The name as the device sends it, UTF-16 big-endian. */
	public void setNameBytes(byte[] bytes, int offset, int length) {
		name = new String(bytes, offset, length, StandardCharsets.UTF_16BE);
	}

	public int getCluster() {
		return cluster;
	}

	public void setCluster(int cluster) {
		this.cluster = cluster;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}
}
