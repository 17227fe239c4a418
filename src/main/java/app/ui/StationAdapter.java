/*
 * Supplies station suggestions for a filtering text field from a content provider and draws each
 * as a name plus up to four line icons. The filtering constructor installs a query provider that
 * builds a stations URI from an optional origin id and the typed text. runQueryOnBackgroundThread
 * calls that provider only when both it and a constraint exist. newView inflates a row and tags it
 * with a StationHolder and the owner object, and bindView fills the holder from the Name and line1
 * to line4 columns. convertToString supplies the text placed in the field when a suggestion is
 * chosen.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannomex.rerinfo.R;
import com.lannomex.rerinfo.db.DataProvider;

import app.theme.StringResolver;

public class StationAdapter extends android.support.v4.widget.CursorAdapter {
    /**
     * Stored as a tag on every new row view; left null by the cursor-only constructor.
     */
    private Object owner = null;

    /**
     * Wraps a ready cursor without auto-requery and with no filter provider, so filtering yields a
     * null cursor.
     */
    public StationAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
    }

    /**
     * Starts with no cursor, so rows come only from filtering; the resolver, if given, is asked
     * for the origin id on each query.
     */
    public StationAdapter(final Context context, Object owner, final StringResolver<Long> resolver) {
        super(context, null, true);
        this.owner = owner;
        final ContentResolver contentResolver = context.getContentResolver();
        setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // An origin id above zero adds a path segment: origin 3 with text "ab" gives
                // stationsUri/3/ab, and origin 0 gives stationsUri/ab.
                long originId = resolver == null ? 0 : resolver.resolve(null);
                Uri uri = Uri.parse(DataProvider.stationsUri.toString() + (originId > 0 ? "/" + String
                        .valueOf(originId) : "")
                        + "/" + constraint);
                // The constraint is also passed as the single selection argument, so the provider
                // gets it both in the path and as an argument.
                return contentResolver.query(uri, null, null, new String[]{constraint.toString()}, null);
            }
        });
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint, such as a cleared field, yields a null cursor rather than a full
        // station list.
        if (getFilterQueryProvider() != null && constraint != null) {
            return getFilterQueryProvider().runQuery(constraint);
        } else
            return null;
    }

    @Override
    public String convertToString(Cursor cursor) {

        // Column 1 is taken by position, so the provider's column order decides what text is
        // shown.
        return cursor == null ? "" : cursor.getString(1);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is stored under a resource-id key, alongside the owner tag, rather than as
        // the plain tag.
        StationHolder holder = (StationHolder) view.getTag(R.integer.referred_object);
        if (holder != null) {
            holder.nameText.setText(cursor.getString(cursor.getColumnIndex("Name")));
            // line columns are named "line1" to "line4"
            String prefix = "line";
            Resources res = mContext.getResources();
            String pkgName = mContext.getPackageName();
            // Each of the four icon slots is set on every bind, so a recycled row keeps no icon
            // from an earlier station when a column is missing, null or has no drawable.
            for (int i = 0; i < 4; i++) {
                Drawable icon = null;
                int colIndex = cursor.getColumnIndex(prefix + (i + 1));
                if (colIndex >= 0 && !cursor.isNull(colIndex)) {
                    String name = cursor.getString(colIndex);
                    // The drawable is found by name, e.g. line value "A" looks up ic_line_a;
                    // getIdentifier returns 0 when none exists, leaving the slot empty.
                    int id = res.getIdentifier("ic_line_" + name.toLowerCase(), "drawable", pkgName);
                    if (id > 0)
                        icon = android.support.v4.content.res.ResourcesCompat.getDrawable(res, id, null);
                    holder.lineIcons[i].setImageDrawable(icon);
                } else
                    holder.lineIcons[i].setImageDrawable(icon);
            }

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so layout params from the XML root are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_dropdown_list_station, null);
        StationHolder holder = new StationHolder(view);
        view.setTag(R.integer.referred_object, holder);
        view.setTag(R.integer.caller_component, owner);
        return view;
    }

    /**
     * Holds the name view and the four icon views with ids line1 to line4, indexed 0 to 3 to match
     * the column loop in bindView.
     */
    private class StationHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView[] lineIcons = new ImageView[4];

        public StationHolder(View view) {
            super(view);
            nameText = view.findViewById(android.R.id.text1);
            lineIcons[0] = view.findViewById(R.id.line1);
            lineIcons[1] = view.findViewById(R.id.line2);
            lineIcons[2] = view.findViewById(R.id.line3);
            lineIcons[3] = view.findViewById(R.id.line4);
        }
    }
}
