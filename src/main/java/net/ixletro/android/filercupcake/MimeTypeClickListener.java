package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class MimeTypeClickListener implements DialogInterface.OnClickListener {
    final Filer filer;

    MimeTypeClickListener(Filer filer) {
        this.filer = filer;
    }

    @Override
    public void onClick(DialogInterface di, int item) {
        String mimeType = Filer.AUDIO_IMAGE_VIDEO_TEXT_LABELS
                [item].toString().toLowerCase() + "/*";

        FilerUtils.clearPreferredForType(filer.getPackageManager(), mimeType);

        FilerUtils.showMessageWithPeriod(filer, R.string.message_done);
    }
}
