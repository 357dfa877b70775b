/*
 * Caches HTTP downloads, bitmaps and text as files under a directory split into CRC32-named hash
 * subdirectories, and decides for each request whether to serve the cached copy or refetch it.
 * getCacheBackedHttpUrlStream is the central path. It checks the file's age against per-path valid
 * ages, the network and a connection state. It then downloads with conditional ETag/Last-Modified
 * headers saved in a sibling .meta file, and returns a stream on the cache file either way. The
 * fetchBitmap overloads decode that stream, optionally clip it and composite it onto another
 * cached bitmap. Writers and readers lock the single File instance kept per path, a background
 * thread prunes aged files, and repeated download failures suspend network access for 30 seconds.
 */
package com.eldatia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Weather;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;

public class FileCache {

	/**
	 * NORMAL refetches only when the cache is no longer valid. SUSPENDED makes
	 * getCacheBackedHttpUrlStream serve the cache without network access. FORCED makes validCache
	 * report every file invalid, so each request goes to the server.
	 */
	private enum ConnectionState {
		NORMAL,
		SUSPENDED,
		FORCED;
	}
	
	public static final long MINUTE = 60 * 1000;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	/**
	 * Set from whichever thread calls the connection methods, and reset to NORMAL by
	 * ResumeNormalConnection on the handler's thread.
	 */
	private ConnectionState connectionState = ConnectionState.NORMAL;
	/**
	 * URLs that failed within the last minute. As a set, repeated failures of the same URL count
	 * once, so suspension needs more than two distinct failing URLs.
	 */
	private final HashSet<String> connectionErrors1Min = new HashSet<String>();

	/**
	 * Posted 60 seconds after a failure to drop that URL from the one-minute error set again.
	 */
	private class UnregisterError implements Runnable {
	    private final String errorUrl;
	    public UnregisterError(String errorUrl) { this.errorUrl = errorUrl; }
	    @Override
	    public void run() { synchronized (connectionErrors1Min) { connectionErrors1Min.remove(errorUrl); } }
	}
	
	/**
	 * Posted with a delay to return the state to NORMAL after a suspended or forced period.
	 */
	private class ResumeNormalConnection implements Runnable {
	    private final Handler handler;
	    public ResumeNormalConnection(Handler handler) { this.handler = handler; }
	    @Override
	    public void run() {
	    	// Removes pending posts of this instance only; instances posted by earlier calls still
	    	// run and each sets NORMAL when it fires.
	    	handler.removeCallbacks(this);
	    	connectionState = ConnectionState.NORMAL; 
	    }
	}
	
	public void resumeNormalConnection(Handler handler) {
		resumeNormalConnection(handler, 0L);
	}
	
	/**
	 * A null handler posts nothing, leaving the state unchanged until some other call resets it.
	 */
	public void resumeNormalConnection(Handler handler, long delayMillis) {
		if (handler != null) handler.postDelayed(new ResumeNormalConnection(handler), delayMillis);
	}
	
	/**
	 * Makes validCache return false for every file for 30 seconds, so requests in that window go
	 * to the server unless there is no internet or a later suspension replaces the state.
	 */
	public void forceConnection(Handler handler) {
		connectionState = ConnectionState.FORCED;
		resumeNormalConnection(handler, 30 * 1000L);
	}
	
	public boolean isConnectionForced() { return connectionState == ConnectionState.FORCED; }
	
	/**
	 * With override the state becomes SUSPENDED at once; otherwise only when more than two URLs
	 * failed in the last minute, e.g. three distinct failing URLs. Once suspended, a return to
	 * NORMAL is scheduled 30 seconds later, and each further call while suspended schedules
	 * another one.
	 */
	public void suspendConnection(Handler handler, boolean override) {
		// If too many errors occur in the last minute, put connection in rest mode
		//
		final int errorCount;
		synchronized (connectionErrors1Min) { errorCount = connectionErrors1Min.size(); }
		connectionState = override || errorCount > 2 ? ConnectionState.SUSPENDED : connectionState; 
		if (isConnectionSuspended()) resumeNormalConnection(handler, 30 * 1000L);
	}
	
	public boolean isConnectionSuspended() { return connectionState == ConnectionState.SUSPENDED; }
	
	private void registerError(BaseActivity activity, String urlString) {
		// Register a request error that decays after 1 minute
		//
		synchronized (connectionErrors1Min) { connectionErrors1Min.add(urlString); }
		// Falls back to a main-looper handler when no activity is given, so the 60-second removal
		// and any resume always have a handler to run on.
		Handler handler = null;
		if (activity != null) handler = activity.getHandler();
		else handler = new Handler(Looper.getMainLooper());
		// Each failure posts its own removal, so a URL that fails again inside the minute is
		// removed by the earlier post and can leave the set less than 60 seconds after its last
		// failure.
		handler.postDelayed(new UnregisterError(urlString), 60 * 1000);
		// Checked right after adding, so the third distinct failure within a minute suspends
		// immediately.
		suspendConnection(handler, false);
	}
	
