/*
 * Runs the main settings screen and records, in public static flags, which kinds of change the
 * user made. onCreate loads R.xml.preferences and caches the check-box, list and text preferences
 * in arrays parallel to the static key arrays. It also registers this activity as the listener and
 * fills every summary from the current value. onPreferenceChange matches the changed preference
 * against those caches, refreshes its summary and sets the matching flags; for the maximum image
 * size only, it can veto the value. The static summary helpers are also called by
 * ImagePreferences.
 */
package net.ixletro.android.filercupcake;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{

	/**
	 * Keys of single-choice lists; listPrefs[i] holds the preference for listPreferenceKeys[i].
	 */
	private static int[] listPreferenceKeys = {
		R.string.prefs_key_textsize,
		R.string.prefs_key_longback,
		R.string.prefs_key_longcall,
		R.string.prefs_key_longcamera,
		R.string.prefs_key_singletap,
		R.string.prefs_key_doubletap,
		R.string.prefs_key_longtap,
		R.string.prefs_key_dirpos,
		R.string.prefs_key_ellipse,
		R.string.prefs_key_sort,
		R.string.prefs_key_pcolumns,
		R.string.prefs_key_lcolumns,
		R.string.prefs_key_longsearch,
	};

	// just need keys; listeners assigned generically
	// actions, two each for files and directories
	public static int[] actionKeys = {
		R.string.prefs_key_action_file_one,
		R.string.prefs_key_action_file_two,
		R.string.prefs_key_action_dir_one,
		R.string.prefs_key_action_dir_two,
	};

	/**
	 * A single-entry array, so the maximum image size goes through the same loop shape as the
	 * other key lists; onPreferenceChange matches it by key string rather than by a cached object.
	 */
	public static int[] maxImageSizeKeys = { R.string.prefs_key_max_image_size };

	/**
	 * Each of these check boxes gets a yes or no summary unless its key also appears in
	 * summaryKeys.
	 */
	private static int[] checkBoxKeys = {
		R.string.prefs_key_hidden,
		R.string.prefs_key_haptic,
		R.string.prefs_key_show_lock,
		R.string.prefs_key_show_select,
		R.string.prefs_key_show_share,
		R.string.prefs_key_show_wallpaper,
		R.string.prefs_key_show_encrypt,
		R.string.prefs_key_show_zip,
		R.string.prefs_key_show_hide,
		R.string.prefs_key_wintitle,
		R.string.prefs_key_icache,
		R.string.prefs_key_high_thumbs,
		R.string.prefs_key_back_parent,
		R.string.prefs_key_sdroot,
		R.string.prefs_key_thumb_scroll,
		R.string.prefs_key_dirinfo,
		R.string.prefs_key_subdir_sizes,
		R.string.prefs_key_autoseek,
		R.string.prefs_key_audio_preview,
		R.string.prefs_key_drawer_handle,
		R.string.prefs_key_icon_labels,
		R.string.prefs_key_search_root,
		R.string.prefs_key_show_open_as,
		R.string.prefs_key_show_sort,
		R.string.prefs_key_sbar,
		R.string.prefs_key_show_icons,
		R.string.prefs_key_filename,
		R.string.prefs_key_filesize,
		R.string.prefs_key_extension,
		R.string.prefs_key_send_mount,
	};

	/**
	 * Maps a key string resource ID to a fixed summary string resource ID. setBooleanSummary shows
	 * that text followed by a period, whatever the checked state, instead of yes or no. Keys are
	 * Integer resource IDs and are resolved to strings only at lookup time.
	 */
	private static Map summaryKeys;
	static {
		summaryKeys = new HashMap();
		summaryKeys.put(R.string.prefs_key_text_autokeys, R.string.prefs_summary_text_autokeys);
		summaryKeys.put(R.string.prefs_key_thumb_scroll, R.string.prefs_summary_thumb_scroll);
		summaryKeys.put(R.string.prefs_key_haptic, R.string.prefs_summary_haptic);
		summaryKeys.put(R.string.prefs_key_back_parent, R.string.prefs_summary_back_parent);
		summaryKeys.put(R.string.prefs_key_dirinfo, R.string.prefs_summary_dirinfo);
		summaryKeys.put(R.string.prefs_key_subdir_sizes, R.string.prefs_summary_subdir_sizes);
		summaryKeys.put(R.string.prefs_key_hidden, R.string.prefs_summary_hidden);
		summaryKeys.put(R.string.prefs_key_wintitle, R.string.prefs_summary_wintitle);
		summaryKeys.put(R.string.prefs_key_drawer_handle, R.string.prefs_summary_drawer_handle);
		summaryKeys.put(R.string.prefs_key_icon_labels, R.string.prefs_summary_icon_labels);
		summaryKeys.put(R.string.prefs_key_icache, R.string.prefs_summary_icache);
		summaryKeys.put(R.string.prefs_key_high_thumbs, R.string.prefs_summary_high_thumbs);
		summaryKeys.put(R.string.prefs_key_sdroot, R.string.prefs_summary_sdroot);
		summaryKeys.put(R.string.prefs_key_search_root, R.string.prefs_summary_search_root);
		summaryKeys.put(R.string.prefs_key_autoseek, R.string.prefs_summary_autoseek);
	}

	/**
	 * Change flags are set during onPreferenceChange or onPreferenceTreeClick. They stay set, even
	 * if the user later changes a value back, until resetFlags clears them all. As statics they
	 * are shared by every instance of this activity.
	 */
	public static boolean hiddenChanged = false;
	public static boolean columnsChanged = false;
	public static boolean listNeedsRefresh = false;
	public static boolean restartRequired = false;
	public static boolean highThumbsChanged = false;
	public static boolean dirInfoChanged = false;
	public static boolean listingChanged = false;
	public static boolean skinChanged = false;

	public static void resetFlags()
	{
		hiddenChanged = false;
		columnsChanged = false;
		listNeedsRefresh = false;
		restartRequired = false;
		highThumbsChanged = false;
		dirInfoChanged = false;
		listingChanged = false;
		skinChanged = false;
	}

	/**
	 * Treats the stored list value as a decimal position in the names array, so index "2" shows
	 * names[2]. A non-integer value throws NumberFormatException and a position outside the array
	 * throws ArrayIndexOutOfBoundsException, so the entry values of these lists must be 0-based
	 * positions.
	 */
	public static void setSummaryFromIndex(Resources resources, Preference pref, String index, int names)
	{
		int i = new Integer(index);
		pref.setSummary(resources.getStringArray(names)[i]);
	}

	// find value in value array
	// set summary from names array at this index
	public static void setSummaryFromValues(Resources resources, Preference pref, String value, int names, int values)
	{
		// Searches linearly for the value, then takes the name at the same position. If values
		// were {"5","10"} and names {"Short","Long"}, value "10" would show "Long". With no match
		// the summary is left as it was.
		String[] valuesArray = resources.getStringArray(values);
		String[] namesArray = resources.getStringArray(names);

		for (int i=0; i<valuesArray.length; i++)
			if (valuesArray[i].equals(value))
			{
				pref.setSummary(namesArray[i]);
				break;
			}
	}

	/**
	 * Resolves each summaryKeys key ID to its string and compares it with the preference key; the
	 * first match wins and ends the loop. Used both for initial summaries in onCreate and on each
	 * toggle.
	 */
	public static void setBooleanSummary(Resources resources, Preference pref, boolean isChecked)
	{
		String summary = null;
		String key = pref.getKey();

		for (Iterator i = summaryKeys.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry m = (Map.Entry) i.next();

			if (resources.getString((Integer)m.getKey()).equals(key))
			{
				summary = resources.getString((Integer) m.getValue()) + ".";
				break;
			}
		}

		// Keys with no fixed summary fall back to the localised yes or no word for the checked
		// state.
		if (summary == null)
			summary = isChecked ? resources.getString(R.string.word_yes) : resources.getString(R.string.word_no);

		pref.setSummary(summary);
	}

	private Resources resources;

	/**
	 * Element i holds the preference found for key i in onCreate, and onPreferenceChange compares
	 * against these objects. editTextPrefs is sized by actionKeys, so it holds only the action
	 * text fields and not the maximum image size.
	 */
	private CheckBoxPreference[] checkBoxPrefs = new CheckBoxPreference[checkBoxKeys.length];
	private EditTextPreference[] editTextPrefs = new EditTextPreference[actionKeys.length];
	private ListPreference[] listPrefs = new ListPreference[listPreferenceKeys.length];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before the findPreference loops, which need the inflated hierarchy; each key
		// must name a preference of the cast type, or onCreate fails.
		addPreferencesFromResource(R.xml.preferences);

		resources = getResources();

		for (int i=0; i < checkBoxKeys.length; i++)
		{
			String key = getString(checkBoxKeys[i]);
			checkBoxPrefs[i] = (CheckBoxPreference)findPreference(key);
			checkBoxPrefs[i].setOnPreferenceChangeListener(this);
			checkBoxPrefs[i].setPersistent(true);
			// For keys absent from summaryKeys, the current checked state decides between yes and
			// no.
			setBooleanSummary(resources, checkBoxPrefs[i], checkBoxPrefs[i].isChecked());
		}

		for (int i=0; i<listPreferenceKeys.length; i++)
		{
			String key = getString(listPreferenceKeys[i]);
			listPrefs[i] = (ListPreference)findPreference(key);
			listPrefs[i].setOnPreferenceChangeListener(this);
			listPrefs[i].setPersistent(true);
			// getEntry is the label of the stored value, which matches what onPreferenceChange
			// later shows through the name arrays.
			listPrefs[i].setSummary(listPrefs[i].getEntry());
		}

		for (int i=0; i<actionKeys.length; i++)
		{
			String key = getString(actionKeys[i]);
			editTextPrefs[i] = (EditTextPreference)findPreference(key);
			editTextPrefs[i].setOnPreferenceChangeListener(this);
			editTextPrefs[i].setPersistent(true);
			editTextPrefs[i].setSummary(editTextPrefs[i].getText());
		}

		// The maximum image size preference is not cached in an array; its change is recognised
		// later by key string.
		for (int i=0; i<maxImageSizeKeys.length; i++)
		{
			EditTextPreference pref = (EditTextPreference)findPreference(getString(maxImageSizeKeys[i]));
			pref.setPersistent(true);
			pref.setOnPreferenceChangeListener(this);
			pref.setSummary(pref.getText());
		}
	}

	/**
	 * Tries each preference group in turn, and the handled flag keeps later groups from processing
	 * a preference already dealt with. newValue is a Boolean for check boxes and a String for the
	 * rest. Returns false only when the maximum image size is not a number, which keeps the stored
	 * value and summary as they were; every other change is accepted.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue)
	{
		String key = pref.getKey();

		boolean handled = false;

		// boolean prefs
		for (int i=0; i< checkBoxKeys.length; i++)
			if (pref.equals(checkBoxPrefs[i]))
			{
				setBooleanSummary(resources, pref, (Boolean)newValue);

				handled = true;

				// Only some keys have side effects. For example, toggling prefs_key_high_thumbs
				// sets both highThumbsChanged and restartRequired, while toggling
				// prefs_key_show_zip only updates its summary.
				if (getString(R.string.prefs_key_hidden).equals(key))
					hiddenChanged = true;
				else if (getString(R.string.prefs_key_high_thumbs).equals(key))
				{
					highThumbsChanged = true;
					restartRequired = true;
				}
				else if (getString(R.string.prefs_key_wintitle).equals(key) || getString(R.string.prefs_key_sbar).equals(key))
					restartRequired = true;
				else if (getString(R.string.prefs_key_dirinfo).equals(key))
					dirInfoChanged = true;
				else if (getString(R.string.prefs_key_filesize).equals(key) ||
					getString(R.string.prefs_key_show_icons).equals(key) ||
					getString(R.string.prefs_key_filename).equals(key) ||
					getString(R.string.prefs_key_extension).equals(key) ||
					getString(R.string.prefs_key_subdir_sizes).equals(key)   )
					listNeedsRefresh = true;
				else if (getString(R.string.prefs_key_thumb_scroll).equals(key) || getString(R.string.prefs_key_autoseek).equals(key) )
					listingChanged = true;
			}

		// string actions prefs
		if (!handled)
			for (int i=0; i<actionKeys.length; i++)
				if (pref.equals(editTextPrefs[i]))
				{
					handled = true;

					pref.setSummary((String)newValue);

					break;
				}

		if (!handled)
			for (int i=0; i<maxImageSizeKeys.length; i++)
				if (key.equals(getString(maxImageSizeKeys[i])) )
				{
					// new Long only parses; the framework stores the value after true is returned.
					// Input such as "abc" or an empty string fails to parse, shows an error and
					// returns false.
					if (key.equals(getString(R.string.prefs_key_max_image_size)))
						try
						{
							// validate number
							new Long((String)newValue);
							listNeedsRefresh = true;
						}
						catch (Exception e)
						{
							FilerUtils.showError(this, R.string.err_number_format);
							return false;
						}

					pref.setSummary((String)newValue);
					handled = true;
					break;
				}

		// single select list
		if (!handled)
			for (int i=0; i<listPreferenceKeys.length; i++)
				if (pref.equals(listPrefs[i]))
				{
					// Long-press and tap lists map their index values to names, and sort,
					// directory position and ellipse also set flags. Any other list, such as text
					// size or the column counts, shows the raw stored value as its summary.
					if (getString(R.string.prefs_key_longback).equals(key) ||
					    getString(R.string.prefs_key_longcall).equals(key) ||
					    getString(R.string.prefs_key_longsearch).equals(key) ||
					    getString(R.string.prefs_key_longcamera).equals(key) )
						setSummaryFromIndex(resources, pref, (String)newValue, R.array.longpress_names);

					else if (getString(R.string.prefs_key_singletap).equals(key) ||
					         getString(R.string.prefs_key_longtap).equals(key) ||
					         getString(R.string.prefs_key_doubletap).equals(key) )
						setSummaryFromIndex(resources, pref, (String)newValue, R.array.tap_names);

					else if (getString(R.string.prefs_key_sort).equals(key))
					{
						setSummaryFromIndex(resources, pref, (String)newValue, R.array.sort_names);
						listingChanged = true;
					}
					else if (getString(R.string.prefs_key_dirpos).equals(key))
					{
						setSummaryFromIndex(resources, pref, (String)newValue, R.array.dirpos_names);
						listingChanged = true;
					}
					else if (getString(R.string.prefs_key_ellipse).equals(key))
					{
						setSummaryFromIndex(resources, pref, (String)newValue, R.array.ellipse_names);
						listNeedsRefresh = true;
					}
					else
						pref.setSummary((String)newValue);

					// Runs after the summary chain, so the column and text-size keys get both the
					// raw-value summary above and their flag.
					if (getString(R.string.prefs_key_pcolumns).equals(key) || getString(R.string.prefs_key_lcolumns).equals(key) )
						columnsChanged = true;

					else if (getString(R.string.prefs_key_textsize).equals(key) )
						listNeedsRefresh = true;

					handled = true;
					break;
				}

		// Returning true lets the framework persist newValue, including for a preference that none
		// of the groups recognised.
		return true;
	}

	/**
	 * Detects entry into the skin sub-screen by comparing titles, not keys, so the screen's title
	 * must equal R.string.prefs_screen_skin_title. The flags are set on the click, before any skin
	 * value changes. Returning false leaves normal handling, such as opening the sub-screen, to
	 * the framework.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (preference != null)
			if (preference.getTitle().toString().equals(getString(R.string.prefs_screen_skin_title)))
			{
				skinChanged = true;
				listNeedsRefresh = true;
			}

		return false;
	}

}
