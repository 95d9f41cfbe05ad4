/*
 * Applies search-thread messages on the UI thread: matches are appended to searchFiles, grouped
 * under parent-folder entries, and completion stops the search and refreshes the counts. All work
 * happens under searchLock and only for the current searchThread's request id.
 */
package net.ixletro.android.filercupcake;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.File;

class SearcherHandler extends Handler {
	final Filer filer;

	SearcherHandler(Filer f){
		filer = f;
	}
	
	@Override
	public void handleMessage(Message msg){
		synchronized(filer.searchLock){
			if (filer.searchThread != null){
			
				Bundle b = msg.getData();
				
				// Messages carry the sender's request id under "i"; those from older search threads
				// are ignored.
				if (b.getLong("i") == filer.searchThread.getRequestId()){
					switch(msg.what){
					case 0: // completed
						filer.stopSearch();
						// After stopSearch, an empty result list shows a no-results message.
						if (filer.searchFiles.size()==0)
							FilerUtils.showMessageWithPeriod(filer, R.string.message_search_no_results);
						filer.searchAdapter.notifyDataSetInvalidated();
						filer.updateSearchCount();
						break;
					case 1: // match
						// The first match switches the display from the file grid to the search
						// list.
						if (filer.searchList.getVisibility() != View.VISIBLE){
							filer.fileGrid.setVisibility(View.GONE);
							filer.searchList.setVisibility(View.VISIBLE);
						}
						File f = new File(b.getString("f"));
						filer.searchCount++;
						boolean newFolder;
						// A folder entry is inserted whenever a match's parent differs from the
						// last entry's parent; for example, matches a/x, a/y and b/z give a, a/x,
						// a/y, b, b/z, while searchCount counts only the three matches.
						if (filer.searchFiles.size()==0)
							newFolder = true;
						else{
							File last = (File) filer.searchFiles.get(filer.searchFiles.size()-1);
							newFolder = !ArchiveFile.haveSameParent(last, f);
						}
						if (newFolder)
							filer.searchFiles.add(new ArchiveFile(f.getParentFile()));
						filer.searchFiles.add(new ArchiveFile(f));
						filer.searchAdapter.notifyDataSetChanged();
						filer.updateSearchCount();
						break;
					default:
						Log.e("Filer", "message with unknown what from Searcher");
					}
					filer.updateEmptyHint();
				}
			}
		}
	}
}
