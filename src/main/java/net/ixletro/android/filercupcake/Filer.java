/*
 * An Android activity that browses the file system and the insides of zip files in a grid,
 * searches file names, and shows image and text files in place. Directory listing, name search,
 * directory size totals and thumbnails each run on their own worker thread, guarded by a matching
 * lock object, and report back through Handler objects built here. Per-folder view settings,
 * per-file text settings and folder passcodes live in three SharedPreferences stores keyed by path
 * string, layered over the default preferences. The uiFlags bits and viewMode hold screen state,
 * which saveState, restoreState and restartWithState carry across restarts. File actions picked
 * from a dialog either run directly or go out as Intents broadcasts, with a receiver registered
 * for each acknowledgement.
 */
package net.ixletro.android.filercupcake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The activity is its own listener for dialog cancel and dismiss, view clicks and long clicks,
 * scrolling, item taps and drawer open and close, so onClick and onItemClick dispatch on view id
 * or adapter rather than on listener objects.
 */
public class Filer extends Activity
	implements DialogInterface.OnCancelListener,
	DialogInterface.OnDismissListener,
	View.OnClickListener,
	View.OnLongClickListener,
	AbsListView.OnScrollListener,
	AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener,
	SlidingDrawer.OnDrawerCloseListener,
	SlidingDrawer.OnDrawerOpenListener {

	/**
	 * Choice labels for dialog 14; the five-entry array below adds Default and backs dialog 13, so
	 * the chosen index reaches MimeTypeClickListener or FilterSelectListener.
	 */
	static final CharSequence[] AUDIO_IMAGE_VIDEO_TEXT_LABELS         = {"Audio", "Image", "Video", "Text",  };
	static final CharSequence[] AUDIO_IMAGE_VIDEO_TEXT_DEFAULT_LABELS = {"Audio", "Image", "Video", "Text", "Default" };

	/**
	 * Label views shown or hidden as a group by updateIconLabelVisibility while a text file is
	 * open; iconLabelIds is the list-mode counterpart.
	 */
	private static int[] textIconLabelIds = 
	{
	    R.id.icon_label_text_autokeys_toggle,
	    R.id.icon_label_text_zoom_in,
	    R.id.icon_label_text_zoom_out,
	    R.id.icon_label_text_delete_dirprefs
	};

	/**
	 * Ordered name, size, extension to match the three sort groups in updateSortIndicators: sort
	 * types 0 and 1, 2 and 3, and all others.
	 */
	private static final int[] sortLabelIds =
	{
	    R.id.icon_label_name_toggle,
	    R.id.icon_label_size_toggle,
	    R.id.icon_label_ext_toggle,
	};

	private static int[] iconLabelIds = 
	{
	    R.id.icon_label_icon_toggle,
	    R.id.icon_label_name_toggle,
	    R.id.icon_label_size_toggle,
	    R.id.icon_label_ext_toggle,
	    R.id.icon_label_zoom_in,
	    R.id.icon_label_zoom_out,
	    R.id.icon_label_delete_dirprefs,
	    R.id.icon_label_sbar_toggle,
	    R.id.icon_label_search,
	    R.id.icon_label_search_boolean,
	    R.id.icon_label_search_match_type_one,
	    R.id.icon_label_search_match_type_two,
	    R.id.icon_label_search_toggle,
	    R.id.icon_label_browse_toggle
	};

	/**
	 * Text-mode tool button id to the drawable it shows; applySkinIcons loads each drawable
	 * through the chosen icon set.
	 */
	private static Map textToolIcons = new HashMap();
	static
	{
	    textToolIcons.put(R.id.text_autokeys_toggle,   R.drawable.tool_text_keyboard);
	    textToolIcons.put(R.id.text_zoom_in,           R.drawable.tool_columns_minus);
	    textToolIcons.put(R.id.text_zoom_out,          R.drawable.tool_columns_plus);
	    textToolIcons.put(R.id.text_delete_dirprefs,   R.drawable.tool_delete_dirprefs);
	}

	/**
	 * Browse and search tool button id to drawable, loaded the same way by applySkinIcons.
	 */
	private static Map toolIcons = new HashMap();
	static
	{
	    toolIcons.put(R.id.icons_toggle,              R.drawable.tool_icons_toggle);
	    toolIcons.put(R.id.filename_toggle,           R.drawable.tool_filename_toggle);
	    toolIcons.put(R.id.filesize_toggle,           R.drawable.tool_filesize_toggle);
	    toolIcons.put(R.id.extension_toggle,          R.drawable.tool_extension_toggle);
	    toolIcons.put(R.id.columns_minus,             R.drawable.tool_columns_minus);
	    toolIcons.put(R.id.columns_plus,              R.drawable.tool_columns_plus);
	    toolIcons.put(R.id.delete_dirprefs,           R.drawable.tool_delete_dirprefs);
	    toolIcons.put(R.id.sbar_toggle,               R.drawable.tool_sbar);
	    toolIcons.put(R.id.search,                    R.drawable.tool_start_search);
	    toolIcons.put(R.id.search_toggle,             R.drawable.tool_search_toggle);
	    toolIcons.put(R.id.browse_toggle,             R.drawable.tool_search_toggle);
	}

	/**
	 * Indexed by matchTypes[k]; indices 0, 1 and 2 are the cases buildSearchPatterns turns into an
	 * unanchored, a ^-anchored and a $-anchored pattern.
	 */
	private static final int[] matchConditionIcons = new int[]
	{
	    R.drawable.tool_match_condition_contains,
	    R.drawable.tool_match_condition_starts,
	    R.drawable.tool_match_condition_ends
	};

	/**
	 * Indexed by searchBooleanMode, which toggleSearchBoolean cycles through 0, 1 and 2.
	 */
	private static final int[] booleanIcons = new int[]
	{
	    R.drawable.tool_boolean_or,
	    R.drawable.tool_boolean_and,
	    R.drawable.tool_boolean_and
	};

	/**
	 * Keys are the action strings buildMenuActions offers and applyAction compares against; the
	 * map is handed to ActionDialog in onCreateDialog.
	 */
	private static Map actionIcons = new HashMap();
	static
	{
	    actionIcons.put("default",                R.drawable.icon_tasker);

	    actionIcons.put("Rename",                 R.drawable.icon_open);
	    actionIcons.put("Share",                  android.R.drawable.ic_menu_share);
	    actionIcons.put("Open As",                android.R.drawable.ic_menu_set_as);

	    actionIcons.put("Select",                 R.drawable.icon_select);
	    actionIcons.put("Deselect",               R.drawable.icon_deselect);

	    actionIcons.put("Encrypt",                R.drawable.icon_file_locked);
	    actionIcons.put("Encrypt Contents",       R.drawable.icon_file_locked);
	    actionIcons.put("Decrypt",                R.drawable.icon_key);
	    actionIcons.put("Decrypt Contents",       R.drawable.icon_key);

	    actionIcons.put("Hide",                   R.drawable.icon_hide);
	    actionIcons.put("Zip",                    R.drawable.icon_zip);
	    actionIcons.put("UnZip",                  R.drawable.icon_zip);

	    actionIcons.put("Delete",                 R.drawable.icon_delete);

	    actionIcons.put("Lock",                   R.drawable.icon_folder_locked);
	    actionIcons.put("Unlock",                 R.drawable.icon_folder_locked);

	    actionIcons.put("Set As Wallpaper",       R.drawable.icon_wallpaper);

	    actionIcons.put("UnHide",                 R.drawable.icon_hide);

	    actionIcons.put("Sample",                 R.drawable.icon_sound);
	}

	// actions that may be applied to entries inside a zip file
	private static final Set zipAllowedActions = new HashSet();
	/**
	 * applyAction rejects every action not in this set for a file that sits inside a zip, with an
	 * error naming the file.
	 */
	static
	{
	    zipAllowedActions.add("Lock");
	    zipAllowedActions.add("Unlock");
	    zipAllowedActions.add("Share");
	    zipAllowedActions.add("Set As Wallpaper");
	    zipAllowedActions.add("Open As");
	    zipAllowedActions.add("Select");
	    zipAllowedActions.add("Deselect");
	}

	// GUI
	private int searchBooleanMode;
	/**
	 * Adapter view and position of the last tap, kept so a delayed single tap or a passcode-gated
	 * tap can be replayed through handleTap.
	 */
	AdapterView tapView;
	int searchCount;
	/**
	 * tapHandler and keyHandler carry only message 1, the pending single-tap timer and the
	 * long-press timer; both are built on first use if onCreate did not.
	 */
	private Handler dirLoaderHandler;
	private Handler listRefreshHandler;
	private Handler tapHandler;
	private Handler keyHandler;
	/**
	 * browseAdapter backs fileGrid and searchAdapter backs searchList; getActiveList picks the
	 * matching data list by viewMode.
	 */
	FileListAdapter browseAdapter;
	FileListAdapter searchAdapter;
	ListView searchList;
	GridView fileGrid;
	private ImageView imageView;
	private EditText textEditor;
	private TextView dirSizeLabel;
	private TextView fileCountLabel;
	private TextView dirCountLabel;
	private TextView textSizeLabel;
	private LinearLayout dirInfoLayout;
	private LinearLayout searchInfoLayout;
	private LinearLayout textInfoLayout;
	private TextView searchCountLabel;
	LayoutInflater layoutInflater;

	// prefs
	SharedPreferences defaultPrefs;
	/**
	 * Path string to passcode; a path being present at all is what isLocked tests.
	 */
	private SharedPreferences lockPrefs;
	/**
	 * Path string to a serialized DirectoryPrefs; getDirFlagPrefs searches the current folder and
	 * its ancestors for the nearest one holding a given setting.
	 */
	private SharedPreferences dirPrefs;
	/**
	 * Path string to a serialized FilePrefs with per-file text view settings such as autokeys and
	 * text size.
	 */
	private SharedPreferences filePrefs;

	private Handler seekHandler;
	private Handler searchHandler;
	private Handler slideshowHandler;
	private TextView searchBooleanLabel;
	private ImageView searchBooleanIcon;
	private TextView textAutokeysLabel;
	private TextView hintLabel;
	private Resources appResources;
	private LinearLayout searchModeContent;
	private LinearLayout browseModeContent;
	private LinearLayout textModeContent;
	private SlidingDrawer drawer;
	private ProgressBar progressBar;
	private ImageView drawerHandle;

	// misc
	public String appDataDir;
	int firstVisible;
	int visibleCount;
	int lastMenuItem;
	/**
	 * The image or text file being shown; null means the file list is on screen, and isImageFile
	 * and isTextFile both test it.
	 */
	ArchiveFile viewFile; 
	Map  drawableCache = new HashMap();
	/**
	 * Resource ids preloaded into drawableCache by loadDrawableCache, keyed by the same id.
	 */
	private int[] nameBackgrounds = new int[]
	{
	    R.drawable.background_name_hidden,
	    R.drawable.background_name_normal,
	    R.drawable.background_name_selected,
	    R.drawable.background_name_dir_no_icons,
	    R.drawable.background_size_file
	};
	/**
	 * Id of the dialog last requested through showDialogId, or -1; onCreateDialog and
	 * onPrepareDialog act only while it is set, and dismissDialog removes that dialog so the next
	 * show rebuilds it.
	 */
	private int pendingDialog = -1;
	ArchiveFile renameTarget = null;
	/**
	 * 0 shows the directory grid and 1 the search results; toggleMode flips it and getActiveList
	 * follows it.
	 */
	int viewMode = 0;
	/**
	 * Bits read by isUiFlagSet: 1 select mode, 2 drawer open, 4 opened from a URI to view one
	 * non-zip file, 16 set once a listing is applied and cleared while one runs, 64 thumb-scroll
	 * width state, 128 status bar shown at creation, 256 last dialog cancelled; 8 and 32 bracket
	 * text loads and saves.
	 */
	private int uiFlags = 0;
	/**
	 * Passcodes typed this session; isEnteredCode treats any path whose code is in this list as
	 * unlocked. onStop clears it through unregisterScreenOffReceiver.
	 */
	private ArrayList enteredCodes = new ArrayList();
	HashSet<ArchiveFile> selection = new HashSet<ArchiveFile>();
	/**
	 * Optional file name pattern from the launch bundle, handed to DirectoryLoader; restoreState
	 * drops it when FilerUtils.isValidPattern rejects it.
	 */
	private String fileMatch = null;
	/**
	 * Folder being browsed; may be a zip file opened as a folder, in which case it carries the
	 * ZipFile set by openZip.
	 */
	ArchiveFile currentDir = null;
	/**
	 * Match type per keyword field, 0 to 2, advanced by cycleMatchType.
	 */
	private int[] matchTypes = new int[2];
	/**
	 * Position of the last tapped item in the active list, or -1 before any tap; runFileAction and
	 * dialogs 1 and 4 read the file there.
	 */
	int selectedPosition = -1;
	/**
	 * Monitors and state for the tap, long-press and slideshow timers.
	 */
	Boolean tapPending = new Boolean(false);
	Boolean keyPending = new Boolean(false);
	Object keyLock = new Object();
	Boolean slideshowRunning = new Boolean(false);
	/**
	 * Bits for work in progress: 1 search, 2 listing, 4 size scan, 8 waiting for broadcast
	 * acknowledgements; setProgressFlag shows a spinner while any bit is set.
	 */
	private int progressFlags = 0;
	/**
	 * Time of the first key-down of a press being timed, or -1 when none is; onKeyUp measures
	 * elapsed time from it and ignores timed keys while it is -1.
	 */
	private long keyDownTime = -1;
	/**
	 * Set when a renamed, copied or created file name matches the current search, so
	 * refreshIfMatched and toggleMode rerun the search.
	 */
	boolean foundMatch = false;
	/**
	 * Set when changeDirectory is called during search mode; toggleMode does the deferred relist
	 * on returning to browse mode.
	 */
	boolean dirChangePending = false;
	/**
	 * Set by stopDirStatsThread(true) so the next onDirectoryChanged starts a fresh size scan.
	 */
	private boolean autoSeekPending = false;
	/**
	 * Launch-bundle value that, when not null, overrides the show-hidden preference for this
	 * activity.
	 */
	private Boolean showHiddenOverride = null;
	/**
	 * The locked ancestor found by findBlockedDir, shown in dialog 12's title.
	 */
	ArchiveFile blockedDir = null;
	List dirFiles   = new ArrayList();
	List searchFiles = new ArrayList();
	/**
	 * Folder to HistoryEntry totals, null until a size scan has produced results; read under
	 * dirStatsLock.
	 */
	Map  dirStats = null;
	int totalCount = 0;
	/**
	 * Folder path string to first visible grid position, saved when entering a child folder and
	 * restored by onDirectoryChanged.
	 */
	private Map scrollPositions = new HashMap();
	/**
	 * Filesystem zip file to its open ZipFile, so each zip is opened once; closeZipFiles closes
	 * all of them in onDestroy.
	 */
	private Map openZips        = new HashMap();
	/**
	 * DirectoryPrefs flag to the DirectoryPrefs found for it, or null; cleared on each directory
	 * change because lookups depend on currentDir.
	 */
	private Map settingsCache    = new HashMap();
	/**
	 * Index 0 and 1 of these arrays and of matchTypes describe the two search keywords.
	 */
	private EditText[] keywordFields = new EditText[2];
	private TextView[] matchLabels = new TextView[2];
	private ImageView[] matchIcons = new ImageView[2];
	/**
	 * Folders left by navigateUp, newest first; cleared whenever a child folder is entered.
	 */
	private List dirHistory = new ArrayList();

	// threads
	ThumbnailCache thumbnailThread = null;
	Object thumbnailLock = new Object();
	DirectoryLoader listingThread = null;
	Object listingLock = new Object();
	DirSizeThread dirStatsThread = null;
	Object dirStatsLock = new Object();
	FileSearchThread searchThread = null;
	Object searchLock = new Object();

	// broadcast receivers
	private BroadcastReceiver screenOffReceiver = null;
	private BroadcastReceiver mediaReceiver = null;

	/**
	 * Set by sendMountBroadcast whenever it sends.
	 */
	boolean mountBroadcastSent = false;

	// tasker interaction
	Map taskerReceivers = new HashMap();

	// codes carried over when the activity restarts itself
	private static ArrayList restartCodes = null;

	/**
	 * Replaces any entered_codes in a launch bundle with the list restartWithState stashed, then
	 * clears the stash so it is used once; codes never travel in intent extras, and a bundle from
	 * any other launch ends up with none.
	 */
	private void takeLaunchCodes(Bundle b)
	{
		b.remove("entered_codes");
		if (restartCodes != null)
		{
			b.putStringArrayList("entered_codes", restartCodes);
			restartCodes = null;
		}
	}

	private boolean isStatsRunning()
	{
		synchronized (dirStatsLock)
		{
			return dirStatsThread != null;
		}
	}

	/**
	 * Drops the pending single-tap message; onItemClick calls it when a second tap arrives inside
	 * the window.
	 */
	private void cancelTapTimer()
	{
		synchronized(tapPending)
		{
			if (tapHandler.hasMessages(1))
				tapHandler.removeMessages(1);
			tapPending = false;
		}
	}

	/**
	 * Posts message 1 500 ms ahead only when none is queued, so repeated taps inside the window
	 * never stack timers.
	 */
	private void scheduleTap()
	{
		synchronized(tapPending)
		{
			if (tapHandler == null)
				initReloadHandler();

			if (!tapHandler.hasMessages(1))
			{
				tapHandler.sendEmptyMessageDelayed(1, 500);
				tapPending = true;
			}
		}
	}

	/**
	 * Called on every key-up; with no handler built, no long-press timer can be pending and
	 * nothing needs cancelling.
	 */
	private void cancelKeyTimer()
	{
		synchronized(keyLock)
		{
			if (keyHandler != null)
			{
				if (keyHandler.hasMessages(1))
					keyHandler.removeMessages(1);
				keyPending = false;
			}
		}
	}

	/**
	 * The 400 ms delay matches the threshold onKeyUp uses to tell a long press from a short one.
	 */
	private void scheduleKeyTimer()
	{
		synchronized(keyLock)
		{
			if (keyHandler == null)
				initFlagResetHandler();

			if (!keyHandler.hasMessages(1))
			{
				keyHandler.sendEmptyMessageDelayed(1, 400);
				keyPending = true;
			}
		}
	}

	/**
	 * Fast scroll is turned off and the adapter reset first, then turned back on only in browse
	 * mode, with the pref on, for more than 30 entries, and for sort types 0, 1, 4 and 5, the name
	 * and extension groups in updateSortIndicators; size sorts never get it.
	 */
	private void updateFastScroll()
	{
		if (fileGrid.isFastScrollEnabled())
			fileGrid.setFastScrollEnabled(false);
		browseAdapter.reset();

		int sortType = getSortType();
		if (viewMode == 0 &&
		    getBoolPref(R.string.prefs_key_thumb_scroll, R.string.prefs_default_thumb_scroll) && 
		    (dirFiles.size() > 30) &&
		    (sortType == 0 ||
		     sortType == 1 ||
		     sortType == 4 ||
		     sortType == 5))
		{
			fileGrid.setFastScrollEnabled(true);
			applyThumbScrollWidth();
		}
	}

	/**
	 * Alternates the grid width between its width minus one and fill-parent on each call, tracking
	 * which through uiFlags bit 64; on a 480-pixel grid with bit 64 clear the width becomes 479
	 * and the bit is set, and the next call sets fill-parent and clears it.
	 */
	private void applyThumbScrollWidth()
	{
		int width = isUiFlagSet(64) ? FrameLayout.LayoutParams.FILL_PARENT : fileGrid.getWidth() - 1;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.FILL_PARENT);
		fileGrid.setLayoutParams(lp);
		toggleFlagUi(64);
	}

	final void updateSearchCount()
	{
		searchCountLabel.setText(Integer.toString(searchCount));
	}

	/**
	 * Fills the size, file count and folder count row only when the pref is on and totals exist: a
	 * zip folder carries its own totals and takes free space from the zip's filesystem file, other
	 * folders look themselves up in dirStats. Free space is appended as " / free" only when
	 * positive, e.g. "12 MB / 1 GB".
	 */
	private void updateDirInfo()
	{
		int visibility;

		if (getBoolPref(R.string.prefs_key_dirinfo, R.string.prefs_default_dirinfo))
		{
			synchronized (dirStatsLock)
			{
				HistoryEntry dirStatsEntry;
				File sizeCheckEntry;

				if (currentDir.isInZip())
				{
					dirStatsEntry = currentDir.getFolderStats();
					sizeCheckEntry = findFsFileForZip(currentDir.getZipFile());
				}
				else if (dirStats != null)
				{
					dirStatsEntry = (HistoryEntry)dirStats.get(currentDir);
					sizeCheckEntry = currentDir;
				}
				else
				{
					dirStatsEntry = null;
					sizeCheckEntry = currentDir;
				}

				if (dirStatsEntry != null)
				{
					long spaceFree = FilerUtils.getStorageCapacity(sizeCheckEntry);
					dirSizeLabel.setText(FilerUtils.formatSize(dirStatsEntry.totalSize) + (spaceFree > 0 ? " / " + FilerUtils.formatSize(spaceFree) : ""));
					fileCountLabel.setText(Integer.toString(dirStatsEntry.fileCount));
					dirCountLabel.setText(Integer.toString(dirStatsEntry.dirCount));
					visibility = View.VISIBLE;
				}
				else
					visibility = View.GONE;
			}
		}
		else
			visibility = View.GONE;

		dirInfoLayout.setVisibility(visibility);
	}

	/**
	 * Name and extension sorts only need a redraw, but size sorts 2 and 3 order by sizes that may
	 * have changed, so the folder is listed again.
	 */
	final void refreshView()
	{
		stopDirStatsThread(false);

		updateDirInfo();
		int sortType = getSortType();
		if (sortType != 2 && sortType != 3)
		{
			browseAdapter.notifyDataSetInvalidated();
		}
		else
		{
			// size change, reload directory
			changeDirectory(currentDir);
		}
	}

	/**
	 * Applies a finished listing: clears cached per-folder settings, lowers progress bit 2,
	 * redraws, and reapplies columns, title and sort marks because those come from the new
	 * folder's prefs.
	 */
	final void onDirectoryChanged()
	{
		settingsCache.clear();

		setProgressFlag(2, false);

		browseAdapter.notifyDataSetChanged();
		updateDirInfo();
		updateFastScroll();
		setColumns(getOrientation());
		updateTitle();

		// A remembered position is applied only if still inside the list, e.g. position 40 is
		// ignored when the folder now holds 30 entries.
		if (scrollPositions.containsKey(currentDir.toString()) &&
		    (Integer)scrollPositions.get(currentDir.toString()) < fileGrid.getAdapter().getCount())
			fileGrid.setSelection((Integer)scrollPositions.get(currentDir.toString())); 

		// Bit 16 lets taps, long presses and toolbar toggles through again; startListing cleared
		// it.
		setUiFlag(16);
		updateSortIndicators();
		resumeThumbnails();

		// The low-memory warning shows only when the thumbnail thread reports it through
		// takeOutOfMemory.
		synchronized (thumbnailLock)
		{
			if(thumbnailThread != null && thumbnailThread.takeOutOfMemory())
				FilerUtils.showWarning(this, R.string.warn_low_mem);
		}

		autoSeekIfNeeded();
	}

	/**
	 * Starts a size scan of the default folder when the pref is on and either a reload was
	 * requested, no totals exist yet, or the current folder is the one-character root "/" and has
	 * no entry in dirStats.
	 */
	private void autoSeekIfNeeded()
	{
		if (getBoolPref(R.string.prefs_key_autoseek, R.string.prefs_default_autoseek) &&
		    (autoSeekPending || !hasFileListing() || currentDir.toString().length() == 1 && !dirStats.containsKey(currentDir)))
		{
			startSeeker(getDefaultDir());
		}
	}

	private boolean hasFileListing()
	{
		synchronized (dirStatsLock)
		{
			return dirStats != null;
		}
	}

	/**
	 * The launch override, when present, wins over the preference.
	 */
	private boolean isShowHidden()
	{
		return showHiddenOverride != null ?
		    showHiddenOverride.booleanValue() :
		    getBoolPref(R.string.prefs_key_hidden, R.string.prefs_default_hidden);
	}

	private void registerScreenOffReceiver()
	{
		screenOffReceiver = new RefreshReceiver(this);
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffReceiver, f, null, null);
	}

	/**
	 * The file data scheme is added because these media broadcasts carry a file: URI, and a filter
	 * without a data scheme does not match intents that have data.
	 */
	private void registerMediaReceiver()
	{
		mediaReceiver = new MediaStateReceiver(this);
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		f.addAction(Intent.ACTION_MEDIA_EJECT);
		f.addAction(Intent.ACTION_MEDIA_REMOVED);
		f.addAction(Intent.ACTION_MEDIA_MOUNTED);
		f.addDataScheme("file");
		registerReceiver(mediaReceiver, f, null, null);
	}

	/**
	 * Bit 64 here is a DirectoryPrefs flag, a separate bit space from uiFlags; a per-folder value
	 * wins over the global pref.
	 */
	private boolean isStatusBarShown()
	{
		return getFlagForKey(64, R.string.prefs_key_sbar, R.string.prefs_default_sbar);
	}

	/**
	 * A DirectoryPrefs holding a sort on this folder or an ancestor wins over the global sort
	 * pref; the column getters below follow the same rule.
	 */
	final int getSortType()
	{
		DirectoryPrefs dp = getDirFlagPrefs(DirectoryPrefs.PREF_SORT);
		return dp == null ? getIntPref(R.string.prefs_key_sort, R.string.prefs_default_sort) : dp.getSort(); 
	}

	private int getLandscapeColumns()
	{
		DirectoryPrefs dp = getDirFlagPrefs(DirectoryPrefs.PREF_LANDSCAPE_COLUMNS);
		return dp == null ? getIntPref(R.string.prefs_key_lcolumns, R.string.prefs_default_lcolumns) : dp.getLandscapeColumns(); 
	}

	private int getPortraitColumns()
	{
		DirectoryPrefs dp = getDirFlagPrefs(DirectoryPrefs.PREF_PORTRAIT_COLUMNS);
		return dp == null ? getIntPref(R.string.prefs_key_pcolumns, R.string.prefs_default_pcolumns) : dp.getPortraitColumns(); 
	}

	/**
	 * Dropping the receiver also forgets every entered passcode, so locked items need their codes
	 * again afterwards.
	 */
	final void unregisterScreenOffReceiver()
	{
		if (screenOffReceiver != null)
		{
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}

		enteredCodes.clear();
	}

	/**
	 * Sets the layout and re-fetches every view field and listener; onConfigurationChanged calls
	 * it again, so no view reference may be kept across calls. browseAdapter, searchAdapter,
	 * currentDir and the prefs must already exist.
	 */
	private void buildLayout()
	{
		setContentView(R.layout.filer);

		dirSizeLabel = (TextView)findViewById(R.id.contents_size);
		fileCountLabel = (TextView)findViewById(R.id.contents_filecount);
		dirCountLabel = (TextView)findViewById(R.id.contents_dircount);
		textSizeLabel = (TextView)findViewById(R.id.text_filesize);
		progressBar = (ProgressBar)findViewById(android.R.attr.theme);
		hintLabel = (TextView)findViewById(R.id.hint);

		updateTitle();

		searchModeContent = (LinearLayout)findViewById(R.id.search_mode_drawer_content_layout);
		searchModeContent.setOnClickListener(this);
		browseModeContent = (LinearLayout)findViewById(R.id.browse_mode_drawer_content_layout);
		browseModeContent.setOnClickListener(this);
		textModeContent = (LinearLayout)findViewById(R.id.text_mode_drawer_content_layout);
		textModeContent.setOnClickListener(this);
		drawer = (SlidingDrawer)findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);
		drawerHandle = (ImageView)findViewById(R.id.drawer_handle_image);

		dirInfoLayout = (LinearLayout)findViewById(R.id.dirinfo_layout);
		searchInfoLayout = (LinearLayout)findViewById(R.id.searchinfo_layout);
		textInfoLayout = (LinearLayout)findViewById(R.id.textinfo_layout);
		textAutokeysLabel = (TextView)findViewById(R.id.icon_label_text_autokeys_toggle);

		searchCountLabel = (TextView)findViewById(R.id.search_filecount);
		updateSearchCount();
		updateDrawerHandle();
		// Reopens the drawer after a rebuild when bit 2 says it was open.
		if (isUiFlagSet(2))
			drawer.animateOpen();

		ImageView v = (ImageView)findViewById(R.id.filename_toggle);
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);

		v = (ImageView)findViewById(R.id.filesize_toggle);
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);

		v = (ImageView)findViewById(R.id.extension_toggle);
		v.setOnLongClickListener(this);
		v.setOnClickListener(this);

		// Buttons that only need a click listener; the three sort toggles above also take long
		// clicks, which onLongClick turns into sort changes.
		int[]ids = new int[] 
		{
		    R.id.icons_toggle,
		    R.id.sbar_toggle,
		    R.id.columns_minus,
		    R.id.columns_plus,
		    R.id.delete_dirprefs,
		    R.id.search_toggle,
		    R.id.browse_toggle,
		    R.id.search_match_type,
		    R.id.search_match_type_two,
		    R.id.search,
		    R.id.search_boolean,
		    R.id.text_zoom_in,
		    R.id.text_zoom_out,
		    R.id.text_autokeys_toggle,
		    R.id.text_delete_dirprefs,
		};
		for (int i = 0; i < ids.length; i++)
			findViewById(ids[i]).setOnClickListener(this);


		matchIcons[0] = (ImageView)findViewById(R.id.search_match_type);
		matchIcons[1] = (ImageView)findViewById(R.id.search_match_type_two);
		keywordFields[0] = (EditText)findViewById(R.id.keyword_one);
		keywordFields[1] = (EditText)findViewById(R.id.keyword_two);
		// One listener serves both keyword fields.
		EnterKeyListener ekl = new EnterKeyListener(this);
		keywordFields[0].setOnEditorActionListener(ekl);
		keywordFields[1].setOnEditorActionListener(ekl);
		matchLabels[0] = (TextView)findViewById(R.id.icon_label_search_match_type_one);
		matchLabels[1] = (TextView)findViewById(R.id.icon_label_search_match_type_two);
		searchBooleanLabel = (TextView)findViewById(R.id.icon_label_search_boolean);
		searchBooleanIcon = (ImageView)findViewById(R.id.search_boolean);

		updateDirInfo();

		// Repaints the info rows and drawer handle for the current select mode after the views are
		// fetched.
		setSelectMode(isUiFlagSet(1));

		fileGrid = (GridView)findViewById(R.id.file_list);
		fileGrid.setOnItemLongClickListener(this);
		fileGrid.setOnItemClickListener(this);
		fileGrid.setAdapter(browseAdapter);
		fileGrid.setOnScrollListener(this);

		searchList = (ListView)findViewById(R.id.search_list);
		searchList.setOnItemLongClickListener(this);
		searchList.setOnItemClickListener(this);
		searchList.setAdapter(searchAdapter);

		imageView = (ImageView)findViewById(R.id.image);

		textEditor = (EditText)findViewById(R.id.text);
		textEditor.addTextChangedListener(new NameTextWatcher(this));

		// theme / skin
		updateSkin();
		updateVisibility();
		applyBackgroundColours();
	}

	/**
	 * Colours are stored as ints, while the defaults are decimal strings in resources parsed with
	 * Integer.
	 */
	private void applyBackgroundColours()
	{
		fileGrid.setBackgroundColor(defaultPrefs.getInt(getString(R.string.prefs_key_skin_back_colour), new Integer(getString(R.string.prefs_default_skin_back_colour))));
		searchList.setBackgroundColor(defaultPrefs.getInt(getString(R.string.prefs_key_skin_back_colour), new Integer(getString(R.string.prefs_default_skin_back_colour))));
		textEditor.setBackgroundColor(defaultPrefs.getInt(getString(R.string.prefs_key_skin_textview_back_colour), new Integer(getString(R.string.prefs_default_skin_textview_back_colour))));
	}

	/**
	 * Column count for the current orientation, from the folder's prefs or the global pref.
	 */
	private int getColumnCount()
	{
		return getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? getLandscapeColumns() : getPortraitColumns();
	}

	private int getDisplayWidth()
	{
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	private int getDisplayHeight()
	{
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * Reverse lookup in openZips by the ZipFile value; returns null and logs when no open zip
	 * matches.
	 */
	private File findFsFileForZip(ZipFile zf)
	{
		File result = null;

		for (Object o : openZips.entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			if (((ZipFile)e.getValue()).equals(zf))
			{
				result = (File)e.getKey();
				break;
			}
		}

		if (result == null)
			Log.e("Filer", "zipFileToFSFile: no FS file corresponding to open zip file");

		return result;
	}

	/**
	 * Reads the _data column of the first row, the path the content provider records for the URI.
	 */
	private String queryDataPath(Uri u)
	{
		String column = "_data";
		Cursor c = managedQuery(u, new String[] { column }, null, null, null);
		int columnIndex = c.getColumnIndexOrThrow(column);
		c.moveToFirst();
		return c.getString(columnIndex);    
	}

	/**
	 * A content URI is resolved through the provider, a file URI uses its path part, and any other
	 * scheme or an empty path yields an error and null.
	 */
	private ArchiveFile fileFromUri(Uri u, boolean reportNotHandle)
	{
		ArchiveFile result = null;

		String s = u.getScheme();
		String fileName = null;

		if (s.equals("content"))
		{
			fileName = queryDataPath(u);
		}
		else if (s.equals("file"))
		{
			fileName = u.getSchemeSpecificPart();
		}

		if (fileName != null && fileName.length() != 0)
			result = new ArchiveFile(fileName);
		else
			FilerUtils.showError(this, R.string.err_unhandled_uri);

		// With reportNotHandle set, only existing files that are images, text or zips are
		// accepted; a folder or an audio file gives an error and null.
		if (result != null &&
		    reportNotHandle && (!result.isFile() || (!result.isImage() && !result.isText() && !result.isZip())))
		{
			FilerUtils.showError(this, R.string.err_unhandled_uri);
			result = null;
		}		

		return result;
	}

	/**
	 * Requests thumbnails only for image entries in the given range; onScrollStateChanged calls it
	 * only when first plus count is below the list size.
	 */
	private void queueThumbnails(int first, int count)
	{
		synchronized (thumbnailLock)
		{
			if (thumbnailThread != null)
			{
				for (int i = first; i < first + count; i++)
				{
					ArchiveFile f = getFileAt(i);
					if (f.isImage())
						thumbnailThread.requestLoad(f);
				}
			}
		}
	}

	/**
	 * Replays a tap that waited for a passcode; on a match the code is remembered, so later taps
	 * on items with that code pass straight through.
	 */
	void runTapAfterCode(int tapType, String entered)
	{
		if (checkPasscode(getFileAt(selectedPosition), entered)) 
		{
			addEnteredCode(entered);
			handleTap(tapView, tapType, selectedPosition);
		}
	}

	void setUiFlag(int f, boolean b)
	{
		if (b)
			uiFlags |= f;
		else
			uiFlags &= ~f;
	}

	/**
	 * Blocks the calling thread on this activity's monitor for up to the given time, ignoring
	 * interruption.
	 */
	void pauseMillis(long millis)
	{
		synchronized(this)
		{
			try {this.wait(millis);}catch(Exception e){}
		}
	}

	/**
	 * Resets keyDownTime so a key-up arriving after the launched activity returns is not taken as
	 * the end of a timed press.
	 */
	void launchIntent(Intent i)
	{
		resetKeyDownTime();
		startActivity(i);
	}

	private	void launchIntentForResult(Intent i, int requestCode)
	{
		resetKeyDownTime();
		startActivityForResult(i, requestCode);
	}

	private void clearPrefs(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Removes one path's entry, e.g. a folder's DirectoryPrefs or a file's FilePrefs.
	 */
	private void removeFilePref(SharedPreferences prefs, File file)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(file.toString());
		editor.commit();
	}

	/**
	 * Writes the keys restoreState reads back; optional values are written only when set, so
	 * restoreState can tell absent from empty.
	 */
	private void saveState(Bundle bundle)
	{
		if (showHiddenOverride != null)
			bundle.putBoolean("show_hidden", showHiddenOverride);
		if (currentDir != null)
			bundle.putString("start_dir", currentDir.toString());
		if (viewFile != null) 
			bundle.putString("start_file", viewFile.toString());
		if (fileMatch != null)
			bundle.putString("file_match", fileMatch);
		bundle.putInt("flags", uiFlags);
		bundle.putInt("mode", viewMode);
		if (selection.size() > 0)
			bundle.putStringArray("selection", FilerUtils.setToArray(selection));

		// entered_codes is stripped from the launch intent and written only into the given bundle;
		// restartWithState removes it again and passes codes through restartCodes instead.
		getIntent().removeExtra("entered_codes");
		if (enteredCodes.size() > 0) 
			bundle.putStringArrayList("entered_codes", enteredCodes);
	}

	/**
	 * Ignored while a listing runs (bit 16 clear). Each toggle writes onto the current folder's
	 * own DirectoryPrefs and evicts that setting from settingsCache so getDirFlagPrefs reads the
	 * new value.
	 */
	private void handleToggleClick(View v)
	{
		if (isUiFlagSet(16))
		{
			int orientation = getOrientation();

			if (v.getId() == R.id.icons_toggle)
			{
				toggleFlagPref(2, R.string.prefs_key_show_icons, R.string.prefs_default_show_icons);
				settingsCache.remove(2);
				// Turning icons on needs a new listing, which hands the thumbnail thread to
				// DirectoryLoader; turning them off only needs the redraw at the end.
				if (isShowIcons())
				{
					changeDirectory(currentDir);
					return;
				}
			}
			else if (v.getId() == R.id.columns_plus)
			{
				DirectoryPrefs dp = getDirViewPrefs();		
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					dp.setLandscapeColumns(getDirIntOrDefault(DirectoryPrefs.PREF_LANDSCAPE_COLUMNS, R.string.prefs_key_lcolumns, R.string.prefs_default_lcolumns) + 1);
					settingsCache.remove(DirectoryPrefs.PREF_LANDSCAPE_COLUMNS);
				}
				else
				{
					dp.setPortraitColumns(getDirIntOrDefault(DirectoryPrefs.PREF_PORTRAIT_COLUMNS, R.string.prefs_key_pcolumns, R.string.prefs_default_pcolumns) + 1);
					settingsCache.remove(DirectoryPrefs.PREF_PORTRAIT_COLUMNS);
				}
				saveDirPrefs(currentDir, dp);
				setColumns(orientation);
			}
			else if (v.getId() == R.id.columns_minus)
			{
				DirectoryPrefs dp = getDirViewPrefs();		
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					// Columns never drop below 1: from 1, cl is 0 and no value is set, though the
					// prefs are still saved.
					int cl = getDirIntOrDefault(DirectoryPrefs.PREF_LANDSCAPE_COLUMNS, R.string.prefs_key_lcolumns, R.string.prefs_default_lcolumns) - 1;
					if (cl > 0)
					{
						dp.setLandscapeColumns(cl);
						settingsCache.remove(DirectoryPrefs.PREF_LANDSCAPE_COLUMNS);
					}
				}
				else
				{
					int cl = getDirIntOrDefault(DirectoryPrefs.PREF_PORTRAIT_COLUMNS, R.string.prefs_key_pcolumns, R.string.prefs_default_pcolumns) - 1;
					if (cl > 0)
					{
						dp.setPortraitColumns(cl);
						settingsCache.remove(DirectoryPrefs.PREF_PORTRAIT_COLUMNS);
					}
				}
				saveDirPrefs(currentDir, dp);
				setColumns(orientation);
			}
			else if (v.getId() == R.id.filesize_toggle)
			{
				toggleFlagPref(1, R.string.prefs_key_filesize, R.string.prefs_default_filesize);
				settingsCache.remove(1);
			}
			else if (v.getId() == R.id.filename_toggle)
			{
				toggleFlagPref(16, R.string.prefs_key_filename, R.string.prefs_default_filename);
				settingsCache.remove(16);
			}
			else if (v.getId() == R.id.extension_toggle)
			{
				toggleFlagPref(32, R.string.prefs_key_extension, R.string.prefs_default_extension);
				settingsCache.remove(32);
			}
			else if (v.getId() == R.id.sbar_toggle)
			{
				toggleFlagPref(64, R.string.prefs_key_sbar, R.string.prefs_default_sbar);
				restartWithState();
				return;
			}
			refreshListKeepPosition();
		}
	}

	/**
	 * Tap types 0, 1 and 2 are single, double and long. listingLock is held only to check bit 16,
	 * so taps are dropped while a listing replaces the list.
	 */
	void handleTap(AdapterView parent, int tapType, int pos)
	{
		synchronized(listingLock)
		{
			if (!isUiFlagSet(16))
				return;
		}

		selectedPosition = pos;
		tapView = parent;

		int type, defaultAction, promptType;
		// promptType is the passcode dialog shown when the file is locked; runTapAfterCode later
		// replays the same tap type once the code matches.
		switch (tapType)
		{
		case 0:     type = R.string.prefs_key_singletap;  defaultAction = R.string.prefs_default_singletap; promptType = 8; break;
		case 1:     type = R.string.prefs_key_doubletap;  defaultAction = R.string.prefs_default_doubletap; promptType = 9; break;
		case 2:     type = R.string.prefs_key_longtap;    defaultAction = R.string.prefs_default_longtap;   promptType = 7; break;
		default: Log.e("Filer", "handleTap: bad tap type: " + tapType); return;
		}

		ArchiveFile f = getFileAt(pos);
		if (checkTapAllowed(f, promptType)) 
		{
			int action = getIntPref(type, defaultAction);
			// The pref holds an action number: 0 nothing, 1 open, 2 action dialog, 3 toggle
			// selection, 4 delete, 5 toggle drawer, 6 toggle select mode.
			switch (action)
			{
			case 0: break; // do nothing
			case 1:     openOrRunFile(f, null, true); break;
			case 2:  showDialogId(1); break;
			case 3:   selectItem(f); break;
			case 4:	
				if (deleteFile(true, f))
				{
					// A delete changes folder sizes, so the size scan is stopped with a reload
					// request before relisting.
					stopDirStatsThread(true);
					changeDirectory(currentDir);
				}
				break;
			case 5:
				drawer.animateToggle();
				break;
			case 6:
				setSelectMode(!isUiFlagSet(1));
				break;
			default: Log.e("Filer", "handleTap: unknown handle pref: " + action);
			}
		}
	}

	private void saveDirPrefs(File f, DirectoryPrefs dp)
	{
		SharedPreferences.Editor editor = dirPrefs.edit();
		editor.putString(f.toString(), dp.toString());
		editor.commit();
	}

	private void saveFilePrefs(File f, FilePrefs fp)
	{
		SharedPreferences.Editor editor = filePrefs.edit();
		editor.putString(f.toString(), fp.toString());
		editor.commit();
	}

	/**
	 * Patterns are rebuilt without an error message, so empty keywords simply mean no match;
	 * updateFiles reruns the search right away when one is found.
	 */
	void checkSearchMatch(File f, boolean updateFiles)
	{
		Pattern[] patterns = buildSearchPatterns(false);
		if (patterns != null && FileSearchThread.matches(f.getName(), searchBooleanMode, patterns))
			foundMatch = true;	
		if (updateFiles)
			refreshIfMatched();
	}

	/**
	 * The first code of a session registers the screen-off receiver.
	 */
	void addEnteredCode(String code)
	{
		if (enteredCodes.size() == 0)
			registerScreenOffReceiver();
		enteredCodes.add(code);
	}

	private void shareSelection(HashSet selection)
	{
		if (selection.size() == 1)
		{
			shareFile((ArchiveFile)selection.iterator().next());
		}
		else
		{
			Iterator i = selection.iterator();
			ArrayList uris = new ArrayList();
			Set mimeTypes = new HashSet();
			int shared = 0;
			int unshared = 0;
			while (i.hasNext())
			{
				ArchiveFile f = (ArchiveFile)i.next();
				String mimeType = f.getMediaType();				

				if (mimeType.length() > 0)
				{
					uris.add(Uri.parse("file://" + f.toString()));
					shared++;
					mimeTypes.add(mimeType);
				}
				else
					unshared++;
			}

			if (unshared > 0)
				FilerUtils.showError(this, R.string.err_no_mime_type);

			if (shared > 0)
			{
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra("exit_on_sent", true);
				intent.setType(mimeTypes.size() > 1 ? "*/*" : (String)mimeTypes.iterator().next() + "/*");
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				launchIntent(Intent.createChooser(intent, getString(R.string.share_intent_chooser_title)));
			}
		}
	}

	/**
	 * Carries a file's passcode to its new path and, with removeOld, clears the old one. For a
	 * zip, every lock key under the zip path moves too, e.g. "/sdcard/a.zip/x.txt" becomes
	 * "/sdcard/b.zip/x.txt".
	 */
	private void moveFileRecords(ArchiveFile f, ArchiveFile newFile, boolean removeOld)
	{
		// fix up references to file elsewhere, lock, prefs
		if (isLocked(f))
		{
			setFileLocked(true, newFile, getLockCode(f));
			if (removeOld)
				setFileLocked(false, f, null);
		}

		if (f.isZip())
		{
			// zip file, any references?
			String zip = f.toString();
			for(Object o: lockPrefs.getAll().entrySet())
			{
				Map.Entry e = (Map.Entry)o;
				String entry = (String)e.getKey();
				if (entry.startsWith(zip))
				{
					String entryDest = entry.replace(zip, newFile.toString());
					if (removeOld)
						setFileLocked(false, new ArchiveFile(entry), null);
					setFileLocked(true, new ArchiveFile(entryDest), (String)e.getValue());
				}
			}
		}
	}

	/**
	 * Order matters: thumbnail writes pause and bit 16 clears before the old loader is stopped, so
	 * no tap or thumbnail write lands on a list being replaced.
	 */
	void startListing(ArchiveFile dir)
	{
		synchronized (listingLock)
		{
			pauseThumbnails();
			clearUiFlag(16);
			if (listingThread != null)
				stopListingThread();

			// dirStatsLock is held because dirStats is handed to the loader.
			synchronized(dirStatsLock)
			{
				listingThread = new DirectoryLoader(
					System.currentTimeMillis(),
					currentDir,
					isShowHidden(),
					fileMatch,
					isShowIcons() ? thumbnailThread : null,
					thumbnailLock,
					(getColumnCount() + 1) * getVisibleRows(getColumnWidth()),
					getSortType(),
					getIntPref(R.string.prefs_key_dirpos, R.string.prefs_default_dirpos),
					dirStats,
					dirLoaderHandler);
			}

			setProgressFlag(2, true);
			listingThread.start();
		}
	}

	/**
	 * With promptIfFilenameTapped false the file is opened directly, which is how Open As gets a
	 * chosen MIME type through. Otherwise folders and zips are entered and other files opened in a
	 * viewing activity.
	 */
	void openOrRunFile(ArchiveFile tappedFile, String mimeType, boolean promptIfFilenameTapped)
	{
		File unpackFile = null;
		boolean ok = false;

		if (!promptIfFilenameTapped)
		{
			ok = true;
		}
		else if (tappedFile.isDirectory() || tappedFile.isZip())
		{
			ArchiveFile toDir;

			// Search results hold full paths, so the tapped entry is used as is and the view
			// returns to browse mode; in browse mode the name is joined to currentDir.
			if (viewMode == 1)
			{
				toDir = tappedFile;			    
				viewMode = 0;
				updateVisibility();
			}
			else
			{
				toDir = new ArchiveFile(currentDir, tappedFile.getName());
			}

			boolean changeDir = true;
			if (tappedFile.isZip() && !openZip(tappedFile, toDir))
				changeDir = false;
			if (changeDir)
			{
				// The folder being left keeps its scroll position for later return, and forward
				// history is dropped.
				scrollPositions.put(currentDir.toString(), fileGrid.getFirstVisiblePosition());
				dirHistory.clear();
				changeDirectory(toDir);
			}
		}
		else
		{
			if (tappedFile.isInZip())
			{
				// A zip entry is unpacked to the temp folder first and the view intent is given
				// that copy.
				unpackFile = tappedFile.unpackToTempDir(8192);
				if (unpackFile == null)
					FilerUtils.showError(this, R.string.err_zip_entry_extract);
				else
					ok = true;
			}
			else
			{
				ok = true;
			}
		}

		if (ok)
		{
			Intent intent = tappedFile.createViewIntent(mimeType, unpackFile);
			if (!FilerUtils.startActivitySafely(this, intent))
				FilerUtils.showInfo(this, "No activity found to handle " + tappedFile.getName());
		}
	}

	/**
	 * Hides the soft keyboard so the results list is not covered.
	 */
	void startSearch(boolean noneIsError)
	{
		toggleSoftKeyboard(false);
		startSearchThread(noneIsError);
	}

	/**
	 * Locking stores the code under the path. Unlocking with a null code always removes the lock;
	 * with a code it removes the lock only on a match, else shows an error and leaves lists
	 * untouched.
	 */
	void setFileLocked(boolean locked, ArchiveFile file, String code)
	{
		boolean ok = true;
		SharedPreferences.Editor editor = lockPrefs.edit();
		if (locked)
			editor.putString(file.toString(), code);
		else
		{
			if (code == null || code.equals(lockPrefs.getString(file.toString(), "")))
				editor.remove(file.toString());
			else
			{
				FilerUtils.showError(this, R.string.err_bad_code);
				ok = false;
			}
		}
		editor.commit();
		if (ok)
		{
			browseAdapter.notifyDataSetInvalidated();
			searchAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * A per-folder value found by getDirFlagPrefs wins; otherwise the global boolean pref is used.
	 */
	boolean getFlagForKey(int flag, int keyId, int defaultId)
	{
		DirectoryPrefs dp = getDirFlagPrefs(flag);
		return dp == null ? getBoolPref(keyId, defaultId) : dp.getFlag(flag);
	}

	/**
	 * Rebuilds state from a saved or launch bundle and an optional view URI. Returns false after
	 * calling finish when the start file cannot be shown, and callers then stop.
	 */
	private boolean restoreState(Bundle bundle, Uri uri)
	{
		fileMatch = bundle.getString("file_match");
		if (fileMatch != null && !FilerUtils.isValidPattern(this, fileMatch))
			fileMatch = null;

		showHiddenOverride = bundle.containsKey("show_hidden") ? Boolean.valueOf(bundle.getBoolean("show_hidden")) : null;
		// flags is removed so a bundle reused by onNewIntent cannot apply stale flags again.
		uiFlags = bundle.getInt("flags");
		bundle.remove("flags");

		if (bundle.containsKey("entered_codes"))
			enteredCodes = bundle.getStringArrayList("entered_codes");

		if (bundle.containsKey("selection"))
		{
			String [] paths = bundle.getStringArray("selection");
			for (int i = 0; i < paths.length; i++)
				selection.add(new ArchiveFile(paths[i]));
		}

		if (bundle.containsKey("mode"))
			viewMode = bundle.getInt("mode");

		// A URI wins over start_file; for a non-zip file bit 4 is set, so closing the file later
		// finishes the activity.
		if (uri != null)
		{
			viewFile = fileFromUri(uri, true);
			if (viewFile == null)
			{
				finish();
				return false;
			}

			if (!viewFile.isZip())
				setUiFlag(4);
		}
		else if (bundle.containsKey("start_file"))
		{
			String fileName = bundle.getString("start_file");
			if (fileName.length() == 0)
			{
				FilerUtils.showError(this, R.string.err_start_file_zero);
				finish();
				return false;
			}
			viewFile = new ArchiveFile(fileName);
		}

		// A viewed image or text file starts the browser in its parent folder; a zip is opened as
		// a folder below; anything else finishes.
		if (viewFile != null)
		{
			if (!viewFile.isFile() || !isTextOrImage())
			{
				if (viewFile.isFile() && viewFile.isZip())
					; // handled when setting the current dir below
				else
				{
					FilerUtils.showError(this, R.string.err_start_file_unhandled);
					finish();
					return false;
				}
			}
			else
			{
				bundle.putString("start_dir", viewFile.getParent());
			}
		}

		// The zip becomes currentDir and viewFile is cleared, so the list is shown instead of a
		// file.
		if (viewFile != null && viewFile.isZip())
		{
			// open the zip file as the current directory
			currentDir = new ArchiveFile(viewFile.toString());
			if (!openZip(viewFile, currentDir))
			{
				finish();
				return false;
			}
			viewFile = null;
		}
		else
		{
			// Falls back to the default folder when start_dir is missing, does not exist or is not
			// a folder, e.g. a deleted "/sdcard/old" gives an error naming it and opens the
			// default folder.
			String startDirPathName = bundle.getString("start_dir");
			ArchiveFile startDirFile = getDefaultDir();
			boolean gotContainingDir = startDirPathName != null && startDirPathName.length() > 0;

			if (gotContainingDir)
				startDirFile = new ArchiveFile(startDirPathName);
			if (!startDirFile.exists())
			{
				FilerUtils.showErrorText(this, getString(R.string.err_startdir_not_exist) + ": " + startDirPathName);
				startDirFile = getDefaultDir();
			}
			else if (!startDirFile.isDirectory())
			{
				FilerUtils.showError(this, R.string.err_startdir_not_dir);
				startDirFile = getDefaultDir();
			}

			currentDir = startDirFile;
		}

		return true;
	}

	/**
	 * The global pref is the default, replaced by the file's own value when its FilePrefs has that
	 * key.
	 */
	private boolean getFileBoolPref(File file, int key, int keyId, int defaultId)
	{
		String textFilePrefs = filePrefs.getString(file.toString(), null);

		boolean result = getBoolPref(keyId, defaultId);

		if (textFilePrefs != null)
		{
			FilePrefs fp = new FilePrefs(textFilePrefs);
			if (fp.hasPref(key))
				result = fp.getFlag(key);
		}

		return result;
	}

	/**
	 * Compares the stored code with the entered text and shows an error on a mismatch.
	 */
	boolean checkPasscode(File f, String entered)
	{
		boolean ok = false;
		if (getLockCode(f).equals(entered))
			ok = true;
		else
			FilerUtils.showError(this, R.string.err_bad_code);

		return ok;
	}

	/**
	 * Returns whether the action ran or was sent. Hide, unhide, unlock, delete, rename, wallpaper,
	 * share and open-as run here; the rest only build an Intents request, sent at the end if
	 * possible. batchMode[0] tells runFileAction whether a request was built, so it skips its own
	 * relist.
	 */
	private boolean applyAction(String action, ArchiveFile file, boolean lastInBatch, boolean[] batchMode)
	{
		boolean ok = false;
		Intents i = null;
		String fileName = file.getName();
		String path = file.getRelativePath();
		boolean refreshOnAck = true;
		boolean errorFeedback = true;

		if (file.isInZip() && !zipAllowedActions.contains(action))
		{
			FilerUtils.showErrorText(this, getString(R.string.err_invalid_zip_action) + ": " + file );
		}
		else if (action.equals("Hide"))
		{		    
			ArchiveFile parent = file.getParentFile();
			// Hiding prefixes a dot, e.g. "notes.txt" becomes ".notes.txt"; an existing target
			// aborts with an error.
			ArchiveFile toFile = new ArchiveFile(parent, "." + fileName);

			if (toFile.exists())
			{
				FilerUtils.showErrorText(this, getString(R.string.err_hidden_file_exists) + ": " + fileName);
			}
			else
			{
				if (file.renameTo(toFile))
				{
					moveFileRecords(file, toFile, true);
					removeFromSearchList(file);
					checkSearchMatch(toFile, false);
					ok = true;
				}
				else
					FilerUtils.showError(this, R.string.message_failed);
			}
		}
		else if (action.equals("UnHide"))
		{
			ArchiveFile parent = file.getParentFile();
			// Unhiding drops the first character, e.g. ".notes.txt" becomes "notes.txt".
			ArchiveFile toFile = new ArchiveFile(parent, fileName.substring(1));

			if (toFile.exists())
			{
				FilerUtils.showErrorText(this, getString(R.string.err_unhidden_file_exists) + ": " + fileName);
			}
			else
			{
				if (file.renameTo(toFile))
				{
					moveFileRecords(file, toFile, true);
					removeFromSearchList(file);
					checkSearchMatch(toFile, false);
					ok = true;
				}
				else
					FilerUtils.showError(this, R.string.message_failed);
			}
		}
		else if (action.equals("Unlock"))
		{
			setFileLocked(false, file, null);
			ok = true;
		}
		else if (action.equals("Delete"))
		{
			deleteFile(lastInBatch, file);
			ok = true;
		}
		else if (action.equals("Rename"))
		{
			removeDialog(4); // made anew, so that its field holds this file's name
			showDialogId(4);
			ok = true;
		}
		else if (action.equals("Set As Wallpaper"))
		{
			File setFile = file;

			// An image inside a zip is unpacked before decoding; a failed unpack leaves setFile
			// null and skips the decode.
			if (file.isInZip())
			{
				setFile = file.unpackToTempDir(8192);
				if (setFile == null)
					FilerUtils.showError(this, R.string.err_zip_entry_extract);
			}

			if (setFile != null)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(setFile.toString());
				if (bitmap == null)
					FilerUtils.showError(this, R.string.err_bitmap_load_failed);
				else
				{
					try
					{
						setWallpaper(bitmap);
						ok = true;
					}
					catch (IOException e)
					{
						FilerUtils.showErrorText(this, getString(R.string.err_set_wallpaper) + ": " + e.toString());
					}
				}
			}
		}
		else if (action.equals("Share"))
		{
			ok = shareFile(file);
		}
		else if (action.equals("Sample")) 
		{
			// Only files with a relative path can be sampled; the request suppresses refresh and
			// error feedback on acknowledgement.
			if (!file.isDirectory() && path != null)
			{
				i = new Intents();
				i.addAction(445).addArg(path).addIntArg(10).addArg(false)
				    .addAction(30).addIntArg(0).addIntArg(3).addIntArg(0).addIntArg(0).addIntArg(0)
				    .addAction(449).addArg(false);
				refreshOnAck = false;
				errorFeedback = false;
			}
		}
		else if (action.equals("Zip"))
		{
			if (!file.isDirectory())
			{
				i = new Intents();
				i.addAction(420).addArg(path).addArg(true).addIntArg(9);
			}
		}
		else if (action.equals("UnZip"))
		{
			if (!file.isDirectory())
			{
				i = new Intents();
				i.addAction(422).addArg(path).addArg(true);
			}
		}
		else if (action.equals("Open As"))
		{
			showDialogId(13);
			ok = true;
		}
		else if (action.startsWith("Decrypt") || action.startsWith("Encrypt"))
		{	
			// Chooses one of four request codes by direction and by folder or file; folder
			// requests turn error feedback off.
			boolean encrypting = action.startsWith("Encrypt");
			boolean checksum;

			int taskerAction;
			if (encrypting)
			{
				if (file.isDirectory())
				{
					taskerAction = 428;
					errorFeedback = false;
				}
				else
					taskerAction = 434;   

				checksum = !lastInBatch;
			}
			else
			{
				if (file.isDirectory())
				{
					taskerAction = 429;
					errorFeedback = false;
				}
				else
					taskerAction = 435;

				checksum = lastInBatch;
			}

			i = new Intents();
			i.addAction(taskerAction).addArg(path).addArg("default").addArg(checksum).addArg(true).addChoiceArg(lastInBatch ? 6 : 7);
		}
		else
		{
			// Custom actions from preferences: slots below index 2 apply only to files and slots 2
			// and up only to folders. The path is sent in a separate request before the named
			// action.
			for (int dn = 0; dn < MyPreferences.actionKeys.length; dn++)
			{
				String layoutAction = defaultPrefs.getString(getString(MyPreferences.actionKeys[dn]), "");
				if (action.equals(layoutAction) && ((dn>=2 && file.isDirectory()) || (dn<2 && file.isFile())))
				{
					Intents setPath = new Intents();
					setPath.addAction(547).addArg("%PATH").addArg(path).addArg(false).addArg(false);
					sendBroadcast(setPath);

					i = new Intents(layoutAction);
				}
			}
		}

		if (i != null)
		{
			if (batchMode != null)
				batchMode[0] = true;

			// Three outcomes: send when available and permitted, tell the user to enable it when
			// installed, or show dialog 21 when absent; a missing permission shows dialog 24.
			if (Intents.taskerAvailable(this))
			{
				if (!Intents.havePermission(this))
				{
					showDialogId(24);
				}
				else
				{
					// The receiver is registered and stored under the request id before sending,
					// so an acknowledgement cannot arrive with nobody listening;
					// unregisterTaskerReceivers drops them all in onStop.
					synchronized (taskerReceivers)
					{
						TaskerAckReceiver receiver = new TaskerAckHandler(this);
						receiver.setErrorFeedback(errorFeedback);
						receiver.setRefreshOnAck(refreshOnAck);
						registerReceiver(receiver, i.getCompletionFilter());
						taskerReceivers.put(i.getId(), receiver);
					}
					sendBroadcast(i);
					ok = true;
				}
			}
			else if (Intents.taskerInstalled(this))
			{
				FilerUtils.showError(this, R.string.message_need_enable_tasker);
			}
			else
			{
				showDialogId(21);
			}
		}
		else
		{
			if (batchMode != null)
				batchMode[0] = false;
		}

		return ok;
	}

	/**
	 * A locked file whose code was not entered shows the given passcode dialog and blocks the tap.
	 */
	private boolean checkTapAllowed(ArchiveFile f, int dialog)
	{
		boolean startTap = true;

		if (isLocked(f) && !isEnteredCode(f))
		{
			showDialogId(dialog);
			startTap = false;
		}

		return startTap;
	}

	/**
	 * A rename that changes only letter case goes through an intermediate name, e.g. "Photo.JPG"
	 * to "photo.jpg" moves first to "Photo.JPG.tmp1240122." and then to the target; each moveFile
	 * relists the folder.
	 */
	boolean renameSafely(ArchiveFile oldFile, ArchiveFile newFile)
	{
		boolean ok = false;

		if (oldFile.getName().toLowerCase().equals(newFile.getName().toLowerCase()))
		{
			// to prevent case of target already existing
			ArchiveFile interFile = new ArchiveFile(oldFile.toString() + ".tmp1240122.");
			if (moveFile(oldFile, interFile))
				ok = moveFile(interFile, newFile);
		}
		else
		{
			ok = moveFile(oldFile, newFile);
		}

		return ok;
	}

	/**
	 * refresh only controls the "deleted" message; callers relist themselves. Every deleted path
	 * leaves the search results, and a mount broadcast is sent for the parent.
	 */
	private boolean deleteFile(boolean refresh, ArchiveFile file)
	{
		boolean ok = false;

		if (file.isDirectory())
		{
			List deletedFiles = new ArrayList();
			if (FilerUtils.deleteRecursive(file, deletedFiles))
			{
				ok = true;
				if (refresh) 
					FilerUtils.showMessageWithPeriod(this, R.string.message_deleted);
				for (int d = 0; d < deletedFiles.size(); d++)
					removeFromSearchList((File)deletedFiles.get(d));
				sendMountBroadcast(file.getParentFile());
			}
		}
		else
		{
			if (file.delete())
			{
				ok = true;
				if (refresh) 
					FilerUtils.showMessageWithPeriod(this, R.string.message_deleted);
				removeFromSearchList(file);
				sendMountBroadcast(file.getParentFile());
			}
		}

		if (!ok)
			FilerUtils.showError(this, R.string.message_failed);

		return ok;
	}

	final int getListCount()
	{
		return getActiveList().size();
	}

	/**
	 * Search results in mode 1, folder entries otherwise; getFileAt and getListCount both read
	 * through this.
	 */
	final List getActiveList()
	{
		return viewMode == 1 ? searchFiles : dirFiles;
	}

	/**
	 * Walks from currentDir up through its ancestors; the first locked one without an entered code
	 * hides the grid and asks for its code in dialog 12, whose cancel finishes the activity.
	 */
	void findBlockedDir()
	{
		ArchiveFile dir = currentDir;
		while (dir != null && dir.toString().length() > 0)
		{
			if (isLocked(dir) && !isEnteredCode(dir))
			{
				blockedDir = dir;
				fileGrid.setVisibility(View.INVISIBLE);
				showDialogId(12);
				break;
			}
			dir = dir.getParentFile();
		}
	}

	/**
	 * Text mode and list mode each have their own label set and pref.
	 */
	private void updateIconLabelVisibility()
	{
		int visibility;
		int[]labelIds;
		int keyId, defaultId;

		if (isTextFile())
		{
			labelIds = textIconLabelIds;
			keyId = R.string.prefs_key_text_icon_labels;
			defaultId = R.string.prefs_default_text_icon_labels;
		}
		else
		{
			labelIds = iconLabelIds;
			keyId = R.string.prefs_key_icon_labels;
			defaultId = R.string.prefs_default_icon_labels;
		}
		visibility = getBoolPref(keyId, defaultId) ? View.VISIBLE : View.GONE;
		for (int i = 0; i < labelIds.length; i++)
			((TextView)findViewById(labelIds[i])).setVisibility(visibility);
	}

	private boolean isSearching()
	{
		synchronized (searchLock)
		{
			return searchThread != null;
		}
	}

	/**
	 * Clears progress bit 1, then cancels and joins the thread, retrying the join when
	 * interrupted; searchLock is held throughout so no new search can start meanwhile.
	 */
	final void stopSearch()
	{
		synchronized (searchLock)
		{
			setProgressFlag(1, false);
			if (searchThread != null)
			{
				searchThread.cancel();
				boolean retry = true;
				while (retry)
				{
					try
					{
						searchThread.join();
						retry = false;
						searchThread = null;
					} catch (InterruptedException e){};
				}
			}
		}
	}

	private void initSearchHandler()
	{
		searchHandler = new SearcherHandler(this);
	}

	/**
	 * Reruns the search only while the results are on screen; toggleMode reruns it on entry
	 * otherwise.
	 */
	private void refreshIfMatched()
	{
		if (foundMatch && viewMode == 1)
			startSearch(false);
	}

	private void initSlideshowHandler()
	{
		slideshowHandler = new SyncHandler(this);
	}

	/**
	 * Message 2 is scheduled only when none is queued, so starting twice never doubles the pace.
	 */
	private void startSlideshow()
	{
		synchronized (slideshowRunning)
		{
			if (slideshowHandler == null)
				initSlideshowHandler();

			if (!slideshowHandler.hasMessages(2))
				scheduleSlideshow();

			slideshowRunning = true;
		}
	}

	/**
	 * The slide time pref is used directly as the delay in milliseconds.
	 */
	final void scheduleSlideshow()
	{
		slideshowHandler.sendEmptyMessageDelayed(2, getIntPref(R.string.prefs_key_image_slidetime, R.string.prefs_default_image_slidetime));		
	}

	/**
	 * Per-file value under FilePrefs key 1, falling back to the global autokeys pref.
	 */
	private boolean isTextAutokeys()
	{
		return getFileBoolPref(viewFile, 1, R.string.prefs_key_text_autokeys, R.string.prefs_default_text_autokeys);
	}

	/**
	 * Close failures are logged and the map is cleared anyway.
	 */
	final void closeZipFiles()
	{
		for (Object o: openZips.entrySet())
		{
			try
			{
				((ZipFile)((Map.Entry)o).getValue()).close();
			}
			catch (IOException e)
			{
				Log.e("Filer", "closeZipFiles: IOException: " + e);
			}
		}
		openZips.clear();
	}

	/**
	 * Points the ArchiveFile temp folder and the thumbnail disk cache at subfolders of the app
	 * data folder on external storage.
	 */
	private void createAppDirs()
	{
		File sdDir = Environment.getExternalStorageDirectory();
		appDataDir = sdDir.toString() + File.separator + ".filer";
		ArchiveFile.setRoot(sdDir, appDataDir + File.separator + "tmp");

		ThumbnailCache.setCacheDir(appDataDir + File.separator + "icache");
	}

	/**
	 * The pref is a string in thousands, e.g. "500" gives 500000.
	 */
	final long getMaxImageSize()
	{
		return (new Long(defaultPrefs.getString(getString(R.string.prefs_key_max_image_size), getString(R.string.prefs_default_max_image_size)))) * 1000;
	}

	/**
	 * The hint shows only in search mode with no results.
	 */
	final void updateEmptyHint()
	{
		boolean show = false;   
		if (viewMode == 1)
		{
			synchronized (searchLock)
			{
				if (searchFiles.size() == 0)
					show = true;
			}
		}
		hintLabel.setVisibility(show ? View.VISIBLE : View.GONE);	    
	}

	/**
	 * Before layout the grid width is 0, so the display width is used, e.g. 480 pixels over 4
	 * columns gives 120.
	 */
	final int getColumnWidth()
	{
		int width = fileGrid.getWidth();
		if (width == 0)
			width = getDisplayWidth();
		return width / getColumnCount();
	}

	/**
	 * Preloads the name background drawables so list rows can reuse them.
	 */
	private void loadDrawableCache()
	{
		for (int i = 0; i < nameBackgrounds.length; i++)
			drawableCache.put(nameBackgrounds[i], appResources.getDrawable(nameBackgrounds[i]));
	}

	/**
	 * shutDown and interrupt are both sent before joining, retrying the join when interrupted; the
	 * lock is held throughout.
	 */
	final void stopThumbnailThread()
	{
		synchronized (thumbnailLock)
		{
			if (thumbnailThread != null)
			{
				thumbnailThread.shutDown();
				thumbnailThread.interrupt();
				boolean retry = true;
				while (retry)
				{
					try
					{
						thumbnailThread.join();
						retry = false;
						thumbnailThread = null;
					} catch (InterruptedException e)
					{
					}
				}
			}
		}
	}

	/**
	 * Cancels and joins the loader, retrying the join when interrupted; the field is cleared only
	 * after a completed join.
	 */
	final void stopListingThread()
	{
		synchronized (listingLock)
		{
			if (listingThread != null)
			{
				listingThread.cancel();
				boolean retry = true;
				while (retry)
				{
					try
					{
						listingThread.join();
						retry = false;
						listingThread = null;
					} catch (InterruptedException e){};
				}
			}
		}
	}

	private boolean isIconCacheEnabled()
	{
		return getBoolPref(R.string.prefs_key_icache, R.string.prefs_default_icache);
	}

	private boolean isWindowTitleEnabled()
	{
		return getBoolPref(R.string.prefs_key_wintitle, R.string.prefs_default_wintitle);
	}

	/**
	 * Thumbnails are a third or a quarter of the display in each direction, e.g. 480×800 gives
	 * 160×266 or 120×200; nothing starts with the icon cache turned off or a thread already
	 * running.
	 */
	final void startThumbnailThread()
	{
		if (isIconCacheEnabled())
		{
			synchronized (thumbnailLock)
			{
				if (thumbnailThread == null)
				{
					int desiredWidth, desiredHeight;

					if (getBoolPref(R.string.prefs_key_high_thumbs, R.string.prefs_default_high_thumbs))
					{
						desiredWidth = getDisplayWidth() / 3;
						desiredHeight = getDisplayHeight() / 3;
					}
					else
					{
						desiredWidth = getDisplayWidth() / 4;
						desiredHeight = getDisplayHeight() / 4;
					}

					thumbnailThread = new ThumbnailCache(desiredWidth, desiredHeight, listRefreshHandler);
					thumbnailThread.start();
				}
			}
		}
	}

	/**
	 * Unregisters every pending acknowledgement receiver and forgets them, so acknowledgements
	 * arriving later are not handled.
	 */
	private void unregisterTaskerReceivers()
	{
		synchronized (taskerReceivers)
		{
			for (Object br: taskerReceivers.values())
				unregisterReceiver((BroadcastReceiver)br);
			taskerReceivers.clear();
		}
	}

	/**
	 * With the SD root on, the title is the path relative to the root, or the SD card path when
	 * that is empty, and a separator is always appended except to "/" itself, e.g. "music" becomes
	 * "music/".
	 */
	private void updateTitle()
	{
		String newTitle = currentDir.toString();
		if (isSdRootActive())
			newTitle = currentDir.getRelativePath();
		if (newTitle.length() == 0 && isSdRootActive())
			newTitle = FilerUtils.getSdCardDir().toString();
		if (!newTitle.equals(File.separator))
			newTitle += File.separator;
		setTitle(newTitle);
	}

	private void initListRefreshHandler()
	{
		listRefreshHandler = new ListRefreshHandler(this);
	}

	private void initDirLoaderHandler()
	{
		dirLoaderHandler = new DirLoaderHandler(this);
	}

	private void initSeekerHandler()
	{
		seekHandler = new SeekerHandler(this);
	}

	private void initReloadHandler()
	{
		tapHandler = new ReloadHandler(this);
	}

	private void initFlagResetHandler()
	{
		keyHandler = new FlagResetHandler(this);
	}

	/**
	 * Redraws the grid and restores the first visible row, which invalidating would otherwise
	 * lose.
	 */
	private void refreshListKeepPosition()
	{
		int fv = fileGrid.getFirstVisiblePosition();
		browseAdapter.notifyDataSetInvalidated(); // and keep position
		fileGrid.setSelection(fv);
	}

	private boolean isSdRootEnabled()
	{
		return getBoolPref(R.string.prefs_key_sdroot, R.string.prefs_default_sdroot);
	}

	/**
	 * The SD card folder when the SD root pref is on and it exists, otherwise "/".
	 */
	final ArchiveFile getDefaultDir()
	{
		File rootMount = null;

		if (isSdRootEnabled())
			rootMount = FilerUtils.getSdCardDir();

		return rootMount != null && rootMount.exists() ? new ArchiveFile(rootMount) : new ArchiveFile(File.separator);
	}

	private boolean isSdRootActive()
	{
		return isSdRootEnabled() && FilerUtils.getSdCardDir() != null;
	}

	/**
	 * Returns false at the default folder, so back handling falls through to finishing; otherwise
	 * the folder is pushed onto dirHistory before moving up.
	 */
	private boolean navigateUp()
	{
		boolean result = true;
		if (currentDir.equals(getDefaultDir()))
			result = false;
		else
		{
			dirHistory.add(0, currentDir);
			changeDirectory(currentDir.getParentFile());
		}

		return result;
	}

	/**
	 * Thumbnail writes are paused while scrolling or listing and resumed afterwards.
	 */
	private void resumeThumbnails()
	{
		synchronized (thumbnailLock)
		{
			if (thumbnailThread != null)
				thumbnailThread.enableWrites();
		}
	}

	private void pauseThumbnails()
	{
		synchronized (thumbnailLock)
		{
			if (thumbnailThread != null)
				thumbnailThread.disableWrites();
		}
	}

	private void handleVersionChange()
	{
		final PackageManager pm = getPackageManager();

		String lastVersionKey = getString(R.string.prefs_key_last_version);
		int buildVersion = FilerUtils.getVersionCode(pm);
		int lastVersion = defaultPrefs.getInt(lastVersionKey, -1);

		boolean change = false;

		if (lastVersion == -1)
		{
			final String imageMime = "image/*";
			final String textMime = "text/*";

			if (Intents.getSdkVersion() < Build.VERSION_CODES.FROYO)
			{
				FilerUtils.clearPreferredForType(pm, imageMime);
				FilerUtils.clearPreferredForType(pm, textMime);
			}
			showDialogId(11);
			change = true;
		}
		else if (lastVersion != buildVersion)
		{
			if (lastVersion < 3)
			{
				FilerUtils.showLongMessageWithPeriod(this, "I need to clear all my preferences, sorry..");
				clearPrefs(dirPrefs);
				clearPrefs(defaultPrefs);
				clearPrefs(filePrefs);
			}
			change = true;
		}

		if (change)
		{
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putInt(lastVersionKey, buildVersion);
			editor.commit();
		}
	}

	/**
	 * Order: close an open drawer, else leave search mode, else go up one folder when the
	 * back-goes-up pref is on; false lets the caller finish.
	 */
	private boolean handleBackPressed()
	{
		boolean ok = false;

		if (isUiFlagSet(2))
		{
			drawer.animateClose();

			ok = true;
		}
		else if (viewMode == 1)
		{
			toggleMode();
			ok = true;
		}
		else if (getBoolPref(R.string.prefs_key_back_parent, R.string.prefs_default_back_parent) &&
			 navigateUp())
		{
			ok = true;
		}

		return ok;
	}

	/**
	 * Clears the set and leaves select mode; adapters are redrawn by the caller.
	 */
	final void clearSelection()
	{
		selection.clear();
		setSelectMode(false);
	}

	/**
	 * Height is handle height plus label text size plus one icon height, doubled in portrait list
	 * mode, plus 30 pixels or 40 with labels, e.g. 20 + 14 + 96 + 40 = 170.
	 */
	private void updateDrawerHeight()
	{
		int ih1 = ((ImageView)findViewById(R.id.delete_dirprefs)).getDrawable().getIntrinsicHeight();
		int ih2 = drawerHandle.getDrawable().getIntrinsicHeight();
		int lh = (int)dirSizeLabel.getTextSize();
		int h = ih2 + lh;
		if (!isTextFile() && getOrientation() != Configuration.ORIENTATION_LANDSCAPE)
			ih1 *= 2;

		h += ih1;

		float iconSpace = 30;

		if (getBoolPref(R.string.prefs_key_icon_labels, R.string.prefs_default_icon_labels))
			iconSpace += 10;

		h += (int)iconSpace;

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, h);
		flp.gravity = Gravity.BOTTOM;
		drawer.setLayoutParams(flp); 
	}

	/**
	 * INVISIBLE rather than GONE keeps the handle's space in the layout.
	 */
	private void updateDrawerHandle()
	{
		drawerHandle.setVisibility(
		    getBoolPref(R.string.prefs_key_drawer_handle, R.string.prefs_default_drawer_handle) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Reads an int setting from the nearest folder prefs holding it, else from the global pref.
	 */
	private int getDirIntOrDefault(int key, int keyId, int defaultId)
	{
		DirectoryPrefs dp = getDirFlagPrefs(key);
		return dp == null ? getIntPref(keyId, defaultId) : dp.getIntPref(key);
	}

	/**
	 * The global pref is the default, replaced by the file's own value when its FilePrefs has that
	 * key.
	 */
	private int getFileIntOrDefault(File f, int key, int keyId, int defaultId)
	{
		String textFilePrefs = filePrefs.getString(f.toString(), null);

		int result = getIntPref(keyId, defaultId);

		if (textFilePrefs != null)
		{
			FilePrefs fp = new FilePrefs(textFilePrefs);
			if (fp.hasPref(key))
				result = fp.getFileIntPref(key);
		}

		return result;
	}

	/**
	 * Cycles 0, 1, 2 and back to 0, then refreshes that field's icon and label.
	 */
	private void cycleMatchType(int which)
	{
		matchTypes[which] = (matchTypes[which] + 1) % 3;
		updateMatchLabel(which);
	}

	/**
	 * Busy means any bit set, e.g. listing and scan give 2 | 4 = 6. The spinner goes in the title
	 * bar when the title is enabled, else the on-screen progress bar shows.
	 */
	void setProgressFlag(int flag, boolean set)
	{
		try
		{
			if (set)
				progressFlags |= flag;
			else
				progressFlags &= ~flag;

			boolean busy = progressFlags > 0;
			boolean inTitle = busy && isWindowTitleEnabled();
			setProgressBarIndeterminateVisibility(inTitle);
			int barVisibility = (busy && !inTitle) ? View.VISIBLE : View.GONE; 
			progressBar.setVisibility(barVisibility);
		}
		catch (Exception e)
		{
			Log.e("Filer", "showProgress: exception: " + e.getStackTrace());
		}
	}

	/**
	 * FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when system haptic feedback is
	 * off.
	 */
	void hapticFeedback(View v)
	{
		if (getBoolPref(R.string.prefs_key_haptic, R.string.prefs_default_haptic))
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	/**
	 * In search mode the change is deferred through dirChangePending; otherwise a null folder
	 * means the default folder and a listing starts.
	 */
	void changeDirectory(ArchiveFile dir)
	{
		if (viewMode == 1)
		{
			dirChangePending = true;
		}
		else
		{
			dirChangePending = false;

			ArchiveFile defaultDir = getDefaultDir();
			ArchiveFile newDir = dir == null ? new ArchiveFile(defaultDir) : dir;
			currentDir = newDir;
			settingsCache.clear();

			// If the status bar pref for the new folder differs from what the window was built
			// with (bit 128), the activity restarts instead of listing.
			if (isStatusBarShown() != isUiFlagSet(128))
				restartWithState();
			else
				startListing(currentDir);
		}
	}

	/**
	 * Cancels and joins any running scan under dirStatsLock; reload asks the next
	 * onDirectoryChanged to start a fresh one.
	 */
	void stopDirStatsThread(boolean reload)
	{
		synchronized (dirStatsLock)
		{
			setProgressFlag(4, false);

			if (dirStatsThread != null)
			{
				dirStatsThread.cancel();
				boolean retry = true;
				while (retry)
				{
					try
					{
						dirStatsThread.join();
						retry = false;
						dirStatsThread = null;
					}
					catch (InterruptedException e){}
				}
			}

			if (reload)
				autoSeekPending = true;
		}
	}

	/**
	 * The default is a "true" or "false" string resource.
	 */
	boolean getBoolPref(int keyId, int defaultId)
	{
		return defaultPrefs.getBoolean(getString(keyId), new Boolean(getString(defaultId)));
	}

	/**
	 * An empty name fails silently; mkdirs also creates missing parents, and createNewFile reports
	 * failure when the file already exists. Success relists with a size-scan reload.
	 */
	boolean createEntry(String name, boolean isDir)
	{
		boolean ok = false;

		if (name.length() > 0)
		{
			File f = new File(currentDir, name);
			if (isDir)
			{
				if (f.mkdirs())
					ok = true;
				else
					FilerUtils.showError(this, R.string.err_couldnt_create_dir);
			}
			else
			{
				try
				{
					if (f.createNewFile())
						ok = true;
				}
				catch (IOException e) {}

				if (!ok)
					FilerUtils.showError(this, R.string.err_couldnt_create_file);
			}
		}

		if (ok)
		{
			stopDirStatsThread(true);
			changeDirectory(currentDir);
		}

		return ok;
	}

	/**
	 * Moving a file onto itself is refused; a successful move updates locks and search results and
	 * relists the folder.
	 */
	private boolean moveFile(ArchiveFile f, ArchiveFile newFile)
	{
		boolean ok = false;

		if (f.equals(newFile))
		{
			FilerUtils.showErrorText(this, getString(R.string.err_move_to_self) + ": " + f.toString() + " to " + newFile);
		}
		else
		{
			if (f.renameTo(newFile))
			{
				ok = true;
				moveFileRecords(f, newFile, true);
				removeFromSearchList(f);
				checkSearchMatch(newFile, true);
				changeDirectory(currentDir);
			}
			else
			{
				FilerUtils.showErrorText(this, getString(R.string.err_couldnt_move) + ": " + f.toString() + " to " + newFile);
			}
		}

		return ok;
	}

	/**
	 * Values are stored as strings and parsed here, so a non-numeric value throws
	 * NumberFormatException.
	 */
	int  getIntPref(int keyId, int defaultId)
	{
		return new Integer(defaultPrefs.getString(getString(keyId), getString(defaultId)));
	}

	/**
	 * Shows the icon and label for the field's current match type in the chosen icon set.
	 */
	private void updateMatchLabel(int which)
	{
		int matchType = matchTypes[which];
		String defaultIconSet = getString(R.string.prefs_default_skin_icon_set);
		String iconSet = defaultPrefs.getString(getString(R.string.prefs_key_skin_icon_set), defaultIconSet);

		FilerUtils.setImageDrawableSafe(matchIcons[which], SkinPrefs.loadIcon(appResources, iconSet, defaultIconSet, matchConditionIcons[matchType]));
		matchLabels[which].setText(appResources.getStringArray(R.array.match_type_icon_labels)[matchType]);
	}

	/**
	 * Reads the value in effect, possibly inherited, and writes its inverse onto the current
	 * folder's own prefs; an ancestor holding icons on is unchanged, and this folder and its
	 * children now hold off.
	 */
	private void toggleFlagPref(int flag, int keyId, int defaultId)
	{
		boolean on = getFlagForKey(flag, keyId, defaultId);
		DirectoryPrefs dp = getDirViewPrefs();
		dp.setFlag(flag, !on);
		saveDirPrefs(currentDir, dp);
	}

	/**
	 * Any running scan is stopped first; the first-run key is written on the first call, so only
	 * that scan gets the shorter limit.
	 */
	private void startSeeker(File dir)
	{
		synchronized (dirStatsLock)
		{
			autoSeekPending = false;
			setProgressFlag(4, true);
			if (isStatsRunning())
				stopDirStatsThread(false);
			dirStatsThread = null;

			// the very first run is limited in duration
			int limit = Integer.MAX_VALUE;
			String firstRunKey = getString(R.string.prefs_key_first_seeker_run);
			if (!defaultPrefs.contains(firstRunKey))
			{
				limit = 3000;
				defaultPrefs.edit().putBoolean(firstRunKey, false).commit();
			}

			dirStatsThread = new DirSizeThread(System.currentTimeMillis(), dir, limit, seekHandler);
			dirStatsThread.start();
		}
	}

	/**
	 * Inverts the value in effect for the file and saves it in the file's own prefs.
	 */
	private void toggleFileFlag(File file, int flag, int keyId, int defaultId)
	{
		boolean on = getFileBoolPref(file, flag, keyId, defaultId);
		FilePrefs fp = getFileTextPrefs(file);
		fp.setFlag(flag, !on);
		saveFilePrefs(file, fp);
	}

	/**
	 * Folders inside a zip cannot be selected; otherwise the file's selection is toggled.
	 */
	private void selectItem(ArchiveFile f)
	{
		if (f.isZipDirectory())
			FilerUtils.showError(this, R.string.err_cant_select_zip_file_dirs);
		else
		{
			if (selection.contains(f))
				selection.remove(f);
			else
				selection.add(f);
			browseAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Select mode swaps the backgrounds of the three info rows and the drawer handle image.
	 */
	private void setSelectMode(boolean on)
	{
		setUiFlag(1, on);

		int drawableNum = on ? R.drawable.triangle_solid_up_selected : R.drawable.triangle_solid_up;
		int backgroundNum = on ? R.drawable.background_dirinfo_selectmode : R.drawable.background_dirinfo;
		FilerUtils.setBackgroundResourceSafe(searchInfoLayout, backgroundNum);
		FilerUtils.setBackgroundResourceSafe(textInfoLayout, backgroundNum);
		FilerUtils.setBackgroundResourceSafe(dirInfoLayout, backgroundNum);
		FilerUtils.setImageResourceSafe(drawerHandle, drawableNum);
	}

	/**
	 * Reuses an already open ZipFile or opens it read-only; on success toDir gets the ZipFile and
	 * an entry with an empty name, and the zip is recorded in openZips. Returns false with an
	 * error when the zip cannot be opened.
	 */
	private boolean openZip(ArchiveFile fromFile, ArchiveFile toDir)
	{
		ZipFile zip = null;

		if (openZips.containsKey(fromFile))
		{
			zip = (ZipFile)openZips.get(fromFile);
		}
		else
		{
			try
			{
				zip = new ZipFile(fromFile, ZipFile.OPEN_READ);
			} catch (IOException e) {}
		}

		if (zip == null)
		{
			FilerUtils.showError(this, R.string.err_zip_file_open);
		}
		else
		{
			ZipEntry ze = new ZipEntry("");
			toDir.setZipFile(zip);
			toDir.setEntry(ze);
			openZips.put(fromFile, zip);
		}

		return zip != null;
	}

	/**
	 * With the pref off the id stays -1, so every sort label is cleared.
	 */
	private void updateSortIndicators()
	{
		int id = -1;
		int sortType = getSortType();

		if (getBoolPref(R.string.prefs_key_show_sort, R.string.prefs_default_show_sort))
		{
			if (sortType == 0 || sortType == 1)
				id = R.id.icon_label_name_toggle;
			else if (sortType == 2 || sortType == 3)
				id = R.id.icon_label_size_toggle;
			else
				id = R.id.icon_label_ext_toggle;
		}

		for (int l = 0; l < sortLabelIds.length; l++) 
		{
			TextView tv = (TextView)findViewById(sortLabelIds[l]);
			if (id == sortLabelIds[l])
				FilerUtils.setBackgroundDrawableSafe(tv, appResources.getDrawable(R.drawable.background_icon_label_sort_indicator));
			else
				tv.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Shows "pos of total", e.g. "1 of 12".
	 */
	private void showPositionToast(int pos)
	{
		FilerUtils.showInfo(this, Integer.toString(pos) + " " + getString(R.string.word_of) + " " + totalCount);
	}

	/**
	 * Scrolling in a direction stops once the offset passes a third of the drawable size, e.g. a
	 * 900-pixel-wide image stops moving right once scrollX exceeds 300. Only one axis is checked
	 * per call, as each caller moves along one.
	 */
	private void scrollImage(int addX, int addY)
	{
		Drawable d = imageView.getDrawable();
		Rect b = d.getBounds();
		int w = b.right - b.left;
		int h = b.bottom - b.top;

		if (addX > 0)
		{
			if (imageView.getScrollX() > w / 3)
				addX = 0;
		}
		else if (addX < 0)
		{
			if (imageView.getScrollX() < 0 - w / 3)
				addX = 0;
		}
		else if (addY > 0)
		{
			if (imageView.getScrollY() > h / 3)
				addY = 0;
		}
		else if (addY < 0)
		{
			if (imageView.getScrollY() < 0 - h / 3)
				addY = 0;
		}

		if (addX != 0 || addY != 0)
			imageView.scrollBy(addX, addY);
	}

	/**
	 * Acts only when no hardware keyboard is out; hiding works only while a keyword field has
	 * focus.
	 */
	private void toggleSoftKeyboard(boolean on)
	{
		if (appResources.getConfiguration().hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				if (on)
				{
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				else
				{
					EditText focusEdit = getFocusedEditor();
					if (focusEdit != null)
						imm.hideSoftInputFromWindow(focusEdit.getWindowToken(), 0);
				}
			}
		}
	}

	private boolean hasDirPref(File file)
	{
		return dirPrefs.contains(file.toString());
	}

	/**
	 * Sends the file as a file URI under its MIME type; with no MIME type nothing is sent and
	 * false is returned.
	 */
	private boolean shareFile(ArchiveFile f)
	{
		boolean success = false;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra("exit_on_sent", true);
		String mimeType = f.getMimeType();

		if (mimeType.length() > 0)
		{
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + f.toString()));
			intent.setType(mimeType);
			launchIntent(Intent.createChooser(intent, getString(R.string.share_intent_chooser_title)));
			success = true;
		}

		return success;
	}

	private DirectoryPrefs loadDirPrefs(File file)
	{
		return new DirectoryPrefs(dirPrefs.getString(file.toString(), null));
	}

	/**
	 * Cycles 0, 1, 2 and back to 0, then refreshes the label and icon.
	 */
	private void toggleSearchBoolean()
	{
		searchBooleanMode = (searchBooleanMode + 1) % 3;
		updateSearchBooleanIcon();
	}

	/**
	 * Finds viewFile in the active list, then steps with wraparound to the next image, e.g.
	 * forward from index 4 of 5 goes to 0 and back from 0 goes to 4. With no other image it gives
	 * up after count + 2 steps and shows the same file.
	 */
	void stepImage(int direction)
	{
		int count = getListCount();
		int index;
		for (index = 0; index < count && !getFileAt(index).equals(viewFile); index++)
			;

		int matchTries = 0;

		while (true)
		{
			if (direction > 0)
			{
				index++;
				index %= getListCount();
			}
			else
			{
				if (index == 0)
					index = getListCount() - 1;
				else
					index--;
			}

			if (getFileAt(index).isImage())
			{
				viewFile = getFileAt(index);
				break;
			}

			if (matchTries > count)
				break;
			matchTries++;
		}

		showImage();
	}

	/**
	 * searchAll is passed as buildSearchPatterns' noneIsError, so a user-started search reports
	 * empty keywords. The search starts at the default folder or at currentDir according to the
	 * pref.
	 */
	private void startSearchThread(boolean searchAll)
	{
		synchronized (searchLock)
		{
			foundMatch = false;
			if (isSearching())
				stopSearch();

			Pattern[] patterns = buildSearchPatterns(searchAll);
			if (patterns != null)
			{
				searchFiles.clear();
				searchCount = 0;
				updateSearchCount();
				searchAdapter.notifyDataSetChanged();
				ArchiveFile startDir = getBoolPref(R.string.prefs_key_search_root, R.string.prefs_default_search_root) ? getDefaultDir() : currentDir;
				if (searchHandler == null)
					initSearchHandler();
				searchThread = new FileSearchThread(System.currentTimeMillis(), startDir, isShowHidden(), patterns, searchBooleanMode, searchHandler);
				setProgressFlag(1, true);
				searchThread.start();
			}
		}
	}

	boolean isLocked(ArchiveFile f)
	{
		return lockPrefs.contains(f.toString());
	}

	private String getLockCode(File f)
	{
		return lockPrefs.getString(f.toString(), "");
	}

	/**
	 * Applies the icon set to both the list-mode and text-mode tool buttons.
	 */
	private void applySkinIcons()
	{
		String defaultIconSet = getString(R.string.prefs_default_skin_icon_set);
		String iconSet = defaultPrefs.getString(getString(R.string.prefs_key_skin_icon_set), defaultIconSet);

		for (Object o: toolIcons.entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			Drawable d = SkinPrefs.loadIcon(appResources, iconSet, defaultIconSet, (Integer)e.getValue());
			FilerUtils.setImageDrawableSafe((ImageView)this.findViewById((Integer)e.getKey()), d);
		}

		for (Object o: textToolIcons.entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			Drawable d = SkinPrefs.loadIcon(appResources, iconSet, defaultIconSet, (Integer)e.getValue());
			FilerUtils.setImageDrawableSafe((ImageView)this.findViewById((Integer)e.getKey()), d);
		}
	}

	/**
	 * menuItem 8 moves and any other value copies each selected item into currentDir. A copied
	 * folder's old-to-new pairs carry lock records without removing the originals. A move stops at
	 * the first zip or failed rename. Afterwards the selection clears and the folder relists with
	 * a scan reload.
	 */
	void applyActionToSelection(int menuItem)
	{
		for (ArchiveFile selFile: selection)
		{
			boolean copyOk = false;
			String fileName = selFile.getName();
			ArchiveFile to = new ArchiveFile(currentDir, fileName);

			if (menuItem != 8)
			{
				// copy
				if (selFile.isDirectory())
				{
					Map moveRecordsMap = new HashMap();
					if (FilerUtils.copyDirectory(selFile, to, 8192, moveRecordsMap))
					{
						sendMountBroadcast(null);
					}
					else
					{
						FilerUtils.showErrorText(this, getString(R.string.err_copy_dir) + ": " + selFile.toString() + " to " + currentDir);
					}
					Iterator mriter = moveRecordsMap.entrySet().iterator();
					while(mriter.hasNext())
					{
						Map.Entry e = (Map.Entry)mriter.next();
						moveFileRecords(new ArchiveFile((File)e.getKey()), new ArchiveFile((File)e.getValue()), false);
						checkSearchMatch((File)e.getValue(), false);
					}
				}
				else
				{
					if (selFile.isInZip())
					{
						if (selFile.unpackTo(to, 8192))
							copyOk = true;
						else
							FilerUtils.showError(this, R.string.err_zip_entry_extract);
					}
					else
					{
						if (FilerUtils.copyFile(selFile, to, 8192))
							copyOk = true;
						else
							FilerUtils.showErrorText(this, getString(R.string.err_copy_file) + ": " + selFile.toString() + " to " + currentDir);
					}
					if (copyOk)
					{
						moveFileRecords(selFile, to, false);
						checkSearchMatch(to, false);
					}
				}
			}
			else
			{
				// move
				if (selFile.isZip())
				{
					FilerUtils.showError(this, R.string.err_cant_change_zip_file);
					break;
				}
				else
				{
					if (renameSafely(selFile, to))
					{
						sendMountBroadcast(null);
					}
					else
						break;
				}
			}
		}

		clearSelection();
		stopDirStatsThread(true);
		refreshIfMatched();
		changeDirectory(currentDir);
	}

	/**
	 * Builds the action list for one file from its type, whether it is in a zip, whether it is
	 * selected and the show-action prefs; calledOnSingle means at most one item is selected. The
	 * list is sorted alphabetically before being returned.
	 */
	private String[] buildMenuActions(ArchiveFile f)
	{
		List actions = new ArrayList();
		boolean calledOnSingle = selection.size() <= 1;
		boolean selectedAlready = selection.contains(f);
		boolean notInZipFile = !f.isInZip();

		if (notInZipFile)
			actions.add("Delete");
		if (calledOnSingle && notInZipFile)
			actions.add("Rename");

		if (getBoolPref(R.string.prefs_key_show_select, R.string.prefs_default_show_select))
		{
			if (selectedAlready)
				actions.add("Deselect");
			else
			{
				if (notInZipFile || !f.isDirectory())
					actions.add("Select");
			}
		}

		if (getBoolPref(R.string.prefs_key_show_lock, R.string.prefs_default_show_lock))
		{
			if (isLocked(f))
				actions.add("Unlock");
			else
				actions.add("Lock");
		}

		if (notInZipFile && getBoolPref(R.string.prefs_key_show_hide, R.string.prefs_default_show_hide))
		{
			if (f.isHidden())
				actions.add("UnHide");
			else
				actions.add("Hide");
		}

		if (f.isDirectory())
		{
			if (notInZipFile && getBoolPref(R.string.prefs_key_show_encrypt, R.string.prefs_default_show_encrypt))
			{
				actions.add("Decrypt Contents");
				actions.add("Encrypt Contents");
			}

			if (notInZipFile)
			{
				String actionOne = defaultPrefs.getString(getString(R.string.prefs_key_action_dir_one), "");
				if (actionOne.length() > 0) 
					actions.add(actionOne);
				String actionTwo = defaultPrefs.getString(getString(R.string.prefs_key_action_dir_two), "");
				if (actionTwo.length() > 0)
					actions.add(actionTwo);
			}
		}
		else
		{
			if (notInZipFile && getBoolPref(R.string.prefs_key_show_encrypt, R.string.prefs_default_show_encrypt))
				if (f.isTec()) 
					actions.add("Decrypt");
				else
					actions.add("Encrypt");

			if (notInZipFile && calledOnSingle && getBoolPref(R.string.prefs_key_audio_preview, R.string.prefs_default_audio_preview) &&
			    f.isAudio())
				actions.add("Sample");

			if (f.isImage() && calledOnSingle && getBoolPref(R.string.prefs_key_show_wallpaper, R.string.prefs_default_show_wallpaper))
				actions.add("Set As Wallpaper");

			if ((f.getMimeType().length() > 0) &&
			    getBoolPref(R.string.prefs_key_show_share, R.string.prefs_default_show_share))
				actions.add("Share");

			if (calledOnSingle && getBoolPref(R.string.prefs_key_show_open_as, R.string.prefs_default_show_open_as))
				actions.add("Open As");

			if (notInZipFile && getBoolPref(R.string.prefs_key_show_zip, R.string.prefs_default_show_zip))
			{
				if (f.toString().endsWith(".zip"))
					actions.add("UnZip");
				else
					actions.add("Zip");
			}

			if (notInZipFile)
			{
				String actionOne = defaultPrefs.getString(getString(R.string.prefs_key_action_file_one), "");
				if (actionOne.length() > 0) 
					actions.add(actionOne);
				String actionTwo = defaultPrefs.getString(getString(R.string.prefs_key_action_file_two), "");
				if (actionTwo.length() > 0)
					actions.add(actionTwo);
			}
		}

		Collections.sort(actions);

		String [] sActions = new String[actions.size()];
		for (int s = 0; s < actions.size(); s++)
			sActions[s] = (String)actions.get(s);

		return sActions;
	}

	/**
	 * Each non-empty keyword is quoted and anchored by its match type, e.g. "foo" with type 1
	 * gives "^\Qfoo\E", case-insensitive because it is all lower case. Returns null when both
	 * fields are empty.
	 */
	private Pattern[] buildSearchPatterns(boolean noneIsError)
	{
		Pattern[] patterns = new Pattern[2];

		for (int k = 0; k < 2; k++)
		{
			Pattern p = null;

			String keyword = keywordFields[k].getText().toString();

			if (keyword.length() > 0)
			{
				String re = Pattern.quote(keyword);
				switch (matchTypes[k])
				{
				case 0: break;
				case 1: re = "^" + re; break;
				case 2: re += "$"; break;
				default: Log.e("Filer", "bad match type: " + matchTypes[k]);
				}

				// all lower case keyword: match case insensitive
				int flag =  keyword.toLowerCase().equals(keyword) ? Pattern.CASE_INSENSITIVE : 0;

				p = Pattern.compile(re,flag);
			}

			patterns[k] = p;
		}

		// When only the second field has text, its pattern moves to slot 0, so slot 0 is never
		// empty in a returned array.
		if (patterns[0] == null)
		{
			if (patterns[1] == null)
			{
				if (noneIsError)
					FilerUtils.showError(this, R.string.err_search_no_keyword);
				patterns = null;
			}
			else
			{
				patterns[0] = patterns[1];
				patterns[1] = null;
			}
		}

		return patterns;
	}

	private void updateAutokeysLabel()
	{
		textAutokeysLabel.setText(
		    isTextAutokeys() ? 
		    R.string.icon_label_text_autokeys_toggle_on :
		    R.string.icon_label_text_autokeys_toggle_off);
	}

	private void clearUiFlag(int flag)
	{
		setUiFlag(flag, false);
	}

	/**
	 * Removes the first matching entry and redraws only if something was removed.
	 */
	private void removeFromSearchList(File f)
	{
		boolean removed = false;
		for (int r = 0; r < searchFiles.size(); r++)
		{
			if (((ArchiveFile)searchFiles.get(r)).equals(f))
			{
				searchFiles.remove(r);
				removed = true;
				break;
			}
		}

		if (removed)
			searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Zoom grows or shrinks the drawable bounds by a percentage of their right and bottom edges,
	 * e.g. bounds 400×300 at 10% give steps of 40 and 30, so zooming in yields (-40, -30, 440,
	 * 330). Zooming out to no larger than the view snaps back to intrinsic size at scroll 0,0.
	 */
	private void zoomImage(boolean zoomIn)
	{
		Drawable d = imageView.getDrawable();
		Rect b = d.getBounds();

		int zoomAmount = zoomIn ?
		    getIntPref(R.string.prefs_key_image_zoomin, R.string.prefs_default_image_zoomin) :
		    getIntPref(R.string.prefs_key_image_zoomout, R.string.prefs_default_image_zoomout);

		int xAmount = b.right * zoomAmount / 100;
		int yAmount = b.bottom * zoomAmount / 100;

		if (zoomIn)
		{
			d.setBounds(b.left - xAmount, b.top - yAmount, b.right + xAmount, b.bottom + yAmount);
		}
		else
		{
			int scaledWidth = b.right - xAmount - (b.left + xAmount);
			int scaledHeight = b.bottom - yAmount - (b.top + yAmount);

			// restrict zoom out so image not lost
			if (scaledWidth <= imageView.getWidth() && scaledHeight <= imageView.getHeight())
			{
				imageView.scrollTo(0, 0);
				d.setBounds(0,0,d.getIntrinsicWidth(), d.getIntrinsicHeight());
			}				    
			else
				d.setBounds(b.left + xAmount, b.top + yAmount, b.right - xAmount, b.bottom - yAmount);
		}
		imageView.invalidate();
	}

	private void updateSearchBooleanIcon()
	{
		searchBooleanLabel.setText(appResources.getStringArray(R.array.match_boolean)[searchBooleanMode]);
		String defaultIconSet = getString(R.string.prefs_default_skin_icon_set);
		String iconSet = defaultPrefs.getString(getString(R.string.prefs_key_skin_icon_set), defaultIconSet);
		FilerUtils.setImageDrawableSafe(searchBooleanIcon, SkinPrefs.loadIcon(appResources, iconSet, defaultIconSet, booleanIcons[searchBooleanMode]));
	}

	void setUiFlag(int f)
	{
		setUiFlag(f, true);
	}

	/**
	 * Removes queued slideshow messages; stopMode also marks the slideshow stopped, while false
	 * pauses it for the image prefs screen.
	 */
	void stopSlideshowTimer(boolean stopMode)
	{
		synchronized (slideshowRunning)
		{
			if (slideshowHandler != null)
			{
				if (slideshowHandler.hasMessages(2))
					slideshowHandler.removeMessages(2);
				if (stopMode)
					slideshowRunning = false;
			}
		}
	}

	/**
	 * On success lists redraw for the new size and bit 32 is cleared, disarming the save prompt on
	 * back.
	 */
	boolean saveTextFile(File file)
	{
		boolean success;

		success = FilerUtils.writeStringToFile(textEditor.getText().toString(), file);

		if (success)
		{
			browseAdapter.notifyDataSetInvalidated();
			searchAdapter.notifyDataSetInvalidated();
			clearUiFlag(32);
		}
		else
			FilerUtils.showErrorText(this, getString(R.string.err_failed_text_save) + ": " + file);

		return success;
	}

	/**
	 * Entering search reruns it when a match was flagged; leaving relists when a folder change was
	 * deferred.
	 */
	private void toggleMode()
	{
		viewMode = viewMode == 1 ? 0 : 1;
		updateVisibility();
		if (viewMode == 1)
		{
			// entering
			if (foundMatch)
				startSearch(false);
			else
				searchAdapter.notifyDataSetInvalidated();
		}
		else
		{
			// leaving
			if (dirChangePending)
				changeDirectory(currentDir);
			else
				browseAdapter.notifyDataSetInvalidated();
		}
	}

	private void toggleFlagUi(int flag)
	{
		if (isUiFlagSet(flag))
			clearUiFlag(flag);
		else
			setUiFlag(flag);
	}

	/**
	 * A null file means external storage; sent only with the pref on.
	 */
	void sendMountBroadcast(File f)
	{
		if (getBoolPref(R.string.prefs_key_send_mount, R.string.prefs_default_send_mount))
		{
			Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
			if (f == null)
				f = Environment.getExternalStorageDirectory();

			if (f != null)
				intent.setData(Uri.parse("file://" + f));

			mountBroadcastSent = true;
			sendBroadcast(intent);
		}
	}

	/**
	 * With reopenIMM set and autokeys on, the soft keyboard is shown before the text size is
	 * applied.
	 */
	private void applyTextSize(boolean reopenIMM)
	{   
		if (reopenIMM && isTextAutokeys())
		{
			toggleSoftKeyboard(true);
		} 
		textEditor.setTextSize(getFileIntOrDefault(viewFile, FilePrefs.PREF_TEXT_SIZE, R.string.prefs_key_text_textsize, R.string.prefs_default_text_textsize));
	}

	/**
	 * Shows viewFile as an image or text, whichever it is.
	 */
	private void loadCurrentFile()
	{
		if (isImageFile())
		{
			showImage();
		}
		else if (isTextFile())
		{
			loadTextFile();
		}
		else
			Log.e("Filer", "setFromFile: not file mode");
	}

	final boolean isUiFlagSet(int flag)
	{
		return (uiFlags & flag) > 0;
	}

	/**
	 * Exactly one of image view, text editor, search list or grid is shown: image mode hides the
	 * drawer too, text mode shows the text drawer content, and list mode shows search or browse
	 * content by viewMode.
	 */
	final void updateVisibility()
	{
		int gridVisibility = View.GONE;
		int searchListVisibility = View.GONE;
		int imageVisibility = View.GONE;
		int drawerVisibility = View.GONE;
		int textEditorVisibility = View.GONE;
		int textModeVisibility = View.GONE;
		int searchModeVisibility = View.GONE;
		int browseModeVisibility = View.GONE;

		if (isImageFile())
		{
			imageVisibility = View.VISIBLE;
		}
		else if (isTextFile())
		{
			updateAutokeysLabel();
			drawerVisibility = View.VISIBLE;
			textModeVisibility = View.VISIBLE;
			textEditorVisibility = View.VISIBLE;
		}
		else
		{
			// file list
			drawerVisibility = View.VISIBLE;
			if (viewMode == 1)
			{
				searchModeVisibility = View.VISIBLE;
				searchListVisibility = View.VISIBLE;
			}
			else
			{
				browseModeVisibility = View.VISIBLE;
				gridVisibility = View.VISIBLE;
			}
		}

		searchModeContent.setVisibility(searchModeVisibility);
		browseModeContent.setVisibility(browseModeVisibility);
		textModeContent.setVisibility(textModeVisibility);
		searchList.setVisibility(searchListVisibility);
		fileGrid.setVisibility(gridVisibility);
		imageView.setVisibility(imageVisibility);
		textEditor.setVisibility(textEditorVisibility);
		drawer.setVisibility(drawerVisibility);
		if (drawerVisibility == View.VISIBLE)
		{
			updateDrawerHeight();
			updateIconLabelVisibility();
		}
		updateEmptyHint();
	}

	/**
	 * Keeps the first visible item in view across the column change.
	 */
	private void setColumns(int orientation)
	{
		int f = fileGrid.getFirstVisiblePosition();

		int columns = orientation == Configuration.ORIENTATION_LANDSCAPE ? 
		    getLandscapeColumns() :
		    getPortraitColumns();
		fileGrid.setNumColumns(columns);

		fileGrid.setSelection(f);
	}

	/**
	 * The nearest folder, from currentDir up, whose prefs hold the flag wins, e.g. in
	 * /sdcard/music/rock a sort stored on /sdcard/music applies when rock has none.
	 */
	private DirectoryPrefs getDirFlagPrefs(int flag)
	{
		DirectoryPrefs dp = null;

		if (!settingsCache.containsKey(flag))
		{
			// nearest ancestor directory with the setting wins
			File dir = currentDir;
			while (dir != null && dir.toString().length() > 0)
			{
				if (hasDirPref(dir))
				{
					DirectoryPrefs fdp = loadDirPrefs(dir);
					if (fdp != null && fdp.hasPref(flag))
					{
						dp = fdp;
						break;
					}
				}
				dir = dir.getParentFile();
			}

			// A null result is cached too, so a flag set nowhere is searched for once per folder.
			settingsCache.put(flag, dp);
		}
		else
		{
			dp =  (DirectoryPrefs)settingsCache.get(flag);
		}

		return dp;
	}

	/**
	 * Removes only the current folder's own prefs; settings inherited from ancestors still apply
	 * after the relist.
	 */
	private void deleteDirPrefs()
	{
		drawer.close();
		removeFilePref(dirPrefs, currentDir);
		changeDirectory(currentDir);
		FilerUtils.showMessageWithPeriod(this, R.string.message_dirprefs_deleted);
	}

	/**
	 * Falls back to the display height before layout, e.g. 800 / 120 gives 6 rows.
	 */
	private int getVisibleRows(int cellSize)
	{
		int h = fileGrid.getHeight();
		if (h == 0)
			h = getDisplayHeight();
		return h / cellSize;
	}

	/**
	 * Decodes the image down-sampled to the display size; a failed decode reports an error and
	 * closes the file, which may finish the activity.
	 */
	private boolean showImage()
	{
		Bitmap bitmap = FilerUtils.decodeSampledBitmap(viewFile.toString(), getDisplayWidth(), getDisplayHeight(), null);

		if (bitmap == null)
		{
			FilerUtils.showErrorText(this, getString(R.string.err_failed_image_load) + ": " + viewFile);
			clearViewFile();
		}
		else
		{
			try
			{
				imageView.setImageBitmap(bitmap);
			}
			catch (OutOfMemoryError e)
			{
				FilerUtils.showWarning(this, R.string.warn_oom);
			}
		}

		return bitmap != null;
	}

	/**
	 * Returns the pref for keys with long-press actions, or -1 for any other key.
	 */
	private int getLongKeyPref(int keyCode)
	{
		int keyPref = -1;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_SEARCH: keyPref = getIntPref(R.string.prefs_key_longsearch, R.string.prefs_default_longsearch); break;
		case KeyEvent.KEYCODE_BACK:   keyPref = getIntPref(R.string.prefs_key_longback,   R.string.prefs_default_longback);   break;
		case KeyEvent.KEYCODE_CALL:   keyPref = getIntPref(R.string.prefs_key_longcall,   R.string.prefs_default_longcall);   break;
		case KeyEvent.KEYCODE_CAMERA: keyPref = getIntPref(R.string.prefs_key_longcamera, R.string.prefs_default_longcamera); break;
		}

		return keyPref;
	}

	/**
	 * Bit 8 is set around setText, and bits 32 and 8 are cleared at the end, so a freshly loaded
	 * file starts with the save prompt disarmed. A failed read closes the file.
	 */
	private boolean loadTextFile()
	{
		String content = null;
		try
		{
			FileInputStream source = new FileInputStream(viewFile);
			content = FilerUtils.readToString(new InputStreamReader(source));
		}
		catch (FileNotFoundException e)
		{
		}
		catch (OutOfMemoryError e)
		{
			FilerUtils.showWarning(this, R.string.warn_oom);
		}

		if (content == null)
		{
			FilerUtils.showErrorText(this, getString(R.string.err_failed_text_load) + ": " + viewFile);
			clearViewFile();
			textSizeLabel.setVisibility(View.GONE);
		}
		else
		{
			setUiFlag(8);
			textEditor.setText(content);
			textSizeLabel.setVisibility(View.VISIBLE);
			textSizeLabel.setText(FilerUtils.formatSize(viewFile.length()));
			applyTextSize(viewFile.canWrite());
		}

		clearUiFlag(32);			
		clearUiFlag(8);
		return content != null;
	}

	/**
	 * Returns null and logs when the position is past the end of the active list.
	 */
	final ArchiveFile getFileAt(int position)
	{
		ArchiveFile f = null;

		List files = getActiveList();

		if (files == null)
			Log.w("Filer", "getFile: null files");
		else if (files.size() <= position)
			Log.w("Filer", "getFile: not that many files");
		else
			f = (ArchiveFile)files.get(position);

		return f;
	}

	/**
	 * When the activity was opened just to view this file (bit 4), closing it finishes the
	 * activity.
	 */
	final void clearViewFile()
	{
		viewFile = null;
		if (isUiFlagSet(4))
			finish();
		else
			updateVisibility();
	}

	/**
	 * Records the id before showDialog so onCreateDialog and onPrepareDialog accept the request.
	 */
	final void showDialogId(int id)
	{
		pendingDialog = id;
		showDialog(id);
	}

	private boolean isTextOrImage()
	{
		return isImageFile() || isTextFile();
	}

	/**
	 * Text size steps by 2 and is never decreased from 2 or below, e.g. 14 becomes 16 or 12. Every
	 * branch applies the text size afterwards.
	 */
	private void onTextPrefClick(int id)
	{
		switch (id)
		{
		case R.id.text_delete_dirprefs:  removeFilePref(filePrefs, viewFile); break;
		case R.id.text_autokeys_toggle:  toggleFileFlag(viewFile, 1, R.string.prefs_key_text_autokeys, R.string.prefs_default_text_autokeys); updateAutokeysLabel(); break;
		case R.id.text_zoom_out: 
		case R.id.text_zoom_in:
		{
			int curTextSize = getFileIntOrDefault(viewFile, FilePrefs.PREF_TEXT_SIZE, R.string.prefs_key_text_textsize, R.string.prefs_default_text_textsize);
			if (id == R.id.text_zoom_in)
				curTextSize += 2;
			else if (curTextSize > 2)
				curTextSize -= 2;
			FilePrefs fp = getFileTextPrefs(viewFile);
			fp.setTextSize(curTextSize);
			saveFilePrefs(viewFile, fp);
			break;
		}
		default: Log.e("Filer", "onClickTextPref: bad id: " + id); break;
		}

		applyTextSize(false);
	}

	private boolean isImageFile()
	{
		return viewFile != null && viewFile.isImage();
	}

	private boolean isTextFile()
	{
		return viewFile != null && viewFile.isText();
	}

	/**
	 * Picks the first image in the active list and shows it as position 1.
	 */
	private void selectFirstImage()
	{
		for (int i = 0; i < getListCount(); i++)
		{
			if (getFileAt(i).isImage())
			{
				viewFile = getFileAt(i);
				break;
			}
		}

		showPositionToast(1);
		showImage();
	}

	/**
	 * Picks the last image and shows it as position totalCount.
	 */
	private void selectLastImage()
	{
		for (int i = getListCount() - 1; i >= 0; i--)
		{
			if (getFileAt(i).isImage())
			{
				viewFile = getFileAt(i);
				break;
			}
		}

		showPositionToast(totalCount);
		showImage();
	}

	/**
	 * True when any selected item's name already exists in currentDir; onOptionsItemSelected then
	 * warns with dialog 25 before copying or moving.
	 */
	private boolean selectionExists()
	{
		boolean exist = false;

		for (ArchiveFile selFile: selection)
		{
			String fileName = selFile.getName();
			ArchiveFile to = new ArchiveFile(currentDir, fileName);

			exist = to.exists() ? true : exist;
		}

		return exist;
	}

	private void resetKeyDownTime()
	{
		keyDownTime = -1;
	}

	private void updateSkin()
	{
		applySkinIcons();
		updateSearchBooleanIcon();
		updateMatchLabel(0);
		updateMatchLabel(1);
	}

	/**
	 * Removes the dialog so the next showDialogId builds it afresh.
	 */
	private void dismissDialog()
	{
		if (pendingDialog != -1)
		{
			removeDialog(pendingDialog);
			pendingDialog = -1;
		}
	}

	/**
	 * Saves state into the launch intent and relaunches. Codes go through the static restartCodes
	 * so they never sit in the intent, and finish comes before the launch.
	 */
	private void restartWithState()
	{
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		saveState(bundle);
		restartCodes = enteredCodes.size() > 0 ? new ArrayList(enteredCodes) : null;
		bundle.remove("entered_codes");
		intent.putExtras(bundle);
		getIntent().replaceExtras(bundle);
		finish();
		launchIntent(intent);
	}

	final boolean isShowIcons()
	{
		return getFlagForKey(2, R.string.prefs_key_show_icons, R.string.prefs_default_show_icons);
	}

	/**
	 * Returns only the current folder's own prefs, never an ancestor's, so edits written back stay
	 * on this folder.
	 */
	public DirectoryPrefs getDirViewPrefs()
	{
		return hasDirPref(currentDir) ? loadDirPrefs(currentDir) : new DirectoryPrefs();
	}

	public FilePrefs getFileTextPrefs(File file)
	{
		String textFilePrefs = filePrefs.getString(file.toString(), null);
		return textFilePrefs == null ? new FilePrefs() : new FilePrefs(textFilePrefs);
	}

	/**
	 * Action numbers 0 to 10 are the choices held in the image key prefs. Scroll steps are a
	 * percentage of intrinsic size, e.g. 25% of an 800-pixel width gives 200.
	 */
	public void doImageAction(int keyIndex)
	{
		Drawable d = imageView.getDrawable();
		int scrollPercent = getIntPref(R.string.prefs_key_image_scroll, R.string.prefs_default_image_scroll);
		int scrollX = d.getIntrinsicWidth() * scrollPercent / 100;
		int scrollY = d.getIntrinsicHeight() * scrollPercent / 100;

		switch (keyIndex)
		{
		case 0: break; // don't do anything
		case 1:    zoomImage(true);  break;
		case 2:   zoomImage(false); break;
		case 3:      stepImage(1);  break;
		case 4:      stepImage(-1); break;
		case 5:   selectFirstImage(); break;
		case 6:   selectLastImage(); break;
		case 7:      scrollImage(0 - scrollX, 0);  break;
		case 8:     scrollImage(scrollX, 0); break;
		case 9:        scrollImage(0, 0 - scrollY); break;
		case 10:      scrollImage(0, scrollY);  break;
		default: Log.e("Filer", "doImageAction: unknown: " + keyIndex); break;
		}
	}

	/**
	 * Applies an action chosen in the action dialog to the tapped file, or to the whole selection
	 * when that file is selected. Lock and unconfirmed Delete open dialogs first; the delete
	 * dialog's listener calls back with confirmed set.
	 */
	public void runFileAction(String action, boolean confirmed)
	{
		ArchiveFile selFile =  getFileAt(selectedPosition);

		boolean[] batchMode = { false };
		boolean ok = false;

		if (action.equals("Lock"))
		{
			showDialogId(5);
		}
		else if (action.equals("Delete") && !confirmed)
		{
			showDialogId(23);
		}
		else if (action.equals("Select"))
		{
			if (selFile.isZipDirectory()) 
				FilerUtils.showError(this, R.string.err_cant_select_zip_file_dirs);
			else
			{
				selection.add(selFile);
				browseAdapter.notifyDataSetInvalidated();
				searchAdapter.notifyDataSetInvalidated();
			}
		}
		else if (action.equals("Deselect"))
		{
			selection.remove(selFile);
			searchAdapter.notifyDataSetInvalidated();
			browseAdapter.notifyDataSetInvalidated();
		}
		else if (selection.contains(selFile))
		{
			if (action.equals("Share"))
			{
				shareSelection(selection);
			}
			else
			{
				Iterator i = selection.iterator();
				int sel = 1;
				// Stops at the first failure; the last item gets lastInBatch true, e.g. with 3
				// selected the calls see sel 1, 2 and 3.
				while (i.hasNext() && applyAction(action, (ArchiveFile)i.next(), sel == selection.size(), batchMode))
				{
					sel++;
					ok = true;
				}
			}
			clearSelection();
		}
		else
		{
			ok = applyAction(action, selFile, true, batchMode);
		}

		// Shows the spinner while broadcast acknowledgements are outstanding.
		if (taskerReceivers.size() > 0) 
			setProgressFlag(8, true);

		// A built broadcast request skips the relist here.
		if (ok && !batchMode[0])
		{
			if (action == "Delete")
			{
				stopDirStatsThread(true);
			}
			changeDirectory(currentDir);
			refreshIfMatched();
		}
	}    

	public int getOrientation()
	{
		return appResources.getConfiguration().orientation;
	}

	/**
	 * Unlocked when the path's code is among the codes entered this session.
	 */
	public boolean isEnteredCode(File f)
	{
		String lockCode = getLockCode(f);
		return enteredCodes.contains(lockCode);
	}

	/**
	 * Returns a keyword field only when it has focus, else null.
	 */
	public EditText getFocusedEditor() 
	{
		EditText et = null;
		View v = getWindow().getCurrentFocus();
		if (v != null) 
		{
			for (int k = 0; k < 2; k++)
				if (v.equals(keywordFields[k])) 
				{
					et = keywordFields[k];
					break;
				}
		}
		return et;
	}

	/**
	 * Request 0 returns from the main prefs and reacts to the change flags MyPreferences set, 1
	 * from image prefs and restarts a running slideshow with the new timing, 2 from text prefs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0)
		{
			// New thumbnail sizes invalidate the disk cache and the running thread; the thread is
			// not restarted here.
			if (MyPreferences.highThumbsChanged)
			{
				stopThumbnailThread();
				ThumbnailCache.clearDiskCache();
			}
			if (MyPreferences.restartRequired)
				restartWithState();
			else
			{
				updateDrawerHandle();
				updateDrawerHeight();
				updateIconLabelVisibility();
				updateSortIndicators();
				if (MyPreferences.skinChanged)
				{
					updateSkin();
					applyBackgroundColours();
				}
				if (MyPreferences.listingChanged)
				{
					changeDirectory(currentDir);
					foundMatch = true;
				}
				else
				{
					if (MyPreferences.hiddenChanged && showHiddenOverride == null)
					{
						foundMatch = true;
						changeDirectory(currentDir);
					}
					if (MyPreferences.columnsChanged)
						setColumns(getOrientation());
					if (MyPreferences.dirInfoChanged)
					{
						updateTitle();
						updateDirInfo();
					}
					if (MyPreferences.listNeedsRefresh)
					{
						searchAdapter.notifyDataSetInvalidated();
						browseAdapter.notifyDataSetInvalidated();
					}
				}
			}	    
			refreshIfMatched();
		}
		else if (requestCode == 1)
		{
			synchronized (slideshowRunning)
			{
				if (slideshowRunning)
				{
					stopSlideshowTimer(true);
					startSlideshow();
				}
			}
		}
		else if (requestCode == 2)
		{
			applyTextSize(false);
			updateDrawerHeight();
			updateIconLabelVisibility();
			updateSkin();
			applyBackgroundColours();
			updateAutokeysLabel();
		}
	}

	/**
	 * Bit 256 tells the following onDismiss that the dialog was cancelled, so no action runs.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		dismissDialog();
		setUiFlag(256);
	}

	/**
	 * Drawer buttons dispatch by id; the sort toggles and other list toggles fall through to
	 * handleToggleClick.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.delete_dirprefs)
		{
			// The folder-prefs button deletes the file's prefs in text mode and the folder's prefs
			// otherwise.
			if (isTextFile())
				onTextPrefClick(id);
			else
				deleteDirPrefs();
		}
		else if (id == R.id.text_autokeys_toggle ||
			 id == R.id.text_zoom_in ||
			 id == R.id.text_zoom_out || id == R.id.text_delete_dirprefs)
		{
			onTextPrefClick(id);
		}
		else if (id == R.id.search_toggle || id == R.id.browse_toggle)
			toggleMode();
		else if (id == R.id.search)
			startSearch(true);
		else if (id == R.id.search_boolean)
			toggleSearchBoolean();
		else if (id == R.id.search_match_type)
			cycleMatchType(0);
		else if (id == R.id.search_match_type_two)
			cycleMatchType(1);
		else if (id == R.id.browse_mode_drawer_content_layout ||
			 id == R.id.text_mode_drawer_content_layout ||
			 id == R.id.search_mode_drawer_content_layout)
		{
			// nothing
		}
		else
			handleToggleClick(v);
	}

	/**
	 * Handles rotation without a restart: rebuilds the layout and carries over the shown image,
	 * the editor text and both keywords. Bit 64 is cleared so the next thumb-scroll width change
	 * starts from width minus one.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Drawable toImageView = null;
		String toTextView = null;
		if (isImageFile())
			toImageView = imageView.getDrawable();
		else if (isTextFile())
			toTextView = textEditor.getText().toString();

		String matchText = keywordFields[0].getText().toString();
		String matchTextTwo = keywordFields[1].getText().toString();

		buildLayout();

		updateSortIndicators();

		setColumns(newConfig.orientation);

		clearUiFlag(64);

		if (toImageView != null)
		{
			try
			{
				imageView.setImageDrawable(toImageView);
			}
			catch (OutOfMemoryError e)
			{
				FilerUtils.showWarning(this, R.string.warn_oom);
			}
		}
		else if (toTextView != null)
		{
			// Bit 8 brackets the restore as in loadTextFile.
			setUiFlag(8);
			textEditor.setText(toTextView);
			clearUiFlag(8);
		}

		if (matchText != null)
			keywordFields[0].setText(matchText);

		if (matchTextTwo != null)
			keywordFields[1].setText(matchTextTwo);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each setup step records a stage number on failure, so the launch error names where it
	 * stopped, and the activity finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		// stage reported on failure
		int stage = -1;

		try
		{
			super.onCreate(savedInstanceState);
			appResources = getResources();
			layoutInflater = LayoutInflater.from(this);

			try
			{
				createAppDirs();
			}
			catch (Exception e) { stage = 1; throw e; }

			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			lockPrefs = getSharedPreferences("lock", Context.MODE_PRIVATE);
			dirPrefs = getSharedPreferences("dprefs", Context.MODE_PRIVATE);
			filePrefs = getSharedPreferences("fprefs", Context.MODE_PRIVATE);

			try
			{
				handleVersionChange();
			}
			catch (Exception e) { stage = 2; throw e; }

			matchTypes[0] = 0;
			matchTypes[1] = 0;
			searchBooleanMode = 0;
			try
			{
				if (isSdRootEnabled() && FilerUtils.getSdCardDir() == null)
					FilerUtils.showWarning(this, R.string.err_nosd);

				if (!isIconCacheEnabled())
				{
					synchronized (thumbnailLock)
					{
						ThumbnailCache.clearDiskCache();
					}
				}
			}
			catch (Exception e) { stage = 3; throw e; }

			try
			{
				initDirLoaderHandler();
			}
			catch (Exception e) { stage = 4; throw e; }

			try
			{
				initSeekerHandler();
			}
			catch (Exception e) { stage = 5; throw e; }

			try
			{
				initListRefreshHandler();
			}
			catch (Exception e) { stage = 6; throw e; }

			// Window features must be requested before setContentView, which buildLayout calls.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			if (!isWindowTitleEnabled())
				requestWindowFeature(Window.FEATURE_NO_TITLE);

			browseAdapter = new FileListAdapter(this, true);
			searchAdapter = new FileListAdapter(this, false);
			try
			{
				loadDrawableCache();
			}
			catch(Exception e) { stage = 7; throw e; }

			// Restore state 
			Intent intent = getIntent();
			Bundle bundle = null;

			// A fresh launch reads intent extras and a re-creation reads the saved state; a
			// missing bundle becomes empty.
			if (intent != null && savedInstanceState == null)
				bundle = intent.getExtras();
			else
				bundle = savedInstanceState;

			if (bundle == null)
				bundle = new Bundle();

			// Only launch bundles take stashed restart codes; saved state already holds its own.
			if (bundle != savedInstanceState)
				takeLaunchCodes(bundle);

			boolean restored;
			try
			{
				restored = restoreState(bundle, intent == null ? null : intent.getData());
			}
			catch(Exception e) { stage = 8; throw e; }

			if (!restored)
				return;

			// Bit 128 records whether the window was built with a status bar, which
			// changeDirectory compares against each folder's pref.
			if (isStatusBarShown())
				setUiFlag(128);
			else
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
				clearUiFlag(128);
			}

			try
			{
				buildLayout();
			}
			catch (Exception e) { stage = 9; throw e; }

			try
			{
				if (isTextOrImage())
					loadCurrentFile();
				else
					FilerUtils.showTipIfNeeded(this, R.string.tip_toolbar, 2);
			}
			catch (Exception e) { stage = 10; throw e; }

			// handlers and threads
			try
			{
				startThumbnailThread();
			}
			catch (Exception e) { stage = 11; throw e; }

			try
			{
				changeDirectory(currentDir);
			}
			catch (Exception e) { stage = 12; throw e; }

			try
			{
				registerMediaReceiver();
			}
			catch (Exception e) { stage = 13; throw e; }

			try
			{
				findBlockedDir();
			}
			catch (Exception e) { stage = 14; throw e; }
		}
		catch (Exception e)
		{
			FilerUtils.showErrorText(this, "launch error " + stage + ": " + e.toString());
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * A request that did not come through showDialogId gets an empty Dialog. Passcode and name
	 * dialogs share one builder path; HTML dialogs get their page in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		if (pendingDialog == -1)
		{
			Log.w("Filer", "onCreateDialog: skipping, didn't just show one!");
			dialog = new Dialog(this);
		}
		else
		{	    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			switch (id)
			{	
			case 1:
				dialog = new ActionDialog(this, actionIcons);
				dialog.setOnCancelListener(this);
				dialog.setOnDismissListener(this);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 12:
			case 19:
			{
				EditText et = new EditText(this);
				et.setSingleLine();
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				builder.setView(et);

				DialogInterface.OnClickListener clickListener;
				DialogInterface.OnClickListener cancelListener = null;
				int titleId = R.string.get_passcode_dialog_title;
				boolean numeric = true;

				// Dialog 19 edits the file name for save-as and 4 the tapped file's name; both
				// preselect the name.
				if (id == 19)
				{
					et.setText(viewFile.getName());
					et.selectAll();
					clickListener = new CreateFileClickListener(this, et);
					titleId = R.string.menu_label_text_save_as;
					numeric = false;
				}
				else if (id == 8)
				{
					clickListener = new CreateFileDialogListener(this, et);
				}
				else if (id == 12)
				{
					// The blocked folder's dialog names the folder and finishes the activity on
					// cancel.
					builder.setTitle(getString(R.string.get_passcode_dialog_title) + ": " + blockedDir.toString());
					clickListener = new PasswordConfirmListener(this, et);
					cancelListener = new DismissFinishListener(this);
					titleId = -1;
				}
				else if (id == 9)
				{
					clickListener = new CreateDirDialogListener(this, et);
				}
				else if (id == 7)
				{
					clickListener = new CreateLinkDialogListener(this, et);
				}
				else if (id == 5)
				{
					clickListener = new LockSelectionListener(this, et);
				}
				else if (id == 2)
				{
					clickListener = new DeleteListener(this, et);
					titleId = R.string.new_file_dialog_title;
					numeric = false;
				}
				else if (id == 3)
				{
					clickListener = new CreateDirListener(this, et);
					titleId = R.string.new_dir_dialog_title;
					numeric = false;
				}
				else
				{
					et.setText(getFileAt(selectedPosition).getName());
					et.selectAll();
					clickListener = new GoToPathListener(this, et);
					titleId = R.string.rename_dialog_title;
					numeric = false;
				}

				// Passcode dialogs use phone-style numeric input with a hidden cursor.
				if (numeric)
				{
					et.setCursorVisible(false);
					et.setInputType(InputType.TYPE_CLASS_PHONE);
				}

				if (titleId != -1)
					builder.setTitle(titleId);
				builder.setPositiveButton(R.string.button_label_ok, clickListener);
				builder.setNegativeButton(R.string.button_label_cancel, cancelListener);

				dialog = builder.create();
			}
			break;
			case 10:
			case 11:
			case 15:
			case 17:
			case 20:
			case 22:
				dialog = new HtmlDialog(this);
				break;
			case 13:
				builder.setTitle(R.string.open_as_title);
				builder.setItems(AUDIO_IMAGE_VIDEO_TEXT_DEFAULT_LABELS, new FilterSelectListener(this));
				dialog = builder.create();
				break;
			case 14:
				builder.setTitle(R.string.clear_handler_title);
				builder.setItems(AUDIO_IMAGE_VIDEO_TEXT_LABELS, new MimeTypeClickListener(this));
				dialog = builder.create();
				break;
			case 18:
				builder.setTitle(R.string.dialog_title_text_save);
				builder.setPositiveButton(R.string.word_yes, new ActionClickListener(this));
				builder.setNeutralButton(R.string.word_no, new CancelClickListener(this));
				builder.setNegativeButton(R.string.button_label_cancel, null);
				dialog = builder.create();
				break;
			case 21:
				builder.setTitle(R.string.dialog_need_tasker_title);
				builder.setMessage(R.string.dialog_need_tasker_message);
				builder.setPositiveButton(R.string.word_ok, null);
				builder.setNeutralButton(R.string.word_about, new HelpClickListener(this));
				builder.setNegativeButton(R.string.message_install_now, new LaunchClickListener(this));
				dialog = builder.create();
				break;
			case 23:
				builder.setTitle(R.string.dialog_title_confirm_delete);
				builder.setPositiveButton(R.string.button_label_ok, new DeleteClickListener(this));
				builder.setNegativeButton(R.string.button_label_cancel, null);
				dialog = builder.create();
				break;
			case 24:
				builder.setTitle(R.string.dialog_need_tasker_permission_title);
				builder.setMessage(R.string.dialog_need_tasker_permission_message);
				builder.setPositiveButton(R.string.word_ok, null);
				dialog = builder.create();
				break;
			case 25:
				builder.setTitle(R.string.word_warning);
				builder.setMessage(R.string.dialog_file_exists_message);
				builder.setPositiveButton(R.string.word_ok, new OpenClickListener(this));
				builder.setNegativeButton(R.string.button_label_cancel, null);
				dialog = builder.create();
				break;
			default:
				dialog = null;
				break;
			}
		}
		return dialog;
	}

	/**
	 * Worker threads are stopped before the temp files are deleted and the zips closed.
	 */
	@Override
	public void onDestroy()
	{
		if (mediaReceiver != null) 
			unregisterReceiver(mediaReceiver);
		stopListingThread();
		stopSearch();
		stopDirStatsThread(false);
		stopSlideshowTimer(true);
		stopThumbnailThread();
		FilerUtils.deleteFilesIn(ArchiveFile.tempDir);
		closeZipFiles();

		super.onDestroy();
	}

	/**
	 * After a cancel the flag is just cleared; after the action dialog closes any other way, its
	 * chosen item runs unconfirmed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		dismissDialog();
		if (isUiFlagSet(256))
		{
			clearUiFlag(256);
		}
		else if (dialog.getClass() == ActionDialog.class)
		{
			resetKeyDownTime();
			runFileAction(((ActionDialog)dialog).getSelectedItem(), false);
		}
	}

	@Override
	public void onDrawerClosed()
	{
		clearUiFlag(2);
	}

	@Override
	public void onDrawerOpened()
	{
		setUiFlag(2);
	}

	/**
	 * In select mode a tap toggles selection. With a double-tap action set, the first tap starts
	 * the 500 ms timer and a second tap inside it runs the double-tap action; otherwise taps run
	 * the single-tap action at once.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id)
	{
		ArchiveFile f = getFileAt(pos);
		int doubleTapAction = getIntPref(R.string.prefs_key_doubletap, R.string.prefs_default_doubletap);

		if (isUiFlagSet(1))
		{
			selectItem(f);
		}
		else if (doubleTapAction != 0)
		{
			// wait to see whether a second tap follows
			synchronized(tapPending)
			{
				if (!tapPending)
				{
					selectedPosition = pos;
					tapView = parent;
					scheduleTap();
				}
				else
				{
					cancelTapTimer();
					handleTap(parent, 1, pos);
				}
			}
		}
		else
		{
			handleTap(parent, 0, pos);
		}
	}

	/**
	 * Only long presses on the two file lists are handled, but the press is always consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int pos, long id)
	{
		Adapter a = parent.getAdapter();
		if (a.equals(browseAdapter) || a.equals(searchAdapter))
		{
			selectedPosition = pos;
			tapView = parent;
			hapticFeedback(parent);
			handleTap(parent, 2, pos);
		}
		return true;
	}

	/**
	 * In image mode back closes the image and the D-pad runs the image key actions, with centre
	 * timed for a long press. In text mode back closes the drawer or applies the save option. In
	 * list mode keys with a long-press pref start timing on their first down.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (isImageFile())
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					stopSlideshowTimer(true);
					clearViewFile();
					resetKeyDownTime();
					return true;
				}
				else
				{
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_DPAD_LEFT: 
						doImageAction(getIntPref(R.string.prefs_key_image_c_left, R.string.prefs_default_image_c_left));
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT: 
						doImageAction(getIntPref(R.string.prefs_key_image_c_right, R.string.prefs_default_image_c_right));
						return true;
					case KeyEvent.KEYCODE_DPAD_UP: 
						doImageAction(getIntPref(R.string.prefs_key_image_c_up, R.string.prefs_default_image_c_up));
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN: 
						doImageAction(getIntPref(R.string.prefs_key_image_c_down, R.string.prefs_default_image_c_down));
						return true;
					case KeyEvent.KEYCODE_DPAD_CENTER:
						if (event.getRepeatCount() == 0)
							keyDownTime = System.currentTimeMillis();
						scheduleKeyTimer();
						return true;
					}
				}
			}
			else if (isTextFile())
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if (isUiFlagSet(2))
						drawer.animateClose();
					else
					{
						// Save option 2 saves and closes, 1 asks through dialog 18, and anything
						// else, or a read-only or unmarked file, closes without saving.
						int keyOP = viewFile.canWrite() && isUiFlagSet(32) ?
						    getIntPref(R.string.prefs_key_text_saveoption, R.string.prefs_default_text_saveoption) :
						    0;

						if (keyOP == 2)
						{
							saveTextFile(viewFile);
							clearViewFile();
						}
						else if (keyOP == 1)
						{
							showDialogId(18);
						}
						else
							clearViewFile();
					}
					return true;
				}
			}
			else
			{
				int longPressPref = getLongKeyPref(keyCode);
				if (longPressPref > 0)
				{
					if (event.getRepeatCount() == 0)
					{
						keyDownTime = System.currentTimeMillis();
						scheduleKeyTimer();
					}
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Elapsed time over 400 ms runs the key's long-press action. A short search press enters or
	 * leaves search and opens the drawer; any other short timed press acts as back.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean done = false;
		if (event.getAction() == KeyEvent.ACTION_UP) 
		{
			int longPressPref = getLongKeyPref(keyCode);
			long keyDownTimeElapsed = System.currentTimeMillis() - keyDownTime;

			cancelKeyTimer();

			if (isImageFile())
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				{
					if (keyDownTimeElapsed > 400)
						doImageAction(getIntPref(R.string.prefs_key_image_c_centre_long, R.string.prefs_default_image_c_centre_long));
					else
						doImageAction(getIntPref(R.string.prefs_key_image_c_centre, R.string.prefs_default_image_c_centre));
					done = true;
				}
			}
			else if (longPressPref >= 0 && keyDownTime != -1)
			{
				if (keyDownTimeElapsed > 400)
				{
					done = true;

					switch (longPressPref)
					{
					// Long-press actions: 1 back, 2 default folder, 3 finish, 4 relist, 5 drawer,
					// 6 select mode, 7 search mode.
					case 0: Log.e("Filer", "onKeyUp: got key up for ignored key"); done = false; break;
					case 1: if (!handleBackPressed()) finish(); break;
					case 2: changeDirectory(getDefaultDir()); break;
					case 3: finish(); break;
					case 4: changeDirectory(currentDir); break;
					case 5: drawer.animateToggle(); break;
					case 6: setSelectMode(!isUiFlagSet(1)); break;
					case 7: toggleMode(); break;
					default: Log.e("Filer", "bad long back key pref: " + longPressPref); done = false; break;
					}
				}
				else if (keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					toggleMode();
					if (!drawer.isOpened())
						drawer.animateToggle();
					done = true;
				}
				else
				{
					if (!handleBackPressed())
						finish();
					done = true;
				}
			}
		}

		resetKeyDownTime();

		return done ? true : super.onKeyUp(keyCode, event);
	}

	/**
	 * Long press on a sort toggle switches between its pair of sort types, e.g. name flips 0 to 1,
	 * and from a size sort it starts at 0. The sort is saved on the current folder and the folder
	 * relisted.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		synchronized (listingLock)
		{
			if (isUiFlagSet(16))
			{
				int newSortType = -1;
				int existingSortType = getSortType();
				if (view.getId() == R.id.filename_toggle)
				{
					newSortType = existingSortType == 0 ? 1 : 0;
				}
				else if (view.getId() == R.id.filesize_toggle)
				{
					newSortType = existingSortType == 2 ? 3 : 2;
				}
				else if (view.getId() == R.id.extension_toggle)
				{
					newSortType = existingSortType == 4 ? 5 : 4;
				}

				if (newSortType != -1)
				{
					hapticFeedback(view);

					DirectoryPrefs dp = getDirViewPrefs();
					dp.setSort(newSortType);
					saveDirPrefs(currentDir, dp);
					settingsCache.remove(DirectoryPrefs.PREF_SORT);

					changeDirectory(currentDir);
					String[] sortNames = appResources.getStringArray(R.array.sort_names);
					FilerUtils.showToast(this, sortNames[newSortType] + " " + getString(R.string.word_sort));
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A MAIN intent restores state from its extras and shows the list. Any other intent opens its
	 * URI; an explicit MIME type skips the type check and overrides the file's type. A zip is
	 * opened as a folder.
	 */
	@Override
	public void onNewIntent(Intent i)
	{
		Uri u =  i.getData();
		if (i.getAction() != null && i.getAction().equals(Intent.ACTION_MAIN))
		{
			Bundle b = i.getExtras();
			if (b == null)
				b = new Bundle();
			takeLaunchCodes(b);
			if (restoreState(b, u))
			{
				viewFile = null;
				updateVisibility();
				changeDirectory(currentDir);
			}
		}
		else
		{
			String explicitMimeType = i.getType();
			ArchiveFile file = fileFromUri(u, explicitMimeType == null);
			if (file != null)
			{
				if (explicitMimeType != null)
					file.setMimeType(explicitMimeType);

				viewFile = file;
				if (file.isZip())
				{
					currentDir = new ArchiveFile(file.toString());
					if (openZip(file, currentDir))
						viewFile = null;
				}

				updateVisibility();
				loadCurrentFile();

				if (file.isZip())
					changeDirectory(currentDir);
			}
		}
	}

	/**
	 * Menu ids match those added in onPrepareOptionsMenu. Select ids 9, 10 and 11 add all entries,
	 * files or folders and remove the rest, e.g. id 10 with file a and folder b selects a and
	 * deselects b.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		lastMenuItem = id;

		switch (id)
		{
		case 1:
			MyPreferences.resetFlags();
			launchIntentForResult(new Intent(this, MyPreferences.class), 0);
			break;
		case 2:
			showDialogId(2);
			break;
		case 3:
			showDialogId(3);
			break;
		case 4:
			changeDirectory(currentDir);
			break;
		case 5:
			showDialogId(10);
			break;
		case 6:
			clearSelection();
			browseAdapter.notifyDataSetInvalidated();
			break;
		case 7:
		case 8:
			// An existing name in the target folder triggers dialog 25 first.
			if (selectionExists())
				showDialogId(25);
			else
				applyActionToSelection(id);
			break;
		case 9:
		case 10:
		case 11:
		{
			int count = getListCount();
			for (int s = 0; s < count; s++)
			{
				ArchiveFile f = getFileAt(s);
				if (id == 9 ||
				    id == 10 && f.isFile() ||  
				    id == 11 && f.isDirectory())
				{
					if (!f.isZipDirectory())
						selection.add(f);
				}
				else
				{
					selection.remove(f);
				}
			}
			browseAdapter.notifyDataSetInvalidated();
			break;
		}
		case 12:
		{
			int count = getListCount();
			for (int s = 0; s < count; s++)
				selection.remove(getFileAt(s));
			browseAdapter.notifyDataSetInvalidated();
			break;
		}
		case 14:
			synchronized (thumbnailLock)
			{
				ThumbnailCache.clearDiskCache();
			}
			FilerUtils.showMessageWithPeriod(this, R.string.message_done);
			break;
		case 15:
			clearPrefs(dirPrefs);
			FilerUtils.showMessageWithPeriod(this, R.string.message_done);
			changeDirectory(currentDir);
			break;
		case 16:
			showDialogId(14);
			break;
		case 19:
		{
			File sdDir = FilerUtils.getSdCardDir();
			if (sdDir == null)
				FilerUtils.showError(this, R.string.err_nosd);
			else
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + sdDir)));
			break;
		}
		case 20:
		case 25:
			showDialogId(20);
			break;
		case 21:
			showDialogId(15);
			break;
		case 22:
			startSlideshow();
			break;
		case 23:
			stopSlideshowTimer(true);
			break;
		case 24:
			stopSlideshowTimer(false);
			launchIntentForResult(new Intent(this, ImagePreferences.class), 1);
			break;
		case 26:
			showDialogId(17);
			break;
		case 27:
			launchIntentForResult(new Intent(this, TextPreferences.class), 2);
			break;
		case 28:
			clearPrefs(filePrefs);
			FilerUtils.showMessageWithPeriod(this, R.string.message_done);
			applyTextSize(false);
			break;
		case 29:
			if (saveTextFile(viewFile))
				FilerUtils.showMessageWithPeriod(this, R.string.message_done);
			break;
		case 30:
			removeDialog(19); // made anew, so that its field holds the file's name
			showDialogId(19);
			break;
		case 31:
			loadTextFile();
			FilerUtils.showMessageWithPeriod(this, R.string.message_done);
			break;
		default: return false;
		}

		return true;
	}

	/**
	 * The action dialog title is the relative path, with "/" for folders and a count of other
	 * selected items, e.g. "music/ (+2)" with 3 selected.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		if (pendingDialog == -1)
			Log.w("Filer", "onPrepareDialog: skipping, didn't just show one!");
		else
		{
			switch (id)
			{
			case 1:
				if (selectedPosition != -1)
				{
					ActionDialog ad = (ActionDialog)dialog;
					ArchiveFile f = getFileAt(selectedPosition);
					if (f != null)
					{
						String path = f.getRelativePath();
						if (f.isDirectory())
							path += "/";
						if (selection.size() > 1)
							path += " (+" + (selection.size() - 1) + ")";
						ad.populate(path, buildMenuActions(f), f);
					}
				}
				break;
			case 10:
				((HtmlDialog)dialog).showPage(R.string.asset_file_help);
				break;
			case 11:
				((HtmlDialog)dialog).showPage(R.string.asset_file_first_run);
				break;
			case 15:
				((HtmlDialog)dialog).showPage(R.string.asset_file_image_help);
				break;
			case 17:
				((HtmlDialog)dialog).showPage(R.string.asset_file_text_help);
				break;
			case 20:
				((HtmlDialog)dialog).showPage(R.string.asset_file_about);
				break;
			case 22:
				((HtmlDialog)dialog).showPage(R.string.asset_file_about_tasker);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Rebuilt on each open: image mode offers slideshow and prefs, text mode offers save and
	 * reload, and list mode offers selection and creation items depending on whether anything is
	 * selected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		menu.clear();

		if (isImageFile())
		{
			synchronized (slideshowRunning)
			{
				if (slideshowRunning)
					menu.add(0, 23, 0, R.string.menu_label_image_stop_timer).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				else
					menu.add(0, 22, 0, R.string.menu_label_image_start_timer).setIcon(android.R.drawable.ic_menu_slideshow);
			}
			menu.add(0, 24, 0, R.string.menu_label_prefs).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, 20, 0, R.string.menu_label_about).setIcon(android.R.drawable.ic_menu_info_details);
			menu.add(0, 21, 0, R.string.menu_label_help).setIcon(android.R.drawable.ic_menu_help);
		}
		else if (isTextFile())
		{
			menu.add(0, 29, 0, R.string.menu_label_text_save).setIcon(android.R.drawable.ic_menu_save);
			menu.add(0, 30, 0, R.string.menu_label_text_save_as).setIcon(android.R.drawable.ic_menu_save);
			menu.add(0, 31, 0, R.string.menu_label_reload).setIcon(R.drawable.ic_menu_refresh);
			menu.add(0, 27, 0, R.string.menu_label_prefs).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, 25, 0, R.string.menu_label_about).setIcon(android.R.drawable.ic_menu_info_details);
			menu.add(0, 26, 0, R.string.menu_label_help).setIcon(android.R.drawable.ic_menu_help);
			menu.add(0, 28, 0, R.string.menu_label_text_clear_fileprefs).setIcon(R.drawable.ic_menu_clear_playlist);
		}
		else
		{
			SubMenu selectOps = menu.addSubMenu(0, 9998, 0, R.string.submenu_label_select).setIcon(android.R.drawable.ic_menu_agenda);
			{
				selectOps.add(0, 9,  0, R.string.menu_label_select_all);
				selectOps.add(0, 10, 0, R.string.menu_label_select_files);
				selectOps.add(0, 11, 0, R.string.menu_label_select_dirs);
				selectOps.add(0, 12, 0, R.string.menu_label_select_none);
			}
			menu.add(0, 4, 0, R.string.menu_label_refresh).setIcon(R.drawable.ic_menu_refresh);

			if (selection.size() > 0)
			{
				menu.add(0, 6, 0, R.string.menu_label_cancel_selection).setIcon(R.drawable.ic_menu_clear_playlist);

				// Copy and move are offered only outside zips.
				if (!currentDir.isInZip())
				{
					menu.add(0, 7, 0, R.string.menu_label_copy_selection).setIcon(R.drawable.ic_menu_play_clip);
					menu.add(0, 8, 0, R.string.menu_label_move_selection).setIcon(R.drawable.ic_menu_forward);
				}
			}
			else
			{
				SubMenu newOps = menu.addSubMenu(0, 9999, 0, R.string.submenu_label_new).setIcon(android.R.drawable.ic_menu_add);
				{
					newOps.add(0, 2, 0, R.string.menu_label_new_file);
					newOps.add(0, 3, 0, R.string.menu_label_new_dir);
				}
				menu.add(0, 1, 0, R.string.menu_label_prefs).setIcon(android.R.drawable.ic_menu_preferences);
				menu.add(0, 5, 0, R.string.menu_label_about_and_help).setIcon(android.R.drawable.ic_menu_info_details);
				SubMenu more = menu.addSubMenu(0, 9995, 0, R.string.submenu_label_more).setIcon(android.R.drawable.ic_menu_more);
				{
					more.add(0, 14, 0, R.string.menu_label_clear_cache);
					more.add(0, 15, 0, R.string.menu_label_clear_dirprefs);
					if (Intents.getSdkVersion() < Build.VERSION_CODES.FROYO)
						more.add(0, 16, 0, R.string.menu_label_clear_preferred_activity);
					if (FilerUtils.getSdCardDir() != null)
						more.add(0, 19, 0, R.string.menu_label_scan_sd);
				}
			}
		}
		return true;
	}

	/**
	 * When saving runs out of memory, as with a large text file, the text is dropped before this
	 * activity's own state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		try
		{
			super.onSaveInstanceState(bundle);
		}
		catch(OutOfMemoryError e)
		{
			Log.w("Filer", "onSaveInstanceState: oom, probably large text file");
			if (isTextFile())
			{
				viewFile = null;
				textEditor.setText("");
			}
			e.printStackTrace();
		}
		saveState(bundle);
	}

	/**
	 * Remembers the visible range for onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int first, int count, int total)
	{
		firstVisible = first;
		visibleCount = count;
	}

	/**
	 * Thumbnail writes pause while scrolling; when scrolling stops in browse mode the visible
	 * images are queued and writes resume.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int state)
	{
		switch (state)
		{
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (viewMode == 0 && (firstVisible + visibleCount) < dirFiles.size())
				queueThumbnails(firstVisible, visibleCount);
			resumeThumbnails();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			pauseThumbnails();
			break;
		default: Log.e("Filer", "unexpected scroll state: " + state); break;
		}
	}

	/**
	 * Dropping the screen-off receiver also clears entered codes, so locked items need codes again
	 * after the activity stops.
	 */
	@Override
	public void onStop()
	{
		unregisterTaskerReceivers();
		unregisterScreenOffReceiver();
		super.onStop();
	}
}
