/*
 * Reports that a numbered option was switched on or off.
 */
package com.bravevel.edsplayer.dsp;

public interface OptionListener {
	void onOptionChanged(int option, boolean value);
}
