/*
 * The start: puts the amplifier stand-in in range, starts the app as its host would, and prints
 * what the first screen shows.
 */
package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.edsplayer.activity.MainActivity;
import com.bravevel.edsplayer_dsp1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import amp.AmpDevice;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AmpDevice amp = new AmpDevice("20:19:05:01:0A:66", "DSP AMP");
		amp.powerOn(AppHost.bluetooth());
		MainActivity activity = AppHost.start().get();
		System.out.println("Title bar: " + ((TextView) activity.findViewById(R.id.tv_titlebar)).getText());
		System.out.println("DSP page shown: " + shown(activity, R.id.layout_dsp));
		System.out.println("Player page shown: " + shown(activity, R.id.layout_musicplayer));
		AppHost.stop();
		amp.shutdown();
	}

	/** A page shows when the fragment in its container has a visible view. */
	public static boolean shown(MainActivity activity, int container) {
		ViewGroup group = (ViewGroup) activity.findViewById(container);
		return group.getChildCount() > 0 && group.getChildAt(0).getVisibility() == View.VISIBLE;
	}
}
