/*
 * Stand-in for the Bluetooth LE DSP amplifier, which cannot be had here. It is a plain device
 * that the app's own code talks to through Robolectric's Bluetooth shadows: it shows up in the
 * LE scan, offers GATT service 0000ae00 (ae01 write, ae02 notify), and answers each packet
 * (0x80, length, command, payload, CRC16) from its own registers and USB player state. Its audio
 * side (A2DP, at the address with its parts reversed) takes a bond and then connects, with the
 * broadcasts that the phone's Bluetooth stack would send.
 */
package amp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Half;

import com.bravevel.edsplayer.service.Crc;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AmpDevice {
	public static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
	public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Wire addresses are register numbers less one. */
	public static final int INPUT = 1496;
	public static final int MODE = 1504;
	public static final int[] VOLUME = {1480, 1481};
	private static final int PAGE_SIZE = 4;

	/** A folder or a track on the USB stick. */
	public static class Entry {
		public final String name;
		public final int cluster;
		public final int seconds;
		public final int format;
		public final List<Entry> children = new ArrayList<Entry>();

		public Entry(String name, int cluster, int seconds, int format) {
			this.name = name;
			this.cluster = cluster;
			this.seconds = seconds;
			this.format = format;
		}

		boolean isTrack() {
			return seconds > 0;
		}
	}

	public final String address;
	public final String name;
	public volatile int customId = 1066;
	public volatile boolean inRange = true;
	public final int[] registers = new int[4096];
	public final char[][] presetNames = new char[8][];
	/** The stick: ROOT's folders and their tracks; null when no stick is in. */
	public volatile Entry stick;
	public volatile int playState = 1;
	public volatile int position;
	public volatile boolean repeat;
	public volatile Entry playing;
	/** The command codes (0xD0 argument) that arrived, in order. */
	public final List<Integer> commandLog = new CopyOnWriteArrayList<Integer>();

	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
	private BluetoothGatt gatt;
	private BluetoothGattCallback appCallback;
	private BluetoothGattCharacteristic notifyChar;
	private Entry browsing;
	private int page;
	private int argHigh;
	private int argLow;
	private int pageArg;
	private int ticks;
	private BluetoothDevice audio;
	private BluetoothA2dp a2dp;
	private boolean audioBonded;

	public AmpDevice(String address, String name) {
		this.address = address;
		this.name = name;
		for (int i = 0; i < presetNames.length; i++) {
			presetNames[i] = String.format("PRESET %-7d", i + 1).toCharArray();
		}
		registers[INPUT] = 4;
		registers[MODE] = 1;
		for (int a : VOLUME) {
			registers[a] = half(-10);
		}
		double[] freqs = {60, 350, 2000, 10100};
		for (int c = 0; c < 4; c++) {
			for (int b = 0; b < 4; b++) {
				registers[1100 + c * 40 + b * 10 + 1] = half(freqs[b]);
				registers[1100 + c * 40 + b * 10 + 2] = 126;
			}
		}
		stick = new Entry("ROOT", 0, 0, 0);
		String[] folders = {"ROCK", "JAZZ"};
		for (int f = 0; f < folders.length; f++) {
			Entry folder = new Entry(folders[f], 100 * (f + 1), 0, 0);
			for (int t = 0; t < 5; t++) {
				folder.children.add(new Entry(folders[f] + " SONG " + (t + 1) + ".MP3", folder.cluster + t + 1, 180 + t, 0x10));
			}
			stick.children.add(folder);
		}
		playing = allTracks().get(0);
	}

	public static int half(double value) {
		return Half.toHalf((float) value) & 0xFFFF;
	}

	/** Shows the device in LE scans and takes its GATT connections. */
	public void powerOn(BluetoothAdapter adapter) {
		final ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(adapter.getRemoteDevice(address));
		shadowDevice.setName(name);
		shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		List<String> parts = Arrays.asList(address.split(":"));
		java.util.Collections.reverse(parts);
		audio = adapter.getRemoteDevice(String.join(":", parts));
		((ShadowBluetoothDevice) Shadow.extract(audio)).setCreatedBond(true);
		a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
		radio.scheduleWithFixedDelay(() -> {
			if (inRange) {
				for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowAdapter.getLeScanCallbacks())) {
					// Every scan result here carries an empty scan record, unlike a real LE scan,
					// whose callback gets the advertisement bytes the device sent.
					cb.onLeScan(device, -50, new byte[0]);
				}
			}
		}, 100, 300, TimeUnit.MILLISECONDS);
		radio.scheduleWithFixedDelay(this::tick, 500, 500, TimeUnit.MILLISECONDS);
	}

	/** The device goes out of range: the link drops and it no longer advertises. */
	public void goAway() {
		radio.execute(() -> {
			inRange = false;
			if (appCallback != null) {
				BluetoothGattCallback cb = appCallback;
				appCallback = null;
				cb.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}

	public void shutdown() {
		radio.shutdownNow();
	}

	public synchronized int register(int wireAddress) {
		return registers[wireAddress];
	}

	private void onNewGatt(BluetoothGatt newGatt) {
		if (!inRange) {
			return;
		}
		ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(writeChar);
		service.addCharacteristic(notify);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notify);
		final BluetoothGattCallback app = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] packet = c.getValue().clone();
				if (!radio.isShutdown()) {
					radio.execute(() -> receive(packet));
				}
				app.onCharacteristicWrite(g, c, status);
			}
		});
		radio.schedule(() -> {
			gatt = newGatt;
			notifyChar = notify;
			appCallback = app;
			app.onConnectionStateChange(newGatt, 0, BluetoothProfile.STATE_CONNECTED);
		}, 50, TimeUnit.MILLISECONDS);
	}

	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, audio));
	}

	private void send(int command, byte[] payload) {
		BluetoothGattCallback cb = appCallback;
		if (cb == null) {
			return;
		}
		byte[] packet = new byte[payload.length + 5];
		packet[0] = (byte) 0x80;
		packet[1] = (byte) (packet.length - 2);
		packet[2] = (byte) command;
		System.arraycopy(payload, 0, packet, 3, payload.length);
		int crc = Crc.compute(packet, packet.length - 2);
		packet[packet.length - 2] = (byte) (crc >> 8);
		packet[packet.length - 1] = (byte) crc;
		notifyChar.setValue(packet);
		cb.onCharacteristicChanged(gatt, notifyChar);
	}

	private static int word(byte[] p, int i) {
		return ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
	}

	private synchronized void receive(byte[] p) {
		if (p.length < 5 || p[0] != (byte) 0x80 || (p[1] & 0xFF) != p.length - 2
				|| Crc.compute(p, p.length - 2) != word(p, p.length - 2)) {
			return;
		}
		int end = p.length - 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (p[2] & 0xFF) {
		case 0x00:
			send(0x00, new byte[] {(byte) (customId >> 8), (byte) customId});
			break;
		case 0x03:
			for (int i = 3; i + 3 < end; i += 4) {
				registers[word(p, i)] = word(p, i + 2);
			}
			send(0x03, Arrays.copyOfRange(p, 3, end));
			break;
		case 0x31:
			for (int i = 0; i < 6; i++) {
				registers[word(p, 3) + i] = word(p, 5 + i * 2);
			}
			send(0x31, new byte[] {p[3], p[4]});
			break;
		case 0x06:
			for (int i = 3; i + 1 < end; i += 2) {
				int a = word(p, i);
				out.write(a >> 8);
				out.write(a);
				out.write(registers[a] >> 8);
				out.write(registers[a]);
			}
			send(0x06, out.toByteArray());
			break;
		case 0x61:
			int start = word(p, 3);
			out.write(start >> 8);
			out.write(start);
			for (int a = start; a < Math.min(start + 64, registers.length); a++) {
				out.write(registers[a] >> 8);
				out.write(registers[a]);
			}
			send(0x61, out.toByteArray());
			break;
		case 0x04:
			out.write(p[3]);
			for (char c : presetNames[p[3] - 1]) {
				out.write(c);
			}
			send(0x04, out.toByteArray());
			break;
		case 0x10:
			for (int i = 0; i < 14; i++) {
				presetNames[p[3] - 1][i] = (char) p[4 + i];
			}
			send(0x10, new byte[] {p[3]});
			break;
		case 0x11:
			send(0x11, new byte[] {p[3]});
			break;
		case 0x01:
			registers[MODE] = p[3];
			send(0x01, new byte[] {p[3]});
			break;
		case 0x72:
			for (int i = 3; i + 2 < end; i += 3) {
				command(p[i + 2] & 0xFF, p[i + 1] & 0xFF, p[i] & 0xFF);
			}
			break;
		default:
			break;
		}
	}

	/** One three-byte command of a 0x72 packet: code, argument high byte, argument low byte. */
	private void command(int code, int high, int low) {
		if (code == 0xD1) {
			argHigh = (high << 8) | low;
			pageArg = argHigh;
			return;
		}
		if (code == 0xD2) {
			argLow = (high << 8) | low;
			return;
		}
		if (code != 0xD0) {
			return;
		}
		commandLog.add(low);
		int cluster = (argHigh << 16) | argLow;
		List<Entry> order = allTracks();
		int current = order.indexOf(playing);
		switch (low) {
		case 0x01:
			for (Entry track : order) {
				if (track.cluster == cluster) {
					play(track);
				}
			}
			break;
		case 0x02:
			browsing = find(stick, cluster);
			page = 0;
			sendPage();
			break;
		case 0x08:
			page = pageArg;
			sendPage();
			break;
		case 0x21:
			page++;
			sendPage();
			break;
		case 0x10:
			if (playing == null && !order.isEmpty()) {
				play(order.get(0));
			}
			playState = 2;
			break;
		case 0x11:
			playState = 3;
			break;
		case 0x12:
			playState = 1;
			position = 0;
			break;
		case 0x13:
			if (!order.isEmpty()) {
				play(order.get((Math.max(current, 0) + order.size() - 1) % order.size()));
			}
			break;
		case 0x14:
			if (!order.isEmpty()) {
				play(order.get((current + 1) % order.size()));
			}
			break;
		case 0x15:
			repeat = !repeat;
			break;
		case 0x20:
			if (playing != null) {
				sendFrame(0, 0, 0, parentOf(playing).cluster, parentOf(playing).name, false);
				sendFrame(0, 0, 1, playing.cluster, playing.name, false);
			}
			break;
		default:
			break;
		}
		sendStatus();
	}

	private void play(Entry track) {
		playing = track;
		position = 0;
		playState = 2;
	}

	private Entry find(Entry folder, int cluster) {
		if (folder == null || folder.cluster == cluster) {
			return folder;
		}
		for (Entry child : folder.children) {
			Entry found = child.isTrack() ? null : find(child, cluster);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private Entry parentOf(Entry track) {
		for (Entry folder : stick.children) {
			if (folder.children.contains(track)) {
				return folder;
			}
		}
		return stick;
	}

	private List<Entry> allTracks() {
		List<Entry> tracks = new ArrayList<Entry>();
		if (stick != null) {
			for (Entry folder : stick.children) {
				for (Entry track : folder.children) {
					tracks.add(track);
				}
			}
		}
		return tracks;
	}

	private void sendPage() {
		if (browsing == null) {
			return;
		}
		List<Entry> entries = browsing.children;
		int first = page * PAGE_SIZE;
		if (first >= entries.size()) {
			sendFrame(2, 0, 0, 0, "", false);
			return;
		}
		for (int i = first; i < Math.min(first + PAGE_SIZE, entries.size()); i++) {
			Entry entry = entries.get(i);
			int flags = (entry.isTrack() ? 1 : 0) | (i == entries.size() - 1 ? 0x40 : 0);
			sendFrame(1, i, flags, entry.cluster, entry.name, true);
		}
	}

	/** A music info frame (0xAA, length, type, index, flags, cluster, name, sum) in a 0x71 packet. */
	private void sendFrame(int type, int index, int flags, int cluster, String text, boolean terminated) {
		byte[] nameBytes = text.getBytes();
		int length = 10 + nameBytes.length + (terminated ? 1 : 0);
		byte[] frame = new byte[length + 3];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) (length >> 8);
		frame[2] = (byte) length;
		frame[3] = (byte) type;
		frame[4] = (byte) (index >> 8);
		frame[5] = (byte) index;
		frame[6] = (byte) flags;
		for (int i = 0; i < 4; i++) {
			frame[8 + i] = (byte) (cluster >> (24 - i * 8));
		}
		System.arraycopy(nameBytes, 0, frame, 12, nameBytes.length);
		int sum = 0;
		for (int i = 0; i < length + 2; i++) {
			sum += frame[i];
		}
		frame[length + 2] = (byte) sum;
		byte[] payload = new byte[frame.length + 2];
		payload[0] = (byte) 0x82;
		payload[1] = (byte) frame.length;
		System.arraycopy(frame, 0, payload, 2, frame.length);
		send(0x71, payload);
	}

	/** The player and input state, then the play time, as two 0x71 packets. */
	private synchronized void sendStatus() {
		List<Entry> order = allTracks();
		int total = playing == null ? 0 : playing.seconds;
		int number = order.indexOf(playing) + 1;
		int level = (int) Math.max(0, Math.round(Half.toFloat((short) registers[VOLUME[0]]) * 2 + 100));
		send(0x71, new byte[] {(byte) (stick == null ? 0 : 1), 0, (byte) playState, (byte) level,
				(byte) ((registers[MODE] << 4) | (registers[INPUT] & 0xF)),
				(byte) order.size(), (byte) (order.size() >> 8),
				(byte) number, (byte) (number >> 8),
				(byte) (total / 60), (byte) (total % 60),
				(byte) ((repeat ? 8 : 0) | (playing == null ? 0 : playing.format))});
		int cluster = playing == null ? 0 : playing.cluster;
		send(0x71, new byte[] {(byte) 0x80, (byte) (total % 60), (byte) (position / 60), (byte) (position % 60),
				(byte) (cluster >> 24), (byte) (cluster >> 16), (byte) (cluster >> 8), (byte) cluster});
	}

	private synchronized void tick() {
		if (!audioBonded && audio.getBondState() == BluetoothDevice.BOND_BONDED) {
			audioBonded = true;
			// Android's bond state broadcast also carries EXTRA_PREVIOUS_BOND_STATE, but this one
			// carries only the device and the new bond state.
			broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
			((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(audio, BluetoothProfile.STATE_CONNECTED);
			// The platform's A2DP connection state broadcast also carries EXTRA_PREVIOUS_STATE,
			// but this one carries only the device and the new state.
			broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		}
		if (appCallback == null) {
			return;
		}
		ticks++;
		if (ticks % 2 == 0 && playState == 2 && playing != null) {
			position++;
			if (position >= playing.seconds) {
				List<Entry> order = allTracks();
				play(repeat ? playing : order.get((order.indexOf(playing) + 1) % order.size()));
			}
		}
		sendStatus();
	}
}
