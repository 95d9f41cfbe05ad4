/*
 * Handles directory-size thread messages under dirStatsLock, ignoring any whose id is not the
 * current thread's request id.
 */
package net.ixletro.android.filercupcake;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class SeekerHandler extends Handler {
	final Filer filer;

	SeekerHandler(Filer f){
		filer = f;
	}
	
	@Override
	public void handleMessage(Message msg){
		synchronized(filer.dirStatsLock){
			if ((filer.dirStatsThread != null) && (msg.getData().getLong("id") == filer.dirStatsThread.getRequestId())){
				switch(msg.what){
				case 0:
					// what 0 copies the computed sizes and redraws the view.
					filer.dirStats = filer.dirStatsThread.getSizes();
					filer.refreshView();
					break;
				case 1:
					// what 1 stops the thread and persistently turns off the autoseek preference.
					filer.stopDirStatsThread(false);
					filer.defaultPrefs.edit().putBoolean(filer.getString(R.string.prefs_key_autoseek), false).commit();
					break;
				default:
					Log.e("Filer", "message with unknown what from Seeker");
				}
			}
		}
	}
}
