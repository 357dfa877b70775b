/*
 * Shows the saved flights as a list inside an alert dialog, rebuilt from the flights table each
 * time show() runs. Each row's view binder stores the flight ID, display route and track flag as
 * view tags, and every click, long-click and menu handler walks back up to that row to read them.
 * Tapping a row opens the flight editor, long-pressing loads the flight's route and track onto the
 * map, and the row's menu icon records the row in currentFlightRootView before opening the context
 * menu. The context menu's item handler and the delete confirmation both read that shared row
 * state. The cursor is replaced by a fresh query after edits and deletes, and released in
 * onStop().
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class Logbook extends AlertDialog {
	/**
	 * Holds the departure time and packed track blob that getFlight() reads for one flight.
	 */
	public class FlightInfo {
		Calendar start;
		byte[] track;
	}

	private EldaTiaActivity avMap;

	private SimpleCursorAdapter adapter = null;

	private ListView list;
	private Typeface fpEntryFont = null;
	private int fpEntryFontSize = 0;

	private final static int FLIGHT_MENU_EDIT = 1;
	private final static int FLIGHT_MENU_VIEW = 2;
	private final static int FLIGHT_MENU_DELETE = 3;
	private final static int FLIGHT_MENU_UPLOAD_TRACK = 4;
	private final static int FLIGHT_MENU_SHARE = 5;

	/**
	 * Clicking a departure or arrival cell centres the map on that airport, or on the stored
	 * coordinates when the cell reads GPS, then closes the logbook.
	 */
	private View.OnClickListener showAirport = new View.OnClickListener() {
		public void onClick(View v) {
			TextView tv = (TextView)v;
			if (avMap.mapFragment != null && avMap.mapFragment != null) {
				avMap.mapFragment.centerOnAirport(getAirport(tv), false);
				dismiss();
			}
		}
	};


	/**
	 * Returns true only when a flight plan was set. While the flight timer runs, the editor opens
	 * instead and false is returned; false also results when no tagged row is found or the map has
	 * no flight plan object.
	 */
	private boolean showRoute(View v) {
		View rootView = getFlightRootView(v);

		if (rootView != null) {
			if (avMap.flightTimer.isRunning()) {
				editFlight(rootView);
			} else if (avMap.fp != null) {
				FlightInfo fi = getFlight(getFlightID(rootView));
				if (fi != null) {
					// Loads the stored track and its start time into the map's shared track; this
					// is skipped when the flight row cannot be read.
					avMap.track.unpack(fi.track);
					avMap.track.setTrackStart(fi.start);
				}
				avMap.fp.setPlan(getFullRoute(rootView));
				avMap.fp.zoomFlightPlan();
				dismiss();
				return true;
			}
		}
		return false;
	}

	// Walks up the view hierarchy to the row view carrying the flight ID tag.
	private View getFlightRootView(View v) {
		View rootView = v;

		// Stops at null if no ancestor carries the tag. The route and ID getters below use the
		// result without a check, so they need a view inside a bound row.
		while (rootView != null && rootView.getTag(R.id.TAG_FLIGHT_ID) == null) {
			rootView = (View)rootView.getParent();
		}
		return rootView;
	}

	private String getFlightRoute(View v) {
		return (String)getFlightRootView(v).getTag(R.id.TAG_FLIGHT_ROUTE);
	}

	private int getFlightID(View v) {
		// The view binder stores this tag as an Integer, so the unboxing cast holds for bound
		// rows.
		return (Integer)getFlightRootView(v).getTag(R.id.TAG_FLIGHT_ID);
	}

	private void editFlight(View v) {
		new EditFlight(
				avMap,
				getFlightID(v),
				new DialogInterface.OnDismissListener() {
					// Requery after the editor closes so edited values appear in the list;
					// changeCursor also closes the previous cursor.
					public void onDismiss(DialogInterface dialog) {
						adapter.changeCursor(getLogbookCursor());
					}
				}).show();
	}

	private String getAirport(TextView tv) {
		String airport = tv.getText().toString();

		// GPS is the placeholder the binder shows when the ICAO column is null. The coordinates
		// are formatted with a dot separator and six places, so 51.5 and -0.12 become
		// 51.500000,-0.120000.
		if (airport.equalsIgnoreCase("GPS")) {
			airport = String.format(Locale.US, "%f,%f",
					(double)tv.getTag(R.id.TAG_LAT),
					(double)tv.getTag(R.id.TAG_LON));
		}
		return airport;
	}

	private FlightInfo getFlight(int flightID) {
		Cursor c = null;

		FlightInfo fi = null;

		try {
			// Selects one row by primary key. Returns null when no row matches or the query
			// throws, and the cursor is closed in every case.
			c = avMap.db.cquery("flights",
					new String[] {
						"dep_time",
						"track"
					},
					"_id = " + Integer.toString(flightID),
					null, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				fi = new FlightInfo();
				fi.start = EditFlight.getDBTimeCalendar(c.getString(c.getColumnIndex("dep_time")));
				fi.track = c.getBlob(c.getColumnIndex("track"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
		}
		return fi;
	}

	private String getFullRoute(View v) {
		String route = getFlightRoute(v);
		String dep = getAirport((TextView)v.findViewById(R.id.airport_departure));
		String arr = getAirport((TextView)v.findViewById(R.id.airport_arrival));
		String fullRoute;

		// The binder puts DCT in place of an empty route. A flight from AAAA back to AAAA yields
		// just AAAA, AAAA to BBBB yields AAAA BBBB, and a route X Y gives AAAA X Y BBBB.
		if (route.equalsIgnoreCase("DCT")) {
			if (dep.equalsIgnoreCase(arr)) {
				fullRoute = dep;
			} else {
				fullRoute = dep + " " + arr;
			}
		} else {
			fullRoute = dep + " " + route + " " + arr;
		}
		return fullRoute;
	}

	private Cursor getLogbookCursor() {
		// Lists non-deleted flights newest first. hastrack is computed in SQL as 1 or 0, so the
		// list query never loads the track blob itself.
		return avMap.db.cquery("flights",
							new String[] {
								"_id",
								"aircraft_id",
								"dep_icao",
								"dep_lat",
								"dep_lon",
								"dep_time",
								"route",
								"arr_icao",
								"arr_lat",
								"arr_lon",
								"duration_s",
								"case when track is null then 0 else 1 end as hastrack"
							},
							"deleted = 0",
							null, null, null,
							"dep_time desc",
							null);
	}

	/**
	 * Runs on every show(), so the title, button, adapter and list are rebuilt from a fresh query
	 * each time.
	 */
	private void init() {
		Cursor c = null;

		try {
			setTitle("EldaTia Logbook");
			setIcon(R.drawable.eldatia);

			// The empty handler keeps the dialog button's default behaviour of dismissing the
			// dialog.
			this.setButton(BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			c = getLogbookCursor();
			if (c != null && c.getCount() > 0) {
				// Only _id is mapped, to the entry view. The view binder below fills the whole row
				// and returns true, so the default binding never runs.
				adapter = new SimpleCursorAdapter(
								avMap,
								R.layout.logbook_row,
								c,
								new String[] {"_id"},
								new int[] {R.id.logbookentry},
								0);

				adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					public boolean setViewValue(View v, Cursor c, int colIndex) {
						double fdur;
						double dur;
						String departure;
						String arrival;
						String route;
						String flightDate;
						TextView tv;
						boolean hasTrack = c.getInt(c.getColumnIndex("hastrack")) != 0;

						tv = (TextView)v.findViewById(R.id.flight_hastrack);
						// A filled colour marks rows with a recorded track; 0 clears the
						// background when a row view is reused.
						tv.setBackgroundColor(hasTrack ? 0xff00AEEF : 0);
						tv = (TextView)v.findViewById(R.id.flight_date);
						flightDate = c.getString(c.getColumnIndex("dep_time"));
						tv.setText(EditFlight.getDBTimeDate(flightDate));
						tv.setTypeface(fpEntryFont);
						tv.setTextSize(fpEntryFontSize);
						departure = c.getString(c.getColumnIndex("dep_icao"));
						tv = (TextView)v.findViewById(R.id.airport_departure);
						tv.setText(departure == null ? "GPS" : departure);
						// The coordinates are tagged even when an ICAO code exists; getAirport
						// reads them only for GPS cells.
						tv.setTag(R.id.TAG_LAT, c.getDouble(c.getColumnIndex("dep_lat")));
						tv.setTag(R.id.TAG_LON, c.getDouble(c.getColumnIndex("dep_lon")));
						tv.setOnClickListener(showAirport);
						tv.setTypeface(fpEntryFont);
						tv.setTextSize(fpEntryFontSize);
						arrival = c.getString(c.getColumnIndex("arr_icao"));
						tv = (TextView)v.findViewById(R.id.airport_arrival);
						tv.setText(arrival == null ? "GPS" : arrival);
						tv.setTag(R.id.TAG_LAT, c.getDouble(c.getColumnIndex("arr_lat")));
						tv.setTag(R.id.TAG_LON, c.getDouble(c.getColumnIndex("arr_lon")));
						tv.setOnClickListener(showAirport);
						tv.setTypeface(fpEntryFont);
						tv.setTextSize(fpEntryFontSize);
						tv = (TextView)v.findViewById(R.id.flight_duration);
						dur = c.getDouble(c.getColumnIndex("duration_s"));
						// duration_s is in seconds. Dividing by 360 and rounding gives tenths of
						// an hour, so 5400 s becomes 15 and then 1.5 h.
						fdur = (Math.round(dur / 360.0) / 10.0);
						tv.setText(String.format("%.1f", fdur));
						tv.setTypeface(fpEntryFont);
						tv.setTextSize(fpEntryFontSize);
						route = c.getString(c.getColumnIndex("route"));
						// Semicolon-separated waypoints become space-separated, the form
						// getFullRoute places between the two airports.
						if (route == null || route.trim().isEmpty()) {
							route = "DCT";
						} else {
							route = route.replace(';', ' ');
						}
						// Every click handler and the context menu read these tags back through
						// getFlightRootView.
						v.setTag(R.id.TAG_FLIGHT_ID, c.getInt(c.getColumnIndex("_id")));
						v.setTag(R.id.TAG_FLIGHT_ROUTE, route);
						v.setTag(R.id.TAG_FLIGHT_HASTRACK, hasTrack);
						((ImageView)v.findViewById(R.id.flight_menu)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The tapped row is stored before the menu opens because the
								// context menu listener and item handler read it rather than the
								// menu info.
								currentFlightRootView = getFlightRootView(v);
								if (currentFlightRootView != null) {
									list.showContextMenu();
								}
							}
						});
						return true;
					}
				});

				list = new ListView(avMap);
				list.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						editFlight(view);
					}
				});
				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						return showRoute(view);
					}
				});
				list.setOnCreateContextMenuListener(flightContextMenu);
				setView(list);
			} else {
				setMessage("You don't have any recorded flights. "
						+ "EldaTia will automatically record your flights "
						+ "and once it records at least one you'll be able "
						+ "to view them here.");
			}
		} catch (Exception e) {
			setMessage("Error reading database.");
		} finally {
			// A non-empty cursor is owned by the adapter and closed in onStop()
			if (c != null && c.getCount() == 0) {
				c.close();
			}
		}
	}

	private View currentFlightRootView = null;
	private String currentFlightDescription = null;
	private int currentFlightID = -1;

	private View.OnCreateContextMenuListener flightContextMenu = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Builds a suffix such as " from AAAA to BBBB" that is reused in each item title and
			// later in the delete confirmation; it is empty when no row is current.
			currentFlightDescription = currentFlightRootView == null
					? "" :
						(" from "
					+ ((TextView)currentFlightRootView.findViewById(R.id.airport_departure)).getText().toString()
					+ " to "
					+ ((TextView)currentFlightRootView.findViewById(R.id.airport_arrival)).getText().toString());

			menu.add(Menu.NONE, FLIGHT_MENU_EDIT, Menu.NONE, "Edit flight" + currentFlightDescription).
				setOnMenuItemClickListener(flightMenuListener);
			menu.add(Menu.NONE, FLIGHT_MENU_VIEW, Menu.NONE, "View flight" + currentFlightDescription).
				setOnMenuItemClickListener(flightMenuListener);
		      menu.add(Menu.NONE, FLIGHT_MENU_DELETE, Menu.NONE, "Delete flight" + currentFlightDescription).
		      	setOnMenuItemClickListener(flightMenuListener);
			menu.add(Menu.NONE, FLIGHT_MENU_SHARE, Menu.NONE, "Share flight" + currentFlightDescription).
				setOnMenuItemClickListener(flightMenuListener);
			if (currentFlightRootView != null) {
				// The upload item is offered only for rows whose track column is not null.
				boolean hasTrack = (boolean)currentFlightRootView.getTag(R.id.TAG_FLIGHT_HASTRACK);

				if (hasTrack) {
					menu.add(Menu.NONE,
							 FLIGHT_MENU_UPLOAD_TRACK,
							 Menu.NONE,
							 "Upload track" + currentFlightDescription).
								 setOnMenuItemClickListener(flightMenuListener);
				}
			}
		}
	};

	private MenuItem.OnMenuItemClickListener flightMenuListener =
			new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					boolean handled = (currentFlightRootView != null);

					if (handled) {
						int id = item.getItemId();

						// The ID is captured here because the delete confirmation's callback runs
						// later and reads currentFlightID.
						currentFlightID = (int)currentFlightRootView.getTag(R.id.TAG_FLIGHT_ID);
						switch (id) {
							case FLIGHT_MENU_DELETE:
								confirmFlightDelete();
								break;
							case FLIGHT_MENU_EDIT:
								editFlight(currentFlightRootView);
								break;
							case FLIGHT_MENU_SHARE:
							case FLIGHT_MENU_VIEW:
								// The logbook is dismissed before the map shows the flight. For
								// sharing, the share is started only once the route has been loaded.
								dismiss();
								if (showRoute(currentFlightRootView) && id == FLIGHT_MENU_SHARE) {
									avMap.mapFragment .shareFlight(true);
								}
								break;
							case FLIGHT_MENU_UPLOAD_TRACK:
								FlightInfo fi = getFlight(currentFlightID);
								// A separate Track is built for the upload, so the map's own track
								// object is left as it is.
								Track track = new Track(300, -1, 5);
								if (fi != null) {
									track.unpack(fi.track);
									track.setTrackStart(fi.start);
									track.upload(avMap);
								}
								break;
						}
					}
					return handled;
				}
			};

	/**
	 * Uses the condensed font on screens that are not extra large, and a slightly larger size on
	 * large screens.
	 */
	protected Logbook(EldaTiaActivity map) {
		super(map);
		avMap = map;
		fpEntryFont = Typeface.create(
				EldaTiaActivity.isXLargeScreen() ? "sans-serif" : "sans-serif-condensed",
						Typeface.NORMAL);
		fpEntryFontSize = EldaTiaActivity.isLargeScreen() ? 16 : 15;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			// Releases the list's cursor when the dialog stops; changeCursor closes the old
			// cursor, which init leaves open for the adapter.
			adapter.changeCursor(null);
		}
	}

	public void confirmFlightDelete() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(avMap);

		alertbox.setTitle("Confirm Flight Delete");
		alertbox.setMessage("Are you sure you want to delete flight" + currentFlightDescription + "?");

		alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertbox.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditFlight.delFlight(avMap, currentFlightID);
				// Requery so the list reflects the deletion.
				adapter.changeCursor(getLogbookCursor());
			}
		});
		alertbox.show();
	}

	@Override
	public void show() {
		// init must run before super.show() so the title, list view or message are set before the
		// dialog is created and displayed.
		init();
		super.show();
	}
}