	/**
	 * Two hex levels give 16 x 16 = 256 leaf directories; cacheFileName and both trimmer directory
	 * walks depend on this value.
	 */
	private final static int HASH_DIRS_LEVELS = 2;
	private static final String EXTENSION_TEMP = "temp";
	private static final String EXTENSION_HEADERS = "meta";
	/**
	 * Connect and read timeouts for plain downloads: 10 and 30 seconds.
	 */
	private static final int connectionEstablishTimeout = 10 * 1000;
	private static final int connectionReadTimeout = 30 * 1000;
	/**
	 * Also the trimmer's wait interval, so the trimmer wakes every 30 seconds to check its exit
	 * flag and the 5-minute trim schedule.
	 */
	private static final long connectionStateTimeout = 30 * 1000L;
    // Check about trimming the cache every 5 minutes
    //
    private static final long cacheTrimFrequency = 5 * MINUTE;
    // Default maximum age of cached files before they are trimmed
    //
    private static final long maxCacheAgeMillis = 12 * HOUR;
    // Default age for which a cached file is considered valid without refetching
    //
    private static final long validCacheAgeMillis = 10 * MINUTE;
    // Per-file stale and valid age overrides
    //
    private final HashMap<String, Long> staleMap = new HashMap<String, Long>();
    /**
     * Keys are full cache file paths as built by cacheFileName, so a .meta sibling needs its own
     * entry next to its data file.
     */
    private final HashMap<String, Long> validMap = new HashMap<String, Long>();
    // File objects cached by path
    //
	private File cacheDir = null;
	/**
	 * One File instance per path. Methods synchronize on these instances, so every access to a
	 * path must obtain its File through cacheFile for the locks to exclude each other.
	 */
	private final HashMap<String, File> cacheFiles = new HashMap<String, File>();
	/**
	 * Started by the constructor.
	 */
	private FileCacheTrimmerThread trimmer = null;
	private final String logTag = getClass().getSimpleName();
	
	
	/**
	 * Background pruner that first makes sure all 256 hash leaf directories exist, then trims aged
	 * files about every 5 minutes until exit is set.
	 */
	private class FileCacheTrimmerThread extends Thread {
		
		/**
		 * Polled after each timed wait in run, so the loop ends at its next wakeup once this is
		 * set.
		 */
		public volatile boolean exit = false;
        private final Object tLock = new Object();
        
        public FileCacheTrimmerThread() {
        	super("File Cache Trimmer Thread");
        	setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Recurses one hex digit per level; with two levels it visits dir/0/0/ through dir/F/F/
         * and calls verifyDirExists only on those leaf paths.
         */
        private void verifyHashDirsExist(final String dirPath, final int hashDirLevel) {
        	if (hashDirLevel < HASH_DIRS_LEVELS) {
        		for (int hex = 0; hex < 16; ++hex) verifyHashDirsExist(String.format("%s%1X/", dirPath, hex), hashDirLevel + 1);
        	} else {
        		BaseActivity.verifyDirExists(new File(dirPath));
        	}
        }
        
        /**
         * Same walk as verifyHashDirsExist, handing each of the 256 leaf directories to
         * trimFilesByAge together with staleMap and the 12-hour default age.
         */
        private void trimHashDirs(final String dirPath, final int hashDirLevel) {
        	if (hashDirLevel < HASH_DIRS_LEVELS) {
        		for (int hex = 0; hex < 16; ++hex) trimHashDirs(String.format("%s%1X/", dirPath, hex), hashDirLevel + 1);
        	} else {
                BaseActivity.trimFilesByAge(new File(dirPath), null, staleMap, maxCacheAgeMillis);
        	}
        }
        
        @Override
        public void run() {
            // Verify that all hash sub directories exist
            //
            verifyHashDirsExist(String.valueOf(cacheDir) + "/", 0);
            // Remove all data in file cache that has grown stale
            //
            long lastTrim = 0L;
            while (!exit) {
                final long t = System.currentTimeMillis();
                // A lastTrim of zero forces a trim on the first pass. After that a trim runs once
                // more than 5 minutes have passed, checked at each 30-second wakeup, so the gap
                // can be up to about 5.5 minutes.
                if (lastTrim == 0L || t - lastTrim > cacheTrimFrequency) {
                    // Holding the FileCache monitor keeps a trim from overlapping deleteAll, which
                    // takes the same lock.
                    synchronized (FileCache.this) {
                    	trimHashDirs(String.valueOf(cacheDir) + "/", 0);
                        lastTrim = t; 
                    }
                }
                synchronized (tLock) {
                    try {
                        // A timed wait; an interrupt is swallowed and the loop simply rechecks
                        // exit.
                        tLock.wait(connectionStateTimeout);
                    }
                    catch (InterruptedException e) {}
                }                
            }
        }
	}
	
	/**
	 * Maps each saved response validator header to the request header that sends it back: ETag to
	 * If-None-Match, Last-Modified to If-Modified-Since.
	 */
	private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
	
	private FileCache() {}

