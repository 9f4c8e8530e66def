/*
 * Keeps two sorted maps of row text, one for folders and one for tracks, and rebuilds the single
 * list adapter from whichever map the state selects on every change. Setters can be called before
 * the view exists: they only update fields, and onCreateView applies them through updateViews. The
 * keys list is rebuilt alongside the adapter so that a list row can be turned back into the
 * device's key for each callback. The highlighted row is compared by key, and any state change or
 * clear removes the highlight.
 */
package com.bravevel.edsplayer.dsp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import java.util.TreeMap;

/**
 * Browser of the device's USB stick. State 0 lists the folders, state 1 the tracks of the opened
 * folder. Rows are keyed by the folder index or track row that the device reports, and listed in
 * that order; the actions go to UsbPlayListener with the key of the row.
 */
public class UsbPlayFragment extends Fragment {
	/**
	 * TreeMap keeps keys ascending, so rows show in key order whatever order the device reports
	 * them in, and a repeated key replaces its row text.
	 */
	private final TreeMap<Integer, String> folderRows = new TreeMap<Integer, String>();
	private final TreeMap<Integer, String> fileRows = new TreeMap<Integer, String>();
	/** The keys of the rows on screen, in list order. */
	private final List<Integer> keys = new ArrayList<Integer>();
	private UsbPlayListener listener;
	private int state = 0;
	private String stateText = "";
	private String title = "";
	/**
	 * Key of the highlighted row; -1 means none is highlighted.
	 */
	private int position = -1;

	private ListView listView;
	private TextView stateView;
	private TextView titleView;
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_usb_play, container, false);
		stateView = (TextView) rootView.findViewById(R.id.tv_usb_state);
		titleView = (TextView) rootView.findViewById(R.id.tv_usb_title);
		listView = (ListView) rootView.findViewById(R.id.lv_usb_play);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()) {
			@Override
			public View getView(int row, View convertView, ViewGroup parent) {
				View view = super.getView(row, convertView, parent);
				// Compares the row's key, not its list index, with position; a recycled view is
				// reset to transparent when it is not the playing row.
				view.setBackgroundResource(keys.get(row) == position ? R.color.color_row_selected : android.R.color.transparent);
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
				if (listener != null) {
					// Passes the row's key, not its index: with keys [2, 5, 9], tapping the second
					// row reports 5.
					listener.onItemSelected(keys.get(row));
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					// pointToPosition gives -1 when the touch misses every row, and that -1 is
					// passed on unchanged.
					int row = listView.pointToPosition((int) event.getX(), (int) event.getY());
					// Fires on the finger going down, so a tap on a row reports onItemOpened
					// before onItemClick reports onItemSelected.
					listener.onItemOpened(row >= 0 ? keys.get(row) : row);
				}
				// Returning false leaves the touch to the list, so scrolling and item clicks still
				// work.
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
		// Applies any state, title or rows set before the view was created.
		updateViews();
		return rootView;
	}

	public void setListener(UsbPlayListener listener) {
		this.listener = listener;
	}

	/** Fills track row pos with the track's number (index + 1) and name. */
	public void setTrackInfo(int pos, int index, String name) {
		// Example: pos 3, index 0, name "a.mp3" gives row key 3 with text "1. a.mp3".
		fileRows.put(pos, (index + 1) + ". " + name);
		updateViews();
	}

	/** Fills folder row pos with the folder's name. */
	public void setInfo(int pos, String name) {
		folderRows.put(pos, name);
		updateViews();
	}

	public void setListState(int state, String text) {
		this.state = state;
		this.stateText = text;
		// A new list state drops the highlight, since the old key may not exist in the other list.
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
	public void scrollToRow(int row) {
		// The key is turned into its list index: with keys [2, 5, 9], scrollToRow(5) selects index
		// 1; an absent key does nothing.
		if (listView != null && keys.contains(row)) {
			listView.setSelection(keys.indexOf(row));
		}
	}

	private void updateViews() {
		// Before onCreateView there is nothing to draw; the fields already hold the data.
		if (adapter == null) {
			return;
		}
		stateView.setText(stateText);
		titleView.setText(title);
		// Stops clear and addAll from each triggering a redraw; the one notify at the end redraws
		// once.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		TreeMap<Integer, String> rows = state == 0 ? folderRows : fileRows;
		keys.clear();
		// keySet and values of a TreeMap iterate in the same ascending order, which keeps
		// keys.get(row) matched to the text in that row.
		keys.addAll(rows.keySet());
		adapter.addAll(rows.values());
		adapter.notifyDataSetChanged();
	}
}
