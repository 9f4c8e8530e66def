package com.bravevel.edsplayer.service;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over the first bytes of a packet. The
 * result goes out big-endian right after those bytes.
 */
public class Crc {

	/**
	 * Example: the nine ASCII bytes "123456789" give 0x29B1.
	 */
	public static int compute(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
