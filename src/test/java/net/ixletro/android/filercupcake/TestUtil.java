package net.ixletro.android.filercupcake;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts Filer as the manifest declares it and waits for its background work. */
class TestUtil {
	static Filer start(File dir) {
		return start(new Intent(Intent.ACTION_MAIN).putExtra("start_dir", dir.toString()));
	}

	static Filer start(Intent intent) {
		return waitForListing(Robolectric.buildActivity(Filer.class, intent).setup().get());
	}

	/** Runs the main looper until the folder listing and the folder counter have finished. */
	static Filer waitForListing(Filer f) {
		for (int n = 0; n < 500; n++) {
			ShadowLooper.idleMainLooper();
			boolean busy = (f.listingThread != null && f.listingThread.isAlive()) || f.dirStatsThread != null && f.dirStatsThread.isAlive();
			if (!busy && f.isUiFlagSet(16) && ShadowLooper.shadowMainLooper().isIdle())
				break;
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
		ShadowLooper.idleMainLooper();
		return f;
	}

	static List<String> names(Filer f) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < f.getListCount(); i++)
			names.add(f.getFileAt(i).getName());
		return names;
	}

	/**
	 * Opens the drawer in portrait, then in landscape as a turned device delivers it: only infoRow of
	 * the three info rows shows, and every icon and label in the drawer shows whole. Needs
	 * GraphicsMode NATIVE for real text heights.
	 */
	static void assertDrawerFits(Filer f, int infoRow) {
		for (String turn : new String[] { "+port", "+land" }) {
			RuntimeEnvironment.setQualifiers(turn);
			f.onConfigurationChanged(f.getResources().getConfiguration());
			SlidingDrawer drawer = (SlidingDrawer)f.findViewById(R.id.drawer);
			drawer.open();
			DisplayMetrics m = f.getResources().getDisplayMetrics();
			View decor = f.getWindow().getDecorView();
			decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, m.widthPixels, m.heightPixels);
			for (int id : new int[] { R.id.dirinfo_layout, R.id.searchinfo_layout, R.id.textinfo_layout })
				assertEquals(turn + " info row " + id, id == infoRow, f.findViewById(id).isShown());
			assertWhole(turn, (ViewGroup)drawer.getContent(), 0, drawer.getContent().getHeight());
		}
	}

	private static void assertWhole(String turn, ViewGroup g, int y, int bottom) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v.getVisibility() != View.VISIBLE)
				continue;
			if (v instanceof ViewGroup)
				assertWhole(turn, (ViewGroup)v, y + v.getTop(), bottom);
			else {
				String name = turn + " " + v.getResources().getResourceEntryName(v.getId());
				assertTrue(name + " below the drawer", y + v.getBottom() <= bottom);
				v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				assertTrue(name + " cut to " + v.getHeight(), v.getHeight() >= v.getMeasuredHeight());
			}
		}
	}
}
