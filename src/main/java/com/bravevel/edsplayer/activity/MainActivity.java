/*
 * Main screen of a player that drives a DSP device over Bluetooth. It hosts a title bar, a music
 * player page and a DSP page, binds a Bluetooth service and a local audio service, and turns their
 * callbacks into UI updates and register writes. Connecting runs openBluetooth, then either
 * discovery or a device list, then connectDevice. onConnected queues register reads, and
 * onReloadSuccess may correct band values before syncStateFromDevice marks the UI connected and
 * starts a one-second timer. On input 4 a USB folder and track browser is built from ID3 reads,
 * folder scans or lists saved in preferences, steered by the pendingFolderRefresh and
 * pendingTrackRefresh flags. All of this state is held in activity fields that the listeners
 * share.
 */
package com.bravevel.edsplayer.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bravevel.edsplayer.bluetooth.BtAudioCallback;
import com.bravevel.edsplayer.bluetooth.BtAudioExecutor;
import com.bravevel.edsplayer.config.DspRegisters;
import com.bravevel.edsplayer.dialog.DeviceListDialog;
import com.bravevel.edsplayer.dialog.DeviceListListener;
import com.bravevel.edsplayer.dialog.DialogResultListener;
import com.bravevel.edsplayer.dialog.LoadingDialog;
import com.bravevel.edsplayer.dialog.MessageDialog;
import com.bravevel.edsplayer.dsp.DspFragment;
import com.bravevel.edsplayer.dsp.DspListener;
import com.bravevel.edsplayer.dsp.MusicPlayerFragment;
import com.bravevel.edsplayer.dsp.OptionListener;
import com.bravevel.edsplayer.dsp.PlaybackListener;
import com.bravevel.edsplayer.dsp.TitleBarFragment;
import com.bravevel.edsplayer.music.AudioPlayService;
import com.bravevel.edsplayer.receiver.PhoneEventListener;
import com.bravevel.edsplayer.receiver.PhoneReceiver;
import com.bravevel.edsplayer.service.BTService;
import com.bravevel.edsplayer.service.BtEventListener;
import com.bravevel.edsplayer.service.Folder;
import com.bravevel.edsplayer.service.FolderStore;
import com.bravevel.edsplayer.service.Track;
import com.bravevel.edsplayer.service.TrackStore;
import com.bravevel.edsplayer.util.AppInitializer;
import com.bravevel.edsplayer.util.DspMath;
import com.bravevel.edsplayer.util.MessagePresenter;
import com.bravevel.edsplayer.util.Prefs;
import com.bravevel.edsplayer_dsp1.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class MainActivity extends FragmentActivity
{
    private TitleBarFragment titleBarFragment;
    private MusicPlayerFragment musicPlayerFragment;
    private DspFragment dspFragment;
    private LoadingDialog loadingDialog;
    private DeviceListDialog deviceListDialog;
    private MessageDialog messageDialog;
    private BTService btService;
    private BluetoothHelper btHelper;
    private AudioPlayService audioService;
    private AudioServiceHelper audioServiceHelper;
    private BtAudioExecutor a2dpManager;
    private MessagePresenter messagePresenter;
    private PhoneReceiver phoneReceiver;
    /**
     * The running timer thread. A thread keeps looping only while timerRunning is true and this
     * field still points at it, so starting a new thread retires the old one. Both fields are
     * volatile because the main thread writes them and TimerThread reads them.
     */
    private volatile TimerThread timerThread;
    private volatile boolean timerRunning;
    /**
     * Row last chosen in the track list; it is added to the folder's first track index to request
     * a track.
     */
    private int playlistIndex;
    /**
     * Folder whose tracks list state 1 shows; only loadFolder sets it.
     */
    private int currentFolderIndex;
    /**
     * Cluster of the playing track as last reported by onTrackClusterUpdate, compared with
     * Track.getCluster to find its row. syncStateFromDevice resets it to 0.
     */
    private int currentTrackId;
    /**
     * Total from onTrackNumberUpdate, used in the track title line and in isSavedTrackCurrent.
     */
    private int trackCount;
    /**
     * One-based mode as dspFragment shows it; selectMode sends it minus one.
     */
    private int dspMode = 1;
    /**
     * Input reported by the device. Value 1 is played by musicPlayerFragment; value 4 is played by
     * the device through btService.setPlaying and browsed in the USB lists.
     */
    private int inputVal = 1;
    /**
     * Input that was active before the last change, so onModeUpdate can stop the old source once.
     */
    private int lastInputVal = 1;
    /**
     * 1 shows the music player page and 2 the DSP page; switchPage reads it.
     */
    private int showingPage = 1;
    private boolean usbOn = false;
    /**
     * Set when the device reports that the music reload finished. While it is set,
     * switchToFolderMode keeps the player state and the saved lists are not rechecked. It is
     * cleared on disconnect and when USB goes off.
     */
    private boolean musicReloaded = false;
    /**
     * Timer ticks counted while the folder list is open; see onTimerTick.
     */
    private int tickCount = 0;
    /**
     * One-based track number from onTrackNumberUpdate; isSavedTrackCurrent looks up the saved
     * entry at trackIndex minus one.
     */
    private int trackIndex;
    /**
     * Created with the no-argument Handler constructor while the activity is being built, so it
     * runs on the main thread. The timer thread sends message 0 here so that onTimerTick touches
     * views only from that thread.
     */
    private Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case 0:
                    onTimerTick();
                    break;
            }
            super.handleMessage(message);
        }
    };
    /**
     * Handles title bar options. Option 0 turns the Bluetooth link on or off; option 1 shows the
     * DSP page when true and the music page when false.
     */
    OptionListener titleBarListener = new OptionListener()
    {
        @Override
        public void onOptionChanged(int option, boolean value)
        {
            if (option == 0)
            {
                if (value)
                {
                    // Both branches leave the title bar disconnected; it shows connected again
                    // only once syncStateFromDevice runs.
                    btHelper.openBluetooth();
                    titleBarFragment.setConnected(false);
                }
                else
                {
                    btService.stopBluetooth();
                    messagePresenter.show(getResources().getString(R.string.dev_disconnected));
                    titleBarFragment.setConnected(false);
                    musicPlayerFragment.setConnected(false);
                }
            }
            else if (option == 1)
            {
                if (value)
                {
                    showingPage = 2;
                }
                else
                {
                    showingPage = 1;
                }
                switchPage();
                // While the device plays USB media, showing the music page resumes device playback
                // and showing the DSP page stops it.
                if (inputVal == 4)
                {
                    if (showingPage == 1)
                    {
                        btService.setPlaying(true);
                    }
                    else if(showingPage == 2)
                    {
                        btService.setPlaying(false);
                    }
                }
            }
        }
    };
    /**
     * Turns music player actions into device commands and register writes. The volume, source and
     * refresh actions do nothing while the service is disconnected.
     */
    PlaybackListener musicPlayerListener = new PlaybackListener()
    {

        @Override
        public void onUsbBack()
        {
            // Going back returns to list state 0 and rebuilds the folder rows from the service's
            // cached folders.
            musicPlayerFragment.setListState(0, getResources().getString(R.string.folder_list));
            musicPlayerFragment.clearUsbFileList();
            musicPlayerFragment.clearUsbFolderList();
            refreshFolderList();
        }

        @Override
        public void onUsbCommand(int command)
        {
            // Codes 0, 1, 3, 4 and 5 are forwarded unchanged; any other code, 2 included, is
            // dropped.
            if (command == 0)
            {
                btService.requestCommand(0);
            }
            else if (command == 1)
            {
                btService.requestCommand(1);
            }
            else if (command == 3)
            {
                btService.requestCommand(3);
            }
            else if (command == 4)
            {
                btService.requestCommand(4);
            }
            else if(command == 5)
            {
                btService.requestCommand(5);
            }
        }

        @Override
        public void onUsbRefresh()
        {
            // When the service is idle, a refresh asks for confirmation with dialog id 0, and
            // messageDialogListener then runs refreshTrackList. When it is busy, only a notice is
            // shown.
            if (btService.isConnected())
            {
                if (btService.isIdle())
                {
                    showMessageDialog(0, getResources().getString(R.string.msg_refresh));
                }
                else
                {
                    messagePresenter.show(getResources().getString(R.string.folder_info_updating));
                }
            }
        }

        // In the folder list (state 0), position is a folder index. In the track list (state 1),
        // it is a row, and the track played is the folder's first track index plus the row: first
        // index 12 and row 3 play track 15.
        @Override
        public void onUsbItemSelected(int position)
        {
            Log.i("MainActivity", "onMusicPlayerPlayListItemSelected: " + position);
            if (musicPlayerFragment.getListState() == 0)
            {
                loadFolder(position);
            }
            else if (musicPlayerFragment.getListState() == 1)
            {
                playlistIndex = position;
                int index = btService.getFolder(currentFolderIndex).getFirstTrackIndex();
                btService.requestTrack(index + playlistIndex);
                musicPlayerFragment.setUsbPosition(playlistIndex);
            }
        }

        @Override
        public void onUsbItemOpened(int pos)
        {
            Log.i("MainActivity", "onMusicPlayerPlayListItemTouch: " + pos);
            if (musicPlayerFragment.getListState() == 0)
            {
                // Opening a folder row restarts the count, so onTimerTick waits a full cycle
                // before jumping to the playing folder.
                resetTickCounter();
            }
        }

        @Override
        public void onMusicVolumeChanged(int volume)
        {
            if (btService.isConnected())
            {
                // A single gain word from DspMath.gainWord is written to every register in
                // DspRegisters.volume, so all of them carry the same level.
                int gain = DspMath.gainWord(false, volume);
                for (int i = 0; i < DspRegisters.volume.length; i++)
                {
                    btService.setSlotValue(DspRegisters.volume[i], gain);
                }
            }
        }

        @Override
        public void onSourceSelected(int source)
        {
            if (btService.isConnected())
            {
                Log.i("MainActivity", "onMusicPlayerInputChange: " + source);
                // Choosing input 4 without media shows a notice, but the source register is still
                // written.
                if (source == 4 && !usbOn)
                {
                    messagePresenter.show(getResources().getString(R.string.no_media));
                }
                btService.setSlotValue(1497, source);
                // The source that was playing is paused according to the current inputVal. The new
                // inputVal is stored only when onModeUpdate reports it.
                if (inputVal == 1)
                {
                    musicPlayerFragment.pause();
                }
                else if (inputVal == 4)
                {
                    btService.setPlaying(false);
                }

            }
        }
    };
    /**
     * DSP page callbacks for mode selection and raw register writes.
     */
    DspListener dspListener = new DspListener()
    {
        // Mode positions are 1-based, while requestPresetSelect takes a zero-based preset:
        // position 2 requests preset 1. Nothing is sent when the mode is unchanged.
        @Override
        public void selectMode(int position)
        {
            if (btService.isConnected())
            {
                if (dspMode != position)
                {
                    dspMode = position;
                    btService.requestPresetSelect(dspMode - 1);
                }

            }
            else
            {
                messagePresenter.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void setGain(int address, int data)
        {
            Log.i("MainActivity", "DSP Control - Addr: " + address + " Dat: " + data);
            // Writes straight through, without the connection check that selectMode makes.
            btService.setSlotValue(address, data);
        }
    };
    /**
     * Set only when a call starts while connected on input 4, so onCallEnded resumes playback only
     * after a call this listener saw begin.
     */
    private boolean wasInCalling = false;
    PhoneEventListener phoneListener = new PhoneEventListener()
    {
        @Override
        public void onCallStarted()
        {
            Log.i("MainActivity", "onInCalling");
            // At call start, play state 2 sends command 1. At call end, play state 3 sends command
            // 0 when wasInCalling is set. These are the same codes that onUsbCommand forwards.
            if (btService.isConnected() && inputVal == 4)
            {
                if (btService.getPlayState() == 2)
                {
                    btService.requestCommand(1);
                }
                wasInCalling = true;
            }
        }

        @Override
        public void onCallEnded()
        {
            Log.i("MainActivity", "onOutCalling");
            if (btService.isConnected() && inputVal == 4)
            {
                if(btService.getPlayState() == 3 && wasInCalling)
                {
                    btService.requestCommand(0);
                }
                wasInCalling = false;
            }
        }
    };
    /**
     * Reacts to the Bluetooth audio link. It shows fixed status messages, starts the phone's
     * player when the link connects on input 1, and pauses the player when the link drops.
     */
    BtAudioCallback a2dpListener = new BtAudioCallback()
    {

        @Override
        public void onBondingStarted()
        {
            Log.i("MainActivity", "onAudioA2dpConnecting");
            messagePresenter.show("蓝牙音频连接中...");
        }

        @Override
        public void onConnected()
        {
            Log.i("MainActivity", "onAudioA2dpConnected");
            messagePresenter.show("蓝牙音频连接成功!");
            if (inputVal == 1)
            {
                musicPlayerFragment.play();
            }
        }

        @Override
        public void onDisconnected()
        {
            Log.i("MainActivity", "onAudioA2dpDisconnected");
            messagePresenter.show("蓝牙音频连接断开!");
            musicPlayerFragment.pause();
        }
    };
    /**
     * Receives the events from BTService. Several handlers update views only while
     * titleBarFragment reports connected.
     */
    BtEventListener btListener = new BtEventListener()
    {
        @Override
        public void onConnecting()
        {

            Log.i("MainActivity", "设备连接中...");
            messagePresenter.show(getResources().getString(R.string.dev_connecting));
            showLoadingDialog(getResources().getString(R.string.dev_connecting));
        }

        @Override
        public void onConnectProgress(int progress)
        {
            updateLoadingProgress(progress);
        }

        @Override
        public void onPlayTimeUpdate(int minutes, int seconds)
        {
            if (titleBarFragment.getConnected())
            {
                musicPlayerFragment.setMinutes(minutes);
                musicPlayerFragment.setSeconds(seconds);
            }
        }

        @Override
        public void onBTScanUpdate(String address)
        {
            Log.i("MainActivity", "onBTScanUpdate: " + address);
            // Discovery stops at the first device whose address matches the saved one, and
            // connectDevice takes over from there.
            if (btHelper.loadSavedAddress().equals(address))
            {
                btService.stopDiscovery();
                connectDevice(address);
            }
        }

        @Override
        public void onDataReceived(char[] data)
        {

        }

        @Override
        public void onConnected()
        {
            Log.i("MainActivity", "设备连接成功!");
            messagePresenter.show(getResources().getString(R.string.dev_connect_ok));
            showLoadingDialog(getResources().getString(R.string.dev_connect_ok));
            // Queues the register reads that needsParamUpdate and syncStateFromDevice later
            // consume, then saves the address that connectDevice recorded.
            readDspRegisters(true);
            btHelper.saveAddress();
        }

        @Override
        public void onTrackClusterUpdate(int trackId)
        {
            // Runs only on input 4 with media present. trackId is a cluster value; repeats and
            // values of 0 or less are ignored.
            if (titleBarFragment.getConnected() && usbOn && inputVal == 4)
            {
                Log.i("MainActivity", "Track Cluster: " + trackId);
                if (trackId != currentTrackId && trackId > 0)
                {
                    currentTrackId = trackId;
                    // A negative folder index means the track is not in the cached lists yet. An
                    // ID3 read is then started, unless a folder or track refresh is already
                    // waiting for one.
                    int parentFolderIndex = btService.getTrackFolder(currentTrackId);
                    if (parentFolderIndex >= 0)
                    {
                        // With the track list open, the row is highlighted in place when the track
                        // belongs to the shown folder; otherwise its folder is loaded.
                        if (musicPlayerFragment.getListState() == 1)
                        {
                            if (parentFolderIndex == currentFolderIndex)
                            {
                                musicPlayerFragment.clearUsbFolderList();
                                int firstTrackIndex = btService.getFolder(currentFolderIndex).getFirstTrackIndex();
                                int folderTrackCount = btService.getFolder(currentFolderIndex).getTrackCount();
                                for (int i = 0; i < folderTrackCount; i++)
                                {
                                    Track track = btService.getTrack(firstTrackIndex + i);
                                    if (currentTrackId == track.getCluster())
                                    {
                                        musicPlayerFragment.setUsbPosition(i);
                                        musicPlayerFragment.scrollUsbListTo(i);
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                loadFolder(parentFolderIndex);
                            }
                        }
                        // The folder name and title are updated in both list states.
                        int index = btService.findTrackIndex(currentTrackId);
                        musicPlayerFragment.setFolderName(btService.getFolder(parentFolderIndex).getName());
                        musicPlayerFragment.setId3(btService.getTrack(index).getName());

                    }
                    else if (!pendingFolderRefresh && !pendingTrackRefresh)
                    {
                        btService.startId3Read();
                    }
                }

            }
        }

        @Override
        public void onTotalTimeUpdate(int minutes, int seconds)
        {
            if (titleBarFragment.getConnected())
            {
                musicPlayerFragment.setTotalMinutes(minutes);
                musicPlayerFragment.setTotalSeconds(seconds);
            }
        }

        @Override
        public void onConnectFailed()
        {
            Log.i("MainActivity", "设备连接失败!");
            messagePresenter.show(getResources().getString(R.string.dev_connect_fail));
            titleBarFragment.setConnected(false);
            musicPlayerFragment.setConnected(false);
            dismissLoadingDialog();
        }

        @Override
        public void onFolderUpdate(int index)
        {
            if (usbOn && (musicPlayerFragment.getListState() == 0))
            {
                Folder folder = btService.getFolder(index);
                musicPlayerFragment.setUsbInfo(index, folder.getName());
            }
        }

        @Override
        public void onTrackNumberUpdate(int trackNumber, int trackCount)
        {
            if (titleBarFragment.getConnected())
            {
                if (trackNumber > 0 && trackCount > 0)
                {
                    // Zero values are skipped, so an incomplete report does not overwrite the last
                    // known position.
                    trackIndex = trackNumber;
                    MainActivity.this.trackCount = trackCount;
                    musicPlayerFragment.setTrackCounts(trackIndex, MainActivity.this.trackCount);
                }
            }
        }

        @Override
        public void onDisconnected()
        {
            // Clears the reload flag so the lists are checked again on the next connection, and
            // stops both the audio link and the timer.
            musicReloaded = false;
            a2dpManager.stop();
            stopTimerThread();
        }

        // index is the track just received. Index 0 means the first track has arrived, which ends
        // the loading dialog. The info line is one-based against the total from
        // onTrackNumberUpdate: index 4 with a total of 20 shows "5 / 20".
        @Override
        public void onTrackUpdate(int index)
        {
            if (usbOn)
            {
                // Index 0 also restarts the tick count, so the timer does not jump folders while
                // the list is filling.
                if (index == 0)
                {
                    resetTickCounter();
                    dismissLoadingDialog();
                }
                if (musicPlayerFragment.getListState() == 1)
                {
                    int firstTrackIndex = btService.getFolder(currentFolderIndex).getFirstTrackIndex();
                    Track track = btService.getTrack(index);
                    if (currentFolderIndex == track.getFolderIndex())
                    {
                        // Rows are relative to the folder: with first track index 12, index 14
                        // fills row 2. Tracks from other folders are not listed.
                        musicPlayerFragment.setUsbTrackInfo(index - firstTrackIndex, index - firstTrackIndex, track.getName());
                        if (currentTrackId == track.getCluster())
                        {
                            musicPlayerFragment.setUsbPosition(index - firstTrackIndex);
                        }
                    }
                }
                musicPlayerFragment.setUsbTitle(getResources().getString(R.string.track_info) + String.format("%d / %d", index + 1, MainActivity.this.trackCount));
            }
        }

        @Override
        public void onModeUpdate(int dspMode, int inputVal)
        {
            if (titleBarFragment.getConnected())
            {
                Log.i("MainActivity", String.format("Track Mode: %d InputVal: %d", dspMode, inputVal));
                // Values of 0 or below are ignored, and only changes are applied.
                if (dspMode > 0)
                {
                    if (MainActivity.this.dspMode != dspMode)
                    {
                        MainActivity.this.dspMode = dspMode;
                        dspFragment.setSelectedMode(MainActivity.this.dspMode);
                    }
                }
                if (inputVal > 0)
                {
                    if (MainActivity.this.inputVal != inputVal)
                    {
                        MainActivity.this.inputVal = inputVal;
                        Log.i("MainActivity", "mainInputVal: " + MainActivity.this.inputVal);
                        // Stops the previous source once: the phone player for input 1, or device
                        // playback and the loading dialog for input 4.
                        if (MainActivity.this.inputVal != lastInputVal)
                        {
                            Log.i("MainActivity", "mainInputValBak: " + lastInputVal);
                            if (lastInputVal == 1)
                            {
                                musicPlayerFragment.pause();
                            }
                            else if (lastInputVal == 4)
                            {
                                btService.setPlaying(false);
                                dismissLoadingDialog();
                            }
                            lastInputVal = MainActivity.this.inputVal;
                        }
                        musicPlayerFragment.setMode(MainActivity.this.inputVal);
                        // Input 1 plays at once if the audio link is up; otherwise it bonds the
                        // device first, and a2dpListener.onConnected then starts playback. Input 4
                        // rebuilds the folder browser and starts device playback.
                        if (MainActivity.this.inputVal == 1)
                        {
                            if (a2dpManager.isConnected())
                            {
                                musicPlayerFragment.play();
                            }
                            else
                            {
                                a2dpManager.bondDevice();
                            }
                        }
                        else if (MainActivity.this.inputVal == 4)
                        {
                            switchToFolderMode();
                            showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                            btService.setPlaying(true);
                        }
                    }
                }

                // usbOn follows the device. Losing media also clears musicReloaded, so the lists
                // are checked again when media returns.
                if (btService.isUsbOn())
                {
                    Log.i("MainActivity", "=== USB-ON ===");
                    if (!usbOn)
                    {
                        usbOn = true;
                    }
                }
                else
                {
                    Log.i("MainActivity", "=== USB-OFF ===");
                    if (usbOn)
                    {
                        usbOn = false;
                        musicReloaded = false;
                    }
                }
                musicPlayerFragment.setPlayState(btService.getPlayState());
                musicPlayerFragment.setHasMedia(btService.isUsbOn());
            }
        }

        @Override
        public void onReloading()
        {

            messagePresenter.show(getResources().getString(R.string.reloading));
            showLoadingDialog(getResources().getString(R.string.reloading));

        }

        @Override
        public void onVolumeUpdate(int volume)
        {
            musicPlayerFragment.setVolume(volume);
        }

        @Override
        public void onPlayModeUpdate(int repeatMode, int trackForm)
        {
            if (titleBarFragment.getConnected())
            {
                musicPlayerFragment.setRepeatMode(repeatMode);
                musicPlayerFragment.setTrackForm(trackForm);
            }
        }

        @Override
        public void onReloadSuccess()
        {

            // After 200 ms, the band values read on connect are checked. If any were corrected,
            // the DSP download runs and onDSPDownloadSuccess syncs the UI; otherwise the UI is
            // synced at once.
            uiHandler.postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i("MainActivity", "onReloadSuccess");
                            messagePresenter.show(getResources().getString(R.string.reloading_ok));
                            if (needsParamUpdate())
                            {
                                Log.i("MainActivity", "CheckFreqAndUpdate and CheckQFactorAndUpdate");
                                btService.startDspDownload();
                            }
                            else
                            {
                                syncStateFromDevice();
                            }
                        }
                    }, 200
            );


        }

        @Override
        public void onReloadFail()
        {

        }

        @Override
        public void onCallModeSetting()
        {

        }

        @Override
        public void onCallModeSuccess()
        {
            messagePresenter.show(getResources().getString(R.string.call_mode_ok));
        }

        @Override
        public void onCallModeFail()
        {

        }

        @Override
        public void onDSPDownloading()
        {
            showLoadingDialog(getResources().getString(R.string.downloading));
        }

        @Override
        public void onDSPDownloadSuccess()
        {
            Log.i("MainActivity", "onDSPDownloadSuccess");
            messagePresenter.show(getResources().getString(R.string.downloading_ok));
            syncStateFromDevice();
        }

        @Override
        public void onBTScanOver()
        {
            Log.i("MainActivity", "onBTScanOver");
            messagePresenter.show(getResources().getString(R.string.no_march_device));
            dismissLoadingDialog();
            showDeviceListDialog();
        }

        @Override
        public void onMusicPlayerReloadOver()
        {
            Log.i("MainActivity", "onMusicPlayerReloadOver");
            // Marks the lists as loaded and posts saveMusicPlayerInfo to the UI handler. That call
            // stores the counts and lists that isSavedTrackCurrent later compares.
            musicReloaded = true;
            uiHandler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            saveMusicPlayerInfo();
                            Log.i("MainActivity", "saveMusicPlayerInfoOver");
                        }
                    }
            );

        }

        @Override
        public void onMusicPlayerFolderID3Update()
        {
            if (usbOn)
            {
                Log.i("MainActivity", "onMusicPlayerFolderID3Update: ID3-Folder");
                musicPlayerFragment.setFolderName(btService.getCurrentFolder().getName());
            }
        }

        @Override
        public void onMusicPlayerTrackID3Update()
        {
            if (usbOn)
            {
                Log.i("MainActivity", "onMusicPlayerTrackID3Update: ID3-Track");
                musicPlayerFragment.setId3(btService.getCurrentTrack().getName());
                // The first title after switchToFolderMode decides how the lists are built. A full
                // folder scan runs when no reload finished and the saved lists do not match;
                // otherwise the cached or just-loaded lists are shown directly.
                if (pendingFolderRefresh)
                {
                    pendingFolderRefresh = false;
                    if (!musicReloaded && !isSavedTrackCurrent())
                    {
                        btService.startFolderScan();
                    }
                    else
                    {
                        int currentFolderCount = btService.getFolderCount();
                        // Setting the last index to the count minus one makes refreshFolderList
                        // visit every folder: with 8 folders it lists indexes 0 to 7.
                        btService.setLastFolderIndex(currentFolderCount - 1);
                        refreshFolderList();
                        dismissLoadingDialog();
                    }
                }
                else if (pendingTrackRefresh)
                {
                    // A refresh the user confirmed rescans without trying the saved lists.
                    pendingTrackRefresh = false;
                    btService.startFolderScan();
                }
            }
        }
    };
    /**
     * Set by switchToFolderMode and refreshTrackList and consumed by the next
     * onMusicPlayerTrackID3Update. onTrackClusterUpdate checks them so that it does not start a
     * second ID3 read.
     */
    private boolean pendingFolderRefresh = false;
    private boolean pendingTrackRefresh = false;
    /**
     * Only dialog id 0, the refresh confirmation, has an action, and only on OK. The dialog is
     * dismissed for either answer.
     */
    DialogResultListener messageDialogListener = new DialogResultListener()
    {
        @Override
        public void onResult(int dialogId, boolean isOk)
        {
            dismissMessageDialog();
            if (dialogId == 0)
            {
                if (isOk)
                {
                    refreshTrackList();
                    showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                }
            }

        }
    };
    DeviceListListener deviceListListener = new DeviceListListener()
    {
        @Override
        public void onDeviceSelected(String address)
        {
            // Connects before closing the list; connectDevice records the address that onConnected
            // later saves.
            connectDevice(address);
            dismissDeviceListDialog();
        }
    };

    /**
     * Clearing the field makes the next showMessageDialog build a new dialog.
     */
    private void dismissMessageDialog()
    {
        if (messageDialog != null)
        {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * Reuses the dialog while it exists and shows it only if it is not already added, so repeated
     * scan failures do not stack dialogs.
     */
    private void showDeviceListDialog()
    {
        if (deviceListDialog == null)
        {
            deviceListDialog = new DeviceListDialog(this);
            deviceListDialog.setListener(deviceListListener);
            deviceListDialog.setCancelable(false);
        }
        if (!deviceListDialog.isAdded())
        {
            deviceListDialog.show(getSupportFragmentManager(), "device_list_dialog");
        }
    }

    private void dismissDeviceListDialog()
    {
        if (deviceListDialog != null)
        {
            deviceListDialog.dismiss();
            deviceListDialog = null;
        }
    }

    /**
     * The id and message are set after showing, so a reused dialog takes the new id that
     * messageDialogListener will receive.
     */
    private void showMessageDialog(int msgId, String message)
    {
        if (messageDialog == null)
        {
            messageDialog = new MessageDialog(this);
            messageDialog.setListener(messageDialogListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded())
        {
            messageDialog.show(getSupportFragmentManager(), "message_dialog");
        }
        messageDialog.setDialogId(msgId);
        messageDialog.setMessage(message);
    }

    /**
     * A second call while the dialog is up only replaces the message and calls startLoading again.
     */
    private void showLoadingDialog(String message)
    {
        if (loadingDialog == null)
        {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isAdded())
        {
            loadingDialog.show(getSupportFragmentManager(), "loading_dialog");
        }
        loadingDialog.setMessage(message);
        loadingDialog.startLoading();

    }

    /**
     * Called from TimerThread. Message.obtain takes a message from the shared pool, and uiHandler
     * delivers it on the main thread.
     */
    private synchronized void sendUiMessage(int what)
    {
        Message msg = Message.obtain();
        msg.what = what;
        uiHandler.sendMessage(msg);
    }

    /**
     * The address goes to btHelper first so saveAddress can store it after connecting. The audio
     * link starts with the same address, and the service settings are applied before
     * setDeviceAddress receives it.
     */
    private void connectDevice(String address)
    {
        Log.i("MainActivity", "startBTService: " + address);
        btHelper.setAddress(address);
        a2dpManager.start(address);
        btService.setSlotCount(1781);
        btService.setCustomId(1066);
        btService.setFocusSlot(1507);
        btService.setDeviceAddress(address);
    }

    /**
     * Sets or clears only the translucent status flag, leaving the other window flags unchanged.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean isOn)
    {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();

        if (isOn)
        {
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        else
        {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        window.setAttributes(winParams);
    }

    /**
     * Shows the tracks of one folder, with row i holding track firstTrackIndex plus i: a folder
     * starting at 12 with 5 tracks fills rows 0 to 4 with tracks 12 to 16. The row whose cluster
     * matches currentTrackId is selected and scrolled to; without a match, the list scrolls to the
     * top.
     */
    private void loadFolder(int folderIndex)
    {
        currentFolderIndex = folderIndex;
        musicPlayerFragment.setListState(1, btService.getFolder(currentFolderIndex).getName() + "/");
        musicPlayerFragment.clearUsbFileList();
        musicPlayerFragment.clearUsbFolderList();
        int firstTrackIndex = btService.getFolder(currentFolderIndex).getFirstTrackIndex();
        int folderTrackCount = btService.getFolder(currentFolderIndex).getTrackCount();
        boolean isFound = false;
        for (int i = 0; i < folderTrackCount; i++)
        {
            Track track = btService.getTrack(firstTrackIndex + i);
            musicPlayerFragment.setUsbTrackInfo(i, i, track.getName());
            if (currentTrackId == track.getCluster())
            {
                musicPlayerFragment.setUsbPosition(i);
                musicPlayerFragment.scrollUsbListTo(i);
                isFound = true;
            }
        }
        if (!isFound)
        {
            musicPlayerFragment.scrollUsbListTo(0);
        }
    }

    /**
     * Queues reads for the first volume and mute registers, four entries of each band gain and
     * frequency array, every Q register, and registers 1505 and 1497. syncStateFromDevice reads
     * those last two as mode and input. The queue is then handed to btService.readDspRegisters.
     */
    private void readDspRegisters(boolean isSync)
    {
        btService.addReadRegister(DspRegisters.volume[0]);
        btService.addReadRegister(DspRegisters.mute[0]);
        for (int i = 0; i < 4; i++)
        {
            btService.addReadRegister(DspRegisters.band1Gain[i]);
            btService.addReadRegister(DspRegisters.band2Gain[i]);
            btService.addReadRegister(DspRegisters.band3Gain[i]);
            btService.addReadRegister(DspRegisters.band4Gain[i]);
            btService.addReadRegister(DspRegisters.band1Freq[i]);
            btService.addReadRegister(DspRegisters.band2Freq[i]);
            btService.addReadRegister(DspRegisters.band3Freq[i]);
            btService.addReadRegister(DspRegisters.band4Freq[i]);
        }
        for (int i = 0; i < DspRegisters.qFactor.length; i++)
        {
            btService.addReadRegister(DspRegisters.qFactor[i]);
        }
        btService.addReadRegister(1505);
        btService.addReadRegister(1497);
        btService.readDspRegisters(isSync);
    }

    private void updateLoadingProgress(int progress)
    {
        if (loadingDialog != null)
        {
            loadingDialog.setProgress(progress);
        }
    }

    /**
     * Only the positive button finishes the activity; the back key opens this dialog instead of
     * leaving at once.
     */
    private void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.exit_warn));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The page about to be shown is refreshed before the transaction shows it and hides the other
     * page.
     */
    private void switchPage()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (showingPage == 1)
        {
            musicPlayerFragment.refresh();
            transaction.show(musicPlayerFragment).hide(dspFragment).commit();
        }
        else if (showingPage == 2)
        {
            dspFragment.refresh();
            transaction.show(dspFragment).hide(musicPlayerFragment).commit();
        }
    }

    private void logOnStart()
    {
        Log.i("MainActivity", "onStart");
    }

    private void logOnResume()
    {
        Log.i("MainActivity", "onResume");
    }

    private void logOnPause()
    {
        Log.i("MainActivity", "onPause");
    }

    private void logOnStop()
    {
        Log.i("MainActivity", "onStop");
    }

    private void releaseResources()
    {
        Log.i("MainActivity", "onDestroy");
        // The timer is stopped and pending callbacks and messages are removed first, so timer
        // ticks, delayed ID3 reads and reload checks cannot run after destroy.
        stopTimerThread();
        uiHandler.removeCallbacksAndMessages(null);
        // Both service bindings made in onCreate are released here.
        btHelper.unbindBtService();
        audioServiceHelper.unbindAudioService();
    }

    /**
     * The flag prevents a second thread while one is running. Because stopping only clears the
     * flag, a restart right after a stop creates a new thread, and the old one exits on its
     * timerThread check.
     */
    private void startTimerThread()
    {
        if (!timerRunning)
        {
            Log.i("MainActivity", "timerReadThreadStart");
            timerRunning = true;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    /**
     * Does not wait for the thread; it ends when it next checks the flag after its current sleep.
     */
    private void stopTimerThread()
    {
        Log.i("MainActivity", "timerReadThreadStop");
        timerRunning = false;
    }

    // Every few ticks in the folder view, jumps to the folder of the playing track.
    private void onTimerTick()
    {
        if (btService.isConnected() && inputVal == 4)
        {
            if (musicPlayerFragment.getListState() == 0)
            {
                // The count passes 5 on the sixth tick, about six seconds at one tick per second,
                // and then restarts. A negative folder index means the playing track is not
                // cached, and no folder opens.
                tickCount += 1;
                if (tickCount > 5)
                {
                    tickCount = 0;
                    int folderIndex = btService.getTrackFolder(currentTrackId);
                    if (folderIndex >= 0)
                    {
                        loadFolder(folderIndex);
                    }
                }
            }
            else if (musicPlayerFragment.getListState() == 1)
            {
                // Keeps the count at zero while the track list is open.
                resetTickCounter();
            }
        }

    }

    private void resetTickCounter()
    {
        tickCount = 0;
    }


    /**
     * Lists folders 0 to getLastFolderIndex, skipping folders that are not yet complete.
     */
    private void refreshFolderList()
    {
        int folderCount = btService.getLastFolderIndex() + 1;
        for (int i = 0; i < folderCount; i++)
        {
            Folder folder = btService.getFolder(i);
            if (folder.isComplete())
            {
                musicPlayerFragment.setUsbInfo(i, folder.getName());
            }
        }
    }

    private void syncStateFromDevice()
    {
        // These values come from the registers queued by readDspRegisters after connecting.
        int volume = DspMath.fromRegister(btService.getRegisterValue(DspRegisters.volume[0]));
        musicPlayerFragment.setVolume(volume);
        // lastInputVal gets the same value, so the next change reported by onModeUpdate stops this
        // source.
        inputVal = btService.getRegisterValue(1497);
        lastInputVal = inputVal;
        musicPlayerFragment.setMode(inputVal);
        dspMode = btService.getRegisterValue(1505);
        dspFragment.setSelectedMode(dspMode);
        musicPlayerFragment.refresh();
        dspFragment.refresh();
        // With the id reset, the next cluster above 0 always counts as a change in
        // onTrackClusterUpdate.
        currentTrackId = 0;
        usbOn = btService.isUsbOn();
        musicPlayerFragment.setHasMedia(usbOn);
        // Input 4 starts the folder browser, and the loading dialog stays up until onTrackUpdate
        // reports index 0 with media present; any other input closes the dialog.
        if (inputVal == 4)
        {
            switchToFolderMode();
            showLoadingDialog(getResources().getString(R.string.folder_info_updating));
        }
        else
        {
            dismissLoadingDialog();
        }
        // The timer and the connected flags come last, after every field has been set from the
        // device.
        startTimerThread();
        titleBarFragment.setConnected(true);
        musicPlayerFragment.setConnected(true);
    }

    /**
     * Stores the counts that isSavedTrackCurrent compares and asks the service to save its folder
     * and track lists.
     */
    private void saveMusicPlayerInfo()
    {
        Prefs.put(this, "app_data", "folder_max", btService.getFolderCount());
        Prefs.put(this, "app_data", "track_max", btService.getTrackCount());
        btService.saveFolders();
        btService.saveTracks();
    }

    // True when the saved folder/track lists still match the medium, so a full reload can be skipped.
    private boolean isSavedTrackCurrent()
    {
        int lastFolderMax = (int) Prefs.get(this, "app_data", "folder_max", 0);
        int lastTrackMax = (int) Prefs.get(this, "app_data", "track_max", 0);
        // A missing count, or a saved track total that differs from the device's, means the lists
        // are stale.
        if (lastFolderMax <= 0 || lastTrackMax <= 0 || lastTrackMax != trackCount)
        {
            return false;
        }
        else
        {
            // With 10 tracks or fewer, the saved lists are never treated as current. Otherwise the
            // saved track name at trackIndex minus one, and its folder's name, must match the
            // current ID3 names: trackIndex 7 checks saved entry 6.
            if (lastTrackMax > 10)
            {
                String trackStr = TrackStore.getName(this, trackIndex - 1);
                String trackStrID3 = btService.getCurrentTrack().getName();
                Log.i("MainActivity", "trackStr: " + trackStr + "  trackStrID3: " + trackStrID3);
                if (trackStr.equals(trackStrID3))
                {
                    String folderStr = FolderStore.getName(this, TrackStore.getFolderIndex(this, trackIndex - 1));
                    String folderStrID3 = btService.getCurrentFolder().getName();
                    Log.i("MainActivity", "folderStr: " + folderStr + "  folderID3: " + folderStrID3);
                    if (folderStr.equals(folderStrID3))
                    {
                        // On a match, the saved lists are loaded into the service before returning
                        // true.
                        btService.loadFolders(lastFolderMax);
                        btService.loadTracks(lastTrackMax);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The ID3 read starts after 1000 ms, and its first title reaches onMusicPlayerTrackID3Update
     * with pendingFolderRefresh set. The player state is reset only when no reload has finished,
     * so a reloaded list stays in place.
     */
    private void switchToFolderMode()
    {
        resetTickCounter();
        if (!musicReloaded)
        {
            btService.resetPlayerState();
        }
        uiHandler.postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {

                        btService.startId3Read();
                    }
                }, 1000
        );
        pendingFolderRefresh = true;
        musicPlayerFragment.setListState(0, getResources().getString(R.string.folder_list));
    }


    /**
     * Unlike switchToFolderMode, this always resets the player state and reads ID3 at once;
     * pendingTrackRefresh then leads to a full folder scan.
     */
    private void refreshTrackList()
    {
        resetTickCounter();
        btService.resetPlayerState();
        btService.startId3Read();
        pendingTrackRefresh = true;
        musicPlayerFragment.setListState(0, getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearUsbFileList();
        musicPlayerFragment.clearUsbFolderList();

    }

    // Both checks always run, since each writes corrected values to the device.
    private boolean needsParamUpdate()
    {
        boolean freqOK = updateFreqParams();
        boolean qFactorOK = updateQFactorParams();
        return !freqOK || !qFactorOK;
    }

    /**
     * Every entry of each band's frequency array must equal DspMath.toRegister of that band's
     * fixed value: 60, 350, 2000 or 10100. Any other value is written back, and the result becomes
     * false.
     */
    private boolean updateFreqParams()
    {
        Log.i("MainActivity", "checkFreqAndUpdate");
        boolean checkOK = true;
        for (int i = 0; i < DspRegisters.band1Freq.length; i++)
        {
            if (btService.getRegisterValue(DspRegisters.band1Freq[i]) != DspMath.toRegister(60.0d))
            {
                btService.setSlotValue(DspRegisters.band1Freq[i], DspMath.toRegister(60.0d));
                checkOK = false;
            }
        }
        for (int i = 0; i < DspRegisters.band2Freq.length; i++)
        {
            if (btService.getRegisterValue(DspRegisters.band2Freq[i]) != DspMath.toRegister(350.0d))
            {
                btService.setSlotValue(DspRegisters.band2Freq[i], DspMath.toRegister(350.0d));
                checkOK = false;
            }
        }
        for (int i = 0; i < DspRegisters.band3Freq.length; i++)
        {
            if (btService.getRegisterValue(DspRegisters.band3Freq[i]) != DspMath.toRegister(2000.0d))
            {
                btService.setSlotValue(DspRegisters.band3Freq[i], DspMath.toRegister(2000.0d));
                checkOK = false;
            }
        }
        for (int i = 0; i < DspRegisters.band4Freq.length; i++)
        {
            if (btService.getRegisterValue(DspRegisters.band4Freq[i]) != DspMath.toRegister(10100.0d))
            {
                btService.setSlotValue(DspRegisters.band4Freq[i], DspMath.toRegister(10100.0d));
                checkOK = false;
            }
        }
        return checkOK;
    }

    /**
     * Each Q register value is scaled by the constant, converted with toHundredths and
     * toTableIndex, and looked up in DspMath.qValues. If the entry is not 0.4, the register gets
     * DspMath.toLevel(0.4) divided by the same constant, truncated to an int.
     */
    private boolean updateQFactorParams()
    {
        Log.i("MainActivity", "checkQFactorAndUpdate");
        boolean checkOK = true;
        for (int i = 0; i < DspRegisters.qFactor.length; i++)
        {
            double qFactor = btService.getRegisterValue(DspRegisters.qFactor[i]) * 3.1666666666666665;
            if (DspMath.qValues[DspMath.toTableIndex(DspMath.toHundredths((int) qFactor))] != 0.4)
            {
                qFactor = DspMath.toLevel(0.4) / 3.1666666666666665;
                btService.setSlotValue(DspRegisters.qFactor[i], (int) qFactor);
                checkOK = false;
            }
        }
        return checkOK;
    }

    /**
     * The field is null after dismissing, so showLoadingDialog creates a fresh dialog and
     * updateLoadingProgress is ignored until then.
     */
    private void dismissLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Request code 1 comes from the enable request made in openBluetooth.
        btHelper.onBtActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the three fragments, adds them in one transaction with the DSP page hidden, and binds
     * both services. Binding is asynchronous: btService and audioService are set later in the
     * connection callbacks, which also pass them to the fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        titleBarFragment = new TitleBarFragment();
        titleBarFragment.setListener(titleBarListener);
        musicPlayerFragment = new MusicPlayerFragment();
        musicPlayerFragment.setPlaybackListener(musicPlayerListener);
        dspFragment = new DspFragment();
        dspFragment.setDspListener(dspListener);
        getSupportFragmentManager().beginTransaction().add(R.id.layout_titlebar, titleBarFragment).add(R.id.layout_dsp, dspFragment).add(R.id.layout_musicplayer, musicPlayerFragment).hide(dspFragment).commit();
        showingPage = 1;
        btHelper = new BluetoothHelper(this);
        btHelper.bindBtService();
        audioServiceHelper = new AudioServiceHelper(this);
        audioServiceHelper.bindAudioService();
        a2dpManager = new BtAudioExecutor(this);
        a2dpManager.setListener(a2dpListener);
        messagePresenter = new MessagePresenter(this);
        // From API 19, the status and navigation bars are made translucent and the status bar is
        // tinted with the title color.
        if (Build.VERSION.SDK_INT >= 19)
        {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.color_background_title);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        phoneReceiver = new PhoneReceiver();
        PhoneReceiver.setListener(phoneListener);
        AppInitializer.init(this);

    }

    @Override
    protected void onDestroy()
    {

        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;

        // Back always opens the exit dialog. Volume keys change the device volume only when
        // connected on input 4; otherwise false is returned without calling super, so the system
        // handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showExitDialog();
            consumed = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (btService.isConnected() && inputVal == 4)
            {
                consumed = true;
                musicPlayerFragment.addVol();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (btService.isConnected() && inputVal == 4)
            {
                consumed = true;
                musicPlayerFragment.decreaseVolume();
            }
        }
        else
        {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onPause()
    {

        logOnPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 2560, the songs are loaded once for each granted READ_EXTERNAL_STORAGE
        // entry.
        if (requestCode == 2560 && grantResults != null && permissions != null)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                Log.i("MainActivity", String.format("permissions[%d]: ", i) + permissions[i] + String.format(" grantResults: %d", grantResults[i]));
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {

                    musicPlayerFragment.loadSongs();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        logOnResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

    }

    @Override
    protected void onStart()
    {

        super.onStart();
        logOnStart();
    }

    @Override
    protected void onStop()
    {

        logOnStop();
        super.onStop();
    }

    /**
     * Owns the Bluetooth service binding, the enable request, and the address kept between
     * connections.
     */
    private class BluetoothHelper
    {
        private Context context;
        private String address;
        private ServiceConnection btConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The listener is attached before switchPage, so events from the service reach
                // btListener from here on.
                btService = ((BTService.LocalBinder) service).getService();
                btService.setListener(btListener);
                dspFragment.setService(btService);
                Log.i("MainActivity", "onServiceConnected Service: " + btService.toString());
                switchPage();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.i("MainActivity", "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        public BluetoothHelper(Context context)
        {
            this.context = context;
        }

        /**
         * Only request code 1 is handled: OK starts the search, and cancel shows a notice. Other
         * results are ignored.
         */
        private void onBtActivityResult(int requestCode, int resultCode, Intent data)
        {

            switch (requestCode)
            {
                case 1:
                    if (resultCode == Activity.RESULT_OK)
                    {
                        searchDevice();
                        messagePresenter.show(getResources().getString(R.string.bt_open_successful));
                    }
                    else if (resultCode == Activity.RESULT_CANCELED)
                    {
                        messagePresenter.show(getResources().getString(R.string.bt_open_fail));
                    }
                    break;
            }
        }

        /**
         * With no adapter, a notice is shown. A disabled adapter makes the system ask the user to
         * enable it, and the flow continues in onBtActivityResult. An enabled adapter searches at
         * once.
         */
        private void openBluetooth()
        {
            BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (btAdapter == null)
            {
                messagePresenter.show(getResources().getString(R.string.bt_useless));
            }
            else if (!btAdapter.isEnabled())
            {
                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(btIntent, 1);
            }
            else
            {
                searchDevice();
                messagePresenter.show(getResources().getString(R.string.bt_opened));
            }
        }

        /**
         * When the stored address equals the default that loadSavedAddress falls back to, the user
         * picks a device from the list. Otherwise discovery runs, and onBTScanUpdate connects once
         * that address is found, or onBTScanOver falls back to the list.
         */
        private void searchDevice()
        {
            if (loadSavedAddress().equals("00:00:00:00:00:00"))
            {
                showDeviceListDialog();
            }
            else
            {
                btService.startDiscovery();
                showLoadingDialog(getResources().getString(R.string.device_searching));
            }
        }

        public void bindBtService()
        {
            Intent btServiceBind = new Intent(context, BTService.class);
            bindService(btServiceBind, btConnection, BIND_AUTO_CREATE);
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void unbindBtService()
        {
            unbindService(btConnection);
        }

        /**
         * Returns the same default when nothing has been saved yet.
         */
        public String loadSavedAddress()
        {
            return (String) Prefs.get(context, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        public void saveAddress()
        {
            // Stores the address last given to setAddress, which loadSavedAddress reads back on
            // the next search.
            Prefs.put(context, "app_data", "bt_address", getAddress());
        }

        public String getAddress()
        {
            return address;
        }

    }

    /**
     * Binds the local audio service and passes it to musicPlayerFragment once connected.
     */
    private class AudioServiceHelper
    {

        private Context context;
        private ServiceConnection audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                audioService = ((AudioPlayService.LocalBinder) service).getService();
                musicPlayerFragment.setAudioService(audioService);
                Log.i("MainActivity", "onServiceConnected Service: " + audioService.toString());
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.i("MainActivity", "onServiceDisconnected Service: " + audioService.toString());
                audioService = null;
            }
        };

        public AudioServiceHelper(Context context)
        {
            this.context = context;
        }

        public void bindAudioService()
        {
            Intent audioServiceBind = new Intent(context, AudioPlayService.class);
            bindService(audioServiceBind, audioConnection, BIND_AUTO_CREATE);
        }

        public void unbindAudioService()
        {
            unbindService(audioConnection);
        }
    }

    private class TimerThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            // Sends message 0 once per second, until stopped or replaced by a newer TimerThread,
            // and uiHandler runs onTimerTick for it on the main thread.
            while (timerRunning && timerThread == this)
            {
                sendUiMessage(0);
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only ends the current wait; the loop then checks its conditions
                    // again.
                    e.printStackTrace();
                }
            }
            Log.i("MainActivity", "TimerReadThread Over!");
        }
    }
}
