/*
 * Robolectric tests of the page's USB-stick player against the AmpDevice amplifier, which the Rig
 * rule powers on before each test and shuts down after it. Each test connects through Rig, then
 * drives list rows, buttons, touch events or key events. It then waits with AppHost.waitFor until
 * the device's fields (playState, playing, repeat, registers, commandLog) or the page's text views
 * reach the expected values. The device's stick holds two folders, ROCK and JAZZ, of five MP3
 * tracks each, so the expected names, counts and play times trace back to its constructor.
 */
package com.bravevel.edsplayer.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.edsplayer.util.DspMath;
import com.bravevel.edsplayer.util.Prefs;
import com.bravevel.edsplayer_dsp1.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import amp.AmpDevice;
import host.AppHost;
import rig.Rig;

@RunWith(RobolectricTestRunner.class)
public class UsbPlayerTest {
	@Rule
	public final Rig rig = new Rig();

	/**
	 * Lays the list out at 480 by 2000 pixels before returning it, so its rows exist as child
	 * views when a test clicks or reads them; every call does this again.
	 */
	private ListView list() {
		ListView list = rig.view(R.id.lv_usb_play);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/**
	 * Collects the adapter's items in adapter order; they are cast to String, so an item of
	 * another type would throw ClassCastException.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			rows.add((String) list().getAdapter().getItem(i));
		}
		return rows;
	}

	private String text(int id) {
		return ((TextView) rig.view(id)).getText().toString();
	}

	/** Connected on the USB input, with the stick's folders listed. */
	private void scanned() {
		rig.connectAndLoad();
		// Two rows are ROCK and JAZZ, and a track_max of 10 is the stick's two folders of five
		// tracks each.
		assertTrue(AppHost.waitFor(() -> rows().size() == 2 && (int) Prefs.get(rig.activity, "app_data", "track_max", 0) == 10, 20000));
	}

	@Test
	public void scanListsFoldersAndBrowses() {
		scanned();
		// Index 9 counts from zero over ROCK SONG 1 to 5 and then JAZZ SONG 1 to 5, so it is the
		// last JAZZ track; folder_max 3 matches the stick's three folder entries, ROOT, ROCK and
		// JAZZ.
		assertEquals("[ROCK, JAZZ]", rows().toString());
		assertEquals(3, Prefs.get(rig.activity, "app_data", "folder_max", 0));
		assertEquals("JAZZ SONG 5.MP3", com.bravevel.edsplayer.service.TrackStore.getName(rig.activity, 9));
		// Row 1 is JAZZ; opening it lists its five tracks, each with its number in front.
		list().performItemClick(null, 1, 0);
		assertEquals(5, rows().size());
		assertEquals("1. JAZZ SONG 1.MP3", rows().get(0));
		rig.view(R.id.btn_usb_back).performClick();
		// Going back from a folder shows the root level, which lists ROOT itself ahead of the two
		// folders.
		assertEquals("[ROOT, ROCK, JAZZ]", rows().toString());
	}

	@Test
	public void chosenTrackPlaysWithItsInfo() {
		scanned();
		// Row 0 opens ROCK, and row 2 of its track list is then ROCK SONG 3; 2 is the playState
		// that AmpDevice.play sets.
		list().performItemClick(null, 0, 0);
		list().performItemClick(null, 2, 0);
		assertTrue(AppHost.waitFor(() -> rig.amp.playing.name.equals("ROCK SONG 3.MP3") && rig.amp.playState == 2, 3000));
		// ROCK SONG 3 lasts 180 + 2 = 182 seconds, which sendStatus sends as 3 minutes and 2
		// seconds; its number 3 is its zero-based place 2 in the device's track order plus one.
		assertTrue(AppHost.waitFor(() -> text(R.id.tv_id3).equals("ROCK SONG 3.MP3") && text(R.id.tv_track_now).equals("3")
				&& text(R.id.tv_time_sec).equals("02") && text(R.id.tv_time_total_min).equals("03:"), 5000));
		assertEquals("ROCK", text(R.id.tv_folder));
		// Ten is the size of the device's whole track list, which the status packet carries.
		assertEquals("10", text(R.id.tv_track_all));
		assertEquals("MP3", text(R.id.tv_track_form));
	}

	@Test
	public void playbackCommandsReachDeviceAndPageFollows() {
		scanned();
		View play = rig.view(R.id.btn_play_pause);
		// The device starts with playState 1; the first press must give 2 and the second 3, the
		// values its 0x10 and 0x11 commands set.
		play.performClick();
		assertTrue(AppHost.waitFor(() -> rig.amp.playState == 2, 3000));
		play.performClick();
		assertTrue(AppHost.waitFor(() -> rig.amp.playState == 3, 3000));
		// Playback starts at ROCK SONG 1, so next moves one place on and prev one place back in
		// the device's track order.
		rig.view(R.id.btn_next).performClick();
		assertTrue(AppHost.waitFor(() -> rig.amp.playing.name.equals("ROCK SONG 2.MP3"), 3000));
		rig.view(R.id.btn_prev).performClick();
		assertTrue(AppHost.waitFor(() -> rig.amp.playing.name.equals("ROCK SONG 1.MP3"), 3000));
		View repeat = rig.view(R.id.btn_repeat);
		long now = SystemClock.uptimeMillis();
		// The repeat button is pressed as a raw pair of down and up touch events; the device flips
		// its repeat flag once for each 0x15 command.
		repeat.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		repeat.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(AppHost.waitFor(() -> rig.amp.repeat, 3000));
		// This changes only the device: sendStatus runs on every 500 ms tick, so the play toggle
		// must follow the device's state without any click.
		rig.amp.playState = 2;
		assertTrue(AppHost.waitFor(((android.widget.Checkable) play)::isChecked, 3000));
	}

	@Test
	public void id3NamesOfPlayingTrackShow() {
		// JAZZ SONG 2 is made the playing track before connecting, so the page must take its title
		// and folder from the device.
		rig.amp.playing = rig.amp.stick.children.get(1).children.get(1);
		rig.connectAndLoad();
		assertTrue(AppHost.waitFor(() -> text(R.id.tv_id3).equals("JAZZ SONG 2.MP3") && text(R.id.tv_folder).equals("JAZZ"), 5000));
	}

	@Test
	public void sourceTabsWriteInputAndFollowDevice() {
		// With no stick, the first status byte is 0 and the device's track list is empty; input 2
		// is the value behind the level-H tab.
		rig.amp.stick = null;
		rig.amp.registers[AmpDevice.INPUT] = 2;
		rig.connectAndLoad();
		assertTrue(rig.view(R.id.tv_tab_level_h).isSelected());
		// Choosing USB still writes 4 to the input register while no stick is in, and the page
		// shows no_media on its cover.
		rig.view(R.id.tv_tab_usb).performClick();
		assertTrue(rig.toasted(R.string.no_media));
		assertTrue(AppHost.waitFor(() -> rig.amp.register(AmpDevice.INPUT) == 4 && rig.view(R.id.tv_tab_usb).isSelected(), 3000));
		assertEquals(rig.activity.getString(R.string.no_media), text(R.id.tv_input_cover));
	}

	@Test
	public void volumeButtonsAndKeysSetMusicVolume() {
		rig.connectAndLoad();
		View add = rig.view(R.id.btn_vol_add);
		long now = SystemClock.uptimeMillis();
		// The button is held for up to a second between down and up, using a condition that never
		// holds as a pause, so the level climbs; the registers start at half(-10), which
		// sendStatus reports as -10 * 2 + 100 = 80.
		add.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppHost.waitFor(() -> false, 1000);
		add.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(AppHost.waitFor(() -> deviceLevel() > 80 && text(R.id.tv_music_vol).endsWith(String.valueOf(deviceLevel())), 3000));
		int level = deviceLevel();
		// One volume-down key press must lower the level by exactly one and write the same word to
		// both VOLUME registers.
		rig.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(AppHost.waitFor(() -> deviceLevel() == level - 1 && rig.amp.register(AmpDevice.VOLUME[0]) == rig.amp.register(AmpDevice.VOLUME[1])
				&& text(R.id.tv_music_vol).endsWith(String.valueOf(level - 1)), 3000));
	}

	/**
	 * Reads the second volume register through the app's own conversion, so the test and the page
	 * use the same scale.
	 */
	private int deviceLevel() {
		return DspMath.fromRegister(rig.amp.register(AmpDevice.VOLUME[1]));
	}

	/**
	 * Clicks refresh, asserts that the confirmation dialog appears by tag within a second, and
	 * returns that dialog.
	 */
	private Fragment confirmRefresh() {
		rig.view(R.id.btn_usb_refresh).performClick();
		assertTrue(AppHost.waitFor(() -> rig.activity.getSupportFragmentManager().findFragmentByTag("message_dialog") != null, 1000));
		return rig.activity.getSupportFragmentManager().findFragmentByTag("message_dialog");
	}

	@Test
	public void refreshAsksFirstAndRescansOnOk() {
		scanned();
		list().performItemClick(null, 0, 0);
		Fragment dialog = confirmRefresh();
		assertEquals(rig.activity.getString(R.string.msg_refresh), ((TextView) dialog.getView().findViewById(R.id.tv_message)).getText().toString());
		// commandLog holds the low byte of every 0xD0 command, and 2 is the code under which the
		// device browses a folder by cluster; the int 2 is boxed to an Integer and compared with
		// equals.
		int selects = java.util.Collections.frequency(rig.amp.commandLog, 2);
		dialog.getView().findViewById(R.id.btn_cancel).performClick();
		// A pause of up to a second, so any browse command sent after cancel would have arrived
		// before the count is compared.
		AppHost.waitFor(() -> false, 1000);
		assertEquals(selects, java.util.Collections.frequency(rig.amp.commandLog, 2));
		confirmRefresh().getView().findViewById(R.id.btn_ok).performClick();
		// After OK, at least three more browse commands must arrive, as many as the stick's folder
		// entries ROOT, ROCK and JAZZ.
		assertTrue(AppHost.waitFor(() -> java.util.Collections.frequency(rig.amp.commandLog, 2) >= selects + 3, 10000));
	}
}
