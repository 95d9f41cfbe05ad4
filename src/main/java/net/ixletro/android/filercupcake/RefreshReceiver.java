package net.ixletro.android.filercupcake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Any broadcast this receiver gets forgets the entered codes. The intent's contents are ignored.
 */
class RefreshReceiver extends BroadcastReceiver {
    final Filer filer;

    RefreshReceiver(Filer filer) {
        super();
        this.filer = filer;
    }

    @Override
    public void onReceive(Context c, Intent i) {
        filer.unregisterScreenOffReceiver();
    }
}
