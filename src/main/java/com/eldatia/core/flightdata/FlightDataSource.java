package com.eldatia.core.flightdata;

import android.location.Location;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.GeoPoint;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * FlightDataSource - models a data source which can provide flight data
 *
 * 
 * Interface to the Flight Data Source:
 *   . start/stopMonitoring get called when the first listener registers and the last one unregisters
 *   . all data comes from the flightDataChanged() for clients to receive
 *   . listeners are notified when data becomes available or unavailable
 *
 */

public class FlightDataSource {

    private enum DataAction { AVAILABLE, CHANGED, UNAVAILABLE };
    
    public static class FlightData {
        public Double ALT = null;        //feet above MSL
        public boolean baroALT = false; //whether the altitude is compensated for baroPressure altimeter setting (e.g. FL-xxx)
        public Double trueCRS = null;        //True bearing in degrees
        public Double magCRS = null;         //Magnetic bearing in degrees
        public Double DEC = null;            //Magnetic variation at this location (subtracted from true to get magnetic)
        
        public Double HDG = null;        //Magnetic heading of a/c in degrees
        public Double IAS = null;        //Indicated airspeed in knots
        public Double GS = null;         //Ground speed in knots
        public Location LOC = null;      //location of a/c
        public boolean simulated = false; //true=simulated, false=real sensor data
        
        public Double VSI = null; //feet per minute
        public Double ROT = null; //degrees per second
        
        public double accuracy = 0; // accuracy in meters
        public int satsLocked = 0;
        public int satsVisible = 0;
        
        public enum Fields {
            ALTITUDE, COURSE
        };
		
        //returns new value of field after filtering (if any applied)
		public Double setDblFieldViaFilter(Fields field, Double calcVal) {
			double filterFactor = 0.4; //new=old + .4(calc-old)
			Double curVal=null;
			boolean notify=false;
			switch(field) {
			case COURSE:
				notify=true;
				curVal=trueCRS;
				filterFactor=0.8;
				
				if(calcVal!=null && curVal!=null) {
					//to guard against a >180 value,
					//shift the new value back (simple sub)
					if( calcVal>180.0)
						calcVal -=360.0;
					
					// A course crossing north is unwrapped before filtering. For example, current
					// 350 and calc 10 give diff 340, so calc becomes 370; filtered this is 366,
					// which stores as 6.
					double diff = curVal-calcVal;
					
					//if the difference is >180, we're really jumping the lowest value to the highest value
					 if(diff>180.0) {
						calcVal+=360;
					 }
				}
				
				break;
			case ALTITUDE:
				notify=true;
				curVal=ALT;
				break;
			}
			
			if(curVal!=null && calcVal!=null) {
				calcVal=curVal+(filterFactor*(calcVal-curVal));
			} 
			
			if(notify) {
				switch(field) {
				case COURSE:
					if(calcVal!=null) {
						//wrap to 360, reporting 0 as 360
						double wrapped = ((calcVal % 360.0) + 360.0) % 360.0;
						// A result that is exactly a multiple of 360 is stored as 360, never 0.
						calcVal = (wrapped != 0.0) ? wrapped : 360.0;
					}
		        	trueCRS=calcVal;
					break;
				case ALTITUDE:
		        	ALT=calcVal;
					break;
				}
	            
			}
			return calcVal;
		}

    }
    
    
    public String name;
    public boolean isDeviceAvailable = false;
    protected BaseActivity baseActivity;
    private boolean isDataAvailable = true; //signal when listeners receive full update, only notify them if it's currently false
    /**
     * 30000 ms, i.e. 30 s.
     */
    private final long DATA_AVAILABLE_TIMEOUT = 30000; //must receive a datum within this timeframe to consider on "listening" 
    private Runnable dataAvailableTimeout = new Runnable() {
    	public void run() { flightDataUnavailable(); }
    }; 

    /* we queue up all changes so we can move the event notifications off this thread
     *  --will process in the background
     */
    private class FlightDataSourceEventThread extends Thread {
    	private Queue<DataEvent> queue;
    	private volatile boolean exit;
    	private Object wakeUp;
		public FlightDataSourceEventThread() {
			super(name+" Flight Data Thread");
			queue = new LinkedList<DataEvent>();
			exit = false;
			wakeUp = new Object();
		}
		
