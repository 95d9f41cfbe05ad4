/*
 * Drives the text editor inside a full Filer activity under Robolectric. Each test opens note.txt,
 * which a fresh temporary folder seeds with "hello", either through a VIEW intent or through the
 * start_file extra. It then edits the EditText, presses menu items, buttons and back, and checks
 * the file on disk, the dialogs, the toasts and the stored per-file settings. The two ways in
 * differ when the editor closes: after start_file the file grid shows again, while after VIEW the
 * activity finishes. Settings written through pref are read by activities opened later in the same
 * test.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The text editor (VIEW or start_file) and its settings. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir, file;

	@Before public void textFile() throws Exception {
		dir = tmp.newFolder("text");
		file = new File(dir, "note.txt");
		write(file, "hello");
	}

	static void write(File f, String s) throws Exception { Files.write(f.toPath(), s.getBytes()); }
	static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }
	static EditText editor(Filer f) { return (EditText)f.findViewById(R.id.text); }

	static Filer view(File f) {
		// The file reaches Filer only as the intent's data Uri, with no start_dir or start_file
		// extra.
		return TestUtil.start(new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(f)));
	}

	static Filer open(File f) {
		return TestUtil.start(new Intent(Intent.ACTION_MAIN).putExtra("start_file", f.toString()));
	}

	static void back(Filer f) {
		// Only a key-down is sent, and the save prompt or closing that the tests assert after each
		// call follows from it alone.
		f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void pref(Filer f, String key, String v) {
		// commit writes synchronously, so an activity opened or refreshed next already reads the
		// new value.
		PreferenceManager.getDefaultSharedPreferences(f).edit().putString(key, v).commit();
	}

	static AlertDialog click(int button) {
		// Acts on whichever dialog was shown last, so it must follow the call that opened the
		// wanted dialog.
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		d.getButton(button).performClick();
		// Runs work that the click posts to the main looper before the caller checks files or
		// views.
		ShadowLooper.idleMainLooper();
		return d;
	}

	/** WCAG relative luminance of an RGB colour. */
	static double luminance(int c) {
		// Weights go in byte order: the lowest byte (blue) gets 0.0722, the middle byte (green)
		// 0.7152 and the top byte (red) 0.2126; alpha is ignored.
		double l = 0, w[] = { 0.0722, 0.7152, 0.2126 };
		for (int i = 0; i < 3; i++) {
			double v = ((c >> (8 * i)) & 255) / 255.0;
			// Each channel is linearised before weighting; white 0xFFFFFF gives v = 1 in all three
			// channels, so 1.0 in total, and black gives 0.
			l += w[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void editSaveSaveAsReloadAndZoom() throws Exception {
		Filer f = view(file);
		assertEquals(View.VISIBLE, editor(f).getVisibility());
		double text = luminance(editor(f).getCurrentTextColor()), back = luminance(((ColorDrawable)editor(f).getBackground()).getColor());
		// The WCAG contrast ratio must reach 4.5; white on black would give (1 + 0.05) / (0 +
		// 0.05) = 21.
		assertTrue("contrast", (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05) >= 4.5);
		assertEquals("hello", editor(f).getText().toString());
		// Five bytes, the length of "hello".
		assertEquals(FilerUtils.formatSize(5), ((TextView)f.findViewById(R.id.text_filesize)).getText().toString());

		editor(f).setText("hello world");
		// After this menu item the edited text is on disk.
		shadowOf(f).clickMenuItem(29);
		assertEquals("hello world", read(file));

		shadowOf(f).clickMenuItem(30);
		((EditText)shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getView()).setText("x.txt");
		// The negative button writes nothing, and the dialog opened next must not keep "x.txt".
		click(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(f).clickMenuItem(30); // opened again, the field shows the file's name, not the last text
		EditText name = (EditText)shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getView();
		assertEquals("note.txt", name.getText().toString());
		name.setText("copy.txt");
		// The positive button writes the editor's text under the new name in the same folder.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("hello world", read(new File(dir, "copy.txt")));

		editor(f).setText("lost");
		// This item rereads the file, so the unsaved "lost" is dropped.
		shadowOf(f).clickMenuItem(31);
		assertEquals("hello world", editor(f).getText().toString());

		float size = editor(f).getTextSize();
		f.findViewById(R.id.text_zoom_in).performClick();
		// From the default size of 14, one zoom-in gives 16, so the text scales by 16/14.
		assertEquals(size * 16 / 14, editor(f).getTextSize(), 0.01);
		// Relies on native graphics mode, which the annotation on this method turns on.
		TestUtil.assertDrawerFits(f, R.id.textinfo_layout);
		// copy.txt has no stored size, so it opens at the old size: zoom is kept per file.
		assertEquals(size, editor(open(new File(dir, "copy.txt"))).getTextSize(), 0.01);
	}

	@Test public void backAfterEditAsksYesSavesCancelStaysNoDiscards() throws Exception {
		Filer f = open(file);
		editor(f).setText("one");
		back(f);
		// Negative cancels: the returned dialog still carries its title, and the editor stays
		// open.
		assertEquals("Save changes?", shadowOf(click(DialogInterface.BUTTON_NEGATIVE)).getTitle());
		assertEquals(View.VISIBLE, editor(f).getVisibility());
		back(f);
		// Positive saves; since the file came through start_file, the editor closes back to the
		// file grid.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("one", read(file));
		assertNull(f.viewFile);
		assertEquals(View.VISIBLE, f.fileGrid.getVisibility());

		f = view(file);
		editor(f).setText("two");
		back(f);
		// Neutral discards the edit; since the file came through VIEW, closing finishes the
		// activity.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("one", read(file));
		assertTrue(f.isFinishing());
	}

	@Test public void saveOptionOnBackAndReadOnlyFile() throws Exception {
		Filer f = open(file);
		back(f); // unchanged: closes without asking, whatever the option
		assertNull(f.viewFile);

		// With option "2", back saves without asking.
		pref(f, "text_saveoption", "2");
		f = open(file);
		editor(f).setText("saved");
		back(f);
		assertNull(f.viewFile);
		assertEquals("saved", read(file));

		// With option "0", back closes and drops the change.
		pref(f, "text_saveoption", "0");
		f = open(file);
		editor(f).setText("dropped");
		back(f);
		assertNull(f.viewFile);
		assertEquals("saved", read(file));

		// As root a file's permission bits don't stop writing, so the file says it is read-only.
		pref(f, "text_saveoption", "2");
		f = open(file);
		f.viewFile = new ArchiveFile(file.toString()) { public boolean canWrite() { return false; } };
		// Clears earlier toasts so that the count below covers only this file.
		ShadowToast.reset();
		editor(f).setText("x");
		assertEquals("Warning: file is read-only, changes can't be saved.", ShadowToast.getTextOfLatestToast());
		editor(f).setText("xy");
		// The read-only warning shows once, not again on the second edit.
		assertEquals(1, ShadowToast.shownToastCount());
		back(f);
		assertNull(f.viewFile);
		// Back under option "2" leaves the file untouched because it reports it can't be written.
		assertEquals("saved", read(file));
	}

	@Test public void zoomAndKeyboardAreKeptPerFileAndCleared() throws Exception {
		Filer f = open(file);
		float size = editor(f).getTextSize();
		f.findViewById(R.id.text_zoom_in).performClick();
		f.findViewById(R.id.text_zoom_in).performClick();
		// Two steps in and one out leave 16, and 16 is what gets stored.
		f.findViewById(R.id.text_zoom_out).performClick();
		f.findViewById(R.id.text_autokeys_toggle).performClick();
		assertEquals("Keys on", ((TextView)f.findViewById(R.id.icon_label_text_autokeys_toggle)).getText().toString());
		FilePrefs fp = f.getFileTextPrefs(file);
		assertEquals(16, fp.getFileIntPref(FilePrefs.PREF_TEXT_SIZE));
		assertTrue(fp.hasPref(1) && fp.getFlag(1));
		// A file never zoomed has no stored size.
		assertFalse(f.getFileTextPrefs(new File(dir, "other.txt")).hasPref(FilePrefs.PREF_TEXT_SIZE));

		// A second activity on the same file restores both the size and the key toggle.
		Filer g = open(file);
		assertEquals(size * 16 / 14, editor(g).getTextSize(), 0.01);
		assertEquals("Keys on", ((TextView)g.findViewById(R.id.icon_label_text_autokeys_toggle)).getText().toString());

		// This button clears the stored prefs and returns the editor to the default size.
		g.findViewById(R.id.text_delete_dirprefs).performClick();
		assertFalse(g.getFileTextPrefs(file).hasPref(FilePrefs.PREF_TEXT_SIZE));
		assertEquals(size, editor(g).getTextSize(), 0.01);

		g.findViewById(R.id.text_zoom_in).performClick();
		// Zooming and then choosing this item also clears the pref and resets the size.
		shadowOf(g).clickMenuItem(28);
		assertFalse(g.getFileTextPrefs(file).hasPref(FilePrefs.PREF_TEXT_SIZE));
		assertEquals(size, editor(g).getTextSize(), 0.01);
	}

	@Test public void textSettingsShowSummariesAndTheirSkinOnlyTheTextBackground() {
		Filer f = open(file);
		shadowOf(f).clickMenuItem(27);
		Intent i = shadowOf(f).getNextStartedActivity();
		// Builds the settings activity from the intent Filer started, as the system would.
		TextPreferences p = Robolectric.buildActivity(TextPreferences.class, i).setup().get();
		assertEquals("Show the keyboard when a text file opens.", p.findPreference("text_autokeys").getSummary());
		assertEquals("Yes", p.findPreference("text_icon_labels").getSummary());
		assertEquals("14", p.findPreference("text_textsize").getSummary());
		Preference so = p.findPreference("text_saveoption");
		assertEquals("Ask", so.getSummary());
		// Calling the listener directly updates the summary as a user's choice would.
		assertTrue(so.getOnPreferenceChangeListener().onPreferenceChange(so, "2"));
		assertEquals("Save", so.getSummary());

		pref(f, "text_textsize", "20");
		float size = editor(f).getTextSize();
		// Delivering the result makes the editor reread the size: 20 against the default 14.
		shadowOf(f).receiveResult(i, Activity.RESULT_OK, null);
		assertEquals(size * 20 / 14, editor(f).getTextSize(), 0.01);

		// The fifth preference's intent must resolve to SkinPrefs.
		Intent skin = p.getPreferenceScreen().getPreference(4).getIntent();
		assertEquals(SkinPrefs.class.getName(), p.getPackageManager().resolveActivity(skin, 0).activityInfo.name);
		SkinPrefs s = Robolectric.buildActivity(SkinPrefs.class, skin).setup().get();
		// SkinPrefs opened from here shows only the text background colour row.
		assertEquals(View.VISIBLE, s.findViewById(R.id.textview_back_colour_layout).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.back_colour_layout).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.cell_back_colour_layout).getVisibility());
	}
}
