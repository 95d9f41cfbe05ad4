/*
 * Shows the image-viewer settings screen loaded from R.xml.image_preferences and keeps each list
 * preference's summary text in step with its chosen value. onCreate fetches every key in the two
 * static arrays, marks it persistent, registers this activity as its change listener and shows the
 * current entry as the summary. onPreferenceChange then rewrites the summary for the new value
 * before the save goes ahead. Behaviour lists turn a stored value into a display name through
 * paired name and value arrays, while action lists treat the stored value as an index into one
 * shared name array.
 */
package net.ixletro.android.filercupcake;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class ImagePreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{

	/**
	 * Keys whose stored values are looked up in a values array rather than used as an index;
	 * onPreferenceChange picks the pair of arrays for each of these four by key.
	 */
	private static int[] imageBehaviourKeys = {
		R.string.prefs_key_image_slidetime,
		R.string.prefs_key_image_zoomin,
		R.string.prefs_key_image_zoomout,
		R.string.prefs_key_image_scroll,
	};

	// just need keys; listeners assigned generically
	private static int[] imageActionKeys = {
		R.string.prefs_key_image_c_left,
		R.string.prefs_key_image_c_right,
		R.string.prefs_key_image_c_up,
		R.string.prefs_key_image_c_down,
		R.string.prefs_key_image_c_centre,
		R.string.prefs_key_image_c_centre_long,
		R.string.prefs_key_image_c_stroke_left,
		R.string.prefs_key_image_c_stroke_left_bracket,
		R.string.prefs_key_image_c_stroke_right,
		R.string.prefs_key_image_c_stroke_right_bracket,
	};

	Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		resources = getResources();

		addPreferencesFromResource(R.xml.image_preferences);

		for (int i=0; i<imageBehaviourKeys.length; i++)
		{
			// Every key here must name a ListPreference in the loaded XML, or the cast or the
			// calls that follow fail.
			ListPreference pref = (ListPreference)findPreference(getString(imageBehaviourKeys[i]));
			pref.setPersistent(true);
			pref.setOnPreferenceChangeListener(this);
			pref.setSummary(pref.getEntry());
		}

		for (int i=0; i<imageActionKeys.length; i++)
		{
			ListPreference pref = (ListPreference)findPreference(getString(imageActionKeys[i]));
			pref.setPersistent(true);
			pref.setOnPreferenceChangeListener(this);
			pref.setSummary(pref.getEntry());
		}
	}

	/**
	 * Always returns true, so the new value is saved even when no summary branch matched.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue)
	{
		String key = pref.getKey();

		for (int i=0; i<imageBehaviourKeys.length; i++)
			if (key.equals(getString(imageBehaviourKeys[i])))
			{
				if (getString(R.string.prefs_key_image_slidetime).equals(key))
				{
					MyPreferences.setSummaryFromValues(resources, pref, (String)newValue, R.array.image_slidetime, R.array.image_slidetime_values);
				}
				else if (getString(R.string.prefs_key_image_zoomin).equals(key) || getString(R.string.prefs_key_image_zoomout).equals(key) )
				{
					// Zoom in and zoom out share one pair of arrays; a value not found in the
					// values array leaves the summary unchanged.
					MyPreferences.setSummaryFromValues(resources, pref, (String)newValue, R.array.image_zoom, R.array.image_zoom_values);
				}
				else if (getString(R.string.prefs_key_image_scroll).equals(key) )
				{
					MyPreferences.setSummaryFromValues(resources, pref, (String)newValue, R.array.image_scroll, R.array.image_scroll_values);
				}
			}

		// Action lists store an index, so one name array serves all ten action keys.
		for (int i=0; i<imageActionKeys.length; i++)
			if (key.equals(getString(imageActionKeys[i])))
				MyPreferences.setSummaryFromIndex(resources, pref, (String)newValue, R.array.image_action_names);

		return true;
	}
	
}
