/*
 * Shows the about screen. It fills text1 with the version name and code plus a link prompt, all
 * rendered as HTML, and fills text2 with the raw terms resource. A floating button opens a share
 * chooser with the app name and a share message. A failed version lookup leaves the defaults in
 * place, and a failed terms read shows the error message instead. The Up button closes the screen
 * with the reverse shared-element transition.
 */
package com.lannomex.rerinfo.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lannomex.rerinfo.R;

import java.io.InputStream;

public class AboutActivity extends BaseActivity {

	static {
		// Runs once when the class loads, so vector resources can be used through compat views
		// before any layout is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private final ShareActionProvider shareProvider = new ShareActionProvider(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		TextView tv = findViewById(android.R.id.text1);
		if (tv != null) {
			// These defaults, code 0 and an empty name, are shown when the package lookup throws.
			long verCode = 0;
			String verName = "";
			try {
				PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				// Platform 28 and up expose the 64-bit version code; older platforms only have the
				// int field.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					verCode = pi.getLongVersionCode();
				} else {
					//noinspection deprecation
					verCode = pi.versionCode;
				}
				verName = pi.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// From platform 24 the flagged fromHtml is used. Both branches build the same three
			// pieces in order: version text, link prompt, then the link itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				tv.setText(Html.fromHtml(getString(R.string.large_text_about, verName, verCode), Html.FROM_HTML_MODE_LEGACY));
				tv.append(Html.fromHtml(getString(R.string.msg_find_us_on_fb), Html.FROM_HTML_MODE_LEGACY));
				tv.append(Html.fromHtml("&nbsp;<br/><a href='https://www.facebook.com/sampletrainapp/'>https" +
						"://www.facebook.com/sampletrainapp/</a>", Html.FROM_HTML_MODE_LEGACY));
			} else {
				//noinspection deprecation
				tv.setText(Html.fromHtml(getString(R.string.large_text_about, verName, verCode)));
				//noinspection deprecation
				tv.append(Html.fromHtml(getString(R.string.msg_find_us_on_fb)));
				//noinspection deprecation
				tv.append(Html.fromHtml("&nbsp;<br/><a href='https://www.facebook.com/sampletrainapp/'>https" +
						"://www.facebook.com/sampletrainapp/</a>"));
			}
		}
		tv = findViewById(android.R.id.text2);
		if (tv != null) {
			InputStream is = getResources().openRawResource(R.raw.terms);
			try {
				// The buffer is sized from available() and filled in a single read. Text is set
				// only when that read returns a positive count, so an empty resource leaves text2
				// as inflated.
				byte[] buffer = new byte[is.available()];
				if (is.read(buffer) > 0) {
					tv.setText(new String(buffer));
				}
			} catch (Exception e) {
				// A read failure shows the exception message where the terms would be.
				tv.setText(e.getMessage());
			} finally {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		shareProvider.setShareIntent(new Intent(Intent.ACTION_SEND));
		FloatingActionButton fab = findViewById(R.id.fab);
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/html");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
					//noinspection deprecation
					shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.msg_share_app_text)));
					// The chooser, titled by action_share, asks which app to send the HTML text
					// to.
					startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.action_share)));
				}
			});
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// Finishing after the transition plays the shared-element animation back toward the
			// calling screen.
			supportFinishAfterTransition();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
