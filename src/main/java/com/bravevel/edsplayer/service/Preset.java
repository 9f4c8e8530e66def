package com.bravevel.edsplayer.service;

/**
 * One of the device's presets: its 14-character name and the requests waiting to be sent for it.
 * tryLock and unlock count unanswered sends as Slot does.
 */
public class Preset {
	private final char[] name = new char[14];
	private boolean loadRequested;
	private boolean nameRequested;
	private boolean saveRequested;
	private boolean selectRequested;
	private int tries;

	public char[] getName() {
		return name;
	}

	/** Copies up to 14 characters; the rest of the name is left as it was. */
	public void setName(char[] chars) {
		System.arraycopy(chars, 0, name, 0, Math.min(chars.length, name.length));
	}

	public boolean isLoadRequested() {
		return loadRequested;
	}

	public void setLoadRequested(boolean loadRequested) {
		this.loadRequested = loadRequested;
	}

	public void setNameRequested(boolean nameRequested) {
		this.nameRequested = nameRequested;
	}

	public boolean isSaveRequested() {
		return saveRequested;
	}

	public void setSaveRequested(boolean saveRequested) {
		this.saveRequested = saveRequested;
	}

	public boolean isSelectRequested() {
		return selectRequested;
	}

	public void setSelectRequested(boolean selectRequested) {
		this.selectRequested = selectRequested;
	}

	/** Counts one more send. False once Slot.MAX_TRIES sends went unanswered. */
	public boolean tryLock() {
		tries++;
		return tries <= Slot.MAX_TRIES;
	}

	public void unlock() {
		tries = 0;
	}
}
