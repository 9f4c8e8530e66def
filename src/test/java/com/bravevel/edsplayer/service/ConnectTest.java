/*
 * Robolectric tests of how the page finds and connects to the amplifier over Bluetooth LE, with
 * the Rig rule powering the AmpDevice on before each test. They follow the paths from the connect
 * toggle: asking for Bluetooth to be turned on, picking from the device list dialog, and reusing
 * the address saved in preferences. They also cover refusing another custom id, loading the
 * registers under a progress dialog, and losing the link. Each test waits with AppHost.waitFor on
 * toasts, on dialogs found by tag, or on the toggle's checked state.
 */
package com.bravevel.edsplayer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.edsplayer.util.Prefs;
import com.bravevel.edsplayer_dsp1.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import amp.AmpDevice;
import host.AppHost;
import rig.Rig;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Rule
	public final Rig rig = new Rig();

	/**
	 * The connect toggle turns checked only once connecting and loading are done, which is what
	 * Rig.connectAndLoad waits for.
	 */
	private boolean connected() {
		return ((ToggleButton) rig.view(R.id.btn_dev_connect)).isChecked();
	}

	private Fragment dialog(String tag) {
		return rig.activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void enableBluetoothSearchAndPickDevice() {
		// With the adapter off, the toggle must ask for it to be enabled through an activity
		// started for a result.
		shadowOf(AppHost.bluetooth()).setEnabled(false);
		rig.view(R.id.btn_dev_connect).performClick();
		Intent request = shadowOf(rig.activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(AppHost.bluetooth()).setEnabled(true);
		// The adapter is switched on before the OK result arrives, so the page finds it on when it
		// starts scanning.
		shadowOf(rig.activity).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(rig.toasted(R.string.bt_open_successful));
		assertTrue(AppHost.waitFor(() -> rig.dialogList() != null && rig.dialogList().getAdapter().getCount() > 0, 5000));
		// Each row shows the advertised name and the address on two lines.
		assertEquals("DSP AMP\n" + rig.amp.address, rig.dialogList().getAdapter().getItem(0));
		rig.dialogList().performItemClick(null, 0, 0);
		assertTrue(rig.waitToast(R.string.dev_connect_ok, 5000));
		// A successful pick saves the address under bt_address for the next connect.
		assertEquals(rig.amp.address, Prefs.get(rig.activity, "app_data", "bt_address", ""));
	}

	@Test
	public void savedAddressConnectsWithoutList() {
		// With bt_address saved, the toggle connects straight to that address, and the device list
		// dialog must never be added.
		Prefs.put(rig.activity, "app_data", "bt_address", rig.amp.address);
		rig.view(R.id.btn_dev_connect).performClick();
		assertTrue(rig.toasted(R.string.bt_opened));
		assertTrue(rig.waitToast(R.string.dev_connect_ok, 5000));
		assertNull(dialog("device_list_dialog"));
	}

	@Test
	public void savedAddressOutOfRangeOffersList() {
		// No device advertises this address, so after the no_march_device toast the page must
		// offer the list.
		Prefs.put(rig.activity, "app_data", "bt_address", "11:22:33:44:55:66");
		rig.view(R.id.btn_dev_connect).performClick();
		assertTrue(rig.waitToast(R.string.no_march_device, 7000));
		assertTrue(AppHost.waitFor(() -> rig.dialogList() != null, 1000));
	}

	@Test
	public void otherCustomIdFailsAndDisconnects() {
		// The device answers command 0x00 with its custom id as two bytes; 1066 is its default,
		// and 1067 must make the page fail and drop the link.
		rig.amp.customId = 1067;
		rig.connect();
		assertTrue(rig.waitToast(R.string.dev_connect_fail, 5000));
		assertFalse(rig.toasted(R.string.dev_connect_ok));
		assertFalse(connected());
	}

	@Test
	public void registersLoadUnderProgressAndShow() {
		for (int register : AmpDevice.VOLUME) {
			// Both volume registers get half(-20), which sendStatus reports as -20 * 2 + 100 = 60,
			// the number the page shows after music_vol.
			rig.amp.registers[register] = AmpDevice.half(-20);
		}
		rig.connect();
		assertTrue(AppHost.waitFor(() -> {
			Fragment loading = dialog("loading_dialog");
			// The loading dialog must show the reloading text with progress already above zero
			// while the registers are read.
			return loading != null && loading.getView() != null
					&& rig.activity.getString(R.string.reloading).equals(((TextView) loading.getView().findViewById(R.id.tv_loading_message)).getText().toString())
					&& ((ProgressBar) loading.getView().findViewById(R.id.pb_loading)).getProgress() > 0;
		}, 5000));
		assertTrue(AppHost.waitFor(this::connected, 10000));
		assertTrue(rig.toasted(R.string.reloading_ok));
		assertEquals(rig.activity.getString(R.string.music_vol) + "60", ((TextView) rig.view(R.id.tv_music_vol)).getText().toString());
	}

	@Test
	public void deviceGoingAwayDisconnects() {
		rig.connectAndLoad();
		// goAway reports a disconnect and stops advertising, so no reconnect can succeed and the
		// page must give up with the failure toast within 12 s.
		rig.amp.goAway();
		assertTrue(rig.waitToast(R.string.dev_connect_fail, 12000));
		assertFalse(connected());
	}

	@Test
	public void linkDropReconnectsWithOneWriter() {
		rig.connectAndLoad();
		rig.amp.goAway();
		assertTrue(AppHost.waitFor(() -> !rig.amp.inRange, 1000));
		// Back in range, the device advertises again every 300 ms, and the page must reconnect and
		// reload on its own.
		rig.amp.inRange = true;
		String connecting = rig.activity.getString(R.string.dev_connecting);
		assertTrue(AppHost.waitFor(() -> connecting.equals(ShadowToast.getTextOfLatestToast()), 3000));
		String loaded = rig.activity.getString(R.string.reloading_ok);
		assertTrue(AppHost.waitFor(() -> loaded.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Exactly one live thread of a class nested in BTService may remain, so the reconnect must
		// not leave a second one beside the first.
		assertEquals(1, Rig.threads(BTService.class));
	}
}
