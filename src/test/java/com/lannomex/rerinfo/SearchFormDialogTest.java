/*
 * Drives the search form dialog inside a launched SearchListActivity. The tests pick stations
 * through the autocomplete fields, choose a colour from the picker fragment, fill From with the
 * nearest station after a location permission request, and save or skip saving an edited search.
 * Results are read back from what the form hands on (the started intent or the result
 * ContentValues) and from the database through the shared helpers.
 */
package com.lannomex.rerinfo;

import static com.lannomex.rerinfo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridLayout;
import android.widget.ListView;

import com.lannomex.rerinfo.activities.SearchListActivity;
import com.lannomex.rerinfo.activities.TrainListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.theme.dialog.SearchFormDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchFormDialogTest {

    /** Opens the form on the search id as the activities do, and returns its dialog. */
    private static AlertDialog form(SearchListActivity activity, long id, ContentValues result) {
        // The location test passes id 0 and a null result to get an empty form; the edit test
        // passes a saved id and a ContentValues that the form fills when it saves.
        AlertDialog dialog = new SearchFormDialog(activity, id, result).create();
        dialog.show();
        return dialog;
    }

    @Test
    public void newSearchIsSavedWithItsColourAndOpensItsDepartures() {
        SearchListActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View search = dialog.findViewById(android.R.id.button1);
        // Search stays disabled until From holds a station; picking one enables it even while To
        // is empty.
        assertFalse(search.isEnabled());

        AutoCompleteTextView from = dialog.findViewById(R.id.txtFrom), to = dialog.findViewById(R.id.txtTo);
        pick(from, "gare de", 0);
        assertEquals("Paris Gare de Lyon", from.getText().toString());
        assertTrue(search.isEnabled());
        to.setText("ch");
        // The "ch" filter runs asynchronously, so the count is checked only after the adapter has
        // entries.
        waitFor(() -> to.getAdapter().getCount() > 0);
        // Only the stations of line A: not the airport ones of line B.
        assertEquals(2, to.getAdapter().getCount());
        pick(to, "ch", 0);
        assertEquals("Châtelet les Halles", to.getText().toString());

        // The colour is picked last: the changed stations still get their departures.
        dialog.findViewById(R.id.button_color).performClick();
        // The picker is shown as a fragment tagged "color"; executePendingTransactions commits it
        // so that findFragmentByTag finds it at once.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("color");
        int[] palette = activity.getResources().getIntArray(R.array.androidColors);
        // The grid must have three columns and one cell per palette entry; clicking the cell at
        // index 4 picks palette[4].
        GridLayout grid = findGrid(picker.getDialog().getWindow().getDecorView());
        assertEquals(3, grid.getColumnCount());
        assertEquals(palette.length, grid.getChildCount());
        grid.getChildAt(4).performClick();
        idle();
        assertEquals(palette[4], ((ColorDrawable) dialog.findViewById(R.id.button_color).getBackground()).getColor());

        search.performClick();
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainListActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("do_update", false));
        ContentValues saved = database().getSearch(opened.getLongExtra("srch_id", 0));
        assertEquals(GARE_DE_LYON, saved.getAsString("from_uic"));
        assertEquals(CHATELET, saved.getAsString("to_uic"));
        // %X prints all eight hex digits of the int, and the width of 6 only pads shorter values,
        // so an opaque colour such as 0xFF00FF00 is stored as "#FF00FF00".
        assertEquals(String.format("#%06X", palette[4]), saved.getAsString("color"));
    }

    /**
     * Searches depth-first and returns the first GridLayout in view order, or null when the tree
     * has none.
     */
    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout)
            return (GridLayout) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridLayout found = findGrid(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void locationButtonAsksPermissionThenPicksTheNearestStation() {
        SearchListActivity activity = launch();
        AlertDialog dialog = form(activity, 0, null);
        dialog.findViewById(R.id.button_location).performClick();
        // The first click, made before the permission is granted, only requests coarse location;
        // no location is looked up.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With the permission granted and the network provider enabled, the second click listens
        // for a fix; 48.8625, 2.3480 lies beside Châtelet, so the nearest-station dialog lists one
        // entry.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        dialog.findViewById(R.id.button_location).performClick();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8625);
        here.setLongitude(2.3480);
        shadowOf(locations).simulateLocation(here);
        idle();

        AlertDialog nearest = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, nearest);
        ListView stations = nearest.getListView();
        assertEquals(1, stations.getAdapter().getCount());
        // Clicking that entry fills From and enables Search in the original form, which stays open
        // under the nearest-station dialog.
        stations.performItemClick(stations.getAdapter().getView(0, null, stations), 0, stations.getAdapter().getItemId(0));
        idle();
        assertEquals("Châtelet les Halles", ((AutoCompleteTextView) dialog.findViewById(R.id.txtFrom)).getText().toString());
        assertTrue(dialog.findViewById(android.R.id.button1).isEnabled());

        // Updates stop at the first fix, and when the form closes before one.
        here.setLatitude(48.8700);
        // The later elapsed time makes this second fix a newer reading, not a repeat; assertSame
        // below shows it opens no new dialog.
        here.setElapsedRealtimeNanos(Duration.ofMinutes(1).toNanos());
        shadowOf(locations).simulateLocation(here);
        idle();
        assertSame(nearest, ShadowDialog.getLatestDialog());
        // A third click starts listening again, and cancelling the form must stop it, so the fix
        // sent after that opens nothing.
        dialog.findViewById(R.id.button_location).performClick();
        dialog.cancel();
        idle();
        here.setLatitude(48.8625);
        shadowOf(locations).simulateLocation(here);
        idle();
        assertSame(nearest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void formSavesOnlyAfterAChangeAndSwapsItsStations() {
        long id = saveSearch(CHATELET, CDG2, "#00FF00");
        SearchListActivity activity = launch();
        ContentValues result = new ContentValues();
        AlertDialog dialog = form(activity, id, result);
        // Saving with no change closes the form but leaves result empty, so nothing is written and
        // no refresh is asked for.
        dialog.findViewById(android.R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, result.size());

        dialog = form(activity, id, result);
        // Reverse swaps the two station fields. Saving then rewrites the same search id with the
        // uics swapped, keeps "#00FF00" and sets do_update, because the stations changed.
        dialog.findViewById(R.id.button_reverse).performClick();
        assertEquals("Aéroport Ch. de Gaulle 2 TGV", ((AutoCompleteTextView) dialog.findViewById(R.id.txtFrom)).getText().toString());
        assertEquals("Châtelet les Halles", ((AutoCompleteTextView) dialog.findViewById(R.id.txtTo)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(id, (long) result.getAsLong("srch_id"));
        assertTrue(result.getAsBoolean("do_update"));
        ContentValues saved = database().getSearch(id);
        assertEquals(CDG2, saved.getAsString("from_uic"));
        assertEquals(CHATELET, saved.getAsString("to_uic"));
        assertEquals("#00FF00", saved.getAsString("color"));
    }
}
