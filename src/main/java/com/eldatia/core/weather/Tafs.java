/*
 * A map from string keys to Taf records. Each Taf collapses its report text onto one single-spaced
 * line, derives a multi-line display form and the airport from it, and builds its TafParser only
 * on first request, caching it for later calls.
 */
package com.eldatia.core.weather;

import java.util.HashMap;

public class Tafs extends HashMap<String, Tafs.Taf> {

    public static class Taf {
        public String airport;
        public String raw;
        public String rawFormatted;
        private TafParser tp = null;

        public Taf(String taf) {
            // Spaces before a newline and the newline itself become one space, then runs of spaces
            // collapse, so lines joined this way read as one report.
            raw = taf
                .replaceAll(" *\n", " ")
                .replaceAll(" +", " ")
                .trim();
            rawFormatted = formatTaf(raw);
            airport = TafParser.parseAirport(raw);
        }

        public TafParser getTafParser() {
            if (tp == null)
                tp = new TafParser(raw);
            return tp;
        }

        private String formatTaf(String taf) {
            // Drops a leading TAF word and starts each FM, BECMG, TEMPO and PROB group on its own
            // line indented two spaces.
            return (taf == null) ? taf :
                taf.replaceFirst("^TAF +", "")
                    .replaceAll(" +FM", "\n  FM")
                    .replaceAll(" +BECMG", "\n  BECMG")
                    .replaceAll(" +TEMPO", "\n  TEMPO")
                    .replaceAll(" +PROB", "\n  PROB");
        }

    }

}