	/**
	 * Registers shorter per-path stale and valid ages for the weather feeds, on both the data and
	 * .meta paths, then starts the trimmer.
	 */
	public FileCache(File cacheDir) {
		this.cacheDir = cacheDir;
		// Restrict TFRs to become invalid after 7 days 
		staleMap.put(cacheFileName(Weather.getUrlTfrs()), 7L * DAY);
		// The .meta sibling gets the same ages as its data file.
		staleMap.put(cacheFileName(Weather.getUrlTfrs(), null, EXTENSION_HEADERS), 7L * DAY);
		validMap.put(cacheFileName(Weather.getUrlTfrs()), 4L * MINUTE);
		validMap.put(cacheFileName(Weather.getUrlTfrs(), null, EXTENSION_HEADERS), 4L * MINUTE);
		// Restrict METARs to become invalid after 6 hours 
		staleMap.put(cacheFileName(Weather.getUrlMetars()), 6L * HOUR);
		staleMap.put(cacheFileName(Weather.getUrlMetars(), null, EXTENSION_HEADERS), 6L * HOUR);
		validMap.put(cacheFileName(Weather.getUrlMetars()), 4L * MINUTE);
		validMap.put(cacheFileName(Weather.getUrlMetars(), null, EXTENSION_HEADERS), 4L * MINUTE);
		// Restrict Radar stale age to 6 hours
		//
	    for (int i = 0; i < 10; ++i) {
			// Radar timestamp URLs with index 0 to 9 each get entries for both their data and
			// .meta paths.
			staleMap.put(cacheFileName(InternetWeather.getUrlRadarTimestamp("CONUS", i)), 6L * HOUR);
			staleMap.put(cacheFileName(InternetWeather.getUrlRadarTimestamp("CONUS", i), null, EXTENSION_HEADERS), 6L * HOUR);
			validMap.put(cacheFileName(InternetWeather.getUrlRadarTimestamp("CONUS", i)), 4L * MINUTE);
			validMap.put(cacheFileName(InternetWeather.getUrlRadarTimestamp("CONUS", i), null, EXTENSION_HEADERS), 4L * MINUTE);
	    }
		trimmer = BaseActivity.backgroundTaskLong(new FileCacheTrimmerThread());
		// Prepare headers handling
		httpHeaders.put("ETag", "If-None-Match");
		httpHeaders.put("Last-Modified", "If-Modified-Since");
	}
	
	public FileCache(String cacheDirPath) {
		this(new File(cacheDirPath));
	}
	
	
	// File Methods
	//
	
	// Split a cache file into hash directories to keep individual directory sizes
	// small enough to operate efficiently
	//
	String cacheFileName(String cacheName) { return cacheFileName(cacheName, null, null); }
	
	/**
	 * Builds the path from the CRC32 of the name's bytes as 8 uppercase hex digits, using the
	 * first two digits as directory levels. For a CRC of 0x1A2B3C4D, prefix "p" and extension
	 * "meta", the result is cacheDir/1/A/p_1A2B3C4D.meta. A null name yields null, and names with
	 * equal CRC32 share one file.
	 */
	String cacheFileName(String cacheName, String prefix, String extension) {
		if (cacheName == null) return null;
        final CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(cacheName.getBytes());
		StringBuilder sb = new StringBuilder(cacheDir.getPath());
		sb.append("/");
		String crc32S = String.format("%08X", crc32.getValue()); 
		// !!! CAVEAT: Never change the loop below, otherwise existing cache files won't be restored anymore !!!
		for (int i = 0; i < HASH_DIRS_LEVELS; ++i) {
			sb.append(crc32S.charAt(i));
			sb.append("/");
		}
		return sb.toString() + (prefix != null ? prefix + "_" : "") + crc32S + (extension != null ? "." + extension : "");
	}
	
	
	// Returns a cached file. Requires filename in internal path
	// format as returned by cacheFileName() method.
	//
	File cacheFile(String fileName) {
		// Locked so that concurrent callers asking for the same path receive one shared File
		// instance.
		synchronized (cacheFiles) {
			if (!cacheFiles.containsKey(fileName)) cacheFiles.put(fileName, new File(fileName));
			return cacheFiles.get(fileName);
		}
	}
	
	// Write a stream to file. The cache name is mapped to a file
	// path by the cacheFileName() method.
	//
	boolean cacheStream(String cacheName, InputStream inputStream) {
		boolean result = false;
		try {
			// A null stream writes an empty file instead, so existence checks still report the
			// entry as cached.
			if (inputStream != null) {
				// The final file is the lock while the stream is copied to a .temp sibling and
				// then renamed over the old file, so readers locking the same File see either the
				// old or the new content.
				File file = cacheFile(cacheFileName(cacheName));
				synchronized (file) {
					File tmpFile = cacheFile(cacheFileName(cacheName, null, EXTENSION_TEMP));
					// On a failed copy the existing cache file stays as it was and false is
					// returned.
					if (BaseActivity.streamToFile(inputStream, tmpFile)) {
						if (file.exists()) file.delete();
			    		tmpFile.renameTo(file);
			    		result = true;
					}
				}
			} else {
				// Cached indicator for consistent behavior with bitmaps and streams
				result = cacheText(cacheName, "");
			}
		} catch (Exception e) {
			// Out-of-space failures go to handleOutOfSpace; any failure leaves result false.
			if (EldaTiaActivity.isOutOfSpace(e)) BaseActivity.handleOutOfSpace(logTag);
				else e.printStackTrace();
		}
		return result;
	}
	
