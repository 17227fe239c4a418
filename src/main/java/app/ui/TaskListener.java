/*
 * Callbacks a background search uses to report its start and end.
 */
package app.ui;

public interface TaskListener {
    void onStart();

    void onFinish(boolean success, String error);
}
