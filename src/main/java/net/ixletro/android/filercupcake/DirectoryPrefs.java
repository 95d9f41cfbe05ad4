/*
 * Holds settings for one directory: three integer values (landscape columns, portrait columns,
 * sort) and a set of boolean flags. Each value or flag is marked in presentMask once it has been
 * set. The string constructor parses the output of toString and reads the three value tokens only
 * when their bits are marked.
 */
package net.ixletro.android.filercupcake;

import android.util.Log;

/**
 * Stored as one newline-separated string: presentMask, flagValues, landscapeColumns,
 * portraitColumns, sort. Flags share the presentMask bits with PREF_LANDSCAPE_COLUMNS,
 * PREF_PORTRAIT_COLUMNS and PREF_SORT, so a flag mask must avoid 0x04, 0x08 and 0x80.
 */
public class DirectoryPrefs
{
    // "present" flags, presence of a value
    public static final int PREF_SORT   = 0x80;

    public static final int PREF_LANDSCAPE_COLUMNS   = 0x04;
    public static final int PREF_PORTRAIT_COLUMNS   = 0x08;

    private int landscapeColumns;
    private int portraitColumns;
    private int sort;

    private int presentMask = 0;
    private int flagValues = 0;

    public DirectoryPrefs()
    {

    }

    // string must not be null or empty
    public DirectoryPrefs(String encstring)
    {
        // At least two tokens are needed. tok[2] to tok[4] are read only for bits that are set,
        // and toString always writes all five.
        String[] tok = encstring.split("\n");

        // A token that is not a number makes the Integer constructor throw NumberFormatException.
        presentMask = new Integer(tok[0]).intValue();
        flagValues  = new Integer(tok[1]).intValue();

        if(( presentMask & PREF_LANDSCAPE_COLUMNS ) > 0) landscapeColumns = new Integer(tok[2]).intValue();
        if(( presentMask & PREF_PORTRAIT_COLUMNS ) > 0) portraitColumns = new Integer(tok[3]).intValue();
        if(( presentMask & PREF_SORT ) > 0) sort = new Integer(tok[4]).intValue();
    }


    // accessors

    public int getSort() { return sort; }
    public int getLandscapeColumns() { return landscapeColumns; }
    public int getPortraitColumns() { return portraitColumns; }

    // mutators
    
    public void setSort(int val) { sort = val; presentMask |= PREF_SORT; }
    public void setLandscapeColumns(int val) { landscapeColumns = val; presentMask |= PREF_LANDSCAPE_COLUMNS; }
    public void setPortraitColumns(int val) { portraitColumns = val; presentMask |= PREF_PORTRAIT_COLUMNS; }


    // flag handlers

    public boolean getFlag(int mask) { return (flagValues & mask) > 0; }
    public boolean hasPref(int mask) { return (presentMask & mask) > 0; }

    /**
     * A flag counts as present after any call, including one that sets it false. For example,
     * setFlag(0x01, false) clears bit 0x01 in flagValues but sets it in presentMask, so
     * hasPref(0x01) then returns true.
     */
    public void setFlag(int mask, boolean state)
    {
        if(state) flagValues |= mask;
        else flagValues &= ~mask;

        presentMask |= mask;
    }

    /**
     * Only a single PREF_ constant matches a case. A combined mask such as 0x0C reaches the
     * default branch, is logged, and returns 1.
     */
    public int getIntPref(int mask)
    {
        int val;
        switch(mask)
        {
            case PREF_LANDSCAPE_COLUMNS:
                val = landscapeColumns;
                break;
            case PREF_PORTRAIT_COLUMNS:
                val = portraitColumns;
                break;
            case PREF_SORT:
                val = sort;
                break;
            default:
                Log.e("DirPrefs", "getIntPref: bad pref: "+mask);
                val = 1;
        }
        return val;
    }

    /**
     * Values that were never set are written as 0. The constructor skips them because their
     * present bits are clear.
     */
    public String toString()
    {
        String s = "";

        s += presentMask;
        s += "\n";
        s += flagValues;
        s += "\n";

        s += Integer.toString(landscapeColumns);
        s += "\n";
        s += Integer.toString(portraitColumns);
        s += "\n";
        s += Integer.toString(sort);

        return s;
    }
}
