package com.bravevel.edsplayer.util;

import android.util.Half;

/**
 * Conversions between the amplifier's 16-bit register words and the values the pages show. Gain
 * and frequency registers hold half-precision floats; the main volume level 0..100 maps to
 * -50..0 dB in half-dB steps, with 0 (or mute) at -50 dB. Q registers hold the Q times 1000 and
 * are looked up in {@link #qValues}.
 */
public class DspMath {

	/** The Q values the amplifier offers, ascending. */
	public static final double[] qValues = {0.4, 0.5, 0.7, 1.0, 1.4, 2.0, 2.8, 4.0, 5.6, 8.0};

	/** A value (dB or Hz) as the register's half-float word. */
	public static int toRegister(double value) {
		return Half.toHalf((float) value) & 0xFFFF;
	}

	/** A register's half-float word as its value. */
	public static double dspToDb(int word) {
		return Half.toFloat((short) word);
	}

	/** The gain word for a volume level 0..100: 0 or mute is -50 dB, 100 is 0 dB. */
	public static int gainWord(boolean mute, int volume) {
		if (mute || volume <= 0) {
			return toRegister(-50.0d);
		}
		return toRegister((volume - 100) / 2.0d);
	}

	/** The volume level 0..100 that a gain word stands for. */
	public static int fromRegister(int word) {
		return Math.max(0, (int) Math.round(dspToDb(word) * 2 + 100));
	}

	/** A Q value as its raw level, Q times 1000. */
	public static double toLevel(double q) {
		return q * 1000;
	}

	/** A raw level (Q times 1000) as Q in hundredths. */
	public static int toHundredths(int raw) {
		return (int) Math.round(raw / 10.0d);
	}

	/** The index of the qValues entry nearest to a Q given in hundredths. */
	public static int toTableIndex(int hundredths) {
		int best = 0;
		for (int i = 1; i < qValues.length; i++) {
			if (Math.abs(qValues[i] * 100 - hundredths) < Math.abs(qValues[best] * 100 - hundredths)) {
				best = i;
			}
		}
		return best;
	}
}
