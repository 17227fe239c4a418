/*
 * Shows the train results for one saved search on small screens. The srch_id and do_update extras
 * are read at start, and a TrainListFragment tagged "the_list" is placed in the container. The
 * toolbar subtitle and logo color come from the search record in the database. The floating button
 * and refresh item call the fragment's onRefresh, while edit and reverse rebuild the list.
 * searchId is the shared state; reverse replaces it, and toStationMissing set from the record
 * decides whether reverse is enabled.
 */
package com.lannomex.rerinfo.activities;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.theme.dialog.DoneCallback;
import app.theme.dialog.SearchFormDialog;

import com.lannomex.rerinfo.R;

public class TrainListActivity extends BaseActivity implements View.OnClickListener {

	private AlertDialog dialog;
	private Toolbar toolbar;
	private long searchId = 0;
	/**
	 * Starts true, so reverse stays disabled until a record with a destination has been read.
	 */
	private boolean toStationMissing = true;

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_train_list);

		// Without extras the screen loads search 0 without an update.
		boolean doUpdate = getIntent().getBooleanExtra("do_update", false);
		searchId = getIntent().getLongExtra("srch_id", 0);

		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// Navigation clicks go to onClick like the button's.
			toolbar.setNavigationOnClickListener(this);
		}
		FloatingActionButton fab = findViewById(R.id.fab);
		if (fab != null) {
			fab.setOnClickListener(this);
		}
		loadTrainList(searchId, doUpdate);
	}

	private void loadTrainList(long searchId, boolean doUpdate) {
		TrainListFragment fragment = TrainListFragment.newInstance(searchId, doUpdate);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment, "the_list");
		transaction.commit();
		// The toolbar is refreshed from the database each time the list is rebuilt, including
		// after edit and reverse.
		updateSearchInfo(searchId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.train_list, menu);
		return true;
	}

	private void applyColor(int color) {
		if (toolbar != null) {
			ShapeDrawable oval = new ShapeDrawable();
			oval.getPaint().setColor(color);
			// Three layers: the launcher icon, an oval in the search color, and the train icon
			// inset 12 pixels on each side.
			Drawable[] array = new Drawable[3];
			array[0] = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null);
			array[1] = oval;
			array[2] = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_train, null);
			LayerDrawable ld = new LayerDrawable(array);
			// The colored oval layer is marked not visible and given no inset.
			ld.getDrawable(1).setVisible(false, true);
			ld.setLayerInset(1, 0, 0, 0, 0);
			ld.setLayerInset(2, 12, 12, 12, 12);
			toolbar.setLogo(ld);
		}
	}

	protected void updateSearchInfo(long searchId) {
		// getSearch supplies the search record as ContentValues. An absent from_station becomes an
		// empty string.
		ContentValues cv = getDatabase().getSearch(searchId);
		String fromStation, toStation;
		if (toolbar != null) {
			fromStation = (cv.containsKey("from_station")) ? cv.getAsString("from_station") : "";
			// A key that is absent or holds null both count as missing. For example, from "A" with
			// no destination gives "A > " followed by the all-directions text.
			toStationMissing = (!cv.containsKey("to_station") || cv.get("to_station") == null);
			toStation = toStationMissing ?
					getString(R.string.txt_all_directions) : cv.getAsString("to_station");
			toolbar.setSubtitle(String.format("%s > %s", fromStation, toStation));
		}
		if (cv.containsKey("color") && cv.get("color") != null) {
			String sc = cv.getAsString("color");
			// Color.parseColor accepts forms like #RRGGBB and throws IllegalArgumentException on a
			// string it can't parse.
			applyColor(Color.parseColor(sc));
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			// The toolbar navigation button has no id, so its clicks land here.
			case View.NO_ID:
				supportFinishAfterTransition();
				break;
			case R.id.fab:
				refreshList();
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reverse is enabled only when the last record read named a destination.
		menu.findItem(R.id.action_reverse).setEnabled(!toStationMissing);
		return super.onPrepareOptionsMenu(menu);
	}

	private void refreshList() {
		TrainListFragment f = (TrainListFragment) getSupportFragmentManager().findFragmentByTag("the_list");
		// If the tagged fragment is absent the refresh does nothing.
		if (f != null) {
			f.onRefresh();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		ContentValues values;

		//noinspection SimplifiableIfStatement
		switch (id) {
			case R.id.mni_refresh_list:
				refreshList();
				break;
			case R.id.action_edit:
				values = new ContentValues();
				// The form edits the current search in place, so the reload keeps the same
				// searchId and uses the form's do_update.
				final SearchFormDialog dlg = new SearchFormDialog(this, searchId, values);
				dlg.setOnDoneListener(new DoneCallback() {
					@Override
					public void onDone() {
						// reload the current list properly modified
						loadTrainList(searchId, values.getAsBoolean("do_update"));
					}
				});
				dialog = dlg.create();
				dialog.show();
				break;
			case R.id.action_reverse:
				Bundle b = getDatabase().getSearchBundle(searchId);
				// The bundle from the database supplies the next searchId, which replaces the
				// field before the list reloads.
				searchId = b.getLong("srch_id");
				boolean doUpdate = b.getBoolean("do_update");
				loadTrainList(searchId, doUpdate);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the edit form from outliving the visible activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPause();
	}
}
