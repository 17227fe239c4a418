package com.lannomex.rerinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.lannomex.rerinfo.activities.SearchListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        SearchListActivity a = Robolectric.buildActivity(SearchListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar t = a.findViewById(R.id.toolbar);
        assertEquals("RER Info", String.valueOf(t.getTitle()));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
