package net.ixletro.android.filercupcake;

/**
 * oldColor is the colour passed to showPicker; newColor is the one picked on the wheel.
 */
public interface ColorSelectedListener
{
	public void onColorSelected(int oldColor, int newColor);
}
