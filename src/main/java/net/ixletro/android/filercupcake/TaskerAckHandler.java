/*
 * Handles the acknowledgement broadcast for a sent task. On success it relists currentDir if
 * refreshOnAck is set and reruns the search in view mode 1. On failure it shows an error if
 * errorFeedback is set. In both cases it unregisters the receiver stored under the scheme-specific
 * part of the intent's data.
 */
package net.ixletro.android.filercupcake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class TaskerAckHandler extends TaskerAckReceiver {
    final Filer filer;

    TaskerAckHandler(Filer filer) {
        super();
        this.filer = filer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean success = intent.getBooleanExtra("success", false);
        String dataString = intent.getData().getSchemeSpecificPart();
        if (success) {
            // refreshOnAck and errorFeedback are inherited from TaskerAckReceiver.
            if (refreshOnAck)
            {
                filer.stopDirStatsThread(true);
                filer.changeDirectory(filer.currentDir);
            }
            if (filer.viewMode == 1) {
                filer.startSearch(false);
            }
        } else if (errorFeedback) {
            FilerUtils.showMessageWithPeriod(filer, R.string.err_tasker);
        }
        // taskerReceivers is keyed by the scheme-specific part of the data. Removing the last
        // entry clears progress flag 8.
        if (filer.taskerReceivers.containsKey(dataString)) {
            filer.unregisterReceiver((BroadcastReceiver) filer.taskerReceivers.get(dataString));
            filer.taskerReceivers.remove(dataString);
            if (filer.taskerReceivers.size() == 0) {
                filer.setProgressFlag(8, false);
            }
        } else {
            Log.w("Filer", "received ack for unknown TaskerIntent");
        }
    }
}
