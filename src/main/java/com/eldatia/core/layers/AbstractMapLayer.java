package com.eldatia.core.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;
import com.eldatia.core.NetworkState;
import com.eldatia.core.Rotation;
import com.eldatia.core.SingleMap;
import com.eldatia.core.Util;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractMapLayer extends DisplayLayer {
	public AbstractMapLayer(LayerProjection p, double scale) {
		super(p, scale);
	}
	public SingleMap chart;
	Paint panelPaint = new Paint();
	public static void setLowerQuality(boolean lower) {
		if (lower)
			altscale = 2.0;
		else
			altscale = 1.0;
	}
	
	private ColorFilter bitmapColorFilter;
	public static void setSkipBorder(boolean b) {
		skipborder = b;
	}
	
	/**
	 * Night mode for the loalt and hialt charts inverts each colour channel as 128 - 0.5·v, so
	 * white 255 becomes about 0 and black 0 becomes 128. Every other chart is halved, so 200
	 * becomes 100. The last matrix row forces alpha to 255 in both cases. With no chart set, a
	 * night request leaves the current filter unchanged.
	 */
	private void setNightModeFilter(boolean night) {
		if (night) {
			if (chart != null) {
				if (chart.type.equals("loalt") || chart.type.equals("hialt")) {
					float a = 128;
					float i = -0.5f;
					bitmapColorFilter = new ColorMatrixColorFilter(new float [] {
							i, 0, 0, 0, a,
							0, i, 0, 0, a,
							0, 0, i, 0, a,
							0, 0, 0, 0, 255,
					});
				} else {
					float f = 0.5f;
					bitmapColorFilter = new ColorMatrixColorFilter(new float [] {
							f, 0, 0, 0, 0,
							0, f, 0, 0, 0,
							0, 0, f, 0, 0,
							0, 0, 0, 0, 255,
					});
				}
			}
		} else {
			bitmapColorFilter = null;
		}
	}
	
	public void setNightMode(boolean night) {
		setNightModeFilter(night);
		// The filter is baked into each panel bitmap when it loads, so panels already cached must
		// be thrown away to take on the new filter.
		dropPanels();
	}
	static final int LOAD_TASKS = 3;
	static final int SHOW_TASKS = 3;
	static final int MAX_QUEUE = 200;
	/**
	 * Clears the pending flag for the rejected task's panel so a later draw can launch it again.
	 * This is skipped if the chart has been replaced since the task was created. It locks the
	 * layer, the same lock setChart takes when it swaps the panel array.
	 */
	private ThreadPoolExecutor.DiscardOldestPolicy discarder = new ThreadPoolExecutor.DiscardOldestPolicy() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			super.rejectedExecution(r, e);
			// Only Updater tasks may be submitted to these executors, or this cast fails.
			Updater u = (Updater) r;
			synchronized (AbstractMapLayer.this) {
				if (u.serial != serial)
					return;
				PanelInfo i = panels.get(u.x, u.y);
				synchronized(i) {
					i.pending = false;
					i.updater = null;
				}
			}
		}
	};
	private class PanelThreadFactory implements ThreadFactory {
		String type;
		public PanelThreadFactory(String type) {
			this.type = Util.capitalizeWords(type);
		}
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "P: " + type + " Thread");
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	};

	private class MapThreadPoolExecutor extends ThreadPoolExecutor {
		public MapThreadPoolExecutor(int corePoolSize,
				int maximumPoolSize, long keepAliveTime,
				TimeUnit unit,								
				BlockingQueue<Runnable> workQueue,
				ThreadFactory threadFactory,
				RejectedExecutionHandler handler) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
		}
		/**
		 * Loading updaters run at normal priority and the others at minimum priority. The thread
		 * is recorded so draw can raise its priority while it runs.
		 */
		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			Updater u = (Updater) r;
			if (u.loadPanelBitmap)
				t.setPriority(Thread.NORM_PRIORITY);
			else
				t.setPriority(Thread.MIN_PRIORITY);
			u.t = t;
		}
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			Updater u = (Updater) r;
			u.t = null;
		}
	}
	
	private ThreadFactory panelLoadFactory = new PanelThreadFactory("Load");
	private ThreadFactory panelShowFactory = new PanelThreadFactory("Show");

	private BlockingQueue<Runnable> panelLoadQueue = new LinkedBlockingQueue<Runnable>();

	private BlockingQueue<Runnable> panelShowQueue = new LinkedBlockingQueue<Runnable>();

	private MapThreadPoolExecutor panelLoadExecutor = new MapThreadPoolExecutor(LOAD_TASKS, LOAD_TASKS, 30, TimeUnit.SECONDS,
			panelLoadQueue,
			panelLoadFactory,
			discarder);

	private MapThreadPoolExecutor panelShowExecutor = new MapThreadPoolExecutor(SHOW_TASKS, SHOW_TASKS, 30, TimeUnit.SECONDS,
			panelShowQueue, 
			panelShowFactory,
			discarder);

	protected Bitmap emptyBitmap;
	public void setLength(int l) {
		// The core may not exceed the maximum, so a larger length raises the maximum first.
		if (l > panelLoadExecutor.getMaximumPoolSize()) {
			panelLoadExecutor.setMaximumPoolSize(l);
			panelShowExecutor.setMaximumPoolSize(l);
		}
		panelLoadExecutor.setCorePoolSize(l);
		panelLoadExecutor.setMaximumPoolSize(l);
		panelShowExecutor.setCorePoolSize(l);
		panelShowExecutor.setMaximumPoolSize(l);
	}

	/**
	 * Panels are keyed by y * cols + x. With cols = 10, x = 3, y = 4 gives key 43, which decodes
	 * back as 43 % 10 = 3 and 43 / 10 = 4. This only round-trips while 0 <= x < cols.
	 */
	static class PanelArray {
		SparseArray<PanelInfo> infos = new SparseArray<PanelInfo>();
		int serial = 0;
		private int cols;
		public PanelArray(int cols) {
			this.cols = cols;
		}

		private Integer map(int x, int y) {
			Integer key = y * cols + x;
			return key;
		}

		public synchronized PanelInfo get(int x, int y) {
			Integer key = map(x, y);
			PanelInfo i = infos.get(key);
			if (i == null) {
				i = new PanelInfo();
				infos.put(key, i);
			}
			return i;
		}
		public synchronized PanelInfo getIfPresent(int x, int y) {
			Integer key = map(x, y);
			PanelInfo i = infos.get(key);
			return i;
		}
		public synchronized void remove(int x, int y) {
			Integer key = map(x, y);
			infos.remove(key);
		}
		public synchronized void dropAll() {
			for (int i = 0; i < infos.size(); i++) {
				PanelInfo f = infos.valueAt(i);
				f.recycleBitmap();
			}
			infos.clear();
			System.gc();
		}
		public synchronized void dirtyAll() {
			for (int i = 0; i < infos.size(); i++) {
				PanelInfo f = infos.valueAt(i);
				if (!f.pending) {
					f.dirty = true;
				}
			}
		}
		/**
		 * Keys are gathered first and removed afterwards, because removing from a SparseArray
		 * while walking it by index would shift the later entries.
		 */
		public synchronized void dropExcludedPanels(Rect r) {
			// Purge panels that are no longer being displayed
			int[] keys = new int[infos.size()];
			int remove = 0;
			for (int i = infos.size() - 1; i >= 0; i--) {
				int key = infos.keyAt(i);
				int x = key % cols;
				int y = key / cols;
				if (y < r.top || y > r.bottom || x < r.left || x > r.right) {
					keys[remove] += key;
					remove++;
				}
			}
            for (int i = 0; i < remove; i++) {
            	int key = keys[i];
            	infos.get(key).recycleBitmap();
				infos.remove(key);
            }
		}
	}

	private PanelArray panels;
	protected Integer transparencyColor = null;
	
	static double altscale = 2.0;
	static boolean skipborder;

	/**
	 * The colour match ignores alpha. The bitmap passed in is recycled and must not be used again;
	 * the caller gets a new ARGB_4444 bitmap back.
	 */
	public Bitmap replaceColor(Bitmap b, int oldColor, int newColor) {
		if (b != null) {
			int w = b.getWidth();
			int h = b.getHeight();
			int[] pixels = new int[w * h];
			b.getPixels(pixels, 0, w, 0, 0, w, h);
			// Without the alpha color
			oldColor = oldColor & 0xffffff;
			for (int i = 0; i < pixels.length; i++) {
				if ((pixels[i] & 0xffffff) == oldColor)
					pixels[i] = newColor;
			}
			b.recycle();
			b = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_4444);
		}
		return b;
	}

	/**
	 * Steps down one notch on each call. For example, with 3 threads it goes 3 → 2 → 1, then turns
	 * on skipborder, then returns false to report that nothing is left to give up.
	 */
	@Override
	public boolean reduceMemory() {
		// Attempt to get back memory, before giving up and crashing.
		boolean decr = true;
		int newLength = panelShowExecutor.getCorePoolSize();
		if (newLength > 1) {
			newLength--;
		} else {
			if (!skipborder) {
				skipborder = true;
			} else {
				decr = false;
			}
		}
		panelShowExecutor.setCorePoolSize(newLength);
		panelShowExecutor.setMaximumPoolSize(newLength);
		panelLoadExecutor.setCorePoolSize(newLength);
		panelLoadExecutor.setMaximumPoolSize(newLength);
		return decr;
	}
	
	static class PanelInfo {
		Bitmap b;
		Updater updater;
		boolean pending;
		boolean dirty;

		public synchronized void recycleBitmap() {
			if (b != null) {
				b.recycle();
				b = null;
			}
		}
	}
	
	private class Updater implements Runnable {
		double scale;
		int x, y;
		boolean loadPanelBitmap;
		int serial;
		Thread t;
		public Updater(double scale, int x, int y, int serial, boolean loadPanelBitmap) {
			this.scale = scale;
			this.x = x;
			this.y = y;
			this.serial = serial;
			this.loadPanelBitmap = loadPanelBitmap;
			// The panel is marked pending before the task is queued, so a draw that runs in
			// between will not launch a second updater for it.
			PanelInfo i = panels.get(x, y);
			synchronized (i) {
				i.pending = true;
				i.updater = this;					
			}
		}
		@Override
		public void run() {
			loadPanel();
			// Show the image in the interface.
			if (AbstractMapLayer.this.serial != serial)
				return;
			if (panels == null)
				return;
			PanelInfo i = panels.get(x, y);
			if (i == null)
				return;
			// Because of the interpretation of the pending flag is that no
			// other threads will go messing with it, we don't have to lock on the
			// entire array
			synchronized (i) {
				i.updater = null;
				if (i.b != null)
					projection.postDraw();
			}
		}
		private boolean stillRelevant() {
			// If we're not still current, then don't go messing anything up!
			if (serial != AbstractMapLayer.this.serial)
				return false;

			// Don't load the bitmap if we are no longer being displayed.
			int localScale = (int) Math.round(scale / chart.scale);
			if (localScale < 1) localScale = 1;
			Boundary b = projection.getLatLonBoundary();
			Rect r = chart.lookupPanels(b);
			// The panel counts as relevant if it lies inside the visible panels widened by
			// localScale, the same margin draw uses for its outer ring. For example, scale 3.4
			// over chart.scale 1 gives a margin of 3 panels.
			boolean ret =	r.left <= x + localScale && x - localScale <= r.right && 
					r.top <= y + localScale && y - localScale <= r.bottom;
			return ret;
		}
		private void clearPending() {
			if (serial != AbstractMapLayer.this.serial)
				return;
			if (panels == null)
				return;
			PanelInfo i = panels.get(x, y);
			// The panels and scale we have may end up being different by the time this check
			// occurs, but that doesn't hurt.
			if (i != null) {
				i.pending = false;
			}
		}
		private void loadPanel() {
			if (chart == null) {
				return;
			}
			// Don't bother going to the network if the we know we don't have the file.
			File ff = chart.getFile(x, y);
			// Updaters that do not load a bitmap never touch the network or the file. They only
			// clear pending.
			boolean networkPermitted = ff == null || ff.exists(); 
			networkPermitted = networkPermitted && loadPanelBitmap;
			if (loadPanelBitmap) {
				// It's possible that the serial has changed by the time we
				// got here. If so, just go back home.
				if (AbstractMapLayer.this.serial != serial) {
					return;
				}
				try {
					Bitmap bfetch = null;
					if (stillRelevant()) {
						bfetch = chart.getBitmap(x, y, networkPermitted);						
					}

					if (bfetch != null) {
						int w = bfetch.getWidth();
						int h = bfetch.getHeight();
						// Downsamples the panel when zoomed out. For example, scale 4, chart.scale
						// 1 and altscale 2 give sc = 8, so a 512 px panel becomes 64 px.
						if (prescale && scale > 1) {
							double sc = scale / chart.scale * AbstractMapLayer.altscale;
							w = (int) (w / sc);
							h = (int) (h / sc);
							bfetch = Bitmap.createScaledBitmap(bfetch, w, h, true);
						}
						// Alpha and the night filter are applied here, once, at load time.
						// Changing either one has no effect until the panels are reloaded.
						Paint p = new Paint();
						p.setAlpha(alpha);
						p.setColorFilter(bitmapColorFilter);
						Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
						Canvas c = new Canvas(b);
						if (transparencyColor != null) {
							bfetch = replaceColor(bfetch, transparencyColor, Color.TRANSPARENT);
						}
						c.drawBitmap(bfetch, 0, 0, p);
						// A chart replaced meanwhile has its own panels, which this bitmap must not
						// enter.
						PanelInfo newi = panels != null && AbstractMapLayer.this.serial == serial ? panels.get(x, y) : null;
						if (newi != null) {
							newi.recycleBitmap();
							newi.b = b;
							newi.dirty = false;
						}
					} else if (NetworkState.active() && stillRelevant()) {
						// A panel in view that can't be read is deleted while online, so that it
						// downloads again.
						chart.deletePanel(x, y);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError oome) {
					BaseActivity.handleOutOfMemory("loading panel");
					// If memory cannot be reduced any further, this returns early and leaves the
					// panel pending, so draw will not relaunch it until the chart is reset.
					if (!reduceMemory())
						return;
				}
			}
			// Since we've got the bitmap (or couldn't fetch it), 
			// we're going to have to clear the pending flag to let someone else
			// attempt to get this bitmap. Otherwise, it'll never be put on
			// a remote fetch queue again and we'll never get it.
			clearPending();
		}
		/**
		 * If an updater from the current serial is collected without having run, this releases its
		 * panel so it can be fetched again.
		 */
		@Override
		protected void finalize() throws Throwable {
			if (serial == AbstractMapLayer.this.serial) {
				panels.get(x, y).pending = false;
			}
			super.finalize();
		}
	};
	public void launchDownloadPanel(double scale, int x, int y, boolean toLoad) {
		PanelInfo i = panels.get(x, y);
		if (!i.pending) {
			panelShowExecutor.execute(new Updater(scale, x, y, serial, toLoad));
		}
	}
	public void dropPanel(int x, int y) {
		if (panels == null) {
			return;
		}
		PanelInfo i = panels.getIfPresent(x, y);
		if (i == null) {
			return;
		}
		if (i.b == null) {
			return;
		}
		if (i.pending) {
			return;
		}
		panels.remove(x, y);
		i.recycleBitmap();
	}
	public void dropPanels() {
		setChart(chart);
	}
	public void dirtyPanels() {
		if (panels != null) {
			panels.dirtyAll();
		}
	}
	/**
	 * The serial is bumped after the new array is in place, so updaters still in flight see the
	 * mismatch and leave the new panels alone.
	 */
	public void setChart(SingleMap c) {
		PanelArray oldPanels = panels;
		chart = c;
		if (c == null) {
			panels = null;
		} else {
			synchronized (this) {
				panels = new PanelArray(chart.maxx);
			}
		}
		if (oldPanels != null) {
			oldPanels.dropAll();
		}
		serial++;
		// The filter is recomputed for the new chart's type while keeping the current night state.
		// This must come after chart is assigned, because the filter depends on chart.type.
		setNightModeFilter(bitmapColorFilter != null);
	}
	private volatile int serial = 0;
	public int alpha = 255;
	public boolean prescale = true;

	private void drawPanel(double scale, Canvas c, int x, int y, Bitmap b) {
		Boundary panelB = chart.panelBoundary(x, y);	
		Rect z = new Rect();
		PointF nwP = projection.locToNonrotatedXY(panelB.north, panelB.west);
		PointF seP = projection.locToNonrotatedXY(panelB.south, panelB.east);
		z.left = Math.round(nwP.x);
		z.right = Math.round(seP.x);
		z.top = Math.round(nwP.y);
		z.bottom = Math.round(seP.y);
		// Draw the bitmap because we've got it!
		Rotation rot = projection.getMapRotation();
		// The bitmap is placed at the panel's north-west corner and stretched to the panel's
		// projected size before rotation. For example, a 64 px bitmap covering 256 screen px is
		// scaled by 4.
		Matrix m = new Matrix(rot.matrix);
		// Take the rotation matrix and move it over to where the image is supposed to go.
		m.preTranslate(nwP.x, nwP.y);
		
		// And scale the bitmap to the proper size.
		m.preScale((float) ((seP.x - nwP.x) / b.getWidth()),
				   (float) ((seP.y - nwP.y) / b.getHeight()));
		c.drawBitmap(b, m, null);

		mapTileComplete(c, z, x, y);
	}
	public void mapTileComplete(Canvas c, Rect z, int x, int y) {
	}
	@Override
	public void draw(Canvas c, double s) {
		draw(c, s, false);
	}
	public void draw(Canvas c, double s, boolean onlyDraw) {
		if (chart == null)
			return;
		// If the scale has changed by a little bit, use the local version that's close by.
		int localScale = 0;
		// With skipborder set, localScale stays 0, so no margin ring around the visible panels is
		// prefetched or kept.
		if (!skipborder) {
			localScale = (int) (s / chart.scale + 0.5);
			if (localScale < 1) localScale = 1;
		}
		Boundary b = projection.getLatLonBoundary();
		Rect r = chart.lookupPanels(b);
		boolean needsDraw = false;
		// Set when a load was launched or promoted, so priorities need adjusting
		boolean changePriority = false;
		boolean firstDraw = true;
		// Draw the bitmaps
		for (int x = r.left; x <= r.right; x++) {
			for (int y = r.top; y <= r.bottom; y++) {
				if (!chart.validPanel(x, y))
					continue;
				PanelInfo i = panels.get(x, y);
				synchronized (i) {
					if (!onlyDraw && (i.b == null || i.dirty)) {
						// Don't complain if we're just resizing with a bitmap present.
						firstDraw = firstDraw && i.dirty;
						needsDraw = true;
						if (i.pending) {
							if ((i.updater == null) || i.updater.loadPanelBitmap) {
								// Between the previous draw and this one, we finally made it into the executor.
								// So there's already a thread out there for us.
							} else {
								// There's an update quued, and we're going to have to promote it.
								i.updater.loadPanelBitmap = true;
								changePriority = true;
							}
						} else {
							launchDownloadPanel(s, x, y, true);
							changePriority = true;
						}
					}
					if (i.b != null) {
						drawPanel(s, c, x, y, i.b);
					} else if (emptyBitmap != null) {
						drawPanel(s, c, x, y, emptyBitmap);
					}
				}
			}
		}
		drawComplete(firstDraw, c, s, r, projection.getMyWidth());

		// This rect is how much area we might possibly show outside of the area we're showing,
		// for which we're going to load pics
		Rect r2 = new Rect(r.left - localScale, r.top - localScale, r.right + localScale, r.bottom + localScale);
		// The outer ring only adjusts updaters that are already queued or running. When
		// changePriority is set, running threads are raised to normal priority and queued ones are
		// pulled from their executor.
		for (int x = r2.left; x <= r2.right; x++) {
			for (int y = r2.top; y <= r2.bottom; y++) {

				if (!chart.validPanel(x, y))
					continue;

				PanelInfo i = panels.get(x, y);
				if (i.pending && !needsDraw) {
					launchDownloadPanel(s, x, y, false);
				}
				// Change the thread priority for updates already in progress
				if (changePriority) {
					synchronized (i) {
						if (i.updater != null) {
							if (i.updater.t != null) {
								i.updater.t.setPriority(Thread.NORM_PRIORITY);
							} else if (i.updater.loadPanelBitmap) {
								// done executing
							} else { 
								if (panelShowExecutor.remove(i.updater)) {
									i.updater = null;
									i.pending = true;
								} else if (panelLoadExecutor.remove(i.updater)) {
									i.updater = null;
									i.pending = false; 
								} else {
									// Just finishing up - Posted but not started
								}
							}
						}
					}
				}
			}
		}

		// Anything outside the visible panels plus the margin is recycled. This covers every panel
		// the loops above did not reach.
		panels.dropExcludedPanels(r2);
	}

	protected void drawComplete(boolean firstDraw, Canvas c, double s, Rect r, int width) {}
}