	// Write a bitmap to file. The cache name is mapped to a file
	// path by the cacheFileName() method.
	//
	boolean cacheBitmap(String cacheName, Bitmap bitmap) {
		boolean result = false;
		try {
			if (bitmap != null) {
				File file = cacheFile(cacheFileName(cacheName));
				synchronized (file) {
					// Writes straight into the final file under its lock, with no temp file, at
					// WEBP quality 100.
					FileOutputStream fos = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}
					result = true;
				}
			} else {
				// Cached indicator for consistent behavior with bitmaps and streams
				result = cacheText(cacheName, "");
			}
		} catch (Exception e) {
			if (EldaTiaActivity.isOutOfSpace(e)) BaseActivity.handleOutOfSpace(logTag);
				else e.printStackTrace();
		}
		return result;
	}
	
	public boolean cacheText(String cacheName, String text) {
		return cacheText(cacheName, null, null, text);
	}

	// Write text to file. The cache name is mapped to a file
	// path by the cacheFileName() method.
	//
	public boolean cacheText(String cacheName, String prefix, String extension, String text) {
		boolean result = false;
		final File file = cacheFile(cacheFileName(cacheName, prefix, extension));
		try {
			synchronized (file) {
				// FileWriter truncates any existing content, and a null text writes an empty file.
				FileWriter writer = new FileWriter(file);
				try {
					writer.write(text != null ? text : "");
					writer.flush();
				} finally {
					writer.close();
				}
				result = true;
			}
		} catch (Exception e) {
			if (EldaTiaActivity.isOutOfSpace(e)) BaseActivity.handleOutOfSpace(logTag);
				else e.printStackTrace();
		}
		return result;
	}

	// Read text from file. The cache name is mapped to a file
	// path by the cacheFileName() method.
	//
	private String fetchTextFromCache(String cacheName, String extension) {
		String result = null;
		try {
			final File file = cacheFile(cacheFileName(cacheName, null, extension));
			// Returns null when the file is missing or reading fails; an existing empty file gives
			// an empty string.
			if (file != null && file.exists()) {
				synchronized (file) {
					final FileInputStream fis = new FileInputStream(file);
			        result = loadStringFromStream(fis);
			        fis.close();
				}
	        }
		} catch (Exception e) { e.printStackTrace(); }
		return result;
	}

	
	// Resets a cached object to empty content. Requires the cache
	// name as used for retrieval.
	//
	void resetCache(String cacheName, String prefix, String extension) {
		// The file is kept but rewritten, which also refreshes its timestamp, so validCache treats
		// the empty entry as fresh.
		cacheText(cacheName, prefix, extension, "");
	}
	
	public void deleteAll() {
		class CompleteCacheDeleteThread extends Thread {
			public CompleteCacheDeleteThread() { super("Complete Cache Delete Thread"); }
			@Override
			public void run() { synchronized (FileCache.this) { BaseActivity.deleteFiles(cacheDir, null); } }
		}
	    BaseActivity.backgroundTaskShort(new CompleteCacheDeleteThread());
	}
	
	/**
	 * Asynchronous; the three-argument overload deletes the data file and its .meta sibling.
	 */
	public void deleteCache(final String cacheName) {
		class CacheDeleteThread extends Thread {
			public CacheDeleteThread() { super("Cache Delete Thread (" + cacheName + ")"); }
			@Override
			public void run() { deleteCache(cacheName, null, null); }
		}
	    BaseActivity.backgroundTaskShort(new CacheDeleteThread());
	}
	
	/**
	 * With a null extension the .meta sibling is deleted too; the recursive call passes an
	 * extension, so it stops after one level. Without saved headers the next download is sent
	 * unconditionally.
	 */
	void deleteCache(final String cacheName, final String prefix, final String extension) {
		File file = cacheFile(cacheFileName(cacheName, prefix, extension));
		synchronized (file) {
			if (file.exists()) file.delete();
			if (extension == null) deleteCache(cacheName, prefix, EXTENSION_HEADERS);
		}
	}
	
	/**
	 * Marks the file as fresh by setting its modification time to now, which restarts its valid
	 * age in validCache; with a null extension the .meta sibling is refreshed as well.
	 */
	void blessCache(final String cacheName, final String prefix, final String extension) {
		File file = cacheFile(cacheFileName(cacheName, prefix, extension));
		synchronized (file) {
			if (file.exists() && !file.setLastModified(System.currentTimeMillis())) {
		    	// If setting the timestamp fails for some reason, try "touching" the file instead 
		    	try {
		    		// Growing the file by one byte and shrinking it back writes to it, so the
		    		// modification time changes while the content stays the same.
		    		RandomAccessFile rw = new RandomAccessFile(file, "rw");
		    		try {
		    			long length = rw.length();
		    			rw.setLength(length + 1);
		    			rw.setLength(length);
		    		} finally {
		    			rw.close();
		    		}
		    	} catch (Exception e) { e.printStackTrace(); }
		    }
			if (extension == null) blessCache(cacheName, prefix, EXTENSION_HEADERS);
		}
	}
	
