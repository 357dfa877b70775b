package com.eldatia.core;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps a time-ordered list of positions for drawing, distance and speed, and packs it for
 * transfer or uploads it as a text log. Every access to the list locks on the list itself.
 */
public class Track
{
	// all positions are assumed to be appended in chronological order

	// a single internal position, including distance to next position and reference back to "loc"
	private class Position
	{
		public Position(long time, double lat, double lon, double alt) {
			loc = new GeoPoint(lat, lon, alt).asLocation();
			init(time);
		}
		public Position(long time, Location loc) {
			this.loc = loc;
			init(time);
		}
		public Position(long time, BaseGeoPoint pos) {
			loc = new GeoPoint(pos).asLocation();
			init(time);
		}
		/**
		 * Must run on the previous last position before the next one is appended, so the newest
		 * position always keeps distanceNext 0. Speed is meters per millisecond times 1000, i.e.
		 * m/s: 100 m over 5000 ms gives 20 m/s.
		 */
		public void update(Position next) {
			// update bearing (direction of movement)
			loc.setBearing(loc.bearingTo(next.loc));

			// update distance to next position in meters
			distanceNext = loc.distanceTo(next.loc);

			// calculate implied speed to next position (does not contain any sensor information)
			loc.setSpeed(distanceNext * 1000 / (next.loc.getTime() - loc.getTime()) );
		}
		public Calendar getCalendar() {
			// UTC time of the sample, shifted by the track start offset
			Calendar ret = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// offsetMillis makes the first position report trackStart, and later positions keep
			// their spacing after it.
			ret.setTimeInMillis(loc.getTime() + offsetMillis);
			return ret;
		}
		private void init(long time) {
			loc.setTime(time);
			loc.setBearing(0);
			loc.setSpeed(0);
		}

		public Location loc;
		public float distanceNext = 0;	// distance to next position in meters
	};

	public Track() {
		this(true);
	}
	// maintenance selects whether a background thread trims old positions
	public Track(boolean maintenance) {
		track            = new LinkedList<Position>();
		trafPaint 		 = new Paint();
		trafPaint.setStyle( Paint.Style.STROKE );
		trafPaint.setAntiAlias(true);
		trafPaint.setStrokeCap(Paint.Cap.ROUND);
		trafPaint.setStrokeJoin(Paint.Join.ROUND);
		if( maintenance )
			this.maintenance = BaseActivity.backgroundTaskLong(new TrackMaintenanceThread());
	}

	// lengths and frequency are given in seconds
	public Track(int lenDisplay, int frequency) {
		this(lenDisplay, frequency, true);
	}
	public Track(int lenDisplay, int frequency, boolean maintenance) {
		this(maintenance);
		this.lenDisplay  = lenDisplay;
		this.lenTotal    = lenDisplay;
		this.frequency   = frequency;
	}
	public Track(int lenTotal, int lenDisplay, int frequency) {
		this(lenTotal, lenDisplay, frequency, true);
	}
	public Track(int lenTotal, int lenDisplay, int frequency, boolean maintenance) {
		this(lenTotal, frequency, maintenance);
		if( lenTotal > 0 && lenDisplay > 0 )
			lenTotal = Math.max(lenTotal, lenDisplay);
		else if( lenTotal > 0 )
			lenTotal = lenDisplay;
		this.lenTotal = lenTotal;
	}

