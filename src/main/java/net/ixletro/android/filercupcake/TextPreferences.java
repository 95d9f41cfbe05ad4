/*
 * Settings screen for text options: it loads preferences from XML, registers itself as the change
 * listener on each checkbox and list preference, and keeps every summary showing the current
 * value. Checkbox summaries come from MyPreferences.setBooleanSummary. List summaries show the
 * chosen entry, except for the save option, whose stored value is mapped to a name through
 * saveoption_names.
 */
package net.ixletro.android.filercupcake;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class TextPreferences extends PreferenceActivity
                implements Preference.OnPreferenceChangeListener {

	Resources resources;

    // all the keys for various checkboxes and lists
    private static int[] checkBoxKeyIds = new int[] {
        R.string.prefs_key_text_autokeys,
        R.string.prefs_key_text_icon_labels,
    };

    private static int[] listKeyIds = new int[] {
        R.string.prefs_key_text_textsize,
        R.string.prefs_key_text_saveoption,
    };

    /**
     * These arrays run parallel to the key-id arrays: index i holds the preference for key id i.
     */
    private CheckBoxPreference[] checkBoxPrefs = new CheckBoxPreference[checkBoxKeyIds.length];
    private ListPreference[]     listPrefs     = new ListPreference[listKeyIds.length];


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

		resources = getResources();

        addPreferencesFromResource(R.xml.text_preferences);

		for (int i = 0; i < checkBoxKeyIds.length; i++){
			String key = getString(checkBoxKeyIds[i]);
			// The cast assumes the XML declares this key as a checkbox; a key missing from the XML
			// gives null, which fails on the next line.
			checkBoxPrefs[i] = (CheckBoxPreference)findPreference(key);
			checkBoxPrefs[i].setOnPreferenceChangeListener(this);
			checkBoxPrefs[i].setPersistent(true);
			MyPreferences.setBooleanSummary(resources, checkBoxPrefs[i], checkBoxPrefs[i].isChecked());
		}
		
		for (int i = 0; i < listKeyIds.length; i++){
			String key = getString(listKeyIds[i]);
			listPrefs[i] = (ListPreference)findPreference(key);
			listPrefs[i].setOnPreferenceChangeListener(this);
			listPrefs[i].setPersistent(true);
			// getEntry gives the display label of the stored value rather than the raw value.
			listPrefs[i].setSummary(listPrefs[i].getEntry());
        }
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		for (int i = 0; i < checkBoxKeyIds.length; i++)
			if (preference.equals(checkBoxPrefs[i])){
				MyPreferences.setBooleanSummary(resources, preference, ((Boolean)newValue).booleanValue());
			}

		for (int i = 0; i < listKeyIds.length; i++)
			if (preference.equals(listPrefs[i])){
				// could be saveoption which needs translating
				if (getString(R.string.prefs_key_text_saveoption).equals(key))
					MyPreferences.setSummaryFromIndex(resources, preference, (String) newValue, R.array.saveoption_names);
				else
					// all others - value is summary
					preference.setSummary((String)newValue);
			}

		// Returning true accepts every change; summaries use newValue because the stored value is
		// only updated after this returns.
		return true;
	}
}
