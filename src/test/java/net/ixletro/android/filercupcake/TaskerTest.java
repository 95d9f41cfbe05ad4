/*
 * Tests the file and folder actions that hand work to an external task app by broadcast. tasker
 * registers a package entry for that app and may grant the run-tasks permission. run long-taps an
 * entry, picks an action in ActionDialog and returns only the broadcasts sent since; task flattens
 * each into a string. reply sends back the completion broadcast with the task's data URI. The
 * tests also cover the dialogs for a missing, unpermitted or disabled app, and the icon sets on
 * the skin screen.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tasks handed to Tasker, which a test stands in for through the package manager and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	File dir;

	@Before public void folder() throws Exception {
		dir = tmp.newFolder("t");
		for (String n : new String[] { "a.txt", "s.mp3", "x.tec", "x.zip" })
			new File(dir, n).createNewFile();
		new File(dir, "d").mkdir();
	}

	/**
	 * Only the package entry is installed; the permission is granted separately so a test can
	 * leave it out.
	 */
	void tasker(boolean permitted) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "net.dinglisch.android.tasker";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(app.getPackageManager()).installPackage(pi);
		if (permitted)
			shadowOf(app).grantPermissions(Intents.PERMISSION_RUN_TASKS);
	}

	/** Long taps the entry, picks the action in the action dialog, returns the task broadcasts sent. */
	List<Intent> run(Filer f, String name, String action) {
		// Counted before the tap, so only this action's broadcasts are returned.
		int n = shadowOf(app).getBroadcastIntents().size();
		// The entry's index among the listed names serves as its grid position.
		int pos = TestUtil.names(f).indexOf(name);
		f.onItemLongClick(f.fileGrid, null, pos, 0);
		ActionDialog ad = (ActionDialog) ShadowDialog.getLatestDialog();
		// The action is chosen by its label among the dialog's items.
		int i = Arrays.asList(ad.items).indexOf(action);
		((ListView) ad.findViewById(R.id.list)).performItemClick(null, i, i);
		TestUtil.waitForListing(f);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.subList(n, sent.size());
	}

	/** A task as "code:arg,arg;code:..." (named tasks as "task name"). */
	static String task(Intent t) {
		String s = t.hasExtra("task_name") ? "task " + t.getStringExtra("task_name") : "";
		for (int a = 1; t.hasExtra("action" + a); a++) {
			s += (a > 1 ? ";" : "") + t.getExtras().get("action" + a) + ":";
			for (int g = 1; g <= t.getIntExtra("action" + a + "_args", 0); g++)
				s += (g > 1 ? "," : "") + t.getExtras().get("action" + a + "_arg" + g);
		}
		return s;
	}

	String path(String n) { return new File(dir, n).toString(); }

	/**
	 * The completion intent carries the task's data URI, so it reaches the receiver registered for
	 * that task; success says how the task ended.
	 */
	void reply(Filer f, Intent t, boolean success) {
		f.sendBroadcast(new Intent(Intents.ACTION_TASK_COMPLETE, t.getData()).putExtra("success", success));
		TestUtil.waitForListing(f);
	}

	boolean busy(Filer f) {
		return f.findViewById(android.R.attr.theme).getVisibility() == android.view.View.VISIBLE;
	}

	String title(Dialog d) { return shadowOf((AlertDialog) d).getTitle().toString(); }

	@Test public void zipWithoutTaskerAsksToInstallIt() {
		Filer f = TestUtil.start(dir);
		// With no app installed, Zip sends nothing and opens the dialog asking to install it.
		assertTrue(run(f, "a.txt", "Zip").isEmpty());
		offersTaskerPageAndInstall(f);
	}

	// the no-Tasker dialog: About shows the Tasker page, Install now sends the market intent
	void offersTaskerPageAndInstall(android.app.Activity a) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Tasker needed", title(d));
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(R.string.asset_file_about_tasker, ((HtmlDialog) ShadowDialog.getLatestDialog()).currentPageRes);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=net.dinglisch.android.taskerm", market.getDataString());
	}

	@Test public void zipWithTaskerSendsTaskAndTheReplyRelistsOnce() throws Exception {
		tasker(true);
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wintitle", false).commit();
		Filer f = TestUtil.start(dir);
		Intent t = run(f, "a.txt", "Zip").get(0);
		assertEquals(Intents.ACTION_TASK, t.getAction());
		// Zip sends one task whose first argument is the file's path; until the reply the busy
		// view shows.
		assertEquals("420:" + path("a.txt") + ",true,9", task(t));
		assertTrue(busy(f));
		new File(dir, "a.zip").createNewFile();
		// A successful reply relists, so a.zip made meanwhile appears, the busy view hides and the
		// per-task receiver is gone from taskerReceivers and from the application.
		reply(f, t, true);
		assertTrue(TestUtil.names(f).contains("a.zip"));
		assertFalse(busy(f));
		assertTrue(f.taskerReceivers.isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intents.ACTION_TASK_COMPLETE, t.getData())).isEmpty());
	}

	@Test public void failedReplyShowsTheErrorOnce() {
		tasker(true);
		Filer f = TestUtil.start(dir);
		Intent t = run(f, "a.txt", "Zip").get(0);
		reply(f, t, false);
		assertEquals("the Tasker task failed.", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		// The second failed reply to the same task shows no new toast, as the receiver is gone
		// after the first.
		reply(f, t, false);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(busy(f));
	}

	/**
	 * Without the permission a dialog explains it; once granted, a disabled app gives a toast
	 * instead, and in both cases nothing is sent and no receiver stays registered.
	 */
	@Test public void refusesWhenNotPermittedOrNotEnabled() {
		tasker(false);
		Filer f = TestUtil.start(dir);
		assertTrue(run(f, "a.txt", "Zip").isEmpty());
		assertEquals("No permission for Tasker", title(ShadowDialog.getLatestDialog()));

		shadowOf(app).grantPermissions(Intents.PERMISSION_RUN_TASKS);
		app.getPackageManager().setApplicationEnabledSetting("net.dinglisch.android.tasker", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		assertTrue(run(f, "a.txt", "Zip").isEmpty());
		assertEquals("Error: Tasker must be enabled first.", ShadowToast.getTextOfLatestToast());
		assertTrue(f.taskerReceivers.isEmpty());
	}

	/**
	 * Failed replies to a folder-contents action and to Sample show no toast, and a successful
	 * Sample reply does not relist, so "new" stays unlisted.
	 */
	@Test public void folderContentsAndSampleRepliesNeitherReportFailureNorSampleRelists() throws Exception {
		tasker(true);
		Filer f = TestUtil.start(dir);
		int toasts = ShadowToast.shownToastCount();
		reply(f, run(f, "d", "Encrypt Contents").get(0), false);
		reply(f, run(f, "s.mp3", "Sample").get(0), false);
		assertEquals(toasts, ShadowToast.shownToastCount());
		Intent t = run(f, "s.mp3", "Sample").get(0);
		new File(dir, "new").createNewFile();
		reply(f, t, true);
		assertFalse(TestUtil.names(f).contains("new"));
	}

	@Test public void eachActionSendsItsTaskAndArguments() {
		tasker(true);
		// Custom actions named in settings join the action dialog: "Mail" for files and "Backup"
		// for folders.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("action_file_one", "Mail").putString("action_dir_two", "Backup").commit();
		Filer f = TestUtil.start(dir);
		assertEquals("434:" + path("a.txt") + ",default,false,true,6", task(run(f, "a.txt", "Encrypt").get(0)));
		assertEquals("435:" + path("x.tec") + ",default,true,true,6", task(run(f, "x.tec", "Decrypt").get(0)));
		assertEquals("428:" + path("d") + ",default,false,true,6", task(run(f, "d", "Encrypt Contents").get(0)));
		assertEquals("429:" + path("d") + ",default,true,true,6", task(run(f, "d", "Decrypt Contents").get(0)));
		assertEquals("422:" + path("x.zip") + ",true", task(run(f, "x.zip", "UnZip").get(0)));
		assertEquals("445:" + path("s.mp3") + ",10,false;30:0,3,0,0,0;449:false", task(run(f, "s.mp3", "Sample").get(0)));
		// Mail sends two broadcasts, first a task with the file's path, then the named task;
		// Backup's named task is likewise its second broadcast.
		List<Intent> mail = run(f, "a.txt", "Mail");
		assertEquals("547:%PATH," + path("a.txt") + ",false,false", task(mail.get(0)));
		assertEquals("task Mail", task(mail.get(1)));
		assertEquals("task Backup", task(run(f, "d", "Backup").get(1)));
	}

	/** Icon sets: the skin screen lists the folders under Tasker's icon folder. */
	SkinPrefs skin() {
		return Robolectric.buildActivity(SkinPrefs.class, new Intent("net.ixletro.android.SKIN_PREFS")).setup().get();
	}

	@Test public void iconSetFolderIsOfferedAndItsIconShows() throws Exception {
		tasker(true);
		// iconRootPath is a private static field, read by reflection, hence get(null).
		Field root = SkinPrefs.class.getDeclaredField("iconRootPath");
		root.setAccessible(true);
		File set = new File((String) root.get(null), "Bright");
		set.mkdirs();
		// A 3 by 2 PNG in the set folder "Bright"; the icon width of 3 after picking proves this
		// file was loaded.
		try (FileOutputStream out = new FileOutputStream(new File(set, "arrow-styled-right.png"))) {
			Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SkinPrefs s = skin();
		View icon = s.findViewById(R.id.sample_icon_one);
		icon.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The list offers "Default", then each folder under the icon root.
		assertEquals(Arrays.asList("Default", "Bright"), Arrays.asList(shadowOf(d).getItems()));
		shadowOf(d).clickOnItem(1);
		assertEquals(3, ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth());
	}

	@Test public void skinWithoutTaskerOffersItsPageAndInstall() {
		SkinPrefs s = skin();
		s.findViewById(R.id.sample_icon_one).performClick();
		// Without the app installed, the icon click leads to the same install dialog as the
		// actions.
		offersTaskerPageAndInstall(s);
	}
}
