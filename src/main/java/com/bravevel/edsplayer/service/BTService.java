/*
 * Runs a Bluetooth Low Energy session with one remote unit and relays what it reports to a single
 * BtEventListener. connect() opens GATT, and notifications from the read characteristic pass
 * through parseIncoming, which frames and checks packets before handlePacket updates slot values,
 * preset state and player data. Once services are found, startSession starts a WriteThread whose
 * tick() builds outgoing packets into the shared txBuf and sends them through sendPacket, which
 * adds the header and CRC. Public calls only set request flags on slots, presets and command
 * buffers, and the next tick picks them up. Every listener callback is posted as an integer event
 * to the handler, so the listener never runs on the Bluetooth or writer threads.
 */
package com.bravevel.edsplayer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bravevel.edsplayer.constants.MusicCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A bound service. Clients get the instance through LocalBinder, set a listener and device
 * address, and then drive the session through its public request methods.
 */
public class BTService extends Service {

	private LocalBinder binder;
    
	/**
	 * The notify descriptor UUID below is the standard Client Characteristic Configuration
	 * Descriptor, which setNotify writes to enable notifications on the read characteristic.
	 */
	private static UUID serviceUuid = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static UUID writeUuid = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static UUID readUuid = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private int sequence;
	private boolean connected;
	private boolean ready;
	/**
	 * Holds a BluetoothProfile STATE_* value. connect sets it to CONNECTING, the GATT callback
	 * sets CONNECTED or DISCONNECTED, and disconnect resets it. onDataReceived and sendPacket pass
	 * data only while it is CONNECTED.
	 */
	private int connState;

	/**
	 * Counts writer ticks since the last status packet. parseStatus zeroes it, and checkTimeout
	 * drops the link once it passes 100.
	 */
	private int idleTicks;

	private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice remoteDevice = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic writeChar = null;
    private BluetoothGattCharacteristic readChar = null;
    
    /**
     * Number of slots that the scan, progress and clear loops walk. It starts at the array size,
     * and setSlotCount can lower it.
     */
    private int slotCount;
    private Slot[] slots;
    private Preset[] presets;
    
    /**
     * Scratch space for the 14 name characters of a preset reply, copied into the preset by
     * setName.
     */
    private char[] nameBuf;
    /**
     * Reassembly buffer for one music-info frame, which may arrive spread over several status
     * packets. frameIndex, frameLen and inFrame carry the position between packets.
     */
    private byte[] musicInfoBuf;
    private int frameIndex;
    private int frameLen;
    private boolean inFrame;

    private boolean pendingSync;
    private boolean syncing;
    private int syncDelay;
    private boolean infoPending;
    private boolean fetchWait;
    private boolean commandsQueued;
    private boolean pendingCommand;
    private int pendingCmdId;
    private boolean browsing;
    private int readTimer;
    private int readRetries;
    private boolean readingId3;
    private int id3Timer;
    private int id3Errors;
    private int pageNum;
    private int pageCheckCount;
    private boolean pendingTrack;
    private int pendingTrackIndex;
    private boolean playing;

    private int txLength;
    private byte[] rxBuf;
    private byte[] txBuf;
    private int rxLength;
    private int writePos;
    private volatile boolean running;
    private int pollDelay;
    private boolean downloading;
    private boolean batchMode;
    private int batchIndex;
    private int batchWait;
    private boolean locked;
    private int limit;
    private boolean checkingCustomId;
    private int customId;
    private int customIdTries;
    private boolean idleCheck;
    private int idleCountdown;
    
    private byte[] packetBuf;
    private int rxIndex;
    private int rxPacketLen;
    private boolean inPacket;
    private int slotScan;
    private int readScan;
    private int cycleCount;
    
    private boolean scanning;
    private int connectFailures;
    private boolean busy;
    private int totalMinutes;
    private int totalSeconds;
    private int playMinutes;
    private int playSeconds;
    private int trackTotal;
    private int trackNumber;
    private int modeFlags;
    private int focusSlot;
    
    private CommandBuffer[] commands;
    
    private ArrayList<Folder> folders;
    private ArrayList<Track> tracks;
    private Folder id3Folder;
    private Track id3Track;
    private int folderCount;
    /**
     * The saved* counters are a checkpoint taken each time a folder or page is requested. A read
     * timeout rolls the lists back to these sizes before asking for the same page again.
     */
    private int savedFolderCount;
    private int folderTotal;
    private int savedFolderTotal;
    private int currentFolder;
    private int trackCount;
    private int savedTrackCount;
    
    private int retries;
    private int retryCount;
    private int lastKey;
    /**
     * Next slot index expected in a 0x61 fetch reply. It advances by the number of values each
     * reply carries and wraps to 0 once every slot is filled.
     */
    private int nextFetchIndex;
    private int waitTicks;
    
    private BtEventListener listener;
    private String deviceAddress;
    private WriteThread writer;
    
    /**
     * Fires 5 s after connect. If the link is still only connecting by then, it reports a
     * disconnect, which the handler turns into stopBluetooth.
     */
    private Runnable connectTimeout = new Runnable() {

		@Override
		public void run() {
			if (connState == BluetoothProfile.STATE_CONNECTING) {// 正在连接
				Log.i("BTService", "TimeoutRunnable Disconnected!");
				postEvent(2);
			}
		}
    	
    };

	/**
	 * These callbacks arrive on a Bluetooth binder thread, not the main thread. Listener work is
	 * therefore posted to the handler, while incoming bytes go straight into the synchronized
	 * onDataReceived.
	 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    	@Override
    	public void onConnectionStateChange(BluetoothGatt gatt,
    			int status, int newState) {
    		super.onConnectionStateChange(gatt, status, newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {// 已连接
				connState = newState;
				Log.i("BTService", "Connected to GATT server.");
				Log.i("BTService", "Attempting to start service discovery:" +
						BTService.this.gatt.discoverServices());
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connState = newState;
				connectFailures++;
				if (connectFailures >= 3) {
					postEvent(2);
				}
				else {
					disconnect();// 断开连接
					// The timeout still pending from the attempt that failed is removed, so it
					// cannot fire in the middle of the retry. The retried connect posts its own
					// timeout.
					handler.removeCallbacks(connectTimeout);
		        	handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							connect();// 重新连接
						}
					}, 1000);
				}
                Log.i("BTService", "Disconnected from GATT server.");
			}
    	}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// discoverCharacteristics also turns on notifications. Event 12 makes the handler
				// call startSession, so the writer thread starts only after both characteristics
				// are known.
				if (discoverCharacteristics()) {
					handler.removeCallbacks(connectTimeout);
					postEvent(12);
					Log.i("BTService", "onServicesDiscovered Success");
				}
				else {
					postEvent(2);
					Log.i("BTService", "initCharacteristic Fail!");
				}
			}
			else {
				postEvent(2);
				Log.i("BTService", "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == BluetoothGatt.GATT_FAILURE) {
					Log.i("BTService", "Gatt Write Fail!");
				}
				else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
					Log.i("BTService", "Gatt Write Not Permitted!");
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Each notification payload is fed to the byte-level packet parser. Packets may start
			// in one notification and end in another.
			onDataReceived(characteristic.getValue());
		}
	};
	
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {//蓝牙搜索回调
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The LE scan reports the same device many times, so only the first sighting is kept
			// and sent to the listener as event 100 with its address.
			if (!scannedDevices.contains(device)) {
				scannedDevices.add(device);
				Log.i("BTService", device.getName() + "     RSSI: "+rssi+"dB\n"+device.getAddress());
				postText(100, device.getAddress());
			}
		}
	};
	
	/**
	 * Ends a scan 5 s after startDiscovery and tells the listener through event 101. stopDiscovery
	 * cancels it when a scan is stopped early.
	 */
	private Runnable scanTimeout = new Runnable() {//停止搜索
        public void run() {
			Log.i("BTService", "doBTDiscovery finish!!!");
			scanning = false;
			bluetoothAdapter.stopLeScan(scanCallback);
			postEvent(101);
        }
    };


	private static final int MAX_SLOT_COUNT = 4096;
	private static final int MAX_PRESET_COUNT = 8;
	private static final int COMMAND_COUNT = 5;

