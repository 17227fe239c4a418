/*
 * Settings dialog with a theme spinner whose position is the stored theme value, so position 1
 * selects the light style. Showing the dialog preselects ThemeManager.currentTheme; each selection
 * records the index and whether it differs from that value. The positive button saves the index
 * and calls the done callback only when the theme changed and a listener is set.
 */
package app.theme.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.theme.ThemeManager;

import com.lannomex.rerinfo.R;

public class ThemeSettingsDialog extends android.support.v7.app.AlertDialog.Builder implements DialogInterface.OnClickListener {

	/**
	 * True only while the selected index differs from ThemeManager.currentTheme.
	 */
	private boolean themeChanged = false;
	private DoneCallback listener;
	private int selectedTheme = 0;
	private Spinner themeSpinner;

	private void initSpinner() {
		if (themeSpinner != null) {
			themeSpinner.setSelection(ThemeManager.currentTheme);
			themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {
					themeChanged = (i != ThemeManager.currentTheme);
					selectedTheme = i;
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
		}
	}

	public android.support.v7.app.AlertDialog.Builder setOnDoneListener(DoneCallback listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * The spinner is set up at show time, so it reads the theme value current at that moment.
	 */
	@Override
	public android.support.v7.app.AlertDialog show() {
		initSpinner();
		return super.show();
	}

	public ThemeSettingsDialog(Context baseActivity) {
		super(baseActivity);
		LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.content_settings, null);

		themeSpinner = view.findViewById(R.id.spinner_theme);

		setTitle(R.string.label_settings);
		setView(view);

		setPositiveButton(R.string.validate, this);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int button) {
		// Without a listener nothing is saved, even when the theme changed.
		if (themeChanged && listener != null) {
			ThemeManager.saveTheme(getContext(), selectedTheme);
			listener.onDone();
		}
	}
}
