package net.ixletro.android.filercupcake;

/**
 * dialogId is the id passed to showPicker; color is the one picked on the wheel.
 */
public interface ColorSelectedListener
{
	public void onColorSelected(int dialogId, int color);
}
