package com.bravevel.edsplayer.service;

/**
 * One device register: the value last read or confirmed, the value waiting to be written and the
 * pending read and write flags. tryLock counts the sends that are still unanswered; unlock, called
 * when the device answers, clears the count.
 */
public class Slot {
	/** Sends without an answer before tryLock refuses, about one second of ticks. */
	static final int MAX_TRIES = 10;

	private int value;
	private int writeValue;
	private boolean writePending;
	private boolean readPending;
	private int tries;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getWriteValue() {
		return writeValue;
	}

	public void setWriteValue(int writeValue) {
		this.writeValue = writeValue;
	}

	public boolean isWritePending() {
		return writePending;
	}

	public void setWritePending(boolean writePending) {
		this.writePending = writePending;
	}

	public boolean isReadPending() {
		return readPending;
	}

	public void setReadPending(boolean readPending) {
		this.readPending = readPending;
	}

	/**
	 * Counts one more send. False once MAX_TRIES sends went unanswered.
	 */
	public boolean tryLock() {
		tries++;
		return tries <= MAX_TRIES;
	}

	public void unlock() {
		tries = 0;
	}
}