	boolean validCache(final String cacheName, final String prefix, final String extension) {
		return validCache(cacheFile(cacheFileName(cacheName, prefix, extension)));
	}

	/**
	 * Valid only when not forced and the file exists with an age in [0, valid age), where a
	 * validMap entry for the path overrides the 10-minute default. Example: a METAR file with the
	 * 4-minute override modified 3 minutes ago is valid, and one modified 5 minutes ago is not. A
	 * missing file keeps age -1 and a future timestamp gives a negative age; both count as
	 * invalid.
	 */
	boolean validCache(final File cacheFile) {
		boolean result = !isConnectionForced();
		if (result) {
			long age = -1L;
			synchronized (cacheFile) {
				if (cacheFile.exists()) {
		    		age = System.currentTimeMillis() - cacheFile.lastModified();
		    	}
			}
			final Long validAge;
			synchronized (validMap) { validAge = validMap.get(cacheFile.getPath()); }
			result = age < (validAge != null ? validAge : validCacheAgeMillis) && age >= 0L;
		}
		return result;
	}
	
	boolean existsCache(final String cacheName, final String prefix, final String extension) {
		return cacheFile(cacheFileName(cacheName, prefix, extension)).exists();
	}
	
	// Last-modified timestamp is HTTP header information that may be different from
	// file timestamp, so always prefer that.
	//
	public long getLastModified(String cacheName) {
		long result = 0L;
		final String timestamp = getCachedHeader(cacheName, "Last-Modified");
		if (timestamp != null) {
			// The shared header date formatter is locked around parse; an unparseable value falls
			// through to the file timestamp.
			try { synchronized (BaseFetcher.headerDateFormat) { result = BaseFetcher.headerDateFormat.parse(timestamp).getTime(); } } 
			catch (ParseException e) { result = 0L; }
		}
		// If header is not available, use file timestamp instead
		//
		if (result == 0L) {
			// File time is the last resort, and a missing file leaves 0.
			if (cacheFile(cacheFileName(cacheName)).exists()) 
				result = cacheFile(cacheFileName(cacheName)).lastModified();
		}
		return result;
	}
	
