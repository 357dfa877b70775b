/*
 * Runs the flight-plan dialog: it fills a form from the user database, checks each field as the
 * user types and saves changes after a short pause, then sends the plan to a remote service to
 * brief or file it. showfp sets every static field that the other methods read (app, dbUser,
 * viewroot, fpdialog), so it must run before any of them. Sub-dialogs for equipment, colors, pilot
 * data and extra options copy form values in and copy them back on OK. A BriefingSubmitter builds
 * the query from the form and then does the network call on a background thread. Its result is
 * shown in a WebView and, for briefings, cached in a file. The shared `updating` flag makes
 * listeners ignore changes the code itself makes to the views.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.databinding.DataBindingList;
import com.eldatia.core.databinding.DefaultDataBinding;
import com.eldatia.core.databinding.MultiViewDataBinding;
import com.eldatia.core.equipment.EquipmentUiBindingUtil;
import com.eldatia.core.equipment.IcaoEquipment;
import com.eldatia.core.equipment.OtherInfo;
import com.eldatia.core.equipment.RnavRnpEquipment;
import com.eldatia.core.equipment.SimpleEquipment;
import com.eldatia.core.equipment.SurveillanceEquipment;
import com.eldatia.core.equipment.Token;
import com.eldatia.core.util.StringUtil;
import com.eldatia.core.util.UiUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every member is static, so only one flight-plan dialog's state exists at a time, and each call
 * to showfp replaces it.
 */
public class Briefing {

    /**
     * Log template with three slots, filled in order: the exception class, the method it happened
     * in, and the exception message.
     */
    private static final String UNEXPECTED_EXCEPTION = "Unexpected Exception type [%s] in [%s] message [%s]";

    /**
     * Switches between the aircraft-type button (first list) and the type auto-complete (second
     * list). State 1 is set while the auto-complete has focus; the other handlers set state 0.
     */
    private static ViewToggle acSelectorViewToggle;
    /**
     * Briefing options that checkPreferences loads from preferences. A false flag is sent as an
     * empty value, which appendNameValue drops, so the request leaves the parameter out instead of
     * sending false.
     */
    private static boolean atcadv = true;
    private static boolean nafdc = true;
    private static boolean military;
    private static boolean statedept;
    /**
     * Sent as webUserName on both brief and file requests. checkPreferences may set it to null,
     * and then the parameter is left out.
     */
    private static String fpackemail = "";
    /**
     * Kept as a string because it is copied straight into the request. checkPreferences clamps it
     * to the range 50 to 100.
     */
    private static String wxwidth = "50";

    /**
     * Callback for submission progress and results. One submission may call it twice, first with a
     * standby notice and then with the outcome; cache is true only for a successful briefing text.
     */
    private interface BriefingListener {
        public void onBriefingResult(BaseActivity app, String result, String title, boolean cache);		
    }

    /**
     * One submission. The constructor reads the form into a query string and a title on the
     * calling thread; run is later handed to BaseActivity.backgroundTaskShort by submitBriefing
     * and does the network call.
     */
    private static class BriefingSubmitter implements Runnable {

        /**
         * Minimum minutes before departure. getDepartureDate uses it to push a time that is too
         * close into the next day, and confirmDepTimeAndSubmit quotes it in its warning.
         */
        private static final int filingLeadTime = 30;

        /**
         * Query string without the leading '?', built once in the constructor and appended to
         * briefingurl() in run.
         */
        private String request;
        private String title;
        private BriefingListener bl;
        private BaseActivity app;
        private boolean brief;

        /**
         * Full endpoint URL, built by BaseActivity from a path relative to the service.
         */
        private static String briefingurl() { return BaseActivity.getEldaTiaFullUrl("/ss/rs/fileplan.cgi"); } 

        /**
         * Builds the request right away, so it holds the values on screen when Brief or File was
         * pressed. submitBriefing dismisses the dialog immediately after constructing this.
         */
        BriefingSubmitter(boolean brief, BaseActivity app, BriefingListener bl) {
            this.brief = brief;
            this.app = app;
            this.bl = bl;
            buildBriefingRequest(brief);
        }		

        /**
         * UTF-8 is a charset every Java platform must support, so the catch that returns the text
         * unencoded is not expected to run.
         */
        private String encode(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return s;
        }

        /**
         * Turns HHMM text into an ISO-8601 duration with leading zeros removed: "0130" gives hr
         * "1" and tmin "30", so "PT1H30M". Input must be at least four characters, or substring
         * throws.
         */
        private String duration(String min) {
            String hr = min.substring(0,2);
            String tmin = min.substring(2, 4);
            if (hr.startsWith("0"))
                hr = hr.substring(1);
            if (tmin.startsWith("0"))
                tmin = tmin.substring(1);
            return "PT" + hr + "H" + tmin + "M";
        }

        /**
         * Left-pads to four characters by prefixing four zeros and cutting tas.length() off the
         * front: "120" becomes "0000120", then "0120". Text longer than four characters keeps only
         * its last four.
         */
        private String cruisingSpeed(String tas) {
            String ttas = "0000" + tas;
            ttas = ttas.substring(tas.length());
            return ttas;
        }

        /**
         * Reads the altitude field as an integer. Blank or non-numeric text gives 0.
         */
        private Integer getAltitude() { 
            Integer alt;
            try {
                alt = Integer.parseInt(getSafeString(R.id.fpalt));
            } catch (NumberFormatException e) {
                alt = 0;
            }
            return alt;
        }

        /**
         * Left-pads to three digits the same way cruisingSpeed does: 85 becomes "00085" with two
         * characters cut, so "085"; 250 becomes "250".
         */
        private String altitude(Integer alt) {
            String altitude = alt.toString();
            altitude = ("000" + altitude).substring(altitude.length());
            return altitude;
        }

        /**
         * Rounds to the nearest whole minute. With now at 14:10 UTC and departureTime "1500", diff
         * is 50 minutes of milliseconds, so the result is 50.
         */
        private static int getMinTillDeparture(String departureTime) {
            final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            final Calendar departure = getDepartureDate(departureTime, now);
            long diff = departure.getTimeInMillis() - now.getTimeInMillis();
            return Math.round(diff/(1000.0f*60.0f));
        }

        /**
         * Overload that measures against the current UTC instant.
         */
        private static Calendar getDepartureDate(String departureTime) {
            final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            return getDepartureDate(departureTime, now);
        }

        /**
         * Parses the time and rolls it forward so it is at least filingLeadTime minutes after now.
         * The caller's now is shifted only for the comparison and is restored before returning.
         */
        private static Calendar getDepartureDate(String departureTime, final Calendar now) {
            int hour = 0;
            int minute = 0;
            // The last two digits are minutes and anything before them is hours: "1430" gives
            // 14:30, "45" gives 00:45, and an empty string gives 00:00. Non-numeric text throws
            // NumberFormatException.
            if (departureTime.length()>2) {
                hour = Integer.parseInt(departureTime.substring(0, departureTime.length()-2));
                minute = Integer.parseInt(departureTime.substring(departureTime.length()-2));
            }
            else if (departureTime.length()>0) {
                minute = Integer.parseInt(departureTime);
            }
            // Starts from the current UTC instant, so the date is today and the seconds and
            // milliseconds are those of now. Only hour and minute are replaced.
            final Calendar departure = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            departure.set(Calendar.HOUR_OF_DAY, hour);
            departure.set(Calendar.MINUTE, minute);
            // With now at 14:10 and a departure of 14:30, now plus 30 minutes is 14:40, which is
            // after 14:30, so the loop moves departure to the same time tomorrow. A departure of
            // 15:00 stays today.
            now.add(Calendar.MINUTE, filingLeadTime);
            while (now.after(departure)) {
                departure.add(Calendar.DATE, 1);
            }
            // Restores the caller's calendar; getMinTillDeparture subtracts now after this call
            // and needs the true current time.
            now.add(Calendar.MINUTE, -filingLeadTime);
            return departure;
        }

        /**
         * Formats the departure in UTC with seconds fixed at 00. buildBriefingRequest sends this
         * as departureInstant and, with 'T' replaced by a space, puts it in the title.
         */
        private static String getDepartureString(String departureTime) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(getDepartureDate(departureTime).getTime());
        }

        /**
         * Returns at most four characters. Spinner positions above 1 use the typed field;
         * positions 0 and 1 ask Timer.getZuluTime for an offset of 0.5 and 1.0, which TimeUpdater
         * labels as 30 minutes and one hour. Returns "" before showfp.
         */
        private static String getDepartureTime() {
            String time = "";
            if (viewroot != null) {
                final Spinner spinner = (Spinner) viewroot.findViewById(R.id.fpdeptimemode);
                final int sel = spinner.getSelectedItemPosition();
                time = sel > 1 ? getSafeString(R.id.fpdeptime) : Timer.getZuluTime((sel+1)*0.5, true);
                time = time.trim();	
            }
            return time.substring(0, Math.min(4, time.length()));
        }

        /**
         * Reads every field through viewroot, so the form must be inflated. Blank fields are left
         * out of the query by appendNameValue.
         */
        private void buildBriefingRequest(boolean brief) {

            Spinner sp = (Spinner) viewroot.findViewById(R.id.fptype);
            // Spinner position 0 is VFR; any other position is IFR.
            String ruletype = sp.getSelectedItemPosition() > 0?"IFR":"VFR";
            String acident = getSafeString(R.id.fpacident);
            String offblock = getSafeString(R.id.fpdep);
            String departTime = getDepartureTime();
            String destination = getSafeString(R.id.fpdest);
            Integer layer = getAltitude();

            // The url= prefix means req is never empty, so appendNameValue always inserts '&'
            // before each further pair.
            StringBuilder req = new StringBuilder(brief?"url=routeBriefing":"url=file");
            appendNameValue(req, "type", "ICAO");
            appendNameValue(req, "flightRules", ruletype);
            appendNameValue(req, "aircraftIdentifier", acident);
            appendNameValue(req, "departure", offblock);
            appendNameValue(req, "destination", destination);
            appendNameValue(req, "departureInstant", getDepartureString(departTime));
            // En-route and fuel fields hold HHMM text, which duration turns into ISO-8601
            // durations.
            appendNameValue(req, "flightDuration", duration(getSafeString(R.id.fpenrtime)));
            appendNameValue(req, "route", R.id.fproute);
            appendNameValue(req, "altDestination1", R.id.fpalternate);
            appendNameValue(req, "otherInfo", R.id.fpotherinfo);
            appendNameValue(req, "aircraftType", R.id.fpacbutton);
            appendNameValue(req, "aircraftEquipment", R.id.fpequip);
            appendNameValue(req, "numberOfAircraft", "1");
            final String wake = getSafeString(R.id.fpwake);
            // Only the first character of the wake field is sent; an empty field stays empty and
            // is then dropped.
            appendNameValue(req, "wakeTurbulence", wake.length()>1?wake.substring(0,1):wake);
            appendNameValue(req, "speedKnots", cruisingSpeed(getSafeString(R.id.fptas)));
            // The parameter name depends on the value: 85 is sent as altitudeTypeA=085 and 250 as
            // altitudeTypeF=250. An unparsable altitude becomes 0 and goes out as
            // altitudeTypeA=000.
            appendNameValue(req, layer < 180?"altitudeTypeA":"altitudeTypeF", altitude(layer));
            appendNameValue(req, "remarks", R.id.fpremarks);
            appendNameValue(req, "fuelOnBoard", duration(getSafeString(R.id.fpfuel)));
            appendNameValue(req, "peopleOnBoard",R.id.fponboard);
            appendNameValue(req, "aircraftColor", R.id.fpcolor);
            final String icaoType = getSafeString(R.id.fpicaotype);
            appendNameValue(req, "typeOfFlight", icaoType.length()>1?icaoType.substring(0,1):icaoType);
            appendNameValue(req, "surveillanceEquipment", R.id.fpsurveilance);
            final String pilotname = getSafeString(R.id.fppilotname);
            final String pilotaddr = getSafeString(R.id.fppilotaddress);
            // The slashes make this value non-empty even when all four pilot fields are blank, so
            // pilotData is always sent.
            appendNameValue(req, "pilotData", pilotname + "/" + 
                    getSafeString(R.id.fppilotphone) + "/" +
                    getSafeString(R.id.fppilothomebase) + "/" +
                    pilotaddr);
            appendNameValue(req, "survival", R.id.fpsvequip);
            appendNameValue(req, "jackets", R.id.fpjacket);
            appendNameValue(req, "numberOfDinghies", R.id.fpdnumber);
            appendNameValue(req, "capacityOfDinghies", R.id.fpdcapacity);
            appendNameValue(req, "colorOfDinghies", R.id.fpdcolor);

            // Briefing-only options. Flags that are false become "" and are dropped rather than
            // sent.
            if(brief) {
                appendNameValue(req,"routeCorridorWidth",wxwidth);
                appendNameValue(req,"includeFlowControlMessages",atcadv?"true":"");
                appendNameValue(req,"includeNonLocationFdcNotams",nafdc?"true":"");
                appendNameValue(req,"includeMilitaryNotams",military?"true":"");
                appendNameValue(req,"includeStateDeptNotams",statedept?"true":"");
                appendNameValue(req,"briefingType","SIMPLE");
                appendNameValue(req,"wrapColumn", "0");
                appendNameValue(req,"plainText", "true");
            }
            appendNameValue(req,"webUserName", fpackemail);
            request = req.toString();
            // The title heads the WebView output and is stored as the cached briefing's title.
            title = String.format("%s %s flight from %s to %s, departing %s UTC", acident, ruletype,
                    offblock, destination, getDepartureString(departTime).replace('T', ' '));
        }

