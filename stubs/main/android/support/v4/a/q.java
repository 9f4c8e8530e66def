/*
 * Stand-in for the support library's FragmentTransaction under its shrunk name. It hands on to
 * the framework's android.app.FragmentTransaction.
 */
package android.support.v4.a;

import android.app.FragmentTransaction;

public class q {
	private final FragmentTransaction transaction;

	q(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** add into a container view. */
	public q a(int containerViewId, g fragment) {
		transaction.add(containerViewId, fragment);
		return this;
	}

	/** hide. */
	public q b(g fragment) {
		transaction.hide(fragment);
		return this;
	}

	/** show. */
	public q c(g fragment) {
		transaction.show(fragment);
		return this;
	}

	/** commit. */
	public int b() {
		return transaction.commit();
	}

	/** commit, allowing state loss. */
	public int c() {
		return transaction.commitAllowingStateLoss();
	}
}
