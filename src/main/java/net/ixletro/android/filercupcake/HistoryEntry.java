package net.ixletro.android.filercupcake;

/**
 * The constructor takes kind, position, timestamp, in that order.
 */
public class HistoryEntry {
    final long timestamp;
    final int position;
    final int kind;

    public HistoryEntry(int k, int p, long ts) {
        timestamp = ts;
        position = p;
        kind = k;
    }
}