	// track summary statistics / meta data
	public GeoPoint getFirstPoint() {
		synchronized(track) {
			return track.size() > 0 ? new GeoPoint(track.getFirst().loc) : null;
		}
	}
	public long getDuration() {
		synchronized(track) {
			// Needs at least two positions, otherwise 0.
			return track.size() > 1 ? track.getLast().loc.getTime() - track.getFirst().loc.getTime() : 0;
		}
	}
	public float getDistance() {
		return totalDistance;
	}
	public float getAverageSpeed() {
		long duration = getDuration();
		// Meters per millisecond times 1000 gives m/s: 3000 m over 600000 ms is 5 m/s.
		return duration > 0 ? totalDistance * 1000 / duration : 0;
	}
	public Calendar getTrackStart() {
		return trackStart;
	}
	// the track start time is used to offset the time of each position relative to the first position
	public void setTrackStart(Calendar trackStart) {
		synchronized(track) {
			this.trackStart = trackStart;
			updateOffsetMillis();
		}
	}
	// will calculate the offset in millis after a new point was added to an empty track or after setTrackStart is called
	// returns true if millis were set
	private boolean updateOffsetMillis() {
		boolean ret = trackStart != null && track.size() > 0;
		// For example, trackStart 10:00:00.000 and a first position stamped 09:59:58.500 give an
		// offset of 1500 ms.
		offsetMillis = ret ? trackStart.getTimeInMillis() - track.getFirst().loc.getTime() : 0;

		return ret;
	}

	// visible controls if elements of this track are drawn or not
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean getVisible() {
		return visible;
	}
	public boolean isEmpty() { return track.isEmpty(); };

	// recalculate path without drawing and return extents for fitting in view
	// WARNING: this method can potentially exceed the time constraints for the UI thread!
	public void computeBounds(ImageViewer ivv, RectF bounds) {
		synchronized(track) {
			calculatePath(ivv, true, false);
			path.computeBounds(bounds, true);
		}
	}
	// add the current location to the track
	public void add(long time, double lat, double lon, double altm) {
		// This drops samples that come faster than frequency. With frequency 5 and the last sample
		// at 10000 ms, the next is accepted from 15000 ms on. After reset lastAdded is 0, so the
		// first sample always passes.
		if( time < lastAdded + frequency * 1000 )
			return;

		Position now = null;
		synchronized(track) {
			now = new Position(time, lat, lon, altm);
			boolean first = track.size() == 0;
			if( !first ) {
				// update traffic distance to next position if not first ever (empty) position
				track.getLast().update(now);
				// totalDistance sums only the spans between stored positions. trim subtracts them
				// again.
				totalDistance += track.getLast().distanceNext;
			}

			// enter next position as last track point
			track.add(now);

			// update offset
			if( first )
				updateOffsetMillis();

			lastAdded = time;
		}
	}
	// draw the tracking path on the given canvas
	public void draw(ImageViewer ivv, Canvas cvs, int color) {
		draw(ivv, cvs, color, false);
	}
	public void draw(ImageViewer ivv, Canvas cvs, int color, boolean all) {
		if( !visible )
			return;
		synchronized(track) {
			calculatePath(ivv, all, true);
			if( !path.isEmpty() ) {
				// wide black outline keeping the alpha of the color, then the colored line on top
				trafPaint.setStrokeWidth(EldaTiaActivity.S(4));
				trafPaint.setColor(color & ~0xffffff);
				cvs.drawPath(path, trafPaint);
				trafPaint.setStrokeWidth(EldaTiaActivity.S(2));
				trafPaint.setColor(color);
				cvs.drawPath(path, trafPaint);
			}
		}
	}
	// permanently terminate the maintenance thread for this track and empty it
	// must be called if track instance is to be discarded and garbage collected
	public void close() {
		if( maintenance != null ) {
			// The thread sees the volatile flag after its current sleep and ends. A track without
			// maintenance is never trimmed.
			maintenance.exit = true;
			maintenance = null;
		}

		reset();
	}
	// empty the track, but keep the maintenance thread alive for reuse
	public void reset() {
		synchronized(track) {
			track.clear();
			lastAdded = 0;
			trackStart = null;
			offsetMillis = 0;
			totalDistance = 0;
		}
	}

