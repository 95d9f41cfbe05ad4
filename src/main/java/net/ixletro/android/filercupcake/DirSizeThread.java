/*
 * Walks one directory tree on a background thread and reports to a Handler; the message's Bundle
 * carries the request id under "id". Each cached HistoryEntry totals everything below its
 * directory, not only its direct children. Callers read the collected map through getSizes.
 */
package net.ixletro.android.filercupcake;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts files and directories recursively and caches one HistoryEntry per non-empty directory in
 * sizes. Sends 1 when the file limit is passed, 0 on completion, and nothing if cancelled.
 */
public class DirSizeThread extends Thread
{
	/**
	 * These names are skipped only when they sit directly under the filesystem root.
	 */
	private static final Set skipDirs = new HashSet();
	static
	{
		skipDirs.add("sys");
		skipDirs.add("proc");
		skipDirs.add("dev");
	}
	
	private File root;
	private Handler handler;
	private boolean limitReached = false, cancelled = false;
	private Map sizes = new HashMap();
	private long requestId;
	private int limit;
	
	public DirSizeThread(long requestId, File root, int limit, Handler handler)
	{
		this.requestId = requestId;
		this.root = root;
		this.handler = handler;
		this.limit = limit;
	}

	/**
	 * Returns the totals for a directory, or null when it cannot be listed or holds nothing. Each
	 * subdirectory adds one to nDirs plus its own subtree counts. The limit is checked against the
	 * running file count after each subdirectory, so with limit 100 a first subdirectory holding
	 * 150 files stops the walk. Directories left early are still cached with their partial totals.
	 */
	private HistoryEntry computeStats(File root)
	{
		final File[] children = root.listFiles();

		if (children == null)
			return null;
		else
		{
			// A path only one character long, such as "/", is taken as the filesystem root.
			final boolean isTopDir = root.toString().length() == 1;
			int nFiles = 0, nDirs = 0;
			long tot = 0;
			
			for (int i = 0; i < children.length; i++)
			{
				final File child = children[i];
				if (!child.isDirectory())
				{
					tot += child.length();
					nFiles++;
				}
				else
				{
					if (!isTopDir || !skipDirs.contains(child.getName()))
					{
					nDirs++;
					final HistoryEntry subSize = computeStats(child);

					if (subSize != null)
					{
						nDirs += subSize.dirCount;
						tot += subSize.totalSize;
						nFiles += subSize.fileCount;
						if (nFiles > limit)
						{
							limitReached = true;
							cancelled = true;
						}
					}
					}
				
					if (cancelled)
						break;
				}
			}

			// empty dirs get no stats and are not cached
			final HistoryEntry stats = nFiles == 0 && nDirs == 0 ? null : new HistoryEntry(nFiles, nDirs, tot);
			
			
			if (stats != null)
			{
			sizes.put(root, stats);
			}
		
			return stats;
		}
		
	}
	
	private void sendMessage(int messageCode)
	{
		final Message msg = handler.obtainMessage(messageCode);
		final Bundle bundle = new Bundle();
		bundle.putLong("id", requestId);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	public Map getSizes() { return(sizes); }
		
	/**
	 * The flag is checked only after each subdirectory, so the walk stops at the next directory
	 * boundary.
	 */
	public void cancel() { cancelled = true; }
	
	public long getRequestId() { return(requestId); }
	
	/**
	 * Reaching the limit also sets cancelled, so message 1 is tested first. Once run ends,
	 * cancelled is always true.
	 */
	public void run()
	{
		computeStats(root);
		if (limitReached)
			sendMessage(1);
		else if (!cancelled)
			sendMessage(0);
		cancelled = true;
	}
}
