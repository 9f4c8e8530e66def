/*
 * Holds the context it is given and shows each message through it as a short toast.
 */
package com.bravevel.edsplayer.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short notices as toasts.
 */
public class MessagePresenter {
	private final Context context;

	public MessagePresenter(Context context) {
		this.context = context;
	}

	public void show(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