	// data transfer methods
	public byte[] pack() {
		byte[] data = null;
		synchronized(track) {
			int n = track.size();
			if( n > 0 ) {
				int pos = 0;
				// Four reserved header bytes plus 14 bytes per position, so 3 positions take 46
				// bytes. An empty track returns null.
				ByteBuffer buffer = ByteBuffer.allocate(n * PACKET_SIZE + HEADER_SIZE);

				// reserve header bytes
				for(int b = 0; b < HEADER_SIZE; b++)
					saveByteToBuffer((byte)0, buffer, pos + b);
				pos += HEADER_SIZE;

				// write track to stream
				long time0 = 0;
				for( Position pp : track ) {
					// save position time in millis relative to first point in track
					if( time0 == 0 ) time0 = pp.loc.getTime();
					// Offsets must fit in an int, which covers about 24.8 days of milliseconds.
					saveIntToBuffer((int)(pp.loc.getTime() - time0), buffer, pos);
					pos += 4;

					// save latitude in fixed point representation (degrees times 1e7)
					saveLatLonToBuffer(pp.loc.getLatitude(), buffer, pos);
					pos += 4;

					// save longitude in fixed point representation (degrees times 1e7)
					saveLatLonToBuffer(pp.loc.getLongitude(), buffer, pos);
					pos += 4;

					// save altitude as feet (1m = 3.280839895ft)
					saveShortToBuffer((short)Math.round(pp.loc.getAltitude() * 3.280839895), buffer, pos);
					pos += 2;
				}

				// export data
				data = buffer.array();
			}
		}
		return data;
	}
	public void unpack(byte[] data) {
		synchronized(track) {
			// reset clears lastAdded, so the first unpacked position passes the frequency filter
			// in add. The lock is reentrant, so the nested locking in add is fine.
			reset();
			// Null data and lengths that are not a header plus whole 14-byte packets leave the
			// track empty.
			if( data != null && (data.length - HEADER_SIZE) % PACKET_SIZE == 0 ) {
				ByteBuffer buffer = ByteBuffer.wrap(data);

				// write buffer to track, shifting times so that the last point is now
				long now = System.currentTimeMillis();
				int pos = 0;
				// The last packet holds the largest offset. If it is 60000, the first point lands
				// 60 s before now and the last one at now.
				long time0 = now - loadIntFromBuffer(buffer, data.length - PACKET_SIZE);
				// Points are added through add, so those closer together than frequency are
				// dropped again.
				for( pos = HEADER_SIZE; pos < data.length; pos += PACKET_SIZE )
					add(time0 + loadIntFromBuffer(buffer, pos),
						loadLatLonFromBuffer(buffer, pos + 4),
						loadLatLonFromBuffer(buffer, pos + 8),
						loadShortFromBuffer(buffer, pos + 12) * 0.3048);
			}
		}
	}
	
