/*
 * Holds the TFRs parsed from one XML file, with the file and data timestamps, a display flag and
 * an explicit lock. parseTfrXml streams the file through a SAX handler that gathers element text
 * into per-record buffers and adds a Tfr at each TFR end tag. If the file can't be read or parsed,
 * it reports the error and returns null instead of a partial set. activeTfrs filters by scale and
 * point. replace swaps contents under the lock, which lock, tryLock and unlock also expose.
 */
package com.eldatia.core.weather;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.ErrorDialog;
import com.eldatia.core.ImageViewer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TfrSet extends ArrayList<Tfr> {

    private static final long serialVersionUID = 1L;

    /** Timestamp when the file was written to disk */
    public long tsTimestamp = -1;

    /** Timestamp when the XML data was generated */
    public long tsModified = -1;

    /** Show the TFRs? */
    public boolean show = false;

    /**
     * replace holds this while clearing and refilling the list; the same lock is reachable through
     * lock, tryLock and unlock.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Keeps only TFRs whose renderScale equals inCoordinateScale exactly (double comparison) and
     * that contain the point, then sorts earliest active time first; returns a new list, empty
     * when nothing matches.
     */
    public LinkedList<Tfr> activeTfrs(double latitude, double longitude,
            double inCoordinateScale, ImageViewer imgv) {
        LinkedList<Tfr> tfrs = new LinkedList<Tfr>();
        for (Tfr tfr: this)
            if ((tfr.renderScale == inCoordinateScale) &&
                tfr.contains(latitude, longitude, imgv))
                tfrs.add(tfr);
        Collections.<Tfr>sort(tfrs, new Comparator<Tfr>() {
            public int compare(Tfr a, Tfr b) {
                return Long.compare(a.active.getMillis(), b.active.getMillis());
            }
        });
        return tfrs;
    }

    /**
     * Notification id 7 goes to killNotification before parsing and to showNotification on any
     * failure, when null is returned.
     */
    public static TfrSet parseTfrXml(BaseActivity parent, File xmlFile)
    {
        TfrSet tfrSet = new TfrSet();
        try {
            BaseActivity.killNotification(parent, 7);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            TfrSetHandler tfrHandler = new TfrSetHandler(parent, tfrSet);
            sp.parse(new FileInputStream(xmlFile), tfrHandler);
            // tsTimestamp is the file's modification time; tsModified falls back to it while still
            // negative, as when no updated numeric date was read.
            tfrSet.tsTimestamp = xmlFile.lastModified();
            if (tfrSet.tsModified < 0)
                tfrSet.tsModified = tfrSet.tsTimestamp;
        } catch (Exception error) {
            BaseActivity.showNotification(parent, 7, error);
            tfrSet = null;
        }
        return tfrSet;
    }

    /**
     * Handles one TFR record at a time: startElement points current at a fresh buffer for text
     * elements, characters appends to it, and endElement clears it, so text outside those elements
     * is dropped.
     */
    private static class TfrSetHandler extends DefaultHandler {

        TfrSet tfrs;
        BaseActivity activity;

        public TfrSetHandler(BaseActivity parent, TfrSet tfrSet) {
            tfrs = tfrSet;
            activity = parent;
            // Because updated is only captured while modified is null, only the first updated
            // element in the document sets tsModified.
            modified = null;
        }

        private StringBuilder name, comment, type, bounds, minAlt, maxAlt,
            active, expires, modified, dateType;
        private StringBuilder current;

        /**
         * True for "tfr" or "tfr" followed by a digit, ignoring case, e.g. TFR or tfr12; "tfrs"
         * does not match.
         */
        private boolean isTfrTag(String elem) {
            return (
                    ((elem.length() > 3) && elem.substring(0, 3)
                        .equalsIgnoreCase("tfr") && Character.isDigit(elem.charAt(3)))
                    || (elem.equalsIgnoreCase("tfr")));
        }

        /**
         * Missing or empty text gives "unknown"; a trailing A or M becomes AGL or MSL, e.g.
         * "3000A" gives "3000 AGL"; other text passes through unchanged.
         */
        private String parseAltitude(StringBuilder alt)
        {
            if ((alt == null) || (alt.length() == 0))
                return "unknown";
            String a = alt.toString();
            if (a.charAt(a.length() - 1) == 'A')
                a = a.substring(0, a.length() - 1) + " AGL";
            else if (a.charAt(a.length() - 1) == 'M')
                a = a.substring(0, a.length() - 1) + " MSL";
            return a;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (current != null)
                current.append(ch, start, length);
        }

        @Override
        public void startElement(String uri, String lName, String qName,
                Attributes attrs) {
            if (isTfrTag(lName)) {
                // Clears the per-record buffers at each TFR start so fields from the previous
                // record don't carry over; modified and dateType are left as they are.
                name = comment = bounds = minAlt = maxAlt = active = expires =
                        type = null;
            } else if (lName.equalsIgnoreCase("name"))
                current = name = new StringBuilder();
            else if (lName.equalsIgnoreCase("type"))
                current = type = new StringBuilder();
            else if (lName.equalsIgnoreCase("bound"))
                current = bounds = new StringBuilder();
            else if (lName.equalsIgnoreCase("comment"))
                current = comment = new StringBuilder();
            else if (lName.equalsIgnoreCase("minalt"))
                current = minAlt = new StringBuilder();
            else if (lName.equalsIgnoreCase("maxalt"))
                current = maxAlt = new StringBuilder();
            else if (lName.equalsIgnoreCase("active"))
                dateType = active = new StringBuilder();
            else if (lName.equalsIgnoreCase("expires"))
                dateType = expires = new StringBuilder();
            else if (lName.equalsIgnoreCase("updated") && (modified == null))
                dateType = modified = new StringBuilder();
            else if (lName.equalsIgnoreCase("numeric")) {
                // Date elements only arm dateType; their text is collected solely inside a
                // following numeric child.
                if (dateType != null)
                    current = dateType;
            }
        }

        @Override
        public void endElement(String uri, String lName, String qName) {
            current = null;
            if ((
                        ((lName.length() > 3) && lName.substring(0, 3)
                         .equalsIgnoreCase("tfr") &&
                            Character.isDigit(lName.charAt(3)))
                        || (lName.equalsIgnoreCase("tfr"))
                    )) {
                // Records with missing or empty bounds, or bounds of "None", are skipped without
                // any message.
                if ((bounds == null) || (bounds.length() == 0) ||
                        bounds.toString().trim().equals("None"))
                    return; // ignore bad region
                // A name, comment, type or date that the record lacks reads as empty.
                try {
                    Tfr tfr = new Tfr(Objects.toString(name, ""), Objects.toString(comment, ""),
                            Objects.toString(type, ""), bounds.toString(),
                            parseAltitude(minAlt),
                            parseAltitude(maxAlt),
                            Objects.toString(active, ""), Objects.toString(expires, ""));
                    tfrs.add(tfr);
                } catch (Tfr.BoundaryParseError error) {
                    // A boundary that fails to parse drops only this TFR; the dialog is posted
                    // under notification id 7 and parsing goes on.
                    ErrorDialog dialog = new ErrorDialog(activity,
                            "TFR Boundary", String.format(
                                    "Failed to parse boundary "
                                    + "\"%s\" for TFR \"%s\"",
                                    bounds.toString().trim(),
                                    Objects.toString(name, "").trim()),
                            error);
                    dialog.setNotificationID(7);
                    activity.post(dialog);
                }
            } else if (lName.equalsIgnoreCase("numeric")) {
                if (dateType != null) {
                    // Only the updated date is converted here; active and expires text stays in
                    // its buffer until the record's end tag builds the Tfr.
                    if (dateType == modified)
                        tfrs.tsModified = Tfr.TfrDate.parse(modified.toString());
                    dateType = null;
                    current = null;
                }
            }
        }

    }

    /**
     * Copies both timestamps and the contents of other under the lock; other's show flag is not
     * copied.
     */
    public void replace(TfrSet other) {
        lock();
        try {
            tsModified = other.tsModified;
            tsTimestamp = other.tsTimestamp;
            clear();
            addAll(other);
        } finally {
            unlock();
        }
    }

    public void lock() {
        lock.lock();
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        lock.unlock();
    }

}
