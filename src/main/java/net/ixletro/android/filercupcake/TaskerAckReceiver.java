package net.ixletro.android.filercupcake;

import android.content.BroadcastReceiver;

// should never be instantiated

public abstract class TaskerAckReceiver extends BroadcastReceiver
{

	/**
	 * Plain fields with no synchronisation. Subclasses supply onReceive.
	 */
	public boolean ackReceived, ackPending;

	public void setAckPending(boolean pending)
	{
		ackPending = pending;
	}

	public void setAckReceived(boolean received)
	{
		ackReceived = received;
	}
}
