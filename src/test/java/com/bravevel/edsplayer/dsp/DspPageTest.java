package com.bravevel.edsplayer.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravevel.edsplayer.config.DspRegisters;
import com.bravevel.edsplayer_dsp1.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import amp.AmpDevice;
import host.AppHost;
import host.StartApp;
import rig.Rig;

@RunWith(RobolectricTestRunner.class)
public class DspPageTest {
	@Rule
	public final Rig rig = new Rig();

	@Before
	public void setUp() {
		rig.amp.registers[AmpDevice.MODE] = 5;
		rig.amp.registers[DspRegisters.band2Gain[0] - 1] = AmpDevice.half(-4);
		rig.connectAndLoad();
		rig.view(R.id.btn_page).performClick();
		// A 0 ms wait still idles the main looper once for 20 ms, which lets the page switch
		// settle.
		AppHost.waitFor(() -> true, 0);
	}

	private View mode(int number) {
		int[] ids = {R.id.layout_dsp_mode_1, R.id.layout_dsp_mode_2, R.id.layout_dsp_mode_3,
				R.id.layout_dsp_mode_4, R.id.layout_dsp_mode_5, R.id.layout_dsp_mode_6};
		return rig.view(ids[number - 1]);
	}

	private View band(int index) {
		int[] ids = {R.id.layout_eq1_vol, R.id.layout_eq2_vol, R.id.layout_eq3_vol, R.id.layout_eq4_vol};
		return rig.view(ids[index]);
	}

	/**
	 * True only when every listed register holds the word; an empty list gives true.
	 */
	private boolean deviceHolds(int[] registers, int word) {
		for (int register : registers) {
			if (rig.amp.register(register - 1) != word) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void modeButtonSelectsAndReachesDevice() {
		assertTrue(mode(5).isSelected());
		mode(3).findViewById(R.id.iv_dsp_mode).performClick();
		assertTrue(mode(3).isSelected());
		assertFalse(mode(5).isSelected());
		assertTrue(AppHost.waitFor(() -> rig.amp.register(AmpDevice.MODE) == 3, 5000));
		assertTrue(rig.waitToast(R.string.call_mode_ok, 3000));
		int shown = ShadowToast.shownToastCount();
		// Across the next 1.5 s no further toast may appear.
		AppHost.waitFor(() -> false, 1500);
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void eqSliderWritesBandAndResetClearsAll() {
		SeekBar second = band(1).findViewById(R.id.seekbar_vol);
		// Progress is dB plus 12: -4 shows as 8, and progress 18 writes +6.
		assertEquals(8, second.getProgress());
		assertEquals("-4", ((TextView) band(1).findViewById(R.id.tv_vol_value)).getText().toString());
		SeekBar first = band(0).findViewById(R.id.seekbar_vol);
		first.setProgress(18);
		// setProgress alone does not report a user change, so the listener is called by hand with
		// fromUser true.
		shadowOf(first).getOnSeekBarChangeListener().onProgressChanged(first, 18, true);
		assertTrue(AppHost.waitFor(() -> deviceHolds(DspRegisters.band1Gain, AmpDevice.half(6)), 5000));
		rig.view(R.id.btn_eq_reset).performClick();
		assertTrue(AppHost.waitFor(() -> deviceHolds(DspRegisters.band1Gain, 0) && deviceHolds(DspRegisters.band2Gain, 0), 5000));
		// Reset returns both sliders to 12, the 0 dB position.
		assertEquals(12, first.getProgress());
		assertEquals(12, second.getProgress());
	}

	@Test
	public void knobTurnSetsMainVolume() {
		assertEquals(rig.activity.getString(R.string.main_vol) + "40", ((TextView) rig.view(R.id.tv_vol_main)).getText().toString());
		View knob = rig.view(R.id.knob);
		long now = SystemClock.uptimeMillis();
		// A touch 10 px above the knob's centre must move the main volume from 40 to 30, and the
		// volume registers to the word for -15.
		knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, knob.getWidth() / 2f, knob.getHeight() / 2f - 10, 0));
		assertEquals(rig.activity.getString(R.string.main_vol) + "30", ((TextView) rig.view(R.id.tv_vol_main)).getText().toString());
		assertTrue(AppHost.waitFor(() -> deviceHolds(DspRegisters.volume, AmpDevice.half(-15)), 5000));
	}

	@Test
	public void titleBarSwitchesPageAndConnection() {
		assertTrue(StartApp.shown(rig.activity, R.id.layout_dsp));
		assertFalse(StartApp.shown(rig.activity, R.id.layout_musicplayer));
		rig.view(R.id.btn_page).performClick();
		AppHost.waitFor(() -> true, 0);
		assertTrue(StartApp.shown(rig.activity, R.id.layout_musicplayer));
		rig.view(R.id.btn_dev_connect).performClick();
		// After the connect button disconnects, a mode click gives the device_disconnected toast.
		assertTrue(rig.toasted(R.string.dev_disconnected));
		mode(2).findViewById(R.id.iv_dsp_mode).performClick();
		assertTrue(rig.toasted(R.string.device_disconnected));
	}
}
