/*
 * Shows the settings screen by placing SettingsFragment in the content view, with an up arrow when
 * an action bar exists. A static helper attaches the shared ListSummaryUpdater to a preference and
 * sends it the current value.
 */
package ru.evrinor.evrinor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;

public class PrefActivity extends DelegatePreferenceActivity {
    /**
     * A single listener instance is shared by every bound preference.
     */
    public static final ListSummaryUpdater listener = new ListSummaryUpdater();
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();
    }

    /**
     * Attaches the shared change listener and passes it the
     * preference's current value.
     */
    public static void bindPreference(final Preference p) {
        // Switch preferences are not called right away, because their stored value is a boolean
        // and getString would throw a ClassCastException.
        p.setOnPreferenceChangeListener(PrefActivity.listener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (!(p instanceof SwitchPreference))
            PrefActivity.listener.onPreferenceChange(p, PreferenceManager
                .getDefaultSharedPreferences(p.getContext())
                .getString(p.getKey(), ""));
    }

    @Override
    public final boolean isValidFragment(final String fragmentName) {
        // Only these two fragment classes may be opened by name in this activity.
        return PreferenceFragment.class.getName().equals(fragmentName)
            || SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public final boolean onIsMultiPane() {
        // Two panes are used only on extra-large screens.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
