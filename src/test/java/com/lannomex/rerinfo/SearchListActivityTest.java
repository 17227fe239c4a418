/*
 * Checks the screens and menu actions of SearchListActivity: the list of saved searches and its
 * empty view, deleting checked searches through the action mode, the theme setting and restart,
 * the about screen and sharing, the follow prompt, the fallbacks of the rate action, and the
 * two-pane layout on a wide screen. Most tests save searches through the shared helpers, launch
 * the activity, then wait for the list's loader before checking views.
 */
package com.lannomex.rerinfo;

import static com.lannomex.rerinfo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannomex.rerinfo.activities.AboutActivity;
import com.lannomex.rerinfo.activities.SearchListActivity;
import com.lannomex.rerinfo.activities.TrainListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchListActivityTest {

    /**
     * Inflates a fresh row for the position with no convertView, so the result does not depend on
     * which rows the list has laid out.
     */
    private static View row(SearchListActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listShowsSavedSearchesOrItsEmptyState() {
        SearchListActivity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);
        // The empty view is both set and shown only after the loader reports no searches, so the
        // wait covers both.
        waitFor(() -> list.getEmptyView() != null && list.getEmptyView().getVisibility() == View.VISIBLE);

        saveSearch(CHATELET, CDG2, "#FF0000");
        saveSearch(NORD, null, null);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View first = row(activity, 0), second = row(activity, 1);
        assertEquals("Châtelet les Halles", text(first, android.R.id.text1));
        assertEquals("Aéroport Ch. de Gaulle 2 TGV", text(first, android.R.id.text2));
        // The stored "#FF0000" appears as the opaque ARGB value 0xFFFF0000 on the background of
        // the row's widget_frame.
        assertEquals(0xFFFF0000, ((ColorDrawable) first.findViewById(android.R.id.widget_frame).getBackground()).getColor());
        assertEquals("Paris Nord", text(second, android.R.id.text1));
        // A search with no To uic reads "all directions" on its second line.
        assertEquals("all directions", text(second, android.R.id.text2));
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
    }

    @Test
    public void checkedSearchesAreDeletedAfterConfirmation() {
        long kept = saveSearch(NORD, CDG2, null);
        saveSearch(CHATELET, CDG2, null);
        SearchListActivity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Rows must be laid out as list children, not just counted by the adapter, before their
        // toggle can be clicked.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(android.R.id.toggle).performClick();
        // ListView has no public getter for its multi-choice action mode, so the private field is
        // read through reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertNotNull(mode);

        // The delete item is sent to the activity with that mode; the confirmation counts the
        // checked rows, so one checked row gives "Delete 1 search?".
        activity.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 1 search?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The checked row was at index 1; only the NORD search saved first remains, and it is
        // still in the database.
        assertEquals(kept, list.getAdapter().getItemId(0));
        assertTrue(database().getSearch(kept).size() > 0);
    }

    @Test
    public void themeSettingIsSavedAndTheScreenRestartsInIt() {
        SearchListActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = settings.findViewById(R.id.spinner_theme);
        assertEquals("Dark", spinner.getSelectedItem());
        // The spinner starts on "Dark"; choosing position 1 and confirming stores 1 under "Theme"
        // in the default shared preferences.
        spinner.setSelection(1);
        idle();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("Theme", 0));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), restart.getComponent().getClassName());
        SearchListActivity restarted = Robolectric.buildActivity(SearchListActivity.class, restart).setup().get();
        TypedValue light = new TypedValue();
        restarted.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        // Applying the theme finishes this activity and starts a new SearchListActivity; building
        // that one from the intent shows isLightTheme set, so position 1 selects a light theme.
        assertTrue(light.data != 0);
    }

    @Test
    public void aboutScreenShowsVersionTermsAndShares() {
        SearchListActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String text = ((TextView) about.findViewById(android.R.id.text1)).getText().toString();
        // Each check passes the whole text as its message, so a failure shows what the screen
        // held.
        assertTrue(text, text.contains("RER Info 1.0 (build 1)"));
        assertTrue(text, text.contains("Follow us to hear about new stations"));
        assertTrue(text, text.contains("https://www.facebook.com/sampletrainapp/"));
        assertTrue(((TextView) about.findViewById(android.R.id.text2)).getText().toString().startsWith("Terms of use"));
        // The fab shares through a chooser; the share intent wrapped inside it carries the app
        // name as its subject.
        about.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("RER Info", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void followUsPromptShowsOnEachLaunchUntilAnswered() {
        launch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Follow us", ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // After the negative answer, a second launch shows no new prompt (the latest dialog is
        // still the old one), while the action_fb menu item still opens a new one on demand.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        SearchListActivity second = launch();
        assertSame(prompt, ShadowDialog.getLatestDialog());
        shadowOf(second).clickMenuItem(R.id.action_fb);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void rateOpensTheMarketElseTheWebElseShowsAToast() {
        SearchListActivity activity = launch();
        // checkActivities(true) makes startActivity fail for an intent that nothing resolves, so
        // with no handler for either link the rate action ends in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.trainapp"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // With only the web link resolvable, the market intent fails and the web one opens; once
        // the market link also resolves, it is the one started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.trainapp"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, browser);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void wideScreenShowsDeparturesBesideTheList() {
        long id = saveSearch(CHATELET, CDG2, null);
        SearchListActivity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(row(activity, 0), 0, id);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.detail_frame) instanceof TrainListFragment);

        assertNull(shadowOf(activity).getNextStartedActivity());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_reverse).isVisible());
    }
}
