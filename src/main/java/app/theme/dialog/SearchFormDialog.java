/*
 * Builds the dialog that creates or edits a saved route search: origin and destination stations
 * with autocomplete, a color, a swap button and a nearest-station lookup by location. Every edit
 * goes into the formValues map through setFormValue, which marks the form dirty, flags a refetch
 * when a station changes and refreshes the buttons. On confirm, the map is trimmed to from_uic,
 * to_uic and color, then updated or inserted through DatabaseHelper. The outcome is copied into
 * the caller's resultValues before the done callback runs. Location updates stop after the first
 * fix or when the dialog is dismissed.
 */
package app.theme.dialog;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.theme.StringResolver;
import app.ui.StationAdapter;

import com.lannomex.rerinfo.R;
import com.lannomex.rerinfo.activities.BaseActivity;
import com.lannomex.rerinfo.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own layout buttons, dialog buttons and location updates; the dialog field used by
 * the custom buttons is set in create(), which AlertDialog.Builder.show() also calls.
 */
public class SearchFormDialog extends android.support.v7.app.AlertDialog.Builder implements DialogInterface.OnClickListener, View.OnClickListener, LocationListener {
	private Button searchButton;
	private ImageButton colorButton;
	private ImageButton reverseButton;
	private AutoCompleteTextView fromField;
	private AutoCompleteTextView toField;
	private DatabaseHelper searchStore;
	private ProgressBar progressBar;
	private LocationManager locationManager;
	/**
	 * Becomes true once a station changes and is never cleared here; it is passed to updateSearch
	 * and reported as do_update.
	 */
	private boolean doUpdate;
	/**
	 * Row of the edited search; it may also hold display keys such as from_station, which a save
	 * strips.
	 */
	private ContentValues formValues;
	private DoneCallback listener = null;
	/**
	 * True after any real change made through setFormValue; updateViews clears it, and only a
	 * dirty form is saved.
	 */
	private boolean dirty;
	private android.support.v7.app.AppCompatActivity activity;
	private int[] colors;
	/**
	 * Zero or less means a new search; after an insert it holds the new row id, so a later save
	 * updates that row.
	 */
	private long searchId;
	private android.support.v7.app.AlertDialog dialog;
	/**
	 * Map supplied by the caller that receives srch_id, do_update and to_all_dest after a save; it
	 * may be null.
	 */
	private ContentValues resultValues;

	/**
	 * Emptying a field sets its station key to null, so an erased station no longer counts as
	 * chosen and the buttons follow.
	 */
	class StationTextWatcher implements TextWatcher {
		private String key;

		StationTextWatcher(String key) {
			this.key = key;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			if (charSequence == null || charSequence.length() == 0)
				setFormValue(key, null);
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	}

	public SearchFormDialog(BaseActivity baseActivity, long id, ContentValues resultValues) {
		super(baseActivity);
		activity = baseActivity;
		this.resultValues = resultValues;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_search_form, null);

		colors = getContext().getResources().getIntArray(R.array.androidColors);
		progressBar = view.findViewById(R.id.progress);
		searchStore = new DatabaseHelper(getContext());
		formValues = searchStore.getSearch(id);
		searchId = id;

		// A new search gets a random color written as "#" plus at least six uppercase hex digits;
		// for example, 0x3366CC becomes "#3366CC". The dirty flag this sets is cleared again by
		// updateViews at the end of the constructor.
		if (searchId <= 0) {
			String color = String.format("#%06X", baseActivity.randomColor());

			setFormValue("color", color);
		}

		setTitle(R.string.title_activity_search_form);

		setView(view);
		setCancelable(true);

