/*
 * Static helpers for file housekeeping, SHA-1 hashing, small mark files, a download log, string
 * capitalization and bitmap decoding. The download log is shared state: downloadLogReset sets the
 * static downloadLog file and writes a timestamp header, then downloadLogEntry and
 * downloadLogException append to it under the class lock. Mark file errors go to an ErrorDialog
 * posted on the given activity instead of being thrown. The bitmap methods return null on failure
 * and recycle any target bitmap passed in before decoding its replacement.
 */
package com.eldatia.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util
{
	/**
	 * Log destination; while null, entries go to logcat instead of a file.
	 */
	static File downloadLog;

	/**
	 * Deletes files in dir whose names end with extension; exceptions are swallowed and failed
	 * deletes are ignored.
	 */
	static void removeByExt(File dir, final String extension)
	{
		try
		{
			String[] names = dir.list(
				new FilenameFilter()
				{
					public boolean accept(File dir, String filename)
					{ return filename.endsWith(extension); }
				}
			);
			// dir.list returns null when dir is not a readable directory, which is treated as
			// nothing to delete.
			if (names != null && names.length > 0)
				for (String name : names)
					new File(dir, name).delete();
		}
		catch (Exception e) { }
	}

	static void removeJpgs(File dir) { removeByExt(dir, ".jpg"); }

	public static String getFileNameUTC()
	{
    	// A fixed US locale keeps the digits ASCII whatever the device locale is, and UTC makes
    	// the name independent of the device time zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return sdf.format(new Date());
	}

	public static String sha1ToString(MessageDigest digest)
	{
		// Signum 1 reads the digest as positive; toString(16) drops leading zero digits, so
		// padding restores the 40 hex digits of a 160-bit SHA-1, e.g. a digest whose first byte is
		// 0x0a gives 39 digits and gains one "0".
		String sha1 = new BigInteger(1, digest.digest()).toString(16);
		while (sha1.length() < 40)
			sha1 = "0" + sha1;
		return sha1;
	}

	public static String computeSha1(File file) throws Exception
	{
		InputStream is = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			is = new FileInputStream(file);
			byte[] buffer = new byte[0x10000];
			
			// Reads in 64 KiB chunks until read returns -1 at end of stream.
			for (int len = is.read(buffer); len > 0; len = is.read(buffer))
				md.update(buffer, 0, len);
			
			return sha1ToString(md);
		}
		finally
		{
			if (is != null)
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		}		
	}
	
	/**
	 * Returns the file's content, or null when the file is missing or reading fails; the buffer is
	 * 40 bytes, the length of a sha1ToString result.
	 */
	public static String readMark(BaseActivity a, File theMark)
	{
		String retval = null;
		if (theMark.exists())
		{
			FileInputStream in = null;
			try
			{
				in = new FileInputStream(theMark);
				byte b[] = new byte[40];
				in.read(b);
				// Decoded with the platform default charset, the same one writeMark's getBytes
				// uses.
				retval = new String(b);
			}
			catch (Exception e)
			{
				a.post(new ErrorDialog(a, "Mark Error",  "Error reading file " + theMark, e));
			}
			finally
			{
				if (in != null)
					try { in.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return retval;
	}

	/**
	 * Replaces any existing content of theMark.
	 */
	public static void writeMark(BaseActivity a, File theMark, String content)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(theMark);
			out.write(content.getBytes());
		}
		catch (Exception e)
		{
			a.post(new ErrorDialog(a, "Mark Error",  "Error creating file " + theMark, e));
		}
		finally
		{
			if (out != null)
				try { out.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	public static void downloadLogException(Exception e) { downloadLogException(e, true); }

	/**
	 * Synchronized, like downloadLogEntry, so a stack trace is not interleaved with entries from
	 * other threads.
	 */
	public static synchronized void downloadLogException(Exception e, boolean withStack)
	{
		downloadLogEntry("caught exception: " + e);
		if (withStack)
			for (StackTraceElement l : e.getStackTrace())
				downloadLogEntry("    " + l.toString());

	}

	/**
	 * The file is opened in append mode and closed on each call, so no stream stays open between
	 * entries.
	 */
	public static synchronized void downloadLogEntry(String entry)
	{
		if (downloadLog == null)
			Log.v("EldaTia", "download error: " + entry);
		else
		{
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(downloadLog, true);
				out.write((entry + "\n").getBytes());
			}
			catch (IOException e)
			{
				Log.v("EldaTia", String.format("error writing log entry '%s' to %s: %s", entry, downloadLog, e));
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public static void downloadLogReset(File logFile) { downloadLogReset(logFile, null); }

	/**
	 * A non-null logFile first has its parent directory passed to BaseActivity.deleteFiles with
	 * "log"; a null one switches logging to logcat.
	 */
	public static synchronized void downloadLogReset(File logFile, String entry)
	{
		if (logFile != null)
		{
			File logDir = logFile.getParentFile();
			BaseActivity.deleteFiles(logDir, "log");
		}
		
		downloadLog = logFile;
		downloadLogEntry(getTimeStamp());
		if (entry != null)
			downloadLogEntry("\n" + entry);
	}

	public static String getTimeStamp()
	{
		// Both lines format one Date, so the 12-hour local line and the 24-hour UTC line show the
		// same instant.
		Date t = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS a z", Locale.US);
		StringBuilder s = new StringBuilder(fmt.format(t)).append("\n");
		fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		s.append(fmt.format(t));
		return s.toString();
	}
	
	/**
	 * For example, "  hELLO wORLD " becomes "Hello world"; null stays null and a blank string
	 * becomes "".
	 */
	public static String trimAndCapitalize(String s)
	{
		if (s != null)
		{
			s = s.trim();
			if (s.length() > 0)
				s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
		}
		return s;
	}
	
	public static String capitalizeWords(String s)
	{
		if (s != null)
		{
			StringBuilder buf = new StringBuilder();
			// True when the next character starts a word, at the start and after any non-letter:
			// "o'neil-SMITH" becomes "O'Neil-Smith", and "3rd" becomes "3Rd".
			boolean c = true;
			for (int i = 0; i < s.length(); ++i)
			{
				char ch = s.charAt(i);
				buf.append(c ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
				c = !Character.isLetter(ch);
			}
			s = buf.toString();
		}
		return s;
	}
	
	public interface statusUpdate { void update(int status); }
	
	public static BitmapFactory.Options getDefaultBitmapFactoryOptions()
	{
		return getDefaultBitmapFactoryOptions(true);
	}
	
	public static BitmapFactory.Options getDefaultBitmapFactoryOptions(boolean isScaled)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inMutable = true;

		options.inScaled = isScaled;
		// Unscaled decodes use ARGB_4444, half the bytes per pixel of ARGB_8888.
		options.inPreferredConfig = isScaled ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
		
		return options;
	}
	
	public static Bitmap decodeBitmapResource(Bitmap target, Resources resources, int resid)
	{
		return decodeBitmapResource(target, resources, resid, true);
	}
	
	public static Bitmap decodeBitmapResource(Bitmap target, Resources resources, int resid, boolean isScaled)
	{
		// The caller's old bitmap is recycled before decoding, so it must not be drawn afterwards.
		if (target != null && !target.isRecycled())
			target.recycle();
		
		return decodeBitmapResource(resources, resid, isScaled);
	}
	
	public static Bitmap decodeBitmapResource(Resources resources, int resid)
	{
		return decodeBitmapResource(resources, resid, true);
	}
	
	/**
	 * Returns null when decoding throws, including OutOfMemoryError.
	 */
	public static Bitmap decodeBitmapResource(Resources resources, int resid, boolean isScaled)
	{
		Bitmap result = null;
		
		try
		{
			result = BitmapFactory.decodeResource(resources, resid, getDefaultBitmapFactoryOptions(isScaled));
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static Bitmap createScaledBitmap(Resources resources, int resid, int width, int height, boolean filter)
	{
		return createScaledBitmap(null, resources, resid, width, height, filter);
	}
	
	public static Bitmap createScaledBitmap(Bitmap target, Resources resources, int resid, int width, int height, boolean filter)
	{
		if (target != null && !target.isRecycled())
			target.recycle();
		
		Bitmap result = null;
		
		try
		{
			// If this returns null, bm.getWidth throws a NullPointerException that the catch below
			// turns into a null result.
			Bitmap bm = decodeBitmapResource(resources, resid, false);
			
			if ((width > 0 && bm.getWidth() != width) || (height > 0 && bm.getHeight() != height))
			{
				// A size of 0 or less is derived from the aspect ratio: a 200x100 source with
				// width 50 gets height round(100 * 50 / 200) = 25.
				if (width <= 0)
					width = Math.round((float) bm.getWidth() * height / bm.getHeight());
			
				if (height <= 0)
					height = Math.round((float) bm.getHeight() * width / bm.getWidth());

				result = Bitmap.createScaledBitmap(bm, width, height, filter);
				// Frees the unscaled intermediate once the scaled copy exists.
				bm.recycle();
			}
			else
				result = bm;
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
