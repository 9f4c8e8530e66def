/*
 * The host's part that Android plays on a phone, done under Robolectric: Bluetooth on, the
 * app's permissions granted, its two bound services created and handed to bindService, and
 * MainActivity created, started and resumed. The main looper's clock follows real time while
 * a caller waits, since BTService and the amplifier stand-in run on their own threads.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravevel.edsplayer.activity.MainActivity;
import com.bravevel.edsplayer.music.AudioPlayService;
import com.bravevel.edsplayer.service.BTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
	public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

	public static BluetoothAdapter bluetooth() {
		Context context = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Bluetooth on, permissions granted, services ready to bind; then MainActivity up. */
	public static ActivityController<MainActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		ShadowBluetoothAdapter adapter = shadowOf(bluetooth());
		adapter.setEnabled(true);
		provide(app, BTService.class);
		provide(app, AudioPlayService.class);
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> true, 100);
		return activity;
	}

	private static final List<Service> services = new ArrayList<Service>();
	private static ActivityController<MainActivity> activity;

	/**
	 * The host ends the app as Android does: the activity first (unless it has already gone),
	 * then the services it had bound, which nothing binds any more.
	 */
	public static void stop() {
		if (activity != null && !activity.get().isDestroyed()) {
			activity.pause().stop().destroy();
		}
		for (Service service : services) {
			service.onDestroy();
		}
		services.clear();
		activity = null;
	}

	private static void provide(Application app, Class<? extends Service> type) {
		Service service = Robolectric.buildService(type).create().get();
		services.add(service);
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	/** Runs the main looper in step with real time until the condition holds or time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
