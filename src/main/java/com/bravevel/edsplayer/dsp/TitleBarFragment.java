/*
 * Shows a title bar with two toggle buttons and reports each button press to an OptionListener as
 * an option number plus the toggle's new state. Connection state set from outside is stored and
 * mirrored onto the connect button. setConnected touches a view created in onCreateView, so it
 * must only be called after that, and the listener must be set before any click.
 */
package com.bravevel.edsplayer.dsp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.edsplayer_dsp1.R;

public class TitleBarFragment extends Fragment {
	private TextView titleText;
	private ToggleButton devConnectButton;
	private ToggleButton pageButton;
	private OptionListener listener;

	/**
	 * Changes only through setConnected. A user click on the connect button does not update it.
	 */
	private boolean connected = false;

	public TitleBarFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_title_bar, container, false);
		titleText = (TextView) rootView.findViewById(R.id.tv_titlebar);
		devConnectButton = (ToggleButton) rootView.findViewById(R.id.btn_dev_connect);
		devConnectButton.setOnClickListener(clickListener);
		pageButton = (ToggleButton) rootView.findViewById(R.id.btn_page);
		pageButton.setOnClickListener(clickListener);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void setListener(OptionListener listener) {
		this.listener = listener;
	}

	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// option 0 is the device connection, option 1 the page switch
			if (v == devConnectButton) {
				listener.onOptionChanged(0, devConnectButton.isChecked());
			} else if (v == pageButton) {
				listener.onOptionChanged(1, pageButton.isChecked());
			}
		}
	};

	/**
	 * Mirrors the value onto the connect toggle, so the button matches the state reported from
	 * outside.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
		devConnectButton.setChecked(connected);
	}

	/**
	 * Returns the last value passed to setConnected, which can differ from the toggle after a
	 * click that has not been confirmed.
	 */
	public boolean getConnected() {
		return connected;
	}

	@Override
	public void onDetach() {
		// Drops the listener when detached. Any click delivered after this would have no listener
		// to call.
		listener = null;
		super.onDetach();
	}
}
