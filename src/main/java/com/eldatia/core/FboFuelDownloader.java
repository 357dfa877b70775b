/*
 * Downloads the gzipped FBO fuel database, decompresses it into a temporary file and only then
 * replaces the live file, so a failed download leaves the old database in place. run makes up to
 * four attempts with a one-minute pause after each failure, then tells the map fragment that the
 * download is finished when the activity is a full EldaTiaActivity.
 */
package com.eldatia.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class FboFuelDownloader implements Runnable {
	private BaseActivity activity;
	private String logTag = this.getClass().getSimpleName();
	
	
	public FboFuelDownloader(BaseActivity activity) {
		this.activity = activity;
	}

	public void launch() {
		BaseActivity.backgroundTaskShort(new Thread(this, "Fetch Fuel"));
	}
	
	private void updateFboFuelDBSync() throws IOException {
		File destFile = null;
		File destFileUnzip = null;
		IOException saved = null;
		InputStream fin = null;
		OutputStream fout = null;

		try {
			destFile = new File(activity.paths.fbofuelloc + ".gz" + ".tmp");
			destFileUnzip = new File(activity.paths.fbofuelloc + ".tmp");

			// Downloads to a ".gz.tmp" file next to the live database; decompression writes a
			// separate ".tmp" file.
			new AuthFetcher(activity, BaseActivity.getEldaTiaFullUrl("/ss/fbofuel.db.gz"), false).httpDownload(destFile);
			
			byte[] buffer = new byte[65536];
			int bufLen = 0;
			// uncompress and read
			fin = new FileInputStream(destFile);
			fin = new GZIPInputStream(fin);
			
			fout  = new FileOutputStream(destFileUnzip);

			// read returns -1 at end of stream, which ends the loop; zero-length reads write
			// nothing.
			do {
				bufLen = fin.read(buffer);
				if(bufLen > 0) 
					fout.write(buffer, 0, bufLen);
			} while(bufLen >= 0);

			fout.close();
			fin.close();
			
			destFile.delete();
			
			// The old file is deleted first so the rename onto its path can succeed.
			activity.paths.fbofuelloc.delete();
			destFileUnzip.renameTo(activity.paths.fbofuelloc);
		} catch(IOException e) {
			saved = e;
			
			// On a full disk the activity's handler also runs; the exception is rethrown after the
			// streams are closed in either case.
			if(EldaTiaActivity.isOutOfSpace(e)) {
				BaseActivity.handleOutOfSpace(logTag);
			}
		} finally {
			try { fin.close(); fout.close(); } catch(Exception e) {}
		}
		
		if(saved != null) throw saved;
	}
	
	@Override
	public void run() {
		// The first try plus three retries, each after a 60 s sleep: at most four attempts. With
		// no internet nothing is fetched and the loop ends at once.
		int retries = 3;
		
		for (;;) {
			try {
				if (NetworkState.internet())
					updateFboFuelDBSync();
			} catch (Exception e) {
				try { 
					Thread.sleep(60000); 
				} catch(InterruptedException e1) {}
				
				if (retries-- > 0) continue;
			} 
			
			break;
		}

		// Runs whether the download succeeded or not.
		if (activity.isFullActivity())
			((EldaTiaActivity)activity).mapFragment.fuelDownloadDone();
	}
}
