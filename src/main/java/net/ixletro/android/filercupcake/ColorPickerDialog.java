package net.ixletro.android.filercupcake;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ColorPickerDialog extends Dialog
{
	ColorSelectedListener listener;
	private int initialColor;
	/**
	 * Static, so every picker shares it; the wheel reports it as the old colour when a colour is
	 * selected.
	 */
	static int color = 0;
	
	public ColorPickerDialog(Context context, ColorSelectedListener listener) 
	{
		super(context);
		this.listener = listener;
	}
	
	/**
	 * color is handed back unchanged as the old colour; initialColor fills the wheel's centre.
	 */
	public void showPicker(String title, int color, int initialColor)
	{
		this.initialColor = initialColor;
		ColorPickerDialog.color = color;
		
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
