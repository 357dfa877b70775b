/*
 * Holds one aircraft's weight-and-balance definition, loads and saves it as a tagged text file,
 * computes loaded weight, moment and centre of gravity against its envelope, and builds
 * AChartEngine series and renderers to draw the result. A static registry collects loaded
 * aircraft: loadAircraft fills it from the weight-and-balance directory through readAircraft, and
 * save goes through writeAircraft. compute() is the core call. It reads station weights and fuel
 * quantities set by callers, returns warning text or null, and leaves arm, weight, moment,
 * zero-fuel values and the worksheet in fields. getWBDataset and getWBRenderer read those fields
 * and the _maxwt set by computeRange, so compute() must run before charting.
 */
package com.eldatia.core;

import android.graphics.Color;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Aircraft {
	/**
	 * Registry of loaded aircraft, filled by register() and cleared by loadAircraft;
	 * lookupAircraft and getFirstAircraft search it in insertion order.
	 */
	static List<Aircraft> allAircraft = new LinkedList<Aircraft>();

	//  Unmodifable fields of the aircraft
	String identifier;
	float emptyweight, emptyarm;
	/**
	 * Envelope points in file order. Each computeRange overload pairs every entry with the next
	 * one and interpolates only when both share a category, so the points of one category must be
	 * contiguous and ascending by weight to form segments.
	 */
	List<WeightAndBalanceRange> ranges = new LinkedList<WeightAndBalanceRange>();
	/**
	 * Two tanks. Only fuel[0] can take its arm from the fuelarms table through mainfuelarm, and
	 * compute() leaves any tank whose max is not above zero out of the weight and moment sums.
	 */
	FuelTank[] fuel = {
		new FuelTank(), new FuelTank()
	};
	float maxzfwt;
	float maxldgwt;
	float maxva;
	/**
	 * Percent-MAC values at the forward and aft envelope limits; compute() sets pmac to 0 when
	 * either is not positive.
	 */
	float forwardmac, aftmac;
	FuelType fueltype;

	boolean advanced;

	private final BaseActivity baseActivity;

	// True if the ranges are definied in pure moments, rather than moment arm
	boolean rangeismoments;
	// True if the main fuel arm is a table
	boolean mainarmvariable;
	// True if the aux fuel arm is a table
	boolean auxarmvariable;

	// Modifiable
	boolean modified;
	/**
	 * File this aircraft was read from or last written to. writeAircraft deletes it when saving to
	 * a different file, so a changed identifier effectively renames the file.
	 */
	File onDisk;
	/**
	 * Step-by-step worksheet text rebuilt by each compute(), with trailing newlines removed.
	 */
	String homework = "";
	/**
	 * Loading stations in list order. compute() walks them to build the zero fuel weight and
	 * worksheet, and parseLimitation resolves station names against them.
	 */
	List<Station> stations = new LinkedList<Station>();
	List<Limitation> limitations = new LinkedList<Limitation> ();
	List<Trim> trims = new LinkedList<Trim>();
	/**
	 * Fuel quantity to arm table for the main tank, read only when mainarmvariable is set;
	 * mainfuelarm and getWBDataset expect it in ascending amt order.
	 */
	List<FuelArm> fuelarms = new LinkedList<FuelArm>();

	// Results of the last compute()
	float arm, weight, moment, totalfuel, zfmoment, zfarm, zfweight;
	/**
	 * OUTOFBOUNDS unless compute() finds the CG inside an envelope of that category.
	 */
	Category category, zfcategory;
	/**
	 * Interpolated trim setting from the last compute(), or null when there are no trims, no
	 * percent MAC, the weight fits no envelope, or pmac falls outside the trim table.
	 */
	Float trim;
	/**
	 * Fuel units that can be carried before reaching max landing weight: (maxldgwt - zfweight) /
	 * density.
	 */
	float maxldgfuel;

	/**
	 * Side effects of the last computeRange call: the smallest lower weight and largest upper
	 * weight over all consecutive range pairs, or -1 when there are fewer than two ranges.
	 */
	float _maxwt, _minwt; // Max and min gross weight
	/**
	 * Percent MAC of the last computed CG, interpolated linearly between forwardmac and aftmac.
	 */
	float pmac;

	public Aircraft(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		allAircraft.remove(this);
	}

	/**
	 * Returns the first station whose label matches case-insensitively, or null when none does.
	 */
	public Station getStation (String label) {
		for (int ii=0; ii<stations.size(); ii++) {
			Station st = stations.get(ii);
			if (st.label.equalsIgnoreCase(label))
				return st;
		}
		return null;
	}

	public void clearStations() {
		stations.clear();
	}

	public void addStation(float arm, int numfields, String label) {
		stations.add(new Station(label, arm, numfields));
	}

	// Register aircraft on 'allAircraft'
	public void register() {
		allAircraft.add(this);
	}

	/**
	 * One envelope point: at this weight the CG must lie between forward and aft. In moment mode
	 * these are moment/1000 values rather than arms.
	 */
	public class WeightAndBalanceRange implements Comparable<WeightAndBalanceRange>{
		float weight, forward, aft;
		Category category;

		public WeightAndBalanceRange(float weight, float forward, float aft, Category category) {
			this.weight = weight;
			this.forward = forward;
			this.aft = aft;
			this.category = category;
		}

		public WeightAndBalanceRange() {
		}

		/**
		 * Orders utility points before normal ones and then by weight, so a list sorted with it
		 * keeps each category contiguous and ascending as computeRange needs. OUTOFBOUNDS points
		 * are compared by weight only.
		 */
		public int compareTo(WeightAndBalanceRange another) {
			if(category == Category.UTILITY && another.category == Category.NORMAL)
				return -1;
			else if (category == Category.NORMAL && another.category == Category.UTILITY)
				return +1;

			else if (weight<another.weight)
				return -1;
			else if (weight>another.weight)
				return +1;
			else
				return 0;
		}
	}

	public class Station implements Comparable<Station>{
		final static int maxfields = 3;
		/**
		 * weights always has room for maxfields entries. Only the first numfields are summed by
		 * compute() and the limitation checks, and readAircraft clamps numfields to 1..maxfields.
		 */
		float arm, weights[] = new float[maxfields];
		int numfields;
		String label;
		public Station(String label, float arm, int numfields) {
			this.label = label;
			this.arm = arm;
			this.numfields = numfields;
		}

		public int compareTo(Station another) {
			if (arm>another.arm) return +1;
			else if (arm<another.arm) return -1;
			else return 0;
		}
	}

	/**
	 * value is the loaded quantity, in gallons or, for POUNDS fuel, pounds; max is the capacity;
	 * arm is the fixed arm that mainfuelarm returns when the table is not in use.
	 */
	public class FuelTank {
		String label = "";
		float max, value, arm, start, end;
	}

	/**
	 * One row of the main-tank table: the arm at a given fuel amount. Rows compare by amt.
	 */
	public class FuelArm implements Comparable<FuelArm> {
		float amt, arm, moment;

		public FuelArm (float amt, float arm, float moment) {
			this.amt = amt;
			this.arm = arm;
			this.moment = moment;
		}

		public int compareTo(FuelArm another) {
			if (amt > another.amt) return +1;
			else if (amt < another.amt) return -1;
			else return 0;
		}
	}

	/**
	 * Returns the main tank arm for qty. Without mainarmvariable this is the fixed fuel[0].arm.
	 * Otherwise it interpolates linearly in fuelarms, takes the nearest end row when qty lies
	 * outside the table, and returns null when the table is empty.
	 */
	public Float mainfuelarm(float qty) {
		if (!mainarmvariable)
			return new Float(fuel[0].arm);

		FuelArm down = null;
		FuelArm up = null;

		// Last table point at or below qty, first table point at or above it
		for (int ii=0; ii<fuelarms.size(); ii++) {
			FuelArm fa = fuelarms.get(ii);
			if (fa.amt <= qty)
				down = fa;
			if (fa.amt >= qty && up == null)
				up = fa;
		}

		// No usable table
		if (down == null && up == null)
			return null;

		// Outside the table, use the nearest end
		if (down == null)
			return up.arm;
		if (up == null)
			return down.arm;

		// We know the interpolation is safe beyond this point
		if (up.amt == down.amt)
			return down.arm;		//Any will do.

		// Example: rows (10, 100) and (20, 110) with qty 15 give 100 + 5 * 10 / 10 = 105.
		float val = down.arm + (qty-down.amt)*(up.arm-down.arm)/(up.amt-down.amt);
		Log.v("fuelarm", "Computed fuel arm between " + down.amt + " and " + up.amt + " = "+ val);
		return val;
	}

	/**
	 * A rule that the summed weights of the listed stations must not exceed maxwt; contents keeps
	 * the original text so writeAircraft can store it unchanged.
	 */
	public class Limitation {
		String contents;
		float maxwt;
		LinkedList<Station> stations = new LinkedList<Aircraft.Station>();
	}

	public class Trim implements Comparable<Trim> {
		float pmac, trim;
		public Trim(float pmac, float trim) {
			this.pmac = pmac;
			this.trim = trim;
		}

		public Trim() {
		}

		public int compareTo(Trim another) {
			if (pmac > another.pmac) return +1;
			else if (pmac < another.pmac) return -1;
			else return 0;
		}
	}

	/**
	 * Parses text of the form 'Station A + Station B <= 100' into a Limitation. It logs and
	 * returns null if the shape, the number or any station name is wrong. Station names are
	 * resolved now, so stations must be added before their limitations.
	 */
	public Limitation parseLimitation(String parsethis) {
		Limitation g = new Limitation();

		// Exactly one '<=' is required; 'a <= b <= c' splits into three parts and is rejected.
		String splitted[] = parsethis.split("\\<\\=");
		if (splitted.length != 2) {
			Log.v("parseLimitation", "Limitation '" + parsethis + "' not in expected for a + b <= limit for " + identifier);
			return null; // not in the form a + b <= limit
		}

		// Parse the max weight
		String r = splitted[1].trim();
		try {
			g.maxwt = Float.parseFloat (r);
		}
		catch (NumberFormatException e) {
			Log.v("parseLimitation", "Limitation '" + parsethis + "' does not have constant float for right hand side for " + identifier);
			return null;
		}

		String l = splitted[0].trim();
		String lsplit[] = l.split("\\+");
		if(lsplit.length < 1) {
			Log.v("limitations", "No fields found in '" + l +"' in " + identifier);
			return null;
		}
		for (int ii=0; ii<lsplit.length; ii++) {
			// Names are trimmed and matched case-insensitively, so 'fwd ext baggage' also finds
			// 'Fwd Ext Baggage'.
			Station st = getStation(lsplit[ii].trim());
			if (st == null) {
				Log.v("limitations", "No such station '" + lsplit[ii].trim() + "' while parsing limitation '" + parsethis + "' in " + identifier);
				return null;
			}
			g.stations.add(st);
		}
		g.contents = parsethis;
		return g;
	}

	/**
	 * Parses and appends a limitation; returns false and adds nothing when parsing fails.
	 */
	public boolean addLimitation(String lstring) {
		Limitation lv = parseLimitation(lstring);
		if (lv != null) {
			limitations.add(lv);
			return true;
		}
		return false;
	}

	public void addWeightAndBalanceRange (float weight, float forward, float aft, Category category) {
		WeightAndBalanceRange r = new WeightAndBalanceRange(weight, forward, aft, category);
		ranges.add(r);
	}

	public void addTrim(float pmac, float trim) {
		Trim t = new Trim(pmac, trim);
		trims.add(t);
	}

	/**
	 * Interpolates the forward and aft limits at weight x within category c only, with no CG test;
	 * the landing weight line uses it. Example with the N420DS normal points 2161 (94.5, 100.4)
	 * and 2646 (97.6, 100.4): at 2400, forward is 94.5 + 239 * 3.1 / 485 ≈ 96.03 and aft is 100.4.
	 */
	public WeightAndBalanceRange computeRange(float x, Category c) {
		WeightAndBalanceRange best = null;

		float maxwt = -1;
		float minwt = -1;

		// Every consecutive pair, of any category, feeds the min and max gross weight; if several
		// pairs cover x, the last one wins.
		for (int ii=0; ii<ranges.size()-1; ii++) {
			WeightAndBalanceRange down = ranges.get(ii);
			WeightAndBalanceRange up = ranges.get(ii+1);

			// Find the max and min weight
			if (ii == 0 || minwt > down.weight)
				minwt = down.weight;
			if (ii == 0 || maxwt < up.weight)
				maxwt = up.weight;

			if (x >= down.weight && x <= up.weight && down.category == c && up.category == c) {
				best = new WeightAndBalanceRange();
				best.weight = x;

				best.aft = down.aft
						+ (x-down.weight)*(up.aft-down.aft)/(up.weight-down.weight);
				best.forward = down.forward
						+ (x-down.weight)*(up.forward - down.forward)/(up.weight-down.weight);
				best.category = c;
			}
		}

		_maxwt = maxwt;
		_minwt = minwt;
		return best;
	}

	/**
	 * Finds the envelope at weight x that contains the CG, preferring utility over normal. It
	 * returns that range, or an OUTOFBOUNDS range spanning the widest limits of all segments
	 * covering x when none contains the CG. It returns null when no segment covers x, and it
	 * always sets _maxwt and _minwt.
	 */
	public WeightAndBalanceRange computeRange(float x, float moment, float arm) {
		// In moment mode the envelope is stored as moment/1000, so the arm argument is replaced by
		// that value.
		if (rangeismoments)
			arm = moment/1000f;
		// If we are in the current weight range in both utility and normal, take the utility.
		// We start looking at utility

		WeightAndBalanceRange best = null;
		// Utility is searched first and best is set only once, so a CG inside both envelopes
		// reports utility.
		Category categories[] = {Category.UTILITY, Category.NORMAL};

		float maxwt = -1;
		float minwt = -1;
		boolean found = false;
		// These starting values are replaced by the first covering segment, because found is still
		// false then.
		float maxaft=-1e8f;
		float minforward = 1e9f;

		for (int cc=0; cc<categories.length; cc++) {
			Category c = categories[cc];
			for (int ii=0; ii<ranges.size()-1; ii++) {
				WeightAndBalanceRange down = ranges.get(ii);
				WeightAndBalanceRange up = ranges.get(ii+1);

				// Find the max and min weight
				if ((ii == 0 && c==Category.UTILITY) || minwt > down.weight)
					minwt = down.weight;
				// Both passes scan the same pairs, so min and max end up as a single pass would
				// leave them.
				if ((ii == 0 && c==Category.UTILITY) || maxwt < up.weight)
					maxwt = up.weight;

				if (x >= down.weight && x <= up.weight && down.category == c && up.category == c) {
					float aftarm = down.aft
							+ (x-down.weight)*(up.aft-down.aft)/(up.weight-down.weight);
					float forwardarm = down.forward
							+ (x-down.weight)*(up.forward - down.forward)/(up.weight-down.weight);

					// See if this is maximal
					if (!found || aftarm>maxaft) maxaft = aftarm;
					if (!found || forwardarm<minforward) minforward = forwardarm;

					// CG within this range
					if(forwardarm <= arm && arm <= aftarm) {
						WeightAndBalanceRange possible = new WeightAndBalanceRange();
						possible.weight = x;
						possible.aft = aftarm;
						possible.forward = forwardarm;
						possible.category = c;
						if (possible.aft >= arm && possible.forward <= arm && best == null)
							best = possible;
					}

					found = true;
				}
			}

		}

		_maxwt = maxwt;
		_minwt = minwt;

		// In the special case that we didn't find a case that matched everything (say
		// we are completely out of the weight and CG envelope, we should return a range
		// one which certainly contains the truth.
		if (found && best == null) {
			// Example for N401ST at 2750: utility allows 105.0 to 108.2. A CG of 110 gives
			// OUTOFBOUNDS with forward 105.0 and aft 108.2.
			best = new WeightAndBalanceRange();
			best.weight = x;
			best.aft = maxaft;
			best.forward = minforward;
			best.category = Category.OUTOFBOUNDS;

		}

		return best;
	}

	/**
	 * Interpolates the trim setting for a percent MAC between consecutive trims rows, which must
	 * ascend by pmac. Returns null outside the table or with fewer than two rows.
	 */
	public Trim computeTrim(float pmac) {
		Trim trim = null;
		for (int ii=0; ii<trims.size()-1; ii++) {
			Trim down, up;
			down = trims.get(ii);
			up = trims.get(ii+1);
			if (pmac >= down.pmac && pmac <= up.pmac) {
				trim = new Trim();
				trim.pmac = pmac;
				trim.trim = down.trim + (pmac-down.pmac)*(up.trim-down.trim)/(up.pmac-down.pmac);
			}
		}
		return trim;
	}


	/**
	 * The chart adds the normal box and its renderer only when this is true.
	 */
	public boolean hasNormal() {
		for (int ii=0; ii<ranges.size(); ii++) {
			if(ranges.get(ii).category == Category.NORMAL)
				return true;
		}
		return false;
	}

	public boolean hasUtility() {
		for (int ii=0; ii<ranges.size(); ii++) {
			if(ranges.get(ii).category == Category.UTILITY)
				return true;
		}
		return false;
	}

	/**
	 * Fuel kinds with their weight per unit. The name is what writeAircraft stores and
	 * readAircraft matches. POUNDS has density 1, so its quantities are already weights.
	 */
	enum FuelType {
		AVGAS(0, "avgas", 6.01f),
		JETA(1, "jeta", 6.84f),
		POUNDS(2, "pounds", 1.0f),
		MOGAS(3, "mogas", 6.18f);

		private final int code;
		private final String name;
		private final float density;

		private FuelType(int code, String name, float density) {
			this.code = code;
			this.name = name;
			this.density = density;
		}

		int getCode() {
			return code;
		}

		@Override
		public String toString() {
			return name;
		}

		public float getDensity() {
			return density;
		}
	}

	/**
	 * OUTOFBOUNDS is never read from a file; it only marks computed results that fit no envelope.
	 */
	enum Category {
		OUTOFBOUNDS,
		UTILITY,
		NORMAL
	}

	/**
	 * Adds one closed outline for a category, with x as arm (or moment/1000) and y as weight. It
	 * runs up the forward limits in list order, back down the aft limits in reverse, then to the
	 * first forward point again. For the N420DS normal points this gives (94.5,2161), (97.6,2646),
	 * (100.4,2646), (100.4,2161), (94.5,2161).
	 */
	private void addWBBox(XYMultipleSeriesDataset ds, Category category) {
		XYSeries box;
		if(category == Category.UTILITY)
			box = new XYSeries("Utility");
		else
			box = new XYSeries("Normal");

		// First point, used to close the box
		WeightAndBalanceRange right = null;
		int ii = 0;
		for (ii=0; ii<ranges.size(); ii++) {
			WeightAndBalanceRange e = ranges.get(ii);
			if (e.category == category) {
				box.add(e.forward, e.weight);
				if (right == null)
					right = e;

			}
		}
		// The first loop leaves ii at ranges.size(), so --ii starts at the last entry.
		for (--ii; ii >= 0; --ii) {
			WeightAndBalanceRange e = ranges.get(ii);
			if (e.category == category)
				box.add(e.aft, e.weight);
		}
		if (right != null)
			box.add(right.forward, right.weight);

		ds.addSeries(box);
	}

	/**
	 * Builds one series renderer per series in the order getWBDataset adds them: normal box,
	 * utility box, current CG path, then the landing weight line. AChartEngine pairs renderers
	 * with series by index. Axis limits cover the envelope plus the empty and current CG, padded
	 * by a tenth of the span on each side. For N420DS, arms 94.5 to 100.4 pad by 0.59 and weights
	 * 1720 to 2646 pad by 92.6. size sets text sizes and margins.
	 */
	public XYMultipleSeriesRenderer getWBRenderer(float size) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		if(hasNormal()) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(0xff00aa00);
			r.setFillBelowLine(true);
			r.setFillBelowLineColor(0xffddffdd);
			r.setFillPoints(true);
			renderer.addSeriesRenderer(r);
		}

		if(hasUtility()) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(0xff0000aa);
			r.setFillBelowLine(true);
			r.setFillBelowLineColor(0xffddddff);
			r.setFillPoints(true);
			renderer.addSeriesRenderer(r);
		}

		// Current configuration
		XYSeriesRenderer r = new XYSeriesRenderer();

		r.setColor(0xffaa0000);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setLineWidth(BaseActivity.S(3));

		renderer.addSeriesRenderer(r);

		// If the maxldgwt is interesting, add it
		if (maxldgwt < _maxwt) {
			// Same test as getWBDataset, so both add the landing line together; _maxwt comes from
			// the last computeRange call.
			XYSeriesRenderer r1 = new XYSeriesRenderer();
			r1.setColor(0xff888888);
			r1.setFillPoints(true);
			renderer.addSeriesRenderer(r1);
		}

		// Max and min from range
		float maxwt=0, minwt=9999;
		float maxaft=0, minforward=9999;
		// The first entry replaces the starting values; with no ranges the starting values stay.
		for (int ii=0; ii<ranges.size(); ii++) {
			WeightAndBalanceRange r1 = ranges.get(ii);
			if (ii==0 || r1.weight < minwt)
				minwt = r1.weight;
			if (ii==0 || r1.weight > maxwt)
				maxwt = r1.weight;
			if (ii==0 || r1.forward < minforward)
				minforward = r1.forward;
			if (ii==0 || r1.aft > maxaft)
				maxaft = r1.aft;
		}

		// Add the current to the range of the graph
		float empty_arm = emptyarm;
		// In moment mode the empty point is plotted as empty moment/1000 to match the envelope
		// units.
		if (rangeismoments)
			empty_arm = empty_arm*emptyweight/1000f;
		float current_arm = arm;
		if (rangeismoments)
			current_arm = moment/1000f;
		if (empty_arm < minforward)
			minforward = empty_arm;
		if (empty_arm > maxaft)
			maxaft = empty_arm;
		if (current_arm < minforward)
			minforward = current_arm;
		if (current_arm > maxaft)
			maxaft = current_arm;

		renderer.setApplyBackgroundColor(true);
		double xrge = (maxaft-minforward)/10.;
		renderer.setXAxisMax(maxaft + xrge);
		renderer.setXAxisMin(minforward - xrge);
		double yrge = (maxwt-minwt)/10.;
		renderer.setYAxisMax(maxwt + yrge);
		renderer.setYAxisMin(minwt - yrge);
		renderer.setYLabels(10);
		renderer.setAntialiasing(true);
		renderer.setShowGrid(true);
		// Since we force applying the background color, which we
		// compute in BaseActivity, the nightmode is implemented in
		// here.

		renderer.setBackgroundColor(BaseActivity.nightMode ? Color.BLACK : 0xfff7f7f7);
		renderer.setAxesColor(BaseActivity.nightMode ? Color.WHITE : 0xff444444);
		renderer.setMarginsColor(BaseActivity.nightMode ? Color.BLACK : 0xfff7f7f7);
		int margins[] = new int [4];
		// AChartEngine takes margins as top, left, bottom, right.
		margins[0] = margins[1] = (int)(1.5*size);
		margins[2] = (int)(2.0*size);
		margins[3]=0;
		renderer.setMargins(margins);
		renderer.setLabelsColor(BaseActivity.nightMode ? 0xffcccccc : Color.BLACK);
		renderer.setLabelsTextSize(size);
		renderer.setFitLegend(true);
		renderer.setLegendTextSize(size);
		renderer.setChartTitle(identifier + " Weight and Balance");
		renderer.setChartTitleTextSize(size);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);
		renderer.setPointSize(BaseActivity.S(4));
		return renderer;
	}

	/**
	 * Builds the envelope outlines, the CG path and the landing weight line from the values of the
	 * last compute(). The CG path starts at the loaded point, passes through each fuel-table row
	 * below the current main tank quantity, from high to low, and ends at zero fuel. This traces
	 * the CG as the main tank burns.
	 */
	public XYMultipleSeriesDataset getWBDataset() {
		XYMultipleSeriesDataset ds = new XYMultipleSeriesDataset();
		if(hasNormal())
			addWBBox(ds, Category.NORMAL);

		if(hasUtility())
			addWBBox(ds, Category.UTILITY);

		// Now add the current configuration series
		XYSeries current = new XYSeries("CG Range");
		if (rangeismoments) {
			current.add(moment/1000f, weight);
			// Now traverse the fuel moment table
			if (mainarmvariable) {
				// Rows are visited from last to first, so with an ascending table the path runs
				// from more fuel to less.
				for(int ii=fuelarms.size()-1; ii >= 0; --ii){
					FuelArm f = fuelarms.get(ii);
					// Don't overflow the tank
					if(f.amt < fuel[0].value)
						current.add((zfmoment + f.amt*f.arm*fueltype.getDensity())/1000f,
								zfweight + f.amt*fueltype.getDensity());
				}
			}
			current.add(zfmoment/1000f, zfweight);
		}
		else {
			current.add(arm, weight);
			if (mainarmvariable) {
				for(int ii=fuelarms.size()-1; ii >= 0; --ii){
					FuelArm f = fuelarms.get(ii);
					// Don't overflow the tank
					if(f.amt < fuel[0].value) {
						// Each row's point is the zero fuel moment plus that fuel's weight times
						// its table arm; x is that moment divided by the new weight.
						float mom = zfmoment + f.amt*f.arm*fueltype.getDensity();
						float wt = zfweight + f.amt*fueltype.getDensity();
						current.add(mom/wt,wt);
					}
				}
			}
			current.add(zfarm, zfweight);
		}

		ds.addSeries(current);

		// Add a line for max landing weight if it would affect us -- note we add it as a
		// new series that is NOT connected to the current
		if (maxldgwt < _maxwt) {
			// Utility limits are tried first at max landing weight. If neither category covers
			// that weight, the series stays empty but is still added, keeping series and renderers
			// aligned.
			WeightAndBalanceRange landing = computeRange(maxldgwt, Category.UTILITY);
			if (landing == null)
				landing = computeRange(maxldgwt, Category.NORMAL);
			XYSeries ml = new XYSeries("Max Landing Weight");
			if (landing != null) {
				ml.add(landing.forward, maxldgwt);
				ml.add(landing.aft, maxldgwt);
			}
			ds.addSeries(ml);
		}

		return ds;
	}

	/**
	 * Creates three sample aircraft, writes each to the weight-and-balance directory and registers
	 * it. Stations are added before limitations because parseLimitation resolves station names.
	 */
	public static void loadSamples(BaseActivity baseActivity) {
		Aircraft ac = new Aircraft(baseActivity);
		ac.identifier = "N420DS";
		ac.emptyarm = 98.03f;
		ac.emptyweight = 1843.27f;
		ac.fuel[0].label = "Fuel";
		ac.fuel[0].max = 50;
		ac.fuel[0].arm = 103.5f;
		ac.maxzfwt = 2535;
		ac.maxldgwt = 2535;
		ac.maxva = 111;
		ac.addStation(90.6f, 2, "Front Seats");
		ac.addStation(128.0f,2, "Rear Seats");
		ac.addStation(153.1f,1, "Fwd Ext Baggage");
		ac.addStation(178.7f,1, "Aft Ext Baggage");
		ac.addLimitation("Fwd Ext Baggage <= 100.0");
		ac.addLimitation("Aft Ext Baggage <= 40.0");
		ac.addLimitation("Fwd Ext Baggage + Aft Ext Baggage <= 100.0");

		ac.addWeightAndBalanceRange(1720, 94.5f, 100.4f, Category.UTILITY);
		ac.addWeightAndBalanceRange(2161, 94.5f, 100.4f, Category.UTILITY);
		ac.addWeightAndBalanceRange(2161, 94.5f, 100.4f, Category.NORMAL);
		ac.addWeightAndBalanceRange(2646, 97.6f, 100.4f, Category.NORMAL);

		ac.fueltype = FuelType.AVGAS;
		ac.save();
		ac.register();

		ac = new Aircraft(baseActivity);
		ac.identifier = "N750XF";
		ac.emptyarm = 12.5f;
		ac.emptyweight = 881f;
		ac.fuel[0].label = "Fuel";
		ac.fuel[0].max = 30;
		ac.fuel[0].arm = 24.8f;
		ac.maxzfwt = 1440;
		ac.maxldgwt = 1440;
		ac.maxva = 70;
		ac.addStation(25.6f, 2, "Humans");
		ac.addStation(63.0f,1, "Baggage");
		ac.addLimitation("Baggage <= 40.0");

		ac.addWeightAndBalanceRange(881f,11.0f,20.0f, Category.NORMAL);
		ac.addWeightAndBalanceRange(1120f,11.0f,20.0f, Category.NORMAL);
		ac.addWeightAndBalanceRange(1440f,14.0f,20.0f, Category.NORMAL);

		ac.fueltype = FuelType.AVGAS;
		ac.advanced = true;
		ac.forwardmac = 19.0f;
		ac.aftmac = 34.0f;
		ac.save();
		ac.register();


		ac = new Aircraft(baseActivity);
		ac.identifier = "N401ST";
		ac.emptyarm = 106.36f;
		ac.emptyweight = 2663.38f;
		ac.fuel[0].label = "Fuel";
		ac.fuel[0].max = 98;
		ac.fuel[0].arm = 118f;
		ac.maxzfwt = 3300;
		ac.maxldgwt = 3420;
		ac.maxva = 180f;
		ac.addStation(110f, 2, "Front Seats");
		ac.addStation(141.4f, 2, "Rear Seats");
		ac.addStation(166.6f, 1, "Baggage (Main)");
		ac.addStation(199.8f, 1, "Baggage (Shelf)");
		// If a limitation fails here, N401ST is neither saved nor registered.
		if (!ac.addLimitation("Baggage (Shelf) <= 20.0")) {
			Log.v("acparser", "Failed to parse first limitation, abandoning");
			return;
		}
		if (!ac.addLimitation("Baggage (Main) + Baggage (Shelf) <= 120.0")) {
			Log.v("acparser", "Failed to parse second limitation, abandoning");
			return;
		}
		ac.addWeightAndBalanceRange(2750f,105.0f,108.2f, Category.UTILITY);
		ac.addWeightAndBalanceRange(2900f,105.0f,112.0f, Category.UTILITY);
		ac.addWeightAndBalanceRange(3600f,108.8f,112.0f, Category.UTILITY);
		ac.fueltype = FuelType.AVGAS;
		ac.save();
		ac.register();
	}

	/**
	 * Returns 0 for any text that is not a float, so bad values in a file become zeros instead of
	 * stopping the load.
	 */
	private static float parseFloatOrZero(String val) {
		float v;
		try {
			v = Float.parseFloat(val);
		} catch (NumberFormatException nfe) {
			v = 0;
		}
		return v;
	}

	/**
	 * Reads an aircraft file: a '#WBAC' first line, then 'tag = value' lines with case-insensitive
	 * tags. Returns null if the file can't be opened or the header is wrong. An exception while
	 * reading lines is printed, and the aircraft read so far is returned. Unknown tags and lines
	 * without '=' are skipped.
	 */
	static Aircraft readAircraft (BaseActivity baseActivity, File f) {
		Aircraft ac = null;
		FileReader fileReader;
		BufferedReader bufferedReader = null;
		try {
			fileReader = new FileReader(f);
		    bufferedReader = new BufferedReader(fileReader);
		    try {
			    String line = bufferedReader.readLine();

			    // Returns here still pass through the finally below, so the reader is closed.
			    if(line == null) return null;
			    if (!line.trim().equalsIgnoreCase("#WBAC")) {
			    	return null;
			    }
			    ac = new Aircraft(baseActivity);
			    ac.onDisk = f;
			    while((line = bufferedReader.readLine()) != null) {
			    	// Splits only at the first '=', so the '<=' inside a limitation value stays in
			    	// the value.
			    	String vars[] = line.split ("=", 2);
			    	if(vars.length != 2)
			    		continue;
			    	String tag = vars[0].trim();
			    	String value = vars[1].trim();
			    	if (tag.equalsIgnoreCase("identifier"))
			    		ac.identifier = value;
			    	else if (tag.equalsIgnoreCase("emptyweight")) {
			    		ac.emptyweight = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("emptyarm")) {
			    		ac.emptyarm = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("maxzfwt")) {
			    		ac.maxzfwt = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("maxldgwt")) {
			    		ac.maxldgwt = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("maxva")) {
			    		ac.maxva = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("forwardmac")) {
			    		ac.forwardmac = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("aftmac")) {
			    		ac.aftmac = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("fueltype")) {
			    		// Any value other than jeta, pounds or mogas reads as AVGAS.
			    		if (value.equalsIgnoreCase("jeta"))
			    			ac.fueltype = FuelType.JETA;
			    		else if (value.equalsIgnoreCase("mogas"))
			    			ac.fueltype = FuelType.MOGAS;
			    		else if (value.equalsIgnoreCase("pounds"))
			    			ac.fueltype = FuelType.POUNDS;
			    		else
			    			ac.fueltype = FuelType.AVGAS;
			    	}
			    	else if (tag.equalsIgnoreCase("fuel0label")) {
			    		ac.fuel[0].label = value;
			    	}
			    	else if (tag.equalsIgnoreCase("fuel0max")) {
			    		ac.fuel[0].max = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("fuel0arm")) {
			    		ac.fuel[0].arm = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("fuel1label")) {
			    		ac.fuel[1].label = value;
			    	}
			    	else if (tag.equalsIgnoreCase("fuel1max")) {
			    		ac.fuel[1].max = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("fuel1arm")) {
			    		ac.fuel[1].arm = parseFloatOrZero(value);
			    	}
			    	else if (tag.equalsIgnoreCase("advanced")) {
			    		ac.advanced = parseFloatOrZero(value) > 0;
			    	}
			    	else if (tag.equalsIgnoreCase("rangeismoments")) {
			    		ac.rangeismoments = parseFloatOrZero(value) > 0;
			    	}
			    	else if (tag.equalsIgnoreCase("mainarmvariable")) {
			    		ac.mainarmvariable = parseFloatOrZero(value) > 0;
			    	}
			    	else if (tag.equalsIgnoreCase("auxarmvariable")) {
			    		ac.auxarmvariable = parseFloatOrZero(value) > 0;
			    	}
			    	else if (tag.equalsIgnoreCase("wbrange")) {
			    		// Format: weight, category, forward, aft. Any category other than utility
			    		// becomes NORMAL. File order is the order in which ranges are paired.
			    		String comma[] = value.split (",", 4);
			    		if(comma.length == 4) {
			    			WeightAndBalanceRange range = ac.new WeightAndBalanceRange();
			    			range.weight = parseFloatOrZero(comma[0].trim());
			    			range.category =
			    					comma[1].trim().equalsIgnoreCase("utility") ? Category.UTILITY : Category.NORMAL;
			    			range.forward = parseFloatOrZero(comma[2].trim());
			    			range.aft = parseFloatOrZero(comma[3].trim());
			    			ac.ranges.add(range);
			    		}
			    	}
			    	else if (tag.equalsIgnoreCase("fuel0armtable")) {
			    		// Format: amount, arm, moment. Rows are kept in file order.
			    		String comma[] = value.split (",", 3);
			    		if (comma.length == 3) {
			    			FuelArm f1 = ac.new FuelArm(0,0,0);
			    			f1.amt = parseFloatOrZero(comma[0].trim());
			    			f1.arm = parseFloatOrZero(comma[1].trim());
			    			f1.moment = parseFloatOrZero(comma[2].trim());
			    			ac.fuelarms.add(f1);
			    		}
			    	}
			    	else if (tag.equalsIgnoreCase("station")) {
			    		// Format: arm, field count, label. The label comes last and the split
			    		// stops at three parts, so a label may contain commas.
			    		String comma[] = value.split (",", 3);
			    		if (comma.length == 3) {
			    			Station s = ac.new Station(comma[2].trim(),
			    					parseFloatOrZero(comma[0].trim()),
			    					(int)parseFloatOrZero(comma[1].trim()));
			    			if (s.numfields < 1)
			    				s.numfields = 1;
			    			if (s.numfields > Station.maxfields)
			    				s.numfields = Station.maxfields;
			    			ac.stations.add(s);
			    		}
			    	}
			    	else if (tag.equalsIgnoreCase("limitation")) {
			    		// Resolved against the stations read so far, so station lines must come
			    		// before limitation lines; writeAircraft writes them in that order.
			    		// Invalid limitations are dropped.
			    		Limitation v = ac.parseLimitation(value);
			    		if (v != null)
			    			ac.limitations.add(v);
			    	}
			    	else if (tag.equalsIgnoreCase("trim")) {
			    		// Format: percent MAC, trim.
			    		String comma[] = value.split (",", 2);
			    		if (comma.length == 2) {
			    			Trim t = ac.new Trim(parseFloatOrZero(comma[0].trim()),
			    					parseFloatOrZero(comma[1].trim()));
			    			ac.trims.add(t);
			    		}
			    	}

			    } //End while
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					bufferedReader.close();
				} catch (Exception ioe) {
					//Don't care
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return ac;
	}

	/**
	 * Writes the aircraft in the format readAircraft parses, with CRLF line endings, booleans as 1
	 * or 0, and ranges, stations and table rows in list order. After a successful write, the
	 * previous file is deleted if its path differs, and onDisk then points at the new one. Returns
	 * false on an I/O error.
	 */
	static boolean writeAircraft (File f, Aircraft ac) {
		FileWriter fileWriter = null;
	    BufferedWriter bufferedWriter = null;
		try {
			fileWriter = new FileWriter(f);
		    bufferedWriter = new BufferedWriter(fileWriter);

		    bufferedWriter.write("#WBAC\r\n");
		    bufferedWriter.write("identifier = " + ac.identifier + "\r\n");
		    bufferedWriter.write("emptyweight = " + ac.emptyweight + "\r\n");
		    bufferedWriter.write("emptyarm = " + ac.emptyarm + "\r\n");
		    bufferedWriter.write("maxzfwt = " + ac.maxzfwt + "\r\n");
		    bufferedWriter.write("maxldgwt = " + ac.maxldgwt + "\r\n");
		    bufferedWriter.write("maxva = " + ac.maxva + "\r\n");
		    bufferedWriter.write("forwardmac = " + ac.forwardmac + "\r\n");
		    bufferedWriter.write("aftmac = " + ac.aftmac + "\r\n");
		    bufferedWriter.write("advanced = " + (ac.advanced ? "1" : "0") + "\r\n");
		    // The lowercase name matches what readAircraft looks for.
		    bufferedWriter.write("fueltype = " + ac.fueltype.toString() + "\r\n");
		    bufferedWriter.write("fuel0label = " + ac.fuel[0].label + "\r\n");
		    bufferedWriter.write("fuel0max = " + ac.fuel[0].max + "\r\n");
		    bufferedWriter.write("fuel0arm = " + ac.fuel[0].arm + "\r\n");
		    bufferedWriter.write("fuel1label = " + ac.fuel[1].label + "\r\n");
		    bufferedWriter.write("fuel1max = " + ac.fuel[1].max + "\r\n");
		    bufferedWriter.write("fuel1arm = " + ac.fuel[1].arm + "\r\n");
		    bufferedWriter.write("rangeismoments = " + (ac.rangeismoments ? "1" : "0") + "\r\n");
		    bufferedWriter.write("mainarmvariable = " + (ac.mainarmvariable ? "1" : "0") + "\r\n");
		    bufferedWriter.write("auxarmvariable = " + (ac.auxarmvariable ? "1" : "0") + "\r\n");

		    for (int ii=0; ii<ac.ranges.size(); ii++) {
		    	WeightAndBalanceRange range = ac.ranges.get(ii);
		    	// Written as weight, category, forward, aft, the order readAircraft expects; any
		    	// category but utility is written as normal.
		    	bufferedWriter.write("wbrange = " + range.weight
		    			+ ", " + (range.category == Category.UTILITY ? "utility" : "normal")
		    			+ ", " + range.forward
		    			+ ", " + range.aft + "\r\n");
		    }

		    for (int ii=0; ii<ac.stations.size(); ii++) {
		    	Station st = ac.stations.get(ii);
		    	bufferedWriter.write("station = " + st.arm + ", " + st.numfields
		    			+ ", " + st.label + "\r\n");
		    }

		    for (int ii=0; ii<ac.limitations.size(); ii++) {
		    	String l = ac.limitations.get(ii).contents;
		    	bufferedWriter.write("limitation = " + l + "\r\n");
		    }

		    for (int ii=0; ii<ac.trims.size(); ii++) {
		    	Trim t = ac.trims.get(ii);
		    	bufferedWriter.write("trim = " + t.pmac + ", " + t.trim + "\r\n");
		    }

		    for (int ii=0; ii<ac.fuelarms.size(); ii++) {
		    	FuelArm r = ac.fuelarms.get(ii);
		    	bufferedWriter.write("fuel0armtable = " + r.amt + ", " +
		    			r.arm + ", " + r.moment + "\r\n");
		    }

		    bufferedWriter.close();
		    fileWriter.close();
		    if (ac.onDisk != null && ac.onDisk.compareTo(f) != 0) {
		    	//Delete the original
		    	ac.onDisk.delete();
		    }
		    ac.onDisk = f;
		    return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Saves to the identifier plus '.txt' in the weight-and-balance directory, so aircraft with
	 * the same identifier share one file.
	 */
	public boolean save() {
		File f = new File(baseActivity.paths.wbdir, identifier + ".txt");
		return writeAircraft(f, this);
	}

	/**
	 * Rebuilds the registry from the weight-and-balance directory. A missing directory is created
	 * and the registry left empty. Files ending in __tmp__.txt, non-files and files without the
	 * #WBAC header are skipped.
	 */
	public static void loadAircraft(BaseActivity baseActivity) {
		File dir = baseActivity.paths.wbdir;
		allAircraft.clear();
		if(!dir.isDirectory()) {
			dir.mkdir();
			return;
		}
		File files[] = dir.listFiles();
		// listFiles returns null when the directory can't be read.
		if (files == null) return;
		for(int ii=0; ii<files.length; ++ii) {
			String name = files[ii].getName();
			if (name.endsWith("__tmp__.txt"))
				continue;
			if (!files[ii].isFile())
				continue;
			Aircraft ac = readAircraft(baseActivity, files[ii]);
			if (ac != null)
				ac.register();

		}

	}

	/**
	 * Case-insensitive match on identifier; returns the first registered match or null.
	 */
	public static Aircraft lookupAircraft (String name) {
		for (int ii=0; ii<allAircraft.size(); ++ii) {
			Aircraft ac = allAircraft.get(ii);
			if(ac.identifier.equalsIgnoreCase(name))
				return ac;
		}
		return null;
	}

	public static Aircraft getFirstAircraft() {
		if (allAircraft.isEmpty())
			return null;
		return allAircraft.get(0);
	}

	/**
	 * Returns a new array of the current stations; the Station objects themselves are shared.
	 */
	public Station[] getStations() {
		return stations.toArray(new Station [0]);
	}

	/**
	 * Computes zero-fuel and total weight, moment and arm from station weights and fuel
	 * quantities. It checks them against max zero fuel weight, the envelope, tank capacities and
	 * limitations, and fills homework with the worked steps. It returns the collected warnings, or
	 * null when there are none. Results stay in arm, weight, moment, the zf fields, category,
	 * zfcategory, pmac, trim and maxldgfuel for the chart code.
	 */
	public String compute() {
		String legend = "";
		this.homework = "";
		this.totalfuel = 0;

		// Fuel quantities are multiplied by this density to get pounds.
		float fuelfactor = fueltype.getDensity();

		// Only a warning; the computation still runs with the given fuel.
		if (fuel[0].value + fuel[1].value < 1) {
			legend += "You need fuel to fly\n";
		}

		float zfweight, zfmoment;
		zfweight = emptyweight + 0;
		zfmoment = emptyweight*emptyarm + 0;
		for (int ii=0; ii<stations.size(); ++ii) {
			Station s = stations.get(ii);
			homework += s.label + ": ";
			float ww = 0;
			float mm = 0;
			for (int jj=0; jj<s.numfields; ++jj) {
				// Multi-field stations list each field, e.g. 'Front Seats: 170.0lbs + 180.0lbs =
				// 350.0lbs * 90.6in = 31710.0in-lbs'.
				if (s.numfields > 1) {
					if (jj+1 < s.numfields)
						homework += s.weights[jj] + "lbs + ";
					else
						homework += s.weights[jj] + "lbs = ";
				}
				ww += s.weights[jj];
				mm += s.weights[jj] * s.arm;
				zfweight += s.weights[jj];
				zfmoment += s.weights[jj] * s.arm;
			}

			homework += ww + "lbs * " + s.arm + "in = " + mm + "in-lbs\n";
		}
		if (zfweight > maxzfwt)
			legend += "Weight of " + zfweight + " without fuel exceeds max zero fuel weight of " + maxzfwt + "\n";
		else
			homework += "Zero Fuel Weight: " + zfweight + " <= " + maxzfwt + " (Max Zero Fuel Weight)\n";


		float fuelweight = 0;
		float fuelmoment = 0;
		// An overfull tank is reported, but its full value still counts toward weight and moment.
		for (int ii=0; ii<fuel.length; ii++) {
			if (fuel[ii].value > fuel[ii].max) {
				legend += fuel[ii].label + " can't be more than " + fuel[ii].max + ".\n";
			}
			if (fuel[ii].max > 0) {
				// The computed main arm is written into fuel[0].arm so the worksheet and moment
				// use it. It is restored below, so later calls and saving still see the configured
				// fixed arm.
				float savedarm = fuel[ii].arm;
				if (ii == 0) {
					Float computedarm = mainfuelarm (fuel[ii].value);

					if (computedarm == null) {
						// When the table is empty, this large negative arm goes into the fuel
						// moment and the worksheet notes the missing table.
						this.fuel[ii].arm = -999999;
						homework += "Main fuel arm is supposed to be a table, but table is not specified";
					}
					else
						this.fuel[ii].arm = computedarm.floatValue();
				}

				homework +=
					fuel[ii].label + ": " +
				fuel[ii].value + "gal * " +
				fuelfactor + "lbs/gal = " +
				fuel[ii].value*fuelfactor + " * " +
				fuel[ii].arm + "in = " +
				fuel[ii].value*fuelfactor*fuel[ii].arm + "in-lbs\n";

				// Example: 40 gal of avgas is 40 * 6.01 = 240.4 lbs, which at 103.5 in gives
				// 24881.4 in-lbs.
				fuelweight += fuel[ii].value*fuelfactor;
				fuelmoment += fuel[ii].arm*fuel[ii].value*fuelfactor;
				totalfuel += fuel[ii].value;

				fuel[ii].arm = savedarm;

			}
		}

		// Zero fuel weight, moment and category
		this.zfweight = zfweight;
		this.zfmoment = zfmoment;
		this.zfarm = zfmoment/zfweight;
		zfcategory = Category.OUTOFBOUNDS;
		// The zero fuel category is the returned range's category only if the zero fuel CG lies
		// within its limits, so an OUTOFBOUNDS range keeps it OUTOFBOUNDS either way.
		WeightAndBalanceRange range = computeRange(this.zfweight, this.zfmoment, this.zfarm);
		if (range != null) {
			float zfz = rangeismoments ? this.zfmoment/1000f : this.zfarm;
			if (zfz >= range.forward && zfz <= range.aft)
				zfcategory = range.category;
		}

		float totalweight = zfweight + fuelweight;
		float totalmoment = zfmoment + fuelmoment;
		float totalarm = totalmoment/totalweight;

		// This call also sets _maxwt and _minwt for the messages below and for the chart.
		WeightAndBalanceRange s = computeRange(totalweight, totalmoment, totalarm);

		// Cleared each run so a trim from an earlier configuration does not persist.
		trim = null;

		// null means no segment covers the total weight: it is above, below or between the
		// envelope's weights.
		if (s == null) {
			if (totalweight > _maxwt) {
				legend += "Total weight of " + totalweight
					+ " exceeds Max Gross Weight of " + _maxwt
					+ " by " + (totalweight - _maxwt) + ".\n";
				// Example: with _maxwt 2646 and zero fuel weight 2300 on avgas, (2646 - 2300) /
				// 6.01 ≈ 57.6 gallons.
				if (this.zfweight <= maxzfwt) {
					legend += "Max total fuel in gallons for this empty weight would be " +
							(_maxwt-this.zfweight)/fuelfactor + ".\n";
				}
			}
			else if (totalweight < _minwt) {
				legend += "Total weight of " + totalweight
						+ " is less than Minimum Gross Weight of " + _minwt
						+ " by " + (_minwt - totalweight) + ".\n";
			}
			else
				legend += "Couldn't find a moment arm range for this weight.\n";

			category = Category.OUTOFBOUNDS;
			pmac = 0;
		}
		else {
			// Compared in the envelope's units: moment/1000 in moment mode, arm otherwise.
			float arm = rangeismoments ? totalmoment/1000f : totalarm;
			if (arm < s.forward)
				legend += "Center of Gravity of " + arm + " is in front of forward most CG of " + s.forward + " for this weight.\n";
			else if (arm > s.aft)
				legend += "Center of Gravity of " + arm + " is aft of aft most CG of " + s.aft + " for this weight.\n";
			else
				homework += "Aircraft CG: " + s.forward + " <= " + arm + " <= " + s.aft + "\n";

			// Compute % MAC
			if (forwardmac <= 0 || aftmac <= 0)
				pmac = 0.0f;
			else {
				// Maps the CG's position within the envelope at this weight linearly onto the MAC
				// range. Example for N750XF at 1120: limits 11.0 to 20.0, CG 15.5 and MAC 19 to 34
				// give 19 + 15 * 4.5 / 9 = 26.5.
				pmac = forwardmac + (aftmac-forwardmac)*(arm-s.forward)/(s.aft-s.forward);

				if (trims.size() > 0) {
					// Now we have CG in MAC, let's see if we can find a trim value
					Trim t = computeTrim(pmac);
					if (t == null)
						legend += "No trim setting for " + pmac + " percent MAC.\n";
					else {
						this.trim = new Float(t.trim);
						homework += "Aircraft Trim: " + this.trim + "\n";
					}
				}
			}
			// OUTOFBOUNDS when no single envelope contained the CG.
			category = s.category;
		}

		// Now we check the limitations
		for (int ii=0; ii<limitations.size(); ++ii) {
			Limitation l = limitations.get(ii);
			// Sums every used field of each listed station; a total equal to maxwt passes.
			float tweight = 0;
			for (int jj=0; jj<l.stations.size(); ++jj) {
				Station s1 = l.stations.get(jj);
				for (int kk=0; kk<s1.numfields; ++kk) {
					tweight += s1.weights[kk];
				}
			}
			if (tweight > l.maxwt) {
				legend += l.contents + " fails for this configuration.\n";
			}
			else {
				homework += l.contents + " passes\n";
			}
		}

		homework = stripNewLines(homework);
		arm = totalarm;
		weight = totalweight;
		moment = totalmoment;
		// Uses the zero fuel weight, so it gives the fuel that fits under max landing weight; it
		// is negative when the zero fuel weight already exceeds that weight.
		maxldgfuel = (maxldgwt - zfweight)/fuelfactor;
		if (legend.length() > 0)
			return stripNewLines(legend);
		return null;
	}

	/**
	 * Trims surrounding whitespace, which also drops trailing newlines; null is returned
	 * unchanged.
	 */
	public String stripNewLines(String s) {
		if (s == null) return s;
		s = s.trim();
		while (s.endsWith("\n")) {
			s = s.substring(0,s.length()-1);
		}
		return s;
	}

}
