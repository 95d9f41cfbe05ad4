/*
 * Static helpers shared across the app: bitmap decoding and saving, size and date formatting, file
 * copy and delete, stream and string I/O, toasts, tip dialogs, and view setters that log failures
 * instead of throwing. Most methods report failure through a false or null return plus a log
 * entry. copyDirectory builds on copyFile, which builds on streamToFile; most message helpers end
 * in a toast with a period appended.
 */
package net.ixletro.android.filercupcake;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class FilerUtils
{
    
    /**
     * Looks up this app's own package, taken from the package of the Filer class. Returns 0 when
     * pm is null or the package is not found.
     */
    public static int getVersionCode(PackageManager pm)
    {
        int version = 0;
        try {
            if (pm != null) 
            {
                String pkgname = Filer.class.getPackage().getName();
                PackageInfo pi = pm.getPackageInfo(pkgname, 0);
                version = pi.versionCode;
            }
        } 
        catch (PackageManager.NameNotFoundException nnf) {
            Log.e("Filer", "just can't seem to find myself...");
        }
        return version;
    }
	
  	/**
  	 * Sums each character times its index, so the first character adds nothing: "ab" gives 'a'*0 +
  	 * 'b'*1 = 98. Long strings can wrap past the int range, which still yields a usable key.
  	 */
  	public static int hashString(String s)
  	{
  		int hash = 0;
  		for (int c = 0; c < s.length(); c++)
  			hash += (s.charAt(c) * c);
  		return hash;
  	}
    
    /**
     * Reads the image size first without decoding pixels, then decodes once with a subsample
     * factor if either side exceeds the request. Returns null when the size cannot be read or
     * memory runs out; in that case outOfMemory[0], if given, is set to true.
     */
    public static Bitmap decodeSampledBitmap(String filename, int reqWidth, int reqHeight, boolean[] outOfMemory) 
    {
        Bitmap bitmap;
        try {
            BitmapFactory.Options options;

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            if (options.outWidth > 0 && options.outHeight > 0) 
            {
                if (options.outWidth > reqWidth || options.outHeight > reqHeight) 
                {
                    float sampleSize;

                    // The longer side sets the factor by integer division: a 1000x800 image with
                    // reqWidth 300 gives 1000/300 = 3, so it decodes at about 333x266.
                    if (options.outWidth > options.outHeight)
                        sampleSize = (float)(options.outWidth / reqWidth);
                    else
                        sampleSize = (float)(options.outHeight / reqHeight);

                    options = new BitmapFactory.Options();
                    options.inSampleSize = (int)sampleSize;
                }

                // Needed when no subsampling was chosen, because the first options object still
                // has inJustDecodeBounds set and would decode no pixels.
                options.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeFile(filename, options); 
            }
            else
                bitmap = null;
        }
        catch (OutOfMemoryError oome)
        {
            if (outOfMemory != null)
                outOfMemory[0] = true;
            
            bitmap = null;
            Log.e("Filer", "OOM loading " + filename);
        }
        
        return bitmap;
    }
    
    /**
     * Returns null unless external storage is mounted, including when it is mounted read-only.
     */
    public static File getSdCardDir()
    {   	    	
    	File dir;

    	String state = android.os.Environment.getExternalStorageState();
    	if (! state.equals(android.os.Environment.MEDIA_MOUNTED))
    		dir = null;  // no sdcard
    	else
    		dir = android.os.Environment.getExternalStorageDirectory();
    	
    	return dir;
    }

    /**
     * Uses binary units: under 1024 in bytes, under 1 MiB in whole k, under 1 GiB in M, above that
     * in G.
     */
    public static String formatSize(long bytes)
    {    	
		if (bytes < 1024)
			return Long.toString(bytes) + "b";
		    
		if (bytes < 1048576)
			return Long.toString(bytes / 1024L) + "k";
		    
		if (bytes < 1073741824)
		{
	        // Keeps at most one decimal: 1572864 bytes is 1.5 and prints "1.5M"; 15728640 is 15.0,
	        // above 10, so only "15" is kept; 1.05 prints "1" because its first decimal is '0'.
	        float dsize = bytes / 1048576f ;
	        String dstring = Float.toString(dsize);
	        int decPos = dstring.indexOf('.');
	        if (decPos != -1)
	        {
	            // up to 10, show one decimal place unless it's zero, otherwise show whole number
	            if (! (dsize > 10) && dstring.charAt(decPos + 1) != '0')
	            	decPos += 2;
	        	dstring = dstring.substring(0, decPos);
	        }
	        return dstring + "M";
		}
		
        // Unlike the M case there is no cutoff at 10, so 2684354560 bytes gives 2.5 and prints
        // "2.5G" and 12.5 prints "12.5G".
        String dstring = Float.toString(bytes / 1073741824f);
        int decPos = dstring.indexOf('.');
        if (decPos != -1)
        {
            if (dstring.charAt(decPos + 1) != '0')
        		decPos += 2;
        	dstring = dstring.substring(0, decPos);
        }
       	// never more than 'G'
        return  dstring + "G";
    }
    
	/**
	 * Time comes first, then a newline, then the short date, so the result spans two lines.
	 */
	public static String formatDateTime(Context context, long millis)
	{
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(millis);
	    
	    String time = formatTime(calendar, context.getString(R.string.time_separator));
	    return time + "\n" + formatDate(context, calendar);
	}
	
    /**
     * Pads hour and minute to two digits, so 9:05 with ":" as separator gives "09:05".
     */
    private static String formatTime(Calendar calendar, String sep)
    {
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	String sHour = Integer.toString(hour);
        if (hour < 10)
        	sHour =  "0" + sHour;
        sHour += sep;
    	
    	int minute = calendar.get(Calendar.MINUTE);
	    if (minute < 10)
	    	sHour += "0";
	    
	    return sHour + minute;
    }

    /**
     * Formats in the default locale's short date style; the placeholder is used only if no
     * formatter is returned.
     */
    public static String formatDate(Context context, Calendar calendar)
    {
        java.util.Date date = new java.util.Date(calendar.getTimeInMillis());
        DateFormat formatter;
        String str;
        
        formatter = DateFormat.getDateInstance(DateFormat.SHORT);        
        if (formatter == null)
        {
            str = "??/??/??";
            Log.e("Filer", "getCalDateString: no DateFormat");
        }
        else
        	str = formatter.format(date);
        
        return str;
    }
    
	/**
	 * Reads the whole stream in 8 KB chunks and closes the reader on success. Returns null on an
	 * IOException.
	 */
	public static String readToString(InputStreamReader isr)
	{
		String r;
		
		try
		{
			StringBuffer sb = new StringBuffer(8192);
			BufferedReader br =  new BufferedReader(isr, 8192);
			char buf[] = new char[8192];
			int howmany;
			
			while ((howmany = br.read(buf)) != -1)
				sb.append(String.valueOf(buf, 0, howmany));
			
			br.close();
			return sb.toString();
		}
		catch (IOException e)
		{
			Log.e("Filer", "ISRToString: IO Exception");
			r = null;
		}
		return r;
	}

    public static void showError(Context context, int strId)
    {
    	showLongMessageWithPeriod(context, "Error: " + context.getString(strId));
    }

    public static void showToast(Context context, String text)
    {
    	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * getPreferredActivities fills the two lists in parallel, so index a of filters belongs to
     * index a of activities. A match clears every preferred activity of that package, not just the
     * one for this MIME type.
     */
    public static void clearPreferredForType(PackageManager pm, String mimeType)
    {
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        pm.getPreferredActivities(filters, activities, null);

        ComponentName activity;
        IntentFilter filter;

        for (int a=0; a < activities.size(); a++)
        {
            filter = filters.get(a);
            activity = activities.get(a);

            if (filter.hasDataType(mimeType))
                pm.clearPackagePreferredActivities(activity.getPackageName());
        }
    }

    /**
     * This and the other Safe setters catch OutOfMemoryError and any Exception, log them with the
     * resource id where there is one, and return normally.
     */
    public static void setBackgroundResourceSafe(View v, int id)
    {
    	try
    	{
    		v.setBackgroundResource(id);
    	}
    	catch (OutOfMemoryError oome)
    	{
    		Log.e("Filer", "setBackgroundResource: id: " + id + ": out of memory: " + oome.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Filer", "setBackgroundResource: id: " + id + ": " + e.toString());
    	}
    }

    public static void setBackgroundDrawableSafe(View v, Drawable bkg)
    {
    	try
    	{
    		v.setBackgroundDrawable(bkg);
    	}
    	catch (OutOfMemoryError oome)
    	{
    		Log.e("Filer", "setBackgroundDrawable: out of memory: " + oome.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Filer", "setBackgroundDrawable: " + e.toString());
    	}
    }

    public static void setImageResourceSafe(ImageView iv, int id)
    {
    	try
    	{
    		iv.setImageResource(id);
    	}
    	catch (OutOfMemoryError oome)
    	{
    		Log.e("Filer", "setImageResource: id: " + id + ": out of memory: " + oome.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Filer", "setImageResource: id: " + id + ": " + e.toString());
    	}
    }

    public static void setImageBitmapSafe(ImageView iv, Bitmap b)
    {
    	try
    	{
    		iv.setImageBitmap(b);
    	}
    	catch (OutOfMemoryError oome)
    	{
    		Log.e("Filer", "setImageBitmap: out of memory: " + oome.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Filer", "setImageBitmap: " + e.toString());
    	}
    }

    public static void setImageDrawableSafe(ImageView iv, Drawable d)
    {
    	try
    	{
    		iv.setImageDrawable(d);
    	}
    	catch (OutOfMemoryError oome)
    	{
    		Log.e("Filer", "setImageDrawable: out of memory: " + oome.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Filer", "setImageDrawable: " + e.toString());
    	}
    }    
    
    /**
     * Deletes only the direct children of dir; a child folder is removed only if it is already
     * empty, and failures are ignored.
     */
    public static void deleteFilesIn(File dir)
    {
        if (dir != null)
        {
        	File [] files = dir.listFiles();
            if (files != null)
                for (int f = 0; f < files.length; f++)
                	files[f].delete();
        }
    }

    /**
     * Counts calls per tip in the "tips" preferences and shows the tip only when the new count
     * equals showMod exactly. With showMod 3 it appears on the third call and never again, since
     * the count keeps rising.
     */
    public static boolean showTipIfNeeded(Context context, int tipID, int showMod)
    {
	    SharedPreferences prefs = context.getSharedPreferences("tips", Context.MODE_PRIVATE);
	    boolean tipShown = false;
	    String tip = context.getString(tipID);

	    // The key joins the dialog title with a hash of the tip's text, so changing a tip's
	    // wording starts a new count.
	    String key = context.getString(R.string.tip_dialog_title) + String.valueOf(FilerUtils.hashString(tip));

	    int oldValue = prefs.getInt(key, 0);
	    int newValue = oldValue + 1;

	    prefs.edit().putInt(key, newValue).commit();

	    if (newValue == showMod)
	    {
	        new AlertDialog.Builder(context)
		    	.setTitle(R.string.tip_dialog_title)
		    	.setMessage(tipID)
		        .setPositiveButton(R.string.button_label_ok, null)
		        .show();
	        tipShown = true;
	    }

	    return tipShown;
    }

    /**
     * Returns false only when no activity handles the intent; any other exception propagates.
     */
    public static boolean startActivitySafely(Context ma, Intent intent)
    {
        boolean succeeded = true;
        try
        {
            ma.startActivity(intent);
        }
        catch (ActivityNotFoundException se)
        {
            succeeded = false;
        }

        return succeeded;
    }

	/**
	 * Encodes the whole PNG in memory before opening writes, then writes it in one go. The second
	 * close in finally is harmless after the first and covers the failure path.
	 */
	public static boolean saveBitmap(File file, Bitmap bitmap)
	{
		boolean succeeded;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			fos.write(toPngBytes(bitmap));
			fos.flush();
			fos.close();
			
			succeeded = true;
		}
		catch (IOException ioe)
		{
			Log.w("Filer", ioe.toString());
			succeeded = false;
		}		
		finally
		{
			try { fos.close(); } catch (Exception e) {}
		}
		return succeeded;
	}
	
	private static byte[] toPngBytes(Bitmap bitmap)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Copying a file onto itself is refused and returns false without touching either file.
	 * streamToFile closes the input stream.
	 */
	public static boolean copyFile(File from, File to, int bufSize)
	{
		boolean success;
		
		if (from.equals(to))
			success = false;
		else
		{
			try
	        {
				FileInputStream is = new FileInputStream(from);
	            if (is != null)
	                success = streamToFile(is, to, false, bufSize);
	            else
	            	success = false;
	        } 
			catch (Exception e)
			{
				Log.e("Filer", "copyFile: exception creating is: " + e);
				success = false;
			}			
		}

		return success;
	}

	/**
	 * Creates the target folder if needed, then copies depth-first and stops at the first failure,
	 * leaving what was already copied in place. Every folder and copied file is recorded in map as
	 * source to target.
	 */
	public static boolean copyDirectory(File from, File to, int bufSize, Map map)
	// store map of source -> target files in map if supplied
	{
		boolean success = true;
		
		if (!to.isDirectory())
			success = to.mkdirs();

		if (success)
			if (map  != null)
				map.put(from, to);

		File [] filesAndDirs;
		
		if ((success) && ((filesAndDirs = from.listFiles()) != null))

			for (int f=0; f < filesAndDirs.length; f++)
			{
				File resourceFrom = filesAndDirs[f];
				File resourceTo   = new File(to, resourceFrom.getName());

				if (resourceFrom.isDirectory())
					success = copyDirectory(resourceFrom, resourceTo, bufSize, map);
				else
				{
					success = copyFile(resourceFrom, resourceTo, bufSize);

					if (success)
						if (map  != null)
							map.put(resourceFrom, resourceTo);
				}
			
				if (!success)
					break;
			}
		
		return success;
	}

	/**
	 * Deletes depth-first: files first, then the emptied folder, stopping at the first failure.
	 * Deleted entries are added to succeeded in that order. Only directories are handled: for a
	 * plain file listFiles gives null, so nothing is deleted and true is returned.
	 */
	public static boolean deleteRecursive(File resource, List succeeded)
	{
		boolean success = true;
		File[] files;
		
		if ((files = resource.listFiles()) != null)
		{
			for (int f = 0; f < files.length; f++)
			{
				File child = files[f];
				
				if (child.isDirectory())
					success = deleteRecursive(child, succeeded);
				else
				{
					if (child.delete())
					{
						if (succeeded != null)
							succeeded.add(child);
					}
					else
						success = false;
				}
				
				if (!success)
			   		break;
			}
				
			if (success)
				if (resource.delete())
				{
					if (succeeded != null)
						succeeded.add(resource);
				}
				else
					success = false;
		}

		return success;
	}

	/**
	 * Each element's toString is stored in iteration order, so the array order follows the set's
	 * own ordering.
	 */
	public static String[] setToArray(Set set)
	{
		String[] array = new String[set.size()];
		int which = 0;
		Iterator iterator = set.iterator();            
		while (iterator.hasNext())
		    array[which++] = iterator.next().toString();
		return array;
	}

	/**
	 * Copies bufSize bytes at a time until read returns 0 or less. Both streams are closed in
	 * finally whatever happens; the input is closed even on success.
	 */
	public static boolean streamToFile(InputStream is, File storeFile, boolean buffer, int bufSize)
	{
	    boolean succeeded = false;
	    OutputStream output = null;

	    try
	    {
	        // reads from is, writes to storeFile
	    	output = new FileOutputStream(storeFile);
	        byte[] storeBytes = new byte[bufSize];
	        int bytesRead;
	        while((bytesRead = is.read(storeBytes)) > 0)
	        	output.write(storeBytes, 0, bytesRead);
	        output.close();

	        succeeded = true;
	    } 
	    catch (FileNotFoundException fnfe)
	    {
	    	Log.e("Filer", "ISToFile: FNF: " + fnfe);
	        succeeded = false;
	    }
	    catch (IOException ioe)
	    {
	    	Log.e("Filer", "ISToFile: IOException: " + ioe);
	        succeeded = false;
	    }
	    finally 
	    {
	    	try { is.close(); } catch (Exception e) {}
	    	try { output.close(); } catch (Exception e) {}
	    }

	    return succeeded;
	}

	/**
	 * Overwrites the file rather than appending, writing through an 8 KB buffer.
	 */
	public static boolean writeStringToFile(String text, File file)
	{
		boolean wrote;
		BufferedWriter output = null;
		
    	try 
    	{
        	output = new BufferedWriter(new FileWriter(file, false), 8192);
    		output.write(text);
    		output.close();
        	wrote = true;
    	} 
        catch (IOException e) 
        {
        	Log.e("Filer", "IO Exception writing " + file);
        	wrote = false;
    	}
    	finally
    	{
    		try { output.close(); } catch (Exception e) {}
    	}

    	return wrote;
	}

	/**
	 * Total size of the file system holding dir, not free space. The cast to long comes before
	 * multiplying so large volumes don't overflow int. Any failure yields 0.
	 */
	public static long getStorageCapacity(File dir)
	{
	    long capacity = 0;
	    try
	    {
	        StatFs fs = new StatFs(dir.toString());
			capacity = (long) fs.getBlockCount() * fs.getBlockSize();
	    }
	    catch (Exception e)
	    {
	    	capacity = 0;
	    }
	    
	    return capacity; 
	}

    public static void showMessage(Context context, int strId)
    {
    	showLongMessageWithPeriod(context, context.getString(strId));
    }
    
    public static void showInfo(Context context, String info)
    {
    	Toast.makeText(context, info + ".", Toast.LENGTH_SHORT).show();
    }
    
    public static void showMessageWithPeriod(Context context, int strId)
    {
    	Toast.makeText(context, context.getString(strId) + ".", Toast.LENGTH_SHORT).show();
    }
    
    public static void showLongMessageWithPeriod(Context context, String text)
    {
    	Toast.makeText(context, text + ".", Toast.LENGTH_LONG).show();
    }

    public static void showWarning(Context context, int strId)
    {
    	showLongMessageWithPeriod(context, "Warning: " + context.getString(strId));
    }

    public static void showErrorText(Context context, String text)
    {
    	showLongMessageWithPeriod(context, "Error: " + text);
    }

    /**
     * Compiles the regex only to test it; on failure an error toast shows the message and the
     * pattern.
     */
    public static boolean isValidPattern(Context context, String regex)
    {
        try
        {
            Pattern.compile(regex);
            return true;
        }
        catch (Exception e)
        {
            showErrorText(context, context.getString(R.string.err_bad_file_match) + ": " + regex);
            return false;
        }
    }

}
