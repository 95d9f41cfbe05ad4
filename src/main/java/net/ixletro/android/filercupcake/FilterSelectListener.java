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
            mimeType = filer.getFileAt(filer.selectedPosition).getMimeType();
        } else {
            mimeType = Filer.AUDIO_IMAGE_VIDEO_TEXT_DEFAULT_LABELS[which].toString().toLowerCase() + "/*";
        }
        // The third argument is true only for the wildcard choices.
        filer.openOrRunFile(filer.getFileAt(filer.selectedPosition), mimeType, which != 4);
    }
}
