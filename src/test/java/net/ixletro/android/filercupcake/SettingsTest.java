/*
 * Exercises the settings screen, the skin colour screen and its colour wheel, the help dialog and
 * several options-menu tools under Robolectric. Settings open through menu item 1, which must
 * start MyPreferences for a result with request code 0. change imitates an edit by running the
 * preference's change listener and storing the value only when it returns true. back finishes the
 * settings and answers the request so the listing reloads. Static flags on MyPreferences record
 * what a change needs and are reset before the tests that read them.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.preference.*;
import android.view.*;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** Settings and their return, skin colours, help pages, menu tools. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	Intent request;

	/**
	 * The dot file .hid stays out of the listing until the hidden setting is turned on.
	 */
	@Before public void folder() throws Exception {
		dir = tmp.newFolder("s");
		new File(dir, "a.txt").createNewFile();
		new File(dir, ".hid").createNewFile();
	}

	/**
	 * The request intent is kept so back can answer that same request, and the settings activity
	 * is built from it.
	 */
	MyPreferences openSettings(Filer f) {
		shadowOf(f).clickMenuItem(1);
		ShadowActivity.IntentForResult r = shadowOf(f).getNextStartedActivityForResult();
		assertEquals(0, r.requestCode);
		request = r.intent;
		return Robolectric.buildActivity(MyPreferences.class, request).setup().get();
	}

	/**
	 * The answer is RESULT_CANCELED with no data, so the changes seen after return cannot come
	 * from the result itself.
	 */
	void back(Filer f, Activity settings) {
		settings.finish();
		shadowOf(f).receiveResult(request, Activity.RESULT_CANCELED, null);
		TestUtil.waitForListing(f);
	}

	/** As the framework does on a click or a dialog's OK: listener first, stored only if it agrees. */
	static boolean change(PreferenceActivity p, String key, Object v) {
		Preference pref = p.findPreference(key);
		boolean ok = pref.getOnPreferenceChangeListener().onPreferenceChange(pref, v);
		if (ok && pref instanceof CheckBoxPreference) ((CheckBoxPreference)pref).setChecked((Boolean)v);
		else if (ok && pref instanceof ListPreference) ((ListPreference)pref).setValue((String)v);
		else if (ok) ((EditTextPreference)pref).setText((String)v);
		return ok;
	}

	/**
	 * Time 0 and meta state 0; dispatchTouchEvent hands the event to the view's own touch
	 * handling.
	 */
	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Both changes apply only after back relists the folder: .hid shows and the grid has 4
	 * columns.
	 */
	@Test public void hiddenFilesAndColumnsSetInSettingsApplyOnReturn() {
		Filer f = TestUtil.start(dir);
		assertFalse(TestUtil.names(f).contains(".hid"));
		MyPreferences p = openSettings(f);
		change(p, "hidden", true);
		change(p, "pcolumns", "4");
		back(f, p);
		assertTrue(TestUtil.names(f).contains(".hid"));
		assertEquals(4, f.fileGrid.getNumColumns());
	}

	@Test public void preferenceChangesSetFlagsAndSummariesAndRefuseBadImageSize() {
		// The flags are static, so values left by earlier tests are cleared first.
		MyPreferences.resetFlags();
		MyPreferences p = Robolectric.buildActivity(MyPreferences.class).setup().get();
		assertEquals("Show files whose names start with a dot.", p.findPreference("hidden").getSummary());
		assertEquals("Name", p.findPreference("sort").getSummary());
		// Each row is key, new value and expected summary: a list preference shows the chosen
		// entry's label, "2" giving "Size", and a checkbox shows its off text.
		Object[][] changes = { {"sort", "2", "Size"}, {"longsearch", "6", "Select mode"}, {"pcolumns", "4", "4"},
			{"filesize", false, "No"}, {"dirinfo", false, "Show folder size and counts in the drawer."} };
		for (Object[] c : changes) {
			change(p, (String)c[0], c[1]);
			assertEquals(c[2], p.findPreference((String)c[0]).getSummary());
		}
		// These five changes set the listing, columns, refresh and folder-info flags but not
		// restart, high-thumbs or hidden; high_thumbs then sets restart and its own flag, while
		// sbar sets restart alone.
		assertTrue(MyPreferences.listingChanged && MyPreferences.columnsChanged && MyPreferences.listNeedsRefresh && MyPreferences.dirInfoChanged);
		assertFalse(MyPreferences.restartRequired || MyPreferences.highThumbsChanged || MyPreferences.hiddenChanged);
		change(p, "high_thumbs", true);
		assertTrue(MyPreferences.restartRequired && MyPreferences.highThumbsChanged);
		MyPreferences.resetFlags();
		change(p, "sbar", true);
		assertTrue(MyPreferences.restartRequired && !MyPreferences.highThumbsChanged);

		MyPreferences.resetFlags();
		// A non-numeric size is refused by the listener: a toast shows, text and summary stay at
		// 2000 and no refresh is flagged; the numeric "12" is accepted and flags one.
		assertFalse(change(p, "max_image_size", "12a"));
		assertEquals("Error: not a number.", ShadowToast.getTextOfLatestToast());
		assertEquals("2000", p.findPreference("max_image_size").getSummary());
		assertEquals("2000", ((EditTextPreference)p.findPreference("max_image_size")).getText());
		assertFalse(MyPreferences.listNeedsRefresh);
		assertTrue(change(p, "max_image_size", "12"));
		assertTrue(MyPreferences.listNeedsRefresh);
	}

	@Test public void cellColourPickedOnTheWheelIsStoredAndTheGridTakesIt() {
		Filer f = TestUtil.start(dir);
		MyPreferences p = openSettings(f);
		ListView list = p.getListView();
		// The skin entry is the last row of the settings list; its intent must resolve to
		// SkinPrefs through the package manager.
		int skin = list.getCount() - 1;
		list.performItemClick(null, skin, skin);
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(SkinPrefs.class.getName(), p.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		SkinPrefs s = Robolectric.buildActivity(SkinPrefs.class, i).setup().get();
		s.findViewById(R.id.sample_cell_back_colour).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		View wheel = ((ViewGroup)d.findViewById(android.R.id.content)).getChildAt(0);
		// The first tap picks the ring colour at (100,150), and the second, released at the centre
		// (100,100), confirms it and closes the dialog; the stored int must then be the grid cell
		// background after return.
		tap(wheel, 100, 150);
		tap(wheel, 100, 100);
		assertFalse(d.isShowing());
		int picked = 0xFFBF4000;
		assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(s).getInt("skin_cell_back_colour", 0));
		s.finish();
		back(f, p);
		View cell = f.fileGrid.getChildAt(0).findViewById(R.id.root_layout);
		assertEquals(picked, ((ColorDrawable)cell.getBackground()).getColor());
	}

	/**
	 * Stored colours 1, 2 and 3 are set first; the text variant shows only the text-view row,
	 * whose sample takes the stored 3, and the defaults button rewrites all three keys and the
	 * sample.
	 */
	@Test public void defaultsRestoreColoursAndTextVariantShowsOnlyTextRow() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		sp.edit().putInt("skin_back_colour", 1).putInt("skin_cell_back_colour", 2).putInt("skin_textview_back_colour", 3).commit();
		SkinPrefs s = Robolectric.buildActivity(SkinPrefs.class, new Intent("net.ixletro.android.TEXT_SKIN_PREFS")).setup().get();
		assertEquals(View.GONE, s.findViewById(R.id.back_colour_layout).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.cell_back_colour_layout).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.textview_back_colour_layout).getVisibility());
		assertEquals(3, ((ColorDrawable)s.findViewById(R.id.sample_textview_back_colour).getBackground()).getColor());
		s.findViewById(R.id.button_defaults).performClick();
		assertEquals(-16777216, sp.getInt("skin_back_colour", 0));
		assertEquals(-15658735, sp.getInt("skin_cell_back_colour", 0));
		assertEquals(-14540254, sp.getInt("skin_textview_back_colour", 0));
		assertEquals(-14540254, ((ColorDrawable)s.findViewById(R.id.sample_textview_back_colour).getBackground()).getColor());
	}

	@Test public void wheelGivesTheRingColourAtTheTouchAndReportsOnlyAReleaseInTheCentre() {
		final ArrayList<Integer> got = new ArrayList<Integer>();
		// dialogId is static and is passed to the listener with the colour, so each report adds
		// two entries.
		ColorPickerDialog.dialogId = 2;
		ColorWheelView w = new ColorWheelView(RuntimeEnvironment.getApplication(), (o, n) -> { got.add(o); got.add(n); }, 0);
		// A release away from the centre reports nothing, even after a press at the centre.
		touch(w, MotionEvent.ACTION_DOWN, 150, 100);
		touch(w, MotionEvent.ACTION_DOWN, 100, 100);
		touch(w, MotionEvent.ACTION_UP, 100, 150);
		assertTrue(got.isEmpty());
		// A centre tap reports the colour last picked on the ring, here the one at (150,100); the
		// move to (100,50) picks another, reported by the next centre tap.
		tap(w, 100, 100);
		touch(w, MotionEvent.ACTION_MOVE, 100, 50);
		tap(w, 100, 100);
		assertEquals(java.util.Arrays.asList(2, 0xFFFFFF00, 2, 0xFF0000BF), got);
	}

	@Test public void helpFromTheMenuFollowsLinksBackAndForward() {
		Filer f = TestUtil.start(dir);
		// Menu item 5 opens the help HtmlDialog on help.html from the app's assets.
		shadowOf(f).clickMenuItem(5);
		HtmlDialog h = (HtmlDialog)ShadowDialog.getLatestDialog();
		ShadowWebView w = shadowOf(h.webView);
		String base = "file:///android_asset/";
		assertEquals(base + "help.html", w.getLastLoadedUrl());
		// Pages are pushed into the shadow's history by hand so back and forward have entries to
		// move between.
		w.pushEntryToHistory(base + "help.html");
		// a link inside the assets stays in the WebView, which follows it and records it
		assertFalse(w.getWebViewClient().shouldOverrideUrlLoading(h.webView, base + "about.html"));
		w.pushEntryToHistory(base + "about.html");
		// After a page finishes, back shows because an earlier entry exists, and forward is
		// invisible at the end of the history.
		w.getWebViewClient().onPageFinished(h.webView, base + "about.html");
		assertEquals(View.VISIBLE, h.backButton.getVisibility());
		assertEquals(View.INVISIBLE, h.forwardButton.getVisibility());
		h.backButton.performClick();
		assertEquals(base + "help.html", h.webView.getUrl());
		h.forwardButton.performClick();
		assertEquals(base + "about.html", h.webView.getUrl());
		// A link outside the assets goes to another activity as a view of that address, and the
		// dialog is dismissed.
		assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(h.webView, "http://example.org/"));
		assertEquals("http://example.org/", shadowOf(f).getNextStartedActivity().getDataString());
		assertFalse(h.isShowing());
	}

	@Test public void everyPageDialogShowsAnAssetPage() throws Exception {
		Filer f = TestUtil.start(dir);
		// For each page dialog id the loaded address must name an asset that opens; a missing one
		// throws and fails the test.
		for (int id : new int[] { 10, 11, 15, 17, 20, 22 }) {
			f.showDialogId(id);
			String url = shadowOf(((HtmlDialog)ShadowDialog.getLatestDialog()).webView).getLastLoadedUrl();
			f.getAssets().open(url.substring("file:///android_asset/".length())).close();
		}
	}

	@Test public void menuToolsClearFolderSettingsCacheAndDefaultAppRefreshAndScan() throws Exception {
		Filer f = TestUtil.start(dir);
		// The plus button raises this folder's columns from 3 to 4.
		f.findViewById(R.id.columns_plus).performClick();
		assertEquals(4, TestUtil.waitForListing(f).fileGrid.getNumColumns());
		new File(dir, "b.txt").createNewFile();
		// Menu item 15 clears per-folder settings: after a "Done." toast the grid is back at 3
		// columns and the dprefs store is empty.
		shadowOf(f).clickMenuItem(15);
		TestUtil.waitForListing(f);
		assertEquals("Done.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, f.fileGrid.getNumColumns());
		assertTrue(f.getSharedPreferences("dprefs", 0).getAll().isEmpty());
		new File(dir, "c.txt").createNewFile();
		// Menu item 4 relists, so c.txt, made after the last listing, shows.
		shadowOf(f).clickMenuItem(4);
		assertTrue(TestUtil.names(TestUtil.waitForListing(f)).contains("c.txt"));

		// Menu item 14 empties the thumbnail cache folder, so a file put there is gone.
		File thumb = new File(ThumbnailCache.cacheDirPath, "x.png");
		thumb.createNewFile();
		shadowOf(f).clickMenuItem(14);
		assertFalse(thumb.exists());

		IntentFilter jpeg = IntentFilter.create(Intent.ACTION_VIEW, "image/jpeg");
		ComponentName viewer = new ComponentName("com.viewer", "com.viewer.View");
		// A preferred JPEG viewer is registered, then menu item 16 and the dialog's second row
		// clear it, leaving no preferred activities.
		f.getPackageManager().addPreferredActivity(jpeg, 0, null, viewer);
		shadowOf(f).clickMenuItem(16);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(0, f.getPackageManager().getPreferredActivities(new ArrayList<>(), new ArrayList<>(), null));

		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Menu item 19 asks for a media scan by broadcasting ACTION_MEDIA_MOUNTED on the storage
		// folder; it is the first broadcast, so the tools before it sent none.
		shadowOf(f).clickMenuItem(19);
		Intent scan = shadowOf(f.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, scan.getAction());
		assertEquals("file://" + android.os.Environment.getExternalStorageDirectory(), scan.getDataString());
	}
}
