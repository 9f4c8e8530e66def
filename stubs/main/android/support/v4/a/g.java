/*
 * Stand-in for the support library's Fragment under its shrunk name. It hands on to the
 * framework's android.app.Fragment and keeps the shrunk names that the app's fragments use.
 */
package android.support.v4.a;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends android.app.Fragment {

	/** onCreateView. */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** onCreate, after the framework's own. */
	public void a(Bundle savedInstanceState) {
	}

	/** onDetach, before the framework's own. */
	public void g() {
	}

	/** onDestroyView, before the framework's own. */
	public void s() {
	}

	/** getResources. */
	public final Resources k() {
		return getResources();
	}

	/** The activity this fragment is attached to. */
	public final h j() {
		return (h) getActivity();
	}

	/** The child fragment manager. */
	public final m m() {
		return new m(getChildFragmentManager());
	}

	/** isAdded. */
	public final boolean o() {
		return isAdded();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a(savedInstanceState);
	}

	@Override
	public void onDetach() {
		g();
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		s();
		super.onDestroyView();
	}
}
