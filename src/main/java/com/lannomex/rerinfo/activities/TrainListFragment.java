/*
 * Shows the trains found for one saved search, loaded from the provider's trains URI filtered by
 * that search id, and lets the user pull down to fetch them again. onCreate reads the search id
 * and a refresh flag; onActivityCreated attaches the adapter and then either starts a refresh or
 * restarts loader 0 at once. A refresh posts refreshRunnable, which runs a TrainSearchTask for the
 * search and, on success, restarts the loader so the list is read again. Each finished load swaps
 * the cursor in, toggles the no-trains view and rereads the search row to show when it was last
 * updated and to tint the separator with its color. The scroll listener allows pulling to refresh
 * only while the list is at its top.
 */
package com.lannomex.rerinfo.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.TaskListener;
import app.ui.TrainAdapter;
import app.ui.TrainSearchTask;

import com.lannomex.rerinfo.R;
import com.lannomex.rerinfo.db.DataProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrainListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Key of the searches row whose trains are listed; also the argument passed to
     * TrainSearchTask.
     */
    private long searchId;
    /**
     * When true, onActivityCreated fetches from the network first instead of loading only what is
     * stored.
     */
    private boolean doUpdate;
    private TextView lastUpdatedView;
    private View separatorView,  noTrainsView;
    private SwipeRefreshLayout refreshLayout;
    private TrainAdapter adapter;
    private ListView listView;


    public static TrainListFragment newInstance(long search_id, boolean update) {
        TrainListFragment fragment = new TrainListFragment();
        Bundle args = new Bundle();
        args.putLong("searchID", search_id);
        args.putBoolean("doUpdate", update);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        // Both loaders filter on one search id; the single "?" is bound to searchId.
        String sel = "srch_id=?", order;
        String[] selArgs = new String[]{String.valueOf(searchId)};
        switch(id) {
            case 0:
                uri = DataProvider.trainsUri;
                // The trains query joins search_results T with searches S, and both have srch_id,
                // so the column has to be qualified.
                sel = "T." + sel;
                order = "passage_time";
                break;
            case 1:
                uri = DataProvider.searchesUri;
                order = "srch_id";
                break;
            default:
                return new CursorLoader(null, null, null, null, null, null);
        }

         // Returns null when the fragment has no context, as when it is not attached.
         return (getContext() == null) ? null :
                 new CursorLoader(getContext(), uri, null, sel, selArgs, order);
    }

    /**
     * Posted to the refresh layout's queue by onRefresh; it leaves at once if the fragment has
     * lost its activity by the time it runs.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            new TrainSearchTask(activity.getContentResolver(), new TaskListener() {
                @Override
                public void onStart() {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(true);
                    }
                }

                @Override
                public void onFinish(boolean result, String message) {
                    // The list may have been left while the task ran: nothing is left to update.
                    if (getActivity() == null) {
                        return;
                    }
                    // Success restarts loader 0 so the list is queried again; a failure shows the
                    // task's message as a snackbar on the fragment's view, or as a toast when
                    // there is no view to hold one.
                    if (result) {
                        restartLoader();
                    } else {
                        View parent = getView();
                        if (parent == null) {
                            Toast.makeText(getContext(), message,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Snackbar snack = Snackbar.make(parent, message,
                                    Snackbar.LENGTH_LONG);
                            snack.show();
                        }
                    }
                    // The spinner is turned off after success and failure alike, as long as the
                    // activity is still there.
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }).execute(searchId);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (getActivity() == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_train_list,
                container, false);
        this.lastUpdatedView = view.findViewById(R.id.textView3);
        // The separator is looked up among the activity's views, not in this fragment's layout, so
        // it can be null; updateLastUpdated checks it before use.
        this.separatorView = getActivity().findViewById(R.id.separator);
        this.noTrainsView = view.findViewById(R.id.no_trains);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }
        return view;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // The no-trains view is shown for a null or empty cursor and hidden otherwise.
        noTrainsView.setVisibility((cursor == null || cursor.getCount() == 0) ?
                View.VISIBLE : View.GONE);
        // Reread on every load, so the label follows the timestamp the search row holds after a
        // refresh.
        updateLastUpdated();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getListView();
        if (listView != null) {
            this.adapter = new TrainAdapter(getContext(), null);
            listView.setOnScrollListener(this);
            setListAdapter(adapter);
            // With doUpdate the loader is started only from onFinish after the refresh task
            // succeeds; otherwise the stored rows are loaded straight away.
            if (doUpdate) {
                onRefresh();
            } else {
                restartLoader();
            }
        }
    }

    @Override
    public void onRefresh() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A refresh starts only when the connectivity service reports an active network.
        if (getContext() != null && getContext().getSystemService(Context.CONNECTIVITY_SERVICE) != null
                && ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
            // View.post returns false when the runnable could not be queued, which is reported
            // with a toast.
            boolean posted = refreshLayout.post(refreshRunnable);
            if (!posted) {
                Toast.makeText(activity.getApplicationContext(), "something went wrong", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without a network the spinner, which the swipe gesture may already have turned on,
            // is stopped.
            Toast.makeText(activity.getApplicationContext(),
                    R.string.err_network_not_available, Toast.LENGTH_LONG).show();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchId = getArguments().getLong("searchID");
            doUpdate = getArguments().getBoolean("doUpdate");
        }
    }

    public void restartLoader() {
        LoaderManager manager = getLoaderManager();
        if (manager != null) {
            // Restarting, rather than initialising, drops the old loader so the query runs again
            // with the current search id.
            manager.restartLoader(0, null, this);
        }
    }

    protected void updateLastUpdated() {
        if (getActivity() == null) {
            return;
        }
        // Builds searches/<id>, which the provider answers with that one search row joined to its
        // station names; the query runs on the calling thread.
        Uri uri = Uri.parse(DataProvider.searchesUri.toString()
                + '/' + searchId);
        ContentResolver resolver = getActivity().getContentResolver();
        if (resolver == null) {
            return;
        }
        Cursor searchCursor = resolver.query(uri, null, null, null, null);
        if (searchCursor != null && searchCursor.moveToFirst()) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date timestamp = null;
                try {
                    // A missing or unparseable timestamp is logged and leaves timestamp null, so
                    // the last-updated label keeps whatever it showed before.
                    timestamp = format.parse(searchCursor.getString(searchCursor
                            .getColumnIndex("timestamp")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (timestamp != null) {
                    // Local calendar days are compared, across years too. For example, an update
                    // on 31 December seen on 2 January gives diffDays 2, shown as "2 days ago".
                    long currentDay = localDay(Calendar.getInstance());
                    Calendar timeStamp = Calendar.getInstance();
                    timeStamp.setTime(timestamp);
                    long diffDays = Math.abs(currentDay
                            - localDay(timeStamp));
                    // The same format object is reused for the time part, so a stored 14:05:30 is
                    // shown as 14:05.
                    format.applyPattern("HH:mm");
                    String datePart;
                    // A gap of 0 days shows the today text, 1 the yesterday text, and any larger
                    // count is passed into the days-ago string.
                    if (diffDays == 0) {
                        datePart = getResources().getString(R.string.txt_today);
                    } else {
                        if (diffDays == 1) {
                            datePart = getResources().getString(R.string.txt_yesterday);
                        } else {
                            datePart = getResources().getString(R.string.txt_days_ago, diffDays);
                        }
                    }
                    String timePart = format.format(timestamp);
                    lastUpdatedView.setText(getString(R.string.lbl_last_updated, datePart, timePart));
                    lastUpdatedView.setVisibility(View.VISIBLE);
                }
                // A null color leaves the separator unchanged; any other value goes to
                // Color.parseColor, which throws on text it cannot read, and the finally block
                // still closes the cursor.
                if (!searchCursor.isNull(searchCursor.getColumnIndex("color"))) {
                    int color = Color.parseColor(searchCursor.getString(searchCursor.getColumnIndex("color")));
                    if (separatorView != null) {
                        separatorView.setBackgroundColor(color);
                    }
                }
            } finally {
                if (!searchCursor.isClosed()) {
                    searchCursor.close();
                }
            }
        } else if (searchCursor != null) {
            // A cursor with no first row is closed here, since the finally block covers only the
            // branch that read a row.
            searchCursor.close();
        }
    }

    /** Days since the epoch in the calendar's own time zone. */
    private static long localDay(Calendar calendar) {
        // Adding the zone and daylight-saving offsets turns UTC milliseconds into local wall-clock
        // milliseconds before the division by a day; for example 23:30 UTC in a zone one hour
        // ahead gains 3600000 ms and falls on the next day number.
        return (calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET)) / DateUtils.DAY_IN_MILLIS;
    }

    //region OnScrollListener for SwipeRefresh

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list counts as a top of 0, so refreshing stays possible when there are no rows.
        int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0)?
                0
                : listView.getChildAt(0).getTop();
        // Pull-to-refresh is enabled only when the first item is at position 0 and its top edge is
        // not above the list; otherwise a downward pull just scrolls the list.
        refreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
    }

    //endregion
}
