/*
 * Scans one directory on a background thread, filters and sorts its entries, and queues thumbnail
 * work for the image files among them. run clears the thumbnail cache's queues, then scanDirectory
 * fills matchedFiles and merges the folders in according to dirPlacement. The list is then
 * published as resultFiles and message 1 is sent. deliverFiles requests thumbnails and sends
 * message 2 once the first batch is queued, and message 0 marks the end unless the job was
 * cancelled. Each message carries this loader's id so the handler can tell loaders apart.
 */
package net.ixletro.android.filercupcake;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DirectoryLoader extends Thread
{
    private ArchiveFile directory;
	private Pattern namePattern = null;
	/**
	 * Counts only image files handed to the thumbnail cache, not every entry; callers can read it
	 * through getProcessedCount.
	 */
	private int processedCount = 0;
    /**
     * Set by cancel() and also at the very end of run, so it is true both for an aborted job and
     * for a finished one.
     */
    private boolean cancelled = false;
    private List matchedFiles = new ArrayList();
    /**
     * Stays null until the scan has finished and the list has been wrapped; getFiles uses this to
     * tell a running loader from a done one.
     */
    private List resultFiles = null;
    private long id;
    /**
     * Held around every use of the thumbnail cache's queues, so the clearing in run and the
     * requests in deliverFiles never overlap with other holders of the same object.
     */
    private Object lock;
    private ThumbnailCache thumbnailCache;
    private Handler handler;
    private boolean showHidden;
    private int batchSize;
    private int sortType;
    /**
     * 0 puts folders first, 1 puts them last, 2 mixes them with the files and sorts them together.
     */
    private int dirPlacement;
    /**
     * Keys are ArchiveFile entries and values are HistoryEntry objects; the map is locked on
     * itself while it is read.
     */
    private Map dirSizes;
    
    public DirectoryLoader(long id, ArchiveFile directory, boolean showHidden, String namePattern,
                           ThumbnailCache thumbnailCache, Object lock, int batchSize, int sortType,
                           int dirPlacement, Map dirSizes, Handler handler)
    { 
        this.id = id;
        this.directory = directory;
        this.thumbnailCache = thumbnailCache;
        this.lock = lock;
        this.handler = handler;
        this.showHidden = showHidden;
        // A batch size of 0 or less becomes 1, so at least the first image always gets a full load
        // rather than a preload.
        this.batchSize = (batchSize < 1) ? 1 : batchSize;
        this.sortType = sortType;
        this.dirPlacement = dirPlacement;
        this.dirSizes = dirSizes;
                
        // With no pattern, every non-directory entry is kept; directories are never tested against
        // it.
        if (namePattern != null)
            this.namePattern = Pattern.compile(namePattern);
    }
    
    private void sendMessage(int what)
    {
        // The id goes in the data Bundle under "id"; the message code (0, 1 or 2) is the message's
        // what field.
        Message msg = handler.obtainMessage(what);
        Bundle b = new Bundle();
        b.putLong("id", id); 
        msg.setData(b);
        handler.sendMessage(msg);
    }
    
    private void sortFiles(List files)
    {
        // Even codes sort ascending and odd codes descending: 0/1 by name, 2/3 by size, 4/5 by
        // extension. Any other value only logs and leaves the order as scanned.
        switch (sortType)
        {
        case 0:
            Collections.sort(files, new NameComparator());
            break;
        case 1:
            Collections.sort(files, Collections.reverseOrder(new NameComparator()));
            break;
        case 2:
            Collections.sort(files, new SizeComparator());
            break;
        case 3:
            Collections.sort(files, Collections.reverseOrder(new SizeComparator()));
            break;
        case 4:
            Collections.sort(files, new ExtensionComparator());
            break;
        case 5:
            Collections.sort(files, Collections.reverseOrder(new ExtensionComparator()));
            break;
        default:
            Log.e("DirLoader", "sortFiles: bad sort type: " + sortType);
            break;
        }
    }
    
    
    private void deliverFiles()
    {
        ArchiveFile af;

        synchronized (matchedFiles)
        {
            synchronized (lock)
            {
                Iterator iter = resultFiles.iterator();
                
                while (!cancelled && iter.hasNext() )
                {
                    af = (ArchiveFile) iter.next();
                    if (af.isImage())
                    {
                        // Example with batchSize 3: images 0, 1 and 2 get requestLoad; the fourth
                        // image, seen while processedCount is 3, gets requestPreload and triggers
                        // message 2, and later ones are preloaded only.
                        if (processedCount < batchSize)
                            thumbnailCache.requestLoad(af);
                        else
                            thumbnailCache.requestPreload(af);  

                        if (processedCount == batchSize)
                            sendMessage(2);
                        processedCount++;
                    }
                }
            }
        }
    }
    
    private void scanDirectory()
    {
        ArchiveFile [] files;
        ArchiveFile af;
        List folders = new ArrayList();
        
        files = directory.listFiles();

        if (files != null)
        {
            // ----- filter the files    
            
            String filename;
            
            for (int f=0; f < files.length; f++)
            {
                af = files[f];
            	
                if (showHidden || !af.isHidden())
                    if (af.isDirectory())
                    {
                        // In mixed placement a folder goes straight into matchedFiles and is
                        // sorted with the files; otherwise it waits in folders to be placed as a
                        // block.
                        if (dirPlacement == 2)
                            matchedFiles.add(af);
                        else
                            folders.add(af);

                        if (dirSizes != null)
                        	synchronized(dirSizes)
							{
                                // A size known from dirSizes is stored on the entry so sorting by
                                // size can use it without walking the folder.
                                if (dirSizes.containsKey(af))
                                    af.setCachedLength(((HistoryEntry)dirSizes.get(af)).totalSize);
							}
                    }
                    else
                    	if (namePattern == null)
                    		matchedFiles.add(af);
                    	else
                    	{
                            filename = af.getName();
                            // find accepts a match anywhere in the name, so the pattern "jpg"
                            // keeps both "a.jpg" and "jpgnotes.txt".
                            if (namePattern.matcher(filename).find())
                                matchedFiles.add(af);
                    	}
            }

            if (!cancelled)
            {
                sortFiles(matchedFiles);
                // Folders have no meaningful extension, so for the extension sorts they fall back
                // to ascending name order.
                if (sortType == 4 || sortType == 5)
                    Collections.sort(folders, new NameComparator());
                else
                    sortFiles(folders);

                // folders on top or at the bottom, mixed ones are already in place
                
                if (dirPlacement == 0)
                {
                    // Inserting each folder at index 0 from last to first keeps their order:
                    // folders [a, b] and files [x] give [b, x], then [a, b, x].
                    for (int i=folders.size()-1; i >= 0; i--)
                        matchedFiles.add(0, (ArchiveFile)folders.get(i));
                }
                else if (dirPlacement == 1)
                    for (int i=0; i < folders.size(); i++)
                        matchedFiles.add((ArchiveFile)folders.get(i));
            }
        }
    }
    
    public void cancel() 
    {
    	cancelled = true;
    }
    
    public long getLoaderId()
    {
    	return id;
    }

    public List getFiles()
    {
        List files;
        
        // While the loader runs, the list still being filled is returned and an error is logged.
        if (resultFiles == null)
        {
            Log.e("DirLoader", "trying to access files while running");
            files = matchedFiles;
        }
        else
            files = resultFiles;
        
        return files;
    }
    
    public int getProcessedCount()
    {
        return processedCount;
    }
    
    // ------------------------  Runnable ------------------------
    
    @Override public void run()
    {
        synchronized (lock)
        {
            if (thumbnailCache != null)
                thumbnailCache.clearQueues();
        }
        
        scanDirectory();
        
        if (!cancelled)
        {
            // The synchronized wrapper is shared with deliverFiles, which locks the same
            // underlying list while it walks resultFiles.
            resultFiles = Collections.synchronizedList(matchedFiles);

            sendMessage(1);

            // Entries inside a zip get no thumbnail requests, so message 2 is never sent for them.
            if (thumbnailCache != null)
                if (!directory.isInZip())
                    deliverFiles();
            
            if (!cancelled)
                sendMessage(0);
            
            // Reusing the flag marks the loader as finished, so a later cancel() changes nothing.
            cancelled = true; // signal job complete
        }
    }   // run

}    // class DirectoryLoader
