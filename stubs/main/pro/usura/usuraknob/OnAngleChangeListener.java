/*
 * Stand-in for the knob library's angle listener.
 */
package pro.usura.usuraknob;

public interface OnAngleChangeListener {
	void onAngleChanged(float angle);
}
