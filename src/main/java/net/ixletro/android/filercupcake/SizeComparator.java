/*
 * Orders ArchiveFile objects by cached length, smallest first; a listed zip folder compares by its
 * subtree total.
 */
package net.ixletro.android.filercupcake;

import java.util.Comparator;

public class SizeComparator implements Comparator {
	public int compareBySize(ArchiveFile left, ArchiveFile right) {
		return left.getCachedLength().compareTo(right.getCachedLength());
	}
	public int compare(Object left, Object right) {
		return compareBySize((ArchiveFile)left, (ArchiveFile)right);
	}
}
