/*
 * Stand-in for the support library's FragmentActivity under its shrunk name: a framework
 * Activity whose e() gives its fragment manager.
 */
package android.support.v4.a;

import android.app.Activity;

public class h extends Activity {

	/** The activity's fragment manager. */
	public m e() {
		return new m(getFragmentManager());
	}
}
