/*
 * Serves saved searches, their train results and stations from the SQLite database opened through
 * DatabaseOpenHelper, each kind addressed by a content URI. A static UriMatcher maps each path to
 * a code. insert, bulkInsert, update and delete map the searches and trains URIs to the searches
 * and search_results tables and then notify observers of the URI. query fills a SQLiteQueryBuilder
 * per code: searches joined to their station names, search results joined to their search and
 * destination with a line derived per train, or stations found by name, by a shared line or by
 * distance from a point. Returned cursors are registered on their URI so later writes to it make
 * loaders reload.
 */
package com.lannomex.rerinfo.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * A content provider for the various ride information tables.
 */
public class DataProvider extends ContentProvider {

    /**
     * URIs used by the fragments; a numeric id appended to searches or trains addresses a single
     * row.
     */
    public static final Uri searchesUri = Uri.parse(String.format(
            "content://%s/%s", "com.example.rerinfo.provider", "searches"));
    public static final Uri trainsUri = Uri.parse(String.format(
            "content://%s/%s", "com.example.rerinfo.provider", "trains"));
    public static final Uri stationsUri = Uri.parse(String.format(
            "content://%s/%s", "com.example.rerinfo.provider", "stations"));
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SEARCHES = 10, SEARCHES_ID = 20,
            SEARCH_RESULTS = 30, TRAIN_ID = 40, STATIONS = 50,
            QUERY_STATION_FAVORITE = 70,
            DIST_APPROX = 90, QUERY_STATION_FAV_STATION_ID = 80,
            STATION_ID = 100;

    DatabaseOpenHelper dbHelper;

    public DataProvider() {
    }

    static {
        // A "#" segment matches digits only and "*" any text, so searches/7 gives SEARCHES_ID
        // while searches gives SEARCHES.
        uriMatcher.addURI("com.example.rerinfo.provider", "searches", SEARCHES);
        uriMatcher.addURI("com.example.rerinfo.provider", "searches/#", SEARCHES_ID);
        uriMatcher.addURI("com.example.rerinfo.provider", "trains", SEARCH_RESULTS);
        uriMatcher.addURI("com.example.rerinfo.provider", "trains/#", TRAIN_ID);
        uriMatcher.addURI("com.example.rerinfo.provider", "stations/#/*", QUERY_STATION_FAV_STATION_ID);
        uriMatcher.addURI("com.example.rerinfo.provider", "stations/*/*", DIST_APPROX);
        uriMatcher.addURI("com.example.rerinfo.provider", "stations/*", QUERY_STATION_FAVORITE);
        uriMatcher.addURI("com.example.rerinfo.provider", "stations/#", STATION_ID);
    }

