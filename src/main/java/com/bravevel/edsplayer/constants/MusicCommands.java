package com.bravevel.edsplayer.constants;

/**
 * The amplifier's USB player commands, as the three bytes BTService puts in a command buffer
 * (argument low, argument high, command code 0xD0), and the track form codes that the device
 * reports, parallel to R.array.track_form.
 */
public class MusicCommands {

	public static final byte[] MUSIC_PLAY = {0x10, 0, (byte) 0xD0};
	public static final byte[] MUSIC_PAUSE = {0x11, 0, (byte) 0xD0};
	public static final byte[] MUSIC_STOP = {0x12, 0, (byte) 0xD0};
	public static final byte[] MUSIC_PREV = {0x13, 0, (byte) 0xD0};
	public static final byte[] MUSIC_NEXT = {0x14, 0, (byte) 0xD0};
	public static final byte[] MUSIC_REPEAT = {0x15, 0, (byte) 0xD0};
	public static final byte[] MUSIC_CHECK_PLAY_FOLDER = {0x20, 0, (byte) 0xD0};
	public static final byte[] MUSIC_CHECK_PAGE_DOWN = {0x21, 0, (byte) 0xD0};

	public static final int[] trackForms = {0x10, 0x20, 0x30, 0x40};
}
