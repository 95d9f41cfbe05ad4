package net.ixletro.android.filercupcake;

import android.util.Log;

/**
 * Stored as three newline-separated tokens: presentMask, flagValues, fileIntPref. Flag masks share
 * presentMask with PREF_ICONSIZE, so they must avoid 0x02.
 */
public class FilePrefs
{
    // "present" flags, presence of a value

    public static final int PREF_ICONSIZE      = 0x02;

    private int fileIntPref;

    private int presentMask = 0;
    private int flagValues = 0;

    public FilePrefs()
    {

    }

    // string must not be null or empty
    public FilePrefs(String encstring)
    {
        String[] tok = encstring.split("\n");

        presentMask = new Integer(tok[0]).intValue();
        flagValues = new Integer(tok[1]).intValue();

        // tok[2] is read only when the icon size bit is set. toString always writes it.
        if(( presentMask & PREF_ICONSIZE ) > 0) fileIntPref = new Integer(tok[2]).intValue();
    }

    // mutators

    public void setFlag(int mask, boolean state)
    {
        if(state) flagValues |= mask;
        else flagValues &= ~mask;

        presentMask |= mask;
    }

    public boolean hasPref(int mask) { return (presentMask & mask) > 0; }

    public void setFileIntPref(int val)
    {
        fileIntPref = new Integer(val);
        presentMask |= PREF_ICONSIZE;
    }

    public boolean getFlag(int mask) { return (flagValues & mask) > 0; }

    public int getFileIntPref(int mask)
    {
        int val;
        switch(mask)
        {
            case PREF_ICONSIZE:
                val = fileIntPref;
                break;
            // Any mask but PREF_ICONSIZE is only logged, and the caller gets 1.
            default:
                Log.e("FilePrefs", "getIntPref: bad pref: "+mask);
                val = 1;
        }
        return val;
    }


    public String toString()
    {
        String s = "";

        s += presentMask;
        s += "\n";
        s += flagValues;
        s += "\n";

        s += Integer.toString(fileIntPref);

        return s;
    }

}
