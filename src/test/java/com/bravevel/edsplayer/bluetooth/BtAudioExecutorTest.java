/*
 * Checks that a connect requested of BtAudioExecutor before the A2DP profile proxy exists is
 * carried out once the proxy arrives. The proof is the "connectBtDevice A2dp!" log line.
 */
package com.bravevel.edsplayer.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BtAudioExecutorTest {
	@Test
	public void connectAskedForBeforeTheProxyArrivesRunsWhenItDoes() {
		BluetoothAdapter adapter = AppHost.bluetooth();
		// A null proxy keeps the executor in the state where the A2DP profile is not yet
		// available.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, null); // the proxy is not there yet
		// The bonded device's address is the one passed to start, with its six bytes in reverse
		// order.
		shadowOf(adapter.getRemoteDevice("66:0A:01:05:19:20")).setBondState(BluetoothDevice.BOND_BONDED);
		BtAudioExecutor executor = new BtAudioExecutor(RuntimeEnvironment.getApplication());
		executor.setListener(new BtAudioCallback() {
			@Override public void onBondingStarted() { }
			@Override public void onConnected() { }
			@Override public void onDisconnected() { }
		});
		executor.start("20:19:05:01:0A:66");
		executor.bondDevice();
		// Handing the proxy to the executor's profile listener by hand is the event that must set
		// off the connect requested earlier.
		executor.mProfileListener.onServiceConnected(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
		assertTrue(ShadowLog.getLogsForTag("BTAudioExecutor").stream().anyMatch(log -> log.msg.equals("connectBtDevice A2dp!")));
	}
}
