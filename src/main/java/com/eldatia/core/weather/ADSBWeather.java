/*
 * Ingests decoded GDL90 uplink products into weather state and draws ADSB radar as a map layer.
 * handleGBR routes radar block reports into localRadar or conusRadar, each recording per block
 * either a packed tile or the time the block was reported empty, and tells the active
 * ADSBRadarLayer to drop the affected panel. The layer's ADSBMap picks the local or the conusRadar
 * chart by screen scale, and drawComplete summarises how old the blocks covering a panel are. Text
 * reports go through handleDLACString, which files METAR/SPECI, TAF, PIREP and WINDS messages into
 * the caches it inherits.
 */
package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.eldatia.core.ADSBWeatherMap;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.GDL90;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.R;
import com.eldatia.core.SingleMap;
import com.eldatia.core.Util;
import com.eldatia.core.layers.RadarLayer;

import java.util.ArrayList;

public abstract class ADSBWeather extends Weather {

	/**
	 * Inner class, so it reads the outer showRadarAge and showRadarIndex flags and baseActivity
	 * directly.
	 */
	class ADSBRadarLayer extends RadarLayer {
		public ADSBRadarLayer(ImageViewer parent, double scale){
			this(parent, scale, 0x80);
		}
		public ADSBRadarLayer(ImageViewer parent, double scale, int alpha) {
			super(parent,scale, alpha);
			emptyBitmap = Util.decodeBitmapResource(baseActivity.getResources(), R.drawable.empty, false);
		}
		/**
		 * Maps a block number to its panel through the chart and drops that panel so it is redrawn
		 * from updated data; does nothing when no chart is set or the block has no panel.
		 */
		public void resetBlock(int block) {
			if (chart == null) {
				return;
			}
			Point panel = ((ADSBWeatherMap) chart).blockToPanel(block);
			if (panel != null)
				dropPanel(panel.x, panel.y);
		}

		@Override
		protected void drawComplete(boolean found, Canvas cv, double nowScale, Rect panel, int flags) {
			if (chart == null) {
				return;
			}
			// Starts at Long.MAX_VALUE so any block with a timestamp lowers it; if it stays there,
			// no covered block had data and the title reads unavailable.
			long oldestTS = Long.MAX_VALUE;
			RadarData radarData = ((ADSBWeatherMap) chart).getRadarData();
			for (int x=panel.left; x<=panel.right; x++) {
				for (int y=panel.top; y<=panel.bottom; y++) {
					int block = ((ADSBWeatherMap) chart).xyToBlock(x, y);
					// -1 means the block was never reported empty, so its tile decides; a
					// non-empty block with no tile clears found, flagging the whole panel as
					// incomplete.
					long ts = radarData.emptyBlocks.get(block, -1L);
					if(ts == -1) {
						// not empty
						RadarTile rt = radarData.blocks.get(block);
						if (rt==null) {
							found=false;
						}
						else {
							if (rt.ts < oldestTS)
								oldestTS= rt.ts;
						}
					}
					else {
						if (ts < oldestTS)
							oldestTS = ts;
					}
				}
			}
			String title;
			if (oldestTS < Long.MAX_VALUE) {
				// Age of the oldest block in whole minutes: a block stamped 330000 ms ago gives
				// 330000/1000/60 = 5.
				long timeSinceUpdate = (System.currentTimeMillis()-oldestTS)/1000/60;
				title="age "+timeSinceUpdate+" min";
			}
			else
				title="unavailable";
			updateNotification(!found, "ADSB");
			updateNexradInfo(title);
		}

		@Override
		public void resetRadar(long ts) {
			updateNotification(false, "ADSB");
		}

		/**
		 * Overlays the block's age in seconds or its index, age taking precedence when both flags
		 * are on; with neither set it draws nothing.
		 */
		@Override
		public void mapTileComplete(Canvas cv, Rect panel, int xStart, int yStart) {
			if (chart == null) {
				return;
			}
			String text;
			ADSBWeatherMap weather = (ADSBWeatherMap) chart;
			int block = weather.xyToBlock(xStart, yStart);
			if (showRadarAge) {
				RadarData radarData = weather.getRadarData();
				long ageInfo = radarData.emptyBlocks.get(block,-1L);
				if (ageInfo == -1) {
					// not empty
					RadarTile rt = radarData.blocks.get(block);
					if (rt != null) {
						ageInfo = rt.ts;
					}
				}
				// -1 is kept when the block is neither empty nor has a tile, so the overlay prints
				// -1 instead of an age.
				long age = ageInfo == -1 ? ageInfo : (System.currentTimeMillis() - ageInfo) / 1000;
				text=String.format("%d",age);
			}
			else if (showRadarIndex)
				text=String.format("%d",block);
			else
				return;
			Paint paint = new Paint();
			paint.setColor(0xFF000000);
			paint.setStyle(Paint.Style.STROKE);
			cv.drawRect(panel, paint);
			paint.setTextSize(24);
			paint.setColor(0xFFE00000);
			cv.drawText(text, panel.left + 2, panel.top + 30, paint);
		}
	}

