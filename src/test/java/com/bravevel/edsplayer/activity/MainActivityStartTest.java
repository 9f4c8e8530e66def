/*
 * Checks MainActivity as AppHost starts it. The title bar must show the app name, and the player
 * page must be visible while the DSP page is not. With a 24-pixel top inset applied, the title bar
 * must lay out at y 24. Each test ends with AppHost.stop, so the next start begins fresh.
 */
package com.bravevel.edsplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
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

	@Test
	public void titleBarStartsBelowTheStatusBar() {
		MainActivity activity = AppHost.start().get();
		View decor = activity.getWindow().getDecorView();
		// The 24 px top system inset is applied first; measuring and laying out at 480x800 then
		// places the title bar, whose window y must equal the inset.
		decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build());
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		int[] at = new int[2];
		activity.findViewById(R.id.layout_titlebar).getLocationInWindow(at);
		assertEquals(24, at[1]);
		AppHost.stop();
	}
}
