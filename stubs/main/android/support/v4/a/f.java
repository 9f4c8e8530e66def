/*
 * Stand-in for the support library's DialogFragment under its shrunk name. It hands on to the
 * framework's android.app.DialogFragment and keeps the shrunk names that MainActivity calls.
 */
package android.support.v4.a;

import android.app.DialogFragment;

public class f extends DialogFragment {

	/** dismiss. */
	public void a() {
		dismiss();
	}

	/** setCancelable. */
	public void b(boolean cancelable) {
		setCancelable(cancelable);
	}

	/** isAdded. */
	public final boolean o() {
		return isAdded();
	}

	/** show. */
	public void a(m manager, String tag) {
		show(manager.manager, tag);
	}
}
