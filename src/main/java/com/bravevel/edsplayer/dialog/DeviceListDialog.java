package com.bravevel.edsplayer.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravevel.edsplayer_dsp1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices found by a Bluetooth LE scan while the dialog is showing, one row per
 * address. Tapping a row stops the scan, reports the address and dismisses the dialog.
 */
public class DeviceListDialog extends DialogFragment {
    private static final String TAG = "DeviceListDialog";

    /** Scan results arrive on a binder thread and are handed to the main thread. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Parallel lists: the address and the row text of each device shown. */
    private final List<String> addresses = new ArrayList<String>();
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private DeviceListListener listener;
    private boolean scanning;

    /** Used by the framework when it recreates the dialog. */
    public DeviceListDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    /** The context is not kept; the views take theirs from the inflater. */
    public DeviceListDialog(Context context) {
        this();
    }

    public void setListener(DeviceListListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_list, container, false);
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, rows);
        ListView listView = (ListView) view.findViewById(R.id.lv_device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        startScan();
    }

    /** Also reached when the dialog is dismissed, since that removes the fragment. */
    @Override
    public void onStop() {
        stopScan();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    private void startScan() {
        if (scanning) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "No Bluetooth adapter");
            return;
        }
        try {
            scanning = bluetoothAdapter.startLeScan(scanCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "LE scan not permitted", e);
        }
    }

    @SuppressWarnings("deprecation")
    private void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        try {
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "LE scan stop not permitted", e);
        }
    }

    /**
     * Runs on the main thread. A device seen again keeps its row; the text changes only when a
     * name becomes known.
     */
    private void addDevice(String address, String name) {
        if (!scanning || address == null) {
            return;
        }
        String text = (name == null || name.length() == 0) ? address : name + "\n" + address;
        int index = addresses.indexOf(address);
        if (index < 0) {
            addresses.add(address);
            rows.add(text);
        } else if (!rows.get(index).equals(text)) {
            rows.set(index, text);
        } else {
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String address = device.getAddress();
            String deviceName;
            try {
                deviceName = device.getName();
            } catch (SecurityException e) {
                deviceName = null;
            }
            final String name = deviceName;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(address, name);
                }
            });
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0 || position >= addresses.size()) {
                return;
            }
            String address = addresses.get(position);
            stopScan();
            if (listener != null) {
                listener.onDeviceSelected(address);
            }
            dismiss();
        }
    };
}