	/**
	 * Built when the service object is constructed, so messages run on that thread's looper. Codes
	 * 0 to 2 are connection states routed to notifyState, and the rest map one to one onto
	 * listener callbacks. Code 12 is internal and starts the session.
	 */
	private Handler handler = new Handler() {// 消息的处理
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 0:
                case 1:
                case 2:
			notifyState(msg.what);
			break;

		case 3:
			listener.onReloading();
			break;

                case 101:
			listener.onBTScanOver();
			break;

		case 100:
			listener.onBTScanUpdate((String) msg.obj);
			break;

		case 12:
                startSession();
			break;

		case 4:
			listener.onReloadSuccess();
			break;

		case 13:
			listener.onConnectProgress(msg.arg1);
			break;

		case 6:
			listener.onReloadFail();
			break;

		case 7:
			listener.onCallModeSetting();
			break;

		case 8:
			listener.onCallModeSuccess();
			break;

		case 9:
			listener.onCallModeFail();
			break;

		case 10:
			listener.onDSPDownloading();
			break;

		case 11:
			listener.onDSPDownloadSuccess();
			break;

		case 24:
			listener.onMusicPlayerTrackID3Update();
			break;

		case 14:
			listener.onTotalTimeUpdate(msg.arg1, msg.arg2);
			break;

		case 15:
			listener.onPlayTimeUpdate(msg.arg1, msg.arg2);
			break;

		case 16:
			listener.onTrackNumberUpdate(msg.arg1, msg.arg2);
			break;

		case 17:
			listener.onModeUpdate(msg.arg1, msg.arg2);
			break;

		case 18:
			listener.onPlayModeUpdate(msg.arg1, msg.arg2);
			break;

		case 19:
			listener.onTrackClusterUpdate(msg.arg1);
			break;

		case 20:
			listener.onFolderUpdate(msg.arg1);
			break;

		case 21:
			listener.onTrackUpdate(msg.arg1);
			break;

		case 22:
			listener.onMusicPlayerReloadOver();
			break;

		case 23:
			listener.onMusicPlayerFolderID3Update();
			break;

		case 25:
			listener.onVolumeUpdate(msg.arg1);
			break;

		case 5:
			listener.onDataReceived((char[]) msg.obj);
			break;

        	default:
        		break;
        	}
        	// Unknown codes fall through to the default case and do nothing.
        	super.handleMessage(msg);
        }
    };
	
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * True while no folder scan is running. processPending clears browsing when every folder is
	 * complete, and resetPlayerState clears it too.
	 */
	public boolean isIdle() {
		return !browsing;
	}
	
	public Folder getCurrentFolder() {
		return id3Folder;
	}

	public Track getCurrentTrack() {
		return id3Track;
	}
	
	public Folder getFolder(int index) {
		return folders.get(index);
	}
	
	public Track getTrack(int index) {
		return tracks.get(index);
	}
	
	/**
	 * Linear search by cluster. It returns the folder index of the first track whose cluster
	 * matches, or -1 when none does.
	 */
	public int getTrackFolder(int trackId) {
		for (int i=0; i<tracks.size(); i++) {
			if (trackId == tracks.get(i).getCluster()) {
				return tracks.get(i).getFolderIndex();
			}
		}
		return -1;
	}
	
	/**
	 * Same search as getTrackFolder, but it returns the position in the tracks list, which
	 * requestTrack and sendTrackPlay take as their index.
	 */
	public int findTrackIndex(int trackId) {
		for (int i=0; i<tracks.size(); i++) {
			if (trackId == tracks.get(i).getCluster()) {
				return i;
			}
		}
		return -1;
	}
	
	public int getFolderCount() {
		return folders.size();
	}

	public int getTrackCount() {
		return tracks.size();
	}
    
    public void setListener(BtEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Selecting a device resets the retry counter, so it gets the full three connection attempts,
	 * and then connects at once.
	 */
	public void setDeviceAddress(String address) {
		this.deviceAddress = address;
		connectFailures = 0;
		connect();
	}
	
	/**
	 * Teardown order: the writer thread is stopped and joined while ready is set, and only then is
	 * the GATT closed. A tick therefore cannot build a packet against a closed link. Clearing all
	 * handler callbacks and messages also drops the pending connect or scan timeouts and any
	 * queued events.
	 */
	public void stopBluetooth() {
		Log.i("BTService", "btStopService");
        connected = false;
        if (ready) {
        	ready = false;
        	stopWriter();
        }
        stopDiscovery();
        disconnect();
        this.handler.removeCallbacksAndMessages(null);
        if (listener != null) listener.onConnectFailed();
	}

	/*********************************************************************/
	
    @Override
    public void onCreate() {
        super.onCreate();
		Log.i("BTService", "onCreate");
        binder = new LocalBinder();
		// The scanned-device list is created here rather than in the constructor. startDiscovery
		// and the scan callback must therefore not be used before onCreate.
		scannedDevices = new ArrayList<BluetoothDevice>();
    }
    @Override
    public void onDestroy() {
		shutdown();
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("BTService", "onStartCommand");
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
		Log.i("BTService", "onBind");
    	
		return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
		Log.i("BTService", "onUnbind");
    	return super.onUnbind(intent);
    }
    
    public class LocalBinder extends Binder {
    	public BTService getService() {
    		return BTService.this;
    	}
    }

	/**
	 * Runs before onCreate, so no Context services are used here. Every slot, preset and command
	 * object is allocated once, and the writer and receive paths afterwards only index into these
	 * arrays.
	 */
	public BTService() {
		Log.i("BTService", "BTService Constructor");
        this.ready = false;
        this.connState = BluetoothProfile.STATE_DISCONNECTED;

        // A fresh service walks all 4096 slots until a client calls setSlotCount.
        this.slotCount = MAX_SLOT_COUNT;

        this.slots = new Slot[MAX_SLOT_COUNT];
        for (int i = 0; i < MAX_SLOT_COUNT; i++) {
			this.slots[i] = new Slot();
        }

        this.presets = new Preset[MAX_PRESET_COUNT];
        for (int i = 0; i < MAX_PRESET_COUNT; i++) {
			this.presets[i] = new Preset();
        }

        this.nameBuf = new char[14];

		this.folders = new ArrayList<Folder>();
		this.tracks = new ArrayList<Track>();
		this.id3Folder = new Folder();
		this.id3Track = new Track();

        this.commands = new CommandBuffer[COMMAND_COUNT];
        for (int i = 0; i < COMMAND_COUNT; i++) {
			this.commands[i] = new CommandBuffer();
        }

        this.musicInfoBuf = new byte[80];
        this.rxBuf = new byte[512];
        this.txBuf = new byte[512];
        this.packetBuf = new byte[512];

		this.lastKey = 0;
		this.loadedPreset = 0;
		this.ackPreset = 0;
		this.selectedPreset = 0;
    }

	// 解析状态数据包
	private void parseStatus() {
		if (packetBuf[3] == (byte) 0x82) {
			idleTicks = 0;
			feedMusicBytes(5, packetBuf[4]);
		}
		else if (packetBuf[3] == (byte) 0x80) {
			idleTicks = 0;
			// The short layout refreshes only seconds, so the minutes sent with event 14 are the
			// ones kept from the last full status.
			totalSeconds = packetBuf[4] & 0xFF;
			postMessage(14, totalMinutes, totalSeconds);
			playMinutes =  packetBuf[5] & 0xFF;
			playSeconds = packetBuf[6] & 0xFF;
			postMessage(15, playMinutes, playSeconds);
			// Bytes 7 to 10 form a big-endian 32-bit cluster. For example, 00 01 02 03 gives
			// 0x00010203.
			postArg(19, ((packetBuf[7] & 0xFF) << 24) | ((packetBuf[8] & 0xFF) << 16) | ((packetBuf[9] & 0xFF) << 8) | (packetBuf[10] & 0xFF));
		}
		else {
			idleTicks = 0;
			modeFlags = packetBuf[5] & 0xFF;
			if ((packetBuf[3] & 0xFF) == 0) {
				modeFlags |= 0x80;
			}
			postArg(25, packetBuf[6] & 0xFF);
			postMessage(17, (packetBuf[7] & 0xF0) >> 4, packetBuf[7] & 0xF);

			// Track number and track total are little-endian. Byte 10 = 0x05 and byte 11 = 0x01
			// give 0x0105 = 261.
			trackNumber = ((packetBuf[11] & 0xFF) << 8) | (packetBuf[10] & 0xFF);
			trackTotal = ((packetBuf[9] & 0xFF) << 8) | (packetBuf[8] & 0xFF);
			postMessage(16, trackNumber, trackTotal);

			totalMinutes = packetBuf[12] & 0xFF;
			totalSeconds = packetBuf[13] & 0xFF;
			postMessage(14, totalMinutes, totalSeconds);

			// Play mode is sent as two masked values, bit 3 and the high nibble of byte 14,
			// without shifting.
			postMessage(18, packetBuf[14] & 8, packetBuf[14] & 0xF0);
		}
	}
	
    private void resetFrame() {
    	inFrame = false;
    	frameLen = 0;
    	frameIndex = 0;
    }
    
	/**
	 * One writer-thread cycle. With pollDelay at 10, as startSession sets it, a cycle is about 100
	 * ms. Player timers and music commands go first, then sync, custom-ID check, slot reads and
	 * slot writes. The three preset scans run only on every fifth cycle.
	 */
	private void tick() {
		processTimers();
		sendSyncRequest();
		sendCustomIdCheck();
		updateIdleCountdown();
        sendSlotReadRequests();
        sendSlotBlocks();

        cycleCount++;
        if (cycleCount >= 5) {
            cycleCount = 0;
            sendPresetLoadRequest();
            sendPresetSaveRequest();
            sendPresetSelectRequest();
        }
	}
	
	/**
	 * In normal mode it scans for slots that are waiting to be written, starting at slotScan. It
	 * packs up to three 4-byte entries (index high/low, value high/low) into one 0x03 packet of 12
	 * + 5 = 17 bytes, and the next call resumes after the last slot sent. Batch mode sends six
	 * consecutive values from batchIndex in one 0x31 packet.
	 */
	private void sendSlotBlocks() {
		int i, j;
		if (!batchMode) {
			txLength = 0;
			writePos = 3;
            for (i = slotScan; i < slotCount; i++) {
                if (slots[i].isWritePending()) {
					if (i != focusSlot - 1) {
					}
                    // A slot that is already locked, meaning a request for it has not been
                    // answered, ends the session with a disconnect event.
                    if (!slots[i].tryLock()) {
                        slots[i].unlock();
						postEvent(2);
						return;
                    }

					txBuf[writePos++] = (byte) (i >> 8);
					txBuf[writePos++] = (byte) i;
					txBuf[writePos++] = (byte) (slots[i].getWriteValue() >> 8);
					txBuf[writePos++] = (byte) slots[i].getWriteValue();
                    txLength += 4;

                    if (txLength >= 12) {
						slotScan = i + 1;
                        break;
                    }
                }
            }

            // The loop ran to the end without filling a packet, so the next scan starts again from
            // slot 0. When the break took the last slot, slotScan equals slotCount, the next loop
            // body is skipped, and this resets it as well.
            if (i == slotCount) {
				slotScan = 0;
            }

            if (txLength > 0) {
                // The 5 extra bytes are the 3-byte header and 2-byte CRC that sendPacket adds
                // around the payload.
                txLength += 5;
                sendPacket(txLength, 0x03);
            }
		} else {
			// A block is sent only while at least six slots remain before limit - 1. For example,
			// with limit 20 the block at batchIndex 12 is sent (7 left), but at 18 only 1 is left.
			// Batch mode then ends after 10 idle ticks.
			if (limit - 1 - batchIndex < 6) {
				batchWait++;
				if (batchWait >= 10) {
					batchWait = 0;
					batchMode = false;
					batchIndex = 0;
				}
			} else {
				txLength = 0;
				writePos = 3;
				txBuf[writePos++] = (byte) (batchIndex >> 8);
				txBuf[writePos++] = (byte) batchIndex;
				// Payload is the 2-byte start index plus six 2-byte values, 14 bytes in all, which
				// makes a 19-byte packet.
				txLength += 2;
				for (j = 0; j < 6; j++) {
					i = batchIndex + j;
					txBuf[writePos++] = (byte) (slots[i].getWriteValue() >> 8);
					txBuf[writePos++] = (byte) slots[i].getWriteValue();
					txLength += 2;
				}

				txLength += 5;
				sendPacket(txLength, 0x31);
				batchIndex += 6;
			}
		}

        // During a download the finish is reported as event 11 once no slot is waiting. Until
        // then, progress is posted every fourth tick.
        if (downloading) {
            if (allSlotsWritten()) {
                downloading = false;
                pollDelay = 10;
				postEvent(11);
            } else {
                retryCount++;
                if (retryCount >= 4) {
                    retryCount = 0;
					postArg(13, writeProgress());
                }
            }
        }
	}
	
    private boolean allSlotsWritten() {
		for (int i = 0; i < slotCount; i++) {
            if (slots[i].isWritePending()) {
                return false;
            }
        }
        return true;
	}
	
    /**
     * Percentage of active slots whose write has been confirmed. For example, 256 of 1024 gives
     * 25.
     */
    private int writeProgress() {
        int count = 0;
		for (int i = 0; i < slotCount; i++) {
            if (!slots[i].isWritePending()) {
                count++;
            }
        }
        return (int)((double)count / (double)slotCount * 100);
    }

    /**
     * Paused while a sync delay is still counting down. Otherwise it packs up to seven 2-byte slot
     * indices into one 0x06 read packet (14 + 5 = 19 bytes), resuming from readScan as the write
     * scan does.
     */
    private void sendSlotReadRequests() {
        if (syncDelay != 0) {
            return;
        }

		int i;
        if (!fetchWait) {
            txLength = 0;
            writePos = 3;
            for (i = readScan; i < slotCount; i++) {
                if (slots[i].isReadPending()) {
                    if (!slots[i].tryLock()) {
                        slots[i].unlock();
						postEvent(2);
						return;
                    }

					txBuf[writePos++] = (byte) (i >> 8);
					txBuf[writePos++] = (byte) i;
                    txLength += 2;

                    if (txLength >= 14) {
						readScan = i + 1;
                        break;
                    }
                }
            }

            if (i == slotCount) {
				readScan = 0;
            }

            if (txLength > 0) {
                txLength += 5;
                sendPacket(txLength, 0x06);
            }
		} else {
            waitTicks++;
            if (waitTicks >= 20) {
                waitTicks = 0;
                retries++;
                if (retries >= 5) {
                    retries = 0;
					postEvent(2);
					return;
                }

				writePos = 3;
				txBuf[writePos++] = (byte) (nextFetchIndex >> 8);
				txBuf[writePos++] = (byte) nextFetchIndex;
                // The packet is 7 bytes: 3 header bytes, the 2-byte start index and a 2-byte CRC.
                sendPacket(7, 0x61);
            }
		}

        // While syncing, event 4 is posted once every slot has its value. Until then, read
        // progress goes out every second tick.
        if (syncing) {
            if (allSlotsRead()) {
                syncing = false;
				postEvent(4);
            } else {
                retryCount++;
                if (retryCount >= 2) {
                    retryCount = 0;
					postArg(13, readProgress());
                }
            }
        }
	}
	
    private boolean allSlotsRead() {
		for (int i = 0; i < slotCount; i++) {
            if (slots[i].isReadPending()) {
                return false;
            }
        }
        return true;
	}
	
    private int readProgress() {
        int count = 0;
		for (int i = 0; i < slotCount; i++) {
            if (!slots[i].isReadPending()) {
                count++;
            }
        }
        return (int)((double)count / (double)slotCount * 100);
    }

    /**
     * Sends the one-byte 0x00 query on odd tries only (1, 3, ..., 19), so a request goes out every
     * other tick. If no reply clears the flag by the 20th try, about two seconds, the link is
     * dropped.
     */
    private void sendCustomIdCheck() {
        if (checkingCustomId) {
            customIdTries++;
            if (customIdTries >= 20) {
                customIdTries = 0;
				checkingCustomId = false;
				postEvent(2);
            }
            else if (customIdTries % 2 == 1) {
            	Log.i("BTService", "checkCustomID");
            	txLength = 6;
				writePos = 3;
				txBuf[writePos++] = 0;

                sendPacket(txLength, 0);
            }
        }
    }
	
    /**
     * Counts down from 9 to 0 and starts again at 9 while nothing else is busy. Any sync,
     * download, preset or ID check holds it at 9.
     */
    private void updateIdleCountdown() {
        if (idleCheck && (!syncing) && (!downloading) && (!busy) && (!checkingCustomId)) {
            if (idleCountdown > 0) {
                idleCountdown--;
            } else {
                idleCountdown = 9;
            }
        } else {
            idleCountdown = 9;
        }
	}
	
    /**
     * Sends one 0xF0 packet carrying lastKey when a sync is flagged. While syncing, it also counts
     * down syncDelay, which gates sendSlotReadRequests.
     */
    private void sendSyncRequest() {
		if (pendingSync) {
            pendingSync = false;
            writePos = 3;
            txBuf[writePos++] = (byte) lastKey;
            sendPacket(1 + 5, 0xF0);
        }

        if (syncing && syncDelay > 0) {
            syncDelay--;
        }
	}
    
    /**
     * 发送预置名称或锁定请求
     */
    private void sendPresetSaveRequest() {
		// At most one preset is handled per pass, the lowest index with a save request. ackPreset
		// records which preset the untagged 0x10 or 0x11 reply belongs to. On the wire, presets
		// are numbered from 1.
		for (int i = 0; i < MAX_PRESET_COUNT; i++) {
			if (presets[i].isSaveRequested()) {
				if (!presets[i].tryLock()) {
					presets[i].unlock();
					postEvent(2);
				} else if (!locked) {
					ackPreset = i;
					writePos = 3;
					txBuf[writePos++] = (byte) (i + 1);
					writePos = 4;
					char[] cs = presets[i].getName();
					for (int j = 0; j < 14; j++) {
						txBuf[writePos++] = (byte) cs[j];
					}
					// Length 20 is the 3-byte header, 1 preset byte, 14 name bytes and the 2-byte
					// CRC. Each char is cut to its low byte.
					sendPacket(16 + 4, 0x10);
				} else {
					ackPreset = i;
					writePos = 3;
					txBuf[writePos++] = (byte) (i + 1);
					sendPacket(1 + 5, 0x11);
				}
				break;
			}
		}
    }
	
	/**
	 * 发送预置读取请求
	 */
    private void sendPresetLoadRequest() {
		// Asks for the name of the lowest preset flagged for loading. The 0x04 reply fills the
		// name and clears the flag.
		for (int i = 0; i < MAX_PRESET_COUNT; i++) {
			if (presets[i].isLoadRequested()) {
				if (!presets[i].tryLock()) {
					presets[i].unlock();
					postEvent(2);
				} else {
					writePos = 3;
					txBuf[writePos++] = (byte) (i + 1);
					sendPacket(1 + 5, 0x04);
				}
				break;
			}
		}
	}
	
	private int loadedPreset;
	private int ackPreset;
    /**
     * The chosen index is kept in selectedPreset so that the 0x01 reply is accepted only for this
     * preset.
     */
    private void sendPresetSelectRequest() {
		for (int i = 0; i < MAX_PRESET_COUNT; i++) {
			if (presets[i].isSelectRequested()) {
				if (!presets[i].tryLock()) {
					presets[i].unlock();
					postEvent(2);
				} else {
					selectedPreset = i;
					writePos = 3;
					txBuf[writePos++] = (byte) (i + 1);
					sendPacket(1 + 5, 0x01);
				}
				break;
			}
		}
	}
    
    /**
     * Player work is skipped while playing is false, but the idle timeout keeps counting either
     * way.
     */
    private void processTimers() {
        checkTimeout();
        if (playing) {
            processPending();
            sendCommands();
        }
    }

    private void checkTimeout() {
        idleTicks++;
        if (idleTicks > 100) {
            idleTicks = 0;
            Log.i("BTService", "*** btMusicPlayerTimeout!!! ***");
            postEvent(2);
        }
    }

    /**
     * Does one job per tick, in priority order: a queued command, then a track request, then ID3
     * polling, then the folder walk. It is synchronized with the public request methods, which set
     * these flags from other threads.
     */
    private synchronized void processPending() {
        if (pendingCommand) {
            pendingCommand = false;
            sendMusicCommand(pendingCmdId);
        }
        else if (pendingTrack) {
            pendingTrack = false;
            sendTrackPlay(pendingTrackIndex);
        }
        else if (readingId3) {
            id3Timer++;
            // A request goes out whenever 20 ticks pass without both ID3 names arriving.
            // startId3Read presets the timer to 20 so the first tick sends at once. More than five
            // timeouts drop the link.
            if (id3Timer > 20) {
                id3Timer = 0;
                id3Errors++;
                if (id3Errors > 5) {
                    id3Errors = 0;
                    postEvent(2);
                }
                if (id3Errors > 1) {
                    Log.i("BTService", String.format("*** btMusicPlayerReadID3Error - %d !!! ***", id3Errors));
                }
                requestCommand(8);
            }
        }
        else if (browsing) {
            // Set when a directory entry or empty-folder notice has been processed. The walk then
            // moves on: it selects the first incomplete folder, or pages down when that folder is
            // already current.
            if (infoPending) {
                infoPending = false;
                readTimer = 0;
                readRetries = 0;

                boolean complete = true;
                // First step of a fresh scan: only ROOT is known and no tracks yet, so ROOT is
                // selected and its tracks start at index 0.
                if (folderTotal == 1 && trackCount == 0) {
                	folders.get(currentFolder).setFirstTrackIndex(trackCount);
					sendFolderSelect(0);
                } else {
					for (int i = 0; i < folderTotal; i++) {
						if (!folders.get(i).isComplete()) {
                            if (i != currentFolder) {
                                currentFolder = i;
                                folderCount = currentFolder + 1;
                                folders.get(currentFolder).setFirstTrackIndex(trackCount);
								sendFolderSelect(currentFolder);
                                pageNum = 0;
                                Log.i("BTService", "setMusicPlayerFolderIn: " + currentFolder);
                            } else {
                                Log.i("BTService", "setMusicPlayerPageDown!");
                                requestCommand(10);
                                pageNum++;
                            }
                            savedFolderCount = folderCount;
                            savedFolderTotal = folderTotal;
                            savedTrackCount = trackCount;
                            complete = false;
                            break;
                        }
                    }

                    // No folder is left incomplete. The listener gets event 22 and the walk stops.
                    if (complete) {
                        Log.i("BTService", "musicFolders CheckOver!");
                        Log.i("BTService", "pageCheckCount: " + pageCheckCount);
                        Log.i("BTService", "musicFolders size: " + folders.size());
                        Log.i("BTService", "musicTracks size: " + tracks.size());

                        pageCheckCount = 0;
                        postEvent(22);
                        browsing = false;
                    }
                }
            }

            // Counts ticks since the last entry. After 20 it undoes any partial page back to the
            // checkpoint and asks for the same page again. More than five timeouts drop the link.
            readTimer++;
            if (readTimer > 20) {
                readTimer = 0;
                readRetries++;
                if (readRetries > 5) {
                    readRetries = 0;
                    Log.i("BTService", "*** btMusicPlayerReadInfoError!!! ***");
                    postEvent(2);
                }
                pageCheckCount++;
                Log.i("BTService", "+++++++++++++++ setMusicPlayerPage: " + pageNum + " +++++++++++++++");
                Log.i("BTService", "+++++++++++++++ setMusicPlayerPageCount: " + pageCheckCount + " +++++++++++++++");

                // Removal runs from the end down to the checkpoint size, so each remove takes the
                // current last element. For example, folderCount 7 with checkpoint 5 removes
                // indices 6 and then 5.
                for (int i = folderCount; i > savedFolderCount; i--) {
                    folders.remove(i - 1);
                }
                for (int i = trackCount; i > savedTrackCount; i--) {
                    tracks.remove(i - 1);
                }
                folderCount = savedFolderCount;
                folderTotal = savedFolderTotal;
                trackCount = savedTrackCount;

                resetFrame();
                sendPageNumber(pageNum);
            }
        }
    }
    
    /**
     * Packs every pending CommandBuffer into one 0x72 packet of 3 bytes each, in the order byte 0,
     * 1, 2. Up to five commands give 15 + 5 = 20 bytes.
     */
    private void sendCommands() {
        if (commandsQueued) {
        	
            commandsQueued = false;
            txLength = 0;
            writePos = 3;

            for (int i = 0; i < COMMAND_COUNT; i++) {
                if (commands[i].isPending()) {
                    commands[i].setPending(false);
                    txBuf[writePos++] = commands[i].getByte(0);
                    txBuf[writePos++] = commands[i].getByte(1);
                    txBuf[writePos++] = commands[i].getByte(2);
					Log.i("BTService",
							String.format("cmdBase[%d] send - %02X, %02X, %02X", i, commands[i].getByte(2), commands[i].getByte(1),
									commands[i].getByte(0)));
                    txLength += 3;
                }
            }

            if (txLength > 0) {
                txLength += 5;
                sendPacket(txLength, 0x72);
            }
        }
    }
	
    /**
     * Drops every queued read and write and releases all locks. stopWriter calls it after the
     * writer has stopped, so no scan sees a half-cleared state.
     */
    private synchronized void clearSlots() {
		for (int i = 0; i < slotCount; i++) {
            slots[i].setWritePending(false);
            slots[i].setReadPending(false);
            slots[i].unlock();
        }
    }
	
    private synchronized void clearPresets() {
		for (int i = 0; i < MAX_PRESET_COUNT; i++) {
            presets[i].setLoadRequested(false);
            presets[i].setNameRequested(false);
            presets[i].setSaveRequested(false);
            presets[i].unlock();
        }
	}
    
	private synchronized void postMessage(int what, int arg1, int arg2) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        this.handler.sendMessage(message);
    }
    
    private synchronized void postText(int what, String text) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = text;
        this.handler.sendMessage(message);
    }
    
    private synchronized void postChars(int what, char[] text) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = text;
        this.handler.sendMessage(message);
    }
    
    /**
     * Enabling notification locally is not enough. The CCC descriptor must also be written on the
     * remote side, and a characteristic without it is treated as a failed connection.
     */
    private void setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt.setCharacteristicNotification(characteristic, enable)) {
            Log.i("BTService", "设置通知成功！");
        } else {
            Log.i("BTService", "设置通知失败！");
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        Log.i("BTService", "descriptor: " + descriptor);
        if (descriptor != null) {
            Log.i("BTService", "write descriptor: " + descriptor.getUuid().toString());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            postEvent(2);
        }
    }
    
    /**
     * Logs every service and characteristic UUID, with no effect on state.
     */
    private void logServices(List<BluetoothGattService> gattServices) {
    	for (BluetoothGattService gattService : gattServices) {
            String out = gattService.getUuid().toString();
            Log.i("BTService", "Service ID: " + gattService.getInstanceId() + " String: " + out);

            for (BluetoothGattCharacteristic chara : gattService.getCharacteristics()) {
                out = chara.getUuid().toString();
                Log.i("BTService", "Characteristic ID: " + chara.getInstanceId() + " String: " + out);
            }
        }
    }
   
    /**
     * 当接收到蓝牙发送的数据时
     * 把接收到的数据放入到接收缓存里
     * @param value
     */
    private synchronized void onDataReceived(byte[] value) {
        if (connState == BluetoothProfile.STATE_CONNECTED) {
            // Notifications longer than rxBuf are copied and parsed in 512-byte pieces. The parser
            // keeps its state between calls, so a packet may cross a boundary.
            for (int offset = 0; offset < value.length; offset += rxBuf.length) {
                rxLength = Math.min(rxBuf.length, value.length - offset);
				System.arraycopy(value, offset, rxBuf, 0, rxLength);
                parseIncoming();
            }
        }
    }

    private synchronized void postArg(int what, int arg) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg;
        this.handler.sendMessage(message);
    }
    
    /**
     * Feeds one status chunk into the music-info frame. A frame starts with 0xAA, bytes 1 to 2
     * give a big-endian length, and the checksum is at index frameLen + 2. For frameLen 10, the
     * frame is 13 bytes with the checksum at index 12.
     */
    private void feedMusicBytes(int offset, int length) {
    	for (int i=0; i<length; i++) {
    		byte data = packetBuf[offset+i];
    		if (!inFrame) {
    			if (frameIndex == 0 && data == (byte) 0xAA) {
    				Log.i("BTService", "*** 0xAA ***");
    				inFrame = true;
    				frameLen = 0;
    				musicInfoBuf[frameIndex] = data;
    			}
    		} else {
				frameIndex++;
				if (frameIndex >= musicInfoBuf.length) {
					resetFrame();
				}
				musicInfoBuf[frameIndex] = data;

				if (frameIndex == 1) {
					frameLen = (data & 0xFF) << 8;
				} else {
					if (frameIndex == 2) {
						frameLen = (data & 0xFF) | frameLen;
						Log.i("BTService", "musicInfoLen: " + frameLen);
                    	
                    	// Lengths that cannot fit in the 80-byte buffer discard the frame. The
                    	// following bytes are then ignored until the next 0xAA at frame start.
                    	if (frameLen >= musicInfoBuf.length) {
                    		resetFrame();//重置
                    	}
                    }
                }

				if (frameLen > 0 && frameIndex == frameLen + 3 - 1) {
					int crcRead = this.musicInfoBuf[frameIndex] & 0xFF;
					int sum = 0;
                    // The checksum is the low byte of the signed sum of bytes 0 to frameLen + 1,
                    // compared with the byte after them.
                    for (int j=0; j<frameLen+2; j++) {
						sum += this.musicInfoBuf[j];
                    }
                    
					int crc = ((byte) sum) & 0xFF;

                    Log.i("BTService", "crc_read: " + crcRead);
                    Log.i("BTService", "crc: " + crc);
                    processMusicInfo(crc == crcRead);
                    resetFrame();
                }
            }
        }
    }
    
    /**
     * Byte 3 of a valid frame picks the kind: 0 is ID3 text, 2 marks the current folder as empty,
     * and anything else is a directory entry. Flags byte 6 uses bit 0 for track against folder,
     * bit 6 for the last entry and bit 7 for two-byte name characters. The cluster is big-endian
     * in bytes 8 to 11, and the name starts at byte 12.
     */
    private void processMusicInfo(boolean valid) {
		Log.i("BTService", "==== musicPlayerInfoProcess: " + valid + " ===");
        if (valid) {
            boolean id3Info;
            if ((musicInfoBuf[3] & 0xFF) == 0) {
                Log.i("BTService", "id3 info read");
                id3Info = true;
			} else if ((musicInfoBuf[3] & 0xFF) == 2) {
                Log.i("BTService", "folder is empty!");
				folders.get(currentFolder).setComplete(true);
				infoPending = true;
                return;
            } else {
                id3Info = false;
            }

            int index = ((musicInfoBuf[4] & 0xFF) << 8) | (musicInfoBuf[5] & 0xFF);
            Log.i("BTService", "index: " + index);
            int flags = musicInfoBuf[6] & 0xFF;// flags（0：文件夹，1：文件 和 是否最后）
            int cluster = ((musicInfoBuf[8] & 0xFF) << 24) | ((musicInfoBuf[9] & 0xFF) << 16) | ((musicInfoBuf[10] & 0xFF) << 8) | (musicInfoBuf[11] & 0xFF);
            Log.i("BTService", String.format("cluster: %08X", cluster));
            
            byte[] nameBytes;
            // The name spans indices 12 to frameLen + 1, so it holds frameLen - 10 bytes.
            // Directory entries also drop a terminator, 2 bytes when wide and 1 when narrow.
            int nameLen = frameLen - 10;
            if ((flags & 0x80) == 0x80) {
				if (!id3Info) {
                    nameLen -= 2;
                }
                nameBytes = new byte[nameLen];
                // Wide names arrive in reversed byte pairs. Each pair is swapped while copying, so
                // Folder and Track receive high byte first.
                for (int j = 0; j < nameLen / 2; j++) {
					nameBytes[(j * 2) + 1] = musicInfoBuf[(j * 2) + 12];
					nameBytes[(j * 2)] = musicInfoBuf[(j * 2) + 12 + 1];
                }
            } else {
				if (!id3Info) {
                    nameLen--;
                }
                // Narrow names are widened to two bytes per character with a zero high byte. For
                // frameLen 16, that is 6 - 1 = 5 characters and 10 name bytes.
                int ascLen = nameLen * 2;
                nameBytes = new byte[ascLen];
                for (int j = 0; j < nameLen; j++) {
					nameBytes[j * 2] = 0;
					nameBytes[(j * 2) + 1] = musicInfoBuf[j + 12];
                }

                nameLen = ascLen;
            }
            
            if (!id3Info) {
                int start = folders.get(currentFolder).getFirstTrackIndex();
                if ((flags & 1) == 0) {
                    Log.i("BTService", "folder: " + folderCount);
                    Folder folder = new Folder();
                    folder.setNameBytes(nameBytes, 0, nameLen);
                    folder.setCluster(cluster);
                    folder.setComplete(false);
                    folder.setHasTracks(false);
					// New entries are inserted at folderCount and trackCount rather than appended.
					// These counters are what the timeout rollback trims back to the checkpoint.
					folders.add(folderCount, folder);

                    Log.i("BTService", "String:" + folders.get(folderCount).getName());
                    folderCount++;
                    folderTotal++;
                }
                else if ((flags & 1) == 1) {
                    Track track = new Track();
                    track.setFolderIndex(currentFolder);
                    track.setCluster(cluster);
                    track.setNameBytes(nameBytes, 0, nameLen);
                    tracks.add(trackCount, track);

                    Log.i("BTService", "String:" + tracks.get(trackCount).getName());
                    // The first track stored for a folder marks the folder as having tracks and
                    // tells the listener. Each track also sends its own update.
                    if (trackCount == start) {
						folders.get(currentFolder).setHasTracks(true);
						postArg(20, currentFolder);
                    }
					postArg(21, trackCount);
                    trackCount++;
                    Log.i("BTService", "track: " + trackCount);
					folders.get(currentFolder).setTrackCount(trackCount - start);
                }

                if ((flags & 0x40) == 0x40) {//Last
					folders.get(currentFolder).setComplete(true);
                }
                
                infoPending = true;
			} else {
                // ID3 text keeps its terminator in nameLen, so one trailing pair of zero bytes is
                // removed here.
                if (nameBytes[nameLen - 1] == 0 && nameBytes[nameLen - 2] == 0) {
                    nameLen -= 2;
                }

                if ((flags & 1) == 0) {
					id3Folder.setNameBytes(nameBytes, 0, nameLen);
					id3Folder.setComplete(true);
                    Log.i("BTService", "ID3-Folder String:" + id3Folder.getName());
					postEvent(23);
                }
                else if ((flags & 1) == 1) {
					id3Track.setNameBytes(nameBytes, 0, nameLen);
					id3Track.setComplete(true);
                    Log.i("BTService", "ID3-Track String:" + id3Track.getName());
					postEvent(24);
                }

				// ID3 polling stops only after both the folder name and the track name have
				// arrived.
				if (id3Folder.isComplete() && id3Track.isComplete()) {
					readingId3 = false;
                }
            }
        }
    }
    
    /**
     * 发送数据包
     * @param length
     * @param cmd
     */
	private synchronized void sendPacket(int length, int cmd) {
		this.txBuf[0] = (byte) 0x80;// fix:0x80
		this.txBuf[1] = (byte) (length - 2);// Msg size
		this.txBuf[2] = (byte) cmd;// command
		int crc = Crc.compute(this.txBuf, length - 2);
		this.txBuf[this.writePos++] = (byte) (crc >> 8);
		this.txBuf[this.writePos++] = (byte) crc;
		if (this.connState == BluetoothProfile.STATE_CONNECTED && writeChar != null) {
			// Only the used part of txBuf is copied, because the characteristic value is sent
			// whole.
			byte[] buffer = new byte[length];
			System.arraycopy(this.txBuf, 0, buffer, 0, length);
			writeChar.setValue(buffer);// 特征
			gatt.writeCharacteristic(writeChar);
		}
	}
	
	private void shutdown() {
		// Android destroys this bound service only after its last client has unbound, so the
		// listener is dropped first: the activity that set it has gone.
		listener = null;
    	stopBluetooth();
		Log.i("BTService", "onDestroy");
    }
    
    /**
     * Posts event 0 first so the listener hears about connecting before any work. A new GATT is
     * opened only when none exists and the state is disconnected. An existing one is reconnected,
     * and both paths arm the 5 s timeout.
     */
    private void connect() {
		postEvent(0);
    	
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
		bluetoothAdapter.cancelDiscovery();
		
		if (gatt == null && connState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.i("BTService", "try to connect with connectGatt");
			gatt = remoteDevice.connectGatt(this, false, gattCallback);// 连接 蓝牙服务
			connState = BluetoothProfile.STATE_CONNECTING;// 正在连接
            handler.postDelayed(connectTimeout, 5000);
        }
		else if (gatt != null) {
			Log.i("BTService", "try to re-connect with connectGatt");
			gatt.connect();// 重新连接
			gatt.discoverServices();
			connState = BluetoothProfile.STATE_CONNECTING;// 正在连接
			handler.postDelayed(connectTimeout, 5000);
        }
		else {
			Log.i("BTService", "status error!");
            postEvent(2);
        }
    }

	private synchronized void postEvent(int what) {
        Message message = Message.obtain();
        message.what = what;
        this.handler.sendMessage(message);
    }
    
    /**
     * GATT disconnect is requested only while a link is in progress. The GATT is always closed and
     * released, so the next connect opens a new one.
     */
    private synchronized void disconnect() {
        if (writeChar != null) writeChar = null;
        if (readChar != null) readChar = null;
        if(gatt != null) {
        	if (connState == BluetoothProfile.STATE_CONNECTING || connState == BluetoothProfile.STATE_CONNECTED) {
        		gatt.disconnect();
        	}
            gatt.close();
            gatt = null;
		}
		connState = BluetoothProfile.STATE_DISCONNECTED;
        Log.i("BTService", "设备关闭!");
    }
    
    /**
     * 通知蓝牙连接回调方法
     * @param event
     */
	private void notifyState(int event) {
		if (event == 0) {
        	listener.onConnecting();
			Log.i("BTService", "Device Connecting");
		} else if (event == 1) {
			listener.onConnected();
			Log.i("BTService", "Device Connected");
            connected = true;
        } else {
        	listener.onDisconnected();
			Log.i("BTService", "Device Disconnected");
            stopBluetooth();
        }
	}
    
	/**
	 * Loops tick() until running is cleared. running is volatile so the flag set by stopWriter on
	 * another thread is seen, and the sleep is pollDelay × 10 ms.
	 */
	private class WriteThread extends Thread {
        public void run() {
            super.run();
            while (running) {
                tick();

                try {
                    Thread.sleep(pollDelay * 10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            Log.i("BTService", "WriteThread Over!");
        }
    }
    
    /**
     * Runs on the handler thread after characteristics are found. Any earlier writer is stopped
     * first, so two threads never share txBuf. All protocol flags start clear except the custom-ID
     * check, which must pass before event 1 marks the link connected.
     */
    private void startSession() {
        if (ready) stopWriter();
        connected = false;
        ready = true;
        inPacket = false;
        rxIndex = 0;
        rxPacketLen = 0;
        running = true;
        pollDelay = 10;
        checkingCustomId = true;
        customIdTries = 0;
        idleCheck = true;
        idleCountdown = 9;
        sequence = 0;
        pendingSync = false;
        syncing = false;
        fetchWait = false;
        busy = false;
        downloading = false;
        batchMode = false;
        locked = false;
        playing = true;
        idleTicks = 0;
        resetPlayerState();
        writer = new WriteThread();
        writer.start();
    }

    /**
     * Stops the loop and waits for the thread to end before clearing slots, presets and player
     * lists, so the writer never runs against half-reset state.
     */
    private void stopWriter() {
        idleCheck = false;
        running = false;
        try {
            writer.join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        clearSlots();
        clearPresets();
        resetPlayerState();
    }
    
    private boolean discoverCharacteristics() {
        List<BluetoothGattService> supportedGatt = gatt.getServices();
        Log.i("BTService", supportedGatt.toString());
        logServices(supportedGatt);
        
        // Both characteristics must belong to the expected service. When the service is missing,
        // the fields stay as they were, and disconnect leaves them null.
        BluetoothGattService bluetoothGattService = gatt.getService(serviceUuid);
        if (bluetoothGattService != null) {
            // 获取对应的Characteristic
        	writeChar = bluetoothGattService.getCharacteristic(writeUuid);
        	readChar = bluetoothGattService.getCharacteristic(readUuid);
        }
        
        if (writeChar != null && readChar != null) {
        	Log.i("BTService", "writeCharacteristic UUID: " + writeChar.getUuid());
        	Log.i("BTService", "readCharacteristic UUID: " + readChar.getUuid());
        	setNotify(readChar, true);// 设置通知
        } else {
        	return false;
        }
        return true;
    }
   
    /**
     * Frames bytes into packetBuf. A packet starts with 0x80, and byte 1 holds its length n, which
     * excludes the 2-byte CRC. It ends at index n + 1, and the CRC over bytes 0 to n - 1 is
     * checked before handlePacket runs. Bytes outside a packet that are not 0x80 are skipped.
     */
    private void parseIncoming() {
        for (int i=0; i<rxLength; i++) {
            byte data = rxBuf[i];
            if (inPacket) {
                rxIndex++;
                // A packet that would overrun the 512-byte buffer is dropped and framing starts
                // again.
                if (rxIndex >= packetBuf.length) {
					rxIndex = 0;
					inPacket = false;
                }

                packetBuf[rxIndex] = data;

                if (rxIndex == 1) {
                	rxPacketLen = data & 0xFF;
                }

                if (rxPacketLen > 0 && rxIndex == rxPacketLen + 2 - 1) {
                    int expected = ((packetBuf[rxIndex - 1] & 0xFF) << 8) | (packetBuf[rxIndex] & 0xFF);
					if (Crc.compute(packetBuf, rxPacketLen) == expected) {
                        handlePacket();
                    }
					rxIndex = 0;
					inPacket = false;
                }
            }
			else if (rxIndex == 0 && data == (byte) 0x80) {
                inPacket = true;
                rxPacketLen = 0;
                packetBuf[rxIndex] = data;
            }
        }
    }
    
    private void handlePacket() {
        int id, slotValue, preset;
        
        // The cases are the decimal forms of the request codes: 3 and 0x31 (49) confirm writes, 6
        // and 0x61 (97) return reads, 0x10 (16) and 0x11 (17) answer saves, and 0x71 (113) is the
        // status stream.
        switch (packetBuf[2]) {// command
        case 0:
            // Bytes 3 to 4 hold a big-endian ID that must equal the one set by setCustomId. A
            // mismatch drops the link. Either way the check stops.
            if (((packetBuf[3] & 0xFF) << 8 | (packetBuf[4] & 0xFF)) != customId) {
				postEvent(2);
            } else {
				postEvent(1);
            }
			checkingCustomId = false;
			customIdTries = 0;
            break;

        case 3:
            for (int i = 3; i < rxPacketLen; i += 4) {
                id = ((packetBuf[i] & 0xFF) << 8) | (packetBuf[i + 1] & 0xFF);// slot
                slotValue = ((packetBuf[i + 2] & 0xFF) << 8) | (packetBuf[i + 3] & 0xFF);// value
                if (id >= slots.length) {
                    continue;
                }
                
            	if (id != focusSlot - 1) {
                }
                
                // A write counts as confirmed only when the echoed value equals the value
                // requested. A mismatch leaves the slot pending, so the scan sends it again once
                // it is unlocked.
                if (slotValue == slots[id].getWriteValue()) {
                    slots[id].setWritePending(false);

                    slots[id].setValue(slotValue);
                }
                slots[id].unlock();
            }
            break;

        case 4:
            // Preset numbers are 1-based on the wire, and the signed byte is range-checked before
            // it is used as an index.
            preset = packetBuf[3] - 1;
            if (preset < 0 || preset >= MAX_PRESET_COUNT) {
                break;
            }

            for (int i = 0; i < 14; i++) {
                nameBuf[i] = (char) packetBuf[i + 4];
            }

			presets[preset].setName(nameBuf);
			presets[preset].setLoadRequested(false);
			presets[preset].unlock();

            loadedPreset = preset;

            postChars(5, presets[loadedPreset].getName());

            busy = false;
            break;

        case 1:
            preset = packetBuf[3] - 1;

            // No range check is needed here, because presets is indexed only when the number
            // equals selectedPreset, and that value always comes from a valid loop index.
            if (preset == selectedPreset) {
            	if (presets[preset].isSelectRequested()) {
                    presets[preset].setSelectRequested(false);
                    presets[preset].unlock();

					postEvent(8);
                    busy = false;
                }
            }
            break;

        case 6:
			for (int i = 3; i < rxPacketLen; i += 4) {
                id = ((packetBuf[i] & 0xFF) << 8) | (packetBuf[i + 1] & 0xFF);
                slotValue = ((packetBuf[i + 2]  & 0xFF) << 8) | (packetBuf[i + 3] & 0xFF);
                if (id >= slots.length) {
                    continue;
                }

				slots[id].setValue(slotValue);
				slots[id].setReadPending(false);
				slots[id].unlock();
            }
            break;

        case 16:
            // Save replies do not say which preset they answer, so the one remembered when the
            // request was sent is used.
            preset = ackPreset;
            presets[preset].setSaveRequested(false);
            presets[preset].unlock();

			postEvent(6);
            busy = false;
            break;

        case 17:
            preset = ackPreset;

            presets[preset].setSaveRequested(false);
            presets[preset].unlock();

			postEvent(9);
            busy = false;
            locked = false;
            break;

        case 49:
            // Accepted only as a 5-byte acknowledgement holding the start index. All six slots of
            // that block are then cleared, provided the block fits inside the array.
            if (rxPacketLen == 5) {
                id = ((packetBuf[3] & 0xFF) << 8) | (packetBuf[4] & 0xFF);
                if (id + 6 > slots.length) {
                    break;
                }

				for (int i = 0; i < 6; i++) {
					slots[id + i].setWritePending(false);
					slots[id + i].unlock();
                }
            }
            break;

        case 97:
            id = (((packetBuf[3] & 0xFF) << 8) | (packetBuf[4] & 0xFF));

            // Replies for any index other than the one expected are ignored. The value count is (n
            // - 5) / 2 and is clamped to the slots that remain. For example, n = 25 gives 10
            // values.
            if (id == nextFetchIndex) {
            	int remaining = (rxPacketLen - 5) / 2;

                int max = slotCount - nextFetchIndex;
                if (remaining > max) {
                    remaining = max;
                }

                for (int i = 0; i < remaining; i++) {
                    slotValue = ((packetBuf[5 + (i * 2)] & 0xFF) << 8) | (packetBuf[5 + (i * 2) + 1] & 0xFF);

					slots[id + i].setValue(slotValue);
					slots[id + i].setReadPending(false);
					slots[id + i].unlock();
                }

                nextFetchIndex += remaining;
                if (slotCount == nextFetchIndex) {
					fetchWait = false;
                    nextFetchIndex = 0;
                }

                retries = 0;
                waitTicks = 19;
            }
            break;

        case 113:
            parseStatus();
            break;

        default:
            break;
        }
    }

	/**
	 * Starts a fresh LE scan with an empty device list and schedules the stop 5 s later.
	 */
	public void startDiscovery() {
		Log.i("BTService", "doBTDiscovery!!!");
        if (!scannedDevices.isEmpty()) scannedDevices.clear();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
        handler.postDelayed(scanTimeout, 5000);
        scanning = true;
        bluetoothAdapter.startLeScan(scanCallback);
    }
    
    /**
     * Slot ids are 1-based. The value is always stored, but it is queued for sending only during a
     * session, so values set beforehand stay local.
     */
    public void setSlotValue(int id, int slotValue) {
		slots[id - 1].setWriteValue(slotValue);
        if (ready) {
			slots[id - 1].setWritePending(true);
        }
    }

    public synchronized void setPlaying(boolean playing) {
		this.playing = playing;
    }

    public void stopDiscovery() {
    	Log.i("BTService", "stopBTDiscovery!!!");
    	if (bluetoothAdapter != null && scanning == true) {
	    	scanning = false;
	    	bluetoothAdapter.stopLeScan(scanCallback);
	        handler.removeCallbacks(scanTimeout);	
    	}
    }

    /**
     * Marks a sync as running and tells the listener. Without resetFlag, reads wait 21 ticks,
     * about two seconds, for syncDelay to count down.
     */
    public synchronized void readDspRegisters(boolean resetFlag) {
        if (ready) {
            retryCount = 0;
			syncing = true;

            syncDelay = resetFlag ? 0 : 21;

			postEvent(3);
        }
	}
	
    public synchronized void startDspDownload() {
        if (ready) {
            retryCount = 0;
			downloading = true;
			postEvent(10);
        }
	}

    /**
     * Ids are 1-based. Only the flag is set here, and the next tick's read scan sends it.
     */
    public void addReadRegister(int id) {
		slots[id - 1].setReadPending(true);
    }
    
	public int getRegisterValue(int id) {
		return slots[id - 1].getValue();
    }

    public void setSlotCount(int count) {
		slotCount = count;
    }

	public void setFocusSlot(int id) {
		focusSlot = id;
    }

    /**
     * Setting cycleCount to 5 means the next tick raises it to 6 and runs the preset scans at
     * once, instead of waiting for the fifth cycle.
     */
    public void requestPresetSelect(int preset) {
        if (ready) {
            busy = true;
            presets[preset].setSelectRequested(true);

			cycleCount = 5;
            postEvent(7);
        }
	}

    public synchronized void requestCommand(int commandId) {
        if (ready) {
			pendingCmdId = commandId;
			pendingCommand = true;
        }
    }
	
    /**
     * Replaces the list with count entries read back from FolderStore, one per index.
     */
    public void loadFolders(int count) {
		folders.clear();
        for (int i = 0; i < count; i++) {
			folders.add(i, FolderStore.load(this, i));
        }
    }

    public void loadTracks(int count) {
		tracks.clear();
        for (int i = 0; i < count; i++) {
			tracks.add(i, TrackStore.load(this, i));
        }
    }

	public void saveFolders() {
		if (folders.size() > 0) {
            for (int i = 0; i < folders.size(); i++) {
				FolderStore.save(this, i, folders.get(i));
            }
        }
	}
	
    public void saveTracks() {
		if (tracks.size() > 0) {
            for (int i = 0; i < tracks.size(); i++) {
				TrackStore.save(this, i, tracks.get(i));
            }
        }
	}
	
    public void setLastFolderIndex(int id) {
		currentFolder = id;
    }
    
    public int getLastFolderIndex() {
		return currentFolder;
    }

	/**
	 * Bit 7 of modeFlags is set from the full-status packet when its byte 3 is zero. This returns
	 * true only while that bit is clear.
	 */
	public boolean isUsbOn() {
		return (modeFlags & 0x80) != 0x80;
	}
	
	public int getPlayState() {
		return modeFlags & 0xF;
	}
	
	/**
	 * Seeds the walk with a ROOT folder at index 0 and cluster 0, and makes the checkpoint equal
	 * to the start. infoPending makes the next tick's processPending begin with the ROOT
	 * selection.
	 */
	public synchronized void startFolderScan() {
		if (ready) {
            folderCount = 1;
            savedFolderCount = folderCount;
            folderTotal = 1;
            savedFolderTotal = folderTotal;
            currentFolder = 0;
            trackCount = 0;
            savedTrackCount = trackCount;

            pageNum = 0;
            pageCheckCount = 0;
            Folder folder = new Folder();
            folder.setName("ROOT");
            folder.setCluster(0);
            folder.setComplete(false);
            folder.setHasTracks(false);
			folders.add(0, folder);
            readTimer = 0;
            readRetries = 0;
			infoPending = true;
			browsing = true;
        }
	}

    public synchronized void startId3Read() {
		if (ready) {
            Log.i("BTService", "setMusicPlayerID3In");
			id3Folder.setComplete(false);
			id3Track.setComplete(false);
            id3Timer = 20;
            id3Errors = 0;
			readingId3 = true;
        }
	}

	private int selectedPreset;
    public synchronized void requestTrack(int index) {
        if (ready) {
			pendingTrackIndex = index;
			pendingTrack = true;
        }
	}
	
    /**
     * Copies the byte pattern for the chosen id into commands[0]. Any other id leaves the buffer
     * unchanged but still sets commandsQueued.
     */
    public void sendMusicCommand(int id) {
        if (id == 0) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_PLAY");
			for (int i = 0; i < MusicCommands.MUSIC_PLAY.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_PLAY[i]);
                commands[0].setPending(true);
            }
        } else if (id == 1) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_PAUSE");
            for (int i = 0; i < MusicCommands.MUSIC_PAUSE.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_PAUSE[i]);
                commands[0].setPending(true);
            }
        } else if (id == 2) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_STOP");
            for (int i = 0; i < MusicCommands.MUSIC_STOP.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_STOP[i]);
                commands[0].setPending(true);
            }
        } else if (id == 3) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_PREV");
            for (int i = 0; i < MusicCommands.MUSIC_PREV.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_PREV[i]);
                commands[0].setPending(true);
            }
        } else if (id == 4) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_NEXT");
            for (int i = 0; i < MusicCommands.MUSIC_NEXT.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_NEXT[i]);
                commands[0].setPending(true);
            }
        } else if (id == 5) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_REPEAT");
            for (int i = 0; i < MusicCommands.MUSIC_REPEAT.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_REPEAT[i]);
                commands[0].setPending(true);
            }
        } else if (id == 8) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_CHECK_PLAY_FOLDER");
            for (int i = 0; i < MusicCommands.MUSIC_CHECK_PLAY_FOLDER.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_CHECK_PLAY_FOLDER[i]);
                commands[0].setPending(true);
            }
        } else if (id == 10) {
            Log.i("BTService", "setMusicPlayerCMD: MUSIC_CHECK_PAGE_DOWN");
            for (int i = 0; i < MusicCommands.MUSIC_CHECK_PAGE_DOWN.length; i++) {
                commands[0].setByte(i, MusicCommands.MUSIC_CHECK_PAGE_DOWN[i]);
                commands[0].setPending(true);
            }
        }
        
        commandsQueued = true;
    }
    
	/**
	 * Splits the folder cluster across two buffers, 0xD1 for the high 16 bits and 0xD2 for the low
	 * ones, then adds 0xD0 with argument 2. For cluster 0x00123456, the first goes on the wire as
	 * 12 00 D1.
	 */
	public void sendFolderSelect(int index) {
		int id = folders.get(index).getCluster();
        
		commands[0].setByte(2, (byte) 0xd1);
		commands[0].setByte(1, (byte) (id >> 24));
		commands[0].setByte(0, (byte) (id >> 16));
		
		commands[1].setByte(2, (byte) 0xd2);
		commands[1].setByte(1, (byte) (id >> 8));
		commands[1].setByte(0, (byte) id);
		
		commands[2].setByte(2, (byte) 0xd0);
		commands[2].setByte(1, (byte) 0);
		commands[2].setByte(0, (byte) 2);
		
		commands[0].setPending(true);
        commands[1].setPending(true);
        commands[2].setPending(true);
        commandsQueued = true;
    }

	/**
	 * Requests one page of the current folder: 0xD1 with the page number, then 0xD0 with argument
	 * 8.
	 */
	public void sendPageNumber(int page) {
		commands[0].setByte(2, (byte) 0xd1);
		commands[0].setByte(1, (byte) (page >> 8));
		commands[0].setByte(0, (byte) page);
		
		commands[1].setByte(2, (byte) 0xd0);
		commands[1].setByte(1, (byte) 0);
		commands[1].setByte(0, (byte) 8);
		
		commands[0].setPending(true);
        commands[1].setPending(true);
        commandsQueued = true;
    }

    /**
     * Same three-command layout as sendFolderSelect, but the 0xD0 argument is 1 and the cluster
     * comes from the track at that list index.
     */
    public void sendTrackPlay(int index) {
        Log.i("BTService", String.format("setMusicPlayerTrackPlay: %x", index));
        int id = tracks.get(index).getCluster();

		commands[0].setByte(2, (byte) 0xD1);
		commands[0].setByte(1, (byte) (id >> 24));
		commands[0].setByte(0, (byte) (id >> 16));

		commands[1].setByte(2, (byte) 0xD2);
		commands[1].setByte(1, (byte) (id >> 8));
		commands[1].setByte(0, (byte) id);

		commands[2].setByte(2, (byte) 0xD0);
		commands[2].setByte(1, (byte) 0);
		commands[2].setByte(0, (byte) 1);

		commands[0].setPending(true);
        commands[1].setPending(true);
        commands[2].setPending(true);
        commandsQueued = true;
    }

    /**
     * Clears every player flag, timer and queued command and empties both lists. startSession and
     * stopWriter both call it, so each session starts with no browse data.
     */
    public synchronized void resetPlayerState() {
        Log.i("BTService", "resetMusicPlayerAllParams");
        
        commandsQueued = false;
		browsing = false;
		infoPending = false;
		readTimer = 0;
		readRetries = 0;

		readingId3 = false;
		id3Timer = 0;
		id3Errors = 0;

		pendingCommand = false;
		pendingTrack = false;
		resetFrame();

		for (int i = 0; i < COMMAND_COUNT; i++) {
            commands[i].setPending(false);
            commands[i].setByte(0, (byte) 0);
            commands[i].setByte(1, (byte) 0);
            commands[i].setByte(2, (byte) 0);
        }

		folders.clear();
		tracks.clear();
    }

	public void setCustomId(int customID) {
		this.customId = customID;
    }

    /**
     * Devices found in the current scan, used to report each address only once. It is created in
     * onCreate and cleared by startDiscovery.
     */
    private ArrayList<BluetoothDevice> scannedDevices;
}
