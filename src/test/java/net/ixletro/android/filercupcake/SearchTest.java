/*
 * Drives search mode of the Filer activity under Robolectric over a small tree of empty files, and
 * checks the static matcher and the search thread's walk directly. Each UI test starts the
 * activity, fills the two keyword fields and clicks search. It then polls until searchThread is
 * cleared and the progress view is hidden before reading the list. results turns the grouped list
 * into a sorted folder-to-files string, so expectations do not depend on row order inside a group.
 * The field f is set by each test that needs the activity.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Search mode, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * A fresh folder per test, deleted afterwards, so files made by one test never reach another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	Filer f;

	@Before public void tree() throws Exception {
		dir = tmp.newFolder("s");
		// Eight names over three levels; Apple.png tests the case rules, and sub/pineapple, having
		// no extension, is the only name that ends in "apple".
		make(dir, "apple.txt", "pineapple.txt", "Apple.png", "plum.txt", "sub/apple_pie.txt", "sub/grape.txt", "sub/pineapple", "sub/deep/crabapple.png");
	}

	/**
	 * Names may hold slashes; the parent is made first because createNewFile throws when the
	 * parent folder is missing, and mkdirs on an existing folder just returns false.
	 */
	static void make(File root, String... names) throws Exception {
		for (String n : names) {
			new File(root, n).getParentFile().mkdirs();
			new File(root, n).createNewFile();
		}
	}

	void click(int id) { f.findViewById(id).performClick(); }

	void key(int field, String text) { ((EditText)f.findViewById(field)).setText(text); }

	/**
	 * Looks up the platform's progress_circular id in the window's decor view; a visible view
	 * means a search is still running.
	 */
	boolean busy() {
		int id = Resources.getSystem().getIdentifier("progress_circular", "id", "android");
		return f.getWindow().getDecorView().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Each round delivers what is queued on the main looper and sleeps 5 ms; 2000 rounds give
	 * about ten seconds before the asserts below fail.
	 */
	void waitForSearch() {
		for (int n = 0; n < 2000 && f.searchThread != null; n++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(5); } catch (InterruptedException e) {}
		}
		// Both must hold, so a timeout fails here rather than letting a test read a half-filled
		// list.
		assertNull(f.searchThread);
		assertFalse(busy());
	}

	/** The result list as {folder=[files]}, checking each file sits under the folder row before it. */
	String results(File base) {
		// TreeMap and TreeSet sort keys and names for a stable string; the base folder relativizes
		// to "", which sorts before "sub" and shows as "=" in the expected strings.
		Map<String, TreeSet<String>> m = new TreeMap<String, TreeSet<String>>();
		TreeSet<String> files = null;
		File folder = null;
		for (int i = 0; i < f.getListCount(); i++) {
			ArchiveFile e = f.getFileAt(i);
			if (e.isDirectory())
				m.put(base.toPath().relativize((folder = e).toPath()).toString(), files = new TreeSet<String>());
			else {
				// A file row whose parent is not the last folder row fails here, which proves the
				// grouping; a file before any folder row fails too, since folder is still null.
				assertEquals(folder, e.getParentFile());
				files.add(e.getName());
			}
		}
		assertEquals(m.isEmpty() ? View.VISIBLE : View.GONE, f.findViewById(R.id.hint).getVisibility());
		return m.toString();
	}

	String find(String one, String two) {
		key(R.id.keyword_one, one);
		key(R.id.keyword_two, two);
		click(R.id.search);
		waitForSearch();
		return results(dir);
	}

	String count() { return ((TextView)f.findViewById(R.id.search_filecount)).getText().toString(); }

	/**
	 * Contains mode with an all-lower-case keyword ignores case, so Apple.png counts and the
	 * drawer reports 6 files, while plum.txt and grape.txt drop out.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void searchModeFindsGroupedResultsNarrowsAndOpensAFolder() {
		f = TestUtil.start(dir);
		click(R.id.search_toggle);
		assertEquals(1, f.viewMode);
		assertEquals("{=[Apple.png, apple.txt, pineapple.txt], sub=[apple_pie.txt, pineapple], sub/deep=[crabapple.png]}", find("apple", ""));
		assertEquals("6", count());
		TestUtil.assertDrawerFits(f, R.id.searchinfo_layout);
		// Each click moves the match type on by one: contains, starts with, ends with, and back to
		// contains after the third click.
		click(R.id.search_match_type); // starts with
		assertEquals("{=[Apple.png, apple.txt], sub=[apple_pie.txt]}", find("apple", ""));
		click(R.id.search_match_type); // ends with
		// Ends with tests the whole name with its extension, so only sub/pineapple qualifies.
		assertEquals("{sub=[pineapple]}", find("apple", ""));
		click(R.id.search_match_type); // contains
		// The boolean button cycles the same way; "and" needs both keywords in the name, and "not"
		// keeps names with the first keyword but without the second, 3 of them.
		click(R.id.search_boolean); // and
		assertEquals("{=[apple.txt, pineapple.txt], sub=[apple_pie.txt]}", find("apple", "txt"));
		click(R.id.search_boolean); // not
		assertEquals("{=[Apple.png], sub=[pineapple], sub/deep=[crabapple.png]}", find("apple", "txt"));
		assertEquals("3", count());

		// With both keywords empty an error toast shows and no search starts, so the progress view
		// stays hidden.
		key(R.id.keyword_one, "");
		key(R.id.keyword_two, "");
		click(R.id.search);
		assertEquals("Error: no keyword given.", ShadowToast.getTextOfLatestToast());
		assertFalse(busy());
		assertEquals("{}", find("kiwi", ""));
		assertEquals("No matches.", ShadowToast.getTextOfLatestToast());

		// The keyboard's search action on the first field starts a search just as the button does.
		key(R.id.keyword_one, "grape");
		((EditText)f.findViewById(R.id.keyword_one)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForSearch();
		assertEquals("{sub=[grape.txt]}", results(dir));
		// Row 0 is the "sub" folder row; clicking it leaves search mode, viewMode back to 0, and
		// lists that folder with folders first.
		f.searchList.performItemClick(null, 0, 0);
		TestUtil.waitForListing(f);
		assertEquals(0, f.viewMode);
		assertEquals(new File(dir, "sub"), f.currentDir);
		assertEquals("[deep, apple_pie.txt, grape.txt, pineapple]", TestUtil.names(f).toString());
	}

	/**
	 * With search_root on, the search starts at external storage, not at the start folder, so no
	 * fixture file under dir shows in the map built relative to sd.
	 */
	@Test public void searchRootSettingSearchesFromTheTopFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		make(sd, "top/apple.doc");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("search_root", true).commit();
		f = TestUtil.start(dir);
		click(R.id.search_toggle);
		key(R.id.keyword_one, "apple");
		click(R.id.search);
		waitForSearch();
		assertEquals("{top=[apple.doc]}", results(sd));
	}

	/**
	 * Modes 0, 1 and 2 combine the patterns by or, and, and not: for ab, a, b, c that gives TTTF,
	 * TFFF and FTFF. With a null second pattern every mode reduces to the first alone, TTFF.
	 */
	@Test public void matchesCombinesPatternsByOrAndNot() {
		String[] names = { "ab", "a", "b", "c" };
		String[] want = { "TTTF", "TFFF", "FTFF" };
		for (int mode = 0; mode < 3; mode++) {
			String got = "", single = "";
			for (String n : names) {
				got += FileSearchThread.matches(n, mode, new Pattern[] { Pattern.compile("a"), Pattern.compile("b") }) ? "T" : "F";
				single += FileSearchThread.matches(n, mode, new Pattern[] { Pattern.compile("a"), null }) ? "T" : "F";
			}
			assertEquals("mode " + mode, want[mode], got);
			assertEquals("mode " + mode, "TTFF", single);
		}
	}

	/**
	 * Calls checkSearchMatch directly on a File that need not exist; foundMatch is cleared first
	 * because the result is read back through that field.
	 */
	boolean hit(String one, String two, String name) {
		key(R.id.keyword_one, one);
		key(R.id.keyword_two, two);
		f.foundMatch = false;
		f.checkSearchMatch(new File(dir, name), false);
		return f.foundMatch;
	}

	/**
	 * An all-lower-case keyword ignores case, any capital makes it case sensitive, and "." is a
	 * plain character, so "a.c" matches xa.c but not abc.
	 */
	@Test public void keywordsGiveCaseAndMatchTypeRules() {
		f = TestUtil.start(dir);
		assertTrue(hit("apple", "", "Apple.png")); // all lower case: any case
		assertFalse(hit("Apple", "", "apple.txt")); // else case sensitive
		assertTrue(hit("Apple", "", "Apple.png"));
		assertTrue(hit("a.c", "", "xa.c"));
		assertFalse(hit("a.c", "", "abc")); // not a regular expression
		assertTrue(hit("", "pie", "apple_pie")); // the second keyword alone
		assertFalse(hit("", "", "apple"));
		// Starts with: pineapple fails and APPLE passes, the lower-case keyword still ignoring
		// case; after the next click, ends with: pineapple passes and apple.txt fails.
		click(R.id.search_match_type);
		assertFalse(hit("apple", "", "pineapple"));
		assertTrue(hit("apple", "", "APPLE"));
		click(R.id.search_match_type);
		assertTrue(hit("apple", "", "pineapple"));
		assertFalse(hit("apple", "", "apple.txt"));
	}

	@Test public void hiddenFilesAndSystemFoldersUnderTheRootAreSkipped() throws Exception {
		final File r = tmp.newFolder("r");
		make(r, "x", ".x", ".h/x", "sys/x", "proc/x", "dev/x", "usr/sys/x");
		// A File on r's path whose toString is "/": below such a root the top-level sys, proc and
		// dev are skipped but usr/sys is not, and dot entries show only when hidden is true; with
		// r itself as root only the dot entries are skipped.
		File slash = new File(r.getPath()) { public String toString() { return "/"; } };
		assertEquals("[usr/sys/x, x]", search(r, slash, false));
		assertEquals("[.h/x, .x, usr/sys/x, x]", search(r, slash, true));
		assertEquals("[dev/x, proc/x, sys/x, usr/sys/x, x]", search(r, r, false));
	}

	/**
	 * run() is called on the test thread, so no second thread starts; each found path arrives as a
	 * what=1 message with the path under "f", delivered when the main looper is idled.
	 */
	static String search(final File base, File root, boolean hidden) {
		final TreeSet<String> found = new TreeSet<String>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				if (m.what == 1)
					found.add(base.toPath().relativize(new File(m.getData().getString("f")).toPath()).toString());
			}
		};
		new FileSearchThread(1, root, hidden, new Pattern[] { Pattern.compile("x"), null }, 0, h).run();
		ShadowLooper.idleMainLooper();
		return found.toString();
	}
}
