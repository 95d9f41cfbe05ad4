package net.ixletro.android.filercupcake;

// passes the selection on to the dialog's listener and closes the dialog

class DialogColorListener implements ColorSelectedListener
{
	final ColorPickerDialog dialog;
	
	DialogColorListener(ColorPickerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onColorSelected(int dialogId, int color)
	{
		// The dialog's listener gets the call before the dialog is dismissed.
		dialog.listener.onColorSelected(dialogId, color);
		
		dialog.dismiss();
	}
}
