/*
 * Orders ArchiveFile objects by their cached extensions, ignoring case; files with no extension
 * compare as an empty string and sort first.
 */
package net.ixletro.android.filercupcake;

import java.util.Comparator;

public class ExtensionComparator implements Comparator {
	public int compareByExtension(ArchiveFile left, ArchiveFile right) {
		return left.getExtension().compareToIgnoreCase(right.getExtension());
	}
	public int compare(Object left, Object right) {
		return compareByExtension((ArchiveFile)left, (ArchiveFile)right);
	}
}