		@Override
		public void run() {
			// The queue is drained before exit is checked, so the final UNAVAILABLE queued by
			// exit() still reaches listeners.
			while(true) {
				//process items on the queue (safely and delicately)
				synchronized(queue) {
					while(!queue.isEmpty()) {
						DataEvent event = queue.poll();
						switch(event.action) {
							case CHANGED:
								// Every CHANGED re-arms the 30 s timeout, so data stops counting
								// as available only after 30 s without a datum.
								baseActivity.removeCallbacks(dataAvailableTimeout);
						    	for(FlightDataListener listener : copyListeners())
					        		listener.onFlightDataChanged(event.data);
								baseActivity.postDelayed(dataAvailableTimeout, DATA_AVAILABLE_TIMEOUT);
								break;
							case UNAVAILABLE:
							    // Notifies only on a real transition, so repeated UNAVAILABLE or
							    // AVAILABLE events are not passed on twice.
							    if(isDataAvailable) {
							    	isDataAvailable = false;
									baseActivity.removeCallbacks(dataAvailableTimeout);
							    	for(FlightDataListener listener : copyListeners())
						        		listener.onFlightDataUnavailable();
							    }
								break;
							case AVAILABLE:
							    if(!isDataAvailable) {
							    	for(FlightDataListener listener : copyListeners())
					        			listener.onFlightDataAvailable();
									baseActivity.postDelayed(dataAvailableTimeout, DATA_AVAILABLE_TIMEOUT);
									isDataAvailable = true;
								}
								break;
						}
					}
				}
				synchronized(queue) {
					if(exit && queue.isEmpty())
						break;
				}
				
				//if there are no items on the queue, go to sleep
				if(queue.isEmpty()) {
					synchronized(wakeUp) {
						while(true) {
							synchronized(queue) {
								if(!queue.isEmpty())
									break;
							}
							try {
								wakeUp.wait();
								break;
							} catch (InterruptedException e) {
								//ignore interruptions and go back to sleep
							}
						}
					}
				}
			}
		}
		
		public void addEvent(DataEvent action) {
			addEvent(action,false);
		}

		/**
		 * Once a kill event is queued, later events are dropped. The notify always runs so the
		 * thread wakes to see exit.
		 */
		private void addEvent(DataEvent dataEvent, boolean kill) {
			if(!exit) {
				synchronized (queue) {
					queue.add(dataEvent);
					if(kill)
						exit=true;
				}
			}
			synchronized(wakeUp) {
				wakeUp.notify();
			}
		}

		public void exit() {
			dataEventThread.addEvent(new DataEvent(DataAction.UNAVAILABLE),true);
		}
    	
    }
    

    private class DataEvent {
    	DataAction action;
    	FlightData data;
    	DataEvent(DataAction action) { this(action, null); }
    	DataEvent(DataAction action, FlightData data) {
    		this.action = action;
    		this.data = data;
    	}
    }
    
    private LinkedList<FlightDataListener> listeners = new LinkedList<FlightDataListener>();

    private LinkedList<FlightDataListener> copyListeners() {
        synchronized(listeners) {
            return new LinkedList<FlightDataListener>(listeners);
        }
    }
    public interface FlightDataListener {
        void onFlightDataChanged(FlightData dta);
        void onFlightDataUnavailable();
        void onFlightDataAvailable();
    }
    
    
    private FlightDataSourceEventThread dataEventThread; 
    
    
    protected void flightDataAvailable() {
    	if(dataEventThread != null)
    		dataEventThread.addEvent(new DataEvent(DataAction.AVAILABLE));
    }

    protected void flightDataChanged(FlightData dta) {
    	// Queues AVAILABLE ahead of the data, so listeners hear of availability before the first
    	// change.
    	if(!isDataAvailable)
    		flightDataAvailable();
    	if(dataEventThread != null)
    		dataEventThread.addEvent(new DataEvent(DataAction.CHANGED, dta));
    }
    protected void flightDataUnavailable() {
    	if(dataEventThread != null)
    		dataEventThread.addEvent(new DataEvent(DataAction.UNAVAILABLE));
    }
    
    /**
     * Tells a new listener about availability at once. Duplicates are ignored, and the first
     * listener starts monitoring.
     */
    public void registerDataListener(FlightDataListener listener) {
        if ( !listeners.contains(listener) ) {
        	listener.onFlightDataAvailable();
            synchronized(listeners) {
                listeners.add(listener);
            }
            if(listeners.size()==1)
                startMonitoring();
        }
    }
    
    /**
     * Removing the last listener stops monitoring.
     */
    public void unregisterDataListener(FlightDataListener listener) {
        if ( listeners.contains(listener) ) {
            synchronized(listeners) {
                listeners.remove(listener);
            }
        	listener.onFlightDataUnavailable();
            if(listeners.size()==0)
                stopMonitoring();
        }
    }
    
    public static void calcMagCrs(FlightData d) {
    	if(d.LOC!=null) {
			// Declination is taken at the current altitude, or 0 when altitude is unknown; the
			// magnetic course is true minus declination.
			d.DEC = (double)new GeoPoint(d.LOC).getDeclination((d.ALT==null)?0F:d.ALT.floatValue());
			if(d.trueCRS!=null)
				d.magCRS=GeoPoint.normalizeDirectionDouble(d.trueCRS - d.DEC);
		}
	}
    
    public void calcVSI(FlightData d) {
		// VSI scales per-second change by 60 to give feet per minute; ROT stays per second.
		calcRate(Rate.VSI,60,d);
	}

    public void calcROT(FlightData d) {
    	calcRate(Rate.ROT,1,d);
	}

