/*
 * Reacts to storage broadcasts. A mount event reloads the view unless mountBroadcastSent is set.
 * Any other action stops background work and lists the root directory.
 */
package net.ixletro.android.filercupcake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

class MediaStateReceiver extends BroadcastReceiver {
    final Filer filer;

    MediaStateReceiver(Filer filer) {
        super();
        this.filer = filer;
    }

    @Override
    public void onReceive(Context c, Intent i) {
        String action = i.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // When the flag is set, this mount event only clears it, so exactly one mount is
            // skipped each time the flag is set.
            if (filer.mountBroadcastSent)
            {
                filer.mountBroadcastSent = false;
            } else {
                filer.pauseMillis(500);
                filer.stopDirStatsThread(true);
                filer.startThumbnailThread();

                // In view mode 1 the search reruns with dirChangePending set. Otherwise the
                // default directory is listed and foundMatch is set true.
                if (filer.viewMode == 1) {
                    filer.dirChangePending = true;
                    filer.startSearch(false);
                } else {
                    filer.changeDirectory(filer.getDefaultDir());
                    filer.foundMatch = true;
                }
            }
        } else // unmounted, go back to the root directory
        {
            // The thumbnails, slideshow timer, folder count and search all stop, and view mode
            // returns to 0, before the listing switches to the root.
            filer.stopThumbnailThread();
            filer.stopSlideshowTimer(true);

            filer.stopDirStatsThread(true);
            filer.stopSearch();
            filer.viewMode = 0;
            filer.updateVisibility();

            filer.currentDir = new ArchiveFile(File.separator);
            filer.changeDirectory(filer.currentDir);
        }
    }
}
