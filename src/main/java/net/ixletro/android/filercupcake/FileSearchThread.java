/*
 * Searches a directory tree on a background thread and posts each matching file to a Handler as
 * message 1, with the request id under "i" and the path under "f". All files of one directory are
 * reported before any of its subdirectories are searched. A closing message 0 with a null path
 * marks completion unless the search was cancelled.
 */
package net.ixletro.android.filercupcake;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class FileSearchThread extends Thread
{
	private File root;
	private Handler handler;
	private boolean showHidden;
	/**
	 * cancel writes this flag from another thread while the walk reads it, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private long requestId;
	private Pattern[] patterns;
	private int mode;
	
	public FileSearchThread(long requestId, File root, boolean showHidden, Pattern[] patterns, int mode, Handler handler)
	{
		this.requestId = requestId;
		this.root = root;
		this.handler = handler;
		this.showHidden = showHidden;
		this.patterns = patterns;
		this.mode = mode;
	}
	
	private void sendResult(int messageCode, String path)
	{
		final Message msg = handler.obtainMessage(messageCode);
		final Bundle bundle = new Bundle();
		bundle.putLong("i", requestId);
		bundle.putString("f", path);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Names starting with a dot are skipped unless showHidden is set. This also applies to
	 * folders, so their subtrees are never searched. Cancellation is checked after each child and
	 * again before descending into subdirectories.
	 */
	private void search(File root)
	{
		final boolean isRoot = root.toString().length() == 1;
		final File[] children = root.listFiles();
		final List subDirs = new LinkedList();
				
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				final File f = children[i];
				final String name = f.getName(); 
				
				if (showHidden || (name.charAt(0) != '.'))
				{
					if (f.isDirectory())
					{
						boolean skip = false;
						// system dirs directly under the filesystem root are not searched
						if (isRoot)
							skip = name.equals("sys") || name.equals("proc") || name.equals("dev");
						if (!skip)
							subDirs.add(f);
					}
					else
					{
						if (matches(name, mode, patterns))
						{
							// match
							sendResult(1, f.toString());
						}
					}
				}
				if (cancelled) break;
			}
			
			if (!cancelled)
			{
				for (Iterator i = subDirs.iterator(); i.hasNext(); )
					search((File)i.next());
			}
		}
	}
	
	// mode 0: either pattern matches, 1: both match, 2: first matches but not second
	public static boolean matches(String fn, int mode, Pattern[] patterns)
	{
		// patterns[0] must not be null. A null second pattern means a first-pattern match is
		// enough in every mode. In mode 2 with "mp3" and "live", "song.mp3" matches but "live.mp3"
		// does not.
		if (patterns[0].matcher(fn).find())
		{
			if ((patterns[1] == null) || (mode == 0))
				return true;
			return(patterns[1].matcher(fn).find() ? (mode == 1) : (mode == 2));
		}
		else
			return((mode == 0 && patterns[1] != null) ? patterns[1].matcher(fn).find() : false);
	}
		
	public void cancel() { cancelled = true; }
	
	public long getRequestId() { return(requestId); }
	
	/**
	 * No end marker is sent when the search was cancelled, so message 0 arrives only for a search
	 * that ran to completion.
	 */
	public void run()
	{
		search(root);
		if (!cancelled)
		{
			// send end marker
			sendResult(0, null);
		}
		cancelled = true;
	}
}
