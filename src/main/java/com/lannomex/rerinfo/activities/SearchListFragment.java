/*
 * Shows the saved searches as a list whose rows come from the provider's searches URI through a
 * cursor loader, and reports each tap to the host activity. newInstance stores the selected id and
 * the highlight flag in the arguments, onCreate reads them back, and onActivityCreated builds the
 * adapter and starts loader 0; onLoadFinished and onLoaderReset then swap cursors into that
 * adapter. A click records the new selection, redraws the rows and passes the search's item URI,
 * plus an extra telling whether the row has no destination, to the listener taken in onAttach.
 */
package com.lannomex.rerinfo.activities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.RouteAdapter;

import com.lannomex.rerinfo.R;
import com.lannomex.rerinfo.db.DataProvider;

public class SearchListFragment extends ListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Host activity, set in onAttach and cleared in onDetach; onItemClick calls it without a null
     * check, so it relies on the fragment being attached.
     */
    private ItemActionListener listener;
    private long selectedId;
    private boolean showSelected;
    /**
     * Static, so the listener given to the latest newInstance call is used by every instance; when
     * it is null no choice mode is set on the list.
     */
    private static AbsListView.MultiChoiceModeListener choiceModeListener;


    private RouteAdapter adapter;

    /**
     * Values in the argument Bundle are read back in onCreate, also when the system recreates the
     * fragment; the choice listener is kept outside the Bundle.
     */
    public static SearchListFragment newInstance(long selectedId, boolean showSelected, AbsListView.MultiChoiceModeListener multiChoiceModeListener) {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putLong("selectedID", selectedId);
        args.putBoolean("showSelected", showSelected);
        fragment.setArguments(args);
        choiceModeListener = multiChoiceModeListener;
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), DataProvider.searchesUri, null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is created only in onActivityCreated and only when a list view exists, hence
        // the null checks here and in onLoadFinished.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemActionListener) {
            this.listener = (ItemActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ItemActionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();
        if (listView != null) {
            // These are the aliases that the provider's default searches projection gives the two
            // station names, shown in text1 and text2 of each row.
            String from_columns[] = new String[]{"from_station", "to_station"};
            int to_ids[] = new int[]{android.R.id.text1, android.R.id.text2};
            // The adapter starts with no cursor; rows appear once the loader delivers one to
            // onLoadFinished.
            adapter = new RouteAdapter(getActivity(), R.layout.item_list_searches,
                            null, from_columns, to_ids, -1, true);
            if (showSelected)
                adapter.setSearchId(selectedId);
            setListAdapter(adapter);
            listView.setOnItemClickListener(this);

            if (getView() != null) {
                listView.setEmptyView(getView().findViewById(R.id.no_searches));
            }
            // Multi-select with an action mode is switched on only when newInstance received a
            // choice listener.
            if (choiceModeListener != null) {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                listView.setMultiChoiceModeListener(choiceModeListener);
            }
            // Loader id 0 lives in the activity's loader manager, not in a per-fragment one.
            getActivity().getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedId = getArguments().getLong("selectedID");
            showSelected = getArguments().getBoolean("showSelected");
        }
    }

    public long[] getCheckedIds(){
        return getListView().getCheckedItemIds();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id becomes the selected id, and with showSelected the adapter is given it before
        // notifyDataSetChanged redraws the rows.
        selectedId = id;
        if (showSelected) {
            adapter.setSearchId(selectedId);
        }
        adapter.notifyDataSetChanged();
        // The holder is read from the row's view tag; when there is none, the toggle is left alone
        // and null extras are sent.
        RouteAdapter.RouteHolder holder = (RouteAdapter.RouteHolder) view.getTag();
        Bundle extras = null;
        if (holder != null) {
            holder.toggle.setChecked(getListView().isItemChecked(position));
            extras = new Bundle();
            extras.putBoolean("to_all_dest", holder.toStationEmpty);
        }
        // The id is appended to the searches URI, so id 7 gives searches/7, which the provider
        // matches as one search.
        listener.onItemAction(Uri.withAppendedPath(DataProvider.searchesUri, String.valueOf(selectedId)), ItemActionListener.ItemAction.ITEM_CLICK, selectedId, extras);
    }
}
