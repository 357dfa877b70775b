/*
 * Keeps a static, name-keyed registry of flight data sources and relays events from the single
 * active source to its own list of client listeners. The first listener register or unregister
 * call runs init, which binds the activity, loads the built-in source and any feature-flagged
 * sources, and activates "Internal". The manager attaches its one managerListener to a source, and
 * activate moves that subscription from the old source to the new one and posts a display refresh.
 * managerListener updates the accuracy and satellite stats and the GPS indicator, then passes each
 * event on to every client while holding the listeners lock. choose either activates a named
 * source or shows a picker dialog, and the choosing flag allows only one picker at a time.
 */
package com.eldatia.core.flightdata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.DataStats;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.NetworkState;
import com.eldatia.core.flightdata.FlightDataSource.FlightData;
import com.eldatia.core.flightdata.FlightDataSource.FlightDataListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class FlightDataManager {

	
	/* static state */
	static private BaseActivity baseActivity;
	static private DataStats dataStats;
	static private boolean initialized = false;
	static private LinkedHashMap<String, FlightDataSource> sources = new LinkedHashMap<String, FlightDataSource>();
	static private LinkedList<FlightDataListener> listeners = new LinkedList<FlightDataListener>();
	static private FlightDataSource active;
	
	//Data sources
	static private BuiltinFlightDataSource internal;
	static private XPlaneFlightDataSource xPlane;
	static private AvionicaFlightDataSource avionica;
	static private BluetoothGPSDataSource btgps;
	
	
	
	/**
	 * setActivity runs on every call so that a new activity is picked up, but sources are loaded
	 * and "Internal" is activated only once because of the initialized flag.
	 */
	private static void init(BaseActivity baseActivity) {
		setActivity(baseActivity);
		if(!initialized) {
			initialized = true;
			
			//init default data sources
			loadInternal(baseActivity);
			
			if(EldaTiaActivity.supportXplane)
				loadXPlane(baseActivity);
			
			if(EldaTiaActivity.supportAvionica)
				loadAvionica(baseActivity);
			
			if(EldaTiaActivity.supportBTGPS)
				loadBTGPS(baseActivity);

			//default to internal
			activate(sources.get("Internal"));
		}
	}
	
	/**
	 * Each loader runs once: the static field blocks a second instance, and the source is stored
	 * in sources under its own name.
	 */
	public static void loadInternal(BaseActivity baseActivity) {
		if(internal==null) {
			internal=new BuiltinFlightDataSource(baseActivity);
			sources.put(internal.name, internal);
		}
	}
	
	public static void loadXPlane(BaseActivity baseActivity) {
		if(xPlane==null) {
			xPlane=new XPlaneFlightDataSource(baseActivity);
			sources.put(xPlane.name, xPlane);
			String ip = NetworkState.getLocalIpAddress();
			// Shows the toast for 10000 ms with the local address, or says that no address was
			// found when getLocalIpAddress returns null.
			baseActivity.toast("X-Plane Support Enabled"+((ip!=null)?(": IP address is "+ip+" port 49000"):" but no IP address"),10000L);
		}
	}

	public static void loadAvionica(BaseActivity baseActivity) {
		if(avionica==null) {
			avionica=new AvionicaFlightDataSource(baseActivity);
			sources.put(avionica.name, avionica);
		}
	}

	
	public static void loadBTGPS(BaseActivity baseActivity) {
		if(btgps==null) {
			btgps=new BluetoothGPSDataSource(baseActivity);
			sources.put(btgps.name, btgps);
		}
	}

	
	/**
	 * Ignores null and any name already present, so the first source registered under a name keeps
	 * it; the new source is given the current activity if there is one.
	 */
	static public synchronized void registerDataSource(FlightDataSource source) {
		if(source!=null && !sources.containsKey(source.name)) {
			sources.put(source.name, source);
			BaseActivity baseActivity = FlightDataManager.baseActivity;
			if(baseActivity!=null) {
				source.setActivity(baseActivity);
			}
		}
	}

	/**
	 * If the removed source was active, this falls back to "Internal"; if "Internal" is not
	 * loaded, activate(null) returns false and active still points at the removed source.
	 */
	static public synchronized void unregisterDataSource(String name) {
		FlightDataSource source = sources.get(name);
		if(source != null) {
			sources.remove(name);
			if(isActive(source)) {
				//active source removed, fall back to internal
				activate(sources.get("Internal"));
			}
		}
	}

	

	
	/**
	 * The client is told right away that data is available, and duplicates are ignored. Only the
	 * first client subscribes managerListener to the active source; later clients just join the
	 * list.
	 */
	static public void registerDataListener(BaseActivity activity, FlightDataListener listener) {
		init(activity);
		synchronized(listeners) {
			if (!listeners.contains(listener)) {
				listener.onFlightDataAvailable();
				listeners.add(listener);
				if(active!=null && listeners.size()==1)
					active.registerDataListener(managerListener);
			}
		}
	}
	
	/**
	 * Removing the last client unsubscribes managerListener from the active source, which lets
	 * that source stop monitoring if it has no other listeners.
	 */
	static public void unregisterDataListener(BaseActivity activity, FlightDataListener listener) {
		init(activity);
		synchronized(listeners) {
			if ( listeners.contains(listener) ) {
				listeners.remove(listener);
				listener.onFlightDataUnavailable();
				if(active!=null && listeners.size()==0)
					active.unregisterDataListener(managerListener);
			}
		}
	}
	
    /**
     * Posted after a source swap to clear the previous source's stats and refresh the source
     * display.
     */
    private static Runnable updateDisplay = new Runnable() {
    	public void run() {
    		if(dataStats!=null) dataStats.resetDataStats();
    		baseActivity.gpsSourcesChanged();
    	}
    };
    
    
	private static FlightDataListener managerListener = new FlightDataListener() {
		@Override
		public void onFlightDataUnavailable() {
			if(dataStats!=null) dataStats.resetDataStats();
			if (baseActivity != null) {
				baseActivity.indicateGPSreceiving(null);
			}
			synchronized(listeners) {
				for (FlightDataListener listener : listeners)
					listener.onFlightDataUnavailable();
			}
		}
		
		@Override
		public void onFlightDataAvailable() {
			if(dataStats!=null) dataStats.resetDataStats();
			if (baseActivity != null) {
				baseActivity.indicateGPSreceiving(null);
			}
			synchronized(listeners) {
				for (FlightDataListener listener : listeners)
					listener.onFlightDataAvailable();
			}
		}
		
		@Override
		public void onFlightDataChanged(FlightData fdo) {
			if(dataStats!=null) {
				// Accuracy is flagged when unknown (<=0) or above 75: 12.3 shows "12.3m"
				// unflagged, and 80 shows "80.0m" flagged. Locked satellites are flagged below 4;
				// visible satellites are flagged below 4 or when fewer than the locked count.
				dataStats.addDataStat(null,"Accuracy",(fdo.accuracy>0)?String.format("%.1fm", fdo.accuracy):"unknown", true, (fdo.accuracy<=0 || fdo.accuracy > 75));
				dataStats.addDataStat(null,"Sats Locked",(fdo.satsLocked>0)?String.format("%d", fdo.satsLocked):"unknown", true, (fdo.satsLocked < 4));
				dataStats.addDataStat(null,"Sats Visible",(fdo.satsVisible>0)?String.format("%d", fdo.satsVisible):"unknown", true, (fdo.satsVisible < 4 || (fdo.satsVisible < fdo.satsLocked)));
			}
			if (baseActivity != null) {
				baseActivity.indicateGPSreceiving(dataStats);
			}
			synchronized(listeners) {
				for (FlightDataListener listener : listeners)
					listener.onFlightDataChanged(fdo);
			}
		}
	};
	
	static public boolean activate(String name) {
		return activate(sources.get(name));
	}
	
	/**
	 * Swaps only for a non-null source that differs from the current one, so activate(null) or
	 * reactivating the current source returns false and changes nothing. On a swap,
	 * managerListener moves from the old source to the new one.
	 */
	static public boolean activate(FlightDataSource source) {
		boolean didSwap;
		if(source!=null && active!=source)
			didSwap=true;
		else
			didSwap=false;
		
		if(didSwap) {
			if(active!=null)
				active.unregisterDataListener(managerListener);
			active=source;
			active.registerDataListener(managerListener);
			if(baseActivity!=null)
				baseActivity.post(updateDisplay);
		}
		
		return didSwap;
	}
	
	static public boolean isActive(FlightDataSource source) {
		return (active==source);
	}
	
	
	static public void setActivity(BaseActivity baseActivity) {
		// Whenever the activity changes, a new DataStats (5) replaces the old stats and the
		// activity is pushed to every loaded source; passing null clears dataStats.
		if(FlightDataManager.baseActivity == null || FlightDataManager.baseActivity!=baseActivity) {
			FlightDataManager.baseActivity=baseActivity;
			dataStats=(baseActivity==null)?null:new DataStats(baseActivity,5);
			for(FlightDataSource source : sources.values()) {
				source.setActivity(baseActivity);
			}
		}
	}
	

	/* choose which GPS source to receive data from */
	
	static AtomicBoolean choosing = new AtomicBoolean(false);
	public static void choose() {
		choose(null);
	}

	/**
	 * If the choice is null and exactly one source is available, that source is used. If activate
	 * returns false (null, an unknown name, or the source that is already active), a picker
	 * listing the available sources is posted. For example, with two sources and a null choice,
	 * the dialog appears.
	 */
	public static void choose(String choice) {

		// Only one picker runs at a time. The flag is cleared on direct activation, on a dialog
		// pick, on cancel, or when no dialog can be shown.
		if (!choosing.compareAndSet(false, true)) {
			 // Someone else has ownership. Do not continue
			return;
		}
		final String[] choiceArray = getDataSourceNames();
		if(choice==null && choiceArray.length==1) choice=choiceArray[0];
		if(!activate(choice)) {
			if(baseActivity!=null) {
	       // The dialog is built inside a posted Runnable so that it is created on the activity's
	       // UI thread.
	       baseActivity.post(new Runnable() {
	            public void run() {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
	        		builder.setTitle("Pick a GPS Source");
	        		builder.setItems(choiceArray, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								activate(choiceArray[which]);
								dialog.dismiss();
								choosing.set(false);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							choosing.set(false);
						}
					});
					try {
			            builder.show();
					} catch(WindowManager.BadTokenException e) {
						baseActivity.toast("Cannot select a GPS source: "+e.getMessage());
						e.printStackTrace();
						choosing.set(false);
					}
	            }
	        });
			} else choosing.set(false);
		} else choosing.set(false);
			
	}
	
	
	/**
	 * Returns only sources whose isDeviceAvailable is true, in the order they were inserted into
	 * the LinkedHashMap.
	 */
	public static String[] getDataSourceNames() {
		ArrayList<String> available = new ArrayList<String>();
		for(String name : sources.keySet()) {
			if(sources.get(name).isDeviceAvailable)
				available.add(name);
		}
		return available.toArray(new String[available.size()]);
	}
	
	public static String getActive() {
		return (active==null)?null:active.name;
	}

	public static boolean isActiveInternal() {
		String gps = getActive();
		// The name is compared case-insensitively, and a null active source counts as not
		// internal.
		if(gps!=null && gps.equalsIgnoreCase("Internal")) return true;
		return false;
	}

}
