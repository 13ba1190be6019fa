/*
 * Robolectric checks of the start-up screen and the settings screen, run on a MainActivity that
 * AppTestBase has just built. The first test reads the toolbar, pager and menu before any data
 * arrives. The second loads one chart by choosing a date, then changes each preference. It checks
 * the effect on the activity, on the stored preferences or on the next command the server
 * receives.
 */
package ru.evrinor.evrinor;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestBase {
    @Test
    public void startsWithToolbarPagesMenuAndNoDataMessage() {
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // With no event loaded, the title is still the app's name.
        assertEquals("Evrinor", title());
        assertSame(toolbar, activity.findViewById(R.id.tool_bar));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
        for (int id : new int[] {R.id.action_calendar, R.id.action_time, R.id.action_prev, R.id.action_next, R.id.action_prefs}) {
            assertNotNull(toolbar.getMenu().findItem(id));
        }
        // Until a chart arrives, the first page shows the initial message instead of the chart and
        // hides its score and years views.
        assertEquals(activity.getString(R.string.fd_init_error), MainActivity.fdView.infoText);
        assertEquals(View.GONE, activity.findViewById(R.id.FDtvScore).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.FDtvYears).getVisibility());
    }

    @Test
    public void settingsShowFourPreferencesAndEachReachesTheActivity() {
        // A loaded chart is needed first: the keep_date step relies on appState.raw and the
        // view_compact step on appState.seed.
        chooseDate(2001, 0, 1);
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
        ActionBar bar = settings.getDelegate().getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListPreference zoom = (ListPreference) fragment.findPreference("zoom_list");
        assertEquals("×1", zoom.getSummary());

        // as the list's dialog does on a choice
        if (zoom.getOnPreferenceChangeListener().onPreferenceChange(zoom, "3")) {
            zoom.setValue("3");
        }
        assertEquals("×3", zoom.getSummary());
        // Accepting "3" also reaches the shared ChartState, so the round chart's zoom becomes 3.
        assertEquals(3f, MainActivity.appState.zoom, 0);

        // With calendar_style off the dialog is the themed subclass; once it is on, onCreateDialog
        // builds a plain DatePickerDialog, hence the exact class check.
        assertTrue(activity.onCreateDialog(activity.dateDialogId) instanceof ThemedDatePickerDialog);
        ((SwitchPreference) fragment.findPreference("calendar_style")).setChecked(true);
        assertEquals(DatePickerDialog.class, activity.onCreateDialog(activity.dateDialogId).getClass());

        SwitchPreference keep = (SwitchPreference) fragment.findPreference("keep_date");
        // Unchecking, removing DATA and checking again means the DATA entry read afterwards was
        // rewritten by switching keep_date on; toJson writes its "raw" key only when a buffer is
        // loaded.
        keep.setChecked(false);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("DATA").commit();
        keep.setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("DATA", "").contains("\"raw\""));

        // The seed is copied before the toggle, because the reply to the new request may replace
        // appState.seed.
        byte[] seed = MainActivity.appState.seed.clone();
        ((SwitchPreference) fragment.findPreference("view_compact")).setChecked(false);
        idle();
        // Turning view_compact off sends the bytes 1 and 12, the seed, then 1; comparing 11 bytes
        // works because the seed is 8 bytes long.
        assertArrayEquals(ServerTest.concat(new byte[] {1, 12}, ServerTest.concat(seed, new byte[] {1})),
                Arrays.copyOf(server.lastCommand, 11));
        ((SwitchPreference) fragment.findPreference("view_compact")).setChecked(true);
        // idle waits for any request that switching the preference back on may send.
        idle();
    }
}
