package com.eldatia.core;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.syvarel.filepack.FilePack;

public abstract class SingleMap {
	public int scale;
	public String name, type;
	public double milesPerPixel;
	public int panelWidth, panelHeight;
	public int maxx, maxy;
	public Boundary bounds;
	public String mimeType = "image/jpeg";
	private boolean requiresInternet = true;
	private int variant = 0;
	
	String rawUrl;
	String dirName;
	
	protected String rawFpkUrl;
	protected SingleMap fpkChart;
	FpkInfo fpk;			// The currently open fpk archive: its FilePack, file and channel.
	int [][] panelSigs = null;
	boolean useSigs = false;
	private String logTag = getClass().getSimpleName();

	EldaTiaActivity app;

	public interface GetFetcher {
		public BaseFetcher getNewFetcher(String url, boolean useGoogleToken, String mimeType);
	}

	private GetFetcher getFetcher;

	public SingleMap(EldaTiaActivity app, int scale){
		this.app=app;
		this.scale=scale;
	}

	public int getVariant() { return variant; }
	public void setVariant(int i) { variant = i; }

	public void setPanelSize(int width, int height) {
		panelWidth=width;
		panelHeight=height;
	}

	public void setRequiresInternet(boolean v) {
		requiresInternet = v;
	}

	protected BaseFetcher getNewFetcher(final String url, final boolean useGoogleToken, final String mimeType) {
		if( getFetcher == null ) {
			// Without a registered GetFetcher, an AuthFetcher is used.
			return new AuthFetcher(url, useGoogleToken, mimeType);
		} else {
			return getFetcher.getNewFetcher(url, useGoogleToken, mimeType);
		}
	}

	public void setGetNewFetcher( GetFetcher getter ) {
		getFetcher = getter;
	}
  
	/** Callback for SingleMap to calculate panels needed for this chart. */
	protected abstract Point panelForLocation(double lat, double lon);
  
	/** Callback for SingleMap to calculate bounds for this panel. */
	public abstract Boundary panelBoundary(int x, int y);

	/** Callback for SingleMap to calculate absolute x from longitude. */
	abstract public double lonToAbsX(double lon);

	/** Callback for SingleMap to calculate absolute y from latitude. */
	abstract public double latToAbsY(double lat);

	/** Callback for SingleMap to turn x,y into Location. */
	abstract GeoPoint absXYToLoc(double x, double y);

	/** Finds the Panels (in 2D array) that cover the specified Boundary. */
	public Rect lookupPanels(Boundary r) {
		Point nw = panelForLocation(r.north, r.west);
		Point se = panelForLocation(r.south, r.east);
		return new Rect(nw.x, nw.y, se.x, se.y);
	}

	/** Returns whether a panel position is in bounds. */
	public boolean validPanel(int x, int y){
		return x>=0 && x<maxx && y>=0 && y<maxy;
	}

	/** Pretty debugging format for a panel name. */
	public String formatPanelName(int x, int y) {
		return String.format("%s(%d,%d)@%d", name.toLowerCase(), x, y, scale);
	}
    
