/*
 * A background thread that makes image thumbnails and keeps them in memory and in a disk cache
 * directory. Callers queue files with requestLoad (a set) or requestPreload (an ordered list) and
 * wake the thread by interrupting its wait. Each pass does loads first and posts message 0 after a
 * batch. Preloads follow, and disk writes come last, running only when nothing else is pending and
 * writes are enabled. getBitmap reads only the memory map.
 */
package net.ixletro.android.filercupcake;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThumbnailCache extends Thread {

	public static String cacheDirPath = null;
	private int thumbWidth, thumbHeight;
	private Handler handler;
	private volatile boolean stopped = false;
	private volatile boolean writeEnabled = false;
	/**
	 * cacheDir starts null and cacheDirExists reads it without a check, so setCacheDir must run
	 * before construction or clearDiskCache.
	 */
	private static File cacheDir = null;
	/**
	 * oomFlag is false, then true after an out-of-memory error, then null once takeOutOfMemory has
	 * reported it; from then on, errors are no longer flagged.
	 */
	private Boolean oomFlag = new Boolean(false);

	private Set writeQueue = new HashSet();
	private Set loadQueue = new HashSet();
	private List preloadQueue = new ArrayList();
	private Map memoryCache = new HashMap();


	public ThumbnailCache(int width, int height, Handler handler) {

		this.thumbWidth = width; this.thumbHeight = height;
		this.handler = handler;
		// Without a cache directory the thread starts stopped, so run exits at once and getBitmap
		// returns null.
		if(!cacheDirExists())
			stopped = true;
	}

	private void postProgress(int arg) {
		Message m = handler.obtainMessage(arg);
		handler.sendMessage(m);
	}

	private void putInMemory(File f, Bitmap b) {
		synchronized(memoryCache) {
			memoryCache.put(f, b);
		}
	}

	public static void setCacheDir(String path) {
		cacheDirPath = path;
		cacheDir = new File(cacheDirPath);

		cacheDir.mkdirs();
	}

	private void addToList(List l, File f) {
		synchronized(l) {
			l.add(f);
		}
	}

	private void addToSet(Set s, File f) {
		synchronized(s) {
			s.add(f);
		}
	}

	public static void clearDiskCache() {
		if(cacheDirExists()) {
			File [] files = cacheDir.listFiles();
			if(files != null)

				for(int i = 0; i < files.length; i++)
					if(!files[i].delete())
						Log.e("ImageCache", "couldn't delete: " + files[i]);
		}
	}


	private File thumbFile(File imageFile) {

		// Separators become dots, so /sdcard/pics/a.jpg is cached as .sdcard.pics.a.jpg.
		return new File(cacheDir, imageFile.toString().replaceAll(File.separator, "."));
	}			

	private Bitmap getFromMemory(File f) {
		Bitmap b;

		synchronized(memoryCache) {
			if(memoryCache.containsKey(f))
				b = (Bitmap)memoryCache.get(f);
			else
				b = null;
		}
		return b;
	}

	private void loadImage(File f) {

		File thumbFile = thumbFile(f);

		Bitmap bitmap = getFromMemory(f);

		// It tries memory, then a disk thumbnail whose modification time equals the source's, then
		// a sampled decode of the source, which is queued for writing.
		if(bitmap == null) {

			if(thumbFile.exists()) {
				if(thumbFile.lastModified() == f.lastModified()) {
					try {
						bitmap = BitmapFactory.decodeFile(thumbFile.toString(), null);
						if(bitmap == null)
							Log.e("ImageCache", "failed thumb load: " + thumbFile.getName());
						else
							putInMemory(f, bitmap);
					}
					catch(OutOfMemoryError e) {
						Log.e("ImageCache", "OOM loading " + thumbFile.getName());
						if(oomFlag != null)
							oomFlag = true;
					}
				}
				else  // out of date thumbnail
					addToSet(writeQueue, f);
			}
		}
		if(bitmap == null) {

			boolean[] oom = { false };
			bitmap = FilerUtils.decodeSampledBitmap(f.toString(), thumbWidth, thumbHeight, oom);
			if(oom[0] && oomFlag != null)
				oomFlag = true;
			if(bitmap == null)
				Log.e("ImageCache", "failed orig load: " + f.getName());
			else {
				putInMemory(f, bitmap);
				addToSet(writeQueue, f);
			}
		}
	}

	private void waitForWork() {
		synchronized(this) {
			try {
				// An interrupt from requestLoad or requestPreload ends this wait, so the exception
				// is the wake-up signal and is ignored.
				wait();
			}
			catch(InterruptedException e) {
			}
		}
	}

	private static boolean cacheDirExists() {

		boolean ok = true;

		if(!cacheDir.isDirectory()) {
			ok = false;
			Log.e("ImageCache", "thumb dir doesn't exist: " + cacheDir);
		}
		return ok;
	}

	public Bitmap getBitmap(File f) {
		Bitmap b;
		if(!stopped)
			b = getFromMemory(f);
		else
			b = null;

		return b;
	}

	public boolean takeOutOfMemory() {
		boolean oom;
		// Reports true once: the flag then becomes null, so later calls return false.
		if(oomFlag == null)
			oom = false;
		else if(oomFlag) {
			oomFlag = null;
			oom = true;
		}
		else
			oom = false;

		return oom;
	}

	public void requestLoad(File f) {
		if(getFromMemory(f) == null) {
			addToSet(loadQueue, f);
			interrupt();
		}
	}

	public void shutDown() {
		stopped = true;
	}

	public void requestPreload(File f) {
		if(getFromMemory(f) == null) {
			addToList(preloadQueue, f);
			interrupt();
		}
	}

	public void enableWrites() { writeEnabled = true; }
	public void disableWrites() { writeEnabled = false; }



	/**
	 * Queued disk writes are kept.
	 */
	public void clearQueues() {
		synchronized(loadQueue) {
			loadQueue.clear();
		}
		synchronized(preloadQueue) {
			preloadQueue.clear();
		}
	}

	public void run() {

		while(!stopped) {
			if(!(loadQueue.size() > 0 || writeQueue.size() > 0 || preloadQueue.size() > 0))
				waitForWork();
			
			int loads = 0;

			while(loadQueue.size() > 0 && !stopped) {
				File file = null;
				synchronized(loadQueue) {
					if(loadQueue.size() > 0) {
						file = (File)loadQueue.iterator().next();
						loadQueue.remove(file);
					}
					else
						loads = 0;
				}
				if(file != null) {
					loadImage(file);
					loads++;
				}
			}

			// The handler gets one message per batch of loads, not one per image.
			if(loads > 0) {
				if(!stopped)
					postProgress(0);
			}

			// Preloading pauses as soon as a load is queued, and also while writes are disabled.
			while(preloadQueue.size() > 0 && loadQueue.size() == 0 && writeEnabled && !stopped) {
				File file = null;
				synchronized(preloadQueue) {
					file = (File)preloadQueue.remove(0);
				}
				if(file != null) {
					loadImage(file);
				}
			}

			while(writeQueue.size() > 0 && loadQueue.size() == 0 && preloadQueue.size() == 0 && !stopped && writeEnabled) {
				// no more writes if loads are needed

				File f;
				synchronized(writeQueue) {
					f = (File)writeQueue.iterator().next();
					writeQueue.remove(f);
				}
				
				File thumbFile = thumbFile(f);
				
				Bitmap b = getFromMemory(f);

				if(b != null) {

					// Only bitmaps over 2500 pixels are saved, so 60×40 (2400) is not. The saved
					// file takes the source's modification time, which loadImage compares to spot
					// a stale thumbnail.
					if((b.getWidth() * b.getHeight()) > (50 * 50)) {
						FilerUtils.saveBitmap(thumbFile, b);
						thumbFile.setLastModified(f.lastModified());
					}

				}
				else
					Log.e("ImageCache", "write queue bitmap not in cache");
			}
		}
	}
}
