package com.bravevel.edsplayer.service;

/**
 * One three-byte music command waiting for the 0x72 packet: byte 0 and 1 are the argument, low
 * byte first, and byte 2 is the command code.
 */
public class CommandBuffer {
	private final byte[] bytes = new byte[3];
	private boolean pending;

	public byte getByte(int index) {
		return bytes[index];
	}

	public void setByte(int index, byte value) {
		bytes[index] = value;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
}
