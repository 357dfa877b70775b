package com.eldatia.core.weather;

import android.os.Bundle;

import com.eldatia.core.GenericParser;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a TAF into decoded fields. The main body is parsed by this object, and each FM, TEMPO,
 * BECMG or PROB section is parsed by a child parser kept in parsers.
 */
public class TafParser extends GenericParser {

    //
    // Simple values
    //

    private class WxProbability extends SimpleValue<Integer> {

        public WxProbability(String abbr, String longName) {
            super(abbr, longName);
        }

        protected Integer parse(String data, Bundle args) {
            // Keeps only the digits of the token, so "PROB30" gives 30.
            return Integer.parseInt(data.replaceAll("[A-Z]", ""));
        }

        protected String toString(boolean abbreviated) {
            return String.format("%d %%", value);
        }

    }

    //
    // Data
    //

    private WxDateTime fromTime = null;
    private WxProbability probability = null;

    //
    // Constructor
    //

    /**
     * <p>
     * Parses a partial TAF such as a single TEMPO section. When parsing from an
     * entire TAF, the issue time is taken from the header. This constructor
     * parses everything except the issue time, which is supplied as a
     * reference.
     * </p>
     *
     * @param taf TAF or segment to parse
     */
    private TafParser(String taf, Calendar issueTimeReference) {
        super(taf, false);
        parse(taf, issueTimeReference);
    }

    /**
     * <p>
     * Parses a full TAF, including the issue time from the header.
     * </p>
     *
     * @param taf TAF report (all lines) to parse
     */
    public TafParser(String taf) {
        super(taf, true);
        validPeriod = 24 * 60; // default TAF valid period is 24 hours
        stalePeriod = 6 * 60; // default TAF stale time is 6 hours
        String elems[] = null;
        try {
            // Marks each section start with " ! " so the split below can cut on it. Keywords are
            // glued to the next token so the section parsers can match them. For example
            // "FM101200" becomes "FROM101200", "TEMPO 1012/1014" becomes "TEMPO1012/1014", and
            // "PROB30 1012/1014" becomes "PROB30 PROB1012/1014".
            taf = taf
                .replaceAll(" +FM", " ! FROM")
                .replaceAll(" +TEMPO +", " ! TEMPO")
                .replaceAll(" +BECMG +", " ! BECMG")
                .replaceAll(" +PROB(\\d{2}) +(?!!)", " ! PROB$1 PROB")
                .replaceAll(" +PROB(\\d{2}) +! +", " ! PROB$1 ");
            // elems[0] is the header and main body, and each later element is one section.
            elems = taf.split(" +! +");
        } catch (Exception error) {
            elems = null;
        }
        // If splitting fails, nothing is parsed or recorded.
        if ((elems == null) || (elems.length < 1))
            return;
        parse(elems[0], null);
        for (int ii = 1; ii < elems.length; ii++)
            parsers.add(new TafParser(elems[ii], getIssuance()));
        recordDecoded(); // call after initializing all the subparsers
        for (GenericParser parser: parsers)
            parser.recordDecoded();
    }

    //
    // General approach to parsing the TAF, used to parse the main body and each
    // section
    //

    private void parse(String taf, Calendar issuance)
    {
        // The first parser that accepts a token wins, so the order of these tests matters. Station
        // and issue time are tried only for the main body. Tokens nobody accepts are kept as
        // unparsed.
        String elems[] = taf.split(" +");
        for (int ii = 0; ii < elems.length; ii++)
            if (parseAttribute(elems[ii])) {
                // OK
            }
            else if (isIgnoredField(elems[ii])) {
                // OK
            }
            else if (main && (
                    parseStation(elems[ii]) ||
                    parseIssuance(elems[ii], 2)
                    )) {
                // OK
            }
            else if (parseValidTimespan(elems[ii], issuance)) {
                // OK
            }
            else if (parseFromTime(elems[ii], issuance)) {
                // OK
            }
            else if (parseProbability(elems[ii])) {
                // OK
            }
            else if (parseWindMain(elems[ii], issuance)) {
                // OK
            }
            else if (parseWindShear(elems[ii])) {
                // OK
            }
            else if (parseHorizontalVisibility(elems[ii])) {
                // OK
            }
            else if (parseConditions(elems[ii])) {
                // OK
            }
            else if (parseClouds(elems[ii])) {
                // OK
            }
            else if (parseSeaLevelPressure(elems[ii])) {
                // OK
            }
            else if (parseTemperature(elems[ii], issuance)) {
                // OK
            }
            else
                addUnparsed(elems[ii], issuance);
    }

    //
    // Record the decoded information
    //

    @Override
    public void recordDecoded() {
        // Flight rules must be computed before rules is recorded below.
        calcFlightRules();
        recordDecoded(station, true, true);
        recordDecoded(probability, true, true);
        recordDecoded(issuance, false, true, true);
        recordDecoded(fromTime, true, true);
        recordDecoded(wind, true, true);
        recordDecoded(windShear, true, true);
        recordDecoded(visibilityHorizontal, true, true, true);
        recordDecoded(conditions, true, true, true);
        recordDecoded(clouds, true, true, true);
        recordDecoded(seaLevelPressure, true, true);
        recordDecoded(temperatures, false, true, true);
        recordDecoded(rules, true, true);
        recordDecoded(attributes, false, true, true);
        String unparsed = getUnparsedString();
        // Unparsed text is cleared once it is recorded as "Other".
        if (!unparsed.isEmpty()) {
            recordDecoded("Other", unparsed);
            clearUnparsed();
        }
    }

    //
    // Parse the fields
    //

    public boolean parseValidTimespan(String field, Calendar issuance) {
        Pattern pParse = Pattern.compile(wholeInput(
                "(TEMPO|BECMG|PROB)?(\\d{4}/\\d{4})"));
        Matcher mParse = pParse.matcher(field);
        boolean success = mParse.find();
        if (success) {
            // Only the first timespan creates the issuance. It uses the reference time if one is
            // given, otherwise the start of the span: "1012/1014" gives "1012".
            if (this.issuance == null)
                this.issuance = (issuance != null) ?
                        new GenericParser.WxIssuance(issuance) :
                        new GenericParser.WxIssuance("issued",
                                mParse.group(2).split("/")[0], 2);
            // The label is the section keyword, or "valid" for the main period.
            this.issuance.add(((mParse.group(1) == null) ? "valid" :
                    mParse.group(1)), mParse.group(2));
        }
        return success;
    }

    public boolean parseFromTime(String field, Calendar issuance) {
        // Only the first FROM token in a section is taken, and later ones fall through to other
        // parsers.
        boolean success = ((fromTime == null) && matches(field, new String[] {
            "FROM\\d{6}"
        }));
        if (success) {
            Bundle args = new Bundle();
            args.putSerializable("calendar", issuance);
            args.putInt("adjust", 1);
            fromTime = new WxDateTime("from", field, args);
        }
        return success;
    }

    public boolean parseProbability(String field) {
        // Only the first PROBnn token in a section is taken.
        boolean success = ((probability == null) && matches(field, new String[] {
            "PROB\\d{2}",
        }));
        if (success)
            probability = new WxProbability("probability", field);
        return success;
    }

}