	/** Downloads a panel or fpk archive to its cache file, retrying and checking its SHA1 when signatures are in use. */
	private boolean downloadItem(BaseFetcher fetcher, int x, int y, String sig,
                                 boolean fpkFlag, String sha1, SimpleProgressDialog progress) {
		// Nothing is attempted offline. It also returns false when the map needs the internet and
		// there is no internet or no AuthFetcher cookie.
		if (!NetworkState.active() || requiresInternet && !(NetworkState.internet() && AuthFetcher.hasCookie())) return false;
		// The extension comes from the mime type, e.g. "image/jpeg" gives ".jpeg".
		String extension = "." + mimeType.substring(mimeType.indexOf('/') + 1);

		// There are ATTEMPT_DELAYS.length + 1 tries, with delayAttempt(i) between failed ones.
		for (int i=0; i<BaseFetcher.ATTEMPT_DELAYS.length + 1; i++) {
			File file = null;
			File tempFile = null;
			try {
				file = getFileOrFpk(x, y, sig, fpkFlag);			// Returns defined var or null.
				// With signatures in use, a missing sig is read from panelSigs. That sig also
				// becomes the expected SHA1 when the caller gave none, so the two must agree.
				if (useSigs && sig == null) sig = getPanelSig(x, y);
				if (sig != null && sha1 == null) sha1 = sig;
				if (file != null && file.exists()) {
					if (!useSigs) return true;
					// Only the first 8 hex digits are compared. This matches the "%08x" form of
					// the stored signatures.
					String digest = Util.computeSha1(file).substring(0, 8);
					if (sha1.equals(digest)) return true;
					else {
						Util.downloadLogEntry(String.format("SHA1 mismatch for file %s, expected '%s' != file '%s'", file, sha1, digest));
						file.delete();
					}
				}
				String url = getPanelUrl(x, y, sig, fpkFlag);
				if (url == null) {
					Util.downloadLogEntry(String.format("Unable to obtain url for panel %s", formatPanelName(x, y)));
					// The continue skips delayAttempt, so a missing url is retried at once and
					// still uses up one of the attempts.
					continue;
				}
				BaseFetcher thisFetcher = fetcher;
				if (fetcher == null) {
					thisFetcher = getNewFetcher(url, false, mimeType);
				} else {
					// A reused fetcher is pointed at each url in turn. Fpk downloads pass a null
					// suffix, so createTempFile falls back to ".tmp".
					if (fpkFlag) {
						fetcher.setURL(url, null);
						extension = null;
					} else {
						fetcher.setURL(url, "image/jpeg");
						extension = ".jpeg";
					}
				}
				// The temp file sits in the target's own directory, so renameTo only moves it
				// within that directory.
				tempFile = File.createTempFile("chart-dload", extension, file.getParentFile());
				String sha1downloaded = Util.sha1ToString(thisFetcher.httpDownload(tempFile)).substring(0, 8);
				if (useSigs && !sha1.equals(sha1downloaded)) {
					Util.downloadLogEntry(String.format("SHA1 mismatch for url %s, expected '%s' != downloaded '%s'", url, sha1, sha1downloaded));
				} else {
					tempFile.renameTo(file);
					return true;								// BREAK OUT HERE AND RETURN TRUE
				}
			} catch (Exception e) {
				if( progress != null) {
					// Set progress flags to report problems to the UI thread
					progress.errConnection |= EldaTiaActivity.isConnection(e);
					progress.errOutOfSpace |= EldaTiaActivity.isOutOfSpace(e);
				} else if ( EldaTiaActivity.isOutOfSpace(e) ) {
					BaseActivity.handleOutOfSpace(logTag);
				}

				Util.downloadLogEntry(String.format("Download of panel %s failed with exception: %s", formatPanelName(x, y), e));
				// Connection and out-of-space errors give up at once so the download can be tried
				// later. Any other error deletes the cached file and retries.
				if (!EldaTiaActivity.isConnection(e) && !EldaTiaActivity.isOutOfSpace(e)) {
					Util.downloadLogException(e);
					if (file != null && file.exists()) {
						Util.downloadLogEntry("Deleting invalid file: " + file.toString());
						file.delete();
					}
				} else {
					if (tempFile != null && tempFile.exists()) tempFile.delete();
					return false;	// Wait until later.
				}
			} finally {
				// This runs on every path. After a successful rename the temp file no longer
				// exists, so the finished file is left alone.
				if (tempFile != null && tempFile.exists()) tempFile.delete();
			}
			BaseFetcher.delayAttempt(i);
		}
		Util.downloadLogEntry(String.format("Failed to download %s panel %d times", formatPanelName(x, y), BaseFetcher.ATTEMPT_DELAYS.length + 1));
		return false;
	}

	/* Downloads an FPK for the specified location, using the specified fetcher.
	 * Handles all the retries.
	 */
	public boolean downloadFpk(BaseFetcher fetcher, int x, int y, String sig, String sha1, SimpleProgressDialog progress) {
		return( downloadItem( fetcher, x, y, sig, true, sha1, progress ) );
	}


