/*
 * Callback that both dialogs run after the user confirms a change.
 */
package app.theme.dialog;

public interface DoneCallback {
	void onDone();
}
