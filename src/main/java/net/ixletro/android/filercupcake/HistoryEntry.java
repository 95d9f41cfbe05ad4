package net.ixletro.android.filercupcake;

/**
 * A folder's totals: files and folders beneath it, and their size in bytes.
 */
public class HistoryEntry {
    final long totalSize;
    final int dirCount;
    final int fileCount;

    public HistoryEntry(int fileCount, int dirCount, long totalSize) {
        this.totalSize = totalSize;
        this.dirCount = dirCount;
        this.fileCount = fileCount;
    }
}
