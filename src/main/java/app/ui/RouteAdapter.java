/*
 * Shows saved searches from a database cursor as list or drop-down rows, each with from and to
 * stations, a color strip and an optional toggle. newView attaches a RouteHolder to each row.
 * bindView and getDropDownView read a Route with readRoute and hand it to bindRoute, which sets
 * the texts and backgrounds. When rows are selectable, flipping a row's toggle copies the checked
 * state into the owning ListView's multiple-choice selection and rebinds all rows; clicking the
 * toggle starts a flip animation. setSearchId marks which row gets the current-search highlight.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lannomex.rerinfo.R;

import app.bind.Binder;
import app.model.Route;

public class RouteAdapter
        extends SimpleCursorAdapter
        implements
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        Binder<Route, RouteAdapter.RouteHolder>,
        Animation.AnimationListener {

    /**
     * Captured from newView's parent, so it stays null until a row is first created inside a
     * ListView; toggle sync is skipped until then.
     */
    private ListView listView;
    /**
     * When false, toggles are disabled and get no listeners, so rows cannot be checked.
     */
    private boolean selectable;
    private Context context;
    /**
     * Id of the current search; a row whose view id equals it gets the selected background.
     */
    private long searchId;
    /**
     * Loaded once and shared by every row; the listener callbacks below do nothing.
     */
    private Animation flipAnimation;

    public RouteAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, boolean selectable) {
        super(context, layout, cursor, from, to, flags);
        this.context = context;
        this.selectable = selectable;
        flipAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_anim);
        flipAnimation.setAnimationListener(this);
    }

    /**
     * Reads the route at a given position and moves the cursor back afterwards, so a bind in
     * progress on the same cursor is not disturbed; a null cursor means the adapter's own.
     */
    public Route getRouteAt(int position, Cursor cursor) {
        cursor = cursor == null ? getCursor() : cursor;
        int pos = cursor.getPosition();
        try {
            cursor.moveToPosition(position);
            return readRoute(cursor);
        } finally {
            cursor.moveToPosition(pos);
        }
    }

    public void setSearchId(long searchId) {
        this.searchId = searchId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RouteHolder holder = (RouteHolder) view.getTag();
        if (holder != null) {
            Route route = readRoute(cursor);
            // The listener is detached while the toggle is set from the ListView state, so
            // restoring it does not fire onCheckedChanged and trigger another
            // notifyDataSetChanged.
            if (selectable && listView != null) {
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(listView.isItemChecked(cursor.getPosition()));
                holder.toggle.setOnCheckedChangeListener(this);
            }
            bindRoute(route, holder);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Remembers the ListView hosting the rows; any other parent, such as a drop-down, leaves
        // the earlier value unchanged.
        if (parent instanceof ListView) {
            listView = (ListView) parent;
        }
        View view = super.newView(context, cursor, parent);
        // The adapter serves as both the check and the click listener for the holder's toggle.
        RouteHolder holder = new RouteHolder(view, selectable, this, this);
        view.setTag(holder);
        return view;
    }

    public long getSearchId() {
        return this.searchId;
    }

    public Route readRoute(Cursor cursor) {
        Route route = new Route();
        // The cursor must include srch_id, from_station, to_station and color columns; indexes are
        // looked up by name on every read.
        route.searchId = cursor.getLong(cursor.getColumnIndex("srch_id"));
        route.fromStation = cursor.getString(cursor.getColumnIndex("from_station"));
        route.toStation = cursor.getString(cursor.getColumnIndex("to_station"));
        int columnColorIndex = cursor.getColumnIndex("color");
        // A null or empty color falls back to dark gray; otherwise the text must be a form
        // Color.parseColor accepts, such as "#RRGGBB", or it throws.
        route.color = cursor.isNull(columnColorIndex) || cursor.getString(columnColorIndex).isEmpty() ? Color.DKGRAY
                : Color.parseColor(cursor.getString(columnColorIndex));
        return route;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The toggle's direct parent is taken as the row view so the ListView can map it to a
        // position.
        View parent = (View) buttonView.getParent();
        if (listView != null) {
            int position = listView.getPositionForView(parent);
            // Only multiple-choice modes record the check; in other modes the ListView state is
            // left as is, and the next bindView sets the toggle back from it.
            if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE || listView.getChoiceMode() == ListView
                    .CHOICE_MODE_MULTIPLE_MODAL) {
                listView.setItemChecked(position, isChecked);
            }
            // Rebinding all rows refreshes backgrounds and the color strip for the new checked
            // state.
            notifyDataSetChanged();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Drop-down rows are created through newView, so they also carry a RouteHolder.
            view = newView(context, getCursor(), parent);
        }
        RouteHolder holder = (RouteHolder) view.getTag();
        if (holder != null) {
            // Null makes getRouteAt read from the adapter's cursor and restore its position
            // afterwards.
            Route route = getRouteAt(position, null);
            bindRoute(route, holder);
        }
        return view;
    }

    public void bindRoute(Route route, RouteHolder holder) {
        holder.fromText.setText(route.fromStation);
        holder.toText.setText(route.toStation);
        // The search id is stored as the view id, cast to int, and compared with getSearchId
        // below.
        holder.rootView.setId((int) route.searchId);
        // Computed from the text actually set, so a null toStation also counts as empty and shows
        // the all-directions label.
        holder.toStationEmpty = holder.toText.getText().toString().isEmpty();
        if (holder.toStationEmpty)
            holder.toText.setText(context.getString(R.string.txt_all_directions));

        // A checked state beats the current-search highlight, but a disabled toggle never counts
        // as checked here.
        if (holder.toggle.isEnabled() && holder.toggle.isChecked())
            holder.rootView.setBackgroundResource(R.color.colorChecked);
        else
            holder.rootView.
                    setBackgroundResource(holder.rootView.getId() == getSearchId() ? R.color.colorSelected :
                            R.color.colorTransparent);
        // The strip turns dark gray for any checked toggle, even a disabled one; otherwise it
        // shows the route color.
        holder.frame.setBackgroundColor(holder.toggle.isChecked() ? Color.DKGRAY : route.color);
    }

    /**
     * Clicking the toggle animates its parent row with the flip animation loaded in the
     * constructor.
     */
    @Override
    public void onClick(View view) {
        ((View) view.getParent()).startAnimation(flipAnimation);
    }

    /**
     * All three animation callbacks are empty, so the flip has no follow-up effect.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Finds views by the platform ids text1, text2, toggle and widget_frame, so the row layout
     * must use those ids.
     */
    public class RouteHolder extends RecyclerView.ViewHolder {
        public boolean toStationEmpty = false;
        private TextView fromText, toText;
        public ToggleButton toggle;
        private View rootView, frame;

        private RouteHolder(View view, boolean selectable, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, View.OnClickListener clickListener) {
            super(view);
            rootView = view;
            fromText = view.findViewById(android.R.id.text1);
            toText = view.findViewById(android.R.id.text2);
            toggle = view.findViewById(android.R.id.toggle);
            frame = view.findViewById(android.R.id.widget_frame);
            // The toggle is optional; its labels are cleared so it shows no text.
            if (toggle != null) {
                toggle.setText(null);
                toggle.setTextOn(null);
                toggle.setTextOff(null);
                toggle.setEnabled(selectable);
                // Listeners are attached only for selectable rows, matching the enabled state set
                // above.
                if (selectable) {
                    toggle.setOnCheckedChangeListener(onCheckedChangeListener);
                    toggle.setOnClickListener(clickListener);
                }
            }
        }
    }
}
