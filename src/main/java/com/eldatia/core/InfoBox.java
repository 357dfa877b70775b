/*
 * Drives an info panel for a selected airport or point: setters write strings into the text views
 * registered with BaseBox. setIcao and setFrequency each rebuild a Morse rendering of the
 * identifier whenever both values are present. Four tap regions keep their click handlers in view
 * tags rather than as listeners, and processTapEvent hit-tests a MotionEvent against them and
 * calls the matching handlers. The panel alternates between an info view (details plus an optional
 * METAR) and a Morse view. toggleMorseCodeVisibility and setMetar cooperate so the METAR never
 * shows while Morse is visible. The Morse glyph style is kept in shared preferences and drives a
 * lazily built static lookup table.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.location.Address;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.Metars;

import java.util.HashMap;

public class InfoBox extends BaseBox {
  /**
   * Letter and digit to Morse string map, shared by all instances. initMorseTable fills it on
   * demand and setMorseDitDah empties it, so the next fill uses the current glyph style.
   */
  static private @Nullable HashMap<String, String> MorseTable = new HashMap<>();

  /**
   * Glyph pieces for the two styles. Each ends in a non-breaking space so a code's parts stay
   * together, and setMorseFromIcao strips the last one.
   */
  static private final String morseDit = "dit\u00A0";
  static private final String morseDah = "dah\u00A0";
  static private final String morseDot = "\u2022\u00A0";
  static private final String morseDsh = "\u2014\u00A0";

  private ImageButton btnContext, btnDirectTo, btnRunway, btnWeather;
  private ImageView indicatorMorse, indicatorDetails;
  private LinearLayout icaoContainer, morseContainer, infoContainer, metarContainer;
  private String ident = "";
  @Nullable public Metars.Metar airportMetar = null;
  @Nullable public ImageViewer.Runway infoPosRunway = null;
  @Nullable public Address searchAddress = null;
  /**
   * true renders codes as dit/dah words, false as bullet and dash symbols.
   */
  private boolean morseDitDah = false;
  private final ColorFilter newNotamsFilter = new LightingColorFilter(0xFFFFDD1F,0x551133);

  public InfoBox(View rootView, ImageViewer iv, EldaTiaActivity app) {
    super(rootView, false, false, iv, app, null, null,
            new int[] { R.id.ib_icao, R.id.ib_citystate, R.id.ib_description, R.id.ib_vector, R.id.ib_coordinates,
                        R.id.ib_elevation, R.id.ib_runwayinfo, R.id.ib_runwaycondition, R.id.ib_frequency,
                        R.id.metar_raw, R.id.ib_morse_label, R.id.ib_morse_code, R.id.pressure_alt, R.id.density_alt });

    btnContext = (ImageButton) rootView.findViewById(R.id.context_flightplan);
    // The flight plan and direct-to buttons open the same context menu for the shown identifier
    // and description.
    btnContext.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { iv.displayContextMenu(getIcao(), getDescription()); } });

    btnDirectTo = (ImageButton) rootView.findViewById(R.id.context_directto);
    btnDirectTo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { iv.displayContextMenu(getIcao(), getDescription()); } });

    btnRunway = (ImageButton) rootView.findViewById(R.id.context_runway);
    btnRunway.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      // Nothing happens when no identifier is shown or the map fragment is absent. Otherwise the
      // runway lookup and selectRunway run on a background thread, not the UI thread.
      if (!"".equals(getIcao()) && (app.mapFragment != null))
        BaseActivity.backgroundTaskImmediate(new Thread("Runway Selector Thread") {
          @Override
          public void run() {
            app.mapFragment.selectRunway(iv.findRunways(getIcao(), false));
          }
        });
      }
    });

    btnWeather = (ImageButton) rootView.findViewById(R.id.context_weather);
    btnWeather.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { iv.runWeatherActivity(); } });

    indicatorMorse = rootView.findViewById(R.id.morse_code_available);
    indicatorDetails = rootView.findViewById(R.id.details_available);

    icaoContainer = (LinearLayout) rootView.findViewById(R.id.ib_icao_container); // main InfoBox top level toggle.
    // Handlers are stored as tags, not registered with setOnClickListener; processTapEvent reads
    // them back and invokes them.
    icaoContainer.setTag(new View.OnClickListener() { @Override public void onClick(View idx) { toggleMorseCodeVisibility(null); } });
    morseContainer = (LinearLayout) rootView.findViewById(R.id.ib_morse_container); // dit or dah toggle
    // Flips the glyph style, rebuilds the displayed code from the freshly cleared table, then
    // saves the choice under "morse_dit_dah" so the constructor restores it.
    morseContainer.setTag(new View.OnClickListener() { @Override public void onClick(View idx) {
      setMorseDitDah(!morseDitDah);
      setMorseFromIcao();
      SharedPreferences.Editor SPedit = PreferenceManager.getDefaultSharedPreferences(app).edit();
      SPedit.putBoolean("morse_dit_dah", morseDitDah);
      SPedit.apply();
    } });
    infoContainer = (LinearLayout) rootView.findViewById(R.id.ib_info_container);
    infoContainer.setTag(new View.OnClickListener() { @Override public void onClick(View idx) { showAirportDetail(); } });
    metarContainer = (LinearLayout) rootView.findViewById(R.id.ib_metar_container);
    metarContainer.setTag(new View.OnClickListener() { @Override public void onClick(View idx) { showAirportDetail(); } });

    // Restores the saved glyph style, which also empties the static table so it is rebuilt in that
    // style.
    this.setMorseDitDah(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("morse_dit_dah", false));

    // Starts in the info view with no METAR and no Morse indicator; this needs the container
    // fields above, since setMetar and the toggle read morseContainer.
    this.reset();
  }

  /**
   * Converts the tap into the box's own space by subtracting rootView's position, then compares it
   * with each container's hit rectangle. Every visible container with a tag handler containing the
   * point fires, so overlapping regions can fire more than one; the result is true if any fired.
   */
  public boolean processTapEvent(MotionEvent me) {
    int x = (int) (me.getX() - rootView.getX());
    int y = (int) (me.getY() - rootView.getY());
    Rect tapRect = new Rect();
    LinearLayout[] taps = new LinearLayout[] { icaoContainer, morseContainer, infoContainer, metarContainer };
    boolean ret = false;

    for (LinearLayout tree : taps) {
      tree.getHitRect(tapRect);
      View.OnClickListener l = (View.OnClickListener) tree.getTag();

      if (tree.getVisibility() == View.VISIBLE && l != null && tapRect.contains(x, y)) {
        l.onClick(tree);
        ret = true;
      }
    }

    return ret;
  }

  /**
   * null toggles the current state, and false forces the info view. true, or a toggle from the
   * info view, shows Morse only when a Morse label exists; otherwise it shows a toast.
   */
  private void toggleMorseCodeVisibility(Boolean morseState) {
    if ((morseState != null && !morseState) || (morseState == null && morseContainer.getVisibility() == View.VISIBLE)) {
      hide();
      // morseContainer must be GONE before setMetar runs, because setMetar keeps the METAR hidden
      // while the Morse view is visible.
      morseContainer.setVisibility(View.GONE);
      infoContainer.setVisibility(View.VISIBLE);
      setMetar(airportMetar);
      iv.redrawNowSync();
    } else if(!getMorseLabel().equals("")) {
      hide();
      morseContainer.setVisibility(View.VISIBLE);
      infoContainer.setVisibility(View.GONE);
      metarContainer.setVisibility(View.GONE);
      iv.redrawNowSync();
    } else {
      app.toast("Morse encoding not available.");
    }
  }

  private void initMorseTable() {
    // Fills only when empty, and the style is read once at fill time, so a style change takes
    // effect only after setMorseDitDah clears the map.
    if (MorseTable.size() == 0) {
      String dit = (morseDitDah ? morseDit : morseDot);
      String dah = (morseDitDah ? morseDah : morseDsh);
      MorseTable.put("A", dit+dah);
      MorseTable.put("B", dah+dit+dit+dit);
      MorseTable.put("C", dah+dit+dah+dit);
      MorseTable.put("D", dah+dit+dit);
      MorseTable.put("E", dit);
      MorseTable.put("F", dit+dit+dah+dit);
      MorseTable.put("G", dah+dah+dit);
      MorseTable.put("H", dit+dit+dit+dit);
      MorseTable.put("I", dit+dit);
      MorseTable.put("J", dit+dah+dah+dah);
      MorseTable.put("K", dah+dit+dah);
      MorseTable.put("L", dit+dah+dit+dit);
      MorseTable.put("M", dah+dah);
      MorseTable.put("N", dah+dit);
      MorseTable.put("O", dah+dah+dah);
      MorseTable.put("P", dit+dah+dah+dit);
      MorseTable.put("Q", dah+dah+dit+dah);
      MorseTable.put("R", dit+dah+dit);
      MorseTable.put("S", dit+dit+dit);
      MorseTable.put("T", dah);
      MorseTable.put("U", dit+dit+dah);
      MorseTable.put("V", dit+dit+dit+dah);
      MorseTable.put("W", dit+dah+dah);
      MorseTable.put("X", dah+dit+dit+dah);
      MorseTable.put("Y", dah+dit+dah+dah);
      MorseTable.put("Z", dah+dah+dit+dit);
      MorseTable.put("0", dah+dah+dah+dah+dah);
      MorseTable.put("1", dit+dah+dah+dah+dah);
      MorseTable.put("2", dit+dit+dah+dah+dah);
      MorseTable.put("3", dit+dit+dit+dah+dah);
      MorseTable.put("4", dit+dit+dit+dit+dah);
      MorseTable.put("5", dit+dit+dit+dit+dit);
      MorseTable.put("6", dah+dit+dit+dit+dit);
      MorseTable.put("7", dah+dah+dit+dit+dit);
      MorseTable.put("8", dah+dah+dah+dit+dit);
      MorseTable.put("9", dah+dah+dah+dah+dit);
    }
  }

  private void setMorseDitDah(boolean ddState) {
    morseDitDah = ddState;
    MorseTable.clear();
  }

  private void setMorseFromIcao() {
    String icao = getIcao().toUpperCase(); // always get 'icao' from the InfoBox.
    // Morse is offered only when both a frequency and an identifier are shown. Otherwise the label
    // and code views keep their previous text and only the indicator is hidden.
    boolean showMorseIndicator = !getFrequency().equals("") && !icao.equals("");

    if (showMorseIndicator) {
      initMorseTable();

      String morseLabel = "";
      String morseCode = "";
      String letter;
      int index = 0, cwCount = 0;

      // Takes at most four characters that have a table entry, skipping the rest, and puts each on
      // its own line. Example: "k-s1" uppercases to "K-S1"; the '-' is skipped, giving the label
      // "K\nS\n1" and three code lines.
      while((index < icao.length()) && (cwCount < 4)) {
        letter = icao.substring(index, ++index);

        if (MorseTable.containsKey(letter)) {
          morseLabel += ((cwCount > 0) ? "\n" : "") + letter;
          // The regex removes the trailing non-breaking space (or hyphen) left by the last glyph
          // piece, so each line ends on a symbol.
          morseCode += (cwCount > 0 ? "\n" : "") + MorseTable.get(letter).replaceAll("(\u00A0|-)+$", ""); // remove any trailing junk.
          ++cwCount;
        }
      }

      setMorseLabel(morseLabel);
      setMorseCode(morseCode);
    }

    showMorseIndicator(showMorseIndicator);
  }

  private void showAirportDetail() {
    // Details open only for an entry with an ident; the second argument tells whether a GPS
    // location is currently available.
    if(!getIdent().equals("")) {
      app.showAirportDetail(getIcao(), iv.getGPSLocation() != null);
    } else {
      app.toast("POI details not available.");
    }
  }

  @Override
  public void reset() {
    super.reset();

    // setMetar(null) nulls airportMetar before the toggle below re-applies it, so the METAR stays
    // hidden after a reset.
    ident = "";
    searchAddress = null;

    setMetar(null);
    this.toggleMorseCodeVisibility(false);
    this.showMorseIndicator(false);
  }

  public void showDetailsIndicator(boolean State) { indicatorDetails.setVisibility(State ? View.VISIBLE : View.GONE); }
  private void showMorseIndicator(boolean State) { indicatorMorse.setVisibility(State ? View.VISIBLE : View.GONE); }

  public void showDirectTo(boolean State) { btnDirectTo.setEnabled(State); }
  public void showRunwaySel(boolean State) { btnRunway.setEnabled(State); }
  public void showWeather(boolean State) { btnWeather.setEnabled(State); }

  /**
   * Both setIcao and setFrequency rerun setMorseFromIcao, so the Morse view is right whichever of
   * the two is set first.
   */
  public void setIcao(String icao) { setValue(R.id.ib_icao, icao); setMorseFromIcao(); }
  public String getIcao() { return getValue(R.id.ib_icao); }

  private void setMorseLabel(String label) { setValue(R.id.ib_morse_label, label); }
  private String getMorseLabel() { return getValue(R.id.ib_morse_label); }
  private void setMorseCode(String code) { setValue(R.id.ib_morse_code, code); }
  private String getMorseCode() { return getValue(R.id.ib_morse_code); }

  /**
   * null is stored as "", which showAirportDetail treats as having no ident.
   */
  public void setIdent(String ident) { this.ident = (ident == null) ? "" : ident; }
  public String getIdent() { return this.ident; }

  public void setDescription(String description) { setValue(R.id.ib_description, description); }
  public String getDescription() { return getValue(R.id.ib_description); }

  public void setCityState(String citystate) { setValue(R.id.ib_citystate, citystate); }
  public String getCityState() { return getValue(R.id.ib_citystate); }

  public void setCoordinates(String coords) { setValue(R.id.ib_coordinates, coords); }
  /**
   * Shows the coordinates as a clickable span from Coordinates.coords2clickable;
   * LinkMovementMethod is what lets links in the TextView respond to taps. Nothing changes when
   * the view or the span is null.
   */
  public void setCoordinates(double lat, double lon) {
    TextView tv = (TextView) rootView.findViewById(R.id.ib_coordinates);
    Spannable cs = Coordinates.coords2clickable(app, lat, lon);

    if ((tv != null) && (cs != null)) {
      tv.setText(cs);
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      tv.setVisibility(View.VISIBLE);
      tv.setBackgroundColor(Color.TRANSPARENT);
    }
  }
  public String getCoordinates() { return getValue(R.id.ib_coordinates); }

  public void setElevation(String elevation) { setValue(R.id.ib_elevation, elevation); }
  public String getElevation() { return getValue(R.id.ib_elevation); }

  public void setRunwayInfo(String runwayinfo) { setValue(R.id.ib_runwayinfo, runwayinfo); }
  public String getRunwayInfo() { return getValue(R.id.ib_runwayinfo); }

  public void setRunwayCondition(String runwaycondition) { setValue(R.id.ib_runwaycondition, runwaycondition); }
  public String getRunwayCondition() { return getValue(R.id.ib_runwaycondition); }

  public void setFrequency(String freq) { setValue(R.id.ib_frequency, freq); setMorseFromIcao(); }
  public String getFrequency() { return getValue(R.id.ib_frequency); }

  // Requires a Metar object so we can color based on condition.
  public void setMetar(@Nullable Metars.Metar metar) {
    // The metar is kept even when hidden, so returning from the Morse view can show it. It is
    // visible only when non-null, its raw text is non-empty and the Morse view is not showing.
    airportMetar = metar;
    int vis = ((metar == null) || (metar.raw.equals("")) || (morseContainer.getVisibility() == View.VISIBLE)) ? View.GONE : View.VISIBLE;

    ((LinearLayout) rootView.findViewById(R.id.ib_metar_container)).setVisibility(vis);
    if (vis == View.VISIBLE) {
      app.showMetar(rootView, metar, null, null, null, vis, BaseActivity.S(6), 14.0F, 0xFF555555, 0x90FFFF00, BaseActivity.S(250));
    }

    // A redraw is requested in every case, whether the METAR was shown or hidden.
    iv.redrawNowSync();
  }
  public String getMetar() { return getValue(R.id.metar_raw); }

  public void setVector(String vector) { setValue(R.id.ib_vector, vector); }

  @Override
  protected void setValue(int viewId, String value) { super.setValue(viewId, value); }
}
