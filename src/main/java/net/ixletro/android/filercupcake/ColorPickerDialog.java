package net.ixletro.android.filercupcake;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ColorPickerDialog extends Dialog
{
	ColorSelectedListener listener;
	private int initialColor;
	/**
	 * Static, so every picker shares it; the wheel reports it with the colour selected.
	 */
	static int dialogId = 0;
	
	public ColorPickerDialog(Context context, ColorSelectedListener listener) 
	{
		super(context);
		this.listener = listener;
	}
	
	/**
	 * dialogId is handed back unchanged with the colour; initialColor fills the wheel's centre.
	 */
	public void showPicker(String title, int dialogId, int initialColor)
	{
		this.initialColor = initialColor;
		ColorPickerDialog.dialogId = dialogId;
		
		ColorSelectedListener proxyColorListener = new DialogColorListener(this);
		ColorWheelView colorWheel = new ColorWheelView(getContext(), proxyColorListener, this.initialColor);
		setContentView(colorWheel);
		
		setTitle(title);

	}
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

}
