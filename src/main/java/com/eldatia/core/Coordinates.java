package com.eldatia.core;

import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows positions in the format chosen by the "latlonformat" preference, and parses positions the
 * user types: latitude/longitude in degrees, degrees-minutes or degrees-minutes-seconds, UTM and
 * MGRS, all on the WGS-84 ellipsoid.
 */
public class Coordinates {
    // Format codes, in the order of the preference values in FORMATS. The first three are
    // latitude/longitude formats. FORMAT_DD is the one-token form that plans are saved with.
    public static final int FORMAT_DMM = 0;
    public static final int FORMAT_DMS = 1;
    public static final int FORMAT_DD = 2;
    public static final int FORMAT_UTM = 3;
    public static final int FORMAT_MGRS = 4;
    private static final String[] FORMATS = {"DMM", "DMS", "DD", "UTM", "MGRS"};
    private static int format = FORMAT_DMM;

    // WGS-84
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double E2 = F * (2 - F);
    private static final double EP2 = E2 / (1 - E2);
    private static final double K0 = 0.9996;

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    private static final String[] E100K = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
    private static final String[] N100K = {"ABCDEFGHJKLMNPQRSTUV", "FGHJKLMNPQRSTUVABCDE"};

    public static class LLCoords {
        public double lat;
        public double lon;
    }

    public static class UTMCoords {
        public int zone;
        public char band;
        public double easting;
        public double northing;

        // Integer metres with E/N markers, so the string still parses with its spaces removed.
        @Override
        public String toString() {
            return String.format(Locale.US, "%d%c %dE %dN", zone, band, Math.round(easting), Math.round(northing));
        }
    }

    public static void updateCoordinatesFormat(SharedPreferences prefs) {
        format = Math.max(FORMAT_DMM, Arrays.asList(FORMATS).indexOf(prefs.getString("latlonformat", FORMATS[FORMAT_DMM])));
    }

    public static boolean isFormatLatLon() {
        return format <= FORMAT_DD;
    }

    public static String coords2str(double lat, double lon) {
        return coords2str(lat, lon, format);
    }

    /** fmt is one of the FORMAT_ codes. Positions outside UTM's latitudes fall back to FORMAT_DMM. */
    public static String coords2str(double lat, double lon, int fmt) {
        if (fmt == FORMAT_UTM || fmt == FORMAT_MGRS) {
            UTMCoords u = LLtoUTM(lat, lon);
            if (u != null)
                return fmt == FORMAT_UTM ? u.toString() : toMGRS(u);
            fmt = FORMAT_DMM;
        }
        return lat2str(lat, fmt) + (fmt == FORMAT_DD ? "," : ", ") + lon2str(lon, fmt);
    }

    public static String lat2str(double lat) {
        return lat2str(lat, format);
    }

    public static String lon2str(double lon) {
        return lon2str(lon, format);
    }

    private static String lat2str(double lat, int fmt) {
        return fmt == FORMAT_DD ? String.format(Locale.US, "%.6f", lat) : degrees2str(lat, fmt, 2, lat < 0 ? 'S' : 'N');
    }

    private static String lon2str(double lon, int fmt) {
        return fmt == FORMAT_DD ? String.format(Locale.US, "%.6f", lon) : degrees2str(lon, fmt, 3, lon < 0 ? 'W' : 'E');
    }

    // Rounds once in the smallest unit shown, so 59.9996' becomes the next degree and not 60.000'.
    private static String degrees2str(double v, int fmt, int width, char hemisphere) {
        if (fmt == FORMAT_DMS) {
            long t = Math.round(Math.abs(v) * 36000.0);
            return String.format(Locale.US, "%0" + width + "d°%02d'%04.1f\"%c", t / 36000, (t / 600) % 60, (t % 600) / 10.0, hemisphere);
        }
        long t = Math.round(Math.abs(v) * 60000.0);
        return String.format(Locale.US, "%0" + width + "d°%06.3f'%c", t / 60000, (t % 60000) / 1000.0, hemisphere);
    }

