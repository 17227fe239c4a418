/*
 * Robolectric tests of the train list screen. Each test stores a search, and sometimes its trains,
 * through TestSupport, then opens TrainListActivity with that search id in the intent. It checks
 * the toolbar subtitle, the list rows and the requests that reach a MockWebServer. The app is
 * pointed at that server through system properties, which are set before each test and cleared
 * after it, so every test gets a fresh server and request count. Fetches and loaders answer from
 * other threads, so any assertion that depends on them goes through waitFor, which idles the main
 * looper until the condition holds.
 */
package com.lannomex.rerinfo;

import static com.lannomex.rerinfo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.rerinfo.activities.TrainListActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class TrainListActivityTest {
    /**
     * Milliseconds in a minute, used to place trains that many minutes before or after now.
     */
    private static final long MINUTE = 60_000;
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server, queue
     * and request count.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server.start();
        pointAppAt(server);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // Clearing the properties keeps later tests from being pointed at a server that is already
        // shut down.
        clearAppUrls();
    }

    /**
     * doUpdate travels as the do_update extra. Every test here passes false, so any request the
     * server sees comes from an action the test takes on the screen.
     */
    private static TrainListActivity open(long id, boolean doUpdate) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainListActivity.class)
                .putExtra("srch_id", id).putExtra("do_update", doUpdate);
        TrainListActivity activity = Robolectric.buildActivity(TrainListActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper before the caller starts asserting.
        idle();
        return activity;
    }

    private static ListView list(TrainListActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static String subtitle(TrainListActivity activity) {
        // String.valueOf turns a null subtitle into the text "null" rather than throwing, so a
        // missing subtitle fails the comparison.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void departuresShowTimesStatusesLineAndLastUpdate() {
        long id = saveSearch(CHATELET, CDG2, "#00FF00");
        Date now = new Date();
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Five trains at +10, +20, -20, -30 and +30 minutes, all stamped as fetched now. The
        // assertions below expect four rows: first the cancelled train from 20 minutes ago, then
        // the trains at +10 and +20, then a row with an empty status.
        saveTrain(id, 300050, null, new Date(now.getTime() + 10 * MINUTE), now);
        saveTrain(id, 300051, "Retardé", new Date(now.getTime() + 20 * MINUTE), now);
        saveTrain(id, 300052, "Supprimé", new Date(now.getTime() - 20 * MINUTE), now);
        saveTrain(id, 300053, null, new Date(now.getTime() - 30 * MINUTE), now);
        saveTrain(id, 300054, "OK", new Date(now.getTime() + 30 * MINUTE), now);
        TrainListActivity activity = open(id, false);
        ListView list = list(activity);
        // Waits for the loader to deliver the four rows; the adapter stays null until it has
        // answered.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // The subtitle shows the station names looked up from the two stored codes, joined by " >
        // ".
        assertEquals("Châtelet les Halles > Aéroport Ch. de Gaulle 2 TGV", subtitle(activity));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
        View cancelled = list.getAdapter().getView(0, null, list);
        assertEquals("Cancelled", text(cancelled, R.id.status));
        View onTime = list.getAdapter().getView(1, null, list);
        assertEquals(hours.format(new Date(now.getTime() + 10 * MINUTE)),
                text(onTime, R.id.heure));
        assertEquals("Aéroport Ch. de Gaulle 2 TGV", text(onTime, R.id.direction));
        assertEquals("EIRE", text(onTime, R.id.mission));
        // A train stored with a null status shows an empty status text.
        assertEquals("", text(onTime, R.id.status));
        // Compares the resource id the icon drawable was created from, here the line B icon.
        assertEquals(R.drawable.ic_line_b, shadowOf(((ImageView) onTime.findViewById(R.id.line_icon_back)).getDrawable()).getCreatedFromResId());
        assertEquals("Delayed", text(list.getAdapter().getView(2, null, list), R.id.status));
        assertEquals("", text(list.getAdapter().getView(3, null, list), R.id.status));
        String updated = ((TextView) activity.findViewById(R.id.textView3)).getText().toString();
        // The fetch stamp is today, so the label reads "today" followed by the stamp's hours and
        // minutes.
        assertEquals("Last updated today at " + hours.format(now), updated);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar; the navigation button among them must
        // finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());

        // Days are counted across the turn of the year, not by day of the year.
        Calendar yearAgo = Calendar.getInstance();
        // 366 days back always lands in the year before, near the same day of the year. Taken on
        // day 100, for example, the day-of-year numbers differ by about 0, so a count by day of
        // year would not give the 366 that is expected.
        yearAgo.add(Calendar.DAY_OF_YEAR, -366);
        // A search with no destination and no colour.
        long old = saveSearch(NORD, null, null);
        saveTrain(old, 300060, null, yearAgo.getTime(), yearAgo.getTime());
        TextView stale = open(old, false).findViewById(R.id.textView3);
        // The label only becomes visible once the loader has answered.
        waitFor(() -> stale.getVisibility() == View.VISIBLE);
        assertEquals("Last updated 366 days ago at " + hours.format(yearAgo.getTime()),
                stale.getText().toString());
    }

    @Test
    public void refreshFetchesFromTheProxyStoresAndReloads() throws Exception {
        long id = saveSearch(CHATELET, CDG2, null);
        TrainListActivity activity = open(id, false);
        // The answer is queued before the click, so the fetch finds it waiting.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(json(new Date(System.currentTimeMillis() + 15 * MINUTE), null)));
        activity.findViewById(R.id.fab).performClick();
        ListView list = list(activity);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // The refresh goes through the proxy base, with the origin code and then the destination
        // code in the path.
        assertEquals("/proxy/gare/" + CHATELET + "/depart/" + CDG2, server.takeRequest().getPath());
        assertEquals("EIRE", text(list.getAdapter().getView(0, null, list), R.id.mission));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView3).getVisibility());
    }

    @Test
    public void failedRefreshShowsTheErrorAndNoNetworkShowsAToast() {
        long id = saveSearch(CHATELET, CDG2, null);
        TrainListActivity activity = open(id, false);
        // The single refresh below makes two requests: the first is answered 503, the second 404,
        // and the snackbar shows the 404's error.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(404));
        shadowOf(activity).clickMenuItem(R.id.mni_refresh_list);
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("404 Client Error", text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the fab only shows a toast and sends nothing, so the request
        // count stays at the two from the refresh.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("No network available", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void editedSearchReloadsItsDepartures() throws Exception {
        long id = saveSearch(CHATELET, CDG2, "#00FF00");
        TrainListActivity activity = open(id, false);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit form opens filled in from the stored search.
        assertEquals("Aéroport Ch. de Gaulle 2 TGV", ((AutoCompleteTextView) form.findViewById(R.id.txtTo)).getText().toString());
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(json(new Date(System.currentTimeMillis() + 15 * MINUTE), null)));
        // Picks the first suggestion for "paris n", which the assertions below take to be Paris
        // Nord.
        pick(form.findViewById(R.id.txtTo), "paris n", 0);
        // button1 is the dialog's positive button.
        form.findViewById(android.R.id.button1).performClick();
        idle();

        assertEquals("Châtelet les Halles > Paris Nord", subtitle(activity));
        assertEquals(NORD, database().getSearch(id).getAsString("to_uic"));
        // Saving the edited search sets off a fetch for the new destination.
        waitFor(() -> server.getRequestCount() == 1);
        assertEquals("/proxy/gare/" + CHATELET + "/depart/" + NORD, server.takeRequest().getPath());
    }

    @Test
    public void reverseFindsOrCreatesTheReversedSearch() throws Exception {
        long id = saveSearch(CHATELET, CDG2, "#00FF00");
        TrainListActivity activity = open(id, false);
        // The first reversal switches the screen to the reversed search and fetches its
        // departures.
        shadowOf(activity).clickMenuItem(R.id.action_reverse);
        idle();
        assertEquals("Aéroport Ch. de Gaulle 2 TGV > Châtelet les Halles", subtitle(activity));
        waitFor(() -> server.getRequestCount() == 1);
        assertEquals("/proxy/gare/" + CDG2 + "/depart/" + CHATELET, server.takeRequest().getPath());

        // The second reversal comes back to the original search instead of storing a new one.
        shadowOf(activity).clickMenuItem(R.id.action_reverse);
        idle();
        assertEquals("Châtelet les Halles > Aéroport Ch. de Gaulle 2 TGV", subtitle(activity));
        // The reversed list replaced the earlier one rather than being stacked on top of it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        ContentValues reversed = database().getSearch(database().getSearchBundle(id).getLong("srch_id"));
        assertEquals("#00FF00", reversed.getAsString("color"));
        // No search row exists at id + 2, so two reversals stored only one new search.
        assertEquals(0, database().getSearch(id + 2).size());

        // The first reversed list was left while its fetch waited; ending that fetch now must not crash.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(json(new Date(System.currentTimeMillis() + 15 * MINUTE), null)));
        // The queue was empty while the first reversed fetch was waiting, so MockWebServer held
        // that request. Queuing an answer lets it finish; waiting until the pool has no active
        // task and then idling delivers its result to the list that was left.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
    }
}
