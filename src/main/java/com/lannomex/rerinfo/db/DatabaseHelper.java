package com.lannomex.rerinfo.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

/**
 * The app's calls on its searches and stations, made through DataProvider so that the lists'
 * loaders are notified.
 */
public class DatabaseHelper {
    private final ContentResolver resolver;

    public DatabaseHelper(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * The provider's row for search id, null columns kept as null values; empty when there is none.
     */
    public ContentValues getSearch(long id) {
        ContentValues values = new ContentValues();
        Cursor cursor = resolver.query(ContentUris.withAppendedId(DataProvider.searchesUri, id), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            cursor.close();
        }
        return values;
    }

    public long insertSearch(ContentValues values) {
        return ContentUris.parseId(resolver.insert(DataProvider.searchesUri, values));
    }

    /**
     * Writes the search; when its stations changed, its stored trains belong to the old ones and
     * are deleted.
     */
    public void updateSearch(long id, ContentValues values, boolean doUpdate) {
        String[] args = {String.valueOf(id)};
        resolver.update(DataProvider.searchesUri, values, "srch_id=?", args);
        if (doUpdate)
            resolver.delete(DataProvider.trainsUri, "srch_id=?", args);
    }

    /**
     * The reverse of search id, found or created with the same colour; do_update is true when it
     * was created.
     */
    public Bundle getSearchBundle(long id) {
        ContentValues search = getSearch(id);
        String from = search.getAsString("from_uic");
        String to = search.getAsString("to_uic");
        Bundle bundle = new Bundle();
        bundle.putLong("srch_id", id);
        if (from == null || to == null)
            return bundle;
        Cursor cursor = resolver.query(DataProvider.searchesUri, new String[]{"srch_id"},
                "from_uic=? and to_uic=?", new String[]{to, from}, "srch_id");
        if (cursor != null && cursor.moveToFirst()) {
            bundle.putLong("srch_id", cursor.getLong(0));
        } else {
            ContentValues reverse = new ContentValues();
            reverse.put("from_uic", to);
            reverse.put("to_uic", from);
            reverse.put("color", search.getAsString("color"));
            bundle.putLong("srch_id", insertSearch(reverse));
            bundle.putBoolean("do_update", true);
        }
        if (cursor != null)
            cursor.close();
        return bundle;
    }

    public void deleteSearches(long[] ids) {
        for (long id : ids) {
            String[] args = {String.valueOf(id)};
            resolver.delete(DataProvider.trainsUri, "srch_id=?", args);
            resolver.delete(DataProvider.searchesUri, "srch_id=?", args);
        }
    }

    public Cursor getNearestStations(Location location) {
        return resolver.query(Uri.withAppendedPath(DataProvider.stationsUri,
                location.getLatitude() + "/" + location.getLongitude()), null, null, null, null);
    }
}
