/*
 * Abstract broadcast receiver base holding two public flags, errorFeedback and refreshOnAck, that
 * subclasses set through setters.
 */
package net.ixletro.android.filercupcake;

import android.content.BroadcastReceiver;

// should never be instantiated

public abstract class TaskerAckReceiver extends BroadcastReceiver
{

	public boolean errorFeedback, refreshOnAck;

	public void setRefreshOnAck(boolean refresh)
	{
		refreshOnAck = refresh;
	}

	public void setErrorFeedback(boolean feedback)
	{
		errorFeedback = feedback;
	}
}
