package com.bravevel.edsplayer.config;

/**
 * The amplifier's register numbers for the values the app reads and writes. Each band has one
 * register per output channel; Q registers follow each band's gain and frequency. The input
 * source is register 1497 and the DSP mode 1505.
 */
public class DspRegisters {

	public static final int[] volume = {1481, 1482};
	public static final int[] mute = {1483, 1484};
	public static final int[] band1Gain = band(0, 0);
	public static final int[] band2Gain = band(1, 0);
	public static final int[] band3Gain = band(2, 0);
	public static final int[] band4Gain = band(3, 0);
	public static final int[] band1Freq = band(0, 1);
	public static final int[] band2Freq = band(1, 1);
	public static final int[] band3Freq = band(2, 1);
	public static final int[] band4Freq = band(3, 1);
	public static final int[] qFactor = new int[16];

	static {
		for (int i = 0; i < qFactor.length; i++) {
			qFactor[i] = 1101 + (i / 4) * 40 + (i % 4) * 10 + 2;
		}
	}

	/** Channel c's register of a band's field (0 gain, 1 frequency, 2 Q), four channels. */
	private static int[] band(int b, int field) {
		int[] registers = new int[4];
		for (int c = 0; c < registers.length; c++) {
			registers[c] = 1101 + c * 40 + b * 10 + field;
		}
		return registers;
	}
}
