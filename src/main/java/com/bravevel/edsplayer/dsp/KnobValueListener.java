package com.bravevel.edsplayer.dsp;

/**
 * Receives each value KnobFragment derives from a new knob angle.
 */
public interface KnobValueListener {
	public void onValueChanged(int value);
}
