/*
 * Checks that Filer treats zip files as folders, both through the full activity and through
 * ArchiveFile directly. The setup builds a real zip with java.util.zip, with explicit directory
 * entries, next to a non-zip "bad.zip" and an empty "out" folder; another test builds a zip
 * without directory entries. The activity test walks in and out with taps and back presses, opens
 * entries and copies them out, checks that other actions are refused, and checks that destroying
 * the activity cleans up. The ArchiveFile tests call listFiles, getParentFile, the folder stats
 * and unpacking on a root made by the root helper.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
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

/** Zip files browsed as folders, and the ArchiveFile rules under it. */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir, zip;

	@Before public void folder() throws Exception {
		dir = tmp.newFolder("z");
		new File(dir, "out").mkdir();
		// Plain text under a .zip name, which must fail to open.
		Files.write(new File(dir, "bad.zip").toPath(), "no zip".getBytes());
		// Names ending in "/" become directory entries with no data.
		zip = makeZip("t.zip", "d/", "d/e/", "d/e/deep.txt", "d/in.txt", "top.txt");
	}

	File makeZip(String name, String... entries) throws Exception {
		File z = new File(dir, name);
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z));
		for (String n : entries) {
			zo.putNextEntry(new ZipEntry(n));
			if (!n.endsWith("/"))
				zo.write(content(n).getBytes());
			zo.closeEntry();
		}
		zo.close();
		return z;
	}

	/**
	 * An entry's data is its own name repeated 100 times, so "top.txt" is 700 bytes and "d/in.txt"
	 * is 800.
	 */
	static String content(String entry) { return String.join("", Collections.nCopies(100, entry)); }

	static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

	static void tap(Filer f, String name) {
		// The grid position is the name's index in the current listing.
		int pos = TestUtil.names(f).indexOf(name);
		f.fileGrid.performItemClick(null, pos, pos);
		TestUtil.waitForListing(f);
	}

	static void back(Filer f) {
		f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both key-down and key-up are sent, and the listing finishes before the caller reads
		// names.
		f.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestUtil.waitForListing(f);
	}

	/** Long tap on name, then the action dialog's item; returns the dialog's items. */
	static List<String> action(Filer f, String name, String item) {
		int pos = TestUtil.names(f).indexOf(name);
		f.onItemLongClick(f.fileGrid, null, pos, 0);
		ActionDialog ad = (ActionDialog)ShadowDialog.getLatestDialog();
		int i = Arrays.asList(ad.items).indexOf(item);
		// If the item isn't offered, nothing is clicked but the items are still returned, which
		// lets a test check what is missing.
		if (i >= 0)
			((ListView)ad.findViewById(R.id.list)).performItemClick(null, i, i);
		TestUtil.waitForListing(f);
		return Arrays.asList(ad.items);
	}

	static String label(Filer f, int id) { return ((TextView)f.findViewById(id)).getText().toString(); }

	@Test public void zipIsBrowsedAsFoldersEntriesOpenAndCopyOutAndOtherActionsAreRefused() throws Exception {
		ActivityController<Filer> c = Robolectric.buildActivity(Filer.class,
			new Intent(Intent.ACTION_MAIN).putExtra("start_dir", dir.toString())).setup();
		Filer f = TestUtil.waitForListing(c.get());
		// A failed open shows a toast and stays in the same folder.
		tap(f, "bad.zip");
		assertEquals("Error: could not open zip file.", ShadowToast.getTextOfLatestToast());
		assertEquals(dir, f.currentDir);

		tap(f, "t.zip");
		assertEquals(Arrays.asList("d", "top.txt"), TestUtil.names(f));
		// Kept so the end of the test can check that destroy closes it.
		ZipFile opened = f.currentDir.getZipFile();
		ZipFile zf = new ZipFile(zip);
		long packed = 0;
		// Only file entries carry data; the sum of their compressed sizes is what the size label
		// must start with.
		for (String n : new String[] { "d/e/deep.txt", "d/in.txt", "top.txt" })
			packed += zf.getEntry(n).getCompressedSize();
		assertTrue(label(f, R.id.contents_size).startsWith(FilerUtils.formatSize(packed)));
		assertEquals("3", label(f, R.id.contents_filecount));
		// Three files, and two folders: d and d/e.
		assertEquals("2", label(f, R.id.contents_dircount));
		tap(f, "d");
		assertEquals(Arrays.asList("e", "in.txt"), TestUtil.names(f));
		back(f);
		assertEquals(Arrays.asList("d", "top.txt"), TestUtil.names(f));
		// Backing out of the zip's top level returns to the real folder.
		back(f);
		assertEquals(dir, f.currentDir);
		assertFalse(f.currentDir.isInZip());

		tap(f, "t.zip");
		// Tapping a file entry unpacks it to ArchiveFile.tempDir and starts a VIEW intent on the
		// copy.
		tap(f, "top.txt");
		Intent view = shadowOf(f).getNextStartedActivity();
		File unpacked = new File(ArchiveFile.tempDir, "top.txt");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(unpacked), view.getData());
		assertEquals(content("top.txt"), read(unpacked));

		// entry info: packed / unpacked size; no Delete offered; Select it
		List<String> items = action(f, "top.txt", "Select");
		assertFalse(items.contains("Delete"));
		ActionDialog ad = (ActionDialog)ShadowDialog.getLatestDialog(); // readable, not writable
		assertEquals(R.drawable.background_enabled, shadowOf(ad.findViewById(R.id.text_readable).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.background_disabled, shadowOf(ad.findViewById(R.id.text_writeable).getBackground()).getCreatedFromResId());
		// The size shows compressed / unpacked, where 700 bytes is content("top.txt").
		assertEquals(FilerUtils.formatSize(zf.getEntry("top.txt").getCompressedSize()) + " / 700b",
			((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.text_filesize)).getText().toString());
		back(f);
		tap(f, "out");
		// With top.txt selected and out opened, this item copies the entry into out.
		shadowOf(f).clickMenuItem(7);
		TestUtil.waitForListing(f);
		assertEquals(Arrays.asList("top.txt"), TestUtil.names(f));
		assertEquals(content("top.txt"), read(new File(dir, "out/top.txt")));

		// Delete offered on a selection that holds an entry
		back(f);
		tap(f, "t.zip");
		action(f, "top.txt", "Select");
		back(f);
		action(f, "out", "Select");
		// The selection now holds the zip entry and out, so Delete is offered, but it is refused
		// because of the entry.
		action(f, "out", "Delete");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitForListing(f);
		// The message names the entry as the zip's path plus the entry name.
		assertEquals("Error: action not possible inside a zip file: " + zip + "/top.txt.", ShadowToast.getTextOfLatestToast());

		c.destroy();
		// Destroying the activity deletes the unpacked copy.
		assertFalse(unpacked.exists());
		// The ZipFile is closed too, so calling size on it throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> opened.size());
	}

	/**
	 * Opens the zip itself; the root's entry has the empty name, which is also what top-level
	 * children report for their parent.
	 */
	static ArchiveFile root(File z) throws Exception {
		ArchiveFile r = new ArchiveFile(z);
		r.setZipFile(new ZipFile(z));
		r.setEntry(new ZipEntry(""));
		return r;
	}

	static List<String> list(ArchiveFile d) {
		List<String> names = new ArrayList<String>();
		for (ArchiveFile a : d.listFiles())
			names.add(a.getName() + (a.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	static ArchiveFile child(ArchiveFile d, String name) {
		for (ArchiveFile a : d.listFiles())
			if (a.getName().equals(name))
				return a;
		return null;
	}

	@Test public void nestedEntriesListWithSizesAndParentsAndUnpackToTheTempFolder() throws Exception {
		// The second argument becomes the unpack folder, as the temp path check below shows.
		ArchiveFile.setRoot(tmp.getRoot(), tmp.getRoot() + "/temp");
		ArchiveFile r = root(zip), d = new ArchiveFile(r, "d"), e = new ArchiveFile(d, "e");
		assertEquals(Arrays.asList("d/", "top.txt"), list(r));
		assertEquals(Arrays.asList("e/", "in.txt"), list(d));
		assertEquals(Arrays.asList("deep.txt"), list(e));

		long deep = r.getZipFile().getEntry("d/e/deep.txt").getCompressedSize(), in = r.getZipFile().getEntry("d/in.txt").getCompressedSize();
		// d's totals include d/e/deep.txt, so nested files count, each by its compressed size.
		assertEquals(deep + in, d.getFolderStats().totalSize);
		assertEquals(deep + in, d.getCachedLength().longValue());
		assertEquals(2, d.getFolderStats().fileCount);
		// One folder below d: e.
		assertEquals(1, d.getFolderStats().dirCount);
		ArchiveFile inTxt = child(d, "in.txt");
		// length() gives the compressed size, and getEntrySize() gives the unpacked 800 bytes.
		assertEquals(in, inTxt.length());
		assertEquals(800, inTxt.getEntrySize());

		ArchiveFile p = child(e, "deep.txt").getParentFile();
		assertEquals(e, p);
		assertEquals(Arrays.asList("deep.txt"), list(p));
		assertEquals(Arrays.asList("e/", "in.txt"), list(p.getParentFile()));
		assertEquals("", child(r, "top.txt").getParentFile().getEntryName());
		// The root's parent is the real folder that holds the zip, and it is outside any zip.
		assertEquals(dir, r.getParentFile());
		assertFalse(r.getParentFile().isInZip());

		File t = inTxt.unpackToTempDir(8192);
		// The copy lands directly under the temp folder set above, named by the entry's last part
		// only.
		assertEquals(new File(tmp.getRoot(), "temp/in.txt"), t);
		assertEquals(content("d/in.txt"), read(t));
	}

	@Test public void foldersThatExistOnlyThroughTheirFilesPathsAreListedEnteredAndLeft() throws Exception {
		// Leading slashes and no directory entries: a and a/b exist only in the files' paths.
		ArchiveFile r = root(makeZip("p.zip", "/top.txt", "/a/x.txt", "/a/b/c.txt"));
		assertEquals(Arrays.asList("a/", "top.txt"), list(r));
		ArchiveFile a = new ArchiveFile(r, "a"), b = new ArchiveFile(a, "b");
		assertEquals(Arrays.asList("b/", "x.txt"), list(a));
		assertTrue(b.isDirectory());
		assertEquals(Arrays.asList("c.txt"), list(b));
		// The entry's data is read from the zip under its full stored name, leading slash
		// included.
		assertEquals(content("/a/b/c.txt"), new String(child(b, "c.txt").openEntryStream().readAllBytes()));
		assertEquals(Arrays.asList("b/", "x.txt"), list(b.getParentFile()));
		// Going up twice from b reaches the top level again.
		assertEquals(Arrays.asList("a/", "top.txt"), list(b.getParentFile().getParentFile()));
	}
}