    /** The position as text; a tap switches to the next format, saves it and shows it. */
    public static Spannable coords2clickable(final BaseActivity activity, final double lat, final double lon) {
        SpannableString s = new SpannableString(coords2str(lat, lon));
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                format = (format + 1) % FORMATS.length;
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("latlonformat", FORMATS[format]).apply();
                ((TextView) widget).setText(coords2clickable(activity, lat, lon));
            }
        }, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * One latitude or longitude: degrees, degrees and minutes, or degrees, minutes and seconds,
     * separated by spaces, °, ', " or :, with a leading or trailing N/S/E/W or a sign.
     * Throws NumberFormatException on anything else.
     */
    public static double parseLatLon(String s) {
        String t = s.trim().toUpperCase(Locale.US);
        double sign = 1.0;
        if (t.length() > 0 && "NSEW".indexOf(t.charAt(0)) >= 0) {
            sign = (t.charAt(0) == 'S' || t.charAt(0) == 'W') ? -1.0 : 1.0;
            t = t.substring(1).trim();
        } else if (t.length() > 0 && "NSEW".indexOf(t.charAt(t.length() - 1)) >= 0) {
            sign = (t.charAt(t.length() - 1) == 'S' || t.charAt(t.length() - 1) == 'W') ? -1.0 : 1.0;
            t = t.substring(0, t.length() - 1).trim();
        }
        if (t.startsWith("-") || t.startsWith("+")) {
            sign = t.startsWith("-") ? -sign : sign;
            t = t.substring(1);
        }
        if (!t.matches("[0-9.]+([°'\":\\s]+[0-9.]+){0,2}[°'\"\\s]*"))
            throw new NumberFormatException("Invalid coordinate: " + s);
        double value = 0.0, unit = 1.0;
        for (String part : t.split("[°'\":\\s]+")) {
            double v = Double.parseDouble(part);
            if (unit < 1.0 && v >= 60.0)
                throw new NumberFormatException("Invalid coordinate: " + s);
            value += v * unit;
            unit /= 60.0;
        }
        if (value > 180.0)
            throw new NumberFormatException("Invalid coordinate: " + s);
        return sign * value;
    }

    private static final Pattern UTM_PATTERN =
            Pattern.compile("(\\d{1,2})\\s*([C-HJ-NP-X])\\s*(\\d+(?:\\.\\d*)?)(?:\\s*M?E\\s*|\\s+)(\\d+(?:\\.\\d*)?)\\s*(?:M?N)?");

    /** "16S 524000 3833000", or with E/N (or mE/mN) after the numbers; null if it isn't UTM. */
    public static UTMCoords parseUTMString(String s) {
        Matcher m = UTM_PATTERN.matcher(s.trim().toUpperCase(Locale.US));
        if (!m.matches())
            return null;
        UTMCoords u = new UTMCoords();
        u.zone = Integer.parseInt(m.group(1));
        u.band = m.group(2).charAt(0);
        u.easting = Double.parseDouble(m.group(3));
        u.northing = Double.parseDouble(m.group(4));
        return (u.zone >= 1 && u.zone <= 60) ? u : null;
    }

    /** null outside latitudes -80 to 84. */
    public static UTMCoords LLtoUTM(double lat, double lon) {
        if (lat < -80.0 || lat > 84.0)
            return null;
        UTMCoords u = new UTMCoords();
        u.band = BANDS.charAt(Math.min(19, (int) Math.floor((lat + 80.0) / 8.0)));
        u.zone = Math.min(60, (int) Math.floor((lon + 180.0) / 6.0) + 1);
        // Norway and Svalbard exceptions
        if (u.band == 'V' && u.zone == 31 && lon >= 3.0)
            u.zone = 32;
        if (u.band == 'X' && u.zone >= 32 && u.zone <= 37)
            u.zone = lon < 9.0 ? 31 : lon < 21.0 ? 33 : lon < 33.0 ? 35 : 37;
        double[] en = toTM(lat, lon, u.zone);
        u.easting = en[0];
        u.northing = en[1];
        return u;
    }

    // Transverse Mercator forward (Snyder, USGS PP 1395, 8-9 to 8-13): {easting, northing}
    // in the zone, with the false northing south of the equator.
    private static double[] toTM(double lat, double lon, int zone) {
        double phi = Math.toRadians(lat);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        double a = cos * Math.toRadians(lon - (zone * 6 - 183));
        double e4 = E2 * E2, e6 = e4 * E2;
        double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
        double x = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
        double y = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        return new double[]{x + 500000.0, lat < 0 ? y + 10000000.0 : y};
    }

    /**
     * Transverse Mercator inverse (Snyder, 8-17 to 8-25). Bands C to M are south of the equator.
     * The result goes into ll, or a new LLCoords when ll is null; a null utm gives null.
     */
    public static LLCoords UTMtoLL(UTMCoords utm, LLCoords ll) {
        if (utm == null)
            return null;
        if (ll == null)
            ll = new LLCoords();
        double x = utm.easting - 500000.0;
        double y = utm.band < 'N' ? utm.northing - 10000000.0 : utm.northing;
        double e4 = E2 * E2, e6 = e4 * E2;
        double mu = y / K0 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        double c1 = EP2 * cos * cos;
        double t1 = tan * tan;
        double n1 = A / Math.sqrt(1 - E2 * sin * sin);
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        double d = x / (n1 * K0);
        ll.lat = Math.toDegrees(phi1 - (n1 * tan / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720));
        ll.lon = (utm.zone * 6 - 183) + Math.toDegrees((d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos);
        return ll;
    }

    // "16S EB 24000 33000": the 100 km square letters and metres within it (truncated).
    private static String toMGRS(UTMCoords u) {
        int e = (int) Math.floor(u.easting), n = (int) Math.floor(u.northing);
        return String.format(Locale.US, "%d%c %c%c %05d %05d", u.zone, u.band,
                E100K[(u.zone - 1) % 3].charAt(e / 100000 - 1), N100K[(u.zone - 1) % 2].charAt((n / 100000) % 20),
                e % 100000, n % 100000);
    }

    private static final Pattern MGRS_PATTERN =
            Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d{0,10})");

    /** MGRS with 0 to 5 digits each for easting and northing, spaces allowed; null if it isn't MGRS. */
    public static LLCoords MGRStoLL(String s) {
        Matcher m = MGRS_PATTERN.matcher(s.replaceAll("\\s", "").toUpperCase(Locale.US));
        if (!m.matches() || m.group(5).length() % 2 != 0)
            return null;
        UTMCoords u = new UTMCoords();
        u.zone = Integer.parseInt(m.group(1));
        u.band = m.group(2).charAt(0);
        if (u.zone < 1 || u.zone > 60)
            return null;
        int col = E100K[(u.zone - 1) % 3].indexOf(m.group(3).charAt(0)) + 1;
        int row = N100K[(u.zone - 1) % 2].indexOf(m.group(4).charAt(0));
        if (col < 1)
            return null;
        String digits = m.group(5);
        int half = digits.length() / 2;
        double scale = Math.pow(10, 5 - half);
        u.easting = col * 100000 + (half > 0 ? Integer.parseInt(digits.substring(0, half)) * scale : 0);
        u.northing = row * 100000 + (half > 0 ? Integer.parseInt(digits.substring(half)) * scale : 0);
        // Row letters repeat every 2000 km: take the repeat nearest the middle of the band.
        double mid = toTM((BANDS.indexOf(u.band) - 10) * 8 + 4, u.zone * 6 - 183, u.zone)[1];
        u.northing += Math.round((mid - u.northing) / 2000000.0) * 2000000.0;
        return UTMtoLL(u, null);
    }
}
