/*
 * Stores the theme choice as an int under the key "Theme" in the default shared preferences,
 * applies it to an activity and restarts an activity so a saved choice can take effect. applyTheme
 * caches the value it reads in the static currentTheme, which the settings dialog compares its
 * spinner against. Android applies setTheme only to views inflated afterwards, so applyTheme
 * belongs before the activity builds its content.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lannomex.rerinfo.R;

public class ThemeManager {
	public static int currentTheme;
	public static String getDatabaseDir(Context context, String filename) {
		return context.getDatabasePath(filename).getParent();
	}

	public static void applyTheme(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		currentTheme = prefs.getInt("Theme", 0);
		// The value 1 selects the light style; 0 and every other value select the dark style.
		activity.setTheme(currentTheme == 1 ? R.style.LightTheme : R.style.DarkTheme);
	}

	public static void saveTheme(Context context, int theme) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("Theme", theme);
		editor.apply();
	}

	/**
	 * Starts a fresh instance of the same activity class with a fade, so a theme saved meanwhile
	 * is applied when it starts.
	 */
	public static void restart(Activity activity) {
		Intent intent = new Intent(activity, activity.getClass());
		activity.finish();
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
