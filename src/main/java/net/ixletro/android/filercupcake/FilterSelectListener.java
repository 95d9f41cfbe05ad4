package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class FilterSelectListener implements DialogInterface.OnClickListener {
    final Filer filer;

    FilterSelectListener(Filer filer) {
        this.filer = filer;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        String mimeType;
        if (which == 4) {
            // use the file's own mime type
            mimeType = filer.getFileAt(filer.scheduleTap).getMimeType();
        } else {
            mimeType = Filer.OpenAsLabels[which].toString().toLowerCase() + "/*";
        }
        filer.openOrRunFile(filer.getFileAt(filer.scheduleTap), mimeType, which != 4);
    }
}
