package net.ixletro.android.filercupcake;

import android.content.Intent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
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
}
