/*
 * Checks opening the file manager on the folder named by the start_dir extra: title, sort order,
 * the first-run page, fallback for a missing folder, the file_match and show_hidden extras, and
 * keeping the folder across recreation. The fixture's names are made out of order, with one dot
 * file and two folders.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start on a folder, and the launch extras. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before public void folder() throws Exception {
		dir = tmp.newFolder("start");
		for (String n : new String[] { "b.txt", "a.txt", "c.png", ".hidden" })
			new File(dir, n).createNewFile();
		new File(dir, "zdir").mkdir();
		new File(dir, "adir").mkdir();
	}

	/**
	 * Always names the fixture as start_dir, adding one more string extra when extra is not null.
	 */
	Intent launch(String extra, String value) {
		Intent i = new Intent(Intent.ACTION_MAIN).putExtra("start_dir", dir.toString());
		return extra == null ? i : i.putExtra(extra, value);
	}

	/**
	 * The title is the path plus a trailing slash; folders come first, then files, each by name,
	 * and .hidden is left out by default.
	 */
	@Test public void listsFolderSortedUnderItsPathAndShowsFirstRunPageOnce() {
		Filer f = TestUtil.start(dir);
		assertEquals(dir + "/", f.getTitle().toString());
		assertEquals(Arrays.asList("adir", "zdir", "a.txt", "b.txt", "c.png"), TestUtil.names(f));
		assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlDialog);
		assertEquals(R.string.asset_file_first_run, ((HtmlDialog)ShadowDialog.getLatestDialog()).currentPageRes);

		// On a second start the latest dialog, possibly none after the reset, is not the first-run
		// page.
		ShadowDialog.reset();
		TestUtil.start(dir);
		Dialog d = ShadowDialog.getLatestDialog();
		assertFalse(d instanceof HtmlDialog);
	}

	/**
	 * A start folder that does not exist gives a toast and a listing of "/" instead.
	 */
	@Test public void missingStartDirFallsBackToDefaultFolder() {
		Filer f = TestUtil.start(new Intent(Intent.ACTION_MAIN).putExtra("start_dir", dir + "/nothing"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("start folder doesn't exist"));
		assertEquals("/", f.currentDir.toString());
	}

	/**
	 * The pattern filters files only: both folders stay while c.png drops.
	 */
	@Test public void fileMatchFiltersFileNames() {
		Filer f = TestUtil.start(launch("file_match", "\\.txt$"));
		assertEquals(Arrays.asList("adir", "zdir", "a.txt", "b.txt"), TestUtil.names(f));
	}

	/**
	 * A pattern that fails to compile is reported with its text, and all five visible entries
	 * still list.
	 */
	@Test public void invalidFileMatchIsReportedAndTheFolderStillLists() {
		Filer f = TestUtil.start(launch("file_match", "[txt"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: bad file match pattern: [txt"));
		assertEquals(5, TestUtil.names(f).size());
	}

	@Test public void showHiddenExtraListsHiddenFiles() {
		Intent i = launch(null, null).putExtra("show_hidden", true);
		assertTrue(TestUtil.names(TestUtil.start(i)).contains(".hidden"));
	}

	/**
	 * After recreate the activity is back in adir, whose folder "inner" shows though it does not
	 * match "^a", since folders are not filtered.
	 */
	@Test public void stateIsKeptWhenRecreated() {
		ActivityController<Filer> c = Robolectric.buildActivity(Filer.class, launch("file_match", "^a")).setup();
		TestUtil.waitForListing(c.get());
		new File(dir, "adir/inner").mkdir();
		c.get().changeDirectory(new ArchiveFile(new File(dir, "adir")));
		TestUtil.waitForListing(c.get());
		c.recreate();
		Filer f = TestUtil.waitForListing(c.get());
		assertEquals(new File(dir, "adir"), f.currentDir);
		assertEquals(Arrays.asList("inner"), TestUtil.names(f));
	}
}