    private SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    public int bulkInsert(Uri uri, ContentValues[] bulkValues) {

        int matched = uriMatcher.match(uri), count = 0;
        String table;
        switch (matched) {
            case SEARCHES:
                table = "searches";
                break;
            case SEARCH_RESULTS:
                // Square brackets quote the table name for SQLite.
                table = "[search_results]";
                break;
            default:
                table = "";
                break;
        }
        // The count rises once per value set whatever insert returns, and observers are notified
        // once after the loop rather than per row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for(ContentValues values:bulkValues){
            db.insert(table, null, values);
            ++count;
        }
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int matched = uriMatcher.match(uri), count;
        String table;
        if (matched == SEARCHES) {
            table = "searches";
        } else if (matched == SEARCH_RESULTS) {
            table = "[search_results]";
        } else {
            table = "";
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows the database reports as deleted for the given selection.
        count = db.delete(table, selection, selectionArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int matched = uriMatcher.match(uri);
        String table;
        switch (matched) {
            case SEARCHES:
                table = "searches";
                break;
            case SEARCH_RESULTS:
                table = "[search_results]";
                break;
            default:
                table = "";
                break;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // db.insert returns the new row id, or -1 when no row is written, and that number is
        // appended to the request URI: a new search with id 12 gives searches/12.
        long insertedId = db.insert(table, null, values);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ContentUris.withAppendedId(uri, insertedId);
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only when a read or write first asks for it.
        dbHelper = new DatabaseOpenHelper(getContext());
        return false;
    }

    /**
     * Turns StationLines into one row per station with up to four line columns. The inner query
     * ranks each (station, line) pair by counting rows of that station whose rowid is not larger,
     * and max(case ...) moves rank 1 into line1 through rank 4 into line4. A station with line A
     * at rowid 3 and line B at rowid 8 gets line1 A and line2 B; a fifth line has no column.
     */
    private String stationLinesSql = "select station_uic,\n" +
            "max(case cnt when 1 then line else null end) as line1,\n" +
            "max(case cnt when 2 then line else null end) as line2,\n" +
            "max(case cnt when 3 then line else null end) as line3,\n" +
            "max(case cnt when 4 then line else null end) as line4\n" +
            "from \n" +
            "(select s.station_uic, s.line, (select count(*) from StationLines s2 where s2.station_uic = s.station_uic and s2.rowid <= s.rowid) as cnt \n" +
            "from StationLines s group by station_uic, line)\n" +
            "group by station_uic";

    @Override
    public Cursor query(Uri uri, String[] projLiteral, String selectionLiteral, String[] selectionArgsLiteral, String sortOrder) {
        String limit = "", tables;
        List<String> segments;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Null selection and arguments become empty values so the cases below can append
        // conditions and arguments to them.
        String selection = selectionLiteral == null ? "" : selectionLiteral;
        String[] selectionArgs = selectionArgsLiteral == null ? new String[0] : selectionArgsLiteral;
        int matched = uriMatcher.match(uri);
        switch(matched) {
            case SEARCHES_ID:
                // The id goes last in the arguments to match the "?" appended last to the
                // selection; searches/7 with no selection yields "srch_id=?" with ["7"].
                long searchId = ContentUris.parseId(uri);
                selection += (selection.isEmpty() ? "" : " and ")
                        + "srch_id=?";
                String[] searchArgs = new String[selectionArgs.length + 1];
                System.arraycopy(selectionArgs, 0, searchArgs, 0, selectionArgs.length);
                searchArgs[searchArgs.length - 1] = String.valueOf(searchId);
                selectionArgs = searchArgs;
                // falls through to the searches query
            case SEARCHES:
                // The destination is left-joined, so a search with no matching to_uic still comes
                // back, with a null to_station.
                tables = "searches S  inner join Stations S1 on S1._id = S.from_uic left join Stations S2 on S2._id = S.to_uic";

                if (projLiteral == null) {
                    // srch_id is also exposed as _id, the column cursor adapters take row ids
                    // from.
                    projLiteral = new String[]{"srch_id as _id",
                            "srch_id", "timestamp", "is_fav",
                            "from_uic", "to_uic", "color",
                            "S1.Name as from_station",
                            "S2.Name as to_station"};
                }

                break;
            case TRAIN_ID:
                long id = ContentUris.parseId(uri);
                // An id of 0 adds no filter, so trains/0 returns the same rows as trains.
                if (id > 0) {
                    selection += (selection.isEmpty() ? "" : " and ") + "train_id=?";
                    String[] trainArgs = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, trainArgs, 0, selectionArgs.length);
                    trainArgs[trainArgs.length - 1] = String.valueOf(id);
                    selectionArgs = trainArgs;
                }
                // falls through to the search results query
            case SEARCH_RESULTS:
                tables = "[search_results] T  inner join searches S on S.srch_id = T.srch_id left  join Stations St on St._id = T.dest_uic";

                // Keeps trains passing at or after the search's timestamp, plus any train with a
                // non-empty status; it applies to trains and trains/<id> alike.
                selection += (selection.isEmpty() ? "" : " and ") +
                        "(T.passage_time >= S.timestamp or T.status_id <> '')";

                if (projLiteral == null) {

                    // The line column tries three sources joined by UNION and keeps one row with
                    // LIMIT 0, 1: the sole line of a mission that has exactly one, a line whose
                    // train-id range and step cover this train, and, when the mission has no
                    // single line, a line shared by the search's origin and the train's
                    // destination. A missing range end counts as the start and a missing step as
                    // 1: train 105 fits start 101, end 121, step 2 since 4 % 2 = 0, while 106 does
                    // not.
                    projLiteral = new String[]{
                            "train_id as _id",
                            "train_id",
                            "T.srch_id",
                            "T.mission",
                            "time_precision",
                            "passage_time",
                            "status_id",
                            "dest_uic",
                            "Name as destination",
                            "  (SELECT lm.line FROM LineMissionTrains lm WHERE lm.mission = T.mission \n"
                                    + "   GROUP BY lm.mission HAVING count(distinct lm.line) = 1 \n"
                                    + "   UNION \n"
                                    + "   SELECT lm.line FROM LineMissionTrains lm WHERE lm.mission = T.mission \n"
                                    + "   AND T.train_id BETWEEN lm.train_id_from AND ifnull(lm.train_id_to, lm.train_id_from) \n"
                                    + "   AND abs(T.train_id - lm.train_id_from) % ifnull(lm.step, 1) = 0 \n"
                                    + "   UNION \n"
                                    + "   SELECT slf.line FROM StationLines slf \n"
                                    + "   INNER JOIN StationLines sld ON slf.line = sld.line \n"
                                    + "   WHERE slf.station_uic = S.from_uic AND sld.station_uic = T.dest_uic \n"
                                    + "   AND NOT EXISTS (SELECT 1 FROM LineMissionTrains lm WHERE lm.mission = T.mission \n"
                                    + "                   GROUP BY lm.mission HAVING count(distinct lm.line) = 1) \n"
                                    + "   LIMIT 0, 1) as line"
                    };
                }

                break;
            case QUERY_STATION_FAV_STATION_ID:
                segments = uri.getPathSegments();
                // The numeric second path segment names the station whose lines are matched;
                // sqlEscapeString quotes it before it goes into the SQL text.
                String favoriteUic = segments.get(1).toString();
                // Joining StationLines twice keeps stations sharing at least one line with that
                // station; setDistinct later folds the repeated rows that several shared lines
                // produce.
                String joinQuery = " inner join StationLines SL1 on   S._id = SL1.station_uic inner join StationLines SL2 on SL1.line = SL2.line",
                        whereSuffix = " and (SL2.station_uic = " + DatabaseUtils.sqlEscapeString(favoriteUic) + ")";

                if (projLiteral == null) {
                    projLiteral = new String[]{
                            "_id", "Name", "Gps_lat", "Gps_long",
                            "line1", "line2", "line3", "line4"
                    };
                }

                tables = "Stations S " + joinQuery +
                        " left join (" + stationLinesSql + ") L on S._id = L.station_uic ";

                // The caller's selection is replaced. It matches names that start with the search
                // text or contain it further on; every :string is one named parameter, so a single
                // selection argument fills all of them, the one in the idx column included.
                selection = " ( (Flat_name like lower( '' || :string || '%')) or  \n" +
                        "  ((Flat_name like lower('%' || :string || '%')) and (Flat_name not like lower( '' || :string || '%'))))" + whereSuffix;

                String[] favProjection = new String[projLiteral.length + 1];
                System.arraycopy(projLiteral, 0, favProjection, 0, projLiteral.length);
                // idx is 0 when the name starts with the lower-cased search text and 1 otherwise,
                // so sorting on it first puts a name starting with "gare" ahead of one that only
                // contains it.
                favProjection[projLiteral.length] =
                        "case when substr(flat_name, 1, length(:string)) = lower(:string) then 0 else 1 end as idx";
                projLiteral = favProjection;

                sortOrder = "idx" + (sortOrder == null? "" : ", " + sortOrder);
                break;
            case QUERY_STATION_FAVORITE:
                if (projLiteral == null) {
                    projLiteral = new String[]{"_id", "Name", "Gps_lat", "Gps_long",
                            "line1", "line2", "line3", "line4"};
                }

                tables = "Stations S  left join (" + stationLinesSql + ") L on S._id = L.station_uic ";

                selection = " ( (Flat_name like lower( '' || :string || '%')) or  \n" +
                        "  ((Flat_name like lower('%' || :string || '%')) and (Flat_name not like lower( '' || :string || '%'))))";

                String[] nameProjection = new String[projLiteral.length + 1];
                System.arraycopy(projLiteral, 0, nameProjection, 0, projLiteral.length);
                nameProjection[projLiteral.length] =
                        "case when substr(flat_name, 1, length(:string)) = lower(:string) then 0 else 1 end as idx";
                projLiteral = nameProjection;
                sortOrder = "idx" + (sortOrder == null? "" : ", " + sortOrder);
                break;
            case DIST_APPROX:
                if (projLiteral == null) {
                    projLiteral = new String[]{"_id", "Name", "Gps_lat", "Gps_long",
                            "line1", "line2", "line3", "line4"};
                }
                segments = uri.getPathSegments();
                // Each coordinate is parsed and written back as a number before it is placed in
                // the SQL text.
                String lat = coordinateLiteral(segments.get(1).toString());
                String lon = coordinateLiteral(segments.get(2).toString());
                // approximate squared distance in metres, scaled per degree of latitude / longitude
                String[] distProjection = new String[projLiteral.length + 1];
                System.arraycopy(projLiteral, 0, distProjection, 0, projLiteral.length);
                // A station 0.01 degrees of latitude away at the same longitude scores 0.0001 *
                // 111202 * 111202, about 1236588.
                distProjection[projLiteral.length] = String.format(Locale.US,
                        "((%1$s - %2$s) * (%1$s - %2$s) * %3$d * %3$d + (%4$s - %5$s) * (%4$s - %5$s) * %6$d * %6$d) as gps_dist",
                        "Gps_lat", lat, 111202, "Gps_long", lon, 73722);
                projLiteral = distProjection;

                tables = "Stations S  left join (" + stationLinesSql + ") L on S._id = L.station_uic ";

                // Unless exactly one argument is given, the radius is 2000; gps_dist is compared
                // with the radius squared, 4000000 for the default, and the limit keeps the ten
                // nearest rows.
                if (selectionArgs == null || selectionArgs.length != 1) {
                    selectionArgs = new String[]{"2000"};
                }
                sortOrder = "gps_dist" + (sortOrder == null? "" : ", " + sortOrder);
                selection = "gps_dist is not null and gps_dist < (:srchRadius * :srchRadius)";
                limit = "0, 10";
                break;
            case STATIONS:
            default:
                tables = "";
                break;
        }
        // Distinct applies to every query and removes the duplicate rows that the joins can
        // produce.
        qb.setTables(tables);
        qb.setDistinct(true);
        if (tables.equals("")) {
            // Unmatched URIs, and any code without a case of its own, end with empty tables and
            // get a null cursor.
            return null;
        } else {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = qb.query(db, projLiteral, selection, selectionArgs, null, null, sortOrder, limit);
            if (c != null && getContext() != null) {
                // With the URI as notification URI, notifyChange calls from the write methods for
                // it make the cursor, and a loader holding it, reload.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return c;
        }
    }

    /**
     * Rejects NaN and infinities and returns Java's own rendering of the value, so "48.85" stays
     * "48.85"; text that is not a number makes parseDouble throw NumberFormatException.
     */
    private static String coordinateLiteral(String value) {
        double coordinate = Double.parseDouble(value);
        if (Double.isNaN(coordinate) || Double.isInfinite(coordinate)) {
            throw new IllegalArgumentException("Invalid coordinate: " + value);
        }
        return Double.toString(coordinate);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int matched = uriMatcher.match(uri), count;
        String table;
        if (matched == SEARCHES) {
            table = "searches";
        } else if (matched == SEARCH_RESULTS) {
            table = "[search_results]";
        } else {
            table = "";
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows the database reports as changed.
        count = db.update(table, values, selection, selectionArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }


}
