/*
 * Checks the app's data rules through the content resolver and the train-fetching classes. These
 * cover station search and nearest-station queries chosen by URI path, change notification after a
 * bulk insert of trains, RerTrainSource falling back to a second endpoint and reporting errors,
 * and TrainSearchTask reporting success when a later search works. Network answers come from a
 * MockWebServer; the shared helpers point the app at it and reset the URLs afterwards.
 */
package com.lannomex.rerinfo;

import static com.lannomex.rerinfo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.lannomex.rerinfo.db.DataProvider;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.ui.RerTrainSource;
import app.ui.TaskListener;
import app.ui.TrainSearchTask;
import app.xml.Passages;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The path appended to the stations URI picks the query: a search text, a From id followed by
     * a text, or latitude/longitude. args become the selection arguments, and the method returns
     * each row's Name in cursor order.
     */
    private List<String> names(String path, String[] args) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(DataProvider.stationsUri, path), null, null, args, null)) {
            while (cursor.moveToNext())
                names.add(cursor.getString(cursor.getColumnIndex("Name")));
        }
        return names;
    }

    @Test
    public void stationQueries() {
        // Prefix matches first, accents aside; To only among stations that share a line with From.
        List<String> matches = names("ch", new String[]{"ch"});
        // Châtelet comes first because "ch" starts its flattened name; the other three contain
        // "ch" further in ("Ch." or "Arche"), so their order is checked only as a set.
        assertEquals("Châtelet les Halles", matches.get(0));
        assertEquals(Set.of("Aéroport Ch. de Gaulle 1", "Aéroport Ch. de Gaulle 2 TGV", "La Défense Grande Arche"),
                Set.copyOf(matches.subList(1, matches.size())));
        // Putting GARE_DE_LYON's id in front of the same "ch" text narrows the result; the order
        // of what remains is checked as a list.
        assertEquals(List.of("Châtelet les Halles", "La Défense Grande Arche"), names(GARE_DE_LYON + "/ch", new String[]{"ch"}));
        // Nearest: within 2000 m by default, at most ten, nearest first.
        assertEquals(List.of("Châtelet les Halles"), names("48.8619/2.347", null));
        // The argument 100000 widens the radius far enough to reach the cap of ten stations; the
        // first three show the sort by distance from the point beside Châtelet.
        List<String> wide = names("48.8619/2.347", new String[]{"100000"});
        assertEquals(10, wide.size());
        assertEquals(List.of("Châtelet les Halles", "Paris Nord", "Paris Gare de Lyon"), wide.subList(0, 3));
        // The same query where the default locale writes other digits.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar"));
            assertEquals(List.of("Châtelet les Halles"), names("48.8619/2.347", null));
        } finally {
            // Restoring the locale in finally keeps the Arabic default from leaking into later
            // tests that run in the same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void bulkInsertedTrainsReachTheListsThatWatchThem() {
        // A one-element array lets the anonymous observer set a flag that the test reads. The
        // observer is registered with descendants true, so a notification on trainsUri or any URI
        // below it sets the flag. The flag is read right after bulkInsert, with no looper idling
        // in between.
        boolean[] changed = new boolean[1];
        resolver.registerContentObserver(DataProvider.trainsUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ContentValues train = new ContentValues();
        train.put("srch_id", saveSearch(CHATELET, CDG2, null));
        train.put("train_id", 300050);
        // bulkInsert returns the number of rows inserted: 1 here, for one train tied to a saved
        // search.
        assertEquals(1, resolver.bulkInsert(DataProvider.trainsUri, new ContentValues[]{train}));
        assertTrue(changed[0]);
    }

    @Test
    public void sourceSwitchesToTheXmlApiAfterAFailedAnswer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            pointAppAt(server);
            // The 503 from /proxy/gare/<uic>/depart/ makes the source retry at
            // /gare/<uic>/depart/, and the XML answer from that second path is parsed; the two
            // takeRequest calls pin this order.
            server.enqueue(new MockResponse().setResponseCode(503));
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.sncf.transilien.od.depart+xml")
                    .setBody("<passages gare=\"" + CHATELET + "\"><train><date mode=\"R\">18/12/2026 11:42</date>"
                            + "<num>300050</num><miss>EIRE</miss><term>" + CDG2 + "</term><etat>Retardé</etat></train>"
                            + "<train><date mode=\"T\">18/12/2026 11:50</date><num>300051</num><miss>EIRE</miss>"
                            + "<term>" + CDG2 + "</term></train></passages>"));
            Passages passages = new RerTrainSource().fetchPassages(CHATELET, null);
            assertEquals("/proxy/gare/" + CHATELET + "/depart/", server.takeRequest().getPath());
            assertEquals("/gare/" + CHATELET + "/depart/", server.takeRequest().getPath());
            assertEquals(2, passages.trains.size());
            assertEquals("Retardé", passages.trains.get(0).status);
            // The second train has no etat element, so its status stays null; its number, date
            // mode "T" and terminus are taken from the XML as given.
            assertNull(passages.trains.get(1).status);
            assertEquals("300051", passages.trains.get(1).number);
            assertEquals("T", passages.trains.get(1).date.mode);
            assertEquals(CDG2, passages.trains.get(1).terminus);

            server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(json(new Date(), "Supprimé")));
            assertEquals("Supprimé", new RerTrainSource().fetchPassages(CHATELET, CDG2).trains.get(0).status);

            // When both endpoints fail, fetchPassages returns null and getError holds the last
            // failure, the 401 ("401 Client Error"), not the earlier 500.
            server.enqueue(new MockResponse().setResponseCode(500));
            server.enqueue(new MockResponse().setResponseCode(401));
            RerTrainSource failing = new RerTrainSource();
            assertNull(failing.fetchPassages(CHATELET, CDG2));
            assertEquals("401 Client Error", failing.getError());
        } finally {
            // Clearing the URLs in finally stops later tests from reaching a server that has been
            // closed.
            clearAppUrls();
        }
    }

    @Test
    public void taskErrorTextIsClearedByALaterSuccessfulSearch() throws Exception {
        // Given the queue order, the two 503s answer the NORD search on both endpoints and the
        // JSON answers the CHATELET search; the expected "true:" shows that the first search's
        // error does not outlast a later success.
        long failing = saveSearch(NORD, null, null), working = saveSearch(CHATELET, CDG2, null);
        String[] finished = new String[1];
        try (MockWebServer server = new MockWebServer()) {
            pointAppAt(server);
            server.enqueue(new MockResponse().setResponseCode(503));
            server.enqueue(new MockResponse().setResponseCode(503));
            // Two more trains, one without a date and one whose date has no text, are stored but not listed.
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(json(new Date(System.currentTimeMillis() + 600_000), null).replace("[", "[{\"num\":\"300060\"},"
                            + "{\"date\":{\"mode\":\"R\"},\"num\":\"300061\"},")));
            new TrainSearchTask(resolver, new TaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(boolean success, String error) {
                    // The two arguments are joined as "success:error", so "true:" means success
                    // with an empty error string; a null error would give "true:null".
                    finished[0] = success + ":" + error;
                }
            }).execute(failing, working);
            waitFor(() -> finished[0] != null);
        } finally {
            clearAppUrls();
        }
        assertEquals("true:", finished[0]);
        // Of the three trains in the answer, only the one with a dated entry is counted by this
        // provider query on the T alias.
        try (Cursor trains = resolver.query(DataProvider.trainsUri, null, "T.srch_id=?", new String[]{String.valueOf(working)}, null)) {
            assertEquals(1, trains.getCount());
        }
    }
}