	/**
	 * Chart order matters: index 0 is the localRadar map and index 1 the conusRadar map, which
	 * findMap relies on.
	 */
	class ADSBMap extends Map {

		public ADSBMap(EldaTiaActivity base) {
			super(base);
			charts = new ArrayList<SingleMap>();
			type = "radar";
			charts.add(new ADSBWeatherMap(base, 1, ADSBWeather.this, localRadar));
			charts.add(new ADSBWeatherMap(base, 5, ADSBWeather.this, conusRadar));
		}

		@Override
		public SingleMap findMap(double lat, double lon, double screenScale, boolean check) {
			if (charts == null) {
				return null;
			}
			// Below a screen scale of 10 the local chart is used, otherwise the conusRadar one;
			// lat and lon are ignored, and goodMap accepts every position.
			if (screenScale < 10.0) {
				return charts.get(0);
			} else {
				return charts.get(1);
			}
		}

		@Override
		public boolean goodMap(double lat, double lon, String checkMapName) {
			return true;
		}
	}

	/**
	 * Per-block state keyed by block number: blocks holds received tiles, emptyBlocks the time a
	 * block was reported empty. addBlocks removes a block from one array whenever it puts it into
	 * the other.
	 */
	public static class RadarData {
		public SparseArray<Long> emptyBlocks;
		public SparseArray<RadarTile> blocks;
		public RadarData() {
			emptyBlocks = new SparseArray<>();
			blocks = new SparseArray<>();
		}
		protected void addBlocks(GDL90.GBR g, ADSBRadarLayer radarLayer) {
			// An RLE report carries one block's data; any other report lists blocks that are now
			// empty, all stamped with the same current time.
			if (g.isRLE) {
				RadarTile rt=new RadarTile(g.data);
				blocks.put(g.blockNumber, rt);
				emptyBlocks.delete(g.blockNumber);
				if (radarLayer != null)
					radarLayer.resetBlock(g.blockNumber);
			}
			else {
				long now = System.currentTimeMillis();
				for (int block : g.getEmptyList()) {
					emptyBlocks.put(block, now);
					blocks.delete(block);
					if (radarLayer != null)
						radarLayer.resetBlock(block);
				}
			}
		}
	}
	/**
	 * ts is set when the tile is built, i.e. when its report is ingested, and is what the age
	 * displays measure from.
	 */
	public static class RadarTile {
		public long ts;
		public byte[] packedData;
		public RadarTile(byte[] packedData) {
			ts = System.currentTimeMillis();
			this.packedData = packedData;
		}
		public int[] getPixels() {
			return GDL90.getPixels(packedData);
		}
	}

	public RadarData conusRadar = new RadarData();
	public RadarData localRadar = new RadarData();
	public boolean showRadarAge = false;
	public boolean showRadarIndex = false;

	CheckBox radarCheckBox;

	public ADSBWeather(BaseActivity base, Runnable onAsyncFinished, Database db) {
		super(base, onAsyncFinished, db);
		weatherLayerResource = R.id.adsblayers_container;
	}

