package com.lannomex.rerinfo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.StationAdapter;

import com.lannomex.rerinfo.activities.SearchListActivity;
import com.lannomex.rerinfo.db.DataProvider;
import com.lannomex.rerinfo.db.DatabaseHelper;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: waiting for loaders and tasks, and stored searches and trains. */
final class TestSupport {
    static final String CHATELET = "87758607", CDG2 = "87001479", NORD = "87271007", GARE_DE_LYON = "87758581";
    static final SimpleDateFormat STORED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private TestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; loaders and tasks answer from other threads. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Starts the launcher activity and waits until its search list has an adapter. */
    static SearchListActivity launch() {
        SearchListActivity activity = Robolectric.buildActivity(SearchListActivity.class).setup().get();
        waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static DatabaseHelper database() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    static long saveSearch(String from, String to, String color) {
        ContentValues values = new ContentValues();
        values.put("from_uic", from);
        values.put("to_uic", to);
        values.put("color", color);
        return database().insertSearch(values);
    }

    /** Points the app's departures service setting at the server: the proxy under /proxy/, the API at /. */
    static void pointAppAt(MockWebServer server) {
        System.setProperty("rerinfo.proxyUrl", server.url("/proxy/").toString());
        System.setProperty("rerinfo.apiUrl", server.url("/").toString());
    }

    static void clearAppUrls() {
        System.clearProperty("rerinfo.proxyUrl");
        System.clearProperty("rerinfo.apiUrl");
    }

    /** The proxy's JSON answer with one train at time, with its status when not null. */
    static String json(Date time, String status) {
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(time);
        return "{\"trains\":[{\"date\":{\"mode\":\"R\",\"text\":\"" + date + "\"},\"num\":\"300050\",\"miss\":\"EIRE\",\"term\":\""
                + CDG2 + "\"" + (status == null ? "" : ",\"etat\":\"" + status + "\"") + "}]}";
    }

    /** Stores a train as a fetch would, and stamps the search with the fetch time. */
    static void saveTrain(long searchId, int number, String status, Date time, Date fetched) {
        ContentValues values = new ContentValues();
        values.put("srch_id", searchId);
        values.put("train_id", number);
        values.put("dest_uic", CDG2);
        values.put("mission", "EIRE");
        values.put("status_id", status);
        values.put("time_precision", "R");
        values.put("passage_time", STORED.format(time));
        RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.trainsUri, values);
        ContentValues stamp = new ContentValues();
        stamp.put("timestamp", STORED.format(fetched));
        database().updateSearch(searchId, stamp, false);
    }

    /** Types into a station field and picks the suggestion at position, as a tap on it does. */
    static void pick(AutoCompleteTextView field, String typed, int position) {
        field.setText(typed);
        ListAdapter adapter = field.getAdapter();
        waitFor(() -> adapter.getCount() > position);
        View row = adapter.getView(position, null, null);
        AdapterView.OnItemClickListener listener = field.getOnItemClickListener();
        long id = adapter.getItemId(position);
        field.setText(((StationAdapter) adapter).convertToString((Cursor) adapter.getItem(position)));
        listener.onItemClick(null, row, position, id);
    }
}
