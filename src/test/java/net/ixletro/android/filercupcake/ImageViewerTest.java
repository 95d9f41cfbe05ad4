/*
 * Tests Filer's image viewer in native graphics mode, so the fixture's PNGs decode to their real
 * widths and a width tells which image is shown. The viewer is reached by tapping an image and
 * passing the started intent back through newIntent, by an ACTION_VIEW launch, or by a start_file
 * extra. Tests then press keys, call stepImage and doImageAction, click menu items and advance the
 * looper clock to check stepping, zoom, slideshow timing and how back ends each kind of launch.
 */
package net.ixletro.android.filercupcake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The image viewer, the slideshow and the image settings [24]. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	/** Listed as: sub, a.png (40 wide), b.txt, c.png (50), d.png (60), e.txt. */
	@Before public void folder() throws Exception {
		dir = tmp.newFolder("pics");
		new File(dir, "sub").mkdir();
		new File(dir, "b.txt").createNewFile();
		new File(dir, "e.txt").createNewFile();
		for (int i = 0; i < 3; i++) {
			// Widths 40 + 10 × i give a.png 40, c.png 50 and d.png 60, all 30 high.
			FileOutputStream out = new FileOutputStream(new File(dir, "acd".charAt(i) + ".png"));
			Bitmap.createBitmap(40 + 10 * i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	Intent view(String name) {
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, name)));
	}

	/** Width of the shown image, -1 when the viewer is hidden. */
	static int shown(Filer f) {
		ImageView v = (ImageView)f.findViewById(R.id.image);
		// The drawable is read only while the view is visible, so a hidden viewer returns -1
		// without touching it.
		return v.getVisibility() == View.VISIBLE ? v.getDrawable().getIntrinsicWidth() : -1;
	}

	static Rect bounds(Filer f) {
		// Copies the bounds so later zooming can't change a rectangle already returned.
		return new Rect(((ImageView)f.findViewById(R.id.image)).getDrawable().getBounds());
	}

	/** Presses a key; held keys are timed by the wall clock. */
	static void key(Filer f, int code, int heldMs) throws InterruptedException {
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// Only the real clock moves during the hold; the looper runs once the key is released.
		Thread.sleep(heldMs);
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	@Test public void viewStepZoomSettingsSlideshowAndBack() throws Exception {
		ActivityController<Filer> c = Robolectric.buildActivity(Filer.class, new Intent(Intent.ACTION_MAIN).putExtra("start_dir", dir.toString())).setup();
		Filer f = TestUtil.waitForListing(c.get());
		// Position 3 is c.png.
		f.fileGrid.performItemClick(null, 3, 3);
		c.newIntent(shadowOf(f).getNextStartedActivity()); // Filer is the viewer of file: images
		assertEquals(50, shown(f));
		key(f, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertEquals(60, shown(f));
		key(f, KeyEvent.KEYCODE_DPAD_LEFT, 0);
		assertEquals(50, shown(f));
		// Zooming in turns 50x30 into a 70x42 box centred on the old one: 10 past each side
		// horizontally, 6 vertically.
		key(f, KeyEvent.KEYCODE_DPAD_UP, 0);
		assertEquals(new Rect(-10, -6, 60, 36), bounds(f));

		shadowOf(f).clickMenuItem(24);
		Intent settings = shadowOf(f).getNextStartedActivity();
		ImagePreferences p = Robolectric.buildActivity(ImagePreferences.class, settings).setup().get();
		// The settings screen first shows the defaults.
		assertEquals("5 seconds", p.findPreference("image_slidetime").getSummary());
		assertEquals("20 percent", p.findPreference("image_zoomin").getSummary());
		assertEquals("Next image", p.findPreference("image_c_right").getSummary());
		assertEquals("Nothing", p.findPreference("image_c_stroke_left").getSummary());
		ListPreference time = (ListPreference)p.findPreference("image_slidetime");
		// The value is stored only if the change listener accepts it, and the summary follows to 2
		// seconds.
		if (p.onPreferenceChange(time, "2000"))
			time.setValue("2000");
		assertEquals("2 seconds", time.getSummary());
		shadowOf(f).receiveResult(settings, Activity.RESULT_CANCELED, null);

		// With 2 seconds set, the slideshow still shows c.png at 1999 ms, d.png at 2000 and wraps
		// to a.png after 2000 more; menu 23 stops it, so a.png remains 10 s later.
		shadowOf(f).clickMenuItem(22);
		ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
		assertEquals(50, shown(f));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(60, shown(f));
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals(40, shown(f));
		shadowOf(f).clickMenuItem(23);
		ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
		assertEquals(40, shown(f));

		// Back closes the viewer and shows the grid again, and the activity started with MAIN
		// keeps running.
		key(f, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(-1, shown(f));
		assertEquals(View.VISIBLE, f.fileGrid.getVisibility());
		assertFalse(f.isFinishing());
	}

	@Test public void nextAndPreviousSkipNonImagesAndWrapAndBackEndsAViewLaunch() throws Exception {
		Filer f = TestUtil.start(view("d.png"));
		// Six entries, three of them images.
		assertEquals(6, f.getListCount());
		// From d.png, +1 wraps to a.png (40); each -1 then goes to d.png (60), c.png (50), a.png
		// (40) and wraps to d.png (60), skipping sub, b.txt and e.txt.
		int[] steps = { 1, -1, -1, -1, -1 };
		int[] widths = { 40, 60, 50, 40, 60 };
		for (int i = 0; i < steps.length; i++) {
			f.stepImage(steps[i]);
			assertEquals(widths[i], shown(f));
		}
		// After an ACTION_VIEW launch, back finishes the activity.
		key(f, KeyEvent.KEYCODE_BACK, 0);
		assertTrue(f.isFinishing());
	}

	@Test public void zoomOutStopsAtTheViewsSize() throws Exception {
		Filer f = TestUtil.start(new Intent(Intent.ACTION_MAIN).putExtra("start_file", dir + "/d.png"));
		int viewWidth = f.findViewById(R.id.image).getWidth();
		// Ten zoom-ins make the image wider than the view, which is itself wider than the 60-pixel
		// image; action 8 then scrolls it right.
		for (int i = 0; i < 10; i++)
			f.doImageAction(1);
		int zoomed = bounds(f).width();
		assertTrue(zoomed > viewWidth && viewWidth > 60);
		f.doImageAction(8);
		assertTrue(f.findViewById(R.id.image).getScrollX() > 0);
		f.doImageAction(2);
		assertTrue(bounds(f).width() < zoomed);
		// Zooming out never goes below the image's 60 pixels and ends at its natural 60x30 box
		// with the scroll back at 0.
		for (int i = 0; i < 10; i++) {
			f.doImageAction(2);
			assertTrue(bounds(f).width() >= 60);
		}
		assertEquals(new Rect(0, 0, 60, 30), bounds(f));
		assertEquals(0, f.findViewById(R.id.image).getScrollX());
	}

	@Test public void centreKeyShortDoesNothingLongSelectsFirstAndLastImage() throws Exception {
		Filer f = TestUtil.start(view("c.png"));
		// A short centre press keeps c.png; held 500 ms it jumps to a.png with "1 of 3.", and
		// action 6 goes to d.png with "3 of 3.".
		key(f, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertEquals(50, shown(f));
		key(f, KeyEvent.KEYCODE_DPAD_CENTER, 500);
		assertEquals(40, shown(f));
		assertEquals("1 of 3.", ShadowToast.getTextOfLatestToast());
		f.doImageAction(6);
		assertEquals(60, shown(f));
		assertEquals("3 of 3.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void anImageThatFailsToLoadIsReportedAndTheViewLaunchEnds() throws Exception {
		// The empty .png fails to decode: the error toast names its path and the view launch
		// finishes.
		new File(dir, "bad.png").createNewFile();
		Filer f = TestUtil.start(view("bad.png"));
		assertEquals("Error: could not load image: " + dir + "/bad.png.", ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFinishing());
	}
}
