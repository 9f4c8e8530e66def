package rig;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.bravevel.edsplayer.activity.MainActivity;
import com.bravevel.edsplayer_dsp1.R;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import amp.AmpDevice;
import host.AppHost;

/**
 * A test rule: before each test the app starts with the amplifier stand-in in range, after it the
 * app ends and the amplifier powers off. Its methods are the steps the user takes.
 */
public class Rig extends ExternalResource {
	public AmpDevice amp;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;

	@Override
	protected void before() {
		amp = new AmpDevice("20:19:05:01:0A:66", "DSP AMP");
		amp.powerOn(AppHost.bluetooth());
		controller = AppHost.start();
		activity = controller.get();
	}

	@Override
	protected void after() {
		AppHost.stop();
		amp.shutdown();
	}

	/** The live threads of the given class's inner thread classes, such as its timer or writer. */
	public static long threads(Class<?> owner) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == owner).count();
	}

	public <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	public boolean toasted(int string) {
		return ShadowToast.showedToast(activity.getString(string));
	}

	public boolean waitToast(int string, long millis) {
		return AppHost.waitFor(() -> toasted(string), millis);
	}

	/** The user switches the connection on and picks the amplifier from the device list. */
	public void connect() {
		view(R.id.btn_dev_connect).performClick();
		assertTrue(AppHost.waitFor(() -> {
			ListView list = dialogList();
			return list != null && list.getAdapter().getCount() > 0;
		}, 5000));
		ListView list = dialogList();
		list.performItemClick(list.getChildAt(0), 0, 0);
	}

	/** connect, then wait until the registers are loaded and the title bar shows connected. */
	public void connectAndLoad() {
		connect();
		assertTrue(AppHost.waitFor(() -> ((android.widget.ToggleButton) view(R.id.btn_dev_connect)).isChecked(), 15000));
	}

	public ListView dialogList() {
		android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("device_list_dialog");
		if (dialog == null || dialog.getView() == null) {
			return null;
		}
		ListView list = dialog.getView().findViewById(R.id.lv_device_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}
}
