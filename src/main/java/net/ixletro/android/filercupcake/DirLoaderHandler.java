package net.ixletro.android.filercupcake;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class DirLoaderHandler extends Handler {
	final Filer filer;

	DirLoaderHandler(Filer f){
		filer = f;
	}
	
	@Override
	public void handleMessage(Message msg){
		synchronized(filer.listingLock){		
			// Drops messages from a listing thread that was replaced or cleared, matched by loader
			// id under "id".
			if ((filer.listingThread != null) && 
					(msg.getData().getLong("id") == filer.listingThread.getLoaderId())){
				switch(msg.what){
				case 0: // completed
					// With flag 16 set, only the adapter is refreshed instead of onDirectoryChanged.
					if (!filer.isUiFlagSet(16))
						filer.onDirectoryChanged();
					else
						filer.browseAdapter.notifyDataSetInvalidated();
					filer.totalCount = filer.listingThread.getProcessedCount();

					filer.findBlockedDir();
					filer.setProgressFlag(2, false);
					break;
				case 2: // first thumbnails queued
					filer.onDirectoryChanged();
					break;
				case 1: // new files
					// Partial results replace dirFiles while loading continues.
					filer.dirFiles = filer.listingThread.getFiles();
					break;
				default:
					Log.e("Filer", "message with unknown what from DirLoader");
				}
			}
		}
	}
}
