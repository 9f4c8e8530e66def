/*
 * Stand-in for the support library's FragmentManager under its shrunk name. It hands on to the
 * framework's android.app.FragmentManager.
 */
package android.support.v4.a;

import android.app.FragmentManager;

public class m {
	final FragmentManager manager;

	m(FragmentManager manager) {
		this.manager = manager;
	}

	/** beginTransaction. */
	public q a() {
		return new q(manager.beginTransaction());
	}
}