        /**
         * Integer overload: the value is the text of the view with that id, read through
         * getSafeString.
         */
        private void appendNameValue(final StringBuilder req, final String n, final Integer v) {
            appendNameValue(req, n, getSafeString(v));
        }

        /**
         * Trims the value and appends it URL-encoded. Null or whitespace-only values add nothing,
         * not even the name.
         */
        private void appendNameValue(final StringBuilder req, final String n, final String v) {
            if (v != null) {
                final String t  = v.trim();
                if (t.length() > 0) {
                    req.append(req.length() > 0 ? "&" : "");
                    req.append(n);
                    req.append("=");
                    req.append(encode(t));
                }
            }
        }

        /**
         * Runs on a background thread. Every result goes through bl, which posts to the UI thread;
         * any exception becomes an error dialog.
         */
        public void run() {
            try {
                // Without an auth cookie nothing is sent and the listener is not called.
                if (AuthFetcher.hasCookie()) {
                    // Shows a standby text right away so the briefing area changes before the
                    // network wait.
                    bl.onBriefingResult(app, "Standby for AFSS result ...", title, false);
                    Log.v("LMFSS", "About to open connection to " + briefingurl() + "?" + request);

                    // try-with-resources closes the stream even if reading or JSON parsing throws.
                    try (InputStream inputStream = new AuthFetcher(app, briefingurl() + "?" + request, false).httpInputStream()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        // readLine strips line breaks and the lines are joined with nothing
                        // between them; the whole response is then parsed as one JSON object.
                        while ((line=reader.readLine()) != null) {
                            builder.append(line);
                        }

                        final String result = builder.toString();
                        Log.v("LMFSS", "Return string is " + result);
                        final JSONObject json = new JSONObject(result);
                        Log.v("LMFSS", "Return status from JSON: " + json.get("returnStatus"));

                        // A true returnStatus means success. For a briefing, the
                        // simpleWeatherBriefing text is shown and cached; for a filing, only a
                        // confirmation is shown.
                        if(json.getBoolean("returnStatus"))
                        {
                            if(brief)
                                bl.onBriefingResult(app, json.getString("simpleWeatherBriefing"), title, true);
                            else
                                bl.onBriefingResult(app, "Successfully Filed Plan with AFSS!", title, false);
                        }
                        else
                        {
                            // On failure the server's returnMessage is shown, prefixed with which
                            // action failed.
                            bl.onBriefingResult(app, String.format("Failed to %s plan: %s",
                                    brief?"brief":"file", json.getString("returnMessage")),
                                    title,
                                    false);
                        }
                    }
                }
            }
            catch (Exception e) {
                // The dialog is posted because this runs off the UI thread.
                app.post(new ErrorDialog(app, "Briefing Failed", "Failed to handle briefing", e));
                e.printStackTrace();
            }
        }		
    }

    /**
     * Fills the chooser's heading with the aircraft decode, attaches IcaoEquipment behavior to its
     * table, and seeds the editable code from the form's button text.
     */
    private static void setupIcaoChooser(final View chooserView, final TextView icaoEquipButton) {
        UiUtil.copyText(getAcDecode(), chooserView, R.id.icaoAcIdentity);
        EquipmentUiBindingUtil.bindEquipmentListeners(new IcaoEquipment(), chooserView, R.id.icaoEquipTable, R.id.icaoEquip);
        UiUtil.copyText(icaoEquipButton, chooserView, R.id.icaoEquip);
    }

    /**
     * Opens the ICAO equipment dialog. It first validates and saves the aircraft so the stored row
     * matches the form; OK copies the edited code back onto the clicked view and saves the plan,
     * and Cancel discards it.
     */
    private static View.OnClickListener chooseIcaoEquipment = new View.OnClickListener() {

        public void onClick(final View button) {
            // Closes the aircraft-type auto-complete before the dialog opens.
            acSelectorViewToggle.setViewState(0);
            // Clicks that arrive while the code is filling the form are ignored.
            if (updating)
                return;

            validate();

            saveAC();

            final View icaoChooserView = app.inflateThemedView(R.layout.icao_equipment);
            setupIcaoChooser(icaoChooserView, (TextView) button);
            new AlertDialog.Builder(BaseActivity.getThemedContext(app))
            .setView(icaoChooserView)
            .setTitle("ICAO Equipment")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int button2) {
                    UiUtil.copyText(icaoChooserView, R.id.icaoEquip, button);
                    saveFP();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int button1) { }
            })
            .show();
        }
    };

    /**
     * Same pattern as setupIcaoChooser, but for surveillance codes and with SurveillanceEquipment
     * bound to the table.
     */
    private static void setupSurveillanceChooser(final View chooserView, final TextView surveillanceButton) {
        UiUtil.copyText(getAcDecode(), chooserView, R.id.surveillanceAcIdentity);
        EquipmentUiBindingUtil.bindEquipmentListeners(new SurveillanceEquipment(), chooserView, R.id.surveillanceEquipTable, R.id.surveillanceEquip);
        UiUtil.copyText(surveillanceButton, chooserView, R.id.surveillanceEquip);
    }

    /**
     * Opens the surveillance equipment dialog. On OK the code is copied back, then the form is
     * validated and the plan saved.
     */
    private static View.OnClickListener chooseSurveillanceEquipment = new View.OnClickListener() {

        public void onClick(final View button) {
            acSelectorViewToggle.setViewState(0);
            if (updating)
                return;

            validate();

            saveAC();

            final View surveillanceChooserView = app.inflateThemedView(R.layout.surveillance_equipment);
            setupSurveillanceChooser(surveillanceChooserView, (TextView) button);
            new AlertDialog.Builder(BaseActivity.getThemedContext(app))
            .setView(surveillanceChooserView)
            .setTitle("Surveillance Equipment")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int button2) {
                    UiUtil.copyText(surveillanceChooserView, R.id.surveillanceEquip, button);
                    validate();
                    saveFP();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int button1) { }
            })
            .show();
        }
    };

    /**
     * Inflated once and kept for the life of the class, so its bound equipment listeners are built
     * only on first use.
     */
    private static View rnpForm = null;

    private static View getRnpForm() {
        if (rnpForm == null) {
            rnpForm = app.inflateThemedView(R.layout.rnav_rnp_equipment);
            EquipmentUiBindingUtil.bindEquipmentListeners(new RnavRnpEquipment(), rnpForm, R.id.rnavRnpEquipTable, R.id.rnavRnpEquip);
        }
        // A View can have only one parent, so the cached form is detached from any earlier dialog
        // before setView reuses it.
        UiUtil.removeParent(rnpForm);
        return rnpForm;
    }

    /**
     * Edits a copy of the given view's text inside the form; only OK writes it back to rnpDecode,
     * then validates and saves the plan.
     */
    private static void setupRnavRnpChooser(final TextView rnpDecode) {
        final View chooser = getRnpForm();
        UiUtil.copyText(getAcDecode(), chooser, R.id.rnavRnpAcIdentity);
        final TextView newRnpDecode = chooser.findViewById(R.id.rnavRnpEquip);
        UiUtil.copyText(rnpDecode, newRnpDecode);
        new AlertDialog.Builder(BaseActivity.getThemedContext(app))
        .setView(chooser)
        .setTitle("RNAV / RNP Equipment")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int button2) {
                UiUtil.copyText(newRnpDecode, rnpDecode);
                validate();
                saveFP();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int button1) { }
        })
        .show();
    }

    /**
     * Opens the RNAV/RNP chooser for one specific TextView. showfp attaches one to the main form's
     * field, and chooseAdditionalOptions attaches one to its own copy of that field.
     */
    static class RnpOnClickListener implements View.OnClickListener {
        private TextView rnpDecode;

        RnpOnClickListener(final TextView rnpDecode) {
            this.rnpDecode = rnpDecode;
        }

        public void onClick(final View view) {
            if (updating)
                return;

            validate();

            saveAC();

            setupRnavRnpChooser(rnpDecode);
        }
    }

    /**
     * Built on demand and reset to null by showfp and by the dismiss listener, so each dialog
     * session inflates a fresh copy.
     */
    private static View additionalInfoChooser = null;

    private static View getAdditionalInfoChooser() {
        if (additionalInfoChooser == null) {
            additionalInfoChooser = app.inflateThemedView(R.layout.flightplan_additional);
            // Each SimpleEquipment pairs single-letter codes with labels and is bound to a table
            // of options plus the view that shows the chosen codes.
            EquipmentUiBindingUtil.bindEquipmentListeners(new SimpleEquipment(
                    "emergencyRadio", 
                    new Token("U", "UHF"), 
                    new Token("V", "VHF"), 
                    new Token("E", "ELT / ELBA") 
                    ), 
                    additionalInfoChooser, R.id.svemrgradiotbl, R.id.svemrgradio);
            EquipmentUiBindingUtil.bindEquipmentListeners(
                    new SimpleEquipment(
                            "survivalEquipment", 
                            new Token("P", "Polar"), 
                            new Token("D", "Desert"), 
                            new Token("M", "Maritime"), 
                            new Token("J", "Jungle") 
                            ), 
                            additionalInfoChooser, R.id.svequiptbl, R.id.svequiptitle);
            EquipmentUiBindingUtil.bindEquipmentListeners(
                    new SimpleEquipment(
                            "jackets", 
                            new Token("L", "Light"), 
                            new Token("F", "Fluorescent"), 
                            new Token("U", "UHF"), 
                            new Token("V", "VHF") 
                            ), 
                            additionalInfoChooser, R.id.svjackettbl, R.id.svjackettitle);
            // Connects the other-info label, the RNAV performance field, the performance-category
            // spinner and the extra other-info view so they update together.
            EquipmentUiBindingUtil.bindOtherInfoUI(
                    (TextView) additionalInfoChooser.findViewById(R.id.svotherinfo),
                    (TextView) additionalInfoChooser.findViewById(R.id.svrnavperformance),
                    (Spinner) additionalInfoChooser.findViewById(R.id.svperfcat),
                    (TextView) additionalInfoChooser.findViewById(R.id.svotherinfoai)
                    );
        }
        return additionalInfoChooser;
    }

    /**
     * Summarizes only values that differ from the usual defaults, joined with "; ". Example: type
     * "N", aircraft count "1", wake "M:", emergency radio "E", no dinghies gives "Tp=N; Wake=M".
     * Types starting with G, a count of "1", wake "L" and radio "E" are left out.
     */
    private static String makeAdditionalOptionsButtonText() {
        String text;
        final StringBuilder sb = new StringBuilder();
        String icaoType = getSafeString(R.id.fpicaotype);
        if (!icaoType.startsWith("G"))
            StringUtil.conditionalAppend(sb, String.format("Tp=%s", icaoType.length() > 1 ? icaoType.substring(0, 1) : icaoType), "; ");
        String noacft = getSafeString(R.id.fpnoacft);
        if (!noacft.equals("1"))
            StringUtil.conditionalAppend(sb, String.format("NoAc=%s", noacft), "; ");
        // A trailing ':' is stripped first, so "L:" counts as the default "L".
        String wake = StringUtil.stripTrailing(getSafeString(R.id.fpwake), ':');
        if (!wake.equals("L"))
            StringUtil.conditionalAppend(sb, String.format("Wake=%s", wake), "; ");
        String emrgRadio = getSafeString(R.id.fpemrgradio);
        if (!emrgRadio.equals("E"))
            StringUtil.conditionalAppend(sb, String.format("ELT=%s", emrgRadio), "; ");
        // Dinghies are listed only when number, capacity and color are all filled in; a partial
        // entry shows nothing.
        if (!(StringUtil.isNullOrWhitespace(getSafeString(R.id.fpdnumber)) ||
                StringUtil.isNullOrWhitespace(getSafeString(R.id.fpdcapacity)) ||
                StringUtil.isNullOrWhitespace(getSafeString(R.id.fpdcolor))))
            StringUtil.conditionalAppend(sb, String.format("Dingy=%s", true), "; ");
        // Null when nothing differs from the defaults, and the button text is set to that.
        text = sb.length() > 0 ? sb.toString() : null;
        return text;
    }

    /**
     * Opens the additional-options dialog on a copy of the form's fields. OK validates, copies
     * every field back, refreshes the button summary and saves the plan; Cancel drops the edits.
     */
    private static View.OnClickListener chooseAdditionalOptions = new View.OnClickListener() {

        public void onClick(final View otherInfoButton) {
            acSelectorViewToggle.setViewState(0);
            if (updating)
                return;

            validate();

            // Saves the plan before the dialog opens, so what is stored matches what is copied in.
            saveFP();

            final View svchooser = getAdditionalInfoChooser();
            UiUtil.removeParent(svchooser);
            final TextView newRnpPerformance = svchooser.findViewById(R.id.svrnavperformance);
            final TextView otherInfoLabel = svchooser.findViewById(R.id.svotherinfo);
            // The tag under R.id.TAG_EQUIPMENT holds an OtherInfo only when the label was bound by
            // bindOtherInfoUI, and only then does the RNAV field get a click handler.
            if (otherInfoLabel.getTag(R.id.TAG_EQUIPMENT) instanceof OtherInfo)
                    setClickListener(new RnpOnClickListener(newRnpPerformance), newRnpPerformance);

                    // Copies form values into the dialog's matching views. The reverse copies in
                    // finishAdditionalInfo mirror this list.
                    copyText(R.id.fpicaotype, svchooser, R.id.svicaotype);
                    copyText(R.id.fpdnumber, svchooser, R.id.svdnumber);
                    copyText(R.id.fpnoacft, svchooser, R.id.svnoacft);
                    copyText(R.id.fpwake, svchooser, R.id.svwake);
                    copyText(R.id.fpotherinfo, svchooser, R.id.svotherinfo);
                    copyText(R.id.fprnavperformance, newRnpPerformance);

                    copyText(R.id.fpemrgradio, svchooser, R.id.svemrgradio);

                    copyText(R.id.fpsvequip, svchooser, R.id.svequiptitle);
                    copyText(R.id.fpjacket, svchooser, R.id.svjackettitle);
                    copyText(R.id.fpdnumber, svchooser, R.id.svdnumber);
                    copyText(R.id.fpdcapacity, svchooser, R.id.svdcapacity);
                    copyText(R.id.fpdcolor, svchooser, R.id.svdcolor);

                    final DialogInterface.OnClickListener finishAdditionalInfo = new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int button2) {
                            validate();
                            copyText(svchooser, R.id.svicaotype, R.id.fpicaotype);
                            copyText(svchooser, R.id.svdnumber, R.id.fpdnumber);
                            copyText(svchooser, R.id.svnoacft, R.id.fpnoacft);
                            copyText(svchooser, R.id.svwake, R.id.fpwake);
                            copyText(svchooser, R.id.svotherinfo, R.id.fpotherinfo);

                            copyText(svchooser, R.id.svemrgradio, R.id.fpemrgradio);

                            copyText(svchooser, R.id.svequiptitle, R.id.fpsvequip);
                            copyText(svchooser, R.id.svjackettitle, R.id.fpjacket);
                            copyText(svchooser, R.id.svdnumber, R.id.fpdnumber);
                            copyText(svchooser, R.id.svdcapacity, R.id.fpdcapacity);
                            copyText(svchooser, R.id.svdcolor, R.id.fpdcolor);
                            ((TextView) otherInfoButton).setText(makeAdditionalOptionsButtonText());
                            saveFP();
                        }
                    };
                    new AlertDialog.Builder(BaseActivity.getThemedContext(app))
                    .setView(svchooser)
                    .setTitle("Additional Options")
                    .setPositiveButton("OK", finishAdditionalInfo)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int button1) { }
                    })
                    .show();
        }
    };

    /**
     * Text shown atop the equipment dialogs: the aircraft button text, a dash, then the identifier
     * field, for example "ABCD - N1".
     */
    private static String getAcDecode() {
        return String.format("%s - %s", UiUtil.getSafeString(getCurrentAcButton()), getSafeString(R.id.fpacident));
    }

    /**
     * Cached lookup of the aircraft button. It is reset by showfp and the dismiss listener because
     * each session inflates new views.
     */
    private static Button currentAcButton;
    private static Button getCurrentAcButton() {
        if (currentAcButton == null) {
            try {
                currentAcButton = (Button) viewroot.findViewById(R.id.fpacbutton);
            } catch (Exception e) {
                Log.e("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getCurrentAcButton()",
                        e.getMessage()));
            }
        }
        return currentAcButton;
    }

    /**
     * Shows the type auto-complete. Exceptions are swallowed, which also covers a toggle that does
     * not exist yet.
     */
    private static View.OnClickListener chooseAcType = new View.OnClickListener() {

        public void onClick(View view) {
            if (updating) return;
            try {
                acSelectorViewToggle.setViewState(1);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Cached auto-complete lookup, reset with the other view caches. It stays null until viewroot
     * exists.
     */
    private static AutoCompleteTextView currentAcType;
    private static AutoCompleteTextView getCurrentAcChooser() {
        if (currentAcType == null && viewroot != null) {
            try {
                currentAcType = (AutoCompleteTextView) viewroot.findViewById(R.id.fpactype);

            } catch (Exception e) {
                Log.e("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getCurrentAcChooser()",
                        e.getMessage()));
            }
        }
        return currentAcType;
    }

    // the short type is the part before the first dash
    private static String getCurrentAcTypeShort(final String acType) {
        // Null gives "". "ABCD - long name" splits to "ABCD " and is trimmed to "ABCD"; text
        // without a dash is returned whole, trimmed.
        if (acType == null)
            return "";
        final String[] parts = acType.split("-");
        return parts.length > 0 ? parts[0].trim() : "";
    }

    /**
     * Maps aircraft-table columns to form views, in the order the SQL placeholders are filled. It
     * stays null if a binding rejects its arguments, so the next call tries again.
     */
    private static DataBindingList acBinding;
    //
    // AC Binding (Edit Box)
    //
    private static DataBindingList getAcBinding() {
        if (acBinding == null) {
            try {
                acBinding = new DataBindingList(
                        new DefaultDataBinding("acident", R.id.fpacident, viewroot),
                        new DefaultDataBinding("actype", R.id.fpactype, viewroot),
                        new DefaultDataBinding("icaoequip", R.id.fpequip, viewroot),
                        new DefaultDataBinding("icaoxpdr", R.id.fpsurveilance, viewroot),
                        new DefaultDataBinding("emgradio", R.id.fpemrgradio, viewroot),
                        new DefaultDataBinding("surviveequip", R.id.fpsvequip, viewroot),
                        new DefaultDataBinding("jackets", R.id.fpjacket, viewroot),
                        new DefaultDataBinding("dingies", R.id.fpdnumber, viewroot),
                        new DefaultDataBinding("dinghiescap", R.id.fpdcapacity, viewroot),
                        new DefaultDataBinding("dinghiescovered", R.id.fpdcolor, viewroot),
                        new DefaultDataBinding("acwaketype", R.id.fpwake, viewroot),
                        new DefaultDataBinding("tas", R.id.fptas, viewroot),
                        new DefaultDataBinding("color", R.id.fpcolor, viewroot));
            } catch (IllegalArgumentException e) {
                Log.d("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getAcBinding()",
                        e.getMessage()));
                acBinding = null;
            }
        }
        return acBinding;
    }

    /**
     * Writes the current aircraft fields as one row. Pending debounced aircraft loads and saves
     * are cancelled first so a queued one cannot overwrite the form afterwards.
     */
    public static void saveAC() {
        app.removeCallbacks(saveACDelayed);
        app.removeCallbacks(loadACDelayed);
        DataBindingList binding = getAcBinding();
        try {
            // SQLite REPLACE inserts the row, first deleting any existing row it conflicts with on
            // a unique constraint. Values come from the views in binding order.
            dbUser.execSQL(String.format("REPLACE INTO aircraft (%s) VALUES (%s)", binding.getColumnNames(), binding.questionMarks()), 
                    binding.getViewValueSet());
        } catch (IllegalArgumentException e) {
            Log.d("ICAO", String.format(
                    UNEXPECTED_EXCEPTION, 
                    e.getClass().getCanonicalName(), 
                    "saveAC()",
                    e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Fills the aircraft fields from the stored row whose acident equals the identifier field. If
     * no row matches, the views are left as they are.
     */
    private static void loadAC() {
        Cursor cursor = null;
        try {
            // Set so that listeners fired by setColumnsOnViews do not save or reopen dialogs
            // mid-load; the finally block clears it and closes the cursor.
            updating = true;
            app.removeCallbacks(saveACDelayed);
            app.removeCallbacks(loadACDelayed);
            DataBindingList binding = getAcBinding();		
            cursor = dbUser.query("aircraft", binding.getColumnNameArray(), "acident = ?", 
                    new String[] { getSafeString(R.id.fpacident) }, null, null, null);
            if (cursor.moveToFirst()) {
                binding.setColumnsOnViews(cursor);			
            }
        } catch (IllegalArgumentException e) {
            Log.d("ICAO", String.format(
                    UNEXPECTED_EXCEPTION, 
                    e.getClass().getCanonicalName(), 
                    "loadAC()",
                    e.getMessage()));
            e.printStackTrace();
        } finally {
            updating = false;
            Database.safeCloseCursor(cursor);
        }

    }

    /**
     * Lazily found pilot-name view on the main form. Unlike the aircraft lookups, failures here
     * are rethrown after logging.
     */
    private static TextView pilotNameDest;

    private static TextView getPilotNameDest() {
        if (pilotNameDest == null) {
            try {
                pilotNameDest = (TextView) viewroot.findViewById(R.id.fppilotname);
            } catch (Exception e) {
                Log.e("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getPilotNameDest()",
                        e.getMessage()));
                throw e;
            }
        }
        return pilotNameDest;
    }

    private static TextView pilotBaseDest;

    private static TextView getPilotBaseDest() {
        if (pilotBaseDest == null) {
            try {
                pilotBaseDest = (TextView) viewroot.findViewById(R.id.fppilothomebase);
            } catch (Exception e) {
                Log.e("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getPilotBaseDest()",
                        e.getMessage()));
                throw e;
            }
        }
        return pilotBaseDest;
    }

    private static TextView pilotPhoneDest;

    private static TextView getPilotPhoneDest() {
        if (pilotPhoneDest == null) {
            try {
                pilotPhoneDest = (TextView) viewroot.findViewById(R.id.fppilotphone);
            } catch (Exception e) {
                Log.e("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getPilotPhoneDest()",
                        e.getMessage()));
                throw e;
            }
        }
        return pilotPhoneDest;
    }

    private static TextView pilotAddressDest;

    private static TextView getPilotAddressDest() {
        if (pilotAddressDest == null) {
            try {
                pilotAddressDest = (TextView) viewroot.findViewById(R.id.fppilotaddress);
            } catch (Exception e) {
                Log.e("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getPilotAddressDest()",
                        e.getMessage()));
                throw e;
            }
        }
        return pilotAddressDest;
    }

    /**
     * Maps pilots-table columns to the four pilot fields of the main form, not the pilot dialog.
     */
    private static DataBindingList pilotBinding;
    //
    // Pilot Binding
    //
    private static DataBindingList getPilotBinding() {
        if (pilotBinding == null) {
            try {
                pilotBinding = new DataBindingList(
                        new DefaultDataBinding("pilotname", getPilotNameDest()),
                        new DefaultDataBinding("pilothomebase", getPilotBaseDest()),
                        new DefaultDataBinding("pilotphone", getPilotPhoneDest()),
                        new DefaultDataBinding("pilotaddress", getPilotAddressDest()));
            } catch (IllegalArgumentException e) {
                Log.d("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getPilotBinding()",
                        e.getMessage()));
                pilotBinding = null;
            }
        }
        return pilotBinding;
    }

    /**
     * Stores the main form's pilot fields. Does nothing if the binding could not be built;
     * database errors are logged.
     */
    private static void savePilot() {
        DataBindingList binding = getPilotBinding();
        if (binding == null) return;
        try {
            dbUser.execSQL(String.format("REPLACE INTO pilots (%s) VALUES (%s)", binding.getColumnNames(),binding.questionMarks()), 
                    binding.getViewValueSet());
        } catch (Exception e) {
            Log.e("ICAO", String.format(
                    UNEXPECTED_EXCEPTION, 
                    e.getClass().getCanonicalName(), 
                    "savePilot()",
                    e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Looks up the name typed in the pilot dialog, comparing upper-cased on both sides, so "smith"
     * matches a stored "Smith". A hit fills the main form's pilot fields.
     */
    private static void loadPilot() {
        DataBindingList binding = getPilotBinding();		
        if (binding == null) return;

        Cursor cursor = null;
        try {
            updating = true;
            cursor = dbUser.query("pilots", binding.getColumnNameArray(), "upper(pilotname) = ?", 
                    new String[] { UiUtil.getSafeString(currentPilotName).toUpperCase() }, null, null, null);
            if (cursor.moveToFirst()) {
                binding.setColumnsOnViews(cursor);
            }
        } catch (Exception e) {
            Log.e("ICAO", String.format(
                    UNEXPECTED_EXCEPTION, 
                    e.getClass().getCanonicalName(), 
                    "loadPilot()",
                    e.getMessage()));
            e.printStackTrace();
        } finally {
            updating = false;
            Database.safeCloseCursor(cursor);
        }
    }

    /**
     * Loads pilot data when the keyboard action key is pressed in the name field. Returning false
     * lets the default editor action run as well.
     */
    private static TextView.OnEditorActionListener pilotLoadActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
            loadPilot();
            return false;
        }
    };
    /**
     * The pilot dialog's edit fields. They are non-null only while that dialog is open, and both
     * OK and Cancel set them back to null.
     */
    private static EditText currentPilotName;
    private static EditText currentPilotBase;
    private static EditText currentPilotPhone;
    private static EditText currentPilotAddress;

    /**
     * Seeds the dialog fields from the main form and wires them: base, phone and address validate
     * and save on focus change and schedule a save 3 s after a key; the name field loads a stored
     * pilot on focus loss, after a typing pause, or on the editor action.
     */
    private static void setupPilotChooser(final View chooserView) {
        currentPilotName = (EditText) chooserView.findViewById(R.id.pilotname);
        UiUtil.copyText(getPilotNameDest(), currentPilotName);
        currentPilotBase = (EditText) chooserView.findViewById(R.id.pilotbase);
        UiUtil.copyText(getPilotBaseDest(), currentPilotBase);
        currentPilotPhone = (EditText) chooserView.findViewById(R.id.pilotphone);
        UiUtil.copyText(getPilotPhoneDest(), currentPilotPhone);
        currentPilotAddress = (EditText) chooserView.findViewById(R.id.pilotaddress);
        UiUtil.copyText(getPilotAddressDest(), currentPilotAddress);
        setListeners(savePilotlistener, delayedPilotParamListener, currentPilotBase, currentPilotPhone, currentPilotAddress);
        currentPilotName.setOnFocusChangeListener(loadPilotlistener);
        currentPilotName.setOnKeyListener(delayedPilotLoadListener);
        currentPilotName.setOnEditorActionListener(pilotLoadActionListener);
    }

    private static AlertDialog pilotDialog;

    /**
     * Opens the pilot dialog. Validating and saving the aircraft first keeps the stored row in
     * step with the form.
     */
    private static View.OnClickListener choosePilot = new View.OnClickListener() { 

        public void onClick(final View view) {
            if (updating)
                return;

            validate();

            saveAC();

            final View pilotChooserView = app.inflateThemedView(R.layout.pilot);
            final AlertDialog.Builder b = new AlertDialog.Builder(BaseActivity.getThemedContext(app))
            .setView(pilotChooserView)
            .setTitle("Pilot Info")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int button1) { }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int button1) { 
                    currentPilotName = null;
                    currentPilotBase = null;
                    currentPilotPhone = null;
                    currentPilotAddress = null;
                    pilotDialog = null;
                    app.removeCallbacks(loadPilotDelayed);
                    app.removeCallbacks(savePilotDelayed);
                }
            });
            // getButton returns the button only after show(), so the OK handler is replaced
            // afterwards. A plain View listener keeps the dialog open, letting onPilotOK refuse
            // invalid input.
            pilotDialog = b.create();
            pilotDialog.show();
            pilotDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onPilotOK);
            // Runs after show() so the dialog's fields are seeded and wired once it is on screen.
            setupPilotChooser(pilotChooserView);
        }
    };

    /**
     * Validates the dialog's pilot data. On error it shows a toast and keeps the dialog open;
     * otherwise it copies each field to the main form, then revalidates, saves the plan and closes
     * the dialog.
     */
    private static View.OnClickListener onPilotOK = new View.OnClickListener() {
        public void onClick(final View view) {
            Briefing.updating = true;
            // validatePilot also writes the trimmed dialog values into the main form's pilot
            // fields, which is what savePilot then stores.
            final String err = validatePilot();
            validatePilot();
            savePilot();
            // updating is cleared on both paths so form listeners resume.
            if (err != null) {
                app.toast(err);
                Briefing.updating = false;
            } else {
                UiUtil.copyText(currentPilotName, Briefing.getPilotNameDest());
                currentPilotName = null;
                UiUtil.copyText(currentPilotBase, Briefing.getPilotBaseDest());
                currentPilotBase = null;
                UiUtil.copyText(currentPilotPhone, Briefing.getPilotPhoneDest());
                currentPilotPhone = null;
                UiUtil.copyText(currentPilotAddress, Briefing.getPilotAddressDest());
                currentPilotAddress = null;
                Briefing.updating = false;
                validate();
                saveFP();
                pilotDialog.dismiss();
                pilotDialog = null;
                app.removeCallbacks(loadPilotDelayed);
                app.removeCallbacks(savePilotDelayed);
            }
        }
    };

    /**
     * Shows the short type on the aircraft button, then revalidates and saves both the aircraft
     * and the plan. An empty short name leaves the button unchanged; any exception in that step is
     * ignored so the saves still run.
     */
    private static void synchronizeAcButtonChooser(final AutoCompleteTextView acChooser) {
        try {
            final String shortTypeName = getCurrentAcTypeShort(UiUtil.getSafeString(acChooser));
            if (!"".equals(shortTypeName))
                getCurrentAcButton().setText(shortTypeName);
        } catch (Exception e) {}
        validate();
        saveAC();
        saveFP();
    }

    /**
     * validate enables and disables this dialog's Brief and File buttons, so validate may only run
     * after showfp has created it.
     */
    private static AlertDialog fpdialog = null;
    /**
     * Root of the inflated form. Nearly every helper finds its views through this.
     */
    private static View viewroot = null;
    /**
     * User database from app.db, set by showfp.
     */
    private static SQLiteDatabase dbUser = null;
    /**
     * True while the code itself is filling views. Listeners that check it then skip saving and
     * opening dialogs.
     */
    public static boolean updating = false;
    /**
     * Title of the cached briefing, kept in the preference last_briefing because the cache file
     * holds only the body.
     */
    public static String cachedBriefingTitle = null;

    public static File cachedBriefingResult = null;

    private static BaseActivity app;
    /**
     * Matches '<', then one or more of the characters s, e, p, _, N, L, then '>'; for example
     * "<sep>".
     */
    private static Pattern sep = Pattern.compile("<[sep_NL]+>");

    /**
     * Shows a briefing result in the WebView on the UI thread and, when cache is true, saves the
     * body to the cache file and its title to preferences.
     */
    private static BriefingListener updateFlightPad = new BriefingListener() {
        public void onBriefingResult(final BaseActivity app, final String result, final String title, final boolean cache) {
            app.post(new Runnable() {
                public void run() {
                    try {
                        app.findViewById(R.id.badbriefing).setVisibility(View.GONE);
                        final String presult = preProcessNewLine(result);
                        final WebView wv = (WebView) app.findViewById(R.id.briefingarea);
                        // A non-blank title goes above the body, followed by two line breaks.
                        wv.loadDataWithBaseURL(null, (StringUtil.isNullOrWhitespace(title) ? "" : title + "<br/><br/>") + presult, "text/html",
                                "UTF-8", null);
                        wv.setTag(title);
                        // The title is stored first through setupCachedBriefing, which also sets
                        // cachedBriefingResult; the file is then overwritten with the body only.
                        if (cache) {
                            setupCachedBriefing(app, title);
                            final FileWriter writer = new FileWriter(cachedBriefingResult, false);
                            final BufferedWriter filew = new BufferedWriter(writer);
                            try {
                                filew.write(presult);
                                filew.close();
                            } finally {
                                writer.close();
                            }
                            app.findViewById(R.id.briefingemail).setVisibility(View.VISIBLE);							
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Loads briefing options from default shared preferences. Preference defaults for the NOTAM
     * and flow flags are true.
     */
    public static void checkPreferences(final Context context, final View v) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wxwidth = prefs.getString("wxwidth", "50");
        try {
            // Clamps the corridor width: "30" becomes "50", "150" becomes "100", and text that is
            // not a number becomes "50".
            if (Integer.parseInt(wxwidth) < 50)
                Briefing.wxwidth = "50";
            if (Integer.parseInt(wxwidth) > 100)
                Briefing.wxwidth = "100";
        } catch (Exception e) {
            Briefing.wxwidth = "50";
        }

        atcadv = prefs.getBoolean("atcadv", true);
        nafdc = prefs.getBoolean("nafdc", true);
        military = prefs.getBoolean("military", true);
        statedept = prefs.getBoolean("statedept", true);
        fpackemail = prefs.getString("fpackemail", null);
        // The request-briefing control is shown only when a view is passed.
        if (v != null) {
            v.findViewById(R.id.requestbriefing).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the last briefing into the WebView if the file exists and is at most 12 hours old
     * (43,200,000 ms); otherwise it deletes the cache.
     */
    public static void loadCachedBriefing(final BaseActivity app) {
        setupCachedBriefing(app);
        // discard a missing cache or one older than 12 hours
        if (!cachedBriefingResult.exists() ||
                cachedBriefingResult.lastModified() + 12 * 60 * 60 * 1000 < System.currentTimeMillis()) {
            // Clearing sets both the file and the title to null, so the read below is skipped.
            clearCachedBriefing(app);
        }
        // Both are needed: the file for the body and the title for the heading.
        if (cachedBriefingResult != null && cachedBriefingTitle != null)
            try {
                final StringBuilder fbuilder = new StringBuilder();
                final FileReader reader = new FileReader(cachedBriefingResult);
                final BufferedReader in = new BufferedReader(reader);
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        fbuilder.append(line);
                        // readLine drops the line breaks, so each one is added back as "\n".
                        fbuilder.append("\n");
                    }
                    in.close();
                } finally {
                    reader.close();
                }
                // cache is false because the body is already on disk and must not be rewritten.
                updateFlightPad.onBriefingResult(app, fbuilder.toString(), cachedBriefingTitle, false);
                app.findViewById(R.id.briefingemail).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // An unreadable cache is cleared instead of shown.
                clearCachedBriefing(app);
            }
    }

    public static void clearCachedBriefing(final BaseActivity app) {
        initializeCachedBriefing(app, false, null);
    }

    private static void setupCachedBriefing(final BaseActivity app) {
        initializeCachedBriefing(app, true, null);
    }

    private static void setupCachedBriefing(final BaseActivity app, final String title) {
        initializeCachedBriefing(app, true, title);
    }

    /**
     * With cp true, points at the cache file and, when no title is given, reads the stored title;
     * with a title, it also stores it. With cp false, it deletes the file, hides the email control
     * and stores a null title.
     */
    private static void initializeCachedBriefing(final BaseActivity app, final boolean cp, final String title) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (cp) {
            cachedBriefingResult = new File(app.paths.dir, "EldaTia_Briefing.html");
            // Passing false as ownerOnly makes the file readable by every user, not just the
            // owner.
            cachedBriefingResult.setReadable(true, false);
            if (title == null)
                cachedBriefingTitle = prefs.getString("last_briefing", null);
        } else {
            if (cachedBriefingResult != null) {
                cachedBriefingResult.delete();
                cachedBriefingResult = null;
            }
            app.findViewById(R.id.briefingemail).setVisibility(View.GONE);
        }
        // Preferences are written only when clearing or when a new title arrives, so a plain setup
        // leaves the stored title as it is.
        if (!cp || title != null) {
            cachedBriefingTitle = title;
            final SharedPreferences.Editor pedit = prefs.edit();
            pedit.putString("last_briefing", cachedBriefingTitle);
            pedit.apply();
        }
    }

    /**
     * Example: "A<sep>B_NL_C" becomes "A--B_NL_C" after the regex, then "A--B<br/>C".
     */
    private static String preProcessNewLine(final String input) {
        final Matcher m = sep.matcher(input);
        final String result = m.replaceAll("--");
        return result.replace("_NL_", "<br/>");
    }

    /**
     * Colors a field red when it is invalid and non-empty; invalid but empty fields keep their
     * normal color. Returns val so calls can be chained with '&'.
     */
    private static boolean setValid(final TextView tv, boolean val, final String text, final boolean attache) {
        int defaultColor;
        try {
            // The first call finds no Integer tag, so unboxing or casting throws; the catch then
            // records the view's original color, and later calls restore that color.
            defaultColor = (Integer) tv.getTag();
        } catch (Exception e) {
            defaultColor = tv.getTextColors().getDefaultColor();
            tv.setTag(defaultColor);
        }
        tv.setTextColor(val || text.length() < 1 ? defaultColor : Color.RED);
        // With attache true the text is left as it is, because the validator may already have
        // written a formatted value, such as a zero-padded altitude.
        if (!attache)
            tv.setText(text);
        return val;
    }

    /**
     * Same as above, but looks the view up by id under viewroot.
     */
    private static boolean setValid(final int id, boolean val, final String text, final boolean attach) {
        final TextView tv = (TextView) viewroot.findViewById(id);
        return setValid(tv, val, text, attach);
    }

    private static boolean setValid(TextView tv, boolean val, final String text) {
        return setValid(tv, val, text, false);
    }

    private static boolean setValid(final int id, boolean val, final String text) {
        return setValid(id, val, text, false);
    }

    private static boolean validAcType(final String actype) {
        return !(actype.trim().length() == 0);
    }

    /**
     * Accepts integers of 1 or more; "0", "-3", "" and "12a" all fail.
     */
    private static boolean validPositiveNumber(final String n) {
        try {
            final int nv = Integer.parseInt(n);
            if (nv > 0)
                return true;
            else
                return false;
        } catch (Exception t) {
            return false;
        }
    }

    /**
     * Accepts flight-level style numbers and writes back three digits. "8500" is divided by 100 to
     * 85 and written as "085"; "250" stays "250"; 0 fails, and so does 999 or any value that is
     * still 999 or more after one division.
     */
    private static boolean validAltitude(final int id, final String n) {
        try {
            int nv = Integer.parseInt(n);
            if (nv > 999)
                nv /= 100;
            if (nv > 0 && nv < 999) {
                ((EditText) viewroot.findViewById(id)).setText(String.format("%03d", nv));
                return true;
            } else
                return false;
        } catch (Exception t) {
            return false;
        }
    }

    private static boolean validQuadNumber(final String n) {
        return validQuadNumber(null, n);
    }

    /**
     * Accepts 0 to 9998. With an id, it writes the value back as four digits, so "130" becomes
     * "0130"; without one, it only checks.
     */
    private static boolean validQuadNumber(final Integer id, final String n) {
        try {
            int nv = Integer.parseInt(n);
            boolean ret = nv >= 0 && nv < 9999;
            if (ret && id != null) {
                ((EditText) viewroot.findViewById(id)).setText(String.format("%04d", nv));
            }
            return ret;
        } catch (Exception t) {
            return false;
        }
    }

    /**
     * Accepts HHMM from 0000 to 2359 with minutes under 60: "1430" passes, while "1460", "2400"
     * and "abc" fail. Null or empty also fails.
     */
    private static boolean validDepartureTime(final String dt) {
        boolean ret = dt != null && !dt.isEmpty();
        if (ret) {
            try {
                final int val = Integer.parseInt(dt);
                ret = val >= 0 && val < 2400 && (val%100) < 60;
            } catch (NumberFormatException nfe) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Dot-separated list of accepted color codes. The dots at both ends let a lookup of ".X."
     * match only whole codes.
     */
    private static final String validColors = ".A.BE.BK.B.BR.GD.GY.M.G.O.P.R.S.T.TQ.V.W.Y.";

    /**
     * Every code between slashes must be in validColors; "W/R" checks ".W." and ".R.". An empty
     * string, or an empty part such as in "W//R", fails.
     */
    private static boolean validColor(final String val) {
        if (val.length() > 0) {
            final String[] cols = val.split("[/]");
            for (int c = 0; c < cols.length; c++) {
                if (!validColors.contains("."+cols[c]+"."))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Each pilot validator writes the trimmed value back into the main-form field id before
     * testing it.
     */
    private static boolean validPilotName(final int id, final String n) {
        final String nv = n.trim();
        ((TextView) viewroot.findViewById(id)).setText(nv);
        return nv.length() > 0;
    }

    private static boolean validPilotPhone(final int id, final String n) {
        final String nv = n.trim();
        ((TextView) viewroot.findViewById(id)).setText(nv);
        // Only the 3-3-4 digit dash layout passes, such as 256-555-1212.
        return nv.matches("\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d");
    }

    private static boolean validPilotBase(final int id, final String n) {
        final String nv = n.trim();
        ((TextView) viewroot.findViewById(id)).setText(nv);
        // The home base must be a known fix according to FlightPlan.existsFix, the same test used
        // for airports.
        return FlightPlan.existsFix(nv);
    }

    private static boolean validPilotAddress(final int id, final String n) {
        final String nv = n.trim();
        ((TextView) viewroot.findViewById(id)).setText(nv);
        return nv.length() > 0;
    }

    private static boolean validAirport(final String dep) {
        return FlightPlan.existsFix(dep);
    }

    /**
     * Checks the pilot dialog's fields, writing their trimmed values to the main form along the
     * way. Returns null when all four pass, otherwise one reason per failing field, separated by
     * newlines and trimmed.
     */
    private static String validatePilot() {
        String pilotName = UiUtil.getSafeString(currentPilotName);
        String pilotHomeBase = UiUtil.getSafeString(currentPilotBase);
        String pilotPhone = UiUtil.getSafeString(currentPilotPhone);
        String pilotAddress = UiUtil.getSafeString(currentPilotAddress);
        boolean acok = validPilotName(R.id.fppilotname, pilotName);
        String why="";
        if (!acok) {
            why += "Valid pilot name must be specified.\n";
        } 
        if (!validPilotBase(R.id.fppilothomebase, pilotHomeBase)) {
            why += "Valid pilot home base must be specified.\n";
            acok = false;
        }
        if (!validPilotPhone(R.id.fppilotphone, pilotPhone)) {
            why += "Pilot phone number must be in format 256-555-1212\n";
            acok = false;					
        }
        if (!validPilotAddress(R.id.fppilotaddress, pilotAddress)) {
            why += "Pilot address must be specified.\n";
            acok = false;
        }
        return acok ? null : why.trim();
    }

    /**
     * Finds each id under viewroot and makes it clickable with the handler.
     */
    private static void setClickListener(final View.OnClickListener handler, final int... ids) {
        for (final int id : ids) {
            setClickListener(handler, (TextView) viewroot.findViewById(id));
        }
    }

    private static void setClickListener(final View.OnClickListener handler, final TextView... tvs) {
        for (final TextView tv : tvs) {
            tv.setOnClickListener(handler);
            tv.setClickable(true);
        }
    }

    /**
     * Attaches the same focus and key listeners to each EditText id under viewroot.
     */
    private static void setListeners(final View.OnFocusChangeListener focuschange, final View.OnKeyListener keyListener, final int... ids) {
        for (final int id : ids) {
            setListeners(focuschange, keyListener, (EditText) viewroot.findViewById(id));
        }
    }

    private static void setListeners(final View.OnFocusChangeListener focuschange, final View.OnKeyListener keyListener, final EditText... ts) {
        for (final EditText t : ts) {
            t.setOnFocusChangeListener(focuschange);
            t.setOnKeyListener(keyListener);
        }
    }

    /**
     * Maps flightplan-table columns to the form views, in placeholder order. It is reset each
     * session because the views are inflated again.
     */
    private static DataBindingList flightPlanBinding;
    private static DataBindingList getFlightPlanBinding() {
        if (flightPlanBinding == null) {
            try {
                flightPlanBinding = new DataBindingList(
                        new DefaultDataBinding("fptype", R.id.fptype, viewroot),
                        new DefaultDataBinding("acident", R.id.fpacident, viewroot),
                        new MultiViewDataBinding("actype", viewroot, R.id.fpactype, R.id.fpacbutton) {
                            @Override
                            public Object getViewValue() {
                                final TextView tv = getTextViewAt(0);
                                return UiUtil.getSafeString(tv);
                            }

                            @Override
                            public void setColumnOnView(final Cursor c) {
                                final String n = getColumnValue(c).toString();
                                final TextView tv = getTextViewAt(0);
                                tv.setText(n);
                                final TextView acbutton = getTextViewAt(1);
                                acbutton.setText(getCurrentAcTypeShort(n));
                            }

                        },
                        new DefaultDataBinding("icaoequip", R.id.fpequip, viewroot),
                        new DefaultDataBinding("icaoxpdr", R.id.fpsurveilance, viewroot),
                        new DefaultDataBinding("emgradio", R.id.fpemrgradio, viewroot),
                        new DefaultDataBinding("tas", R.id.fptas, viewroot),
                        new DefaultDataBinding("depart", R.id.fpdep, viewroot),
                        new DefaultDataBinding("deptime", R.id.fpdeptime, viewroot),
                        new DefaultDataBinding("altitude", R.id.fpalt, viewroot),
                        new DefaultDataBinding("route", R.id.fproute, viewroot),
                        new DefaultDataBinding("dest", R.id.fpdest, viewroot),
                        new DefaultDataBinding("timeenroute", R.id.fpenrtime, viewroot),
                        new DefaultDataBinding("remarks", R.id.fpremarks, viewroot),
                        new DefaultDataBinding("fuel", R.id.fpfuel, viewroot),
                        new DefaultDataBinding("alternate", R.id.fpalternate, viewroot),
                        new DefaultDataBinding("safetyremarks", R.id.fpotherinfo, viewroot),
                        new DefaultDataBinding("surviveequip", R.id.fpsvequip, viewroot),
                        new DefaultDataBinding("jackets", R.id.fpjacket, viewroot),
                        new DefaultDataBinding("dingies", R.id.fpdnumber, viewroot),
                        new DefaultDataBinding("dinghiescap", R.id.fpdcapacity, viewroot),
                        new DefaultDataBinding("dinghiescovered", R.id.fpdcolor, viewroot),
                        new DefaultDataBinding("pilotname", R.id.fppilotname, viewroot),
                        new DefaultDataBinding("pilothomebase", R.id.fppilothomebase, viewroot),
                        new DefaultDataBinding("pilotphone", R.id.fppilotphone, viewroot),
                        new DefaultDataBinding("pilotaddress", R.id.fppilotaddress, viewroot),
                        new DefaultDataBinding("numsouls", R.id.fponboard, viewroot),
                        new DefaultDataBinding("color", R.id.fpcolor, viewroot),
                        new DefaultDataBinding("closing", R.id.fpclosewith, viewroot)
                        );
            } catch (IllegalArgumentException e) {
                Log.d("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "getFlightPlanBinding()",
                        e.getMessage()));
                flightPlanBinding = null;
            }
        }
        return flightPlanBinding;
    }

    /**
     * Saves the departure-time mode to preferences, then the form to the flightplan table, then
     * the aircraft row. The database step is skipped before showfp or when the binding is missing.
     */
    public static void saveFP() {
        final SharedPreferences.Editor pedit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        pedit.putInt("deptimemode", deptimemode);
        pedit.apply();
        final DataBindingList binding = getFlightPlanBinding();		
        if (dbUser != null && binding != null) {
            try {
                // The UPDATE has no WHERE clause, so it rewrites every flightplan row. UPDATE
                // never inserts, so nothing is saved unless a row already exists.
                dbUser.execSQL(String.format("UPDATE flightplan %s", binding.getColumnNameSet()), 
                        binding.getViewValueSet());
            } catch (Exception e) {
                Log.d("ICAO", String.format(
                        UNEXPECTED_EXCEPTION, 
                        e.getClass().getCanonicalName(), 
                        "saveFP()",
                        e.getMessage()));
            }
            // Saving the plan also refreshes the aircraft row, so the two tables stay in step.
            saveAC();
        }
    }

    /**
     * Restores the saved departure-time mode, then fills the form from the first flightplan row.
     * Without a binding it returns after reading the mode.
     */
    private static void loadFP() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Default mode 2 is the first spinner position that uses the typed departure time.
        deptimemode = prefs.getInt("deptimemode", 2);

        final DataBindingList binding = getFlightPlanBinding();		
        Cursor cursor = null;
        if (binding == null)
            return;
        try {
            updating = true;
            cursor = dbUser.query("flightplan", binding.getColumnNameArray(), null, null, null, null, null);
            if (cursor.moveToFirst()) {
                binding.setColumnsOnViews(cursor);
            }
        } catch (Exception e) {
            Log.e("ICAO", String.format(
                    UNEXPECTED_EXCEPTION, 
                    e.getClass().getCanonicalName(), 
                    "loadFP()",
                    e.getMessage()));
            e.printStackTrace();
        } finally {
            updating = false;
            Database.safeCloseCursor(cursor);
        }
    }

    /**
     * Saves the plan when the flight-rules spinner changes, except during loads.
     */
    private static AdapterView.OnItemSelectedListener fptypeListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
            if (!updating) { 
                saveFP();
            }
        }

        public void onNothingSelected(final AdapterView<?> arg0) { }
    };

    /**
     * Picking a type from the auto-complete list hides it and copies the short type to the button,
     * then saves.
     */
    private static AdapterView.OnItemSelectedListener fpAcChooserListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
            acSelectorViewToggle.setViewState(0);
            if (updating) return;
            final AutoCompleteTextView acChooser = getCurrentAcChooser();
            synchronizeAcButtonChooser(acChooser);
        }

        public void onNothingSelected(final AdapterView<?> arg0) { 
            acSelectorViewToggle.setViewState(0);
        }
    };

    /**
     * Shows the type auto-complete while it has focus; losing focus hides it and copies the short
     * type to the button, then saves.
     */
    private static View.OnFocusChangeListener displayAircraftListFocus = new View.OnFocusChangeListener() {
        public void onFocusChange(final View v, final boolean hasFocus) { 
            acSelectorViewToggle.setViewState(hasFocus ? 1 : 0);
            if (updating || hasFocus)
                return;
            final AutoCompleteTextView acChooser = (AutoCompleteTextView) v;
            synchronizeAcButtonChooser(acChooser);
        }
    };

    /**
     * Runs on both focus gain and loss, so the aircraft is saved whenever focus moves through the
     * field.
     */
    private static View.OnFocusChangeListener saveAClistener = new View.OnFocusChangeListener() {
        public void onFocusChange(final View v, final boolean hasFocus) { validate(); saveAC(); }
    };

    /**
     * When the identifier field loses focus, any stored aircraft with that identifier is loaded
     * into the form.
     */
    private static View.OnFocusChangeListener loadAClistener = new View.OnFocusChangeListener() {
        public void onFocusChange(final View v, final boolean hasFocus) { if (!hasFocus) { loadAC(); validate(); }}
    };

    private static View.OnFocusChangeListener savePilotlistener = new View.OnFocusChangeListener() {
        public void onFocusChange(final View v, final boolean hasFocus) { validatePilot(); savePilot(); }
    };

    private static View.OnFocusChangeListener loadPilotlistener = new View.OnFocusChangeListener() {
        public void onFocusChange(final View v, final boolean hasFocus) { if (!hasFocus) { loadPilot(); validatePilot(); }}
    };

    /**
     * Focus loss triggers a full validate.
     */
    private static View.OnFocusChangeListener validateListener = new View.OnFocusChangeListener() {
        public void onFocusChange(final View v, final boolean hasFocus) { if (!hasFocus) validate(); }
    };

    /**
     * Targets of the 3 s debounce listeners below. The viewroot check skips them before any form
     * exists.
     */
    private static Runnable saveACDelayed = new Runnable() {
        public void run() { if (viewroot != null) { validate(); saveAC(); } }
    };

    private static Runnable savePilotDelayed = new Runnable() {
        public void run() { if (viewroot != null) {validatePilot(); savePilot(); } }
    };

    private static Runnable loadACDelayed = new Runnable() {
        public void run() { if (viewroot != null) { loadAC(); validate(); } }
    }; 

    private static Runnable loadPilotDelayed = new Runnable() {
        public void run() { if (viewroot != null) { loadPilot(); validatePilot(); } }
    }; 

    private static Runnable validateDelayed = new Runnable() {
        public void run() { if (viewroot != null) { validate(); } }
    }; 

    /**
     * Debounces aircraft saves: each key cancels the pending load and save and reposts the save,
     * so it runs 3 s after the last key. Returning false lets the key reach the view.
     */
    private static View.OnKeyListener delayedACParamListener = new View.OnKeyListener() {
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            app.removeCallbacks(loadACDelayed);
            app.removeCallbacks(saveACDelayed);
            app.postDelayed(saveACDelayed, 3000);
            return false;
        }
    };

    /**
     * Same debounce as delayedACParamListener, but for the pilot dialog's save.
     */
    private static View.OnKeyListener delayedPilotParamListener = new View.OnKeyListener() {
        public boolean onKey(final View arg0, final int keyCode, final KeyEvent event) {
            app.removeCallbacks(loadPilotDelayed);
            app.removeCallbacks(savePilotDelayed);
            app.postDelayed(savePilotDelayed, 3000);
            return false;
        }
    };

    /**
     * Debounces a load of the aircraft matching the typed identifier, 3 s after the last key; a
     * pending save is cancelled so it cannot overwrite the loaded values.
     */
    private static View.OnKeyListener delayedACLoadListener = new View.OnKeyListener() {

        public boolean onKey(View view, final int keyCode, final KeyEvent event) {
            app.removeCallbacks(loadACDelayed);
            app.removeCallbacks(saveACDelayed);
            app.postDelayed(loadACDelayed, 3000);
            return false;
        }
    };

    /**
     * Same debounce for loading a pilot by the typed name.
     */
    private static View.OnKeyListener delayedPilotLoadListener = new View.OnKeyListener() {
        public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
            app.removeCallbacks(loadPilotDelayed);
            app.removeCallbacks(savePilotDelayed);
            app.postDelayed(loadPilotDelayed, 3000);
            return false;
        }
    };

    /**
     * These copyText overloads wrap UiUtil.copyText with viewroot as the main-form side; the
     * parameter names give the direction.
     */
    private static void copyText(final int source, final View dest) {
        UiUtil.copyText(viewroot, source, dest);
    }

    private static void copyText(final View source, final int srcRes, final int destRes) {
        UiUtil.copyText(source, srcRes, viewroot, destRes);
    }

    private static void copyText(final int srcRes, final View dest, final int destRes) {
        UiUtil.copyText(viewroot, srcRes, dest, destRes);
    }

    private static void copyText(final Object source, final int destId) {
        UiUtil.copyText(source, viewroot, destId);
    }

    /**
     * Reads a view's text under viewroot through UiUtil.getSafeString.
     */
    private static String getSafeString(final int id) {
        return UiUtil.getSafeString(viewroot, id);
    }

    /**
     * Checks and normalizes every form field, colors the invalid ones red, and enables Brief and
     * File only when everything passes. It needs viewroot and fpdialog from showfp.
     */
    public static void validate() {
        // Stops the pending validate and the self-rescheduling time label; the label is restarted
        // below when the time is valid.
        app.removeCallbacks(validateDelayed);
        app.removeCallbacks(updateTimeInfo);
        final String acident = getSafeString(R.id.fpacident).toUpperCase().trim();
        final String actype = UiUtil.getSafeString(getCurrentAcButton()).toUpperCase().trim();
        final String tas = getSafeString(R.id.fptas);
        String dep = getSafeString(R.id.fpdep);
        final String depTime = BriefingSubmitter.getDepartureTime();
        final String alt = getSafeString(R.id.fpalt);
        String route = getSafeString(R.id.fproute);
        String remarks = getSafeString(R.id.fpremarks);
        String dest = getSafeString(R.id.fpdest);
        final String enrtime = getSafeString(R.id.fpenrtime);
        final String fuel = getSafeString(R.id.fpfuel);
        String alternate = getSafeString(R.id.fpalternate);
        final String pilotName = getSafeString(R.id.fppilotname);
        final String pilotHomeBase = getSafeString(R.id.fppilothomebase);
        final String pilotPhone = getSafeString(R.id.fppilotphone);
        final String pilotAddress = getSafeString(R.id.fppilotaddress);
        final String onboard = getSafeString(R.id.fponboard);
        String color = getSafeString(R.id.fpcolor);
        String closeWith = getSafeString(R.id.fpclosewith);
        // non-short-circuit '&' so every field gets marked
        boolean ok = setValid(R.id.fpacident, !acident.matches("^[A-Z]"), acident)
                & setValid(getCurrentAcButton(), validAcType(actype), actype)
                & setValid(R.id.fptas, validPositiveNumber(tas), tas)
                & setValid(R.id.fpalt, validAltitude(R.id.fpalt, alt), alt, true)
                & setValid(R.id.fponboard, validPositiveNumber(onboard), onboard)
                & setValid(R.id.fpdeptime, validQuadNumber(depTime), depTime, true);
        // Shows a readable status for the departure time next to the field.
        final TextView fpdeptimefull = (TextView) viewroot.findViewById(R.id.fpdeptimefull);
        // An empty time gives a prompt; the validQuadNumber check above has already failed, so ok
        // is false.
        if (depTime.length() == 0) {
            fpdeptimefull.setText("Enter Departure Time");
        } else if (!validDepartureTime(depTime)) {
            ok &= setValid(R.id.fpdeptime, false, depTime, true);
            fpdeptimefull.setText("Invalid Departure Time");
        } else {
            // Updates the label now, and TimeUpdater then reschedules itself.
            updateTimeInfo.run();
        }
        // Fuel and en-route time are zero-padded to four digits in their fields when valid.
        ok = ok & setValid(R.id.fpfuel, validQuadNumber(R.id.fpfuel, fuel), fuel, true)
                & setValid(R.id.fpenrtime, validQuadNumber(R.id.fpenrtime, enrtime), enrtime, true);
        // Non-short-circuit '&' so each validator writes its trimmed value. Only the name field is
        // colored, and it reflects all four pilot checks.
        final boolean pilotOk = validPilotName(R.id.fppilotname, pilotName)
                & validPilotBase(R.id.fppilothomebase, pilotHomeBase)
                & validPilotPhone(R.id.fppilotphone, pilotPhone)
                & validPilotAddress(R.id.fppilotaddress, pilotAddress);
        setValid(R.id.fppilotname, pilotOk, pilotName, true);
        color = color.toUpperCase().trim();
        ok = ok & pilotOk & setValid(R.id.fpcolor, validColor(color), color);
        dep = dep.toUpperCase().trim();
        ok &= setValid(R.id.fpdep, validAirport(dep), dep);
        dest = dest.toUpperCase().trim();
        ok &= setValid(R.id.fpdest, validAirport(dest), dest);
        alternate = alternate.toUpperCase().trim();
        // An empty alternate is allowed; a non-empty one must be a known fix.
        ok &= setValid(R.id.fpalternate, validAirport(alternate) || alternate.length() == 0, alternate);
        route = route.toUpperCase().trim();
        // Route, remarks and closing are always valid; setValid only writes back the normalized
        // text, upper-cased for the route.
        ok &= setValid(R.id.fproute, true, route);
        remarks = remarks.trim();
        ok &= setValid(R.id.fpremarks, true, remarks);
        closeWith = closeWith.trim();
        ok &= setValid(R.id.fpclosewith, true, closeWith);
        // Positive is Brief and neutral is File in showfp.
        fpdialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok);
        fpdialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(ok);
    }

    /**
     * Checks each box whose tag is among the current codes and remembers both the source view and
     * the dialog's text field for changeColor and the OK handler.
     */
    private static void setupColorChooser(final View chooserView, final TextView colorView) {
        final LinearLayout colors = (LinearLayout) chooserView.findViewById(R.id.colortable);
        String currentColors = UiUtil.getSafeString(colorView);
        currentColor = (TextView) chooserView.findViewById(R.id.colorbuilder);
        currentColor.setText(currentColors);
        colorDest = colorView;
        // Wrapping in slashes makes matches exact: with "BK" the text is "/BK/", so a box tagged
        // "B" looks for "/B/" and stays unchecked.
        if (currentColors.length() > 0)
            currentColors = String.format("/%s/", currentColors);
        for (int i = 0; i < colors.getChildCount(); ++i) {
            final View v = colors.getChildAt(i);
            if (v instanceof LinearLayout) {
                final LinearLayout row = (LinearLayout) v;
                for (int cc = 0; cc < row.getChildCount(); ++cc) {
                    final View cbv = row.getChildAt(cc);
                    if (cbv instanceof CheckBox) {
                        final CheckBox cb = (CheckBox) cbv;
                        cb.setChecked(currentColors.contains(String.format("/%s/", cb.getTag())));
                        // The listener is attached after setChecked, so setting the initial states
                        // does not edit the text.
                        cb.setOnCheckedChangeListener(changeColor);
                    }
                }
            }
        }
    }

    /**
     * Shared by setupColorChooser, changeColor and the OK and Cancel handlers while the color
     * dialog is open; both buttons reset them to null.
     */
    private static TextView colorDest;
    private static TextView currentColor;
    /**
     * Adds or removes the box's code in slash-joined text. Checking "R" with "W" gives "/W/R/",
     * trimmed to "W/R". Unchecking "W" turns "/W/R/" into "/R/", then "R". Unchecking the last
     * code leaves "/", which becomes "".
     */
    private static CompoundButton.OnCheckedChangeListener changeColor = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton cb, boolean checkstate) {
            String c = UiUtil.getSafeString(currentColor);
            if (c.length() == 0)
                c = "/";
            else
                c = String.format("/%s/", c);
            if (checkstate)
                c += cb.getTag() + "/";
            else
                c = c.replace(String.format("/%s/", cb.getTag()), "/");

            if (c.length() > 1) {
                c = c.substring(1, c.length() - 1);
            } else if (c.equals("/")) {
                c = "";
            }
            currentColor.setText(c);
        }
    };

    /**
     * Opens the color dialog. OK copies the built code list to the clicked view, then validates
     * and saves the plan.
     */
    private static View.OnClickListener chooseColor = new View.OnClickListener() {

        public void onClick(final View v) {
            if (updating)
                return;
            validate();
            saveAC();
            final AlertDialog.Builder b = new AlertDialog.Builder(BaseActivity.getThemedContext(app));
            final View colorChooser = app.inflateThemedView(R.layout.colors);
            b.setView(colorChooser)
            .setTitle("Aircraft Colors")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // updating is set while the result is written, so listeners that check it skip
                    // the change.
                    updating = true;
                    colorDest.setText(currentColor.getText());
                    colorDest = null;
                    currentColor = null;
                    updating = false;
                    validate();
                    saveFP();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    colorDest = null;
                    currentColor = null;
                }
            }).show();
            // The chooser is seeded after show(). Its checkboxes are set before their listener is
            // attached, so seeding changes nothing.
            setupColorChooser(colorChooser, (TextView) v);
        }
    };

    /**
     * Selected departure-time spinner position, saved by saveFP and restored by loadFP.
     */
    private static int deptimemode = 2;

    /**
     * Wires every form listener. showfp calls it after loadFP, so filling the form does not
     * trigger these save handlers.
     */
    private static void setupHandlers() {
        final ArrayAdapter<String> aa = new ArrayAdapter<String>(viewroot.getContext(),
                android.R.layout.simple_spinner_dropdown_item, 
                AcTypes.acTypes);		
        getCurrentAcChooser().setAdapter(aa);

        final Spinner deptimeModeSpinner = (Spinner) viewroot.findViewById(R.id.fpdeptimemode);
        deptimeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
                final EditText et = (EditText) viewroot.findViewById(R.id.fpdeptime);
                // Positions above 1 enable manual entry, prefilled with Timer.getZuluTime of
                // (position - 1) x 0.5: 0.5 for position 2 and 1.0 for position 3. Positions 0 and
                // 1 clear and disable the field, showing AUTO.
                if (arg2 > 1) {
                    et.setEnabled(true);
                    et.setText(Timer.getZuluTime((arg2 - 1)*0.5, true));
                    et.setHint(Timer.getZuluTime(0.0, true));
                } else {
                    et.setEnabled(false);
                    et.setText(null);
                    et.setHint("AUTO");
                }
                validate();
                // Stored after validate; saveFP writes it to preferences.
                deptimemode = arg2;
            }

            public void onNothingSelected(final AdapterView<?> arg0) { }
        });
        // Restores the saved mode on the spinner.
        deptimeModeSpinner.setSelection(deptimemode);

        final TextView rnpFormButton = viewroot.findViewById(R.id.fprnavperformance);
        setClickListener(chooseAcType, R.id.fpacbutton);
        setClickListener(chooseIcaoEquipment, R.id.fpequip);
        setClickListener(chooseSurveillanceEquipment, R.id.fpsurveilance);
        setClickListener(new RnpOnClickListener(rnpFormButton), rnpFormButton);
        setClickListener(chooseAdditionalOptions, R.id.fpadditionalbutton);
        getCurrentAcChooser().setOnFocusChangeListener(displayAircraftListFocus);
        getCurrentAcChooser().setOnItemSelectedListener(fpAcChooserListener);
        final Spinner spinner = (Spinner) viewroot.findViewById(R.id.fptype);
        spinner.setOnItemSelectedListener(fptypeListener);

        // TAS saves the aircraft on focus change and 3 s after typing, since TAS is an aircraft
        // column.
        setListeners(saveAClistener, delayedACParamListener, R.id.fptas);
        // The identifier loads a matching stored aircraft rather than saving one.
        viewroot.findViewById(R.id.fpacident).setOnFocusChangeListener(loadAClistener);
        viewroot.findViewById(R.id.fpacident).setOnKeyListener(delayedACLoadListener);

        // Plan fields validate on focus loss. Their key listener schedules the 3 s aircraft save,
        // which also validates.
        setListeners(validateListener, delayedACParamListener, 
                R.id.fpalt, R.id.fpalternate, R.id.fpclosewith, R.id.fpdep, R.id.fpdeptime,
                R.id.fpdest, R.id.fpenrtime, R.id.fpfuel, R.id.fponboard, R.id.fpremarks, R.id.fproute);

        setClickListener(chooseColor, R.id.fpcolor);
        setClickListener(choosePilot, R.id.fppilotname);
    }

    /**
     * Empties each EditText id under viewroot.
     */
    static private void clearETs(int ... ids) {
        for (final int id : ids) {
            ((EditText) viewroot.findViewById(id)).setText("");
        }
    }

    /**
     * A route-related change can make the entered en-route time stale, so it is cleared unless
     * cleanTime is false, then the form is revalidated.
     */
    static private void fpChanged(final boolean cleanTime) {
        if (cleanTime)
            clearETs(R.id.fpenrtime);
        validate();
    }

    /**
     * Converts ';'-separated route tokens and joins them with spaces. "34.5,-86.25" becomes
     * "3430N/08615W". "ABC/123/10" becomes "ABC123010". "V23." becomes "V23 ". Tokens that fail to
     * parse pass through unchanged.
     */
    private static String avmap2duats(String route) {
        String[] tparts = route.split(";");
        for (int t = 0; t < tparts.length; t++) {
            String[] parts = tparts[t].split(",");
            String[] gparts = tparts[t].split("/");
            if (parts.length > 1) {
                try {
                    float lat = Float.parseFloat(parts[0]);
                    float lon = Float.parseFloat(parts[1]);
                    String nsind="N", eand="E";
                    if (lat < 0) {
                        nsind="S";
                        lat = -lat;
                    }
                    if (lon < 0) {
                        eand = "W";
                        lon = -lon;
                    }
                    // Minutes are truncated, not rounded: 34.5 x 60 = 2070, and 2070 % 60 = 30.
                    int latfrac = (int)(lat*60)%60;
                    int lonfrac = (int)(lon*60)%60;
                    tparts[t] = String.format("%02d%02d%s/%03d%02d%s", (int)(lat), latfrac, nsind, (int)(lon), lonfrac, eand);
                } catch (Exception e) { }
            } else if (gparts.length == 3) {
                try {
                    final int rad = Integer.parseInt(gparts[1]);
                    final int len = Integer.parseInt(gparts[2]);
                    tparts[t] = String.format("%s%03d%03d", gparts[0], rad, len);
                } catch (Exception e) { }
            }
            // A V or J airway number of up to three digits followed by a dot has the dot replaced
            // with a space.
            tparts[t] = tparts[t].replaceAll("V(\\d\\d?\\d?)\\.", "V$1 ");
            tparts[t] = tparts[t].replaceAll("J(\\d\\d?\\d?)\\.", "J$1 ");
        }
        return TextUtils.join(" ", tparts);
    }

    /**
     * Setting a field this way clears the en-route time by default.
     */
    static private void setBriefingField(final int id, final String rte) {
        setBriefingField(id, rte, true);
    }

    /**
     * Looks up the view by id. Any exception is logged and swallowed, so a call before showfp has
     * no effect.
     */
    static private void setBriefingField(final int id, final String rte, final boolean cleanTime) {
        try {
            final TextView tv = (TextView) viewroot.findViewById(id);
            setBriefingField(tv, rte, cleanTime);
        } catch (Exception e) {
            Log.v("ICAO", String.format(
                    UNEXPECTED_EXCEPTION, 
                    e.getClass().getCanonicalName(), 
                    "Briefing.setBriefingField()",
                    e.getMessage()));
        }
    }

    static private void setBriefingField(final TextView tv, final String rte, final boolean cleanTime) {
        final String oldRoute = UiUtil.getSafeString(tv);
        // An unchanged value returns early, so the en-route time is kept.
        if (rte.equals(oldRoute))
            return;
        try {
            // updating is held during the write and the revalidation, and the finally block always
            // clears it.
            updating = true;
            tv.setText(rte);
            fpChanged(cleanTime);
        } finally {
            updating = false;
        }
    }

    /**
     * External entry points. Destination, route, departure and TAS clear the en-route time;
     * altitude and en-route time keep it.
     */
    static public void setDest(final String dest) {
        setBriefingField(R.id.fpdest, dest);
    }

    /**
     * Route text is converted with avmap2duats before it is stored.
     */
    static public void setRoute(final String route) {
        setBriefingField(R.id.fproute, avmap2duats(route));
    }

    static public void setDeparture(final String route) {
        setBriefingField(R.id.fpdep, route);
    }

    static public void setTAS(final String route) {
        setBriefingField(R.id.fptas, route);
    }

    static public void setALT(final String route) {
        setBriefingField(R.id.fpalt, route, false);
    }	

    static public void setETE(final String route) {
        setBriefingField(R.id.fpenrtime, route, false);
    }

    /**
     * Validates and saves, then submits only if the clicked button is still enabled, which
     * validate decides from the current fields.
     */
    private static void briefOrFile(final View v, final boolean isBriefing) {
        validate();
        saveFP();
        if (v.isEnabled()) {
            confirmDepTimeAndSubmit(isBriefing);
        }
    }

    private static View.OnClickListener onRequest = new View.OnClickListener() { public void onClick(View v) { briefOrFile(v, true); } };

    private static View.OnClickListener onFile = new View.OnClickListener() { public void onClick(final View v) { briefOrFile(v, false); } };

    /**
     * Asks for confirmation when departure is more than 720 minutes (12 hours) away, otherwise
     * submits at once. 800 minutes reads as "13 hours and 20 minutes".
     */
    private static void confirmDepTimeAndSubmit(final boolean isBriefing) {
        final int minTillDeparture = BriefingSubmitter.getMinTillDeparture(BriefingSubmitter.getDepartureTime());
        if (minTillDeparture > 720) {
            String warningMessage;
            final int hr = minTillDeparture / 60;
            final int min = minTillDeparture % 60;
            warningMessage = String.format(
                    "You are %s for a flight departing in %d hour%s and %d minute%s. Do you want to continue?",
                    isBriefing ? "requesting a briefing" : "filing a flight plan",
                    hr, hr != 1 ? "s" : "", min, min != 1 ? "s" : "");
            // Past 24 hours a lead-time notice is added to the warning. getDepartureDate never
            // schedules more than a day ahead, so this applies only to times just under a day
            // away.
            if (minTillDeparture > 24 * 60) {
                warningMessage = String.format("Briefing or filing requests have to be made at least %d minute%s prior to the planned flight.\n\n", BriefingSubmitter.filingLeadTime, "s") + 
                        warningMessage;
            }
            final AlertDialog.Builder ab = new AlertDialog.Builder(BaseActivity.getThemedContext(app));
            ab.setTitle("Confirm Departure Time");
            ab.setMessage(warningMessage);
            ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ab.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    submitBriefing(isBriefing);
                }
            });
            ab.show();
        } else {
            submitBriefing(isBriefing);
        }
    }

    /**
     * The submitter reads the form in its constructor, before the dialog is dismissed here; the
     * network work runs in the background.
     */
    private static void submitBriefing(final boolean isBriefing) {
        BaseActivity.backgroundTaskShort(new BriefingSubmitter(isBriefing, app, updateFlightPad), "Briefing Submitter");
        // updating is set around dismiss, so listeners that check it skip saving and opening
        // dialogs while the dialog closes.
        updating = true;
        fpdialog.dismiss();
        updating = false;
    }

    /**
     * Keeps the departure label current. Each run reposts itself at Timer.nextFullUnitInMillis,
     * and validate and the dismiss listener cancel it.
     */
    static private class TimeUpdater implements Runnable {
        public void run() {
            if (viewroot == null)
                return;
            final String depTime = BriefingSubmitter.getDepartureTime();
            final TextView fpdeptimefull = (TextView) viewroot.findViewById(R.id.fpdeptimefull);
            final Spinner spinner = (Spinner) viewroot.findViewById(R.id.fpdeptimemode);
            final int sel = spinner.getSelectedItemPosition();
            // Positions 0 and 1 are relative modes, so the label describes the offset instead of a
            // countdown.
            if (sel <= 1) {
                String warningMessage = "Depart ";
                switch (sel) {
                case 0:
                    warningMessage = warningMessage + "30 min";
                    break;
                case 1:
                    warningMessage = warningMessage + "1 hour";
                    break;
                }
                warningMessage += " after filing.";
                fpdeptimefull.setText(warningMessage);
            } else if (validDepartureTime(depTime)) {
                // Zero-pads the typed time in its field.
                validQuadNumber(R.id.fpdeptime, depTime);
                final int minTillDeparture = BriefingSubmitter.getMinTillDeparture(depTime);
                final int hr = minTillDeparture / 60;
                final int min = minTillDeparture % 60;
                String warningMessage = "Depart in ";
                // 135 minutes reads "Depart in 2 hr and 15 min."; 60 reads "Depart in 1 hr.".
                if (hr > 0) {
                    warningMessage += String.format("%d hr", hr) + (min > 0 ? " and " : "");
                }
                if (min > 0) {
                    warningMessage += String.format("%d min", min);
                }
                warningMessage += ".";
                fpdeptimefull.setText(warningMessage);
            }
            app.postAtTime(this, Timer.nextFullUnitInMillis(false));
        }
    }

    /**
     * One shared instance, so removeCallbacks can cancel exactly what was posted.
     */
    static TimeUpdater updateTimeInfo = new TimeUpdater();

    /**
     * Show a dialog for flight planning
     * 
     */
    static void showfp(BaseActivity app) {
        // Entry point. It sets app and dbUser first because every other method reads these static
        // fields.
        Briefing.app = app;
        Briefing.dbUser = app.db.getUserDatabase();
        // clear references in case they are stale
        currentAcButton = null;
        // Old views belong to the previous inflation, so every cached view and binding is reset
        // before the new form is inflated.
        currentAcType = null;
        additionalInfoChooser = null;
        pilotNameDest = null;
        pilotBaseDest = null;
        pilotPhoneDest = null;
        pilotAddressDest = null;
        pilotBinding = null;
        flightPlanBinding = null;

        // inflate a new root view
        viewroot = app.inflateThemedView(R.layout.flightplan_filebrief);
        // Toggles the aircraft button against the type auto-complete; both are looked up in the
        // new viewroot.
        acSelectorViewToggle = new ViewToggle(
                Arrays.<View>asList(getCurrentAcButton()), 
                Arrays.<View>asList(getCurrentAcChooser()));
        // Two-argument form: only the other-info field and the RNAV performance field are linked
        // on the main form.
        EquipmentUiBindingUtil.bindOtherInfoUI(
                (TextView) viewroot.findViewById(R.id.fpotherinfo),
                (TextView) viewroot.findViewById(R.id.fprnavperformance)
                );
        // and use it to show our dialog
        fpdialog = new AlertDialog.Builder(BaseActivity.getThemedContext(app))
                .setTitle("Brief/File Flight Plan")
                .setView(viewroot)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog, int which) {}})
                .setPositiveButton("Brief", new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog, int which) {}})
                .setNeutralButton("File", new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog, int which) {}})
                .create();
        // The empty button listeners are replaced after show(), because only then does getButton
        // work. The replacement View listeners stop Brief and File from closing the dialog by
        // themselves.
        fpdialog.show();
        // load the saved flight plan into the UI
        loadFP();
        // The summary text needs the loaded plan values, so it is set after loadFP.
        final Button btn = viewroot.findViewById(R.id.fpadditionalbutton);
        if (btn != null) {
            // A null summary leaves the button without text.
            btn.setText(makeAdditionalOptionsButtonText());
        }
        // setup event handlers
        setupHandlers();
        // setup buttons on dialog to handle submission for briefing/file
        fpdialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onRequest);
        // File goes through onFile, which shares briefOrFile with Brief.
        fpdialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(onFile);
        // On any dismissal: stop every pending timer, save the plan and pilot, and drop view
        // references, since this inflated form will not be used again.
        fpdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Cancelled first so no delayed task runs against the closing form.
                Briefing.app.removeCallbacks(updateTimeInfo);
                Briefing.app.removeCallbacks(loadPilotDelayed);
                Briefing.app.removeCallbacks(savePilotDelayed);
                Briefing.app.removeCallbacks(loadACDelayed);
                Briefing.app.removeCallbacks(saveACDelayed);
                Briefing.app.removeCallbacks(validateDelayed);
                // save when dismissed
                validate(); saveFP(); validatePilot(); savePilot(); 
                // clear references so they aren't stale
                currentAcButton = null;
                // These caches point at views of the dismissed form, so they are reset; showfp
                // also resets them before inflating again.
                currentAcType = null;
                additionalInfoChooser = null;
                pilotNameDest = null;
                pilotBaseDest = null;
                pilotPhoneDest = null;
                pilotAddressDest = null;
                pilotBinding = null;
                flightPlanBinding = null;
            }
        });
        // force validation to enable/disable buttons appropriately
        validate();
    }
}
