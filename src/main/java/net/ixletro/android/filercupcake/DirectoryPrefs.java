package net.ixletro.android.filercupcake;

import android.util.Log;

/**
 * Stored as one newline-separated string: presentMask, flagValues, sortMode, viewMode, iconSize.
 * Flags share the presentMask bits with PREF_SORTMODE, PREF_VIEWMODE and PREF_ICONSIZE, so a flag
 * mask must avoid 0x04, 0x08 and 0x80.
 */
public class DirectoryPrefs
{
    // "present" flags, presence of a value
    public static final int PREF_ICONSIZE   = 0x80;

    public static final int PREF_SORTMODE   = 0x04;
    public static final int PREF_VIEWMODE   = 0x08;

    private int sortMode;
    private int viewMode;
    private int iconSize;

    private int presentMask = 0;
    private int flagValues = 0;

    public DirectoryPrefs()
    {

    }

    // string must not be null or empty
    public DirectoryPrefs(String encstring)
    {
        String[] tok = encstring.split("\n");

        presentMask = new Integer(tok[0]).intValue();
        flagValues  = new Integer(tok[1]).intValue();

        // Tokens are read at fixed positions. toString always writes all five, so indices 2 to 4
        // exist for its output. A value whose present bit is clear stays 0.
        if(( presentMask & PREF_SORTMODE ) > 0) sortMode = new Integer(tok[2]).intValue();
        if(( presentMask & PREF_VIEWMODE ) > 0) viewMode = new Integer(tok[3]).intValue();
        if(( presentMask & PREF_ICONSIZE ) > 0) iconSize = new Integer(tok[4]).intValue();
    }


    // accessors

    public int getIconSize() { return iconSize; }
    public int getSortMode() { return sortMode; }
    public int getViewMode() { return viewMode; }

    // mutators
    
    public void setIconSize(int val) { iconSize = val; presentMask |= PREF_ICONSIZE; }
    public void setSortMode(int val) { sortMode = val; presentMask |= PREF_SORTMODE; }
    public void setViewMode(int val) { viewMode = val; presentMask |= PREF_VIEWMODE; }


    // flag handlers

    public boolean getFlag(int mask) { return (flagValues & mask) > 0; }
    /**
     * True if any bit of mask is present.
     */
    public boolean hasPref(int mask) { return (presentMask & mask) > 0; }

    /**
     * Clearing a flag still marks it present, so a false flag is distinguishable from an unset
     * one.
     */
    public void setFlag(int mask, boolean state)
    {
        if(state) flagValues |= mask;
        else flagValues &= ~mask;

        presentMask |= mask;
    }

    public int getIntPref(int mask)
    {
        int val;
        switch(mask)
        {
            case PREF_SORTMODE:
                val = sortMode;
                break;
            case PREF_VIEWMODE:
                val = viewMode;
                break;
            case PREF_ICONSIZE:
                val = iconSize;
                break;
            // An unknown mask is only logged, and the caller gets 1.
            default:
                Log.e("DirPrefs", "getIntPref: bad pref: "+mask);
                val = 1;
        }
        return val;
    }

    /**
     * All three ints are written even when not present, which keeps the constructor's token
     * positions fixed.
     */
    public String toString()
    {
        String s = "";

        s += presentMask;
        s += "\n";
        s += flagValues;
        s += "\n";

        s += Integer.toString(sortMode);
        s += "\n";
        s += Integer.toString(viewMode);
        s += "\n";
        s += Integer.toString(iconSize);

        return s;
    }
}