	@Override
	public void setupLayerSelector(final EldaTiaActivity mapView, final ImageViewer iv, View container, final View layers) {
		super.setupLayerSelector(mapView, iv, container, layers);

		radarCheckBox = (CheckBox) layers.findViewById(R.id.adsb_radar);
		// The listener is cleared before setChecked so restoring the saved state does not fire a
		// listener left from an earlier setup.
		radarCheckBox.setOnCheckedChangeListener(null);
		radarCheckBox.setChecked(getShowRadar());
		radarCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				setShowRadar(checked);
				// Rebuilding after the toggle creates or removes weatherLayer; turning radar off
				// also clears the nexrad info on the message box.
				setupMapLayer(mapView, iv);
				if (!getShowRadar())
					iv.msgBox.setNexrad(null);
				iv.redrawNowAsync();
			}
		});

		CheckBox showWinds = (CheckBox) layers.findViewById(R.id.sfc_winds);
		showWinds.setChecked(getWindAltitude()==0);
		showWinds.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						// Checked selects wind altitude 0; unchecked stores -1.
						setWindAltitude(checked ? 0 : -1);
						iv.redrawNowAsync();
					}
				});
	}

	@Override
	public void setupMapLayer(EldaTiaActivity mapView, ImageViewer iv) {
		if (getShowRadar()) {
			// An existing ADSBRadarLayer is kept and only reset, so its map stays; any other layer
			// type is replaced by a new layer.
			if (weatherLayer != null && weatherLayer instanceof ADSBRadarLayer) {
				// Just refresh the layer
				((ADSBRadarLayer)weatherLayer).resetRadar();
			}
			else {
				ADSBRadarLayer radar = new ADSBRadarLayer(iv, iv.getScreenScale(), 0x77);
				radar.setMap(new ADSBMap(mapView));
				radar.resetRadar();
				weatherLayer = radar;
				syncLoopRadar();
			}
		}
		else
			weatherLayer = null;
	}

	@Override
	public void syncLoopRadar() {
		super.syncLoopRadar();
		if (iv != null && iv.msgBox != null)
			iv.msgBox.setNexradLabel(false);
	}

	protected void handleAerodromeText(GDL90.AerodromeTextHeader t) {
		
		if (t.text == null) 
			return;
		
		if((null != t.location ) && (t.location.length() > 0) && (t.text.contains("NOTAM"))){
			addNOTAM(t.location, t.text);
		}
	}

	protected void handleGBR(GDL90.GBR gbr) {
		// Product 63 goes to localRadar; product 64 goes to conusRadar only at resolution 5; every
		// other report is ignored. With a null weatherLayer the data is still stored, just without
		// a panel reset.
		RadarData radarData = gbr.productId == 63 ? localRadar : (gbr.productId == 64 && gbr.resolution == 5 ? conusRadar : null);
		if (radarData != null)
			radarData.addBlocks(gbr, (ADSBRadarLayer) weatherLayer);
	}

	protected void handleDLACString(String text) {

		// Each prefix branch also needs a space in the text and returns once handled, so only one
		// branch runs; unmatched text is only logged.
		if ((text.startsWith("METAR") || text.startsWith("SPECI")) && text.indexOf(' ')>0) {
			Metars.Metar metar = cacheMetar(text);
			if (metar != null && metar.isNew()) {
				baseActivity.postNewWeatherHighlights();
			}
			return;
		}

		if (text.startsWith("TAF") && text.indexOf(' ')>0) {

			// The second space-separated token is the station, and a newer TAF for it replaces the
			// stored one.
			String location = text.split(" ")[1];
			Tafs.Taf taf = new Tafs.Taf(text);

			tafs.put(location, taf);

			return;
		}

		if (text.startsWith("PIREP") && text.indexOf(' ')>0) {
			// PIREPs without a resolved location are dropped.
			Pirep pirep =  new Pirep(text, db);
			if (pirep.location != null)
				pireps.add(pirep.location, pirep);
			return;
		}

		if (text.startsWith("WINDS") && text.indexOf(' ')>0) {

			if (text.length() < 4)
				return;

			String location = text.split(" ")[1];

			if (location.length() < 4)
				return;

			// The first three characters name the wind station, e.g. location ABCD gives ABC; two
			// station codes are swapped for other identifiers before lookup, and airports are
			// tried before fixes, so a station matching neither is logged and skipped.
			String windsStation = location.substring(0, 3);
			String icaoLocation = windsStation;

			if (icaoLocation.equals("HAT")) {
				icaoLocation = "HSE";
			}

			if (icaoLocation.equals("MQT")) {
				icaoLocation = "5Y7";
			}

			BaseGeoPoint airport = db.findAirport(icaoLocation);

			if (airport == null)
				airport = db.findFix(icaoLocation);

			if (airport == null) {
				Log.v("EldaTia", "Cannot find airport for WINDS " + windsStation);
				return;
			}

			Winds.ingest(windsStation, airport.lat, airport.lon, text);
			return;
		}

		Log.v("XXXXXXXXX","Unknown text "+text);
	}

	public void toggleRadarAge() {
		showRadarAge = !showRadarAge;
	}

	public void toggleRadarIndex() {
		showRadarIndex = !showRadarIndex;
	}
}
