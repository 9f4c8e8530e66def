/*
 * Receives user actions from the music player screen: USB list navigation, numbered USB commands,
 * source choice and volume.
 */
package com.bravevel.edsplayer.dsp;

public interface PlaybackListener {
	public void onUsbRefresh();

	public void onUsbItemSelected(int operate);

	public void onUsbBack();

	public void onUsbItemOpened(int operate);

	public void onMusicVolumeChanged(int volume);

	public void onSourceSelected(int source);

	public void onUsbCommand(int commandElement);
}
