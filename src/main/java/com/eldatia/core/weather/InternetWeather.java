/*
 * Supplies a network radar weather source: a tiled radar layer whose tiles are fetched through
 * AuthFetcher, whose timestamp comes from a per-snapshot update file on the server, and which can
 * animate older snapshots. setupMapLayer creates an InternetRadarLayer and hands its tile fetcher
 * to the map charts. updateMaps reads the cached timestamp file and resets the layer when the time
 * changed. A low-priority looper thread steps back through snapshots via setNexradNextSnapshot
 * whenever the layer reports it is ready. The layer lives in the shared weatherLayer field, which
 * tearDownNexrad clears after stopping the loop, and updates stay disabled while AuthFetcher has
 * no cookie.
 */
package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.eldatia.core.AuthFetcher;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseFetcher;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.FileCache;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.SingleMap;
import com.eldatia.core.layers.RadarLayer;
import com.eldatia.core.layers.TfrLayer;

import java.io.IOException;

public class InternetWeather extends Weather implements AuthFetcher.OnCookieChanged
{
    CheckBox radarCheckBox = null;
    CheckBox looperCheckBox = null;
    /** 3 seconds for the 0th frame. **/
    private static final int NEXRAD_LOOP_LATEST_FRAME_TIME = 3;
    /**
     * Seconds each older frame stays on screen while looping.
     */
    private static final int NEXRAD_LOOP_OLDER_FRAME_TIME = 1;
    public static final String NEXRAD_REGION = "CONUS";
	
    public static String getUrlRadarTimestamp() {
    	return getUrlRadarTimestamp(NEXRAD_REGION, 0);
	}
	/**
	 * Builds the timestamp-file URL for one region and snapshot; for example, "CONUS" and snapshot
	 * 2 give "/ss/maps/radar/CONUS/2/radar_update.txt", passed through getEldaTiaFullUrl.
	 */
	public static String getUrlRadarTimestamp(String mapName, int snapshot) {
		return BaseActivity.getEldaTiaFullUrl(String.format("/ss/maps/radar/%s/%d/radar_update.txt", mapName, snapshot));
	}
    
	public InternetWeather(BaseActivity baseActivity, Runnable updateInfo, Database db) {
		super(baseActivity, updateInfo, db);
		weatherLayerResource = R.id.internetlayers_container;
		supportsAirSigmets = true;
		// Registered so that onCookieChanged can wake updates when the login state changes.
		AuthFetcher.addCookieWatcher(this);
	}
	
	/** Keeping a copy around, for later layering activity. */
	private Map radarMap;
	
	@Override
	public void setRadarMap(Map map) {
		super.setRadarMap(map);
		// Kept so a layer created later in setupMapLayer can be given the map; an existing layer
		// is updated right away.
		this.radarMap = map;
		if(weatherLayer!=null)
			((RadarLayer)weatherLayer).setMap(this.radarMap);
	}
	
	/**
	 * Disables updates while not logged in, otherwise adjusts them as usual.
	 * @param force
	 */
	@Override
	protected void adjustUpdates(boolean force)
	{
		if (!AuthFetcher.hasCookie()) {
			disableUpdates();
		} else {
			super.adjustUpdates(force);
		}
	}

