/*
 * Receives DSP writes from the UI: a register word for an address, or a 1-based mode.
 */
package com.bravevel.edsplayer.dsp;

public interface DspListener {
	public void setGain(int address, int value);
	public void selectMode(int index);
}
