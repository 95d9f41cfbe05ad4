/*
 * Wraps a path that is either a plain file on disk or an entry inside a zip archive, and answers
 * the usual File queries for both. Once a ZipEntry is set, the object counts as inside the zip:
 * directory status, size, time and child listing come from that entry and the shared ZipFile.
 * Children and parents are built with the same ZipFile and derived entries. MIME type, extension,
 * image, audio and hidden flags are computed on first use and cached per instance. setRoot fills
 * the static root and temp settings, which every instance shares, and relative paths, temp-dir
 * checks and unpacking read them.
 */
package net.ixletro.android.filercupcake;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveFile extends File
{
	/**
	 * Shared by every instance and set by setRoot. setRoot must run before getRelativePath,
	 * isInTempDir or getTempFile, because they read these fields.
	 */
	public static String tempPath = null;
	public static File tempDir = null;
	public static File rootDir = null;
	
	private String extension = null;
	private Long cachedLength = null;
	private String mimeType = null;
	private Boolean image = null;
	private Boolean audio = null;
	private Boolean hidden = null;
	private ZipEntry entry = null;
	private ZipFile zipFile = null;
	private HistoryEntry folderStats = null;
	
	/**
	 * extensionPattern matches a final dot followed by three or four non-dot characters, and
	 * trailingSlashPattern matches one closing slash. rootPrefixPattern stays null until setRoot
	 * builds it.
	 */
	private static Pattern 
		extensionPattern = Pattern.compile("[.][^.]{3,4}$"),
		trailingSlashPattern = Pattern.compile("/$"),
		rootPrefixPattern = null;
	
	/**
	 * Maps extensions to MIME types and is consulted before the platform MimeTypeMap. The keys are
	 * lower case, which is why lookups try the lower-cased extension as a second step.
	 */
	static private Map mimeTypes = new HashMap();
	static
	{
		mimeTypes.put("apk", "application/vnd.android.package-archive");
		mimeTypes.put("doc", "application/msword");
		mimeTypes.put("js", "application/x-javascript");
		mimeTypes.put("ps", "application/postscript");
		mimeTypes.put("psd", "application/octet-stream");
		mimeTypes.put("rar", "application/x-rar-compressed");
		mimeTypes.put("tar", "application/x-tar");
		mimeTypes.put("xls", "application/vnd.ms-excel");
		mimeTypes.put("zip", "application/zip");
		mimeTypes.put("html", "text/html");
		mimeTypes.put("xml", "text/xml");
		mimeTypes.put("shtml", "text/html");
		mimeTypes.put("csv", "text/csv");
		mimeTypes.put("txt", "text/plain");
		mimeTypes.put("text", "text/plain");
		mimeTypes.put("asm", "text/x-asm");
		mimeTypes.put("c", "text/plain");
		mimeTypes.put("c++", "text/plain");
		mimeTypes.put("conf", "text/plain");
		mimeTypes.put("css", "text/css");
		mimeTypes.put("java", "text/plain");
		mimeTypes.put("log", "text/plain");
		mimeTypes.put("py", "text/x-script.python");
		mimeTypes.put("sh", "text/plain");
		mimeTypes.put("rc", "text/plain");
		mimeTypes.put("uri", "text/uri-list");
		mimeTypes.put("uu", "text/x-uuencode");
		mimeTypes.put("jpg", "image/jpeg");
		mimeTypes.put("jpeg", "image/jpeg");
		mimeTypes.put("png", "image/png");
		mimeTypes.put("bmp", "image/bmp");
		mimeTypes.put("gif", "image/gif");
		mimeTypes.put("ico", "image/x-ico");
		mimeTypes.put("mp3", "audio/mp3");
		mimeTypes.put("wma", "audio/wma");
		mimeTypes.put("au", "audio/basic");
		mimeTypes.put("m3u", "audio/x-mpequrl");
		mimeTypes.put("mid", "audio/midi");
		mimeTypes.put("midi", "audio/midi");
		mimeTypes.put("mp2", "audio/mpeg");
		mimeTypes.put("ogg", "audio/ogg");
		mimeTypes.put("wav", "audio/wav");
		mimeTypes.put("3gp", "video/mp3");
		mimeTypes.put("asf", "video/x-ms-asf");
		mimeTypes.put("dv", "video/x-dv");
		mimeTypes.put("mov", "video/quicktime");
		mimeTypes.put("mjpg", "video/x-motion-jpeg");
		mimeTypes.put("mp4", "video/mpeg4");
		mimeTypes.put("mpeg", "video/mpeg");
		mimeTypes.put("qt", "video/quicktime");
		mimeTypes.put("wmv", "video/wmv");
		mimeTypes.put("mime", "message/rfc822");
	}
	
	public ArchiveFile(String path) { super(path); }
	
	public ArchiveFile(File f) { super(f.toString()); }
	
	/**
	 * Builds a prefix pattern of the root path plus an optional separator. With root /sdcard, both
	 * "/sdcard/a" and "/sdcard" itself lose that prefix in getRelativePath.
	 */
	public static void setRoot(final File root, final String tempDirPath)
	{
		rootDir = root;
		rootPrefixPattern = Pattern.compile("^" + rootDir.toString() + File.separator + "?");
		tempPath = tempDirPath;
		tempDir = new File(tempDirPath);
		tempDir.mkdirs();
		
	}

	/**
	 * One null parent and one non-null parent give false. Two null parents count as the same
	 * parent.
	 */
	public static boolean haveSameParent(final File f1, final File f2)
	{
		File 
			p1 = f1.getParentFile(),
			p2 = f2.getParentFile();
		if (p1 == null)
			return (p2 == null);
		else
			return (p2 == null ? false : p1.equals(p2));
	}
	
	/**
	 * Creates a child of a zip folder with the same ZipFile, named by the parent's entry name
	 * followed by fName. For example, parent "docs/" and fName "a.txt" give "docs/a.txt". This
	 * depends on the parent's entry name being empty or ending in "/".
	 */
	public ArchiveFile(final ArchiveFile parent, final String fName)
	{
		super(parent, fName);
		
		if (parent.isInZip())
		{
			setZipFile(parent.getZipFile());
			
			String entryName = parent.getEntryName() + fName;

			// try with and without leading slash
			ZipEntry ze = zipFile.getEntry(entryName);
			if (ze == null)
				ze = zipFile.getEntry("/" + entryName);				

			// A directory that exists only through its files' paths has no entry of its own. A
			// made-up entry keeps the child marked as inside the zip. The name gets a trailing "/",
			// so ZipEntry.isDirectory reports true.
			if (ze == null)
			{
				Log.w("MyFile", "no zip entry for " + entryName + ", hope it's a synthetic dir");
				// At the archive root the parent's entry name is empty, so the made-up name is
				// just fName plus "/", for example "docs/".
				if (parent.getEntryName().length() == 0)
					ze = new ZipEntry(fName + "/"); 
				else
					ze = new ZipEntry(parent.getEntryName() + fName + "/");
			}			
			
			if (ze == null)
				Log.e("MyFile", "MyFile(" + parent + "," + fName + ") : no zip entry for " + entryName);
			else
				setEntry(ze);
		}
	}
	
	/**
	 * Tries the exact key in the local table, then the lower-cased key, then the platform
	 * MimeTypeMap. When none matches, the result is an empty string rather than null, so callers
	 * can call startsWith on it.
	 */
	public static String mimeTypeForExtension(final String extension)
	{
		String mt = (String)mimeTypes.get(extension);
		if (mt == null)
			mt = (String)mimeTypes.get(extension.toLowerCase());
		if (mt == null)
			mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mt == null)
			mt = "";
		return(mt);
	}
	
	/**
	 * Takes the text after the last dot only when that dot is neither the first nor the last
	 * character and at most four characters follow it. So "a.tar" gives "tar", while ".profile",
	 * "notes." and "file.backup" all give "".
	 */
	public static String extensionOf(final String fName)
	{
		String ret = "";
		final int len = fName.length();
		final int dp = fName.lastIndexOf(".");

		if (dp <= 0) // could give names starting with . extensions
			ret = "";
		else if (dp == fName.length() - 1) // trailing .
			ret = "";
		else if (len - dp - 1 > 4)
			ret = "";
		else
			ret = fName.substring(dp + 1);

		return ret;
	}
	
	/**
	 * Removes a final dot plus three or four non-dot characters, so "song.mp3" becomes "song" but
	 * "a.c" stays as it is. A name that would become empty, such as ".jpg", is returned whole.
	 */
	public static String stripExtension(final String fName)
	{
		final String stripped = extensionPattern.matcher(fName).replaceAll("");
		return(stripped.length() == 0 ? fName : stripped);
	}
	
	/**
	 * A null file means this file, and a null type means the cached MIME type. The intent carries
	 * a file URI with that type.
	 */
	public Intent createViewIntent(String mimeType, File f)
	{
		if (f == null)
			f = this;
		if (mimeType == null) mimeType = getMimeType();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(f), mimeType);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		return(i);
	}
	
	/**
	 * Extracts this entry to a file of the same name in the temp dir. Returns null when unpackTo
	 * reports failure.
	 */
	public File unpackToTempDir(final int bufSize)
	{
		File tf = getTempFile();
		if (!unpackTo(tf, bufSize))
		{
			Log.e("MyFile", "failed unpack to " + tf);
			tf = null;
		}
		return(tf);
	}
	
	public ArchiveFile getParentFile()
	{
		final File realParent = super.getParentFile();		
		ArchiveFile ret = null;		

		if (realParent == null)
			ret = null;
		else
		{
			ret = new ArchiveFile(realParent);
			
			// A parent reached from the archive-root entry, whose name is empty, gets no entry, so
			// it is treated as a plain disk file again.
			if (isInZip())
			{
				ZipEntry pZe = null;

				final String
					fullZipName = entry.getName();

				if (fullZipName.length() > 0) // real (non-root) zip entries have names
				{					
					ret.setZipFile(getZipFile());
										
					// Finds the parent's entry name by cutting this file's own name off the end of
					// its full entry name. For example, entry "a/b/c.txt" and own name "c.txt"
					// give stripLen 4, and the substring drops the slash as well, leaving "a/b".
					final String ourZipName = toString().replaceFirst(Pattern.quote(realParent.toString() + "/"), "");

					final int stripLen = fullZipName.length() - ourZipName.length();

					// When the own name is the whole entry name, the entry has no folder above it
					// in the archive, so the parent is the archive root.
					if (stripLen == 0)
					{
						pZe = new ZipEntry("");
					}
					else
					{
						final String parentZipName = fullZipName.substring(0, stripLen - 1);
						
						if (parentZipName.length() == 0 || parentZipName.equals("/"))
						{
							pZe = new ZipEntry("");
						}
						else
						{
							pZe = zipFile.getEntry(parentZipName);
						}

						if (pZe == null)
						{
							pZe = new ZipEntry(parentZipName);
						}
					}

					if (pZe != null)
					{
						ret.setEntry(pZe);
					}
				}
			}
		}

		return(ret);		
	}

	/**
	 * listFiles stores a zip folder's subtree total here, so sorting by size sees folder totals.
	 */
	public synchronized void setCachedLength(final long ls)
	{
		cachedLength = new Long(ls);
	}

	public synchronized void setMimeType(final String extMimeType)
	{
		mimeType = extMimeType;
	}

	public void setEntry(final ZipEntry ze) { entry = ze; }
	public void setZipFile(final ZipFile zf) { zipFile = zf; }
	
	/**
	 * Only zip entries can be unpacked. Streams the entry into targetFile and returns what
	 * FilerUtils.streamToFile reports, or false if the stream could not be opened.
	 */
	public boolean unpackTo(final File targetFile, final int bufSize)
	{
		boolean result = false;
		
		if (isInZip())
		{
			final InputStream zis = openEntryStream();
			if (zis != null)
			{
				result = FilerUtils.streamToFile(zis, targetFile, true, bufSize);
			}
			else
			{
				Log.e("MyFile", "null input stream");
			}
		}
		else
		{
			Log.e("MyFile", "unpack: I'm not a zip file");
		}
		
		return(result);
	}

	public HistoryEntry getFolderStats() { return(folderStats); }
	
	/**
	 * Inside a zip, scans every entry of the archive and keeps those whose name, with any leading
	 * slash removed, starts with this entry's name. Direct children become ArchiveFile objects.
	 * When names start with a slash, the first path segments of deeper entries are also collected
	 * in dirSet, without duplicates. File and folder counts and compressed bytes for the whole
	 * subtree go into folderStats and the cached length. Outside a zip, the disk children are
	 * wrapped; a directory that cannot be listed gives null.
	 */
	public ArchiveFile[] listFiles()
	{
		ArchiveFile[] ret = null;

		if (isInZip())
		{
			long tot = 0;
			int nDirs = 0, nFiles = 0;
			final String ourZipName = entry.getName();

			List fileList = new ArrayList();
			Set dirSet = new HashSet();
			for (Enumeration e = zipFile.entries(); e.hasMoreElements(); )
			{
				ZipEntry ze = (ZipEntry)e.nextElement();
				String zn = ze.getName();
				
				final boolean leadingSlash = zn.startsWith("/");
				if (leadingSlash) 
				{ 
					if ((zn.length() > 0) && (zn.charAt(0) == '/')) 
						zn = zn.substring(1); 
				}

				if (zn.startsWith(ourZipName))
				{
					// include us as sum of our children!
					if (ze.isDirectory())
					{
						// This folder's own entry also starts with its name, so it is left out of
						// the folder count.
						if (!ourZipName.equals(zn))
							nDirs++;
					}
					else
					{
						nFiles++;
						// Uses compressed sizes, which matches length() for entries.
						tot += ze.getCompressedSize();
					}

					// child zipName (remainder of zipName without ourZipName)
					String czn = zn.replaceFirst(Pattern.quote(ourZipName), "");
					// strip leading and trailing slash from child name
					if ((czn.length() > 0) && (czn.charAt(0) == '/')) 
						czn = czn.substring(1); 
					// For example, ourZipName "a/" with entry "a/b/" gives "b", and with entry
					// "a/b/c.txt" gives "b/c.txt". The second is not a direct child and is skipped
					// below.
					czn = trailingSlashPattern.matcher(czn).replaceAll("");
											

					if (leadingSlash)
					{
						// Keeps the first segment with its slash, so "b/c.txt" gives "b/". A name
						// without a slash gives an empty string and is not added.
						String hier = czn.substring(0, czn.indexOf('/') + 1);
						if ((hier != null) && (hier.length() > 0) && hier.endsWith("/"))
							dirSet.add(hier);
					}

					// add czn if not empty (ie a child itself), and contains no "/" (direct descendant)
					if ((czn.length() > 0) && !czn.contains("/")) 
					{
						fileList.add(new ArchiveFile(this, czn));
					}
				}
			}

			// The array holds the direct children first, then the folders from dirSet. The loop's
			// update step counts each of these folders as one more directory.
			ret = new ArchiveFile[fileList.size() + dirSet.size()];
			int i = 0;
			for (; i < fileList.size(); i++) 
				ret[i] = (ArchiveFile)fileList.get(i);

			for (Iterator di = dirSet.iterator(); di.hasNext(); nDirs++)
			{
				final String hierName = (String)di.next();
				// Each such folder gets an entry named by its segment alone, for example "b/". The
				// trailing slash makes isDirectory true.
				final ArchiveFile af = new ArchiveFile(new File(toString(), hierName));
				af.setZipFile(zipFile);
				af.setEntry(new ZipEntry(hierName));
				ret[i++] = af;
			}
			
			folderStats = new HistoryEntry(nFiles, nDirs, tot);
			setCachedLength(tot);
		}
		else
		{
			final File realChildren[] = super.listFiles();
			if (realChildren != null)
			{
				ret = new ArchiveFile[realChildren.length];
				for (int i = 0; i < realChildren.length; i++)
					ret[i] = new ArchiveFile(realChildren[i]);
			}
		}
		
		return(ret);
	}
	
	/**
	 * Archive contents and paths under tempPath are always reported as read-only.
	 */
	public boolean canWrite() { return(!isInZip() && !isInTempDir() && super.canWrite()); }

	/**
	 * Entries inside a zip are always reported as readable, because their bytes come through the
	 * archive.
	 */
	public boolean canRead() { return(isInZip() || super.canRead()); }
	
	/**
	 * Only valid when isInZip() is true, since the entry is used directly.
	 */
	public String getEntryName() { return(entry.getName()); }

	/**
	 * Returns null instead of throwing when the archive cannot open the entry's stream.
	 */
	public InputStream openEntryStream()
	{
		InputStream is = null;
		try
		{
			is = zipFile.getInputStream(entry);
		}
		catch (IOException e)
		{
			Log.e("MyFile", "IOException getting zip is: " + e);
		}
		return(is);
	}
	
	public ZipFile getZipFile() { return(zipFile); }
	
	public long getEntrySize() { return(entry.getSize()); }
	
	/**
	 * The first call stores length(), so later changes on disk are not seen unless setCachedLength
	 * replaces the value.
	 */
	public synchronized Long getCachedLength() 
	{
		if (cachedLength == null)
			cachedLength = new Long(length());
		return(cachedLength);
	}
	
	/**
	 * Having an entry is what places a file inside a zip, and every zip-aware method branches on
	 * this test.
	 */
	public boolean isInZip() { return(entry != null); }
	
	/**
	 * For zip entries, directory status comes from the entry name ending in "/", not from the
	 * disk.
	 */
	public boolean isDirectory()
	{
		return((entry != null ? entry.isDirectory() : super.isDirectory()));
	}

	public boolean isFile()
	{
		return(!isDirectory());
	}
	
	/**
	 * Cached on the first call. A name that starts with a dot counts as hidden.
	 */
	public synchronized boolean isHidden()
	{
		if (hidden == null)
			hidden = new Boolean(getName().charAt(0) == '.');
		return hidden;
	}
	
	public boolean isZipDirectory()
	{
		return((entry != null && entry.isDirectory()));
	}
	
	/**
	 * Cached from the MIME type prefix. A later setMimeType does not change the cached answer.
	 */
	public synchronized boolean isImage()
	{
		if (image == null)
		{
			final String mt = getMimeType();
			image = new Boolean(mt.startsWith("image"));
		}
		return image;
	}

	public synchronized boolean isText()
	{
		return(getMimeType().startsWith("text"));
	}

	public long lastModified()
	{
		return((isInZip() ? entry.getTime() : super.lastModified()));
	}

	/**
	 * For entries this is the compressed size, which ZipEntry reports as -1 when it is unknown.
	 */
	public long length()
	{
		return(isInZip() ? entry.getCompressedSize() : super.length());
	}
	
	public synchronized boolean isZip() { return(getExtension().endsWith("zip")); }
	
	public synchronized boolean isApk() { return(getExtension().endsWith("apk")); }
	
	public synchronized boolean isAudio()
	{
		if (audio == null)
		{
			final String mt = getMimeType();
			audio = new Boolean(mt.startsWith("audio"));
		}
		return audio;
	}
	
	/**
	 * Returns the part of the MIME type before the first slash, for example "image" for
	 * "image/png", or an empty string when no type is known.
	 */
	public synchronized String getMediaType()
	{
		final String mt = getMimeType();
		return(mt.length() > 0 ? mt.split("/")[0] : "");
	}

	public synchronized String getMimeType()
	{
		if (mimeType == null)
			mimeType = mimeTypeForExtension(getExtension());
		return mimeType;
	}

	public synchronized String getExtension()
	{
		if (extension == null)
			extension = extensionOf(getName());
		return(extension);
	}

	/**
	 * Recreates the temp dir if it is missing. The temp file is named after this file alone, so
	 * entries with the same name from different folders map to the same target.
	 */
	public File getTempFile()
	{
		if (!tempDir.exists() && !tempDir.mkdirs())
			Log.e("MyFile", "getTempFile: failed to make temp dir: " + tempDir);
		return(new File(tempDir, getName()));
	}
	
	public boolean isTec() { return(getName().endsWith("tec")); }
	
	/**
	 * Strips the prefix set by setRoot, so with root /sdcard the path /sdcard/music/a.mp3 becomes
	 * music/a.mp3.
	 */
	public String getRelativePath()
	{
		return(rootPrefixPattern.matcher(toString()).replaceAll(""));
	}
		
	public boolean isInTempDir() { return(toString().startsWith(tempPath)); }
}
