/*
 * Shows six DSP mode selectors, four EQ gain seek bars with a reset button, and a child knob for
 * main volume. Clicks, drags and knob turns are converted in the listeners below into register
 * words that go to the DspListener with their DspRegisters addresses. refresh() works the other
 * way, reading register values from BTService and moving the controls to match. The controls exist
 * only after onCreateView has run bindViews, and setDspListener and setService are needed before
 * input arrives or refresh() runs, since those fields are used without null checks.
 */
package com.bravevel.edsplayer.dsp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravevel.edsplayer.config.DspRegisters;
import com.bravevel.edsplayer.service.BTService;
import com.bravevel.edsplayer.util.DspMath;
import com.bravevel.edsplayer_dsp1.R;

public class DspFragment extends android.support.v4.app.Fragment {
	/**
	 * Indexed by mode position 0..5; used when a mode is not selected, paired by index with
	 * modeSelectedIcons.
	 */
	private static final int[] modeNormalIcons = { R.drawable.dsp_mode_1_normal,
			R.drawable.dsp_mode_2_normal, R.drawable.dsp_mode_3_normal,
			R.drawable.dsp_mode_4_normal, R.drawable.dsp_mode_5_normal,
			R.drawable.dsp_mode_6_normal };

	private static final int[] modeSelectedIcons = {
			R.drawable.dsp_mode_1_selected, R.drawable.dsp_mode_2_selected,
			R.drawable.dsp_mode_3_selected, R.drawable.dsp_mode_4_selected,
			R.drawable.dsp_mode_5_selected, R.drawable.dsp_mode_6_selected };

	private LinearLayout[] modeLayouts;
	private ImageView[] modeIcons;
	private TextView[] modeLabels;
	private LinearLayout[] eqLayouts;
	private TextView[] titleLabels;
	private TextView[] valueLabels;
	private SeekBar[] gainSeekBars;
	private Button resetButton;
	private TextView mainVolumeLabel;
	private KnobFragment knobFragment;

	private DspListener dspListener;
	private BTService service;
	/**
	 * Background resource for each mode icon, filled by highlightMode or unhighlightMode before
	 * refreshModeIcons applies it.
	 */
	private int[] currentIcons = new int[6];
	/**
	 * 1-based mode number; a value outside 1..6 leaves every mode unhighlighted.
	 */
	private int selectedMode = 1;

