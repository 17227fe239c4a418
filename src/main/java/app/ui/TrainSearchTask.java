/*
 * Refreshes stored train lists for one or more saved searches off the main thread. For each search
 * id, doInBackground reads from_uic and to_uic from the searches table and fetches passages
 * through a new RerTrainSource. saveTrains then replaces that search's trains and stamps its
 * timestamp in one provider batch. Errors collect in a shared log, and the TaskListener gets
 * success when the log is empty after the last id, along with the log text.
 */
package app.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.lannomex.rerinfo.db.DataProvider;

import app.xml.Passages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrainSearchTask extends AsyncTask<Long, Integer, Boolean> {

    private final ContentResolver resolver;
    private final TaskListener listener;
    /**
     * Collects error text across ids and is cleared after each successful fetch; e.g. if id 1
     * fails and id 2 succeeds, the task still reports success.
     */
    private StringBuilder log;

    public TrainSearchTask(ContentResolver resolver, TaskListener listener) {
        this.resolver = resolver;
        this.listener = listener;
        log = new StringBuilder();
    }

    /**
     * Builds one batch: delete every train of the search, insert each fetched train, then update
     * the search's timestamp, so the new list replaces the old one.
     */
    private void saveTrains(Long id, List<Passages.XmlTrain> trains, Date expiration) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        ops.add(ContentProviderOperation.newDelete(DataProvider.trainsUri)
                .withSelection("srch_id=? ", new String[]{String.valueOf(id)}).build());
        // A null train list still clears old trains and updates the timestamp, so the search then
        // shows no trains.
        if (trains != null) {
            for (Passages.XmlTrain train : trains) {
                ContentValues values = new ContentValues();
                values.put("srch_id", id);
                values.put("train_id", train.number);
                values.put("dest_uic", train.terminus);
                values.put("mission", train.mission);
                values.put("status_id", train.status);
                // The date's mode attribute is stored as time_precision; a train without a date
                // gets null here and an empty passage_time.
                values.put("time_precision", train.date == null ? null : train.date.mode);
                Date passage = train.date == null ? null : train.date.parseDate();
                // Written in the same pattern that TrainAdapter.readTrain parses.
                values.put("passage_time", passage == null ? "" : dateTimeFormat.format(passage));
                // Yield points let the provider release its transaction between inserts in a long
                // batch.
                ops.add(ContentProviderOperation.newInsert(DataProvider.trainsUri)
                        .withValues(values).withYieldAllowed(true).build());
            }
        }
        // The timestamp is the time the fetch finished, passed in from doInBackground.
        ops.add(ContentProviderOperation.newUpdate(DataProvider.searchesUri)
                .withValue("timestamp", dateTimeFormat.format(expiration))
                .withSelection("srch_id=?", new String[]{String.valueOf(id)}).build());
        try {
            // A failed batch only adds its message to the log, making the task report failure
            // unless a later id succeeds.
            resolver.applyBatch("com.example.rerinfo.provider", ops);
        } catch (Exception e) {
            log.append(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Long... params) {
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        for (Long id : params) {
            try {
                // Only the first matching search row is read, and its columns are copied as
                // strings.
                cursor = resolver.query(DataProvider.searchesUri, new String[]{"from_uic", "to_uic"},
                        "srch_id=?", new String[]{String.valueOf(id)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    for (String name : cursor.getColumnNames())
                        values.put(name, cursor.getString(cursor.getColumnIndex(name)));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            String from = values.getAsString("from_uic");
            String dest = values.getAsString("to_uic");

            // A new source per id, so getError reflects only this id's fetch.
            TrainSource source = new RerTrainSource();
            Passages passages = source.fetchPassages(from, dest);
            // On failure the source's error is appended; a null error appends the text "null",
            // which still makes the log non-empty.
            if (passages != null) {
                // Success discards errors logged for earlier ids before saving.
                log.setLength(0);
                saveTrains(id, passages.trains, new Date());
            } else
                log.append(source.getError());
        }
        // True only when the log is empty after the last id; with no ids it is true.
        return log.length() == 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground; the listener is optional.
        if (listener != null)
            listener.onStart();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the main thread with doInBackground's result and the collected log text.
        if (listener != null)
            listener.onFinish(success, log.toString());
    }
}
