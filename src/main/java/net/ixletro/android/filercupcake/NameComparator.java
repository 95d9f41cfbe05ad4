/*
 * Orders ArchiveFile objects by file name alone, ignoring case; the folder part of the path plays
 * no part.
 */
package net.ixletro.android.filercupcake;

import java.util.Comparator;

public class NameComparator implements Comparator {
	public int compareByName(ArchiveFile left, ArchiveFile right) {
		return left.getName().compareToIgnoreCase(right.getName());
	}
	public int compare(Object left, Object right) {
		return compareByName((ArchiveFile)left, (ArchiveFile)right);
	}
}
