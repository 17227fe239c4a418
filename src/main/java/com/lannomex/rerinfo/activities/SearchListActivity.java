/*
 * Runs the main screen: a list of saved searches and, when the layout has a detail frame, their
 * train results beside it. Opening a search either swaps a TrainListFragment into the detail pane
 * or starts TrainListActivity with srch_id and do_update extras. currentSearchId is the shared
 * state; it survives recreation through the saved bundle and decides which menu items
 * onPrepareOptionsMenu shows. The class also runs the multi-select action mode that deletes
 * checked searches, and shows a one-time social-page prompt gated by the SawUsOnFB preference.
 */
package com.lannomex.rerinfo.activities;

import android.support.v4.util.Pair;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Toast;

import app.theme.ThemeManager;
import app.ui.RouteAdapter;
import app.theme.dialog.DoneCallback;
import app.theme.dialog.SearchFormDialog;
import app.theme.dialog.ThemeSettingsDialog;

import com.lannomex.rerinfo.R;

import java.lang.reflect.Method;

public class SearchListActivity extends BaseActivity implements ItemActionListener, View.OnClickListener, AbsListView
		.MultiChoiceModeListener {

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * True only when the inflated layout contains detail_frame. It is fixed for the life of the
	 * activity.
	 */
	protected boolean twoPane;
	private FloatingActionButton fab;
	private Menu optionsMenu;
	private AlertDialog dialog;
	/**
	 * Zero means no search is selected. It hides the edit and reverse items and is the id a new
	 * search form starts from.
	 */
	private long currentSearchId = 0;
	/**
	 * When true, the reverse item stays disabled. It is set from the search form result or from
	 * click extras.
	 */
	private boolean toAllDestinations = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		twoPane = findViewById(R.id.detail_frame) != null;

		fab = findViewById(R.id.fab);
		if (fab != null) {
			CoordinatorLayout.LayoutParams fabParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
			// In two-pane mode the button moves to the bottom start corner, clear of the detail
			// pane.
			fabParams.gravity = twoPane ? Gravity.BOTTOM | Gravity.START : Gravity.BOTTOM | Gravity.END;
			fab.setLayoutParams(fabParams);
			fab.setOnClickListener(this);
		}
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setSubtitle(R.string.app_desc);
			setSupportActionBar(toolbar);
		}
		if (savedInstanceState != null) {
			// Restored before showSearchFragment so the recreated list receives the id that was
			// current.
			currentSearchId = savedInstanceState.getLong("crtSearchID");
		}
		showSearchFragment();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Both dialog buttons set this flag, so the prompt returns on each launch until one of
		// them is pressed.
		if (!sp.getBoolean("SawUsOnFB", false)) {
			showFacebookPrompt(sp);
		}
	}

	private void openSearch(long searchId) {
		// Opening from the list always passes doUpdate false. Only the search form can request
		// true.
		showSearchResults(searchId, false);
	}

	@Override
	public void onClick(View view) {
		// The button reuses the New Search menu path. This needs optionsMenu, which is assigned
		// only in onCreateOptionsMenu.
		onOptionsItemSelected(optionsMenu.findItem(R.id.action_search));
	}

	private void showSearchResults(long searchId, boolean doUpdate) {
		if (twoPane) {
			// Only the two-pane branch records the id. In single-pane mode the started activity
			// tracks it instead.
			currentSearchId = searchId;
			TrainListFragment fragment = TrainListFragment.newInstance(searchId, doUpdate);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.detail_frame, fragment);
			transaction.commit();
			// Rebuilds the menu so edit and reverse visibility follow the new currentSearchId.
			invalidateOptionsMenu();
		} else {
			Intent intent = new Intent(this, TrainListActivity.class);
			intent.putExtra("srch_id", searchId);
			intent.putExtra("do_update", doUpdate);
			// The button is shared under the name "fab" so the results screen can animate it in.
			startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(fab, "fab")).toBundle());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("crtSearchID", currentSearchId);
	}

	private void showFacebookPrompt(SharedPreferences sp) {
		// A null argument comes from the menu item; the default preferences are then loaded here.
		if (sp == null) {
			sp = PreferenceManager.getDefaultSharedPreferences(this);
		}
		final SharedPreferences sawPrefs = sp;
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setIcon(R.drawable.ic_logo_fb);
		builder.setTitle(R.string.title_find_us_on_fb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			builder.setMessage(Html.fromHtml(getResources().getString(R.string.msg_find_us_on_fb), Html
					.FROM_HTML_MODE_LEGACY));
		} else {
			//noinspection deprecation
			builder.setMessage(Html.fromHtml(getResources().getString(R.string.msg_find_us_on_fb)));
		}
		// The prompt can't be dismissed without a choice, so one of the two buttons always runs
		// and records the flag.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.label_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sawPrefs.edit().putBoolean("SawUsOnFB", true).apply();
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.label_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sawPrefs.edit().putBoolean("SawUsOnFB", true).apply();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.facebook.com/sampletrainapp/"));
				startActivity(intent);
			}
		});
		// Kept in the field so onPause can dismiss it.
		dialog = builder.create();
		dialog.show();
	}

	private boolean tryStartActivity(Intent intent) {
		try {
			// A throw, for example when no installed app can handle the intent, turns into a false
			// result.
			startActivity(intent);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private void showSearchFragment() {
		// The list fragment is given the current id, the pane mode and this activity. The tag
		// "SearchList" is how onActionItemClicked finds it later.
		SearchListFragment fragment = SearchListFragment.newInstance(currentSearchId, twoPane, this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_list, fragment, "SearchList");
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ContentValues values;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		switch (id) {
			case R.id.action_settings:
				ThemeSettingsDialog builder = new ThemeSettingsDialog(this);
				builder.setOnDoneListener(new DoneCallback() {
					@Override
					public void onDone() {
						// A theme change only takes effect after ThemeManager restarts the
						// activity.
						ThemeManager.restart(SearchListActivity.this);
					}
				});
				dialog = builder.show();
				break;
			case R.id.action_fb:
				showFacebookPrompt(null);
				break;
			case R.id.action_about:
				startActivity(new Intent(this, AboutActivity.class),
						ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(fab, "fab")).toBundle());
				break;
			case R.id.action_rate:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The store app is tried first. If that can't start, the web page is tried, and
				// only if both fail is the toast shown.
				intent.setData(Uri.parse("market://details?id=com.example.trainapp"));
				if (!tryStartActivity(intent)) {
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.trainapp"));
					if (!tryStartActivity(intent)) {
						Toast.makeText(this, "Could not open Android market, please install the market app.", Toast
								.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.action_edit:
			case R.id.action_search:
				// Edit reopens the current search; New Search passes 0 so the form starts empty.
				long searchId = (id == R.id.action_edit) ? currentSearchId : 0;
				values = new ContentValues();
				final SearchFormDialog dlg = new SearchFormDialog(this, searchId, values);
				dlg.setOnDoneListener(new DoneCallback() {
					@Override
					public void onDone() {
						// The form fills values before onDone. Missing to_all_dest and do_update
						// both default to true, so a result without do_update opens with doUpdate
						// true.
						currentSearchId = values.getAsLong("srch_id");
						toAllDestinations = (values.containsKey("to_all_dest")) ? values.getAsBoolean("to_all_dest") : true;
						boolean doUpdate = values.containsKey("do_update") ? values.getAsBoolean("do_update") : true;
						showSearchResults(currentSearchId, doUpdate);
					}
				});
				dialog = dlg.create();
				dialog.show();
				break;
			case R.id.action_reverse:
				if (twoPane) {
					// The database returns a bundle whose srch_id and do_update drive the reload.
					// Both panes are rebuilt so the list follows the new current id.
					Bundle bundle = getDatabase().getSearchBundle(currentSearchId);
					currentSearchId = bundle.getLong("srch_id");
					boolean doUpdate = bundle.getBoolean("do_update");
					showSearchResults(currentSearchId, doUpdate);
					showSearchFragment();
				}
				break;
			default:
				break;
		}
		// Every case still falls through to the superclass, whatever it handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Any dialog still open, from the form, settings, prompt or delete confirmation, is
		// dismissed so none outlives the visible activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onItemAction(Uri uri, ItemAction action, long id, Bundle extras) {
		switch (action) {
			case ITEM_CLICK:
				if (extras != null) {
					// Without extras the previous toAllDestinations value is kept. ITEM_CHECK
					// actions are ignored.
					toAllDestinations = extras.getBoolean("to_all_dest", false);
				}
				this.openSearch(id);
				break;
		}

	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		RouteAdapter adapter;
		// Each SearchListFragment whose adapter is a RouteAdapter is told to redraw, so the change
		// in checked rows shows.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof SearchListFragment) {
				ListAdapter la = ((SearchListFragment) f).getListAdapter();
				if (la instanceof RouteAdapter) {
					adapter = (RouteAdapter) la;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.action_mode, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (twoPane) {
			// Entering selection mode in two-pane layout removes any results fragment and makes
			// the separator transparent.
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f != null && f instanceof TrainListFragment) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.remove(f);
					transaction.commit();
				}
			}
			findViewById(R.id.separator).setBackgroundResource(R.color.colorTransparent);
		}
		// Returning false reports that the action menu was not changed here.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.action_delete) {
			final SearchListFragment f = (SearchListFragment) getSupportFragmentManager().findFragmentByTag("SearchList");
			if (f != null) {
				final long[] checkedIds = f.getCheckedIds();
				Resources r = getResources();
				// The plural form follows the count: with 3 checked ids the quantity string for 3
				// is chosen and 3 is formatted in.
				String question = r.getQuantityString(R.plurals.checked_searches, checkedIds.length, checkedIds.length);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.confirmation_title);
				builder.setMessage(r.getString(R.string.msg_del_search, question));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion happens only on confirmation, and it ends selection mode.
						getDatabase().deleteSearches(checkedIds);
						mode.finish();
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				dialog = builder.show();
			}
		}
		// True is returned for every action item, including ones not handled here.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reverse is visible only in two-pane mode with a selected search, and enabled only for a
		// single destination. For example, twoPane true, id 5 and toAllDestinations true gives a
		// visible but disabled item.
		menu.findItem(R.id.action_reverse).setVisible(twoPane && currentSearchId > 0).setEnabled(!toAllDestinations);
		menu.findItem(R.id.action_edit).setVisible(twoPane && currentSearchId > 0);
		// Force the menu builder to show item icons in the overflow menu
		if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
			try {
				Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
