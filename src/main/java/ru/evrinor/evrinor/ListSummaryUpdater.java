/*
 * Keeps a list preference's summary showing the label of the newly chosen value, or clears the
 * summary when the value is not in the list. Other preference types keep their summary. Returning
 * true lets every change be saved.
 */
package ru.evrinor.evrinor;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListSummaryUpdater implements Preference.OnPreferenceChangeListener {
    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        if (preference instanceof ListPreference) {
            String stringValue = value.toString();
            ListPreference listPreference = (ListPreference)preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }

        return true;
    }
}
