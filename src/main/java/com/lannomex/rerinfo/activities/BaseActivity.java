/*
 * Common base for the activities: it applies the theme, then creates a DatabaseHelper that
 * subclasses reach through getDatabase once onCreate has run.
 */
package com.lannomex.rerinfo.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.theme.ThemeManager;

import com.lannomex.rerinfo.R;
import com.lannomex.rerinfo.db.DatabaseHelper;

import java.util.Random;

public class BaseActivity extends AppCompatActivity {

	private DatabaseHelper db;

	public DatabaseHelper getDatabase() {
		return db;
	}

	public int randomColor() {
		int[] colors = getResources().getIntArray(R.array.androidColors);
		// Only indexes 0 to 5 are drawn, so androidColors must hold at least six entries.
		return colors[new Random().nextInt(6)];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.applyTheme(this);
		db = new DatabaseHelper(this);
	}
}
