/*
 * Connects one A2DP audio device, chosen by a colon-separated address whose parts arrive in
 * reverse order. start reverses the address, resolves the remote device, requests the A2DP proxy
 * asynchronously and registers a receiver for connection and bond broadcasts. bondDevice then
 * connects at once if the device is already bonded, or starts bonding so that the BONDED broadcast
 * connects. The proxy callback and the receiver share the connected flag that isConnected reads,
 * and a connect made before the proxy exists is held in connectPending. start needs the context
 * from the one-argument constructor, the listener must be set before bondDevice and before any
 * broadcast arrives, and stop undoes the proxy and the receiver.
 */
package com.bravevel.edsplayer.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class BtAudioExecutor {
    /**
     * Set by start; stop reaches it only when mBta2dp is set, which needs a prior start.
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * Null until onServiceConnected delivers the proxy; connectA2dp defers while it is null.
     */
    private BluetoothA2dp mBta2dp = null;

    /**
     * Stays null when the reversed address fails checkBluetoothAddress; the receiver then drops
     * every broadcast and connectA2dp only logs.
     */
    private BluetoothDevice mBtDeviceToConnect;

    private Context context;
    private BtAudioCallback listener;
    private String address;
    /**
     * True while the target is connected, or was connecting when the proxy arrived; the receiver
     * changes it only on CONNECTED and DISCONNECTED.
     */
    private boolean connected;
    private boolean isRegisteredReceiver;
    /**
     * Set when connectA2dp finds no proxy; onServiceConnected clears it and retries the connect
     * once.
     */
    private boolean connectPending;

    /**
     * Records whether the target device is already connected or connecting when the proxy arrives.
     * connectA2dp needs this proxy, so a connect asked for before this callback runs here.
     */
    BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i("BTAudioExecutor", "onServiceConnected profile: " + profile);
            if (profile == BluetoothProfile.A2DP) {
                mBta2dp = (BluetoothA2dp) proxy;
                // A CONNECTING device counts as connected here, so isConnected can be true before
                // any CONNECTED broadcast.
                if (mBta2dp.getConnectionState(mBtDeviceToConnect) != BluetoothProfile.STATE_CONNECTED
                        && mBta2dp.getConnectionState(mBtDeviceToConnect) != BluetoothProfile.STATE_CONNECTING) {
                    connected = false;
                } else {
                    connected = true;
                }
                if (connectPending) {
                    connectPending = false;
                    connectA2dp();
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i("BTAudioExecutor", "onServiceDisconnected profile: " + profile);
        }
    };
    /**
     * A bond reaching BONDED calls connectA2dp, which completes a createBond started in
     * ensureBonded. Only CONNECTED and DISCONNECTED update the flag and call the listener.
     * Connecting and disconnecting are only logged. Broadcasts about other devices are ignored.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no target device every broadcast returns here, so no state change reaches the
            // listener.
            if (mBtDeviceToConnect == null || !mBtDeviceToConnect.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                return;
            }
            switch (action) {
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing state gives -1, which matches no case and changes nothing.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTING:
                            Log.i("BTAudioExecutor",
                                    "device: " + ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName() + " connecting");
                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            connected = true;
                            Log.i("BTAudioExecutor",
                                    "device: " + ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName() + " connected");
                            // The listener must be set by the time a CONNECTED or DISCONNECTED
                            // broadcast arrives, or this call fails.
                            listener.onConnected();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            Log.i("BTAudioExecutor",
                                    "device: " + ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName() + " disconnecting");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            connected = false;
                            Log.i("BTAudioExecutor",
                                    "device: " + ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName() + " disconnected");
                            listener.onDisconnected();
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // A missing bond state reads as BOND_NONE, which only logs.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (bondState) {
                        case BluetoothDevice.BOND_NONE:
                            Log.i("BTAudioExecutor", "Device:" + device.getName() + " not bonded.");
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            Log.i("BTAudioExecutor", "Device:" + device.getName() + " bonding.");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Log.i("BTAudioExecutor", "Device:" + device.getName() + " bonded.");
                            // Any BONDED broadcast for the target connects, whether or not
                            // bondDevice started the bond; if the proxy has not arrived, this
                            // becomes a pending connect.
                            connectA2dp();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    public BtAudioExecutor() {
    }

    public BtAudioExecutor(Context context) {
        this.context = context;
    }

    // Reverses the order of the colon-separated parts of an address.
    private String reverseAddress(String str) {

        String[] strs = str.split(":");
        if (null == strs) {
            return null;
        }

        // For "11:22:33:44:55:66" the loop appends "66", "55" and so on, with a colon after all
        // but the last part, giving "66:55:44:33:22:11"; a string with no colon comes back
        // unchanged.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < strs.length; i++) {
            sb.append(strs[strs.length - 1 - i]);
            if (i != strs.length - 1) {
                sb.append(":");
            }
        }

        return sb.toString();
    }

    private void ensureBonded() {
        // Fires on every call, even when the device is already bonded and the connect follows at
        // once, so the listener must be set first.
        listener.onBondingStarted();
        if (mBtDeviceToConnect.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.i("BTAudioExecutor", "createBond already - " + mBtDeviceToConnect.getAddress());
            connectA2dp();
            return;
        }
        Log.i("BTAudioExecutor", "createBond now - " + mBtDeviceToConnect.getAddress());
        // createBond exists from API 19; on older versions nothing is started and no BONDED
        // broadcast will trigger a connect.
        if (Build.VERSION.SDK_INT >= 19) {
            mBtDeviceToConnect.createBond();
        }
    }

    /**
     * Only logs until both the proxy from the service listener and the device from start exist; a
     * call before the proxy arrives is repeated when it does. Failures of the reflective call are
     * printed and no callback reports them.
     */
    private void connectA2dp() {
        if (mBta2dp == null) {
            Log.i("BTAudioExecutor", "mBta2dp == null");
            connectPending = true;
        } else if (mBtDeviceToConnect == null) {
            Log.i("BTAudioExecutor", "mBtDeviceToConnect == null");
        } else {
            Log.i("BTAudioExecutor", "connectBtDevice A2dp!");
            // connect(BluetoothDevice) is not public API, so it is called by reflection
            try {
                // The return value is ignored; the outcome shows up only as a connection-state
                // broadcast handled by bluetoothReceiver.
                mBta2dp.getClass().getMethod("connect", BluetoothDevice.class).invoke(mBta2dp, mBtDeviceToConnect);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    public void stop() {
        if (mBta2dp != null) {
            mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBta2dp);
        }
        // The flag stops a second stop from unregistering twice, which Context.unregisterReceiver
        // rejects with an exception.
        if (isRegisteredReceiver) {
            isRegisteredReceiver = false;
            context.unregisterReceiver(bluetoothReceiver);
        }
    }

    public void setListener(BtAudioCallback listener) {
        this.listener = listener;
    }

    public void start(String address) {
        // The field holds the reversed address while the parameter keeps the given form, so the
        // two log lines show both.
        this.address = reverseAddress(address);
        Log.i("BTAudioExecutor", "btAudioStart BT-Data - " + address);
        Log.i("BTAudioExecutor", "btAudioStart BT-Audio - " + this.address);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // An invalid reversed address leaves mBtDeviceToConnect as it was, which is null on the
        // first start.
        if (mBtAdapter.checkBluetoothAddress(this.address)) {
            this.mBtDeviceToConnect = this.mBtAdapter.getRemoteDevice(this.address);
        }
        // Returns at once; the proxy arrives later in mProfileListener, which may set connected
        // again after the reset below.
        mBtAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP);

        IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);
        this.isRegisteredReceiver = true;
        connected = false;
    }

    /**
     * Entry point for connecting, to be called after start so that the device is resolved; it
     * bonds if needed and then connects.
     */
    public void bondDevice(){
        ensureBonded();
    }

    /**
     * Reflects the last proxy check or connection broadcast; start resets it to false.
     */
    public boolean isConnected() {
        return connected;
    }
}
