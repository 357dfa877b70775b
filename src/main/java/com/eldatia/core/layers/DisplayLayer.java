package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.eldatia.core.Boundary;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.Rotation;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of all map layers. It holds the projection, the display scale used by S(), and a read/write
 * lock guarding layer data.
 */
public abstract class DisplayLayer {
	/** Interface provided by the controlling Activity/View that this DisplayLayer can use
	 *	to get the backing information it needs to draw itself.
	 */
	public interface LayerProjection {		
		public int getMyWidth();
		/** Converts a position in latitude/longitude to X,Y coordinates for display on the Chart.
		 * 
		 * @param lat Latitude to convert, in degree decimal format.
		 * @param lon Longitude to convert, in degree decimal format.
		 * @return X,Y coordinates for the location. 
		 */
		public PointF locToXY(double lat, double lon);

		/** Converts a position in latitude/longitude to X,Y coordinates, without rotation
		 * 
		 * @param lat Latitude to convert, in degree decimal format.
		 * @param lon Longitude to convert, in degree decimal format.
		 * @return X,Y coordinates for the location. 
		 */
		public PointF locToNonrotatedXY(double lat, double lon);

		/** Converts a position in latitude/longitude to absolute X,Y coordinates.
		 * 
		 * @param lat Latitude to convert, in degree decimal format.
		 * @param lon Longitude to convert, in degree decimal format.
		 * @return X,Y coordinates for the location. 
		 */
		public PointF locToAbsXY(double lat, double lon);

		/** Called after a draw pass. */
		public void postDraw();

		/** Returns the current center location of the LayerProjection */
		public GeoPoint getCenterLocation();

		/** Returns the current map rotation of the LayerProjection */
		public Rotation getMapRotation();

		public Boundary getLatLonBoundary();
	}

	/** Interface that any layer that wishes to respond or handle user interaction must implement */
	public interface HandleTouchEvent {
		/** Executed on a touch MotionEvent.
		 * 
		 * Implementing this method allows the controlling LayerProjection to update
		 * any details in the MapRenderer that this DisplayLayer requires, such as 
		 * updating info bubbles or launching some secondary interface, and if the UI
		 * thread needs to be involved it must do so on its own.
		 * 
		 * @param event The MotionEvent that triggered the touch.
		 * @return Returns any information the caller wishes to temporarily store for a draw.
		 * The object returned by this method will be passed to
		 *  {@link #drawTouch(Canvas, double, Object) drawTouch}.
		 */
		public Object onTouch(MotionEvent event);

		/** Draws the touch result on top of the map.
		 *
		 * @param canvas The Canvas with all the other
		 * 		     layers already drawn.
		 */
		public void drawTouch(Canvas canvas, double scale,Object objRef);
	}	

	protected LayerProjection projection;
	protected double sscale=1.0f;

	/**
	 * This lock is reentrant. A thread holding the write lock may also take the read lock. A
	 * thread holding only the read lock blocks forever if it asks for the write lock.
	 */
	protected ReadWriteLock layerDataLock = new ReentrantReadWriteLock();

	/** Default constructor. */
	public DisplayLayer(LayerProjection lp,double sscale) {
		this.projection = lp;
		this.sscale=sscale;
	}

	/** called by layerprovider to know how much memory to free. returns true if it could free something. */
	public boolean reduceMemory() { return false; }

	/** Called when the projected viewport has changed.
	 * This happens when the user pans, zooms, or rotates the chart window. 
	 */
	public void viewportChanged() { }

	/** Abstract method that actually draws the contents of the layer.
	 * 
	 * @param canvas Canvas that the layer is to be drawn upon.
	 */
	public abstract void draw(Canvas canvas,double scale);

	protected int S(int v) {
		// Rounds half up for non-negative values. For example, v=5 with sscale 1.5 gives
		// 7.5+0.5=8.
		return (int) (v*sscale+0.5f);
	}

	protected float S(float v) {
		// Unlike the int version, this does no rounding.
		return (float) (v*sscale);
	}

	//mutex helpers
	/**
	 * Runs any number of reads at a time, or 1 write-run at a time
	 * @param mutex_layerdatacontent second mutex to lock on first. can be used to further subdivide data write operations 
	 * @param action code to run
	 */
	protected boolean layerDataWrite(Lock mutex_layerdatacontent,Runnable action) {
		return layerDataExecute(mutex_layerdatacontent, action, false); 
	}
	protected boolean layerDataWrite(Runnable r) {
		return layerDataWrite(null, r);
	}
	protected boolean layerDataRead(Lock mutex_layerdatacontent,Runnable action) {
		return layerDataExecute(mutex_layerdatacontent, action, true); 
	}
	protected boolean layerDataRead(Runnable r) {
		return layerDataRead(null, r);
	}

	/**
	 * Runs any number of reads at a time, or 1 write-run at a time
	 * @param mutex_layerdatacontent second mutex to optional use in a run
	 * @param action code to run
	 * @param readonly if action should only read
	 * @return true if the lock was acquired (within 10ms for reads) and the action ran without exception
	 */
	private boolean layerDataExecute(Lock mutex_layerdatacontent,Runnable action,boolean readonly) {
		// The layer lock is always taken before the optional second lock. A thread already holding
		// that second lock must not call in here, or two threads can deadlock.
		ReadWriteLock obj=layerDataLock;
		Lock mutex=readonly ?obj.readLock():obj.writeLock();
		boolean r=false;
		//only busy wait on readlock
		if(readonly) {
			try {
				// A reader gives up after 10 ms, or on interrupt, and returns false without
				// running the action, so a read never blocks long behind a writer.
				r=mutex.tryLock(10L, TimeUnit.MILLISECONDS);
			}catch(InterruptedException ie) {
				//treated as not locked
			}
		}else {
			mutex.lock();
			r=true;
			//wait forrever for writelock
		}
		////////////////////
		if (r) {
			//locked
			try {
				if(mutex_layerdatacontent!=null)mutex_layerdatacontent.lock(); //more fine grained lock if provided
				action.run();
			}catch(Exception e) {
				// Any Exception from the action is swallowed and reported as false, and the
				// finally block still releases both locks. Errors are not caught and propagate
				// after the unlock.
				return false;
			}finally {
				//make sure unlocked
				if(mutex_layerdatacontent!=null)mutex_layerdatacontent.unlock();
				mutex.unlock();				
			}
		}
		return r;
	}

}
