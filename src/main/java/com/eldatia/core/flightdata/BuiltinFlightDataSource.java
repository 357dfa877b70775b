/*
 * Feeds the device's GPS fixes into the flight data pipeline as a FlightDataSource.
 * startMonitoring registers this object for GPS location and status callbacks, plus an NMEA
 * listener chosen by API level, and stopMonitoring removes them. GGA sentences leave a pending
 * altitude that onLocationChanged uses once, unless the barometric altimeter is valid. Satellite
 * counts from status callbacks are copied into each update and cleared by a delayed reset.
 * onLocationChanged fills the one shared FlightData object, runs the calc helpers on it and then
 * publishes it.
 */
package com.eldatia.core.flightdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;

import com.eldatia.core.BaroAltimeter;
import com.eldatia.core.BaseActivity;

import java.util.Iterator;

public class BuiltinFlightDataSource extends FlightDataSource implements LocationListener,
		GpsStatus.Listener {
	public static final String NAME="Internal";
	
	private class OldNmeaListener implements GpsStatus.NmeaListener {
		
		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			processNmeaMessage(timestamp,nmea);
		}

	}
	
	private class NewNmeaListener implements OnNmeaMessageListener {

		@Override
		public void onNmeaMessage(String nmea, long timestamp) {
			processNmeaMessage(timestamp,nmea);
		}

	}
	
	private OldNmeaListener oldNmeaListener;
	private NewNmeaListener newNmeaListener;
	private FlightData gpsfd=new FlightData();
	private LocationManager lm=null;
	
	private boolean nmeaAltFound=false;
	private double nmeaAlt=0;
	
	private int satsLocked=0;
	private int satsVisible=0;
	
	public BuiltinFlightDataSource(BaseActivity b) {
		super(NAME, b);
		
		updateLocationManager();
		// Only the listener matching this API check is created, so the other field stays null;
		// startMonitoring and stopMonitoring repeat the same check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			oldNmeaListener=new OldNmeaListener();
		} else {
			newNmeaListener=new NewNmeaListener();
		}
	}

	// Picks the altitude out of a GGA sentence with a fix, for use by the next location update
	private void processNmeaMessage(long timestamp, String nmea) {
		String f[]=nmea.split(",");
		// A GGA sentence needs at least ten fields for f[9] to exist. An empty latitude in field 2
		// means there is no fix, so its altitude is ignored. On a parse error the trace is printed
		// and the previous altitude is kept.
		if (f[0].equals("$GPGGA") && f.length>9) {
			try {
				if (f[2].length()>0) {
					if (f[9].length()>0) {
						nmeaAlt=Double.valueOf(Double.parseDouble(f[9]));
						nmeaAltFound=true;
					}
				}
			} catch (Exception E) {
				E.printStackTrace();
			}
		}		
	}
	private void updateLocationManager() {
		if (baseActivity!=null)
			isDeviceAvailable=(lm=(LocationManager)baseActivity.getSystemService(Context.LOCATION_SERVICE))!=null;
	}
	@Override
	public void onLocationChanged(Location loc) {
		gpsfd.LOC=loc;
		if (loc!=null) {
			if (loc.hasBearing()) {
				gpsfd.setDblFieldViaFilter(FlightDataSource.FlightData.Fields.COURSE, (double)loc.getBearing());
			} else {
				gpsfd.trueCRS=null;
			}
			// Altitude is chosen in this order: barometer, then pending NMEA altitude, then the
			// fix's own altitude, else null. The chosen value is also written back into loc so
			// consumers of LOC see the same altitude.
			gpsfd.baroALT=BaroAltimeter.isValid();
			if (gpsfd.baroALT) {
				gpsfd.ALT=BaroAltimeter.getAltitude();
				loc.setAltitude(BaroAltimeter.getAltitude());
			} else if (nmeaAltFound) {
				gpsfd.ALT=nmeaAlt;
				// Clearing the flag consumes the NMEA altitude, so a stale value is used for at
				// most one fix.
				nmeaAltFound=false;
				loc.setAltitude(nmeaAlt);
			} else if (loc.hasAltitude()) {
				gpsfd.ALT=(double) loc.getAltitude();
			} else {
				gpsfd.ALT=null;
			}
			if (loc.hasSpeed()) {
				gpsfd.GS=(double) loc.getSpeed();
			} else {
				gpsfd.GS=null;
			}
			gpsfd.accuracy=loc.getAccuracy();
			gpsfd.satsLocked=satsLocked;
			gpsfd.satsVisible=satsVisible;
			calcMagCrs(gpsfd);
			calcVSI(gpsfd);
			calcROT(gpsfd);
			flightDataChanged(gpsfd);
		} else {
			flightDataUnavailable();
		}

	}

	private Runnable resetSats = new Runnable() {
		
		@Override
		public void run() {
			satsLocked=0;
			satsVisible=0;
		}
	};
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Other statuses leave the current data untouched.
		if (status==LocationProvider.OUT_OF_SERVICE 
				|| status==LocationProvider.TEMPORARILY_UNAVAILABLE) {
			flightDataUnavailable();
		}
	}

	@Override
	protected void startMonitoring() {
		super.startMonitoring();
		updateLocationManager();
		if (lm!=null) {
			try {
				// Zero minimum time and distance ask for every fix. Each registration has its own
				// try so that one failure does not block the rest.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			} catch (Exception E) {
				baseActivity.toast("No Location Service (GPS) available!");
			}
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					lm.addNmeaListener(oldNmeaListener);
				} else {
					lm.addNmeaListener(newNmeaListener, null);
				}
			} catch (Exception E) {
				baseActivity.toast("Extended NMEA not available!");
			}
			try {
				lm.addGpsStatusListener(this);
			} catch (Exception E) {
				baseActivity.toast("Extended GPS status not available!");				
			}
		}
	}

	@Override
	protected void stopMonitoring() {
		super.stopMonitoring();
		if (lm!=null) {
			lm.removeUpdates(this);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				lm.removeNmeaListener(oldNmeaListener);
			} else {
				lm.removeNmeaListener(newNmeaListener);
			}
			try {
				lm.removeGpsStatusListener(this);
			} catch (Exception E) {
				// Unsupported from target API 31 on, as the add in startMonitoring.
			}
		}
	}
	@Override
	public void setActivity(BaseActivity b) {
		super.setActivity(b);
		// The LocationManager is fetched again from the new activity.
		updateLocationManager();
	}
	

	@SuppressLint("MissingPermission")
	@Override
	public void onGpsStatusChanged(int event) {
		try {
			GpsStatus status=null;
			if (lm!=null) status=lm.getGpsStatus(null);
			if (status!=null) {
				// Any pending reset is cancelled before recounting, so an old timeout cannot clear
				// fresh counts. For example, 8 satellites with 5 used in the fix give satsLocked 5
				// and satsVisible 8.
				baseActivity.removeCallbacks(resetSats);
				Iterable<GpsSatellite> sats=status.getSatellites();
				Iterator<GpsSatellite> satI=sats.iterator();
				resetSats.run();
					
				while (satI.hasNext()) {
					GpsSatellite sat=satI.next();
					if (sat.usedInFix()) satsLocked++;
					satsVisible++;
				}
				// Counts go back to zero if no status update arrives within 5 seconds
				baseActivity.postDelayed(resetSats, 5000);
			}
		} catch (Exception E) {
			
		}
		
	}

}