	@Override
	public void updateMaps() throws IOException
	{
		if (weatherLayer == null)
			return;

		InternetRadarLayer radarLayer = (InternetRadarLayer) weatherLayer;

		// Each snapshot has its own timestamp file, so the URL follows the layer's current
		// snapshot.
		final String serverCacheReqName = getUrlRadarTimestamp(NEXRAD_REGION, radarLayer.getSnapshot());;
		FileCache.CacheFileStream s = BaseActivity.fileCache.getCacheBackedHttpUrlStream(serverCacheReqName, true, baseActivity, false);
		if (s != null) {
			synchronized (s.file) {
				try {
					// The cache entry's last-modified time serves as the radar timestamp.
					long ts = BaseActivity.fileCache.getLastModified(serverCacheReqName);
					//Update the timestamp if we have updated.
					if(radarLayer.timeStamp != ts) {
						// Only a raw stream resets the radar with the new time; otherwise just the
						// stored timestamp is replaced.
						if (s.raw) {
							radarLayer.resetRadar(ts);
						} else {
							radarLayer.timeStamp = ts;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// Closed in finally so the stream is released even when reading the
						// timestamp throws.
						s.close();
					} catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			// With no stream, the radar is reset without a timestamp.
			radarLayer.resetRadar();
		}
	}
	
	@Override
	protected void adjustUpdates()
    {
        // Whether radar is shown is passed on as the force flag.
        adjustUpdates(getShowRadar());
    }
    
    /**
     * Polls the layer every 500 ms and advances a frame when it is ready; once exit is set it
     * leaves the loop and forces snapshot 0 back on.
     */
    private class NexradLooperThread extends Thread {
    	public volatile boolean exit = false;
    	private InternetRadarLayer radar;
    	public NexradLooperThread(InternetRadarLayer radar) {
    		super("NEXRAD Looper Thread");
    		setPriority(Thread.MIN_PRIORITY);
    		this.radar = radar;
    	}
    	@Override
    	public void run() {
            while (!exit) {
            	if (radar.readyForNextSnapshot()) {
            		InternetWeather.this.setNexradNextSnapshot();
            	}
            	try {
            		sleep(500);
            	} catch (InterruptedException e) {
            	}
            }
            //Go back to latest snapshot:
            InternetWeather.this.setNexradSnapshot(0, true);
    	}
    }
    
    private class InternetRadarLayer extends RadarLayer {
    	long timeStamp;
    	private NexradLooperThread looper;
    	final int minPerSnapshot;
    	SingleMap.GetFetcher tileFetcher;
    	long tsAllTilesDrawn;
    	
    	public InternetRadarLayer(ImageViewer iv, double screenScale) {
    		super(iv, screenScale);
    		// Minutes covered by one snapshot, 30 on the alternate server and 15 otherwise;
    		// drawComplete uses it to judge staleness.
    		minPerSnapshot = BaseActivity.isServerAlternate(iv.app) ? 15 * 2 : 15;
    		
    		// Charts given this fetcher load their tiles through AuthFetcher rather than a plain
    		// fetcher.
    		tileFetcher = new SingleMap.GetFetcher() {
				@Override
				public BaseFetcher getNewFetcher(String url, boolean googleQuirks,
						String key) {
					return new AuthFetcher(InternetWeather.this.baseActivity, url, true, key);
				}
    		};
    	}
    	
    	@Override
    	protected void drawComplete(boolean done, Canvas viewportCanvas,
    			double scale, Rect viewport, int numTilesDrawn) {
    		
    		String stmtTemp;
	    	if (done) {
	 			int age2;
	 			long timeDelta = System.currentTimeMillis() - timeStamp;
	 				
 				if (timeStamp != 0) { 
  					// Age in whole minutes. With 15 minutes per snapshot and snapshot 1, the limit
  					// is 30, so an age of 31 deletes the cached timestamp file while online and
  					// the next updateMaps fetches it again.
  					age2 = (int) (timeDelta / (60 * 1000)) ;
	 	   			if (age2 > minPerSnapshot * (getSnapshot()+1)) {
	 	   				//Cached timestamp is stale, force a refetch.
	 	   				if(NetworkState.internet())
	 	   					BaseActivity.fileCache.deleteCache(getUrlRadarTimestamp(NEXRAD_REGION, getSnapshot()));
	 	   			}
 					
			  		stmtTemp = "age " + TfrLayer.getAgeString(age2);
  				} else {
  					stmtTemp = "age unknown";
  		  		}
	 			// Records only the first time a frame finished drawing; readyForNextSnapshot
	 			// measures its frame delay from this moment.
	 			if(tsAllTilesDrawn == 0)
	 				tsAllTilesDrawn = System.currentTimeMillis();
	 		} else {
	 			stmtTemp = "downloading ..";
	 			if (!NetworkState.internet())
	 				stmtTemp = "no connection";
	 		}
	 		
	 		// The notification shows only while tiles are still loading and the network is active.
	 		updateNotification(!done && NetworkState.active(),"internet");
	 		updateNexradInfo(stmtTemp);
	 	}
    	
    	@Override
    	public void resetRadar(long timeStamp) {
    		this.timeStamp = timeStamp;
    		super.resetRadar(timeStamp);
    	}
    	
    	@Override
    	public void setSnapshot(int offset) {
			super.setSnapshot(offset);
			
			// Cleared so the looper waits until the new frame has been fully drawn before moving
			// on.
			tsAllTilesDrawn = 0;
			
			try {
				// Fetches the timestamp file for the new snapshot.
				InternetWeather.this.updateMaps();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	public void startLoop() {
    		// At most one looper thread is started per layer.
    		if (looper == null) {
    			looper = BaseActivity.backgroundTaskLong(new NexradLooperThread(this));
    		}
    		updateNexradLabel(true);
    	}
    	
    	public void stopLoop() {
    		if (looper != null) {
    			// The thread notices the flag after its current 500 ms sleep and then returns to
    			// snapshot 0.
    			looper.exit = true;
    			looper = null;
    		}
    		updateNexradLabel(false);
    	}
    	public boolean isLooping() {
    		return looper != null;
    	}
    	public boolean readyForNextSnapshot() {
    		final int snapshot = getSnapshot();
    		// For example, snapshot 0 waits 3000 ms after drawing completes and any older snapshot
    		// waits 1000 ms.
    		final long delay = (snapshot == 0 ? NEXRAD_LOOP_LATEST_FRAME_TIME : NEXRAD_LOOP_OLDER_FRAME_TIME) * 1000;
    		// A negative snapshot always counts as ready.
    		return snapshot < 0 || (
    				//All tiles have been drawn for current frame and then some time has passed ..
    				tsAllTilesDrawn > 0 && System.currentTimeMillis() - tsAllTilesDrawn >= delay);
    	}
    }
    
    @Override
    public void setupMapLayer(final EldaTiaActivity dash, ImageViewer iv) {
    	if (getShowRadar()) {
    		// An existing InternetRadarLayer is reused, so the map and fetcher wiring happens only
    		// on creation.
    		if (weatherLayer == null || !(weatherLayer instanceof InternetRadarLayer)) {
    			InternetRadarLayer radarLayer = new InternetRadarLayer(iv, iv.getScreenScale());
    			radarLayer.setMap(radarMap);
    			weatherLayer = radarLayer;
    			
    			//It's here to be referenced for later when we lazily redraw maps that
    			//are displayed:
    			if (radarMap != null) {
	    			for (SingleMap singleMap : radarMap.charts) {
		    			singleMap.setGetNewFetcher(radarLayer.tileFetcher);
		    		}
    			}
    		}
    		updateFromCacheIfNeeded(true,false);
    		syncLoopRadar();
    	} else {
    		tearDownNexrad();
    	}
    }

	@Override
	public void deactivate() {
		super.deactivate();
		tearDownNexrad();
	}

	private void tearDownNexrad() {
		if (weatherLayer != null) {
    		((InternetRadarLayer) weatherLayer).stopLoop();
    		weatherLayer = null;
    	}
	}
	
	@Override
	public void syncLoopRadar() {
		super.syncLoopRadar();
		if (weatherLayer != null) {
			InternetRadarLayer radarLayer = (InternetRadarLayer) weatherLayer;
			if (getLoopRadar()) {
				radarLayer.startLoop();
			} else {
				radarLayer.stopLoop();
			}
		}
	}
	
    @Override
    public void setupLayerSelector(final EldaTiaActivity dash, final ImageViewer iv,
    		View currentMapLayout, View myLayout) {
    	super.setupLayerSelector(dash, iv, currentMapLayout, myLayout);
    	
    	looperCheckBox = (CheckBox) myLayout.findViewById(R.id.radar_loop);
    	looperCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
    			setLoopRadar(isChecked);
    		}
    	});
    	// Setting the state here fires the listener just attached, which calls setLoopRadar with
    	// the value it already holds.
    	looperCheckBox.setChecked(getLoopRadar());
    	looperCheckBox.setVisibility(getShowRadar() ? View.VISIBLE : View.GONE);
    	
    	radarCheckBox = (CheckBox) myLayout.findViewById(R.id.layer_radar);
    	// The listener is detached first so setting the initial state does not run setShowRadar
    	// and setupMapLayer.
    	radarCheckBox.setOnCheckedChangeListener(null);
    	radarCheckBox.setChecked(getShowRadar());
    	radarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged (CompoundButton arg0, boolean isChecked) {
        	    setShowRadar(isChecked);
        	    // Creates or tears down the layer to match the new setting.
        	    setupMapLayer(dash,iv);
		    	if (getShowRadar()) {
		    		baseActivity.toast("NEXRAD base reflectivity imagery requires network and is delayed");
		    		looperCheckBox.setVisibility(View.VISIBLE);
		    	} else {
		    		iv.msgBox.setNexrad(null);
		    		looperCheckBox.setVisibility(View.GONE);
		    	}
		    	iv.redrawNowAsync();
    		}
    	});
    	
    }
	
	public int getNexradSnapshot() {
		// Reports 0 when no layer exists.
		return weatherLayer != null ? ((InternetRadarLayer) weatherLayer).getSnapshot() : 0; 
	}
	public boolean setNexradSnapshot(int value, boolean force) {
		if (value >= 0 && weatherLayer != null) {
			InternetRadarLayer radarLayer = (InternetRadarLayer) weatherLayer;
			// Unless forced, the snapshot changes only when it differs and the current frame has
			// been shown long enough.
			if (force || (radarLayer.getSnapshot() != value && radarLayer.readyForNextSnapshot())) {
				radarLayer.setSnapshot(value);
				return true;
			}
		}
		return false;
	}
	
	public int setNexradNextSnapshot() {
		int current = getNexradSnapshot();
		if (current < 0) {
			return current;
		}
		//Step back one frame, wrapping around over 10 frames:
		int newVal = (current + 9) % 10;
		// If the layer refuses the change, the current snapshot is returned instead.
		return setNexradSnapshot(newVal, false) ? newVal : current;
	}

	@Override
	public void onCookieChanged() {
		/** Logged in / out status has changed.       */
		
		//Wake up threads.
		wakeUpUpdatesIfNeeded(true);
	}
}
