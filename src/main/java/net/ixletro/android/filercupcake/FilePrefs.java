package net.ixletro.android.filercupcake;

import android.util.Log;

/**
 * Stored as three newline-separated tokens: presentMask, flagValues, textSize. Flag masks share
 * presentMask with PREF_TEXT_SIZE, so they must avoid 0x02.
 */
public class FilePrefs
{
    // "present" flags, presence of a value

    public static final int PREF_TEXT_SIZE      = 0x02;

    private int textSize;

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

        // tok[2] is read only when the text size bit is set. toString always writes it.
        if(( presentMask & PREF_TEXT_SIZE ) > 0) textSize = new Integer(tok[2]).intValue();
    }

    // mutators

    public void setFlag(int mask, boolean state)
    {
        if(state) flagValues |= mask;
        else flagValues &= ~mask;

        presentMask |= mask;
    }

    public boolean hasPref(int mask) { return (presentMask & mask) > 0; }

    public void setTextSize(int val)
    {
        textSize = val;
        presentMask |= PREF_TEXT_SIZE;
    }

    public boolean getFlag(int mask) { return (flagValues & mask) > 0; }

    public int getFileIntPref(int mask)
    {
        int val;
        switch(mask)
        {
            case PREF_TEXT_SIZE:
                val = textSize;
                break;
            // Any mask but PREF_TEXT_SIZE is only logged, and the caller gets 1.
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

        s += Integer.toString(textSize);

        return s;
    }

}