		// A picked suggestion stores the adapter's row id as the station value, under the key read
		// from the row view's caller_component tag; rows without that tag are ignored.
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
				if (view.getTag(R.integer.caller_component) != null) {
					setFormValue(view.getTag(R.integer.caller_component).toString(), String.valueOf(id));
				}
			}
		};

		fromField = view.findViewById(R.id.txtFrom);
		if (fromField != null) {
			fromField.setAdapter(new StationAdapter(getContext(), "from_uic", null));
			fromField.setOnItemClickListener(itemClickListener);
			fromField.addTextChangedListener(new StationTextWatcher("from_uic"));
			// Suggestions appear from the second typed character on.
			fromField.setThreshold(2);
		}
		toField = view.findViewById(R.id.txtTo);
		if (toField != null) {
			// The destination adapter's resolver ignores its argument and returns the current
			// origin id, or 0 when none is set, reading formValues at the time of each call.
			toField.setAdapter(new StationAdapter(getContext(), "to_uic", new StringResolver<Long>() {
				@Override
				public Long resolve(String fromKey) {
					if (formValues.containsKey("from_uic") && formValues.get("from_uic") != null)
						return formValues.getAsLong("from_uic");
					return 0L;
				}
			}));
			toField.setOnItemClickListener(itemClickListener);
			toField.addTextChangedListener(new StationTextWatcher("to_uic"));
			toField.setThreshold(2);
		}
		colorButton = view.findViewById(R.id.button_color);
		if (colorButton != null) {
			colorButton.setOnClickListener(this);
		}
		reverseButton = view.findViewById(R.id.button_reverse);
		if (reverseButton != null) {
			// Initial state only; updateButtons at the end of the constructor also requires both
			// values to be non-null.
			reverseButton.setEnabled(formValues.containsKey("from_uic") && formValues.containsKey("to_uic"));
			reverseButton.setOnClickListener(this);
		}
		ImageButton locationButton = view.findViewById(R.id.button_location);
		if (locationButton != null) {
			locationButton.setOnClickListener(this);
		}
		searchButton = view.findViewById(android.R.id.button1);
		if (searchButton != null) {
			// An existing search shows Validate, a new one shows Search.
			searchButton.setText(searchId > 0 ? R.string.validate : R.string.search);
			searchButton.setOnClickListener(this);
		}
		Button cancelButton = view.findViewById(android.R.id.button2);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}

		// Fills the fields from the loaded row and resets dirty so the prefill is not an edit,
		// then sets the buttons.
		updateViews();
		updateButtons();
	}

	/**
	 * Writes only on a real change: the key is absent, null replaces non-null or the reverse, or
	 * the strings differ. For example, setting from_uic to "123" while it holds "123" does
	 * nothing, so dirty, doUpdate and the buttons stay as they are.
	 */
	private void setFormValue(String key, String value) {
		if (!formValues.containsKey(key)
				|| (value == null && formValues.get(key) != null)
				|| (value != null && formValues.get(key) == null)
				|| (value != null && !formValues.getAsString(key).equals(value))) {
			formValues.remove(key);
			formValues.put(key, value);
			dirty = true;
			// Once a station has changed, the stored trains are refetched.
			doUpdate = doUpdate || key.equals("from_uic") || key.equals("to_uic");
			updateButtons();
		}
	}

	private void updateViews() {
		if (fromField != null && formValues.containsKey("from_station")) {
			// A threshold of 2000 while text is set in code keeps the dropdown from filtering on
			// that text; it is then restored to 2.
			fromField.setThreshold(2000);
			fromField.setText(formValues.getAsString("from_station"));
			fromField.setThreshold(2);
		}
		if (toField != null && formValues.containsKey("to_station")) {
			toField.setText(formValues.getAsString("to_station"));
		}
		if (formValues.containsKey("color")
				&& formValues.get("color") != null) {
			// Color.parseColor accepts both "#RRGGBB" and "#AARRGGBB", the two forms produced by
			// "#%06X".
			colorButton.setBackgroundColor(Color.parseColor(formValues.getAsString("color")));
		}
		dirty = false;
	}

	/**
	 * Needs locationManager, which the location button click sets first. It picks the best enabled
	 * provider for low power, coarse accuracy and no altitude. With no provider it only prompts
	 * the user to enable location; otherwise it shows the progress bar and, if coarse permission
	 * is granted, subscribes this object.
	 */
	private void requestLocation() {
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider == null) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
			builder.setMessage(R.string.enable_location);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.getLastKnownLocation(provider);
				// Updates come at most every 1 ms and after 150 m of movement. The first fix
				// calls onLocationChanged, which stops them.
				locationManager.requestLocationUpdates(provider, 1, 150, this);
			}
		}
	}

	/**
	 * Search needs a non-null origin, so the destination is optional; swap needs both to be
	 * non-null.
	 */
	private void updateButtons() {
		if (searchButton != null)
			searchButton.setEnabled(formValues.containsKey("from_uic") && formValues.get("from_uic") != null);
		if (reverseButton != null)
			reverseButton.setEnabled(formValues.containsKey("from_uic") && formValues.containsKey("to_uic")
					&& formValues.get("from_uic") != null && formValues.get("to_uic") != null);
	}

	/**
	 * Returns the builder so that calls can be chained.
	 */
	public android.support.v7.app.AlertDialog.Builder setOnDoneListener(DoneCallback listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * The dismiss listener must be set on the builder before super.create(), because the builder
	 * copies its settings into the dialog at that point. The result is kept for the custom buttons
	 * to dismiss or cancel.
	 */
	@Override
	public android.support.v7.app.AlertDialog create() {
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// A closed form takes no more location fixes.
				if (locationManager != null)
					locationManager.removeUpdates(SearchFormDialog.this);
			}
		});
		dialog = super.create();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int button) {
		// A positive dialog button saves only a dirty form, by the same steps as the layout's
		// search button.
		if (button == DialogInterface.BUTTON_POSITIVE && dirty) {
			String[] keys;
			/* Keep only the route keys */
			List<String> routeKeys = new ArrayList<String>();
			routeKeys.add("from_uic");
			routeKeys.add("to_uic");
			routeKeys.add("color");
			// Keys are copied to an array first, so removing entries does not change the key set
			// while it is being iterated.
			keys = new String[formValues.size()];
			formValues.keySet().toArray(keys);
			for (String key: keys) {
				if (!routeKeys.contains(key))
					formValues.remove(key);
			}

			/* Update values */
			if (searchId > 0)
				searchStore.updateSearch(searchId, formValues, doUpdate);
			else
				searchId = searchStore.insertSearch(formValues);
			// Tells the caller the saved row id, whether a refetch is due, and, as to_all_dest,
			// that no destination is set, so the search covers all destinations.
			if (resultValues != null) {
				resultValues.put("srch_id", searchId);
				resultValues.put("do_update", doUpdate);
				resultValues.put("to_all_dest", !formValues.containsKey("to_uic") || formValues.get("to_uic") == null);
			}
			if (listener != null)
				listener.onDone();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_color:
				// With no stored color, the first palette entry is preselected.
				int selectedColor;
				if (formValues.containsKey("color")
						&& formValues.get("color") != null) {
					selectedColor = Color.parseColor(formValues.getAsString("color"));
				} else {
					selectedColor = colors[0];
				}
				org.xdty.preference.colorpicker.ColorPickerDialog colorPicker = org.xdty.preference.colorpicker.ColorPickerDialog.newInstance(R.string.color_picker_default_title, colors, selectedColor, 3, 2);
				colorPicker.setOnColorSelectedListener(new org.xdty.preference.colorpicker.ColorPickerSwatch.OnColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
						colorButton.setBackgroundColor(color);
						// An opaque picked int such as 0xFF112233 is stored as "#FF112233",
						// because %06X pads to six digits but never truncates.
						setFormValue("color", String.format("#%06X", color));
					}
				});
				colorPicker.show(activity.getFragmentManager(), "color");
				break;
			case R.id.button_reverse:
				// Both ids are read into locals before either write, since the first setFormValue
				// overwrites from_uic. An empty side becomes null, so a search with only an origin
				// turns into one with only a destination.
				String from = formValues.get("from_uic") != null ?
						formValues.getAsString("from_uic") : "";
				String to = formValues.get("to_uic") != null ?
						formValues.getAsString("to_uic") : "";

				setFormValue("from_uic", to.isEmpty() ? null : to);
				setFormValue("to_uic", from.isEmpty() ? null : from);
				// The field texts are swapped with suggestions suppressed, as in updateViews.
				from = fromField.getText().toString();
				to = toField.getText().toString();
				fromField.setThreshold(2000);
				toField.setThreshold(2000);
				fromField.setText(to);
				toField.setText(from);
				fromField.setThreshold(2);
				toField.setThreshold(2);

				break;
			case R.id.button_location:
				// The manager is obtained only here, so requestLocation and the dismiss listener
				// rely on this click; the dismiss listener checks for null.
				locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				// Without coarse location permission it requests it with request code 1; otherwise
				// it starts the lookup at once.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)
					android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
				else
					requestLocation();
				break;

			case android.R.id.button1:
				// Same save as the dialog-button path, but the dialog is then dismissed even when
				// nothing changed.
				if (dirty) {
					String[] keys;
					/* Keep only the route keys */
					List<String> routeKeys = new ArrayList<String>();
					routeKeys.add("from_uic");
					routeKeys.add("to_uic");
					routeKeys.add("color");
					keys = new String[formValues.size()];
					formValues.keySet().toArray(keys);
					for (String key : keys) {
						if (!routeKeys.contains(key))
							formValues.remove(key);
					}

					/* Update values */
					if (searchId > 0)
						searchStore.updateSearch(searchId, formValues, doUpdate);
					else
						searchId = searchStore.insertSearch(formValues);
					// Sets the same result keys as the dialog-button path.
					if (resultValues != null) {
						resultValues.put("srch_id", searchId);
						resultValues.put("do_update", doUpdate);
						resultValues.put("to_all_dest", !formValues.containsKey("to_uic") || formValues.get("to_uic") == null);
					}
					if (listener != null)
						listener.onDone();
				}
				dialog.dismiss();
				break;
			case android.R.id.button2:
				// Cancel closes without saving; the dismiss listener still stops location updates.
				dialog.cancel();
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		locationManager.removeUpdates(this);
		Cursor stationsCursor = searchStore.getNearestStations(location);
		progressBar.setVisibility(View.GONE);

		if (stationsCursor == null || stationsCursor.getCount() == 0) {
			Toast.makeText(getContext(), R.string.no_stations_available, Toast.LENGTH_SHORT).show();
			if (stationsCursor != null)
				stationsCursor.close();
		} else {
			final Cursor cursor = stationsCursor;
			StationAdapter adapter = new StationAdapter(getContext(), cursor);
			android.support.v7.app.AlertDialog.Builder nearestPlacesDlgBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
			nearestPlacesDlgBuilder.setTitle(R.string.title_getting_nearest_station);
			nearestPlacesDlgBuilder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen row sets the origin id from the _id column and shows its Name
					// column without opening suggestions.
					if (cursor.moveToPosition(which)) {
						setFormValue("from_uic", cursor.getString(cursor.getColumnIndex("_id")));
						fromField.setThreshold(2000);
						fromField.setText(cursor.getString(cursor.getColumnIndex("Name")));
						fromField.setThreshold(2);
						dialog.dismiss();
					}
				}
			});
			nearestPlacesDlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The cursor stays open while the list reads it and is closed only when the
					// chooser goes away.
					cursor.close();
				}
			});
			nearestPlacesDlgBuilder.show();
		}
	}

	/**
	 * Provider status changes need no handling; a missing provider is handled when the lookup
	 * starts.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