	private enum Rate { VSI, ROT };
	/**
	 * Rates are averaged over 5 samples. Samples less than 1000 ms apart are skipped, and gaps
	 * over 5000 ms discard the rate.
	 */
	private final int dataSizeForAvg = 5;
	private final int minSampleTime = 1000;
	private final int maxSampleTime = 5000;
	EnumMap<Rate, RateInfo> Rates = new EnumMap<Rate, RateInfo>(Rate.class);
	private class RateInfo { 
		double lastValue = 0; 
		long lastTime=0; 
		boolean resetValues = true;
		double[] lastValues=new double[dataSizeForAvg];
	};
	
	/**
	 * After a reset the window is filled with this rate, so the average starts at it. Otherwise
	 * the window shifts by one. For example, four stored 100s and a new 200 give (400+200)/5 =
	 * 120.
	 */
	private double averageRate(Rate type, double rate) {
		if (Rates.get(type).resetValues) {
			for(int i=0;i<dataSizeForAvg;i++)
				Rates.get(type).lastValues[i] = rate;
			Rates.get(type).resetValues=false;
		} else {
			double sum=0;
			
			//move stored rates up one
			for(int i=0;i<dataSizeForAvg-1;i++) {
				Rates.get(type).lastValues[i]=Rates.get(type).lastValues[i+1];
				sum+=Rates.get(type).lastValues[i];
			}
			
			//average the values
			Rates.get(type).lastValues[dataSizeForAvg-1]=rate;
			rate=(sum+rate)/dataSizeForAvg;
		}
		
		return rate;
	}
	
	/**
	 * The rate is scale*1000*change/dTime. For example, ALT going from 1000 to 1050 over 2000 ms
	 * gives 60*1000*50/2000 = 1500 ft/min. Calls within 1000 ms of the last sample leave VSI or
	 * ROT untouched.
	 */
	public void calcRate(Rate type, int ratePerTimeScale, FlightData d) {
    	//set value we're looking for the rate of change
    	Double value = null;
    	
		switch(type) {
		case VSI:
			if (d.ALT==null) { d.VSI=null; return; }
    		value=d.ALT;
			break;
		case ROT:
			if (d.trueCRS==null) { d.ROT=null; return; }
    		value=d.trueCRS;
			break;
		}

		//create rate state on first use
		if(!Rates.containsKey(type))
			Rates.put(type, new RateInfo());
		long now = System.currentTimeMillis();
		long then = Rates.get(type).lastTime;
		long dTime = (now-then);
		if(dTime>minSampleTime) {
			// handle crs wrap (shift by 360 to calc change)
			double baseVal = value;
			// Shifts by 360 across north. For example, going from 350 to 10 makes baseVal 370, a
			// change of 20; over 2000 ms ROT is 10 deg/s.
			if(type==Rate.ROT) {
				if (value - Rates.get(type).lastValue > 180)
					baseVal-=360;
				if (Rates.get(type).lastValue - value > 180)
					baseVal+=360;
			}

			// change per second * scaler (typically per minute)
			Double rateVal;
			// The first sample always lands here because lastTime starts at 0, so it yields null
			// and only records a baseline.
			if (dTime>maxSampleTime) {
				//sample too old, dump rate computation and reset the average
				rateVal=null;
			} else {
				rateVal = averageRate(type, ratePerTimeScale * 1000 * (baseVal - Rates.get(type).lastValue) / dTime);
			}
			// After a gap, the next valid rate refills the whole average instead of mixing with
			// stale rates.
			Rates.get(type).resetValues = (dTime>maxSampleTime);
			Rates.get(type).lastTime = now;
			Rates.get(type).lastValue = value;
			
			switch(type) {
			case ROT: 
				d.ROT=rateVal; 
				break;
			case VSI: 
				d.VSI=rateVal; 
				break;
			}
		}
	}
	
	
    /**
     * Any previous event thread is told to exit before a new one starts. The timer reports
     * unavailability if no data arrives in time.
     */
    protected void startMonitoring() { 
    	if(dataEventThread!=null)
    		dataEventThread.exit();
    	dataEventThread = BaseActivity.backgroundTaskLong(new FlightDataSourceEventThread());
    	
    	//start timer to determine data available
    	baseActivity.postDelayed(dataAvailableTimeout, DATA_AVAILABLE_TIMEOUT);
    	
    }
    
    protected void stopMonitoring() {
    	
    	//stop timer
		baseActivity.removeCallbacks(dataAvailableTimeout);

		//stop thread
    	if(dataEventThread!=null) {
    		dataEventThread.exit();
    		dataEventThread=null;
    	}

    }

	public boolean hasPitchRoll() {
		return false;
	}
	public void startMonitoringPitchRoll() {	}
	public void stopMonitoringPitchRoll() {	}


	public void setActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}	
	
	public FlightDataSource(String name, BaseActivity baseActivity) {
		this.name = name;
		setActivity(baseActivity);
	}


}
