/*
 * Reads traffic-advisory packets from a Bluetooth serial device on a background thread and draws
 * up to three nearby aircraft as coloured arcs around the current map position. setDevice accepts
 * the device once and calls connect, which starts run as a long background task. run frames the
 * byte stream on '$' and hands each frame to process, which checks it and copies its fields into
 * the per-aircraft arrays under the object lock. draw reads those arrays under the same lock on
 * every frame, and drawLabel reports the link status and retries the connection when data goes
 * stale. shutdown sets ended and closes the socket so the blocked read returns.
 */
package com.eldatia.core.layers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.BluetoothManager;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.ImageViewer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class XRXTraffic extends MapPaneDisplayLayer implements Runnable {
	
	private final static boolean debug = false;

	public final static String XRXNAME = "XRX BLUE";
	private final static String UUID = "00001101-0000-1000-8000-00805F9B34FB";

	private static int enckey = 118;
	private static int NUMAC = 3;
	
	private boolean connecting = false;
	private boolean connected = false;
	private BluetoothDevice xrxDevice = null;
	private BaseActivity ba = null;
	private BluetoothSocket bts = null;
	private long lastXRXConnect;
	private long lastXRXUpdate;
	private boolean ended = false;
	private Thread t;
	private int pressureAltitude;
	/**
	 * Per-aircraft slots indexed 0 to NUMAC-1, written by process and read by draw, both holding
	 * the object lock; a bearing of 0 marks a slot as empty.
	 */
	private double acRangeA[] = new double[NUMAC];
	private int acRelativeA[] = new int[NUMAC];
	private int acBearingA[] = new int[NUMAC];
	private boolean acAboveA[] = new boolean[NUMAC];
	private boolean acClimbingA[] = new boolean[NUMAC];
	private boolean acDescendingA[] = new boolean[NUMAC];
	private String squawk = "";
	private int acAltitude[] = new int[NUMAC];
	/**
	 * True once Bluetooth was on at construction or draw has re-run BluetoothManager, so discovery
	 * is retried at most once after Bluetooth is switched on.
	 */
	private boolean hasBeenEnabled = false;
	
	private Paint textPaint;
	private Paint trafPaint;
	
	private int decode(int op) {
		if (op == 0) {
			// zero is passed through unchanged
			return 0;
		} else if (op == enckey) {
			// the key itself is passed through unchanged
			return enckey;
		} else {
			// flip bits with the key
			return (op ^ enckey);
		}
	}
	
	public XRXTraffic(BaseActivity _ba, ImageViewer _iv, double _ld) {
		super(_iv, _ld);
		ba = _ba;
		
		textPaint = new Paint();
		if (EldaTiaActivity.isLargeScreen())
			textPaint.setTextSize(S(20));
		else
			textPaint.setTextSize(S(16));
		textPaint.setColor(0xa0b01010);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setAntiAlias(true);
		
		trafPaint = new Paint();
		trafPaint.setStyle(Paint.Style.STROKE);
		trafPaint.setColor(0xffff0000);
		trafPaint.setStrokeWidth(S(34));
		trafPaint.setAntiAlias(true);
		
		BluetoothManager.setXRX(this);
		BluetoothManager.run(ba, this.getClass());
		hasBeenEnabled = BluetoothManager.bluetoothEnabled();
	}
	
	/**
	 * Only the first device is kept; later calls are ignored while xrxDevice is set.
	 */
	public void setDevice(BluetoothDevice dev) {
		if (xrxDevice == null) {
			xrxDevice = dev;
			connect();
		}
	}
	
	/**
	 * A valid frame is exactly 23 values: buf[0] is '$', 1 to 21 are payload and 22 is the
	 * checksum.
	 */
	private void process(int buf[], int cnt) {
		
		if (cnt != 23)
			return;
		// The checksum is the low byte of the sum of decode over indexes 1 to 21; for example a
		// sum of 300 gives 300 & 0xff = 44, which must equal buf[22] or the frame is dropped.
		int csum = 0;
		for (int i = 1; i < 22; i++)
			csum += decode(buf[i]);
		csum = csum & 0xff;
		if (csum != buf[22]) {
			return;
		}			

		synchronized(this) {
			pressureAltitude = buf[1] * 100;
			squawk = String.format("%d%d%d%d", buf[16], buf[17], buf[18], buf[19]);
			// Each aircraft uses four bytes from 2 + 4i: range in tenths of a mile, altitude and
			// relative altitude in hundreds (255 meaning unknown, stored as 0), and bearing in
			// tens of degrees; aircraft 1 uses bytes 6 to 9, so a byte 6 of 25 gives 2.5.
			for (int i = 0; i < 3; i++) {
				acRangeA[i] = (double) buf[2 + (i * 4)] / 10.0;
				acAltitude[i] = buf[3 + (i * 4)] * 100;
				if (buf[4 + (i * 4)] == 255)
					acRelativeA[i] = 0;
				else
					acRelativeA[i] = buf[4 + (i * 4)] * 100;
				acBearingA[i] = buf[5 + (i * 4)] * 10;
				// Byte 14 bit i flags above, byte 15 bits 2i and 2i+1 flag climbing and
				// descending; aircraft 2 uses bits 4 and 5.
				acAboveA[i] = (buf[14] & (1 << i)) != 0;
				acClimbingA[i] = (buf[15] & (1 << (i * 2))) != 0;
				acDescendingA[i] = (buf[15] & (1 << ((i * 2) + 1))) != 0;
			}
			// Read by drawLabel, which treats data older than 4 seconds as unavailable.
			lastXRXUpdate = System.currentTimeMillis();
		}
		return;
	}
	
	@Override
	public void run() {
		// r is the write index into buf; -1 means waiting for a '$', and -2 means a read failed
		// and the loop must stop.
		int r = -1;
		int buf[] = new int[50];
		
		try {
			UUID uuid = java.util.UUID.fromString(UUID);
			Method m = xrxDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { java.util.UUID.class });
			if (m != null)
				bts = (BluetoothSocket) m.invoke(xrxDevice, (Object) uuid);
			else
				bts = xrxDevice.createRfcommSocketToServiceRecord(uuid);
			bts.connect();
		} catch (Exception e) {
			try {
				if (bts != null)
					bts.close();
			} catch (Exception e2) { }
			bts = null;
		}
		InputStream is = null;
		try {
			if (bts != null)
				is = bts.getInputStream();
		} catch (Exception e) { }
		// On any setup failure connected stays false and connecting is cleared at the end, so a
		// later connect can start a new thread.
		if ((bts == null) || (is == null)) {
			try {
				if (bts != null) {
					bts.close();
					bts = null;
				}
			} catch (IOException e) { }
		} else {
			connected = true;
			connecting = false;
			while ((!ended) && (r != -2)) {
				try {
					int c = is.read();
					if (c < 0)
						break;
					// A '$' closes the frame collected so far, passing its length r, and starts
					// the next frame at index 0.
					if (c == '$') {
						if (r > -1)
							process(buf, r);
						r = 0;
					}
					if (r > -1) {
						// Only payload indexes 1 to 21 are decoded; the '$', the checksum and
						// anything past it are stored raw.
						if ((r > 0) && (r < 22))
							buf[r] = decode(c);
						else
							buf[r] = c;
						// After index 49 is filled, collection stops until the next '$'; such an
						// over-long frame would fail process's length check anyway.
						if (r < 49)
							r++;
						else
							r = -1; // buffer full, wait for the next packet start
					}
				} catch (Exception e) {
					r = -2;
				}
			}
			try {
				is.close();
				bts.close();
			} catch (IOException e) { }
			bts = null;
			connected = false;
		}
		connecting = false;
	}
	
	/**
	 * Skips the attempt while a thread is running or connected, and throttles attempts to one per
	 * second.
	 */
	private void connect() {
		if (connecting)
			return;
		if (connected)
			return;
		if (System.currentTimeMillis() - lastXRXConnect  < 1000)
			return;
		lastXRXConnect = System.currentTimeMillis();
		connecting = true;
		if (xrxDevice == null) {
			connecting = false;
		} else { 
			t = BaseActivity.backgroundTaskLong(new Thread(this));
		}
	}
	
	/**
	 * Closing the socket makes the blocked read in run fail, so the loop exits even when no bytes
	 * arrive.
	 */
	public void shutdown() {
		ended = true;
		BluetoothSocket s = bts;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) { }
		}
		if (t != null)
			t.interrupt();
	}
	
	/**
	 * Messages are chosen in order of priority: no Bluetooth, Bluetooth off, connecting, no
	 * position, fresh data, then stale.
	 */
	protected void drawLabel(Canvas cs, double pixelDensity, boolean inside) {
		String msg;
		if (!BluetoothManager.bluetoothAvailable())
			msg = "No BT/Traf Inop";
		else if (!BluetoothManager.bluetoothEnabled())
			msg = "BT Off/Traf Inop";
		else if (connecting)
			msg = "Trying/Traf Inop";
		else if (!inside)
			msg = "No GPS/Traf Inop";
		else if ((System.currentTimeMillis() - lastXRXUpdate) < 4000)
			msg = "Traffic detected";
		else {
			acBearingA[0] = acBearingA[1] = acBearingA[2] = 0; // just make it so we don't indicate any
			// Reconnects only after the reader thread has finished; connect's one-second throttle
			// limits how often this fires from repeated draws.
			if (t != null && !t.isAlive())
				connect();
			msg = "Traffic Unavailable";
		}
		iv.msgBox.setXrx(msg);
	}
	
	@Override
	public void draw(Canvas cs, double ld) {
		BaseGeoPoint currPos = iv.getMarkerCurrent();
		if (currPos != null) {
			float drot = iv.getMapRotation().degrees;
			PointF currPt = iv.locToXY(currPos.lat, currPos.lon);
			// Covers Bluetooth being switched on after construction, when no device was found at
			// first.
			if ((xrxDevice == null) && (!hasBeenEnabled) && (BluetoothManager.bluetoothEnabled())) {
				BluetoothManager.run(ba, this.getClass());
				hasBeenEnabled = true;
			}
			synchronized(this) {
				for (int i = 0; i < NUMAC; i++) {
					
					if (acBearingA[i] == 0)
						continue;
					
					String tri = " ";
					if (acClimbingA[i])
						tri = "\u21a5";
					else if (acDescendingA[i])
						tri = "\u21a7";
					// A zero relative altitude gets no sign, so an unknown or level contact shows
					// a blank in front of its digits.
					int type;
					if (acRelativeA[i] == 0)
						type =  ' ';
					else if (acAboveA[i])
						type = '+';
					else
						type = '-';

					String line1 = String.format("%1.1fnm", acRangeA[i]);
					// For example a contact 1200 ft above and climbing reads "+12↥".
					String line2 = String.format("%c%02d%s", (char) type, acRelativeA[i] / 100, tri);
					// 30 scaled pixels per nautical mile, so 2.5 nm gives S(75); labels use at
					// least S(60) so they stay readable close in.
					float rad = S((int) (acRangeA[i] * 30));
					float erad;
					if (rad < S(60))
						erad = S(60);
					else
						erad = rad;
					
					RectF rc = new RectF(currPt.x - rad, currPt.y - rad, currPt.x + rad, currPt.y + rad);
					RectF rce = new RectF(currPt.x - erad, currPt.y - erad, currPt.x + erad, currPt.y + erad);
					Path p = new Path();
					Path pe;
					// The 45 degree arc is centred on the bearing, corrected for map rotation and
					// declination. Arc angles start at east, bearings at north, hence the 90.
					p.addArc(rc, (acBearingA[i] + drot - iv.getDeclination() - 90) - 22.5f, 45);
					// When the label radius differs, the text follows a wider 90-degree arc so the
					// two lines fit outside the 45-degree traffic arc.
					if (erad != rad) {
						pe = new Path();
						pe.addArc(rce, (((acBearingA[i] + drot) - iv.getDeclination() - 90) - 45), 90);
					} else
						pe = p;

					int col;
					// Blue beyond 2 nm, orange beyond 1 nm, red within 1 nm.
					if (acRangeA[i] > 2.0)
						col = 0xff0000ff;
					else if (acRangeA[i] > 1.0)
						col = 0xffff7700;
					else
						col = 0xffff0000;

					// Keeps the colour but forces alpha to 0x70 so the map shows through the arc.
					trafPaint.setColor(col & 0x70ffffff);
					cs.drawPath(p, trafPaint);
	
					// The text is drawn twice, a coloured outline then a white fill, so it stands
					// out on any map background.
					textPaint.setColor(col);
					textPaint.setTextSize(S(16));
					textPaint.setTextAlign(Paint.Align.CENTER);
					textPaint.setStyle(Paint.Style.STROKE);
					textPaint.setStrokeWidth(S(2));
					cs.drawTextOnPath(line1, pe, 0, -S(2), textPaint);
					cs.drawTextOnPath(line2, pe, 0, S(12), textPaint);
					textPaint.setColor(0xffffffff);
					textPaint.setTextAlign(Paint.Align.CENTER);
					textPaint.setStyle(Paint.Style.FILL);
					cs.drawTextOnPath(line1, pe, 0, -S(2), textPaint);
					cs.drawTextOnPath(line2, pe, 0, S(12), textPaint);

					// Puts textPaint back to its constructor settings before the next slot or
					// caller.
					if (EldaTiaActivity.isLargeScreen())
						textPaint.setTextSize(S(20));
					else
						textPaint.setTextSize(S(16));
					textPaint.setTextAlign(Paint.Align.RIGHT);
					textPaint.setColor(0xa0b01010);

				}
			}
		}
		drawLabel(cs, ld, (currPos != null));
	}
}
