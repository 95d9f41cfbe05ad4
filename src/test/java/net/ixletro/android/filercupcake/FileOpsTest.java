/*
 * Tests Filer's file operations on a folder holding a.txt ("hello", 5 bytes), empty b.txt and
 * folder sub, listed as sub, a.txt, b.txt. Helpers long-tap an entry to get its ActionDialog, pick
 * an action by label, confirm the newest AlertDialog with optional typed text, click menu items by
 * numeric id and broadcast screen-off, each waiting for the listing afterwards. The tests then
 * check files on disk, listed names, dialog contents, toasts and the intents Filer starts.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Opening files, the action dialog and the file operations it runs. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	/**
	 * Some tests replace it with a freshly started activity, after which every helper acts on the
	 * new one.
	 */
	Filer f;

	@Before public void folder() throws Exception {
		dir = tmp.newFolder("ops");
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
		new File(dir, "b.txt").createNewFile();
		new File(dir, "sub").mkdir();
		f = TestUtil.start(dir);
	}

	ActionDialog longTap(String name) {
		// Passes the entry's grid position to onItemLongClick; the newest dialog must then be the
		// ActionDialog, or the cast fails.
		f.onItemLongClick(f.fileGrid, null, TestUtil.names(f).indexOf(name), 0);
		return (ActionDialog)ShadowDialog.getLatestDialog();
	}

	void choose(String name, String action) {
		pick(longTap(name), action);
	}

	void pick(ActionDialog d, String action) {
		// The row clicked is the label's index in d.items, so the list must show its rows in that
		// order; the assertion message names a missing label.
		int i = Arrays.asList(d.items).indexOf(action);
		assertTrue(action, i >= 0);
		((ListView)d.findViewById(R.id.list)).performItemClick(null, i, i);
		TestUtil.waitForListing(f);
	}

	void tap(String name) {
		int pos = TestUtil.names(f).indexOf(name);
		f.fileGrid.performItemClick(null, pos, pos);
		TestUtil.waitForListing(f);
	}

	/** Types text (if any) into the latest dialog and presses its positive button. */
	void ok(String text) {
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		// With text given, the dialog's custom view must be an EditText; null just presses the
		// positive button.
		if (text != null)
			((EditText)shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitForListing(f);
	}

	void menu(int id) {
		shadowOf(f).clickMenuItem(id);
		TestUtil.waitForListing(f);
	}

	List<String> names() { return TestUtil.names(f); }

	void screenOff() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
	}

	List<String> items(String name) {
		ActionDialog d = longTap(name);
		// Cancels and idles so the dialog is closed before the next long tap.
		d.cancel();
		ShadowLooper.idleMainLooper();
		return Arrays.asList(d.items);
	}

	String dialogMessage() {
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test public void longTapShowsInfoAndDeleteWithOkRemoves() {
		ActionDialog d = longTap("a.txt");
		assertEquals("5b", ((TextView)d.findViewById(R.id.text_filesize)).getText().toString());
		assertTrue(((TextView)d.findViewById(R.id.text_filedate)).getText().length() > 0);
		View row = ((ListView)d.findViewById(R.id.list)).getAdapter().getView(0, null, null);
		assertEquals("Delete", ((TextView)row.findViewById(R.id.text1)).getText().toString());
		assertEquals(R.drawable.icon_delete, shadowOf(((ImageView)row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// Delete asks first: a.txt survives the pick and goes only after OK.
		pick(d, "Delete");
		assertTrue(new File(dir, "a.txt").exists());
		ok(null);
		assertFalse(new File(dir, "a.txt").exists());
		assertEquals(Arrays.asList("sub", "b.txt"), names());
	}

	@Test public void actionsOfferedForFileFolderLockedEntryAndSelection() {
		// A file and a folder get different actions: the folder lacks Open As, Share and Zip and
		// has Encrypt Contents and Decrypt Contents.
		assertEquals(Arrays.asList("Delete", "Encrypt", "Hide", "Lock", "Open As", "Rename", "Select", "Share", "Zip"), items("a.txt"));
		assertEquals(Arrays.asList("Decrypt Contents", "Delete", "Encrypt Contents", "Hide", "Lock", "Rename", "Select"), items("sub"));
		choose("sub", "Lock");
		// Locking sub with code "1" swaps its Lock for Unlock.
		ok("1");
		choose("a.txt", "Lock"); // a second Lock starts with an empty field
		AlertDialog lock = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("", ((EditText)shadowOf(lock).getView()).getText().toString());
		lock.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(items("sub").contains("Unlock"));
		assertFalse(items("sub").contains("Lock"));
		// After menu 10 the title counts one entry besides a.txt, and Rename, Open As and Select
		// give way to Deselect.
		menu(10);
		ActionDialog d = longTap("a.txt");
		assertTrue(shadowOf(d).getTitle().toString().endsWith("a.txt (+1)"));
		assertEquals(Arrays.asList("Delete", "Deselect", "Encrypt", "Hide", "Lock", "Share", "Zip"), Arrays.asList(d.items));
		// The started intent wraps an ACTION_SEND_MULTIPLE with 2 streams, and sharing empties the
		// selection.
		pick(d, "Share");
		Intent i = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
		assertEquals(2, i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertTrue(f.selection.isEmpty());
	}

	@Test public void renameNewThenExistingWarnsAndOverwrites() {
		choose("a.txt", "Rename");
		// Renaming to a free name just renames: a.txt becomes c.txt.
		ok("c.txt");
		assertEquals(Arrays.asList("sub", "b.txt", "c.txt"), names());
		choose("b.txt", "Rename");
		// The rename field starts with the entry's current name.
		assertEquals("b.txt", ((EditText)shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getView()).getText().toString());
		ok("c.txt");
		// Renaming onto c.txt asks first; after OK, b.txt's empty content replaces the 5 bytes,
		// hence length 0.
		assertEquals("A file of that name already exists. Overwrite it?", dialogMessage());
		ok(null);
		assertEquals(Arrays.asList("sub", "c.txt"), names());
		assertEquals(0, new File(dir, "c.txt").length());
	}

	@Test public void hideAddsDotKeepsTheLockAndUnHideRemovesIt() throws Exception {
		choose("a.txt", "Lock");
		ok("1");
		// Hiding adds a leading dot, and the lock moves with the file to .a.txt.
		choose("a.txt", "Hide");
		assertTrue(new File(dir, ".a.txt").exists());
		assertTrue(f.isLocked(new ArchiveFile(dir + "/.a.txt")));
		assertFalse(f.isLocked(new ArchiveFile(dir + "/a.txt")));
		assertEquals(Arrays.asList("sub", "b.txt"), names());
		new File(dir, ".b.txt").createNewFile();
		// With .b.txt already there, hiding b.txt is refused with a toast.
		choose("b.txt", "Hide");
		assertEquals("Error: a hidden file of that name exists: b.txt.", ShadowToast.getTextOfLatestToast());
		// show_hidden lists the dot files, so the locked .a.txt can be long-tapped.
		f = TestUtil.start(new Intent().putExtra("start_dir", dir.toString()).putExtra("show_hidden", true));
		f.onItemLongClick(f.fileGrid, null, 1, 0);
		ok("1"); // a new activity asks the long-tap code [7] of the locked entry
		choose(".a.txt", "UnHide");
		assertTrue(new File(dir, "a.txt").exists());
		assertFalse(new File(dir, ".a.txt").exists());
	}

	@Test public void newFileAndFolderAndEmptyNameCreatesNothing() {
		// Menu 2 makes a file and menu 3 a folder from the typed name; an empty name makes
		// neither, and folders list before files.
		menu(2);
		ok("n.txt");
		menu(3);
		ok("nd");
		menu(2);
		ok("");
		menu(3);
		ok("");
		assertTrue(new File(dir, "n.txt").isFile());
		assertTrue(new File(dir, "nd").isDirectory());
		assertEquals(Arrays.asList("nd", "sub", "a.txt", "b.txt", "n.txt"), names());
	}

	@Test public void copySelectionThenMoveItBackOverExisting() {
		choose("a.txt", "Select");
		choose("b.txt", "Select");
		tap("sub");
		// Menu 7 inside sub copies the two selected files there and leaves the originals in ops.
		menu(7);
		assertEquals(Arrays.asList("a.txt", "b.txt"), names());
		assertTrue(new File(dir, "a.txt").exists());
		menu(9);
		f.changeDirectory(new ArchiveFile(dir));
		TestUtil.waitForListing(f);
		// Back in ops, menu 8 meets a.txt and b.txt already there and asks before overwriting;
		// after OK sub is empty and a.txt still holds 5 bytes.
		menu(8);
		assertEquals("A file of that name already exists. Overwrite it?", dialogMessage());
		ok(null);
		assertEquals(0, new File(dir, "sub").list().length);
		assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), names());
		assertEquals(5, new File(dir, "a.txt").length());
	}

	@Test public void lockedFolderAsksCodeOnEntryAgainAfterScreenOff() {
		File sub = new File(dir, "sub");
		choose("sub", "Lock");
		ok("123");
		// Locking with "123" shows the lock icon on sub, the first cell.
		assertEquals(View.VISIBLE, f.browseAdapter.getView(0, null, f.fileGrid).findViewById(R.id.lockicon).getVisibility());
		// Right after locking, entering sub asks no code.
		tap("sub");
		assertEquals(sub, f.currentDir);
		screenOff();
		// After screen off and menu 4 the grid is hidden until a code is given; a wrong "9"
		// finishes the activity, and a new start inside sub hides the grid again until "123".
		menu(4);
		assertEquals(View.INVISIBLE, f.fileGrid.getVisibility());
		ok("9");
		assertTrue(f.isFinishing());
		f = TestUtil.start(sub);
		assertEquals(View.INVISIBLE, f.fileGrid.getVisibility());
		ok("123");
		assertEquals(View.VISIBLE, f.fileGrid.getVisibility());
		assertFalse(f.isFinishing());
	}

	@Test public void wrongTapCodeIsAnErrorAndTheRightOneRunsTheTap() {
		choose("sub", "Lock");
		ok("123");
		screenOff();
		// After screen off, tapping the locked folder asks for the code: "9" gives an error toast
		// and stays in ops, then "123" enters sub.
		tap("sub");
		ok("9");
		assertEquals("Error: wrong code.", ShadowToast.getTextOfLatestToast());
		assertEquals(dir, f.currentDir);
		tap("sub");
		ok("123");
		assertEquals(new File(dir, "sub"), f.currentDir);
	}

	@Test public void tapShareOpenAsAndWallpaper() throws Exception {
		// Tapping a text file starts ACTION_VIEW with type text/plain and the file's URI.
		tap("a.txt");
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("text/plain", i.getType());
		assertEquals(Uri.fromFile(new File(dir, "a.txt")), i.getData());

		choose("a.txt", "Share");
		i = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(Uri.parse("file://" + dir + "/a.txt"), i.getParcelableExtra(Intent.EXTRA_STREAM));

		choose("a.txt", "Open As");
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(3);
		i = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("text/*", i.getType());

		try (FileOutputStream o = new FileOutputStream(new File(dir, "w.png"))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		new File(dir, "m.mp3").createNewFile();
		// The long tap looks w.png up in the listing, so menu 4 runs after the new files are
		// written.
		menu(4);
		choose("w.png", "Set As Wallpaper");
		assertNotNull(shadowOf(WallpaperManager.getInstance(f)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		// checkActivities(true) makes Robolectric refuse intents no activity handles, so tapping
		// m.mp3 shows the no-activity toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("m.mp3");
		assertEquals("No activity found to handle m.mp3.", ShadowToast.getTextOfLatestToast());
	}
}