	/**
	 * Shared by the six mode icons, the six mode labels and the reset button. Tapping the icon or
	 * label at index 2, for example, selects mode 3 and reports 3 to the listener.
	 */
	private View.OnClickListener modeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean done = false;
			for (int i = 0; i < 6 && !done; i++) {
				if (v == modeIcons[i] || v == modeLabels[i]) {
					done = true;
					selectedMode = i + 1;
					refreshModeIcons();
					dspListener.selectMode(selectedMode);
				}
			}
			if (v == resetButton) {
				resetEq();
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener gainChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// setProgress calls from setEqGain and bindViews also reach this method, but with
			// fromUser false, so loading values from the service does not write them back.
			if (fromUser) {
				boolean done = false;
				for (int i = 0; i < 4 && !done; i++) {
					if (seekBar == gainSeekBars[i]) {
						done = true;
						applyEqGain(i, progress);
						showGainValue(i, progress);
					}
				}
			}
		}
	};

	/**
	 * The label shows the raw knob value, while the register gets the offset value: knob 20 is
	 * sent as gainWord(false, 60), and knob 0 is sent as 0.
	 */
	KnobValueListener knobListener = new KnobValueListener() {

		@Override
		public void onValueChanged(int value) {
			mainVolumeLabel.setText(getResources().getString(R.string.main_vol)
					+ String.format("%d", value));
			// Any non-zero knob value is sent with an offset of 40
			if (value > 0) {
				value += 40;
			}
			Log.i("DSPFragment", "Main-Vol: " + value);

			// The same converted value goes to every address in DspRegisters.volume.
			for (int i = 0; i < DspRegisters.volume.length; i++) {
				int address = DspRegisters.volume[i];
				int dspValue = DspMath.gainWord(false, value);
				dspListener.setGain(address, dspValue);
			}
		}

	};

	/**
	 * Every mode is cleared first, so at most one ends up highlighted. Backgrounds are set only
	 * after currentIcons is complete.
	 */
	private void refreshModeIcons() {
		for (int i = 0; i < 6; i++) {
			unhighlightMode(i);
		}
		if (selectedMode > 0 && selectedMode <= 6) {
			highlightMode(selectedMode - 1);
		}
		for (int i = 0; i < 6; i++) {
			modeIcons[i].setBackgroundResource(currentIcons[i]);
		}
	}

	private void highlightMode(int index) {
		currentIcons[index] = modeSelectedIcons[index];
		modeLayouts[index].setSelected(true);
	}

	private void unhighlightMode(int index) {
		currentIcons[index] = modeNormalIcons[index];
		modeLayouts[index].setSelected(false);
	}

	// Seek bar positions 0..24 map to gains -12..+12
	private void showGainValue(int band, int position) {
		valueLabels[band].setText(String.format("%d", position - 12));
	}

	/**
	 * Bands 0..3 select EQ1..EQ4, and any other band sends nothing. Position 12 is 0 dB.
	 */
	private void applyEqGain(int band, int position) {
		// Position 18, for example, gives gain +6, and toRegister(6) is then written to every
		// address of the chosen band.
		int gain = position - 12;
		Log.i("DSPFragment", "onEQVolChange ch: " + band + " gain: " + gain);
		int dspValue = DspMath.toRegister(gain);
		if (band == 0) {
			for (int i = 0; i < DspRegisters.band1Gain.length; i++) {
				int address = DspRegisters.band1Gain[i];
				dspListener.setGain(address, dspValue);
			}
		} else if (band == 1) {
			for (int i = 0; i < DspRegisters.band2Gain.length; i++) {
				int address = DspRegisters.band2Gain[i];
				dspListener.setGain(address, dspValue);
			}
		} else if (band == 2) {
			for (int i = 0; i < DspRegisters.band3Gain.length; i++) {
				int address = DspRegisters.band3Gain[i];
				dspListener.setGain(address, dspValue);
			}
		} else if (band == 3) {
			for (int i = 0; i < DspRegisters.band4Gain.length; i++) {
				int address = DspRegisters.band4Gain[i];
				dspListener.setGain(address, dspValue);
			}
		}
	}

	private void refreshMainVolume() {
		// Only the first DspRegisters.volume address is read. Every write in this class sends the
		// same value to all of them.
		int v = service.getRegisterValue(DspRegisters.volume[0]);
		int value = DspMath.fromRegister(v);
		// Reverses the knob's offset: register value 60 becomes knob 20, and values up to 40 pass
		// through unchanged.
		if (value > 40) {
			value -= 40;
		}
		// This needs the knob's views to exist, because setValue writes to them directly.
		knobFragment.setValue(value);
		mainVolumeLabel.setText(getResources().getString(R.string.main_vol)
				+ String.format("%d", value));
	}

	/**
	 * Reads only the first address of each band, converts it to dB and truncates toward zero (-3.7
	 * becomes -3). setEqGain ignores any result outside -12..12.
	 */
	private void loadEqFromService() {
		int fp0ch1 = service.getRegisterValue(DspRegisters.band1Gain[0]);
		int fp0ch2 = service.getRegisterValue(DspRegisters.band2Gain[0]);
		int fp0ch3 = service.getRegisterValue(DspRegisters.band3Gain[0]);
		int fp0ch4 = service.getRegisterValue(DspRegisters.band4Gain[0]);
		double db1 = DspMath.dspToDb(fp0ch1);
		double db2 = DspMath.dspToDb(fp0ch2);
		double db3 = DspMath.dspToDb(fp0ch3);
		double db4 = DspMath.dspToDb(fp0ch4);
		setEqGain(0, (int) db1);
		setEqGain(1, (int) db2);
		setEqGain(2, (int) db3);
		setEqGain(3, (int) db4);
	}

	/**
	 * Writes the 0 dB register word to every address of all four bands, then centres the seek
	 * bars. Those setProgress calls are not from the user, so nothing is sent a second time.
	 */
	private void resetEq() {
		int value = DspMath.toRegister(0.0);
		for (int i = 0; i < DspRegisters.band1Gain.length; i++) {
			int address = DspRegisters.band1Gain[i];
			dspListener.setGain(address, value);
		}
		for (int i = 0; i < DspRegisters.band2Gain.length; i++) {
			int address = DspRegisters.band2Gain[i];
			dspListener.setGain(address, value);
		}
		for (int i = 0; i < DspRegisters.band3Gain.length; i++) {
			int address = DspRegisters.band3Gain[i];
			dspListener.setGain(address, value);
		}
		for (int i = 0; i < DspRegisters.band4Gain.length; i++) {
			int address = DspRegisters.band4Gain[i];
			dspListener.setGain(address, value);
		}
		setEqGain(0, 0);
		setEqGain(1, 0);
		setEqGain(2, 0);
		setEqGain(3, 0);
	}

	/**
	 * Mode labels and EQ titles come from string arrays by position, so dsp_mode needs at least
	 * six entries and eq_title at least four.
	 */
	private void bindViews(View v) {
		modeLayouts = new LinearLayout[6];
		modeLayouts[0] = (LinearLayout) v.findViewById(R.id.layout_dsp_mode_1);
		modeLayouts[1] = (LinearLayout) v.findViewById(R.id.layout_dsp_mode_2);
		modeLayouts[2] = (LinearLayout) v.findViewById(R.id.layout_dsp_mode_3);
		modeLayouts[3] = (LinearLayout) v.findViewById(R.id.layout_dsp_mode_4);
		modeLayouts[4] = (LinearLayout) v.findViewById(R.id.layout_dsp_mode_5);
		modeLayouts[5] = (LinearLayout) v.findViewById(R.id.layout_dsp_mode_6);

		modeIcons = new ImageView[6];
		modeLabels = new TextView[6];
		for (int i = 0; i < 6; i++) {
			modeIcons[i] = (ImageView) modeLayouts[i]
					.findViewById(R.id.iv_dsp_mode);
			modeIcons[i].setOnClickListener(modeClickListener);
			modeLabels[i] = (TextView) modeLayouts[i]
					.findViewById(R.id.tv_dsp_mode);
			modeLabels[i].setOnClickListener(modeClickListener);
			modeLabels[i].setText(getResources().getStringArray(R.array.dsp_mode)[i]);
		}
		// This must come after modeIcons is filled, since refreshModeIcons sets a background on
		// each icon.
		refreshModeIcons();

		eqLayouts = new LinearLayout[4];
		titleLabels = new TextView[4];
		valueLabels = new TextView[4];
		gainSeekBars = new SeekBar[4];
		eqLayouts[0] = (LinearLayout) v.findViewById(R.id.layout_eq1_vol);
		eqLayouts[1] = (LinearLayout) v.findViewById(R.id.layout_eq2_vol);
		eqLayouts[2] = (LinearLayout) v.findViewById(R.id.layout_eq3_vol);
		eqLayouts[3] = (LinearLayout) v.findViewById(R.id.layout_eq4_vol);
		for (int i = 0; i < 4; i++) {
			titleLabels[i] = (TextView) eqLayouts[i]
					.findViewById(R.id.tv_vol_title);
			titleLabels[i].setText(getResources().getStringArray(R.array.eq_title)[i]);
			valueLabels[i] = (TextView) eqLayouts[i]
					.findViewById(R.id.tv_vol_value);
			gainSeekBars[i] = (SeekBar) eqLayouts[i]
					.findViewById(R.id.seekbar_vol);
			gainSeekBars[i].setOnSeekBarChangeListener(gainChangeListener);
			// The seek bar range is 0..24, and it starts at 12, which is 0 dB.
			gainSeekBars[i].setMax(24);
			gainSeekBars[i].setProgress(12);
			showGainValue(i, 12);
		}

		resetButton = (Button) v.findViewById(R.id.btn_eq_reset);
		resetButton.setOnClickListener(modeClickListener);
		mainVolumeLabel = (TextView) v.findViewById(R.id.tv_vol_main);

		knobFragment = new KnobFragment();
		knobFragment.setValueListener(knobListener);
		// commit() runs the transaction later, so the knob's views exist only once it has
		// executed.
		getChildFragmentManager().beginTransaction().add(R.id.layout_knob, knobFragment).commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dsp, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		// Drops the listener when the fragment leaves its host.
		dspListener = null;
		super.onDetach();
	}

	/**
	 * Restores modes, main volume and EQ in that order. The service data and the view must both be
	 * ready.
	 */
	public void refresh() {
		refreshModeIcons();
		refreshMainVolume();
		loadEqFromService();
	}

	public void setDspListener(DspListener listener) {
		dspListener = listener;
	}

	public void setService(BTService s) {
		this.service = s;
	}

	/**
	 * Takes a gain in dB for band 0..3 and shifts it to a seek bar position. A value of -15, for
	 * example, becomes -3 and is ignored.
	 */
	public void setEqGain(int band, int value) {
		value += 12;
		if (value >= 0 && value <= 24) {
			gainSeekBars[band].setProgress(value);
			showGainValue(band, value);
		}
	}

	/**
	 * Mode is 1-based; 0 or any value above 6 clears every highlight.
	 */
	public void setSelectedMode(int mode) {
		selectedMode = mode;
		refreshModeIcons();
	}
}
