package com.bravevel.edsplayer.constants;

/**
 * The input source value of each source tab, in tab order: USB 4, Bluetooth 1, AUX 2.
 */
public class TabSources {

	public static final int[] sources = {4, 1, 2};
}
