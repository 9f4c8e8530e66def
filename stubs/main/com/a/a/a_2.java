/*
 * Stand-in for the status-bar tint manager library under its shrunk name. It tints the status
 * bar through the framework's Window.setStatusBarColor.
 */
package com.a.a;

import android.app.Activity;

public class a_2 {
	private final Activity activity;
	private boolean enabled;

	public a_2(Activity activity) {
		this.activity = activity;
	}

	/** Turns the status bar tint on or off. */
	public void a(boolean enabled) {
		this.enabled = enabled;
	}

	/** Tints the status bar with a colour resource while the tint is on. */
	public void a(int colorResId) {
		if (enabled) {
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorResId, null));
		}
	}
}
