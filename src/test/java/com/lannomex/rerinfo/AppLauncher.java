/*
 * Runs itself through JUnit from main, so a plain Java process can boot the app under Robolectric.
 * It then prints the toolbar's title and subtitle, then either each saved-search row or the
 * empty-list text, and finally the title of any dialog that is showing. Failures print their stack
 * traces to standard error and make the process exit with status 1.
 */
package com.lannomex.rerinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.rerinfo.activities.SearchListActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app (android/start runs it, the tests don't): creates the
 * launcher activity, brings it to the resumed state and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        // JUnitCore runs the launch test under the RobolectricTestRunner named on the class, which
        // supplies the simulated Android environment.
        org.junit.runner.Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws InterruptedException {
        SearchListActivity activity = Robolectric.buildActivity(SearchListActivity.class).setup().get();
        // The list's loader answers from a background thread.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title:    " + toolbar.getTitle());
        System.out.println("Subtitle: " + toolbar.getSubtitle());
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // No adapter, or an empty one, means no saved searches, so the text of the no_searches
        // view is printed instead of rows.
        if (adapter == null || adapter.isEmpty()) {
            System.out.println("List:     " + ((TextView) activity.findViewById(R.id.no_searches)).getText());
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is inflated fresh with a null convertView, so the output does not
                // depend on which rows the ListView has laid out.
                View row = adapter.getView(i, null, list);
                System.out.println("Row:      " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + " > " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // When the dialog has no view with the support library's alertTitle id, an empty title
            // is printed.
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            System.out.println("Dialog:   " + (title == null ? "" : title.getText()));
        }
    }
}
