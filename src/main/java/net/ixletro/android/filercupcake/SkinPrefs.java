/*
 * Lets the user pick three background colours and an icon set, stores them in the default
 * SharedPreferences and shows a live sample of each. onCreate reads prefs, binds the sample views,
 * hides rows that do not apply to the launching action, and paints the samples from stored values
 * or string-resource defaults. Clicking a colour sample opens a managed colour-picker dialog, and
 * its id tells onColorSelected which key to write. Clicking the icon sample lists the bundled set
 * plus each subdirectory of the external icon root. loadIcon is static and public, so it can load
 * an icon from the chosen set without an instance, falling back to the bundled drawable.
 */
package net.ixletro.android.filercupcake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinPrefs extends Activity implements View.OnClickListener, ColorSelectedListener
{

	// //////////////////////////////////////////////////
	// static reference data
	// //////////////////////////////////////////////////

	private static final int[] iconDrawableIds = {
		R.drawable.tool_search_toggle,
	};

	/**
	 * Maps a drawable resource ID to the file name expected inside an icon-set directory; loadIcon
	 * can only substitute drawables listed here. Only the first entry is previewed, because
	 * iconDrawableIds holds just that one ID.
	 */
	@SuppressWarnings("unchecked")
	private static Map iconFileNames = new HashMap();

	static
	{
		iconFileNames.put(R.drawable.tool_search_toggle, "arrow-styled-right.png");
		iconFileNames.put(R.drawable.tool_boolean_and, "icon_002.png");
		iconFileNames.put(R.drawable.tool_boolean_or, "letter-ii.png");
		iconFileNames.put(R.drawable.tool_delete_dirprefs, "x-solid.png");
		iconFileNames.put(R.drawable.tool_columns_minus, "magnify-zoom-out.png");
		iconFileNames.put(R.drawable.tool_columns_plus, "magnify-zoom.png");
		iconFileNames.put(R.drawable.tool_filesize_toggle, "number-sign.png");
		iconFileNames.put(R.drawable.tool_filename_toggle, "letter-nn.png");
		iconFileNames.put(R.drawable.tool_extension_toggle, "a-media29-record.png");
		iconFileNames.put(R.drawable.tool_icons_toggle, "picture-frame1-sc52.png");
		iconFileNames.put(R.drawable.tool_match_condition_contains, "last-arrow-down.png");
		iconFileNames.put(R.drawable.tool_match_condition_ends, "last-arrow-right.png");
		iconFileNames.put(R.drawable.tool_match_condition_starts, "last-arrow-left.png");
		iconFileNames.put(R.drawable.tool_text_keyboard, "computer-keyboard.png");
		iconFileNames.put(R.drawable.tool_sbar, "a-media292-minus3.png");
		iconFileNames.put(R.drawable.tool_start_search, "magnifying-glass-ps.png");
	}

	/**
	 * Icon sets are the subdirectories of this path on external storage; it is built once, when
	 * the class loads.
	 */
	private static String iconRootPath = Environment.getExternalStorageDirectory()
			+ File.separator + "Tasker" + File.separator + ".icn";

	// //////////////////////////////////////////////////
	// instance fields for page elements
	// //////////////////////////////////////////////////

	private LinearLayout textviewBackColourLayout, backColourLayout, cellBackColourLayout;
	private View sampleCellBackColour, sampleBackColour, sampleTextviewBackColour;

	/**
	 * Sized from iconDrawableIds, so it has one slot, which initViews fills at index 0.
	 */
	private ImageView[] sampleIcons = new ImageView[iconDrawableIds.length];

	private Button defaultsButton;

	// //////////////////////////////////////////////////
	// general instance data
	// //////////////////////////////////////////////////

	private SharedPreferences prefs;

	// //////////////////////////////////////////////////
	// generic static
	// //////////////////////////////////////////////////

	public static Drawable loadIcon(Resources resources, String iconSetName,
			String defaultIconSetName, int drawableResID)
	{
		// Looks first for a file in the named set's directory, then falls back to the bundled
		// resource. A missing directory, an unmapped ID or an unreadable file is logged and falls
		// through to resources.getDrawable. Passing the default set name skips file access
		// entirely.
		Drawable drawable = null;

		if (!iconSetName.equals(defaultIconSetName))
		{ // not default, look for it
			File iconDir = new File(iconRootPath, iconSetName);
			if (iconDir.isDirectory())
			{
				String drawableFileName = (String) iconFileNames.get(drawableResID);

				if (drawableFileName == null)
					Log.e("SkinPrefs", "no icon filename for ID "
							+ drawableResID);
				else
				{
					File drawableFile = new File(iconDir, drawableFileName);
					drawable = Drawable.createFromPath(drawableFile.toString());

					if (drawable == null)
						Log.e("SkinPrefs", "failed to load " + drawableFile);
				}

			}
			else
				Log.e("SkinPrefs",	"icon dir doesn't exist or isn't a directory");
		}

		if (drawable == null)
			drawable = resources.getDrawable(drawableResID);

		return drawable;
	}

	// //////////////////////////////////////////////////
	// prefs
	// //////////////////////////////////////////////////

	void putStringPref(int keyID, String value)
	{
		// commit writes synchronously, so a read through prefs right after sees the new value, as
		// refreshSamples in resetDefaults relies on.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getString(keyID), value);
		editor.commit();
	}

	// //////////////////////////////////////////////////
	// instance
	// //////////////////////////////////////////////////
	
	private void setLayoutForAction(String action)
	{
		// Starts hidden: the text-skin action keeps the back and cell rows hidden, and any other
		// action shows all three rows. The textview background row is shown for every action.
		int visibleBackground = View.GONE;

		if (!action.equals("net.ixletro.android.TEXT_SKIN_PREFS")) // text skin only shows the textview background
			visibleBackground = View.VISIBLE;

		textviewBackColourLayout.setVisibility(View.VISIBLE);
		backColourLayout.setVisibility(visibleBackground);
		cellBackColourLayout.setVisibility(visibleBackground);
	}

	/**
	 * Builds the dialog items: the default set name first, then each subdirectory name under
	 * iconRootPath in whatever order listFiles returns them. A missing root or a null listing
	 * leaves only the default, which triggers the warning; the list is still returned so the
	 * dialog can offer the default.
	 */
	private String[] listIconSets()
	{
		List l = new ArrayList();

		// good first option is the default, supplied by this app
		l.add(getString(R.string.prefs_default_skin_icon_set));

		File rootDir = new File(iconRootPath);
		if (rootDir.exists())
		{
			File[] files = rootDir.listFiles();
			if (files != null)
				for (int i = 0; i < files.length; i++)
				{
					File f = files[i];
					if (f.isDirectory())
						l.add(f.getName());
				}
		}

		if (l.size() == 1)
			FilerUtils.showWarning(this, R.string.warn_no_tasker_icons_available);

		String[] array = new String[l.size()];

		for (int i = 0; i < l.size(); i++)
			array[i] = (String) l.get(i);

		return array;
	}

	/**
	 * Writes the defaults for all four skin values, parsing the colour defaults with new Integer,
	 * so those resources must hold decimal integers or a NumberFormatException is thrown. Then
	 * repaints the samples from the values just committed.
	 */
	private void resetDefaults()
	{
		putIntPref(R.string.prefs_key_skin_textview_back_colour, new Integer(
				getString(R.string.prefs_default_skin_textview_back_colour)));
		putIntPref(R.string.prefs_key_skin_cell_back_colour, new Integer(
				getString(R.string.prefs_default_skin_cell_back_colour)));
		putIntPref(R.string.prefs_key_skin_back_colour, new Integer(
				getString(R.string.prefs_default_skin_back_colour)));
		putStringPref(R.string.prefs_key_skin_icon_set,
				getString(R.string.prefs_default_skin_icon_set));
		refreshSamples();
	}

	private void putIntPref(int keyID, int value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getString(keyID), value);
		editor.commit();
	}

	/**
	 * Paints every sample from the stored values; since loadIcon falls back, an unknown or missing
	 * set shows the bundled icon. Called at start-up and after a reset, while colour picks update
	 * their own sample directly.
	 */
	final void refreshSamples()
	{
		// icons
		String iconSetName = getIconSet();
		String defaultIconSetName = getString(R.string.prefs_default_skin_icon_set);
		Resources resources = getResources();
		for (int i = 0; i < iconDrawableIds.length; i++)
			FilerUtils.setBackgroundDrawableSafe(sampleIcons[i],
					loadIcon(resources, iconSetName, defaultIconSetName, iconDrawableIds[i]));

		// colours
		sampleCellBackColour.setBackgroundColor(getCellBackColour());
		sampleBackColour.setBackgroundColor(getBackColour());
		sampleTextviewBackColour.setBackgroundColor(getTextviewBackColour());
	}

	// //////////////////////////////////////////////////
	// values and defaults
	// //////////////////////////////////////////////////

	private String getIconSet()
	{
		// Falls back to the default set name when nothing is stored.
		return prefs.getString(getString(R.string.prefs_key_skin_icon_set),
		                       getString(R.string.prefs_default_skin_icon_set));
	}
	
	/**
	 * Each colour getter parses its default string on every call; a stored int, once present,
	 * wins.
	 */
	private int getCellBackColour()
	{
		return prefs.getInt(getString(R.string.prefs_key_skin_cell_back_colour),
		                    new Integer(getString(R.string.prefs_default_skin_cell_back_colour)));
	}

	private int getBackColour()
	{
		return prefs.getInt(getString(R.string.prefs_key_skin_back_colour),
		                    new Integer(getString(R.string.prefs_default_skin_back_colour)));
	}

	private int getTextviewBackColour()
	{
		return prefs.getInt(getString(R.string.prefs_key_skin_textview_back_colour),
		                    new Integer(getString(R.string.prefs_default_skin_textview_back_colour)));
	}

	// //////////////////////////////////////////////////
	// startup
	// //////////////////////////////////////////////////

	private void initViews()
	{
		// Must run before setLayoutForAction and refreshSamples, which use the fields assigned
		// here. Every view registers this activity, and onClick tells them apart by view ID.
		setContentView(R.layout.skin_prefs);

		// cache layouts for easy access
		textviewBackColourLayout = (LinearLayout) findViewById(R.id.textview_back_colour_layout);
		backColourLayout = (LinearLayout) findViewById(R.id.back_colour_layout);
		cellBackColourLayout = (LinearLayout) findViewById(R.id.cell_back_colour_layout);

		// icons
		sampleIcons[0] = ((ImageView) findViewById(R.id.sample_icon_one));
		sampleIcons[0].setOnClickListener(this);

		// colours
		sampleCellBackColour = findViewById(R.id.sample_cell_back_colour);
		sampleCellBackColour.setOnClickListener(this);

		sampleBackColour = findViewById(R.id.sample_back_colour);
		sampleBackColour.setOnClickListener(this);

		sampleTextviewBackColour = findViewById(R.id.sample_textview_back_colour);
		sampleTextviewBackColour.setOnClickListener(this);

		// defaults
		defaultsButton = (Button) findViewById(R.id.button_defaults);
		defaultsButton.setOnClickListener(this);
	}

	/** impl Colour picker callback */
	@Override
	public void onColorSelected(int dialogId, int color)
	{
		// The dialog id passed to showPicker in onPrepareDialog comes back here and selects which
		// sample and key to update; an unknown id changes nothing. Each pick is committed at once.
		if (dialogId == DIALOG_COLOR_PICKER_CELLBACK)
		{
			sampleCellBackColour.setBackgroundColor(color);
			putIntPref(R.string.prefs_key_skin_cell_back_colour, color);
		}
		else if (dialogId == DIALOG_COLOR_PICKER_BACK)
		{
			sampleBackColour.setBackgroundColor(color);
			putIntPref(R.string.prefs_key_skin_back_colour, color);
		}
		else if (dialogId == DIALOG_COLOR_PICKER_TEXTVIEWBACK)
		{
			sampleTextviewBackColour.setBackgroundColor(color);
			putIntPref(R.string.prefs_key_skin_textview_back_colour, color);
		}
	}

	/** impl OnClickListener for view clicks */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		// Opens the icon-set list only when Intents.taskerAvailable is true. When only
		// Intents.taskerInstalled is true a message is shown instead, and otherwise the
		// DIALOG_NO_TASKER dialog opens.
		if (id == R.id.sample_icon_one)
		{
			if (Intents.taskerAvailable(this))
				showDialog(DIALOG_ICON_SET);
			else if (Intents.taskerInstalled(this))
				FilerUtils.showMessage(this, R.string.message_need_enable_tasker);
			else
				showDialog(DIALOG_NO_TASKER);
		}
		else if (id == R.id.sample_back_colour)
			showDialog(DIALOG_COLOR_PICKER_BACK);
		else if (id == R.id.sample_textview_back_colour)
			showDialog(DIALOG_COLOR_PICKER_TEXTVIEWBACK);
		else if (id == R.id.sample_cell_back_colour)
			showDialog(DIALOG_COLOR_PICKER_CELLBACK);
		else if (id == R.id.button_defaults)
			resetDefaults();
	}

	// inherited Activity lifetime methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the getters in refreshSamples need prefs, and initViews assigns the
		// layout and sample fields that the next two calls use.
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		initViews();

		setLayoutForAction(getIntent().getAction());

		refreshSamples();
	}

	// //////////////////////////////////////////////////
	// dialogs
	// //////////////////////////////////////////////////

	private static final int DIALOG_ICON_SET = 4;
	private static final int DIALOG_NO_TASKER = 5;
	static final int DIALOG_ABOUT = 6;
	/**
	 * Colour-picker ids 1 to 3 also come back to onColorSelected as the picker tag, so they must
	 * stay distinct from ids 4 to 6.
	 */
	private static final int DIALOG_COLOR_PICKER_CELLBACK = 1;
	private static final int DIALOG_COLOR_PICKER_BACK = 2;
	private static final int DIALOG_COLOR_PICKER_TEXTVIEWBACK = 3;


	/**
	 * For dialogs opened through showDialog, Android calls this once per id and reuses the result,
	 * so per-showing setup belongs in onPrepareDialog. The icon-set list is therefore built only
	 * when that dialog is first created. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		AlertDialog.Builder builder;

		switch (id)
		{

			case DIALOG_COLOR_PICKER_CELLBACK:
			case DIALOG_COLOR_PICKER_BACK:
			case DIALOG_COLOR_PICKER_TEXTVIEWBACK:
				// Each picker id gets its own ColorPickerDialog instance, which onPrepareDialog
				// sets up for its colour.
				dialog = new ColorPickerDialog(this, this);
				break;

			case DIALOG_ICON_SET: {
					final String[] values = listIconSets();

					builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.icon_set_title);

					// The listener receives the same array that setItems shows as items.
					DialogInterface.OnClickListener listener = new IconSetClickListener(this, values);
					builder.setItems(values, listener);
					dialog = builder.create();
				}
				break;

			case DIALOG_NO_TASKER:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_need_tasker_title);
				builder.setMessage(R.string.dialog_need_tasker_message);
				builder.setPositiveButton(R.string.word_ok, null);
				builder.setNeutralButton(R.string.word_about,
					new ShowDialogListener(this));
				builder.setNegativeButton(R.string.message_install_now,
					new StartActivityListener(this));
				dialog = builder.create();
				break;

			case DIALOG_ABOUT:
				dialog = new HtmlDialog(this);
				break;

			default:
				break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing, so each picker opens with its title and currently stored colour.
	 * The icon-set and DIALOG_NO_TASKER dialogs need no preparation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_COLOR_PICKER_CELLBACK:
				((ColorPickerDialog) dialog).showPicker(getString(R.string.prefs_name_skin_cell_back_colour), DIALOG_COLOR_PICKER_CELLBACK, getCellBackColour());
				break;

			case DIALOG_COLOR_PICKER_BACK:
				((ColorPickerDialog) dialog).showPicker(getString(R.string.prefs_name_skin_back_colour), DIALOG_COLOR_PICKER_BACK, getBackColour());
				break;

			case DIALOG_COLOR_PICKER_TEXTVIEWBACK:
				((ColorPickerDialog) dialog).showPicker(getString(R.string.prefs_name_skin_textview_back_colour), DIALOG_COLOR_PICKER_TEXTVIEWBACK, getTextviewBackColour());
				break;

			// The about dialog loads its page again on each showing.
			case DIALOG_ABOUT:
				((HtmlDialog)dialog).showPage(R.string.asset_file_about_tasker);
				break;

			default:
			break;
		}
	}
}