	/**
	 * Scans the .meta text for name=value lines and returns the first exact name match. A line
	 * whose value itself contains '=' splits into more than two parts and is skipped.
	 */
	private String getCachedHeader(String urlString, String headerName) {
		String result = null;
		String meta = fetchTextFromCache(urlString, EXTENSION_HEADERS);
		if (meta != null) {
			String[] lines = meta.split("\n");
			for (String line : lines) {
				String[] parts = line.split("=");
				if (parts.length == 2) {
					if (parts[0].equals(headerName)) {
						result = parts[1];
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Controls what fetchBitmap hands back: NEVER only updates the cache and returns null, ALWAYS
	 * returns whatever is cached, and IF_FETCHED returns a bitmap only when the data was just
	 * downloaded.
	 */
	public static enum BitmapReturn {
		NEVER,
		ALWAYS,
		IF_FETCHED
	}
	
	// Returns a bitmap from cached file name
	//
	public Bitmap fetchBitmap(String cacheName, BitmapReturn bitmapReturn) {
		// Resolves to the four-argument overload, so cacheName is used as the URL itself, with no
		// clipping.
		return fetchBitmap(cacheName, bitmapReturn, null, null);
	}
		
	/**
	 * Reads or downloads urlString and, when that yields a bitmap, draws it at the top-left onto
	 * the bitmap cached under cacheName, stores the combination back under cacheName and returns
	 * it as bitmapReturn asks.
	 */
	public Bitmap fetchBitmap(final String cacheName, BitmapReturn bitmapReturn, final String urlString, final Integer sourceScaleY, final Integer bottomCutOff) {
		// NEVER becomes IF_FETCHED for the source, so content that was not just downloaded skips
		// the compositing entirely.
		Bitmap source = fetchBitmap(urlString, bitmapReturn == BitmapReturn.NEVER ? BitmapReturn.IF_FETCHED : bitmapReturn, sourceScaleY, bottomCutOff);
		Bitmap result = null;
		if (source != null && cacheName != null) {
			// Draw the fetched bitmap onto the cached target bitmap and store the combination
			Bitmap target = fetchBitmap(cacheName, BitmapReturn.ALWAYS, sourceScaleY, bottomCutOff);
			if (target != null) {
		    	final Canvas targetCanvas = new Canvas(target);
		    	// The source is recycled after drawing, and the combined target is written back
		    	// with cacheBitmap.
		    	targetCanvas.drawBitmap(source, 0.0f, 0.0f, null);
				source.recycle();
	    		cacheBitmap(cacheName, target);
				if (bitmapReturn == BitmapReturn.NEVER) {
					target.recycle();
					return null;
				}
			}
			result = target;
		}
		return result;
	}
	
	// Returns a bitmap from cached file name
	//
	public Bitmap fetchBitmap(final String urlString, BitmapReturn bitmapReturn, final Integer sourceScaleY, final Integer bottomCutOff) {
		Bitmap result = null;
		final CacheFileStream cacheStream = getCacheBackedHttpUrlStream(urlString);
		if (cacheStream != null) {
			synchronized (cacheStream.file) {
				try {
					// Decodes when the file exists and either ALWAYS is asked, or the data was
					// just downloaded (raw) and the caller wants IF_FETCHED or gave both clip
					// values. Example: NEVER with clip values and a fresh download still decodes
					// so the clipped result can be re-cached, then the bitmap is dropped below.
					if (cacheStream.file.exists() && (bitmapReturn == BitmapReturn.ALWAYS || (cacheStream.raw && (bitmapReturn == BitmapReturn.IF_FETCHED 
							|| sourceScaleY != null && bottomCutOff != null)))) {
						result = loadBitmapFromStream(cacheStream);
						cacheStream.close();
						if (result != null) {
							// Only fresh downloads are clipped. The clipped bitmap replaces the
							// cached file, so later reads of this URL get the already clipped
							// image and are not clipped again.
							if (cacheStream.raw && sourceScaleY != null && bottomCutOff != null) {
								result = clipBitmap(result, sourceScaleY, bottomCutOff);
					    		cacheBitmap(urlString, result);
					    	}
						} else {
				    		// A null decode is handled like any other failure: the entry is
				    		// deleted in the background so the next request downloads it again.
				    		throw new Exception("Error decoding bitmap.");
				    	}
					}
				} catch (OutOfMemoryError e) { 
					BaseActivity.handleOutOfMemory("decoding bitmap from cache"); 
				} catch (Exception e) {
				    if (EldaTiaActivity.isOutOfSpace(e)) BaseActivity.handleOutOfSpace(logTag);
				    else e.printStackTrace();
			    	deleteCache(urlString);
				} finally {
					try { cacheStream.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
			// Drops the bitmap when the caller asked for NEVER, or for IF_FETCHED but the data
			// came from the cache.
			if (result != null && (bitmapReturn == BitmapReturn.NEVER || bitmapReturn == BitmapReturn.IF_FETCHED && !cacheStream.raw)) {
				result.recycle();
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * A FileInputStream on a cache file that also carries that File, which is the lock fetchBitmap
	 * uses. It also carries raw, which is true only when the content was downloaded by the call
	 * that created the stream.
	 */
	public class CacheFileStream extends FileInputStream {
		public boolean raw = false;
		public File file = null;
		private CacheFileStream(File file) throws FileNotFoundException { super(file); }
		private CacheFileStream(FileDescriptor fd) { super(fd); }
		private CacheFileStream(String path) throws FileNotFoundException { super(path); }
		/**
		 * Here cacheName must already be a cache path, because it is opened directly and looked up
		 * in cacheFiles.
		 */
		public CacheFileStream(String cacheName, boolean raw) throws FileNotFoundException { super(cacheName); this.raw = raw; file = cacheFile(cacheName); }
		public CacheFileStream(File file, boolean raw) throws FileNotFoundException { super(file); this.raw = raw; this.file = file; }
	}
	
	// Returns a HTTP input stream backed by the cache file method 
	//
	public CacheFileStream getCacheBackedHttpUrlStream(String urlString) {
		return getCacheBackedHttpUrlStream(urlString, 0L);
	}

	/**
	 * A positive value is a per-URL valid age; 0 keeps the existing or default age.
	 */
	public CacheFileStream getCacheBackedHttpUrlStream(String urlString, long validCacheAgeMillis) {
		return getCacheBackedHttpUrlStream(urlString, false, null, false, validCacheAgeMillis);
	}

	public CacheFileStream getCacheBackedHttpUrlStream(String urlString, boolean authenticate, final BaseActivity parentActivity, boolean forceUngzip) {
		return getCacheBackedHttpUrlStream(urlString, authenticate, parentActivity, forceUngzip, 0L);
	}

	/**
	 * Returns a stream on the cache file for urlString, refreshing it first when needed. A
	 * still-valid file, no internet or a suspended connection skip the network; otherwise changed
	 * content replaces the file and an unchanged answer only refreshes its timestamp. A failed
	 * download keeps the old file. The result is null when no file exists afterwards, since
	 * opening it throws into the outer catch, and when authentication is requested without a
	 * cookie.
	 */
	public CacheFileStream getCacheBackedHttpUrlStream(String urlString, boolean authenticate, final BaseActivity parentActivity, boolean forceUngzip, long validCacheAgeMillis) {
		CacheFileStream result = null;
		HttpURLConnection urlConnection = null;
		CacheAuthFetcher authFetcher = null;
		try {
			final String cacheName = cacheFileName(urlString);
			final File cacheFile = cacheFile(cacheName);
			// The whole check-and-download runs under the path's File lock, so concurrent requests
			// for one URL are serialized; a later one can then find the file still valid and skip
			// the network.
			synchronized (cacheFile) {
				// Remember the new valid cache age if not yet done
				//
				synchronized (validMap) {
					// Only the first positive age given for a URL is stored; later different
					// values are ignored.
					if (validCacheAgeMillis > 0L && !validMap.containsKey(cacheName)) {
						validMap.put(cacheName, validCacheAgeMillis);
						validMap.put(cacheFileName(urlString, null, EXTENSION_HEADERS), validCacheAgeMillis);
					}
				}
				// Set when the cache file has just been fetched from the server
				boolean fetched = false;
				if (validCache(urlString, null, null)) {
					Log.v(logTag, urlString + (authenticate ? " (auth)" : "") + " valid cache");
				}
				else if (!NetworkState.internet() || isConnectionSuspended()) {
					Log.v(logTag, urlString + (authenticate ? " (auth)" : "") + (!NetworkState.internet() ? " no connection" : " connection suspended") + ", force cache");
				}
				else {
					InputStream is = null;
					if (authenticate) {
						if (AuthFetcher.hasCookie()) {
							authFetcher = new CacheAuthFetcher(parentActivity, urlString);
							authFetcher.setForceUngzip(forceUngzip);
						} else {
							// Without a cookie an authenticated request returns null even if a
							// cached copy exists.
							return null;
						}
					} else {
						urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
						urlConnection.setConnectTimeout(connectionEstablishTimeout);
						urlConnection.setReadTimeout(connectionReadTimeout);
						urlConnection.setRequestProperty("User-Agent", BaseActivity.httpUserAgent);
						// Adds If-None-Match and If-Modified-Since from the saved .meta headers,
						// which lets the server answer 304.
						headersLoadRequest(urlConnection);
					}
					try {
				        // Tags this thread's network traffic with its thread id for TrafficStats
				        // accounting.
				        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
						is = new BufferedInputStream(authenticate ? authFetcher.httpInputStream() : urlConnection.getInputStream());
						
						// Authenticated requests have no urlConnection and are always cached as
						// new content. For them, headers are saved in
						// CacheAuthFetcher.responseCallback rather than by headersSaveResponse
						// below.
						if (urlConnection == null || responseFakeNotModified(urlConnection) != HttpURLConnection.HTTP_NOT_MODIFIED) {
							Log.v(logTag, urlString + (authenticate ? " (auth)" : "") + " fetching");
							// fetched becomes the raw flag of the returned stream; headers are
							// saved only after the body was cached successfully.
							fetched = cacheStream(urlString, is);
				            if (fetched) {
				            	headersSaveResponse(urlConnection);
				            } else {
				            	throw new Exception("Failed caching http stream" + (authenticate ? " (auth)." : "."));
				            }
						} else {
							Log.v(logTag, urlString + (authenticate ? " (auth)" : "") + " no change");
				            // A 304, real or detected by responseFakeNotModified, only refreshes
				            // the timestamps of the data and .meta files.
				            blessCache(urlString, null, null);
						}
					} catch (Exception e) {
					    // Any failure, including an HTTP error status that makes getInputStream
					    // throw, counts toward suspension, and the old cache file remains in
					    // place.
					    if (EldaTiaActivity.isOutOfSpace(e)) BaseActivity.handleOutOfSpace(logTag);
						// Register the error so that repeated failures suspend the connection
						//
						registerError(parentActivity, urlString);
					    // Never delete the cache here! The absence of file content in cache simply results
					    // in the stream be NULL and the caller needs to deal with that.
						Log.v(logTag, urlString + (authenticate ? " (auth)" : "") + " download failed (" + responseCodeOf(urlConnection) + "), force cache");
					} finally { if (is != null) is.close(); }
				}
				// Opened whether or not a download happened; if no file exists this throws
				// FileNotFoundException and the method returns null.
				result = new CacheFileStream(cacheFile, fetched);
			}
		} catch (Exception e) {
		    if (EldaTiaActivity.isOutOfSpace(e)) BaseActivity.handleOutOfSpace(logTag);
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
		return result;
	}
	
	
	/**
	 * -1 stands for no connection or a status that could not be read.
	 */
	private static int responseCodeOf(HttpURLConnection urlConnection) {
		try { return urlConnection != null ? urlConnection.getResponseCode() : -1; }
		catch (IOException e) { return -1; }
	}
	
	/**
	 * Turns saved lines such as ETag=abc into the request header If-None-Match: abc; names not in
	 * httpHeaders are ignored.
	 */
	private void headersLoadRequest(HttpURLConnection urlConnection) {
		if (urlConnection != null) {
			String urlString = urlConnection.getURL().toString();
			String meta = fetchTextFromCache(urlString, EXTENSION_HEADERS);
			if (meta != null) {
				String[] lines = meta.split("\n");
				for (String line : lines) {
					String[] parts = line.split("=");
					if (parts.length == 2) {
						if (httpHeaders.containsKey(parts[0])) {
							urlConnection.setRequestProperty(httpHeaders.get(parts[0]), parts[1]);
						}
					}
				}
			} else {
				Log.v(logTag, urlString + " no saved headers");
			}
		}
	}
	
	/**
	 * Variant for authenticated fetches, fed from CacheAuthFetcher's response callback; it writes
	 * the same name=value lines as the connection variant.
	 */
	private void headersSaveResponse(String urlString, HttpResponse urlResponse) {
		if (urlResponse != null) {
			StringBuilder sb = new StringBuilder();
			for (String headerName : httpHeaders.keySet()) {
				if (urlResponse.containsHeader(headerName)) {
					String headerValue = urlResponse.getFirstHeader(headerName).getValue();
					if (headerValue != null) {
						sb.append(headerName);
						sb.append("=");
						sb.append(headerValue);
						sb.append("\n");
					}
				}
			}
			cacheText(urlString, null, EXTENSION_HEADERS, sb.toString());
		}
	}
	
	/**
	 * Writes one name=value line for each validator header present and replaces the .meta file.
	 * When neither header is present the file becomes empty, so the next request is unconditional.
	 */
	private void headersSaveResponse(HttpURLConnection urlConnection) {
		if (urlConnection != null) {
			StringBuilder sb = new StringBuilder();
			for (String headerName : httpHeaders.keySet()) {
				String headerValue = urlConnection.getHeaderField(headerName);
				if (headerValue != null) {
					sb.append(headerName);
					sb.append("=");
					sb.append(headerValue);
					sb.append("\n");
				}
			}
			cacheText(urlConnection.getURL().toString(), null, EXTENSION_HEADERS, sb.toString());
		}
	}
	
	/**
	 * A 200 response counts as 304 when every header in httpHeaders was sent and the response
	 * returns the identical value. Example: sent If-None-Match "x" and If-Modified-Since T,
	 * received ETag "x" and Last-Modified T, giving 304. If Last-Modified is missing on either
	 * side the check fails and the body is cached.
	 */
	private int responseFakeNotModified(HttpURLConnection urlConnection) throws IOException {
		int result = urlConnection.getResponseCode();
		if (result == HttpURLConnection.HTTP_OK) {
			// Implement poor man's 304 if header headers match
			//
			boolean headersMatch = true;
			for (String headerName : httpHeaders.keySet()) {
				String requestProperty = urlConnection.getRequestProperty(httpHeaders.get(headerName));
				String headerField = urlConnection.getHeaderField(headerName);
				headersMatch = requestProperty != null && requestProperty.equals(headerField);
				if (!headersMatch) break;
			}
			if (headersMatch) result = HttpURLConnection.HTTP_NOT_MODIFIED;
		}
		return result;
	}
	
	
	// Cuts sourceScaleY pixels off the top of the bitmap and limits the remaining
	// height to bottomCutOff. On failure the original bitmap is returned.
	//
	private Bitmap clipBitmap(Bitmap bitmap, int sourceScaleY, int bottomCutOff) {
		Bitmap result = bitmap;
		try {
			if (bitmap != null) {
				int cutOffHeight = Math.min(bitmap.getHeight() - sourceScaleY, bottomCutOff);
	            // ARGB_4444 uses half the memory of ARGB_8888 at a lower colour depth.
	            Bitmap clipped = Bitmap.createBitmap(bitmap.getWidth(), cutOffHeight, Bitmap.Config.ARGB_4444);
	            final Canvas targetCanvas = new Canvas(clipped);
	            // Drawing at -sourceScaleY shifts the source up so that its row sourceScaleY lands
	            // at the top of the clipped bitmap.
	            targetCanvas.drawBitmap(bitmap, 0.0f, -sourceScaleY, null);
				// The input is recycled, so after a successful clip callers may use only the
				// returned bitmap.
				bitmap.recycle();
				result = clipped;
			}
		} catch (OutOfMemoryError e) {
			BaseActivity.handleOutOfMemory("clipping bitmap");
		}
	    return result;
	}

	
	// Convenience method to take any (InputStream) and convert it to a Bitmap image.
	//
	public Bitmap loadBitmapFromStream(InputStream is) { return BitmapFactory.decodeStream(is, null, Util.getDefaultBitmapFactoryOptions(false)); }
	
	/**
	 * Joins lines with '\n', so a trailing newline and any '\r' line endings are lost. Closing the
	 * reader also closes is, and an I/O error returns null.
	 */
	public String loadStringFromStream(InputStream is) {
		String result = null;
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
			StringBuilder sb = new StringBuilder();
			String line = null;
		    while ((line = reader.readLine()) != null) {
		        if (sb.length() > 0) sb.append('\n');
		        sb.append(line);
		    }
		    reader.close();
		    result = sb.toString();
		} catch (IOException e) { e.printStackTrace(); }
		return result;
	}

	/**
	 * Authenticated fetcher whose response callback stores the validator headers in the .meta file
	 * for its urlString.
	 */
	private class CacheAuthFetcher extends AuthFetcher {
		public CacheAuthFetcher(BaseActivity activity, String urlString) {
			super(activity, urlString, true);
		}

		@Override
		public void responseCallback(HttpResponse response) {
			headersSaveResponse(urlString, response);
		}
	}
}