	// Skytracker upload
	// write track to text file in NMEA-like format, and upload to the skytracker website
	// must be called from UI thread!!!
	public void upload(EldaTiaActivity app) {
		// The upload needs several fields: pd is set here, and app, trackerFile and trackerName
		// are set in prepareTrack. uploadComplete reads them afterwards.
		uploadsuccess = false;
		showProgressDialog(app);
		BaseActivity.backgroundTaskImmediate(new Thread("Track Upload") {	// IMPORTANT: run in background, not on UI thread
			public void run() {
				boolean empty;
				synchronized(track) {
					empty = track.size() == 0;
				}
				if( !empty ) {
					try {
				        prepareTrack(app);
				        uploadTrack();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// uploadComplete is posted even after an exception, so the dialog is
					// always dismissed. The message depends on uploadsuccess and whether the
					// file was written.
					app.post(uploadComplete);
				} else {
					dismissProgressDialog();
					app.toast("Nothing to upload.");
				}
			}
		});
	}
	// posted to the UI thread after the upload to show the result
	private final Runnable uploadComplete = new Runnable() {
		public void run() {
			dismissProgressDialog();
			if( app != null )
				app.toast(uploadsuccess ?
						"Upload successful. View at:\n" +
						BaseActivity.getEldaTiaFullUrl("/ss/skytracker", false) :
						"Failed to " + (trackerFile.exists() ? "upload" : "generate") + " track file.");
		}
	};

	// binary packing layout
	private final int PACKET_SIZE = 14;	// size in bytes for a single position
	private final int HEADER_SIZE =  4;	// size in bytes for the header

	// track drawing
	final private float screenMargin = EldaTiaActivity.S(10);
	private LinkedList<Position> track;
    private float totalDistance = 0;
	private Calendar trackStart = null;
	private long offsetMillis = 0;
	private Path path = new Path();
	private Paint trafPaint;
	private PointF prevPoint = new PointF(0, 0);
	private RectF screen = new RectF();
	private int lenDisplay = 120;		// length of track to display in seconds
	private int lenTotal = 120;			// length of total track to record (for distance calculation etc) in seconds
	private int frequency = 5;			// maximum sample rate in seconds
	private long lastAdded = 0;			// time of the most recently added position in millis, used to reject excessive GPS updates
	private boolean visible = true;		// visibility on map

	// housekeeping
	private TrackMaintenanceThread maintenance = null;
	private class TrackMaintenanceThread extends Thread
	{
		public TrackMaintenanceThread() {
			super("Track Maintenance Thread");
			setPriority(Thread.MIN_PRIORITY);
		}

		public volatile boolean exit = false;

		public void run() {
			while( !exit ) {
				// A lenTotal of 0 or less keeps all positions.
				if( lenTotal > 0 ) trim();
				// This sleeps half the sample interval, 2.5 s with frequency 5.
				try { sleep(frequency * 500); } catch(InterruptedException e) { }
			}
		}
	};
    public boolean trim()
    {
        // iterate and remove old points based on trail length
        boolean r = false;
        synchronized(track)
        {
            if( track.size() > 0)
            {
                long now = System.currentTimeMillis();
	            Iterator<Position> tp = track.iterator();
                while( tp.hasNext() )
                {
                	Position pp = tp.next();
                    // Positions are in order, so trimming stops at the first one still inside
                    // lenTotal.
                    if( pp.loc.getTime() + lenTotal * 1000 < now )
                    {
                        // The clamp keeps float rounding from leaving a negative total.
                        totalDistance = Math.max(totalDistance - pp.distanceNext, 0);
                        tp.remove();
                        r = true;
                    }
                    else
                    	break;
                }
            }
        }
        return r;
    }

    // data transfer methods
    private double loadLatLonFromBuffer(ByteBuffer in, int offset) {
    	// 10.0e6 equals 1e7, matching the scale used in saveLatLonToBuffer. 475000000 becomes 47.5
    	// degrees.
    	return loadIntFromBuffer(in, offset) / 10.0e6;
	}
    private int loadIntFromBuffer(ByteBuffer in, int offset) {
    	return in.getInt(offset);
    }
    private short loadShortFromBuffer(ByteBuffer in, int offset) {
    	return in.getShort(offset);
    }
    private byte loadByteFromBuffer(ByteBuffer in, int offset) {
    	return in.get(offset);
    }
    private void saveLatLonToBuffer(double val, ByteBuffer out, int offset) {
    	// ±180 degrees times 1e7 is 1.8e9, which stays below the int limit of about 2.147e9.
    	saveIntToBuffer((int)Math.round(val * 10.0e6), out, offset);
    }
	private void saveIntToBuffer(int val, ByteBuffer out, int offset) {
		out.putInt(offset, val);
	}
	private void saveShortToBuffer(short val, ByteBuffer out, int offset) {
		out.putShort(offset, val);
	}
	private void saveByteToBuffer(byte val, ByteBuffer buffer, int offset) {
		buffer.put(offset, val);
	}
	private void calculatePath(ImageViewer ivv, boolean all, boolean viewportOnly)
	{
		boolean jump = true;
		synchronized(track) {
			jump = track.size() > 0;
			path.reset();
			if( jump ) {
				prevPoint.set(0, 0);
				long tx = System.currentTimeMillis();
				if( viewportOnly )
					screen.set( -screenMargin, -screenMargin, ivv.getMyWidth() + screenMargin, ivv.getMyHeight() + screenMargin );

				// iterate / draw path in reverse order, to easily cull paths outside the timeframe
				Iterator<Position> tp = track.descendingIterator();
				while( tp.hasNext() ) {
					Position pp = tp.next();
					// Walking newest to oldest, the first position older than lenDisplay ends the
					// loop. all or a lenDisplay of 0 or less draws everything.
					if( all || lenDisplay <= 0 || pp.loc.getTime() + lenDisplay * 1000 >= tx ) {
						// convert coordinates to cartesian system and add to current path
						PointF xy = ivv.locToXY(pp.loc.getLatitude(), pp.loc.getLongitude());
						// A point outside the screen sets jump, so the next visible point starts a
						// new subpath. No line is drawn through the hidden part.
						if( !viewportOnly || screen.contains(xy.x, xy.y) ) {
							// Points within 2 px of the last drawn point on both axes are skipped
							// to keep the path short.
							if( jump || Math.abs(xy.x-prevPoint.x) > 2 || Math.abs(xy.y-prevPoint.y) > 2 ) {
								if( jump ) { path.moveTo(xy.x, xy.y); jump = false; }
								else path.lineTo(xy.x, xy.y);
								prevPoint = xy;
							}
						} else jump = true;
					} else
						break;
				}
			}
		}
	}

	private ProgressDialog pd = null;
    private boolean uploadsuccess = false;
	private File trackerFile = null;
	private EldaTiaActivity app = null;
	private FileWriter trackerWriter = null;
	private String trackerName = null;
	private void showProgressDialog(BaseActivity app) {
		pd = new ProgressDialog(app);
		pd.setTitle("Upload Track");
		pd.setMessage(msgPreparation);
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();
	}
	private final String msgPreparation = "Preparing ...";
	private final String msgUploading = "Uploading ...";
	private final String msgFinalization = "Finalizing ...";
	private void setProgressMessage(final String msg) {
		app.post( new Runnable()
		{
			public void run() {
				if( pd != null )
					pd.setMessage(msg);
			}
		});
		try {
			// This pauses the background upload thread 250 ms after each message change.
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void dismissProgressDialog() {
		if( pd != null ) {
			pd.dismiss();
			pd = null;
		}
	}
	private void prepareTrack(EldaTiaActivity app) throws IOException {
		this.app = app;
        // open track text file in exportdir
        trackerName = "gpslog-" + Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        BaseActivity.verifyDirExists(app.paths.exportdir);
        trackerFile = new File(app.paths.exportdir,  trackerName + ".txt");
        trackerWriter = new FileWriter(trackerFile, false);
        // SkyTracker time format: ddMMyy
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // iterate through a copy of GpsTrack
        LinkedList<Position> positions;
        synchronized(track) {
            positions = new LinkedList<Position>(track);
        }
        int n = positions.size();
        int i = 0;
        for(Position pp : positions) {
			Calendar cal = pp.getCalendar();
			// Seconds since midnight UTC. 13:05:09 gives 47109, written as "047109.000".
			int dsec = cal.get(Calendar.SECOND) + 60 * cal.get(Calendar.MINUTE) + 3600 * cal.get(Calendar.HOUR_OF_DAY);

			double lat = pp.loc.getLatitude();
			String ns;
			if( lat < 0.0 ) {
				lat *= -1.0;
				ns = "S";
			} else
				ns = "N";
			double lon = pp.loc.getLongitude();
			String ew;
			if( lon < 0.0 ) {
				lon *= -1.0;
				ew = "W";
			} else
				ew = "E";

			// degrees and decimal minutes
			int latDeg = (int)lat;
			int lonDeg = (int)lon;
			// Degrees and decimal minutes: 47.5 gives 47 degrees and 30.0 minutes.
			double latMin = (lat - latDeg) * 60.0;
			double lonMin = (lon - lonDeg) * 60.0;

			// Speed is converted from m/s to knots, so 10 m/s is written as 19.4. Fields are
			// separated by commas, and each line ends in CRLF.
			String nmea = String.format("%06d.000,%02d%07.4f,%s,%03d%07.4f,%s,2,,%.1f,%.1f,M,,M,,%.1f,%.1f,%s\r\n",
					dsec,
					latDeg, latMin, ns,
					lonDeg, lonMin, ew,
					(double)pp.loc.getAccuracy(), pp.loc.getAltitude(),
					pp.loc.getSpeed() * 1.94384449244, (double)pp.loc.getBearing(),
					sdf.format(cal.getTime()));

        	try {
				trackerWriter.write(nmea);
				trackerWriter.flush();
				i++;
			} catch (IOException e) {
				trackerWriter.close();
				throw e;
			}
        	// Writing the file fills the first half of the progress bar, 0 to 50.
        	pd.setProgress(Math.round(50.0f*i/n));
        }
        trackerWriter.close();
	}
	private void uploadTrack() {
		// upload track file to skytracker account
		String response = null;
		FileInputStream fis = null;
		DataOutputStream dos = null;
		InputStream is = null;
		HttpURLConnection hc = null;
		try {
			setProgressMessage( msgUploading );
			fis = new FileInputStream(trackerFile);
			hc = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(BaseActivity.getEldaTiaFullUrl("/ss/skytracker/upload.cgi")).openConnection());
			hc.setDoInput(true);
			hc.setDoOutput(true);
			hc.setUseCaches(false);
			hc.setRequestMethod("POST");
			hc.setRequestProperty("Connection", "Keep-Alive");
			if( AuthFetcher.hasCookie() ) {
				AuthFetcher auth = new AuthFetcher(null, false);
				hc.setRequestProperty("Cookie", auth.getCookie());
			}
			// The boundary must not occur inside the uploaded file, or the server would split the
			// part early.
			String boundary = "SkyTrackerAndroidBoundary9PS";
			hc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			dos = new DataOutputStream(hc.getOutputStream());
			dos.writeBytes("--" + boundary + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"filename\";" +
					"filename=\"" + trackerFile.getName() + "\"\r\n");
			dos.writeBytes("\r\n");

			byte[] buffer = new byte[1024];
			int nread = 0;
			long ncount = 0;
			long fsize = trackerFile.length();
			while( (nread = fis.read(buffer)) > 0 ) {
				dos.write(buffer, 0, nread);
				// Sending the file fills the second half, 50 to 100, in proportion to the bytes
				// sent.
				pd.setProgress(Math.round(50.0f*(ncount += nread)/fsize) + 50);
			}
			setProgressMessage( msgFinalization );

			dos.writeBytes("\r\n");
			dos.writeBytes("--" + boundary + "--\r\n");

			dos.flush();

			is = hc.getInputStream();
			StringBuffer sb = new StringBuffer();
			int c;
			while( (c = is.read()) != -1 )
				sb.append((char)c);
			response = sb.toString();
			File responseFile = new File(app.paths.exportdir, trackerName + ".response");
			// Only a response containing "*UPLD*" counts as accepted. Then both local files are
			// deleted. Otherwise the response is kept next to the track file.
			if( !response.contains("*UPLD*") ) {
				// check for "*UPLD*" in response, to determine if files were accepted by server
        		FileWriter tfw = new FileWriter(responseFile);
        		try {
        			tfw.write(response);
        			tfw.flush();
        		} finally {
        			tfw.close();
        		}
    			Log.w("Response", response);
			} else {
				uploadsuccess = true;
        		trackerFile.delete();
        		responseFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if ( fis != null )
			{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if ( dos != null )
			{
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if ( is != null )
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
};
