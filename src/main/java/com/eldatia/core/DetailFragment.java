/*
 * Shows the details of one airport, either as native views filled from the local database or as a
 * web page fetched in the background when the activity is not a full one or the database is not
 * usable. onCreate reads the identifier and direct-to flag from the arguments, and onCreateView
 * builds the content through buildRootView and setupViews and wraps it in a container. That
 * container lets useNightMode swap in a rebuilt view. Chart downloads run DocumentRunnable on
 * background threads, which post UpdateButton and FinishDownload back to the UI thread. NOTAMs are
 * requested last and arrive through onNotamsComplete.
 */
package com.eldatia.core;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldatia.core.weather.NOTAM;
import com.eldatia.core.weather.Weather;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DetailFragment extends BaseFragment implements Weather.NotamsComplete
{
	private final static String ARG_AIRPORT_IDENT = "com.eldatia.value.ident";
	private final static String ARG_DIRECT_TO     = "com.eldatia.value.directto";

	/**
	 * Display data for one procedure type: an empty description means no type label is shown,
	 * geoIcon replaces icon for plates whose grFlag is set, and priority is the string sort key
	 * used when ordering charts.
	 */
	private class ProcTypeInfo
	{
		public final String description;
		public final int icon;
		public final Integer geoIcon;
		public final String priority;

		public ProcTypeInfo(final String description, final int icon,
				final Integer geoIcon, final String priority)
		{
			this.description = description;
			this.icon = icon;
			this.geoIcon = geoIcon;
			this.priority = priority;
		}
	}

	private String airportIdent;
	/**
	 * -1 means no saved scroll position; onDestroyView stores the scroll offset and buildRootView
	 * restores it once, then resets it to -1.
	 */
	private float savedYScroll = -1.f;

	/**
	 * The identifier and flag travel in the fragment arguments rather than in fields, so they are
	 * still there when the system recreates the fragment and onCreate reads them again.
	 */
	public static DetailFragment newInstance(final String airportIdent,
			final boolean directTo)
	{
		DetailFragment fragment = new DetailFragment();

		Bundle args = new Bundle();
		args.putString(ARG_AIRPORT_IDENT, airportIdent);
		args.putBoolean(ARG_DIRECT_TO, directTo);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Set by buildRootView before setupViews runs, because every inflate call in the setup methods
	 * depends on it.
	 */
	private LayoutInflater inflater;

	/**
	 * Downloads plates on a background thread in one of two modes. With chartsRoot set, it
	 * downloads every plate tagged on a chart button in the list and ignores plate and button.
	 * With chartsRoot null, it downloads only plate. All UI work is posted back to the activity.
	 */
	public static class DocumentRunnable implements Runnable
	{
		private BaseActivity baseActivity;
		private Plate plate;
		private Button button;
		private View chartsRoot;
		private SimpleProgressDialog dialog;

		public DocumentRunnable(BaseActivity baseActivity, Plate plate, Button button,
				View chartsRoot, SimpleProgressDialog dialog)
		{
			this.baseActivity = baseActivity;
			this.plate = plate;
			this.button = button;
			this.chartsRoot = chartsRoot;
			this.dialog = dialog;
		}

		@Override
		public void run()
		{
			// Without an activity there are no paths and nowhere to post results, so nothing is
			// done.
			if (this.baseActivity == null) {
				return;
			}

			if (this.chartsRoot != null) {
				LinearLayout list = (LinearLayout)this.chartsRoot.findViewById(R.id.charts_detail);
				boolean ok = true;
				// Each row inflated by inflateCharts carries its Plate as the tag of its viewchart
				// button, so the list itself is the source of the plates to fetch.
				for (int i = 0; i < list.getChildCount(); i++) {
					View plateView = list.getChildAt(i);
					Button chartButton = (Button)plateView.findViewById(R.id.viewchart);
					if (chartButton != null) {
						Plate plate;

						plate = (Plate)chartButton.getTag();
						if (plate != null) {
							final boolean ok1;

							ok1 = plate.download(this.dialog, this.baseActivity.paths, false);
							// ok becomes false as soon as any single download fails, and it stays
							// false for the rest of the loop.
							ok &= ok1;

							// Each button is relabelled on the UI thread as soon as its own
							// download ends, not when the whole batch is finished.
							this.baseActivity.post(new UpdateButton(chartButton, plate));
						}
					}
				}

				// The download-all button is passed only when every plate succeeded, so it is
				// hidden only after a full success and stays visible for a retry otherwise.
				this.baseActivity.post(new FinishDownload(this.baseActivity, this.dialog, null, null,
						ok ? (Button)this.chartsRoot.findViewById(R.id.downloadall) : null));
			} else {
				// single mode
				this.plate.download(dialog, this.baseActivity.paths, true);
				this.baseActivity.post(new FinishDownload(this.baseActivity, dialog, this.plate,
						this.button, null));
			}
		}
	}

	/**
	 * Relabels a chart button from whether the plate file now exists; it is posted to the UI
	 * thread because it touches a view.
	 */
	public static class UpdateButton implements Runnable
	{
		private Button button;
		private Plate plate;

		public UpdateButton(Button button, Plate plate)
		{
			this.button = button;
			this.plate = plate;
		}

		@Override
		public void run()
		{
			this.button.setText(this.plate.exists() ? "View" : "Download");
		}
	}

	/**
	 * Runs on the UI thread after a download. It closes the progress dialog, hides the
	 * download-all button in bulk mode, and in single mode opens the plate or reports a failure.
	 */
	public static class FinishDownload implements Runnable
	{
		private Button button;
		private BaseActivity baseActivity;
		private Plate plate;
		private Button downloadAll;
		private SimpleProgressDialog dialog;

		public FinishDownload(BaseActivity baseActivity, SimpleProgressDialog dialog,
				Plate plate, Button button, Button downloadAll)
		{
			this.baseActivity = baseActivity;
			this.dialog = dialog;
			this.plate = plate;
			this.button = button;
			this.downloadAll = downloadAll;
		}

		@Override
		public void run()
		{
			// Dismiss may fail if the dialog or its window is already gone, and that must not stop
			// the button and plate handling below.
			try {
				this.dialog.dismiss();
			} catch (Exception e) {
				// ignore
			}

			if (this.downloadAll != null) {
				// All run
				this.downloadAll.setVisibility(View.GONE);
			}

			// Single run
			if (this.plate != null) {
				if (plate.exists()) {
					if (this.button != null) {
						// Only the word Download is replaced, so any other text on the button is
						// kept.
						this.button.setText(this.button.getText().toString().replaceAll("Download", "View"));
					}
					this.plate.show(this.baseActivity);
				} else {
					this.baseActivity.toast("Download failed.");
				}
			}
		}
	}

	/**
	 * Shared by the whole procedure row and its viewchart button; both carry the same Plate tag,
	 * so either click opens the plate if it is on disk and downloads it if not.
	 */
	private final View.OnClickListener viewOrDownload = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Plate plate;

			plate = (Plate)view.getTag();
			if (plate.exists()) {
				plate.show(baseActivity);
			} else {
				beginDownload(plate, view);
			}
		}
	};

	/**
	 * view is either the clicked row or the button itself. findViewById also matches the view it
	 * is called on, so the button is found in both cases.
	 */
	private void beginDownload(Plate plate, View view)
	{
		if (plate != null && view != null) {
			Button button;
			String title;

			button = (Button)view.findViewById(R.id.viewchart);

			title = "Download " + plate.name;
			BaseActivity.backgroundTaskImmediate(
					new Thread(
							new DocumentRunnable(this.baseActivity, plate, button, null,
									new SimpleProgressDialog(this.baseActivity, title)),
							title));
		}
	}

	/**
	 * Bulk download: passes the charts section as chartsRoot and no single plate, so
	 * DocumentRunnable walks every row; the title uses the identifier shown on screen.
	 */
	private void beginAllDownload()
	{
		String title;

		title = "Download All " + ((TextView)this.rootView.findViewById(R.id.ident)).getText() + " Documents";
		BaseActivity.backgroundTaskShort(
				new Thread(
						new DocumentRunnable(this.baseActivity,
								null,
								null,
								this.rootView.findViewById(R.id.charts),
								new SimpleProgressDialog(this.baseActivity, title)),
								title));
	}

	/**
	 * Reads the fuel column as fixed five-character fields. For example, "100LLA1   " splits into
	 * "100LL" and "A1", which gives "100LL, Jet-A1". Codes starting with A1 are checked before
	 * those starting with A so that A1 is not turned into Jet-A. An empty input gives "None".
	 */
	private String parseFuel(String fuel)
	{
		String fuels = "";

		for (int i = 0; i < fuel.length(); i += 5) {
			// The last field may be shorter than five characters, so the end index is clamped to
			// the string length.
			String f = fuel.substring(i, i+5 > fuel.length() ? fuel.length() : i+5).trim();

			if (f.startsWith("A1")) {
				f = "Jet-A1";
			} else if (f.startsWith("A")) {
				f = "Jet-A";
			}
			if (fuels.length() > 0) {
				fuels = fuels + ", ";
			}
			fuels += f;
		}

		if (fuels.length() < 1) {
			fuels = "None";
		}

		return fuels;
	}

	/**
	 * Leading and trailing spaces are trimmed first; any code not listed, including an empty one,
	 * gives "None".
	 */
	private String parseBeacon(String code) {
		code = code.trim();

		if (code.equals("CG")) {
			return "White - Green (Civilian Land)";
		} else if (code.equals("CGY")) {
			return "White - Green - Yellow (Heliport)";
		} else if (code.equals("CY")) {
			return "White - Yellow (Water Airport)";
		} else if (code.equals("SCG")) {
			return "White - White - Green (Military Airport)";
		} else if (code.equals("G")) {
			return "Green (Unknown)";
		} else if (code.equals("Y")) {
			return "Yellow (Unknown)";
		} else {
			return "None";
		}
	}

	/**
	 * replaceAll treats each pattern as a regex; each needs a leading space, so a match at the
	 * very start of the name is not expanded.
	 */
	private String fixName(String name) {
		name = name.replaceAll(" INTL", " INTERNATIONAL");
		name = name.replaceAll(" RGNL", " REGIONAL");
		name = name.replaceAll(" FLD", " FIELD");
		name = name.replaceAll(" MUNI", " MUNICIPAL");
		name = name.replaceAll(" AAF", " ARMY AIR FIELD");
		name = name.replaceAll(" AFB", " AIRFORCE BASE");

		return name;
	}

	/**
	 * An empty city leaves just the state, and the state is appended without going through
	 * capitalizeWords.
	 */
	public static String parseCityState(String city, String state) {
		return Util.capitalizeWords(city.isEmpty() ? "" : city + ", ") + state;
	}

	/**
	 * Splits a surface string on hyphens and maps each known token to a word. For example,
	 * "ASPH-G" gives "Asphalt, Good". An unknown token adds nothing, and the separator added
	 * before it is removed again, so "ASPH-XYZ" gives "Asphalt". If no token matches at all, the
	 * raw input is returned.
	 */
	public static String parseCondition(String cond) {
		String c;
		String[] parts = cond.split("-");

		c = "";
		for (int i = 0; i < parts.length; i++) {
			String t = parts[i];

			if (c.length() > 0) {
				c = c + ", ";
			}

			if (t.equals("ASPH")) {
				c = c + "Asphalt";
			} else if (t.equals("G")) {
				c = c + "Good";
			} else if (t.equals("F")) {
				c = c + "Fair";
			} else if (t.equals("P")) {
				c = c + "Poor";
			} else if (t.equals("E")) {
				c = c + "Excellent";
			} else if (t.equals("TURF")) {
				c = c + "Turf";
			} else if (t.equals("GRAVEL")) {
				c = c + "Gravel";
			} else if (t.equals("GRVL")) {
				c = c + "Gravel";
			} else if (t.equals("WATER")) {
				c = c + "Water";
			} else if (t.equals("DIRT")) {
				c = c + "Dirt";
			} else if (t.equals("TRTD")) {
				c = c + "Treated";
			} else if (t.equals("WOOD")) {
				c = c + "Wood";
			} else if (t.equals("ICE")) {
				c = c + "Ice";
			} else if (t.equals("CONC")) {
				c = c + "Concrete";
			} else if (t.equals("SAND")) {
				c = c + "Sand";
			} else if (t.equals("OILED DIRT")) {
				c = c + "Oiled Dirt";
			} else if (t.equals("ASPH/GRVL")) {
				c = c + "Asphalt/Gravel";
			} else if (t.equals("TREATED")) {
				c = c + "Treated";
			} else if (t.equals("GRASS")) {
				c = c + "Grass";
			} else if (t.equals("ALUM")) {
				c = c + "Aluminum";
			} else if (t.equals("BRICK")) {
				c = c + "Brick";
			} else if (t.equals("SOD")) {
				c = c + "Sod";
			} else if (t.equals("CORAL")) {
				c = c + "Coral";
			} else if (t.equals("DECK")) {
				c = c + "Deck";
			}
			if (c.endsWith(", ")) {
				c = c.substring(0, c.length() - 2);
			}
		}

		if (c.length() < 1) {
			c = cond;
		}
		return c;
	}

	/**
	 * Turns raw remark rows into display lines; a null result from interpret drops that row.
	 */
	private static class AirportRemarks
	{
		/**
		 * Specific element codes are checked first. Any other element is then parsed as a number
		 * after its first character: 30 to 63 adds a runway or helipad prefix from assoc (for
		 * example "A45" with "18/36" gives "RUNWAY 18/36: ..."), and 90 to 96 is dropped. A
		 * non-numeric element makes the parse throw, and the remark is returned unchanged.
		 */
		private static String interpret(String elem, String assoc, String rem) {
			if (elem.equals("A110*G")) {
				return null;
			}

			if (elem.equals("A11")) {
				return null;
			}

			if (elem.equals("A70")) {
				// The prefix is added only when the remark does not already name its subject, to
				// avoid "FUEL: FUEL ...".
				if (rem.contains("FUEL"))
					return rem;
				else return "FUEL: " + rem;
			}

			if (elem.equals("A71")) {
				return "AIRFRAME REPAIRS: " + rem;
			}

			if (elem.equals("A72")) {
				return "POWERPLANT REPAIRS: " + rem;
			}

			if (elem.equals("A73") || elem.equals("A74")) {
				if (rem.contains("OXY") )
					return rem;
				else return "OXYGEN: " + rem;
			}

			if (elem.equals("A80")) {
				if (rem.contains("BCN") || rem.contains("BEACON")) {
					return rem;
				}
				else return "BEACON: " + rem;
			}

			if (elem.equals("A80")) {
				if (rem.contains("BCN") || rem.contains("BEACON")) {
					return rem;
				}
				else return "BEACON: " + rem;
			}

			if (elem.equals("A81")) {
				return "LIGHTING: " + rem;
			}

			try {
				int irem = Integer.parseInt(elem.substring(1));
				if (irem <= 63 && irem >= 30) {
					if (assoc.startsWith("H")) {
						return "HELIPAD " + assoc + ": " + rem;
					} else {
						return "RUNWAY " + assoc + ": " + rem;
					}
				}
				if (irem <= 96 && irem >= 90) {
					return null;
				}
			} catch (Exception ignored) {}

			return rem;
		}

		/**
		 * Joins the interpreted remarks for one airport in _id order with newlines, and returns
		 * null when none remain. A query error is logged and whatever was collected up to that
		 * point is returned.
		 */
		public static String getRemarks(BaseActivity baseActivity, String icao)
		{
			Cursor remarks = null;
			StringBuilder str = new StringBuilder();
			try {
				remarks = baseActivity.db.query(
						"remarks",
						new String[] { "element", "assoc", "remark",  },
						"icao = ?",
						new String[] { icao },
						null, null, "_id");

				while (remarks.moveToNext()) {
					final String intr;

					intr = interpret(remarks.getString(0),
							remarks.getString(1),
							remarks.getString(2));
					if (intr != null) {
						if (str.length() > 0) {
							str.append("\n");
						}
						str.append(intr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Database.safeCloseCursor(remarks);
			}

			return str.length() > 0 ? str.toString() : null;
		}
	}

	private int fzlvl = -1;

	/**
	 * Hides the whole remarks section when getRemarks returns null.
	 */
	private void loadRemarks(String icao) {
		View remarks;
		String remarksText;

		remarksText = AirportRemarks.getRemarks(this.baseActivity, icao);

		remarks = this.rootView.findViewById(R.id.remarks);
		remarks.setVisibility(remarksText != null ? View.VISIBLE : View.GONE);
		if (remarksText != null) {
			((TextView)this.rootView.findViewById(R.id.remarks_detail)).setText(remarksText);
		}
	}

	/**
	 * Lists frequency rows sorted by service and then free-text notes, the notes with their
	 * service label hidden; the section is shown only when at least one row of either kind was
	 * added.
	 */
	private void inflateCommunications(String icao)
	{
		LinearLayout freqList;
		Cursor freqs = null;

		freqList = (LinearLayout)this.rootView.findViewById(R.id.communications_detail);
		try {
			int count;

			count = 0;

			freqs = this.baseActivity.db.query(
					"freqs",
					new String[] { "services", "freqs" },
					"icao = ?",
					new String[] { icao }, null, null,
					"services", null);
			while (freqs.moveToNext()) {
				View commsView;

				commsView = this.inflater.inflate(R.layout.comfreq, null);
				((TextView)commsView.findViewById(R.id.service)).setText(freqs.getString(0));
				((TextView)commsView.findViewById(R.id.freqs)).setText(freqs.getString(1));
				freqList.addView(commsView);
				++count;
			}
			// The first cursor is closed here before the variable is reused, because the finally
			// block only closes the last cursor assigned.
			freqs.close();

			freqs = this.baseActivity.db.query(
					"comnotes",
					new String[] { "note",  },
					"icao = ?",
					new String[] { icao }, null, null, null, null);
			while (freqs.moveToNext()) {
				View commsView;

				commsView = this.inflater.inflate(R.layout.comfreq, null);
				((TextView)commsView.findViewById(R.id.freqs)).setText(freqs.getString(0));
				((TextView)commsView.findViewById(R.id.service)).setVisibility(View.GONE);
				freqList.addView(commsView);

				++count;
			}

			// Reached only when both queries succeed; on an exception the section keeps its
			// visibility from the layout.
			this.rootView.findViewById(R.id.communications).setVisibility(count >= 1 ? View.VISIBLE : View.GONE);
		} catch (Exception q) {
			q.printStackTrace();
		} finally {
			Database.safeCloseCursor(freqs);
		}
	}

	/**
	 * Runway rows are the airport-table rows whose ident contains a hyphen, the complement of the
	 * NOT LIKE query in setupViewsLocalDB. An exception hides the whole section, even if some rows
	 * were already added.
	 */
	private void inflateRunways(String icao)
	{
		LinearLayout runwaysList, iconic;
		Cursor rws = null;
		boolean hasRunways;

		hasRunways = false;
		iconic = (LinearLayout)this.rootView.findViewById(R.id.runways);
		runwaysList = (LinearLayout)this.rootView.findViewById(R.id.runways_detail);
		try {
			String query;

			query = "icao = ? AND ident LIKE '%-%'";

			rws = this.baseActivity.db.query("airports", ImageViewer.rwyFields, query,
					new String[] { icao }, null, null,
					"ident, runway", null);
			while (rws.moveToNext()) {
				View runwayView;
				ImageViewer.Runway aRunway;

				runwayView = this.inflater.inflate(R.layout.runway, null);
				aRunway = ImageViewer.getRunway(rws);
				fillRunwayView(runwayView, aRunway, this.baseActivity, null);

				runwaysList.addView(runwayView);
				hasRunways = true;
			}
		} catch (Exception err) {
			err.printStackTrace();
			hasRunways = false;
		} finally {
			Database.safeCloseCursor(rws);
		}

		iconic.setVisibility(hasRunways ? View.VISIBLE : View.GONE);
	}

	/**
	 * Static so it can also fill runway views shown in a dialog. A non-null dialog hides the
	 * separator and is stored as a tag for the click handlers, and a null activity leaves the view
	 * without click handlers.
	 */
	public static void fillRunwayView(View runwayView, ImageViewer.Runway aRunway, BaseActivity baseActivity, Dialog dialog)
	{
		TextView tv;

		tv = (TextView)runwayView.findViewById(R.id.runwayid);
		tv.setText(aRunway.runwayname);

		tv = (TextView)runwayView.findViewById(R.id.size);
		tv.setText(String.format("%d×%dft", aRunway.len, aRunway.width));
		tv = (TextView)runwayView.findViewById(R.id.condition);
		tv.setText(
				(aRunway.mag > 0 ? aRunway.mag + "°, " : "") +
				aRunway.runwaytype);

		{
			Button findRunway;

			findRunway = (Button)runwayView.findViewById(R.id.findrunway);
			// The find button needs an activity to handle the click and coordinates that are not
			// both within 0.001 of zero.
			findRunway.setEnabled(baseActivity != null &&
					(Math.abs(aRunway.lat) > 0.001 || Math.abs(aRunway.lon) > 0.001));
			if (findRunway.isEnabled()) {
				findRunway.setTag(R.id.TAG_RUNWAY, aRunway);
				findRunway.setTag(R.id.TAG_DIALOG, dialog);
				findRunway.setOnClickListener(baseActivity.runwayFinder);
				findRunway.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the button's space so the rows stay aligned.
				findRunway.setVisibility(View.INVISIBLE);
			}
		}

		((ImageView)runwayView.findViewById(R.id.traffic)).setImageResource(
				aRunway.traffic.equals("RIGHT") ? R.drawable.right : R.drawable.left);

		((ImageView)runwayView.findViewById(R.id.separator)).setVisibility(dialog != null ? View.GONE : View.VISIBLE);

		runwayView.setTag(R.id.TAG_RUNWAY, aRunway);
		runwayView.setTag(R.id.TAG_DIALOG, dialog);
		if (baseActivity != null) {
			runwayView.setOnClickListener(baseActivity.runwayHighlighter);
		}
	}

	/**
	 * Per-instance table of procedure types; inflateCharts adds entries for unknown types, and
	 * those entries stay for the life of the fragment.
	 */
	private HashMap<String, ProcTypeInfo> procTypes = new HashMap<String, ProcTypeInfo>();

	/**
	 * Priorities are compared as strings, so single digits order correctly but a two-digit value
	 * such as "10" would sort before "2".
	 */
	public DetailFragment()
	{
		// priorities defined here
		this.procTypes.put("AFD", new ProcTypeInfo(
				"", R.drawable.afd, null, "0"));
		this.procTypes.put("APD", new ProcTypeInfo(
				"Airport Diagram", R.drawable.diagram,
				R.drawable.diagram_geo, "1"));
		this.procTypes.put("MIN", new ProcTypeInfo(
				"Alternate Minimums", R.drawable.hotspot, null, "2"));
		this.procTypes.put("HOT", new ProcTypeInfo(
				"Hot Spot", R.drawable.hotspot, null, "3"));
		this.procTypes.put("LAH", new ProcTypeInfo(
				"Land and Hold Short", R.drawable.hotspot, null, "4"));

		this.procTypes.put("DP", new ProcTypeInfo(
				"Departure Procedure", R.drawable.departure, null, "5"));
		this.procTypes.put("ODP", new ProcTypeInfo(
				"Obstacle Departure Procedure", R.drawable.obstacle, null, "6"));

		this.procTypes.put("STAR", new ProcTypeInfo(
				"Standard Arrival", R.drawable.arrival, null, "7"));
		this.procTypes.put("IAP", new ProcTypeInfo(
				"Instrument Approach Procedure", R.drawable.approach,
				R.drawable.approach_geo, "8"));
	}

	/**
	 * Assumes type is in procTypes, which inflateCharts ensures before calling. The type label is
	 * shown only when it differs from the plate name ignoring case, so a plate named "AIRPORT
	 * DIAGRAM" does not repeat its type.
	 */
	private void setProcType(View procedure, String name, String type, boolean isGR)
	{
		TextView typeTextView;
		ImageView iconImageView;
		ProcTypeInfo procInfo;

		typeTextView = (TextView)procedure.findViewById(R.id.proctype);
		iconImageView = (ImageView)procedure.findViewById(R.id.procicon);

		procInfo = this.procTypes.get(type);

		iconImageView.setImageResource(
				isGR && procInfo.geoIcon != null ? procInfo.geoIcon : procInfo.icon);

		if (procInfo.description != "") {
			if (name.compareToIgnoreCase(procInfo.description) != 0) {
				typeTextView.setText(procInfo.description);
				typeTextView.setVisibility(View.VISIBLE);
			}
		}

		if (!BaseActivity.nightMode) {
			iconImageView.setBackgroundColor(0x22000000);
		}
	}

	/**
	 * Combines the terminal plates with the directory plate, sorts them by type priority and then
	 * name, and adds one row per plate. A separator is shown wherever the type changes from the
	 * previous row. When neither source returns anything, a plain "None" label is added and the
	 * section visibility is left as set in the layout.
	 */
	private void inflateCharts(String icao)
	{
		Plate plate;
		LinearLayout chartList;
		ArrayList<Plate> plates;

		chartList = (LinearLayout)this.rootView.findViewById(R.id.charts_detail);

		plate = this.afd.plateByIdent(this.baseActivity, icao);
		plates = this.tpps.platesByIdent(this.baseActivity, icao);
		if (plates == null && plate == null) {
			TextView view;

			view = new TextView(this.baseActivity);
			view.setText("None");
			chartList.addView(view);
			return;
		} else {
			View procedure;
			String lastType;
			boolean anyNotDownloaded;

			if (plates == null) {
				plates = new ArrayList<Plate>();
			}
			if (plate != null) {
				plates.add(plate);
			}

			// Every type must be in procTypes before sorting, because the comparator reads its
			// priority and would fail on a missing one. An unknown type is given the key "99 "
			// plus its type, which sorts after the digits 0 to 8.
			for (Plate p : plates) {
				// Add an Unknown procedure type if necessary
				if (!this.procTypes.containsKey(p.type)) {
					this.procTypes.put(p.type, new ProcTypeInfo(
							"Unknown Procedure Type", R.drawable.hotspot, null, "99 " + p.type));
				}
			}

			Collections.sort(plates, new Comparator<Plate>()
					{
						@Override
						public int compare(Plate p1, Plate p2)
						{
							// The sort key is priority, a space and the name. For example, "1
							// AIRPORT DIAGRAM" sorts before "8 ILS RWY 17", and two IAPs sort by
							// name.
							return (DetailFragment.this.procTypes.get(p1.type).priority + " " + p1.name).compareTo(
									DetailFragment.this.procTypes.get(p2.type).priority + " " + p2.name);
						}
					});

			lastType = null;
			anyNotDownloaded = false;
			for (Plate p : plates) {
				procedure = this.inflater.inflate(R.layout.procedure, null);
				procedure.setTag(p);
				procedure.setOnClickListener(this.viewOrDownload);

				if (lastType != null) {
					if (!p.type.equals(lastType)) {
						procedure.findViewById(R.id.procseparator).setVisibility(View.VISIBLE);
					}
				}

				((TextView)procedure.findViewById(R.id.procname)).setText(p.name);
				setProcType(procedure, p.name, p.type, p.grFlag);

				Button viewChart;
				viewChart = (Button)procedure.findViewById(R.id.viewchart);
				viewChart.setTag(p);
				if (p.exists()) {
					viewChart.setText("View");
				} else {
					viewChart.setText("Download");
					anyNotDownloaded = true;
				}
				viewChart.setOnClickListener(this.viewOrDownload);

				chartList.addView(procedure);

				lastType = p.type;
			}

			{
				Button downloadAll;

				downloadAll = (Button)this.rootView.findViewById(R.id.downloadall);
				// The button starts GONE in setupViewsLocalDB and is only ever made visible here.
				if (anyNotDownloaded) {
					downloadAll.setVisibility(View.VISIBLE);
				}
			}
		}
		// An empty list can reach this line only when the terminal-procedure source returned an
		// empty list and there was no directory plate.
		this.rootView.findViewById(R.id.charts).setVisibility(
				plates.size() <= 0 ? View.GONE : View.VISIBLE);
	}

	private View rootView;
	private LinearLayout containerView;
	private TerminalProcedures tpps;
	private AFD afd;

	/**
	 * setupViews replaces rootView each time it runs; when there is no identifier, the previous
	 * rootView is returned unchanged. The scroll restore is posted so it runs after the new view
	 * has been laid out, and the saved value is consumed at once.
	 */
	private View buildRootView()
	{
		this.inflater = BaseActivity.getThemedLayoutInflater(this.baseActivity);

		if (this.airportIdent != null) {
			this.setupViews();
			if (this.savedYScroll != -1.f) {
				final double foo = this.savedYScroll;
				this.rootView.post(new Runnable() {
					@Override
					public void run() {
						DetailFragment.this.rootView.scrollTo(0, (int)foo);
					}
				});
				this.savedYScroll = -1.f;
			}
		}

		return this.rootView;
	}

	/**
	 * The whole detail view is rebuilt so it picks up the new theme, and it is swapped inside the
	 * container; before onCreateView there is no container and nothing is done.
	 */
	@Override
	public void useNightMode(boolean nightMode)
	{
		super.useNightMode(nightMode);
		if (this.containerView != null) {
			this.containerView.removeView(this.rootView);
			this.rootView = this.buildRootView();
			this.containerView.addView(
					this.rootView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Taken from the arguments, then replaced by the map fragment's GPS state in setupViewsLocalDB
	 * when that fragment exists.
	 */
	private boolean initShowDirectTo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args;

		args = getArguments();
		if (args != null) {
			this.airportIdent = args.getString(ARG_AIRPORT_IDENT);
			this.initShowDirectTo = args.getBoolean(ARG_DIRECT_TO);
		}

		this.tpps = new TerminalProcedures(this.baseActivity);
		this.afd = new AFD(this.baseActivity);
	}

	/**
	 * The container is returned instead of rootView so that useNightMode can later replace the
	 * child without the fragment changing its root view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.rootView = this.buildRootView();
		this.containerView = new LinearLayout(this.baseActivity);
		this.containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Detaches rootView from any earlier parent before it is added again; a rootView without a
		// parent makes this throw, which is expected.
		try {
			((ViewGroup)this.rootView.getParent()).removeView(this.rootView);
		} catch (Exception ignored) {
			// just ignore, indicates this is a new rootView.
		}
		this.containerView.addView(this.rootView,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.containerView.setTag(this);

		return this.containerView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		this.savedYScroll = this.rootView.getScrollY();
	}

	/**
	 * The findairport button is shown only when show is true and a runway has been stored on it.
	 * During setup this runs before the tag is set, so setupViewsLocalDB sets that button's
	 * visibility again afterwards.
	 */
	public void showDirectTo(boolean show)
	{
		View directTo;

		directTo = this.rootView.findViewById(R.id.directto);
		directTo.setVisibility(show ? View.VISIBLE : View.GONE);

		directTo = this.rootView.findViewById(R.id.findairport);
		directTo.setVisibility((!show || directTo.getTag(R.id.TAG_RUNWAY) == null) ? View.GONE : View.VISIBLE);
	}

	private void setupViews()
	{
		// Native views need both a full activity and a usable database; otherwise a WebView shows
		// the online page.
		if (this.baseActivity.isFullActivity() && this.baseActivity.isDatabaseUsable()) {
			this.rootView = this.baseActivity.inflateThemedView(R.layout.airportdetail);
			this.setupViewsLocalDB();
		} else {
			WebView webView;
			ActionBar.LayoutParams layout;

			this.rootView = webView = new WebView(this.baseActivity);

			layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

			webView.setLayoutParams(layout);

			// Use online version
			this.setupViewsOnline(webView);
		}
	}

	/**
	 * Shows a loading message at once, then fetches the page through the file cache on a
	 * background thread. The HTML is loaded on the UI thread with a base URL so that relative
	 * links and images in the page resolve. A null stream leaves an unavailable message.
	 */
	private void setupViewsOnline(final WebView wv)
	{
		loadWebViewData(wv, "Loading " + this.airportIdent + " information ...");

		BaseActivity.backgroundTaskImmediate(
				new Thread("Loading " + this.airportIdent + " Info Thread")
				{
					@Override
					public void run()
					{
						/*
						 * Get airnav.com information
						 */
						final FileCache.CacheFileStream inputStream;
						inputStream = BaseActivity.fileCache.getCacheBackedHttpUrlStream(
								"http://www.airnav.com/airport/" + DetailFragment.this.airportIdent,
								43200000L);

						if (inputStream != null) {
							// Holds the cache file's lock while the stream is read and closed.
							synchronized (inputStream.file) {
								// Read the contents of the stream into a string
								String html;

								try {
									html = BaseActivity.fileCache.loadStringFromStream(inputStream);
									inputStream.close();
									DetailFragment.this.post(
											new Runnable()
											{
												@Override
												public void run()
												{
													wv.getSettings().setLoadWithOverviewMode(true);
													wv.getSettings().setUseWideViewPort(true);
													wv.getSettings().setBuiltInZoomControls(true);
													wv.getSettings().setDisplayZoomControls(false);
													wv.getSettings().setSupportZoom(true);
													wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
													wv.loadDataWithBaseURL(
															"http://www.airnav.com/airport/",
															html,
															"text/html", "UTF-8", null);
												}
											});
									if (!NetworkState.internet()) {
										DetailFragment.this.baseActivity.toast("No internet connection, locally cached information loaded");
									}
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							}
						} else {
							loadWebViewData(wv, DetailFragment.this.airportIdent + " information not available");
						}
					}
				});
	}

	/**
	 * Always posts the load, so it can be called from the UI thread and from the loader thread
	 * alike.
	 */
	private void loadWebViewData(final WebView wv, final String data) {
		post(new Runnable()
		{
			@Override
			public void run()
			{
				wv.loadData(data, "text/html", "UTF-8");
			}
		});
	}

	/**
	 * Fills the native layout from the airport's main row, which is the first row of a query
	 * ordered by runway length, longest first. It then fills the communications, remarks, runways
	 * and charts sections and requests NOTAMs. Any exception calls done(), and the cursor is
	 * closed in every case.
	 */
	private void setupViewsLocalDB()
	{
		Cursor rw;

		rw = null;
		try {
			int length;

			if (this.baseActivity.isFullActivity() && ((EldaTiaActivity)this.baseActivity).mapFragment != null) {
				this.initShowDirectTo = ((EldaTiaActivity)this.baseActivity).mapFragment.hasGPS;
			}
			showDirectTo(this.initShowDirectTo);
			rw = this.baseActivity.db.query("airports", ImageViewer.rwyFields,
					"(icao = ?) AND (ident NOT LIKE '%-%')",
					new String[] { airportIdent }, null, null,
					"runwaylen desc, ident", null);
			// Only the first row is read here; the next two rows are read later for the
			// find-airport button.
			rw.moveToFirst();
			length = rw.getInt(10);

			this.icao = rw.getString(1);
			// The canwarning view is shown only for four-character identifiers that begin with C.
			if (this.icao.startsWith("C") && this.icao.length() == 4) {
				this.rootView.findViewById(R.id.canwarning).setVisibility(View.VISIBLE);
			}

			((TextView)this.rootView.findViewById(R.id.ident)).setText(this.icao);

			{
				View view;

				view = this.rootView.findViewById(R.id.icao_info_locate);

				this.baseActivity.setSelectableBackground(view);
				this.baseActivity.setupWeatherSelectAirport(view, this.icao, 0);
			}

			((TextView)this.rootView.findViewById(R.id.description)).setText(
					this.description = Util.capitalizeWords(rw.getString(8)));
			((TextView)this.rootView.findViewById(R.id.fueltypes)).setText(parseFuel(rw.getString(13)));

			{
				TextView view;
				view = (TextView)this.rootView.findViewById(R.id.location);

				this.lat = rw.getDouble(2);
				this.lon = rw.getDouble(3);

				view.setText(Coordinates.coords2clickable(
							this.baseActivity, this.lat, this.lon));
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}

			((TextView)this.rootView.findViewById(R.id.altitude)).setText(
					Math.round(rw.getFloat(5) * 3.280839895) + "\u00a0ft");

			{
				TextView view;

				view = (TextView)this.rootView.findViewById(R.id.citystate);
				view.setText(this.citystate = parseCityState(rw.getString(6), rw.getString(7)));
			}

			((TextView)this.rootView.findViewById(R.id.freq)).setText(rw.getString(15));

			{
				TextView awosTextView;

				awosTextView = ((TextView)this.rootView.findViewById(R.id.awos));
				// Column 21 holds the phone number. Without it, column 20 is shown alone, or "NA"
				// if that is empty as well.
				if (rw.getString(21) == null || rw.getString(21).length() <= 0) {
					if (rw.getString(20) != null && rw.getString(20).length() > 0) {
						awosTextView.setText(rw.getString(20));
					} else {
						awosTextView.setText("NA");
					}
				} else {
					final String awosFormattedNumber;
					final String awosNumber;
					String awosStatus;

					awosFormattedNumber = PhoneNumberUtils.formatNumber(rw.getString(21));

					// Keeps only the digits, which are used to build the dial URI.
					awosNumber = awosFormattedNumber.replaceAll("[^\\d]", "");

					int start;
					int end;

					// start and end mark where the formatted number sits inside the text "status
					// (number)", so only that part becomes clickable.
					awosStatus = rw.getString(20) + " (";
					start = awosStatus.length();
					awosStatus += awosFormattedNumber;
					end = awosStatus.length();
					awosStatus += ")";

					if (this.baseActivity.canDialPhone) {
						final View.OnClickListener dialPhone;

						dialPhone = new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								final String dial;

								// A leading 1 is added unless the digits already start with 1. For
								// example, "3035550100" dials "tel:+13035550100".
								dial = "tel:+" + (awosNumber.charAt(0) == '1' ? "" : "1") + awosNumber;
								try {
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(dial));
									startActivity( intent );
								} catch (Exception e) {
									DetailFragment.this.baseActivity.toast("Failed to dial " + dial);
								}
							}
						};

						SpannableString str = new SpannableString(awosStatus);
						str.setSpan(new InternalURLSpan(dialPhone), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						awosTextView.setText(str);
						// The same handler is set on the span and on the whole text view, so a tap
						// outside the number also dials.
						awosTextView.setOnClickListener(dialPhone);
					} else {
						awosTextView.setText(awosStatus);
					}
				}
			}

			((TextView)this.rootView.findViewById(R.id.beacon)).setText(parseBeacon(rw.getString(16)));
			((TextView)this.rootView.findViewById(R.id.use)).setText(rw.getString(14).equals("PU") ? "Public" : "Private");
			((TextView)this.rootView.findViewById(R.id.towered)).setText( rw.getInt( 17 ) > 0 ? "Yes" : "No" );

			AirportSymbol airportSymbol;

			airportSymbol = (AirportSymbol)this.rootView.findViewById(R.id.airportsymbol);
			airportSymbol.setIsTowered( rw.getInt( 17 ) > 0 );
			airportSymbol.setHasFuel( rw.getString( 13 ).length() > 0 );
			airportSymbol.setIsPaved( RunwayScoutFragment.isPaved( rw.getString( 12 ) ) );
			// An empty beacon code or the code "C" counts as no beacon.
			airportSymbol.setHasBeacon( rw.getString( 16 ).length() > 0 && !rw.getString( 16 ).equals("C") );
			airportSymbol.setRunwayLength( length );
			airportSymbol.setIsPublic( rw.getString(14).equals("PU") );
			// A negative runway direction from column 9 marks the airport as a heliport.
			if (RunwayScoutFragment.getRunwayDir(rw.getString(9)) > -1) {
				airportSymbol.setRunwayDir(RunwayScoutFragment.getRunwayDir(rw.getString(9)));
				airportSymbol.setIsHeliport( false );
			} else {
				airportSymbol.setIsHeliport( true );
			}

			{
				Button downloadAll = (Button)this.rootView.findViewById(R.id.downloadall);

				// Defaults to hidden, enabled when required.
				downloadAll.setVisibility(View.GONE);
				downloadAll.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						beginAllDownload();
					}
				});
			}

			inflateCommunications(this.icao);
			loadRemarks(this.icao);

			inflateRunways(this.icao);
			inflateCharts(this.icao);

			{
				Button notamsBtn;

				notamsBtn = (Button)this.rootView.findViewById(R.id.toggle_notams);
				notamsBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Button button = (Button)v;
						View notamsView = DetailFragment.this.rootView.findViewById(R.id.notams);
						boolean vis;

						vis = notamsView.getVisibility() == View.VISIBLE;

						notamsView.setVisibility(vis ? View.GONE : View.VISIBLE);
						button.setText(!vis ? "Hide NOTAMs" : "Show NOTAMs");
					}
				});
			}

			((Button)this.rootView.findViewById(R.id.findmap)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((EldaTiaActivity)DetailFragment.this.baseActivity).centerMap(
							DetailFragment.this.icao, DetailFragment.this.description, DetailFragment.this.citystate);
				}
			});

			{
				Button directToBtn;

				directToBtn = ((Button)this.rootView.findViewById(R.id.directto));
				directToBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((EldaTiaActivity)DetailFragment.this.baseActivity).directTo(DetailFragment.this.icao);
					}
				});
			}

			{
				Button findAirportBtn;
				findAirportBtn = (Button)this.rootView.findViewById(R.id.findairport);
				// The current row is stored first, and then up to two more rows from the cursor;
				// moveToNext returning false stores null for a missing row.
				findAirportBtn.setTag(R.id.TAG_RUNWAY, ImageViewer.getRunway(rw));
				findAirportBtn.setTag(R.id.TAG_RUNWAY_DIR1, rw.moveToNext() ? ImageViewer.getRunway(rw) : null);
				findAirportBtn.setTag(R.id.TAG_RUNWAY_DIR2, rw.moveToNext() ? ImageViewer.getRunway(rw) : null);
				findAirportBtn.setOnClickListener(this.baseActivity.runwayFinder);
				// Shown only when direct-to is on and a runway is stored, the same rule that
				// showDirectTo applies.
				findAirportBtn.setVisibility(this.initShowDirectTo && findAirportBtn.getTag(R.id.TAG_RUNWAY) != null ? View.VISIBLE : View.GONE);
			}

			{
				Weather weather;
				weather = this.baseActivity.getWeatherSource();
				if (weather != null) {
					// Requested last, after all views exist, because onNotamsComplete fills the
					// notams views.
					weather.getNotams(this.icao, this);
				}
			}
		} catch (Exception e) {
			done();
		} finally {
			Database.safeCloseCursor(rw);
		}
	}

	/**
	 * Forwards a span click to an ordinary click listener, so the dial handler above can serve
	 * both the span and the view.
	 */
	static class InternalURLSpan extends ClickableSpan
	{
		View.OnClickListener mListener;

		public InternalURLSpan(View.OnClickListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onClick(View widget)
		{
			mListener.onClick(widget);
		}
	}

	private final int highlightLight = 0x33FFDDDD;
	private final int highlightDark = 0x33AAAAFF;
	private boolean highlight = true;

	private String icao;
	private String citystate;
	private String description;
	private double lat;
	private double lon;

	/**
	 * Adds one row per NOTAM whose text is not blank, and makes the list open an external NOTAM
	 * search when tapped. A NOTAM that is new is highlighted unless night mode is on, then marked
	 * old so it is highlighted only once. If any new NOTAM was seen, the activity refreshes its
	 * highlights. The toggle button is shown only when at least one row was added.
	 */
	@Override
	public void onNotamsComplete(Collection<NOTAM> notams)
	{
		LinearLayout list;

		list = (LinearLayout)this.rootView.findViewById(R.id.notams_detail);
		this.baseActivity.setSelectableBackground(list);
		list.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Uri url = Uri.parse("https://notams.aim.faa.gov/notamSearch");
					final Intent intent = new Intent(Intent.ACTION_VIEW, url);

					startActivity(intent);
				}
			});
		boolean hasShown = false;
		boolean haveNewNotams = false;
		for (final NOTAM n : notams) {
			if (n.text.trim().length() == 0) {
				// Ignore empty NOTAMS
				continue;
			}
			final TextView nv;

			nv = (TextView)this.inflater.inflate(R.layout.list_item, null);
			nv.setText( n.text.trim() );

			if (n.isNew()) {
				if (!BaseActivity.nightMode) {
					nv.setBackgroundColor(0x90FFFF00);
				}
				n.setOld();
				haveNewNotams = true;
			}
			list.addView( nv );
			hasShown = true;
		}

		if (haveNewNotams) {
			this.baseActivity.updateNewWeatherHighlights();
		}
		this.rootView.findViewById(R.id.toggle_notams).setVisibility(hasShown ? View.VISIBLE : View.GONE);
	}

}
