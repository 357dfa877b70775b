/*
 * Holds one family of charts of a single type, with their suggested coverage boxes, and picks
 * which chart to show for a position and zoom. parseMapData is the entry point: a SAX handler
 * builds every Map from XML, and postParse then links charts that share their panels. Each Map's
 * charts and suggestions lists stay null until that parse fills them, so findMap, goodMap,
 * getStates and cleanDir all depend on it having run first. cleanDir uses the panelsigs table and
 * the per-type directory to delete panel files that no current signature refers to. neededDigest
 * and the download mark summarise and record what a chart family needs.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Represents a family of related charts of one type (e.g. all sectionals),
// together with the suggestions for which chart to use over which area.

public class Map {
    public String type;             // the type of map (example: "sectional", "heli", etc.)
    public String name;             // same as above, except in English (example: "Sectional", "Helicopter")
    public EldaTiaActivity app;

    /**
     * Both lists are created only by MapsXMLHandler; a Map built any other way keeps them null.
     */
    public ArrayList<SingleMap> charts = null;
    public ArrayList<SingleMap.Suggestion> suggestions = null;

    boolean suggestionsChecked = false;

    public Map(EldaTiaActivity app) {
        this.app = app;
    }

    // Abbreviations (like "AK" or "TX") of the states overlapped by the named chart.
    // If no chart has that name, only "AK" is returned.
    public String [] getStates(String chartName) {
        // Chart names are matched without regard to case, and the first match in list order wins.
        SingleMap map = null;
        for(SingleMap map1: charts)
            if(map1.name.equalsIgnoreCase(chartName))
            {
                map = map1;
                break;
            }

        if(map == null)
            return new String [] { "AK" };

        ArrayList<String> result = new ArrayList<String>();

        // A state is included when its boundary overlaps the chart's bounds box at all, not only
        // when it contains it.
        for(StateBoundary sb: StateBoundaries.boundaries)
            if(sb.overlaps(map.bounds))
                result.add(sb.abbrev);

        // Copies the list into an array in the same order as StateBoundaries.boundaries.
        int i = 0;
        Iterator<String> iter = result.iterator();
        String [] retval = new String[result.size()];
        while(iter.hasNext())
            retval[i++] = iter.next();
        return retval;
    }

    // Whether the named chart is suggested for the given position.
    public boolean goodMap(double lat, double lng, String chartName) {
        if(chartName == null) return false;

        // Box edges are inclusive, and the chart name is matched with case, unlike getStates. Any
        // one matching box is enough to return true.
        for(SingleMap.Suggestion suggestion: suggestions)
            if(lat >= suggestion.south &&
                    lat <= suggestion.north &&
                    lng >= suggestion.west &&
                    lng <= suggestion.east)
                if(chartName.equals(suggestion.chart.name))
                    return true;
        return false;
    }

    // Method to determine what map to use given the user's current location
    // and the miles across the current view.
    // If fallback is true we definitely return something

    public SingleMap findMap(double lat, double lng, double curMilesAcross, boolean fallback) {

        // Maximum display miles per pixel we will allow
        double milesPerLine = (type.equals("hialt") ? 18 : 24);
        // For example, 240 miles across on a non-hialt map gives 240 / 24 = 10 miles per pixel as
        // the limit.
        double maxMpp = curMilesAcross / milesPerLine;

        boolean radar = type.equals("radar");

        SingleMap.Suggestion suggest = null;

        // A suggestion whose box holds the point always beats one whose box does not. Among
        // equally placed ones, a chart coarser than maxMpp is replaced by any finer chart, and a
        // chart within the limit is replaced by a coarser one that is still within it. With maxMpp
        // 10, a current value of 12 gives way to 8, then 8 gives way to 9, but 9 is not replaced
        // by 5. The result is the coarsest chart that is at or under the limit.
        for(SingleMap.Suggestion sug2: suggestions)  {
            if(suggest == null ||
                    (sug2.containsPoint(lat, lng) &&
                            !suggest.containsPoint(lat, lng)) ||
                    ((sug2.containsPoint(lat, lng) ||
                            !suggest.containsPoint(lat, lng)) &&
                            ((suggest.chart.milesPerPixel >= maxMpp &&
                                    sug2.chart.milesPerPixel < suggest.chart.milesPerPixel) ||
                            (sug2.chart.milesPerPixel <= maxMpp &&
                                    sug2.chart.milesPerPixel > suggest.chart.milesPerPixel))))
                suggest = sug2;
        }

        // Without fallback, the best suggestion only counts when its box actually holds the point.
        if(!fallback)
            if(suggest != null && !suggest.containsPoint(lat, lng))
                suggest = null;

        if(suggest != null)
            return suggest.chart;

        // Next, the first chart in list order whose own bounds contain the point is chosen, with
        // edges inclusive.
        for(SingleMap sm: charts) {
            if(lat >= sm.bounds.south && lat <= sm.bounds.north &&
                    lng >= sm.bounds.west && lng <= sm.bounds.east)
                return sm;
        }

        // The charts list must be non-empty here, or get(0) throws.
        if(fallback)
            return charts.get(0);
        return null;
    }

    // Method to return a list of all the single maps in this family
    public ArrayList<SingleMap> allMaps() { return charts; }

    // clean up downloaded panels that should no longer be used
    public void cleanDir(SimpleProgressDialog dialog) {
        // Collects the file names of every panel still referenced by a signature; any file not in
        // this set is deleted below.
        HashSet<String> set = new HashSet<String>();
        // The progress total is one step per chart plus one for each of the 16 hex subdirectories,
        // matching the two loops that follow.
        dialog.update("Removing expired charts from " + type,
            charts.size() + 16, 0);

        int count = 0;
        for (SingleMap map : charts) {
            // skip charts whose panels belong to another (FPK) chart
            if ((map.fpkChart == null) || (map.fpkChart == map)) {
                String rawUrl = map.rawUrl;
                // Keeps the last path segment of the URL up to its first '-'. For example,
                // "a/b/xyz-12" becomes "xyz", which is then used as a "key like 'xyz-%'" pattern.
                // The segment must contain a '-'.
                rawUrl = rawUrl.substring(rawUrl.lastIndexOf("/") + 1);
                rawUrl = rawUrl.substring(0, rawUrl.indexOf('-'));

                Cursor c = null;
                try {
                    c = app.db.query("panelsigs", new String[] { "x", "y", "sig" },
                        "key like ? and scale = ?", new String[] { rawUrl + "-%",
                        Integer.toString(map.scale) }, null, null, null);
                    while (c.moveToNext()) {
                        int x = c.getInt(0);
                        int y = c.getInt(1);
                        String sig = c.getString(2);
                        // Charts with a fpk URL resolve their panel files through getFpkFile, and
                        // the others through getFile. A null file is simply not kept.
                        File file = (map.rawFpkUrl != null) ?
                            map.getFpkFile(x, y, sig) :
                            map.getFile(x, y, sig);
                        if (file != null)
                            set.add(file.getName());
                    }
                }
                finally {
                    // Closing the cursor in finally releases it even if query or a file lookup
                    // throws.
                    Database.safeCloseCursor(c);
                }
            }

            dialog.update(++count);
        }

        // Delete every panel file not referenced by a current signature
        String hexes [] = { "0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "a", "b", "c", "d", "e", "f" };
        for (String hex : hexes) {
            // Panel files sit in sixteen subdirectories named after one hex digit under the
            // directory for this map type. A missing directory lists as null and is skipped.
            File hexDir = new File(new File(app.paths.dir,type), hex);
            File [] list = hexDir.listFiles();
            if (list != null)
                for (File file : list)
                    if (!set.contains(file.getName()))
                        file.delete();

            dialog.update(++count);
        }
    }

    /**
     * Runs after every map has been parsed. Each chart with a fpk URL becomes the fpkChart of
     * every chart in the same map with the same name and an equal or smaller scale, itself
     * included. If several charts qualify, the one later in the list wins. cleanDir then skips
     * charts whose fpkChart is another chart.
     */
    private static void postParse(ArrayList<Map> maps) {
        // Set up fpkChart cross-pointers
        for (Map map : maps)
            for (SingleMap chart1 : map.charts)
                if (chart1.rawFpkUrl != null)
                    for (SingleMap chart2 : map.charts)
                        if (chart2.name.equals(chart1.name) &&
                                (chart2.scale <= chart1.scale))
                            chart2.fpkChart = chart1;
    }

    /**
     * Parses from a URI string. It matches the InputStream overload except for the source, and
     * both call postParse before returning.
     */
    public static ArrayList<Map> parseMapData(String xmlFile, EldaTiaActivity app,
         boolean saveSigs)
            throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness on, startElement compares the local name parameter rather than
        // qName.
        factory.setNamespaceAware(true);
        SAXParser sp = factory.newSAXParser();
        MapsXMLHandler handler = new MapsXMLHandler(app, saveSigs);
        sp.parse(xmlFile, handler);
        postParse(handler.maps);
        return handler.maps;
    }

    public static ArrayList<Map> parseMapData(InputStream mapDataInput, EldaTiaActivity app,
        boolean saveSigs)
            throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser sp = factory.newSAXParser();
        MapsXMLHandler handler = new MapsXMLHandler(app, saveSigs);
        sp.parse(mapDataInput, handler);
        postParse(handler.maps);
        return handler.maps;
    }

    /**
     * Relies on element order: each "chart" attaches to the latest "map", and "panels", "panel",
     * "bounds" and "suggestion" attach to the latest chart. A child before its parent leaves
     * newChart or newMap null.
     */
    private static class MapsXMLHandler extends DefaultHandler {
        EldaTiaActivity app;
        boolean storeSigs;
        Map newMap;
        RectProjMap newChart = null;
        /**
         * Set from each "map" element's usessigs attribute and applied to every chart that follows
         * until the next "map".
         */
        boolean useSigs = false;

        ArrayList<Map> maps = new ArrayList<Map>();

        public MapsXMLHandler(EldaTiaActivity app, boolean storeSigs) {
            this.app = app;
            this.storeSigs = storeSigs;
        }

        @Override
        public void startElement (String uri, String name, String qName, Attributes atts)
        {
            if (name.equals("map")) {
                newMap = new Map(app);

                newMap.charts = new ArrayList<SingleMap>();
                newMap.suggestions = new ArrayList<SingleMap.Suggestion>();

                newMap.type = atts.getValue("type");
                newMap.name = atts.getValue("name");
                if (newMap.name == null)
                {
                    // A type not listed here and given without a name attribute leaves the name
                    // null.
                    if (newMap.type.equals("sectional"))
                        newMap.name = "Sectional";
                    else if (newMap.type.equals("tac"))
                        newMap.name = "Terminal";
                    else if (newMap.type.equals("heli"))
                        newMap.name = "Helicopter";
                    else if (newMap.type.equals("hialt"))
                        newMap.name = "High Altitude";
                    else if (newMap.type.equals("loalt"))
                        newMap.name = "Low Altitude";
                    else if (newMap.type.equals("nexrad"))
                        newMap.name = "NEXRAD";
                }
                useSigs = (atts.getValue("usessigs") != null) &&
                    atts.getValue("usessigs").equals("true");

                maps.add(newMap);
            }
            // A separate if, not else-if, but since an element has only one name, at most one
            // branch runs.
            if (name.equals("chart")) {
                // Integer.decode also accepts "0x" hex and "#" forms. A missing scale defaults to
                // 1.
                Integer scaleObj = ((atts.getValue("scale") == null) ? null :
                    Integer.decode(atts.getValue("scale")));
                int scale = (scaleObj == null) ? 1 : scaleObj.intValue();
                newChart = new RectProjMap(app, scale);

                newChart.name = atts.getValue("name");
                newChart.rawUrl = BaseActivity.getEldaTiaPartialUrl(atts.getValue("url"));
                newChart.rawFpkUrl = BaseActivity.getEldaTiaPartialUrl(atts.getValue("fpkUrl"));

                // NEXRAD images are GIFs
                newChart.type = newMap.type;
                if (newChart.type.equals("nexrad"))
                    newChart.mimeType = "image/gif";

                // A chart uses signatures when its map says so or when its URL has a "%s"
                // placeholder.
                newChart.useSigs = useSigs || newChart.rawUrl.contains("%s");
                newChart.dirName = atts.getValue("dir");
                        // optionally we allow individual charts to define their own
                        // directory...if they don't, then use the map's type
                if (newChart.dirName == null) newChart.dirName = newChart.type;

                newMap.charts.add(newChart);
            }
            else if (name.equals("panels")) {
                newChart.panelWidth = Integer.decode(atts.getValue("width")).intValue();
                newChart.panelHeight = Integer.decode(atts.getValue("height")).intValue();
                newChart.maxx = Integer.decode(atts.getValue("x")).intValue();
                newChart.maxy = Integer.decode(atts.getValue("y")).intValue();
                if (atts.getValue("latDegrees") != null)
                {
                    double lonDegrees = Double.parseDouble(atts.getValue("lonDegrees"));
                    double latDegrees = Double.parseDouble(atts.getValue("latDegrees"));
                    newChart.setScale(lonDegrees, latDegrees);
                }
                // Rows are indexed by y and columns by x, sized from this element, so "panel"
                // entries must come after "panels" and stay within maxx by maxy.
                newChart.panelSigs = new int[newChart.maxy][newChart.maxx];
                newChart.cachePanelSigs();
                newChart.calcMilesPerPixel();
            }
            else if (name.equals("panel")) {
                if (storeSigs && (newChart.panelSigs != null))
                    synchronized(newChart.panelSigs) {
                        int x = Integer.decode(atts.getValue("x")).intValue();
                        int y = Integer.decode(atts.getValue("y")).intValue();
                        // The hex signature is parsed as a long and keeps only its low 32 bits;
                        // for example, "1ffffffff" becomes -1.
                        int sig = (int) Long.parseLong(atts.getValue("sha"), 16);
                        newChart.panelSigs[y][x] = sig;
                    }
            }
            else if (name.equals("bounds")) {
                double north = Double.parseDouble(atts.getValue("north"));
                double south = Double.parseDouble(atts.getValue("south"));
                double east = Double.parseDouble(atts.getValue("east"));
                double west = Double.parseDouble(atts.getValue("west"));
                // Argument order is north, south, east, west.
                newChart.bounds = new Boundary(north, south, east, west);
            }
            else if (name.equals("suggestion")) {
                double north = Double.parseDouble(atts.getValue("north"));
                double south = Double.parseDouble(atts.getValue("south"));
                double east = Double.parseDouble(atts.getValue("east"));
                double west = Double.parseDouble(atts.getValue("west"));
                // Each suggestion box is tied to the chart most recently opened, and is stored on
                // the map rather than on the chart.
                SingleMap.Suggestion sug = new SingleMap.Suggestion(newChart, north, south, east, west);
                newMap.suggestions.add(sug);
            }
        }
    }

    public String neededDigest() {
        try {
            // One digest covers all charts, in list order, so reordering charts changes the
            // result.
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            for (SingleMap chart: charts)
                chart.neededDigest(digest);
            return Util.sha1ToString(digest);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("EldaTia", "caught exception " + e + " HUH?");
            // Any failure, including a missing algorithm, yields null rather than an exception.
            return null;
        }
    }

    /**
     * One mark file per map type, named type + ".sig" in the app's data directory, shared by the
     * read and write below.
     */
    public File getSigFile() { return new File(app.paths.dir, type + ".sig"); }

    public String currentDownloadMark() { return Util.readMark(app, getSigFile()); }

    public void setDownloadMark(String mark) {
        Util.writeMark(app, getSigFile(), mark);
    }
}
