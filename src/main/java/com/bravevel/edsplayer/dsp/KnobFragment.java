/*
 * Shows a rotary knob with a progress bar and a numeric readout for an integer value from 0 to
 * maxValue. Angles reported by the KnobView are mapped linearly to values, shown, and passed to
 * the KnobValueListener. setValue runs the mapping in reverse to position the knob. The listener
 * must be set before the user turns the knob, and setValue works only after onCreateView has bound
 * the views.
 */
package com.bravevel.edsplayer.dsp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.edsplayer.view.ProgressBarView;
import com.bravevel.edsplayer_dsp1.R;

import pro.usura.usuraknob.KnobView;
import pro.usura.usuraknob.OnAngleChangeListener;

public class KnobFragment extends android.support.v4.app.Fragment {

	private TextView valueText;
	private KnobView knob;
	private ProgressBarView progressBar;
	private int value = 0;
	private int maxValue = 60;
	private float minAngle;
	private float maxAngle;
	private float currentAngle;
	private KnobValueListener valueListener;

	/**
	 * Linear mapping truncated toward zero; with minAngle 0 and maxAngle 300, angle 150 gives
	 * 150/300*60 = 30.
	 */
	private int angleToValue(float angle) {
		return (int) ((angle - minAngle) / (maxAngle - minAngle) * maxValue);
	}

	/**
	 * Inverse of angleToValue; with the same range, value 30 maps back to angle 150.
	 */
	private float valueToAngle(int value) {
		return (float) value / maxValue * (maxAngle - minAngle) + minAngle;
	}

	private OnAngleChangeListener angleListener = new OnAngleChangeListener() {
		@Override
		public void onAngleChanged(float angle) {
			Log.i("KnobFragment", "angle: " + angle);
			value = angleToValue(angle);
			progressBar.setProgress(value);
			valueText.setText(String.format("%d", value));
			valueListener.onValueChanged(value);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_knob, container, false);
		valueText = (TextView) v.findViewById(R.id.tv_knob_value);
		knob = (KnobView) v.findViewById(R.id.knob);
		knob.setListener(angleListener);
		progressBar = (ProgressBarView) v.findViewById(R.id.progressbar_view);
		progressBar.setMax(maxValue);
		progressBar.setProgress(value);
		// The angle range is read from the knob before valueToAngle uses it, so the initial angle
		// matches the initial value.
		minAngle = knob.getMinAngle();
		maxAngle = knob.getMaxAngle();
		currentAngle = valueToAngle(value);
		knob.setCurrentAngle(currentAngle);
		valueText.setText(String.format("%d", value));
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		valueListener = null;
		super.onDetach();
	}

	public void setValueListener(KnobValueListener listener) {
		valueListener = listener;
	}

	public void setValue(int value) {
		this.value = value;
		progressBar.setProgress(this.value);
		valueText.setText(String.format("%d", value));
		currentAngle = valueToAngle(this.value);
		knob.setCurrentAngle(currentAngle);
		knob.invalidate();
	}

}
