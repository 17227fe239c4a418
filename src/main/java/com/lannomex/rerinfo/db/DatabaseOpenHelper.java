/*
 * Creates the app's SQLite schema the first time the database is opened, and in the same onCreate
 * pass fills Stations and StationLines from a semicolon-separated raw resource, so station lookups
 * work from the first query. Each row that is neither empty nor starts with # gives one Stations
 * row, keyed by its first field. It also gives one StationLines row for each space-separated line
 * name in its fifth field. The schema is at version 1, and onUpgrade does nothing.
 */
package com.lannomex.rerinfo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannomex.rerinfo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

/**
 * The app's database: saved searches, their trains, and the stations loaded from raw/stations
 * when the database is created.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private final Context context;

    public DatabaseOpenHelper(Context context) {
        // The framework compares version 1 with the stored database; onCreate runs only when no
        // database file exists yet.
        super(context, "rerinfo.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table searches (srch_id integer primary key autoincrement, timestamp text,"
                + " is_fav integer default 0, from_uic integer, to_uic integer, color text)");
        db.execSQL("create table search_results (train_id integer, srch_id integer, mission text,"
                + " time_precision text, passage_time text, status_id text, dest_uic integer)");
        db.execSQL("create table Stations (_id integer primary key, Name text, Flat_name text,"
                + " Gps_lat real, Gps_long real)");
        db.execSQL("create table StationLines (station_uic integer, line text)");
        db.execSQL("create table LineMissionTrains (mission text, line text, train_id_from integer,"
                + " train_id_to integer, step integer)");
        // onCreate runs inside the framework's creation transaction, so the IllegalStateException
        // below rolls the whole creation back rather than leaving a half-filled station table.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.stations), StandardCharsets.UTF_8))) {
            String row;
            while ((row = reader.readLine()) != null) {
                if (row.isEmpty() || row.startsWith("#"))
                    continue;
                // uic;name;latitude;longitude;lines
                String[] fields = row.split(";");
                ContentValues station = new ContentValues();
                station.put("_id", Long.parseLong(fields[0]));
                station.put("Name", fields[1]);
                // NFD splits an accented letter into its base letter and a combining mark, and
                // \p{M} drops the mark, so "Châtelet les Halles" becomes "chatelet les halles";
                // Locale.ROOT keeps the lowercasing the same on every device locale.
                station.put("Flat_name", Normalizer.normalize(fields[1], Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT));
                station.put("Gps_lat", Double.parseDouble(fields[2]));
                station.put("Gps_long", Double.parseDouble(fields[3]));
                db.insert("Stations", null, station);
                // A row with no fifth field throws ArrayIndexOutOfBoundsException, and a number
                // that won't parse throws NumberFormatException; neither is caught here. split
                // drops trailing empty fields, so a row ending in ";" also has no fifth field.
                for (String line : fields[4].split(" ")) {
                    ContentValues stationLine = new ContentValues();
                    stationLine.put("station_uic", Long.parseLong(fields[0]));
                    stationLine.put("line", line);
                    db.insert("StationLines", null, stationLine);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the station data", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
