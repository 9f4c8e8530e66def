package com.bravevel.edsplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravevel.edsplayer_dsp1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.StartApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
	@Test
	public void startsWithTitleBarAndPlayerPage() {
		MainActivity activity = AppHost.start().get();
		assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.tv_titlebar)).getText().toString());
		assertTrue(StartApp.shown(activity, R.id.layout_musicplayer));
		assertFalse(StartApp.shown(activity, R.id.layout_dsp));
		AppHost.stop();
	}
}
