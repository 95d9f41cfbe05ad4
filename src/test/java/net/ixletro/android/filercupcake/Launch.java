package net.ixletro.android.filercupcake;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches Filer from the manifest on the folder given as -Dstart.dir,
 * prints the window title and the names the grid shows, and writes a picture of the window to
 * -Dstart.png (default target/filer.png). Not one of the tests: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("start_dir", System.getProperty("start.dir", "/"));
		Filer filer = TestUtil.waitForListing(Robolectric.buildActivity(Filer.class, intent).setup().visible().get());
		System.out.println("Title: " + filer.getTitle());
		for (int i = 0; i < filer.fileGrid.getAdapter().getCount(); i++)
			System.out.println("  " + ((File)filer.fileGrid.getAdapter().getItem(i)).getName());
		View decor = filer.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/filer.png"));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
