/*
 * Shows a chart plate as swipeable pages, where each page is a PlateViewer that the inner adapter
 * creates as the pager needs it. The plate comes from the fragment arguments. onCreateView builds
 * the pager, the pencil toolbar and the approach timer. Preferences, night mode and flight data
 * (position and magnetic and true course) are passed on to every PlateViewer child currently in
 * the pager. PickyViewPager takes a swipe only when no child is drawing or pannable. onCreateView
 * must run before onPause and onResume, because those use viewPager and approachTimer, which it
 * sets.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

import java.io.InputStream;
import java.util.ArrayList;

public class PlateFragment extends BaseFragment {

	public Plate plate;
	
	private PickyViewPager viewPager;
	
	/**
	 * Read from the "zoomButtons" preference, defaulting to true, in recheckPrefs; each new page
	 * gets it, and existing pages get it through useZoomButtons.
	 */
	private boolean zoomButtons=false;
	private View rootView=null;

	/**
	 * Looked up lazily in showPageInfo and reset to null in onCreateView, so a new root view is
	 * searched again.
	 */
	private TextView pageInfo=null;

	private View viewTopTools, viewPencils;

	private Timer approachTimer=null;

	private ArrayList<ImageButton> colorButtons=new ArrayList<ImageButton>(5);

	/**
	 * Set when any child was pannable during a gesture, and held until ACTION_UP or ACTION_CANCEL,
	 * so the pager does not start a swipe partway through a pan.
	 */
	private boolean waspannable=false;
	
	/**
	 * Stores the plate under the same key that onCreate reads back, so the fragment can be rebuilt
	 * from its arguments.
	 */
	static PlateFragment newInstance(Plate plate) {
		PlateFragment f=new PlateFragment();
		Bundle args=new Bundle();
		args.putParcelable("com.eldatia.value.plate", plate);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Sends the plate's URI for page -1 as a PNG to any app that handles the print action; if no
	 * app is found, or the query throws, it shows an error dialog instead.
	 */
	public void print() {
		Intent intent = new Intent(
		        "org.androidprinting.intent.action.PRINT");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(plate.getUri(baseActivity, -1), "image/png");
		// setFlags replaces any flags already set; only read permission on the URI is granted to
		// the receiving app.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			if (baseActivity.getPackageManager().queryIntentActivities(intent, 0)
					.size() > 0) {
				startActivity(intent);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		post(new ErrorDialog(baseActivity, "Need Application", "You need to install a print application such as:\n * HP ePrint Home & Biz"));
	}

	/**
	 * Expects this.plate to be non-null.
	 */
	public boolean isShowing(Plate plate) {
		return this.plate.equals(plate);
	}
	
	/**
	 * Shows the label only for multi-page plates and a nonzero page; for example, page 2 with
	 * maxPage 3 shows "2 of 3". Nothing here hides the label again.
	 */
	private void showPageInfo(int page, int maxPage) {
		if (page != 0 && maxPage > 1 && rootView != null) {
			if (pageInfo == null) {
				pageInfo = (TextView) rootView.findViewById(R.id.pageinfo);
			}
			
			pageInfo.setText(page + " of " + maxPage);
			pageInfo.setVisibility(View.VISIBLE);
		}
	}

	private class ViewerPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// A maxPage of 0 marks a single-image plate, shown as one page; otherwise there is one
			// page per plate page, and with no plate there are 0.
			return plate == null ? 0 : plate.maxPage == 0 ? 1 : plate.maxPage;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final int pageNum;
			// A single-image plate loads page -1 and shows the map's print button; multi-page
			// plates hide it. Neighbouring pages also run this, so the last page created decides.
			if(plate.maxPage == 0) { 
				pageNum = -1;
				setPrintVisible(true);
			} else {
				pageNum = position + 1;
				setPrintVisible(false);
			}
			
			// The stream is opened lazily through the callback with the captured pageNum. The
			// drawing-mode callback swaps the pencil toolbar and the top tools, so both views must
			// already be set.
			PlateViewer pv = new PlateViewer(baseActivity, plate, new PlateViewer.GetInputStream() {
				@Override
				public InputStream getInputStream() {
					return plate.getInputStream(baseActivity, pageNum);
				}
			}, new PlateViewer.DrawingModeCallback() {
				@Override
				public void setDrawingMode(boolean drawingMode) {
					viewPencils.setVisibility(drawingMode ? View.VISIBLE : View.GONE);
					viewTopTools.setVisibility(drawingMode ? View.GONE : View.VISIBLE);
				}
			}, position + 1, plate.maxPage);

			pv.useNightMode(BaseActivity.nightMode);
			pv.useZoomButtons(zoomButtons);
			
			// The container is the PickyViewPager from onCreateView; its stored plane icon
			// settings are copied so a newly made page matches the existing ones.
			PickyViewPager pvp=(PickyViewPager) container;
			pv.setOnSetPage(pvp);
			pv.setPlaneIconParams(pvp.planeShape, pvp.planeSize, pvp.planeTrans);
			pv.setRootView(rootView);
	        
			((ViewPager) container).addView(pv,0);
			
			return pv;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((PlateViewer)object);
			((PlateViewer)object).discard();
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((PlateViewer)object);
		}
	}
	
	private class PickyViewPager extends ViewPager implements PlateViewer.OnSetPage {
		
		/**
		 * The 1-based page last asked for through requestPage.
		 */
		int selected=0;
		
		/**
		 * These defaults match the fallbacks in recheckPrefs.
		 */
		private int planeShape=0;
		private int planeTrans=170;
		private int planeSize=2;
		
		public PickyViewPager(Context context) {
			super(context);
		}

		public void useNightMode(boolean nightMode) {
			for (int i = 0; i < getChildCount(); i++) {
				((PlateViewer) getChildAt(i)).useNightMode(nightMode);
			}
		}

		public void useZoomButtons() {
			for (int i = 0; i < getChildCount(); i++) {
				((PlateViewer) getChildAt(i)).useZoomButtons(zoomButtons);
			}
		}

		public void setPlaneIconParams(int shapeId, int sizeId, int transId) {
			planeShape=shapeId;
			planeTrans=transId;
			planeSize=sizeId;
			for (int i = 0; i < getChildCount(); i++) {
				((PlateViewer) getChildAt(i)).setPlaneIconParams(shapeId, sizeId, transId);
			}
		}

		/**
		 * approachTimer must be non-null, so this needs onCreateView to have run first.
		 */
		public void suspend() {
			approachTimer.save();
			for (int i = 0; i < getChildCount(); i++) {
				((PlateViewer) getChildAt(i)).suspend();
			}
		}

		public void resume() {
			approachTimer.load();
			for (int i = 0; i < getChildCount(); i++) {
				((PlateViewer) getChildAt(i)).resume();
			}
		}

		/**
		 * A drawing child gets the event directly and the pager never intercepts. A pannable child
		 * keeps the gesture; waspannable keeps it until the gesture ends, and the end event itself
		 * is not intercepted either. Only otherwise does ViewPager decide whether to start a
		 * swipe.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			boolean pannable=false;
			for (int i = 0; i < getChildCount(); i++) {
				PlateViewer pv=(PlateViewer) getChildAt(i);
				pannable|=pv.isPannable();
				if (pv.isDrawing()) {
					pv.onTouchEvent(event);
					return false;
				}
			}
			
			if (pannable) {
				waspannable=true;
			}
			
			if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					&& waspannable) {
				waspannable=false;
				return false;
			}
			
			if (pannable || waspannable) {
				return false;
			}
			
			return super.onInterceptTouchEvent(event);
		}

		@Override
		public void requestPage(int page) {
			selected=page;
			setCurrentItem(page-1);
			
			showPageInfo(page, getAdapter().getCount());
		}
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Bundle args=getArguments();
	    // Without arguments plate stays null and the adapter reports 0 pages.
	    if (args != null) {
	    	plate=args.getParcelable("com.eldatia.value.plate");
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pager is added at index 0, so the FrameLayout draws it under the inflated toolbars.
		FrameLayout ll = (FrameLayout) inflater.inflate(R.layout.viewermain, null);
		
		viewPager = new PickyViewPager(baseActivity);
		final ViewerPagerAdapter adapter = new ViewerPagerAdapter();
		viewPager.setAdapter(adapter);
		// No children exist yet; each page created later reads BaseActivity.nightMode in
		// instantiateItem.
		viewPager.useNightMode(BaseActivity.nightMode);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageInfo(position + 1, adapter.getCount());
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		ll.addView(viewPager, 0);
	    
		rootView = ll;
		
		// rootView was just replaced, so the cached label from an earlier view must not be reused.
		pageInfo = null;
		showPageInfo(1, adapter.getCount());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		// viewPager is already set at this point, so the zoom and plane icon preferences reach it
		// now.
		recheckPrefs(sp);
		
		viewPencils = ll.findViewById(R.id.drawmodetools);
		// The last argument indexes Drawing.ColorRGB; black, index 4, starts in the on state.
		setupColorButton(viewPencils, R.id.redscribbles, R.drawable.pencil_red_off, R.drawable.pencil_red_on,0); 
		setupColorButton(viewPencils, R.id.bluescribbles, R.drawable.pencil_blue_off, R.drawable.pencil_blue_on,1); 
		setupColorButton(viewPencils, R.id.greenscribbles, R.drawable.pencil_green_off, R.drawable.pencil_green_on, 2);
		setupColorButton(viewPencils, R.id.yellowscribbles, R.drawable.pencil_yellow_off, R.drawable.pencil_yellow_on, 3);
		setupColorButton(viewPencils, R.id.blackscribbles, R.drawable.pencil_black_off, R.drawable.pencil_black_on, 4);
		
		viewPencils.findViewById(R.id.undoscribbles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					((PlateViewer) viewPager.getChildAt(i)).undoScribbles();
				}
			}
		});
		
		viewPencils.findViewById(R.id.clearscribbles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					((PlateViewer) viewPager.getChildAt(i)).clearScribbles();
				}
			}
		});

		viewPencils.findViewById(R.id.donescribbles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					((PlateViewer) viewPager.getChildAt(i)).done();
				}
			}
		});
		
		// Hidden until a page's drawing-mode callback shows it.
		viewPencils.setVisibility(View.GONE);
		
		ll.findViewById(R.id.scribblemode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					((PlateViewer) viewPager.getChildAt(i)).draw();
				}
			}
		});
		
		// Created here and used by PickyViewPager.suspend and resume.
		approachTimer=new Timer(baseActivity, (Button)ll.findViewById(R.id.approachtimer), "approach");

		viewTopTools = ll.findViewById(R.id.viewertoolstop);
	    
		return ll;
	}
	
	/**
	 * markGPSPosition, setMagCrs and setTrueCrs each pass one value to every current page.
	 */
	private void markGPSPosition(double lat, double lon) {
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			((PlateViewer) viewPager.getChildAt(i)).markGPSPosition(lat, lon);
		}
	}
	
	private void setMagCrs(double crs) {
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			((PlateViewer) viewPager.getChildAt(i)).setMagCrs(crs);
		}
	}
	
	private void setTrueCrs(double crs) {
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			((PlateViewer) viewPager.getChildAt(i)).setTrueCrs(crs);
		}
	}
	
	/**
	 * Stores both icon drawables as view tags keyed by string resource IDs. A click sets the
	 * colour on every page, switches every button to off, and then switches the clicked one to on.
	 */
	private void setupColorButton(View parent, int id, int offId, int onId, final int btnId) {
		ImageButton ib=(ImageButton) parent.findViewById(id);
		ib.setTag(R.string.pencil_off, getResources().getDrawable(offId));
		ib.setTag(R.string.pencil_on, getResources().getDrawable(onId));
		ib.setImageDrawable((Drawable) ib.getTag(btnId == 4 ? R.string.pencil_on : R.string.pencil_off));
		colorButtons.add(ib);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					((PlateViewer) viewPager.getChildAt(i)).setColor(Drawing.ColorRGB[btnId]);
				}
				for(ImageButton ib : colorButtons) {
					ib.setImageDrawable((Drawable) ib.getTag(R.string.pencil_off));
				}
				((ImageButton)v).setImageDrawable((Drawable) v.getTag(R.string.pencil_on));
			}
		});

	}

	@Override
	public void recheckPrefs(SharedPreferences sp) {
		super.recheckPrefs(sp);
		
		// The plane settings are stored as strings; a value that does not parse keeps its default,
		// so "abc" for planetrans gives 170.
		zoomButtons=sp.getBoolean("zoomButtons", true);
		
		String planeshape=sp.getString("planeshape", "0");
		int planeshapeI=0;
		try {
			planeshapeI=Integer.parseInt(planeshape);
		} catch (Exception e) {
		}

		String planetrans=sp.getString("planetrans", "170");
		int planetransI=170;
		try {
			planetransI=Integer.parseInt(planetrans);
		} catch (Exception e) {
		}

		String planesize=sp.getString("planesize", "2");
		int planesizeI=2;
		try {
			planesizeI=Integer.parseInt(planesize);
		} catch (Exception e) {
		}

		// Before onCreateView there is no pager; these values are applied again by the call inside
		// onCreateView.
		if (viewPager != null) {
			viewPager.useZoomButtons();
			viewPager.setPlaneIconParams(planeshapeI, planesizeI, planetransI);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the timer and suspends the pages, hides the map's print button and stops flight
		// data updates, which onResume undoes.
		viewPager.suspend();
		
		setPrintVisible(false);

		FlightDataManager.unregisterDataListener(baseActivity, myfdl);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		viewPager.resume();
		
		// Only a single-image plate shows the print button again.
		setPrintVisible(plate != null && plate.maxPage == 0);
		
		FlightDataManager.registerDataListener(baseActivity, myfdl);
	}
	
	@Override
	public void useNightMode(boolean nightMode) {
		super.useNightMode(nightMode);

		if (viewPager != null) {
			viewPager.useNightMode(nightMode);
		}
	}

	/**
	 * Missing data is treated as null: position becomes 0,0 and both courses become 0.
	 */
	private FlightDataSource.FlightDataListener myfdl=new FlightDataSource.FlightDataListener() {
		@Override
		public void onFlightDataUnavailable() {
			onFlightDataChanged(null);
		}
		@Override
		public void onFlightDataChanged(FlightDataSource.FlightData fd) {
			double lat=0;
			double lon=0;
			if (fd != null) {
				if (fd.LOC != null) {
					lat=fd.LOC.getLatitude();
					lon=fd.LOC.getLongitude();
				}
			}
			markGPSPosition(lat, lon);
			
			setMagCrs(fd != null && fd.magCRS != null ? fd.magCRS : 0);
			setTrueCrs(fd != null && fd.trueCRS != null ? fd.trueCRS : 0);
		}
		@Override
		public void onFlightDataAvailable() {
		}
	};
	
	
	/**
	 * Only a full activity has a map fragment; otherwise this does nothing.
	 */
	private void setPrintVisible(boolean visible) {
		MapFragment mf = null;
		if (baseActivity.isFullActivity()) {
			mf = ((EldaTiaActivity)baseActivity).mapFragment;
		}
		
		if (mf != null) {
			mf.setPrintVisible(visible);
		}
	}
}
