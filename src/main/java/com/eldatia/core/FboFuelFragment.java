/*
 * Shows the FBOs of one airport with fuel prices, contact links and service flags. The airport
 * ident comes from the fragment arguments; the main database turns it into an ICAO code, which is
 * then used to query a separate FBO/fuel SQLite file. Each row becomes an inflated card in a
 * ScrollView. onCreateView wraps that ScrollView in a LinearLayout tagged with the fragment, and
 * the scroll position saved in onDestroyView is restored when the view is built again.
 */
package com.eldatia.core;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FboFuelFragment extends BaseFragment {
	private String airportIdent;
	private LayoutInflater inflater;
	private ScrollView rootView;
	private LinearLayout containerView;
	/**
	 * -1 means no saved position; any other value is applied once by buildRootView and then reset.
	 */
	private float savedYScroll = -1;

	public static FboFuelFragment newInstance(String ident) {
		final FboFuelFragment instance = new FboFuelFragment();
		final Bundle args = new Bundle();
		args.putString("com.eldatia.value.ident", ident);
		instance.setArguments(args);

		return instance;
	}

	/**
	 * Maps the stored flag "t" to Yes and "f" to No; null or any other value shows Unknown.
	 */
	private String yOrN(final String input) {
		if ("t".equals(input)) {
			return "Yes";
		} else if ("f".equals(input)) {
			return "No";
		} else {
			return "Unknown";
		}
	}

	
	/**
	 * Forwards span clicks to an OnClickListener, so a phone number or URL inside a TextView acts
	 * as a link.
	 */
	static class InternalURLSpan extends ClickableSpan {
		
	    OnClickListener mListener;
	 
	    /**
	     * Constructor
	     * @param listener a OnClickListener that is called when the ClickableSpan is clicked
	     */
	    public InternalURLSpan(OnClickListener listener) {
	        mListener = listener;
	    }
	 
	    @Override
	    public void onClick(View widget) {
	        mListener.onClick(widget);
	    }
	}

	/**
	 * Rebuilds the FBO list from scratch; removing old views first keeps a second call from
	 * duplicating cards.
	 */
	private void inflateFboFuel() {
		final LinearLayout fbodetailcontainer = (LinearLayout) rootView
				.findViewById(R.id.fbos_detail);
		fbodetailcontainer.removeAllViews();

		String jfinloc = null;
		Cursor queryfbofueljfin = null;
		SQLiteDatabase fbofueldb = null;

		try {
			// Matches the ident against both ident and icao, sorts by icao and takes one row; no
			// match leaves jfinloc null.
			queryfbofueljfin = baseActivity.db.query("airports", new String[] {
					// 0
					"icao" }, "ident=? OR icao=?", new String[] { airportIdent,
							airportIdent }, null, null, "icao", "1");

			if (queryfbofueljfin != null && queryfbofueljfin.moveToFirst()) {
				jfinloc = queryfbofueljfin.getString(0);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			queryfbofueljfin = Database.safeCloseCursor(queryfbofueljfin);
		}

		Cursor queryfbofuel = null;

		try {
			// The fuel database is opened from its file path on every call and closed at the end
			// of this method.
			fbofueldb = SQLiteDatabase.openDatabase(baseActivity.paths.fbofuelloc
					.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			// Without an ICAO code or an open database no query runs, queryfbofuel stays null, and
			// the subscription message is shown below.
			if (jfinloc != null && fbofueldb != null) {
				// An implicit join of the two tables on facility_id, limited to the airport; the
				// comments in the column list mark index groups used by getString below.
				queryfbofuel = fbofueldb.query("fboinfo,fuelinfo",
						new String[] {
								// 0
								"fboinfo.facility_id", "fuelinfo.time",
								"fboinfo.airport", "fboinfo.name",
								// 4
								"address", "fboinfo.phone_main",
								"phone_tollfree", "fax",
								// 8
								"www", "email", "frequency", "manager_name",
								// 12
								"manager_email", "hoursofoperation", "summary",
								"service_mx_general",
								// 16
								"service_mx_avionics", "service_hangar",
								"service_oxygen", "service_gpu",
								// 20
								"service_conference", "service_catering",
								"service_vending", "service_hotcookies",
								// 24
								"service_pilotsupplies", "service_crewlounge",
								"service_snoozeroom", "service_showers",
								// 28
								"service_wsi", "service_courtesycar",
								"service_courtesyshuttle", "service_rentalcar",
								// 32
								"service_television", "service_internetbox",
								"service_wifi", "avail_100ll_fs",
								// 36
								"avail_100ll_ss", "avail_jeta_fs",
								"avail_jeta_prist", "avail_mogas_fs",
								// 40
								"avail_mogas_ss", "charge_rampfee",
								"service_espresso", "units",
								// 44
								"currency", "price_100ll_fs", "price_100ll_ss",
								"price_jeta_fs",
								// 48
								"price_jeta_prist" },
						"fboinfo.airport=? AND fboinfo.facility_id=fuelinfo.facility_id",
						new String[] { jfinloc }, null, null, null);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}

		// One card is inflated per joined row.
		if (queryfbofuel != null && queryfbofuel.moveToFirst()) {
			do {

				final View cv = inflater.inflate(R.layout.fbo, null);

				((TextView) cv.findViewById(R.id.fbo_name))
						.setText(queryfbofuel.getString(3));

				final TextView jfinhead = (TextView) cv
						.findViewById(R.id.fbo_time);

				final SimpleDateFormat isoFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss'Z'");
				isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The stored time is in seconds and is multiplied by 1000 for Date; e.g.
				// 1000000000 shows as "Updated 2001-09-09 01:46:40Z".
				jfinhead.setText("Updated "
						+ isoFormat.format(new Date(
								queryfbofuel.getLong(1) * 1000)));

				// The jet fuel row is made visible when either Jet A price (full service or with
				// Prist) is non-empty.
				if (((queryfbofuel.getString(47) != null && queryfbofuel
						.getString(47).length() > 0) || (queryfbofuel
						.getString(48) != null && queryfbofuel.getString(48)
						.length() > 0))) {

					((LinearLayout) cv.findViewById(R.id.fuel_jet))
							.setVisibility(View.VISIBLE);
					((TextView) cv.findViewById(R.id.fuel_price_jeta_fs))
							.setText(queryfbofuel.getString(47));
					((TextView) cv.findViewById(R.id.fuel_price_jeta_prist))
							.setText(queryfbofuel.getString(48));

				}

				// The same rule for 100LL, using the full-service and self-service prices.
				if (((queryfbofuel.getString(45) != null && queryfbofuel
						.getString(45).length() > 0) || (queryfbofuel
						.getString(46) != null && queryfbofuel.getString(46)
						.length() > 0))) {

					((LinearLayout) cv.findViewById(R.id.fuel_100ll))
							.setVisibility(View.VISIBLE);
					((TextView) cv.findViewById(R.id.fuel_price_100ll_fs))
							.setText(queryfbofuel.getString(45));
					((TextView) cv.findViewById(R.id.fuel_price_100ll_ss))
							.setText(queryfbofuel.getString(46));
				}

				final Button b = (Button) cv
						.findViewById(R.id.show_fbo_details);

				// The tag links the button to its own card's details view, so each card's button
				// toggles only that card.
				b.setTag(cv.findViewById(R.id.fbo_details));

				b.setOnClickListener(new OnClickListener() {
					/** Provides a callback for fbo details button */
					public void onClick(final View v) {
						final View holder = (View) v.getTag();
						if (holder.getVisibility() == View.VISIBLE) {
							holder.setVisibility(View.GONE);
							b.setText("Show FBO details");
						} else {
							holder.setVisibility(View.VISIBLE);
							b.setText("Hide FBO details");
						}
					}
				});

				final TextView phone_main = (TextView) cv
						.findViewById(R.id.fbo_phone_main);

				if ((queryfbofuel.getString(5) != null && queryfbofuel
						.getString(5).length() > 0)) {

					final String formatted = PhoneNumberUtils
							.formatNumber(queryfbofuel.getString(5));

					// Keeps only digits, e.g. "(555) 123-4567" becomes "5551234567".
					final String phone = formatted.replaceAll("[^\\d]", "");

					// Numbers with no digits, or devices that cannot dial, get plain text with no
					// link.
					if (!phone.isEmpty() && baseActivity.canDialPhone) {
						final OnClickListener dial = new OnClickListener() {
							public void onClick(final View view) {

								// A leading 1 is added unless the digits already start with 1,
								// e.g. "5551234567" gives "tel:+15551234567".
								final String telUri = "tel:+"
										+ ((phone.charAt(0) != '1') ? ("1")
												: ("")) + phone;

								try {
									final Intent intent = new Intent(
											Intent.ACTION_DIAL, Uri
													.parse(telUri));
									// ACTION_DIAL opens the dialer with the number filled in; any
									// failure, such as no dialer app, shows a toast.
									startActivity(intent);
								} catch (final Exception e) {
									baseActivity
											.toast("Failed to dial " + telUri);
								}
							}
						};

						final SpannableString phoneFormatted = new SpannableString(
								formatted);

						// The span covers the whole formatted number.
						phoneFormatted.setSpan(new InternalURLSpan(dial), 
						        0, formatted.length(), 
						        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						phone_main.setText(phoneFormatted);
						// The view itself also gets the listener, so a tap anywhere on it dials.
						phone_main.setOnClickListener(dial);
					} else {
						phone_main.setText(formatted);
					}
				}

				final TextView www = (TextView) cv.findViewById(R.id.fbo_www);

				if ((queryfbofuel.getString(8) != null && queryfbofuel
						.getString(8).length() > 0)) {

					final String url = queryfbofuel.getString(8);

					final OnClickListener httpGo = new OnClickListener() {
						public void onClick(final View view) {

							final String realUrl = ((url.startsWith("http://") || url
									.startsWith("https://")) ? ("")
									: ("http://")) + url;

							try {
								final Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(realUrl));
								startActivity(intent);
							} catch (final Exception e) {
								baseActivity.toast("Failed to open " + realUrl);
							}
						}
					};
					
					final SpannableString wwwFormated = new SpannableString(url);

					wwwFormated.setSpan(new InternalURLSpan(httpGo), 
					        0, url.length(), 
					        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					www.setText(wwwFormated);
					www.setOnClickListener(httpGo);  
					
				}

				((TextView) cv.findViewById(R.id.fbo_frequency))
						.setText(queryfbofuel.getString(10));

				((TextView) cv.findViewById(R.id.fbo_hoursofoperation))
						.setText(queryfbofuel.getString(13));

				((TextView) cv.findViewById(R.id.fbo_service_mx_general))
						.setText(yOrN(queryfbofuel.getString(15)));

				((TextView) cv.findViewById(R.id.fbo_service_mx_avionics))
						.setText(yOrN(queryfbofuel.getString(16)));

				((TextView) cv.findViewById(R.id.fbo_service_hangar))
						.setText(yOrN(queryfbofuel.getString(17)));

				((TextView) cv.findViewById(R.id.fbo_service_oxygen))
						.setText(yOrN(queryfbofuel.getString(18)));

				((TextView) cv.findViewById(R.id.fbo_service_gpu))
						.setText(yOrN(queryfbofuel.getString(19)));

				((TextView) cv.findViewById(R.id.fbo_service_courtesycar))
						.setText(yOrN(queryfbofuel.getString(29)));

				((TextView) cv.findViewById(R.id.fbo_service_courtesy_shuttle))
						.setText(yOrN(queryfbofuel.getString(30)));

				fbodetailcontainer.addView(cv);
			} while (queryfbofuel.moveToNext());
		}
		else {
			TextView emptyTextView = (TextView)rootView.findViewById(android.R.id.empty);
			// A null cursor means the lookup or query did not run or failed, and the subscription
			// text is shown. An empty result keeps the layout's own empty text.
			if(queryfbofuel == null) 
				emptyTextView.setText("Valid EldaTia subscription is required for FBO information");										
			emptyTextView.setVisibility(View.VISIBLE);
			fbodetailcontainer.setVisibility(View.GONE);
		}
		
		// Runs after all cards are built, because the cursor is read until its last row.
		queryfbofuel = Database.safeCloseCursor(queryfbofuel);
		Database.safeCloseDatabase(fbofueldb);
	}

	
	/**
	 * Builds the ScrollView with the themed inflater. Cards are filled only when an airport ident
	 * was given.
	 */
	private ScrollView buildRootView() {
		/** Layout inflater aware of content theme */
		this.inflater = BaseActivity.getThemedLayoutInflater(baseActivity);

		rootView = (ScrollView) baseActivity.inflateThemedView(R.layout.fboholder);
		
		if (airportIdent != null)
			setupViews();

		if (savedYScroll != -1) {
			final double y = savedYScroll;
			
			// Posted so the scroll runs after layout, when the content has a height to scroll
			// within.
			rootView.post(new Runnable() { 
				public void run() { 
					rootView.scrollTo(0, (int)y);
				}
			});
			
			savedYScroll = -1;
		}
		
		return rootView;
	}

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle b = getArguments();
		if (b != null) {
			airportIdent = b.getString("com.eldatia.value.ident");
		}
	}

	/**
	 * Called to make the fragment's view hierarchy
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		// The ScrollView is rebuilt and refilled from the database on every view creation.
		rootView = buildRootView();
		
		containerView = new LinearLayout(baseActivity);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
		
		containerView.setLayoutParams(layoutParams);
		containerView.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The tag lets code holding only the view find this fragment.
		containerView.setTag(this);
		
		return containerView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Saved here and applied the next time buildRootView runs.
		savedYScroll = rootView.getScrollY();
	}

	private void setupViews() {
		inflateFboFuel();
	}
}