	public boolean downloadPanel(BaseFetcher fetcher, int x, int y, String sig, SimpleProgressDialog progress) {
		// For single panels the signature is also the expected SHA1.
		return( downloadItem( fetcher, x, y, sig, false, sig, progress ) );
	}

  
	/** Returns signature string for a panel. */
	private String getPanelSig(int x, int y) {
		if (useSigs && panelSigs != null) {
			synchronized(panelSigs) {
				try {
					// Sigs are indexed [y][x]; for example 0x1a2b gives "00001a2b". Out-of-range
					// panels yield null.
					return String.format("%08x", panelSigs[y][x]);
				} catch (Exception e) {
					// keep going
				}
			}
		}
		return null;
	}
  
	/** Caches the panel sigs in a background task. */
	public void cachePanelSigs() {
		if (useSigs && panelSigs != null) {
			BaseActivity.backgroundTaskImmediate(new Thread("Cache Panel Signatures for " + name + " at scale " + scale) {
					@Override
					public void run() {
						Cursor cursor = null;
						try {
							cursor = app.db.query("panelsigs", new String [] {"x", "y", "sig"},
							                      "name = ? and scale = ?", new String[] {name, String.format("%d", scale)},
							                      null, null, null);
							synchronized(panelSigs) {
								while (cursor != null && cursor.moveToNext()) {
									try {
										panelSigs[cursor.getInt(1)][cursor.getInt(0)] = (int) Long.parseLong(cursor.getString(2).substring(0, 8), 16);
									} catch (Exception e) {
										// Rows outside the grid are skipped.
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							Database.safeCloseCursor(cursor);
						}
					}
				});
		}
	}

	public String getPanelUrl(int x, int y, String sig, boolean fpkFlag) {
		String panelUrl;
		if( fpkFlag ) {
			panelUrl = getFpkUrl(x, y, sig);
		} else {
			panelUrl = getUrl(x, y, sig);
		}
		
		// Every "/0/" segment becomes the variant, e.g. variant 2 turns ".../0/..." into
		// ".../2/...".
		if( variant > 0 && panelUrl != null)
			return panelUrl.replaceAll("/0/", String.format("/%d/", variant) );		
		
		return( panelUrl );
	}

	public String getUrl(int x, int y) {
		return getUrl(x, y, null);
	}

	public String getFpkUrl(int x, int y, String sig) {
		if (sig == null) sig = getPanelSig(x, y);
		// A null sig gives a null url, which callers treat as "no file".
		if (sig == null) return sig;
		// The template takes y, then x, then sig.
		return String.format( BaseActivity.getEldaTiaFullUrl(rawFpkUrl), y, x, sig);
	}

	public String getUrl(int x, int y, String sig) {
		// The first url template containing "%s" turns useSigs on for good. This also changes how
		// files are named and checked afterwards.
		if(useSigs || rawUrl.contains("%s") ) useSigs = true;
		else return String.format( BaseActivity.getEldaTiaFullUrl(rawUrl), y, x);
		if (sig == null) sig = getPanelSig(x, y);
		if (sig == null) return sig;
		return String.format( BaseActivity.getEldaTiaFullUrl(rawUrl), y, x, sig);
	}

	public File getFile(int x, int y) {
		return getFile(x, y, null);
	}

	/* Same as getFile, but for the fpk archive of the panel. */
	public File getFpkFile(int x, int y, String sig) {
		return getFileOrFpk(x, y, sig, true);
	}

	protected File getFileOrFpk(int x, int y, String sig, boolean fpkFlag) {
		String url = getPanelUrl(x, y, sig, fpkFlag);
		if (url == null) return null;

		File outfile;
		if (!useSigs) {
			// Without sigs the path is the variant directory plus the url's last segment, e.g.
			// variant 1 and ".../a.jpeg" give "/1/a.jpeg".
			outfile = new File(app.paths.panels, String.format("/%d%s", variant, url.substring(url.lastIndexOf("/"))));
		} else {
			// The cache is split into one directory per character, named by the first character
			// following the last '-' of the url.
			String shaKey = url.substring( url.lastIndexOf('-') + 1 );
			File dirFile = new File( app.paths.dir, dirName + "/" + shaKey.charAt(0) );
			// The directory is created even when the path is only being looked up.
			dirFile.mkdirs();
			outfile = new File( dirFile, url.substring(url.lastIndexOf("/") ));
		}

		return outfile;
	}

	/**
	 * Returns the file name associated with specified panel coordinates. Needn't physically exist.
	 */
	public File getFile(int x, int y, String sig) {
		return getFileOrFpk(x, y, sig, false);
	}

	/**
	 * Opens panel and returns decoded bitmap. Reads the panel from the fpk archive when there is one,
	 * otherwise from the panel file, downloading it first unless skipDownload is set.
	 */
	public Bitmap getBitmap(int x, int y, boolean skipDownload) throws OutOfMemoryError {
		// Handle request for FPK entry.
		if (fpkChart != null) {
			// Panels per archive side, e.g. fpk scale 4 and this scale 1 give 4, so panel (9,6)
			// lives in archive (2,1). This assumes fpkChart.scale is at least scale.
			int parentsPerFpkChart = fpkChart.scale / scale;
			File archFile = fpkChart.getFileOrFpk(x / parentsPerFpkChart, y / parentsPerFpkChart, null, true);
			FpkInfo fpk = this.fpk;
			// A new archive is opened when none is open, or when this panel's archive exists and
			// differs from the open one.
			if (archFile != null && (fpk == null || (archFile.exists() && !archFile.getAbsolutePath().equals(fpk.file.getAbsolutePath())))) {
				try {				// Wrap this segment in a try block to catch problems opening the FPK to confirm format etc.
					fpk = new FpkInfo();							// Creates empty FPK record.
					fpk.chan = new FileInputStream(archFile).getChannel();	// Open archive separately from FilePack, get its channel.
					fpk.fpk = new FilePack(fpk.chan);						// Opens an FPK archive.
					fpk.file = archFile;
					// The old channel is released only after the new archive opened, so a failed
					// open keeps the previous one.
					FpkInfo.release(this.fpk);								// Close the previous archive and keep the new one.
					this.fpk = fpk;
				} catch (FileNotFoundException e) {
					Log.v("EldaTia", "SingleMap.getBitmap() FileNotFound for " + archFile);
					fpk = null;
				} catch (IOException e) {
					Log.v("EldaTia", "SingleMap.getBitmap() IOException for " + archFile);
					FpkInfo.release(fpk);
					fpk = null;
				}
			}
			// If the matching archive isn't open, the code falls through to the single-panel file.
			File panelFile = getFile(x, y);
			if (fpk != null && archFile != null && panelFile != null && fpk.file.getAbsolutePath().equals(archFile.getAbsolutePath())) {	// If relevant archive is open, attempt read.
				// The read relies on the channel position left by getFile, so lookup and read must
				// not interleave across threads.
				synchronized(fpk.chan) {
					String entryName = panelFile.getName();
					try {										// Try catches any IO Exceptions with reads
						int jpegSize = fpk.fpk.getFile(entryName);
						if (jpegSize != -1) {					// -1 means the entry isn't in the archive.
							ByteBuffer jpegImage = ByteBuffer.allocate(jpegSize);
							fpk.chan.read(jpegImage);
							byte ba[] = jpegImage.array();
							return BitmapFactory.decodeByteArray(ba, 0, jpegSize, Util.getDefaultBitmapFactoryOptions(false));
						} else {
							Log.v("EldaTia", String.format("SingleMap.getBitmap() %s not found in %s", entryName, archFile));
						}
					} catch (IOException e) {		// Catch only the IO errors here.
						Log.v("EldaTia", "SingleMap.getBitmap() IOException(2) for " + archFile);
						// Dropping the archive after a read error makes the next call reopen it.
						FpkInfo.release(this.fpk);
						this.fpk = null;
					}
				}
			}
		}
		// Otherwise (download and) load the single panel image.
		InputStream inStream = getPanelInputStream(x, y, skipDownload);
		if (inStream == null) return null;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(inStream, null, Util.getDefaultBitmapFactoryOptions(false));
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			// MEMORY MANAGEMENT NOTE: Must always .close() this puppy here.
		return bitmap;
	}

	// Returns a stream for the panel file, downloading the panel first unless skipDownload is set.
	private FileInputStream getPanelInputStream(int x, int y, boolean skipDownload) {
		File file = getFile(x, y);
		// A failed download is ignored here; only whether the file exists decides the result.
		if (!skipDownload) downloadItem(null, x, y, null, false, null, null);
		if (file == null || !file.exists()) return null;
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.v("EldaTia", "SingleMap.getInputStream() FileNotFoundException for " + file);
		}
		return null;
	}

	/** Deletes all panels for this scale. */
	public void deletePanels() {
		deletePanels(0);
	}

	/** Deletes all panels for this scale that are older than a certain time. */
	public void deletePanels(long before) {
		for (int x=0; x<maxx; x++)
			for (int y=0; y<maxy; y++) {
				deletePanel(x, y, before);
			}
	}
  
	/** Delete a single panel. */
	public void deletePanel(int x, int y) {
		deletePanel(x, y, 0);
	}

	/** Delete a single panel. */
	public void deletePanel(int x, int y, long before) {
		try {
			File file = getFile(x, y);
			// A before of 0 deletes regardless of age; otherwise before is compared with
			// lastModified in milliseconds.
			if (file.exists() && (before == 0 || file.lastModified() < before)) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean[][] panelsNeededArray() {
		boolean [][] panels = new boolean[maxy][maxx];

		for (int x=0; x<maxx; x++)
			for (int y=0; y<maxy; y++)
				panels[y][x] = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (StateBoundary r : StateBoundaries.boundaries) {
			if (prefs.getBoolean(r.abbrev, false)) {
				// State bounds are clamped to the grid, e.g. absolute y 1300 with panelHeight 512
				// gives row 2.
				int top = Math.max((int)latToAbsY(r.north) / panelHeight, 0);
				int bottom = Math.min((int)latToAbsY(r.south) / panelHeight, maxy-1);
				int left = Math.max((int)lonToAbsX(r.west) / panelWidth, 0);
				int right = Math.min((int)lonToAbsX(r.east) / panelWidth, maxx-1);
				int x, y;
				for (x=left; x<=right; x++)
					for (y=top; y<=bottom; y++)
						panels[y][x] = true;
			}
		}
		return panels;
	}

	ArrayList<Point> panelsNeeded() {
		ArrayList<Point> array = new ArrayList<Point>(1000);
		boolean[][] panels = panelsNeededArray();
		for (int x=0; x<maxx; x++)
			for (int y=0; y<maxy; y++) {
				if (panels[y][x])  array.add(new Point(x,y));
			}
		return array;
	}

	/** Create a digest of all panels needed, so we can tell in a minute if they have changed. */
	public void neededDigest(MessageDigest digest) {
		// Skip charts whose panels come from another chart's fpk archives.
		if( (rawFpkUrl != null) && (fpkChart != this ) ) return;

		boolean [][] panels = panelsNeededArray();

		if( rawFpkUrl != null ) {
			// This marker makes the digest change when a chart switches to fpk archives.
			digest.update("usefpk".getBytes());
		}

		Cursor cursor = null;
		try {
			cursor = app.db.query("panelsigs",	new String [] {"x", "y", "sig"},
			                      "name = ? and scale = ?", new String[] {name, String.format("%d", scale)},
			                      null, null, "y,x");
			while (cursor != null && cursor.moveToNext()) {
				int x = cursor.getInt(0);
				int y = cursor.getInt(1);
				try {
					// Rows outside the grid throw here and are skipped.
					if (panels[y][x])
						digest.update(cursor.getString(2).getBytes());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Database.safeCloseCursor(cursor);
		}
	}

	public static class Suggestion extends Boundary {
		SingleMap chart;
		public Suggestion(SingleMap chart, double bounds_north, double bounds_west, double bounds_south, double bounds_east) {
			super(bounds_north, bounds_west, bounds_south, bounds_east);
			this.chart = chart;
		}
	}

	private static class FpkInfo {
		FilePack fpk;					// an open Filepack object
		File file;						// the archive file
		FileChannel chan;				// channel of the open archive file
		
		static void release(FpkInfo instance) {	// Closes the archive's channel.
			if (instance != null && instance.chan != null) {
				try {
					instance.chan.close();
				} catch (Exception e0) {
					// do nothing; we're done with it anyway
				}
			}
		}
	}
  
}
