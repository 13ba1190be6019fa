/*
 * Builds the settings screen from the pref_general resource and hands its zoom_list, keep_date and
 * view_compact preferences to PrefActivity.bindPreference. On API level 21 and below, the
 * calendar_style switch is disabled and given an explanatory summary; on newer levels it is bound
 * like the others. The home item closes the hosting activity.
 */
package ru.evrinor.evrinor;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

public final class SettingsFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        setHasOptionsMenu(true);
        SwitchPreference calStyle_switch;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            calStyle_switch = (SwitchPreference) findPreference("calendar_style");
            // findPreference gives null when the key is absent from the resource, so the switch is
            // changed only when found.
            if (calStyle_switch != null) {
                calStyle_switch.setEnabled(false);
                calStyle_switch.setSummary(getString(R.string.pref_no_calc_style));
            }
        } else {
            PrefActivity.bindPreference(findPreference("calendar_style"));
        }

        PrefActivity.bindPreference(findPreference("zoom_list"));
        PrefActivity.bindPreference(findPreference("keep_date"));
        PrefActivity.bindPreference(findPreference("view_compact"));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
