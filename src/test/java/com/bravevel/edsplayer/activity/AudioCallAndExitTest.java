package com.bravevel.edsplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.bravevel.edsplayer_dsp1.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import rig.Rig;

@RunWith(RobolectricTestRunner.class)
public class AudioCallAndExitTest {
	@Rule
	public final Rig rig = new Rig();

	@Test
	public void bluetoothInputBondsAndConnectsAudio() {
		rig.connectAndLoad();
		BluetoothDevice other = AppHost.bluetooth().getRemoteDevice("11:22:33:44:55:66");
		rig.activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		// The A2DP connect broadcast names a device other than 66:0A:01:05:19:20, so the
		// audio-connected toast must not appear for it.
		assertFalse(ShadowToast.showedToast("蓝牙音频连接成功!"));
		rig.view(R.id.tv_tab_bt).performClick();
		BluetoothDevice audio = AppHost.bluetooth().getRemoteDevice("66:0A:01:05:19:20");
		// Clicking the BT tab is expected to do two things, each within five seconds: bond that
		// audio device, then raise the connected toast.
		assertTrue(AppHost.waitFor(() -> audio.getBondState() == BluetoothDevice.BOND_BONDED, 5000));
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("蓝牙音频连接成功!"), 5000));
	}

	@Test
	public void leavingWhileConnectedStopsTheTimer() {
		rig.connectAndLoad();
		// While connected, Rig.threads counts exactly one thread for MainActivity; after
		// AppHost.stop it must reach zero within two seconds.
		assertEquals(1, Rig.threads(MainActivity.class));
		AppHost.stop();
		assertTrue(AppHost.waitFor(() -> Rig.threads(MainActivity.class) == 0, 2000));
	}

	/**
	 * Sends the same phone-state broadcast that PhoneReceiver handles, carrying the given
	 * EXTRA_STATE.
	 */
	private void phone(String state) {
		rig.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	@Test
	public void callPausesUsbPlaybackAndResumesAfter() {
		rig.amp.playState = 2;
		rig.connectAndLoad();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(AppHost.waitFor(() -> rig.amp.playState == 3, 3000));
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(AppHost.waitFor(() -> rig.amp.playState == 2, 3000));
	}

	@Test
	public void backAsksBeforeLeavingAndReleases() {
		rig.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rig.activity.getString(R.string.exit_warn), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waiting 100 ms with a condition that never holds runs the looper long enough for any
		// finish to happen before the check.
		AppHost.waitFor(() -> false, 100);
		assertFalse(rig.activity.isFinishing());
		rig.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(rig.activity::isFinishing, 1000));
		// Only after the activity is destroyed can both service connections that AppHost provided
		// be counted as unbound.
		rig.controller.pause().stop().destroy();
		assertEquals(2, shadowOf(rig.activity.getApplication()).getUnboundServiceConnections().size());
	}
}
