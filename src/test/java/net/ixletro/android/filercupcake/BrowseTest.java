/*
 * Drives the Filer activity under Robolectric over temporary folders and checks what a user would
 * see: listing order, current folder, grid columns, drawer contents, toasts and started intents.
 * Helpers build files, tap grid cells by name, press keys with a hold time and read single cells
 * through the adapter, and most of them wait for the listing so the next assertion sees the
 * updated grid. startTop builds a shared fixture, the SD tests put files under the shadowed
 * external storage, and the last tests run DirSizeThread and DirectoryLoader directly on the test
 * thread.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Browsing, drawer toggles, folder info, thumbnails, SD card, long keys. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * A fresh folder for each test, removed afterwards, so files made by one test never reach
	 * another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set only by startTop; tests that compare against it must start through startTop.
	 */
	File top;

	/**
	 * A name ending in "/" becomes a folder and anything else a file; the parent is made first, so
	 * a nested name such as "sub/x.txt" works in one call.
	 */
	static File mk(File dir, String name, int bytes) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		if (name.endsWith("/"))
			f.mkdirs();
		else try (FileOutputStream o = new FileOutputStream(f)) {
			// A .png gets a real 200x100 PNG ahead of the zero bytes, so its length is the PNG's
			// size plus bytes and it can be decoded.
			if (name.endsWith(".png"))
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			o.write(new byte[bytes]);
		}
		return f;
	}

	/**
	 * By name this fixture lists as sub, a.txt, b.txt, c.txt; by size the files run c.txt (10),
	 * a.txt (100), b.txt (3000), which the sort assertions rely on.
	 */
	Filer startTop() throws Exception {
		top = tmp.newFolder("top");
		mk(top, "sub/inner/", 0);
		mk(top, "sub/x.txt", 1);
		mk(top, "a.txt", 100);
		mk(top, "b.txt", 3000);
		mk(top, "c.txt", 10);
		return TestUtil.start(top);
	}

	static List<String> names(Filer f) { return TestUtil.names(TestUtil.waitForListing(f)); }

	/**
	 * The position comes from the current listing, so the name must already be shown; a missing
	 * name gives -1.
	 */
	static void tap(Filer f, String name) {
		int pos = TestUtil.names(f).indexOf(name);
		f.fileGrid.performItemClick(null, pos, pos);
		TestUtil.waitForListing(f);
	}

	/**
	 * Advances both the main looper's clock and the real clock by holdMs between down and up, so a
	 * long press registers however the hold is timed; holdMs 0 gives a short press.
	 */
	static void key(Filer f, int code, long holdMs) throws Exception {
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
		Thread.sleep(holdMs);
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		TestUtil.waitForListing(f);
	}

	/**
	 * Idling first lets posted layout changes run before the column count is read.
	 */
	static int columns(Filer f) {
		ShadowLooper.idleMainLooper();
		return f.fileGrid.getNumColumns();
	}

	/**
	 * Builds a fresh cell for the named entry with no recycled view, so it reflects the current
	 * settings.
	 */
	static View cell(Filer f, String name, int id) {
		return f.browseAdapter.getView(TestUtil.names(f).indexOf(name), null, f.fileGrid).findViewById(id);
	}

	static String text(View v) { return ((TextView)v).getText().toString(); }

	/**
	 * Only the shadow's storage state changes; the returned directory is where the SD tests put
	 * their files.
	 */
	static File mountSd() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * With the default setting a tap opens the folder at once, and back returns to top.
	 */
	@Test public void tapOpensFolderBackGoesToParentAndSingleTapWaitsForDouble() throws Exception {
		Filer f = startTop();
		tap(f, "sub");
		assertEquals(Arrays.asList("inner", "x.txt"), names(f));
		key(f, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(top, f.currentDir);

		// With "doubletap" set to "3" a single tap is held back: after 499 ms the folder is still
		// top, at 500 ms it opens.
		f.defaultPrefs.edit().putString("doubletap", "3").commit();
		tap(f, "sub");
		ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
		assertEquals(top, f.currentDir);
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("inner", "x.txt"), names(f));
		key(f, KeyEvent.KEYCODE_BACK, 0);
		// Two taps before the wait ends select the folder and leave the current folder unchanged.
		tap(f, "sub");
		tap(f, "sub");
		assertEquals(top, f.currentDir);
		assertTrue(f.selection.contains(new File(top, "sub")));
	}

	/**
	 * Columns go from 3 to 4 in sub and inner inherits 4, but top keeps 3: a folder's setting
	 * covers its subfolders, not its parent.
	 */
	@Test public void drawerTogglesAreKeptPerFolderAndItsSubfolders() throws Exception {
		Filer f = startTop();
		tap(f, "sub");
		f.findViewById(R.id.columns_plus).performClick();
		assertEquals(4, columns(f));
		tap(f, "inner");
		assertEquals(4, columns(f));
		key(f, KeyEvent.KEYCODE_BACK, 0);
		key(f, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(3, columns(f));

		// Size sort keeps the folder first and orders files c.txt 10, a.txt 100, b.txt 3000; a
		// second long click reverses the files only.
		f.findViewById(R.id.filesize_toggle).performLongClick();
		assertEquals("Size sort", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("sub", "c.txt", "a.txt", "b.txt"), names(f));
		f.findViewById(R.id.filesize_toggle).performLongClick();
		assertEquals("Size reversed sort", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("sub", "b.txt", "a.txt", "c.txt"), names(f));
		// With extensions hidden, a.txt is shown as "a".
		f.findViewById(R.id.extension_toggle).performClick();
		assertEquals("a", text(cell(f, "a.txt", R.id.name)));

		// Deleting the folder's settings brings back name order.
		f.findViewById(R.id.delete_dirprefs).performClick();
		assertEquals("Folder settings deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("sub", "a.txt", "b.txt", "c.txt"), names(f));
		// The sbar toggle restarts the activity: the old one finishes and the new intent carries
		// the current folder as start_dir.
		f.findViewById(R.id.sbar_toggle).performClick();
		assertTrue(f.isFinishing());
		assertEquals(top.toString(), shadowOf(f).getNextStartedActivity().getStringExtra("start_dir"));
	}

	/**
	 * Settings are stored as strings in "dprefs" keyed by folder path: top gets columns 5 and sort
	 * 2, sub only sort 1.
	 */
	@Test public void nearestFolderWithASettingWinsForEachSetting() throws Exception {
		DirectoryPrefs t = new DirectoryPrefs(), s = new DirectoryPrefs();
		t.setPortraitColumns(5);
		t.setSort(2);
		s.setSort(1);
		Filer f = startTop();
		mk(top, "sub/y.txt", 5);
		RuntimeEnvironment.getApplication().getSharedPreferences("dprefs", 0).edit()
			.putString(top.toString(), t.toString()).putString(top + "/sub", s.toString()).commit();
		// Inside sub, sort 1 comes from sub (inner, y.txt, x.txt, names reversed) while the 5
		// columns still come from top; back at top, sort 2 orders the files by size.
		tap(f, "sub");
		assertEquals(Arrays.asList("inner", "y.txt", "x.txt"), names(f));
		assertEquals(5, columns(f));
		key(f, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(Arrays.asList("sub", "c.txt", "a.txt", "b.txt"), names(f));
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void folderCounterShowsSizeCountsAndGridFolderSizes() throws Exception {
		File data = new File(mountSd(), "data");
		mk(data, "sub/x.txt", 3000);
		mk(data, "empty/", 0);
		mk(data, "a.txt", 100);
		ShadowStatFs.registerStats(data, 100, 50, 50);
		Filer f = TestUtil.start(data);
		// Sizes are shown in units of 1024 rounded down: 3100 bytes give 3k, sub's 3000 give 2k.
		assertEquals("3k / 400k", text(f.findViewById(R.id.contents_size)));
		assertEquals("2", text(f.findViewById(R.id.contents_filecount)));
		assertEquals("2", text(f.findViewById(R.id.contents_dircount)));
		assertEquals("2k", text(cell(f, "sub", R.id.size)));
		// A folder with contents gets the cyan icon, an empty one the grey icon.
		assertEquals(R.drawable.icon_folder_cyan, shadowOf(((ImageView)cell(f, "sub", R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_folder_grey, shadowOf(((ImageView)cell(f, "empty", R.id.icon)).getDrawable()).getCreatedFromResId());
		TestUtil.assertDrawerFits(f, R.id.dirinfo_layout);
	}

	@Test public void firstCountStopsPast3000FilesAndTurnsAutoseekOff() throws Exception {
		File big = new File(mountSd(), "big");
		// The loop makes 3001 entries, 0 to 3000 inclusive, one more than the 3000 in the test's
		// name.
		for (int i = 0; i <= 3000; i++)
			mk(big, "many/" + i, 0);
		Filer f = TestUtil.start(big);
		// Giving up on the first count turns autoseek off, leaves dirStats null and hides the
		// folder info.
		assertFalse(f.getBoolPref(R.string.prefs_key_autoseek, R.string.prefs_default_autoseek));
		assertNull(f.dirStats);
		assertEquals(View.GONE, f.findViewById(R.id.dirinfo_layout).getVisibility());
	}

	@Test public void imagesShowThumbnailsCachedOnDiskAndLongFoldersFastScrollAndDestroyStopsThem() throws Exception {
		File pics = tmp.newFolder("pics");
		// a.png and b.png each hold a 200x100 PNG; c100 to c249 add 150 text files, 152 entries in
		// all.
		File a = mk(pics, "a.png", 0);
		mk(pics, "b.png", 0);
		for (int i = 100; i < 250; i++)
			mk(pics, "c" + i + ".txt", 1);
		ActivityController<Filer> c = Robolectric.buildActivity(Filer.class,
			new Intent(Intent.ACTION_MAIN).putExtra("start_dir", pics.toString())).setup();
		Filer f = TestUtil.waitForListing(c.get());
		// The disk cache file sits in icache under appDataDir, named by the image's full path with
		// each '/' turned into '.'.
		File disk = new File(f.appDataDir + "/icache", a.toString().replace('/', '.'));
		// Polls up to 1500 times at 10 ms, about 15 s, pumping the main looper each round so the
		// thumbnail work can finish.
		for (int n = 0; n < 1500 && !disk.exists(); n++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(disk.exists());
		// The grid cell holds the very bitmap the thumbnail thread returns, not an equal copy.
		assertSame(f.thumbnailThread.getBitmap(a), ((BitmapDrawable)((ImageView)cell(f, "a.png", R.id.icon)).getDrawable()).getBitmap());
		assertEquals(2, f.totalCount);
		assertTrue(f.fileGrid.isFastScrollEnabled());
		// Sections are first letters; position 151 is the last entry, c249, after a.png at 0,
		// b.png at 1 and c100 at 2, so it falls in section 2, "c".
		assertArrayEquals(new Object[] { "a", "b", "c" }, f.browseAdapter.getSections());
		assertEquals(2, f.browseAdapter.getSectionForPosition(151));
		Thread thumbs = f.thumbnailThread;
		// The thumbnail thread must already have ended when destroy returns.
		c.destroy();
		assertFalse(thumbs.isAlive());
	}

	@Test public void sdRemovedGoesToRootAndMountedRelists() throws Exception {
		File sd = mountSd();
		Filer f = TestUtil.start(mk(sd, "data/", 0));
		f.defaultPrefs.edit().putBoolean("autoseek", false).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// After the removal broadcast the activity falls back to "/", whose listing includes tmp,
		// with no thumbnail thread; mounting again lists the SD directory and brings one back.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(sd)));
		assertTrue(names(f).contains("tmp"));
		assertEquals(new File("/"), f.currentDir);
		assertNull(f.thumbnailThread);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
		assertEquals(Arrays.asList("data"), names(f));
		assertEquals(sd, f.currentDir);
		assertNotNull(f.thumbnailThread);
	}

	@Test public void longBackGoesToParentAndShortSearchOpensSearchInDrawer() throws Exception {
		Filer f = startTop();
		tap(f, "sub");
		// With "longback" set to "1", holding back for 401 ms goes to the parent.
		f.defaultPrefs.edit().putString("longback", "1").commit();
		key(f, KeyEvent.KEYCODE_BACK, 401);
		assertEquals(top, f.currentDir);

		// A short search press opens the drawer in view mode 1 once a second has passed.
		key(f, KeyEvent.KEYCODE_SEARCH, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, f.viewMode);
		assertTrue(((SlidingDrawer)f.findViewById(R.id.drawer)).isOpened());
	}

	@Test public void prefsRoundTripThroughTheirStrings() {
		DirectoryPrefs d = new DirectoryPrefs();
		// Prefs that were never set must stay unset through the string round trip: portrait
		// columns and flag 16 report no pref, and portrait columns reads 0.
		d.setFlag(2, false);
		d.setFlag(32, true);
		d.setLandscapeColumns(6);
		d.setSort(3);
		d = new DirectoryPrefs(d.toString());
		assertTrue(d.hasPref(2) && !d.getFlag(2) && d.getFlag(32) && !d.hasPref(DirectoryPrefs.PREF_PORTRAIT_COLUMNS) && !d.hasPref(16));
		assertEquals(6, d.getIntPref(DirectoryPrefs.PREF_LANDSCAPE_COLUMNS));
		assertEquals(3, d.getIntPref(DirectoryPrefs.PREF_SORT));
		assertEquals(0, d.getIntPref(DirectoryPrefs.PREF_PORTRAIT_COLUMNS));
		FilePrefs p = new FilePrefs();
		p.setFlag(1, true);
		p.setTextSize(14);
		p = new FilePrefs(p.toString());
		assertTrue(p.getFlag(1) && p.hasPref(FilePrefs.PREF_TEXT_SIZE) && !p.hasPref(4));
		assertEquals(14, p.getFileIntPref(FilePrefs.PREF_TEXT_SIZE));
		// An unset FilePrefs int pref 4 reads 1, not 0.
		assertEquals(1, p.getFileIntPref(4));
	}

	@Test public void dirSizeThreadCountsAllBelowAndStopsPastItsLimit() throws Exception {
		File d = tmp.newFolder("d");
		// Files a/b/x 10, a/y 20 and z 5 give 3 files of 35 bytes; folders a, a/b and e give 3; a
		// alone holds 2 files.
		mk(d, "a/b/x", 10);
		mk(d, "a/y", 20);
		mk(d, "e/", 0);
		mk(d, "z", 5);
		Handler h = new Handler(Looper.getMainLooper());
		// run() is called directly, so counting happens on the test thread; the main looper is
		// never idled, so posted messages stay queued for hasMessages.
		DirSizeThread t = new DirSizeThread(1, d, 3, h);
		t.run();
		HistoryEntry s = (HistoryEntry)t.getSizes().get(d);
		assertEquals(Arrays.asList(3, 3, 35L), Arrays.asList(s.fileCount, s.dirCount, s.totalSize));
		assertEquals(2, ((HistoryEntry)t.getSizes().get(new File(d, "a"))).fileCount);
		// The empty folder e gets no entry in the sizes map.
		assertFalse(t.getSizes().containsKey(new File(d, "e")));
		// With 3 as the third argument, equal to the file count, only message 0 is posted; with 1
		// the thread posts message 1.
		assertTrue(h.hasMessages(0) && !h.hasMessages(1));
		new DirSizeThread(2, d, 1, h).run();
		assertTrue(h.hasMessages(1));
	}

	@Test public void loaderSortsEachWayAndPlacesFolders() throws Exception {
		File d = tmp.newFolder("l");
		mk(d, "b.txt", 30);
		mk(d, "A.zip", 10);
		mk(d, "c", 20);
		mk(d, ".h", 0);
		Map sizes = new HashMap();
		// Folders x and Y get totals 100 and 1 through the sizes map, which the size orders use.
		sizes.put(mk(d, "x/", 0), new HistoryEntry(0, 0, 100));
		sizes.put(mk(d, "Y/", 0), new HistoryEntry(0, 0, 1));
		// Each string's first two digits become the two int arguments before sizes, and the rest
		// is the order getFiles must return; ".h" is in none. "00" lists folders first then names
		// ignoring case; "11" reverses names with folders last; "20" sorts by size, Y 1 before x
		// 100, then A.zip 10, c 20, b.txt 30; "32" mixes folders into size descending: x 100,
		// b.txt 30, c 20, A.zip 10, Y 1.
		for (String want : new String[] { "00 x Y A.zip b.txt c", "11 c b.txt A.zip Y x", "20 Y x A.zip c b.txt",
				"32 x b.txt c A.zip Y", "51 A.zip b.txt c x Y" }) {
			DirectoryLoader l = new DirectoryLoader(1, new ArchiveFile(d), false, null, null, this, 1,
				want.charAt(0) - '0', want.charAt(1) - '0', sizes, new Handler(Looper.getMainLooper()));
			l.run();
			String got = want.substring(0, 2);
			for (Object o : l.getFiles())
				got += " " + ((File)o).getName();
			assertEquals(want, got);
		}
	}
}
