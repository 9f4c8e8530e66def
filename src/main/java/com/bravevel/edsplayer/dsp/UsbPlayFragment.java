package com.bravevel.edsplayer.dsp;

import android.os.Bundle;
import android.support.v4.a.g;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.edsplayer_dsp1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Browser of the device's USB stick. State 0 lists the folders, state 1 the tracks of the opened
 * folder. Rows are filled by position as the device reports them; the actions go to
 * UsbPlayListener.
 */
public class UsbPlayFragment extends g {
	private final List<String> folderRows = new ArrayList<String>();
	private final List<String> fileRows = new ArrayList<String>();
	private UsbPlayListener listener;
	private int state = 0;
	private String stateText = "";
	private String title = "";
	private int position = -1;

	private ListView listView;
	private TextView stateView;
	private TextView titleView;
	private ArrayAdapter<String> adapter;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_usb_play, container, false);
		stateView = (TextView) rootView.findViewById(R.id.tv_usb_state);
		titleView = (TextView) rootView.findViewById(R.id.tv_usb_title);
		listView = (ListView) rootView.findViewById(R.id.lv_usb_play);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()) {
			@Override
			public View getView(int row, View convertView, ViewGroup parent) {
				View view = super.getView(row, convertView, parent);
				view.setBackgroundResource(row == position ? R.color.color_row_selected : android.R.color.transparent);
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
				if (listener != null) {
					listener.onItemSelected(row);
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					listener.onItemOpened(listView.pointToPosition((int) event.getX(), (int) event.getY()));
				}
				return false;
			}
		});
		((Button) rootView.findViewById(R.id.btn_usb_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBack();
				}
			}
		});
		((Button) rootView.findViewById(R.id.btn_usb_refresh)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRefresh();
				}
			}
		});
		updateViews();
		return rootView;
	}

	public void setListener(UsbPlayListener listener) {
		this.listener = listener;
	}

	/** Fills track row pos with the track's number (index + 1) and name. */
	public void setTrackInfo(int pos, int index, String name) {
		setRow(fileRows, pos, (index + 1) + ". " + name);
	}

	/** Fills folder row pos with the folder's name. */
	public void setInfo(int pos, String name) {
		setRow(folderRows, pos, name);
	}

	public void setConnectState(int state, String text) {
		this.state = state;
		this.stateText = text;
		position = -1;
		updateViews();
	}

	public void clearFileList() {
		fileRows.clear();
		position = -1;
		updateViews();
	}

	public void clearFolderList() {
		folderRows.clear();
		position = -1;
		updateViews();
	}

	public void setTitle(String title) {
		this.title = title;
		updateViews();
	}

	/** Marks the row that plays. */
	public void setPosition(int position) {
		this.position = position;
		updateViews();
	}

	/** Scrolls the list to the row. */
	public void setDuration(int row) {
		if (listView != null) {
			listView.setSelection(row);
		}
	}

	private void setRow(List<String> rows, int pos, String text) {
		while (rows.size() <= pos) {
			rows.add("");
		}
		rows.set(pos, text);
		updateViews();
	}

	private void updateViews() {
		if (adapter == null) {
			return;
		}
		stateView.setText(stateText);
		titleView.setText(title);
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(state == 0 ? folderRows : fileRows);
		adapter.notifyDataSetChanged();
	}
}
