/*
 * Reads a tile-map XML description into a TileMap: a time string, a bounding box, the tile format
 * and a list of tile sets with order, URL and units per pixel. parse runs a SAX parser whose
 * handler fills one TileMap as elements arrive and then returns it. A missing or non-numeric
 * attribute on a handled element makes parseDouble or parseInt throw from startElement.
 */
package com.eldatia.core.weather;

import com.eldatia.core.Boundary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TileMap {

    String time, extension;
    int tileWidth, tileHeight;
    Boundary bounds;
    ArrayList<TileSet> tileSets;

    public static class TileSet {
        int order;
        double unitsPerPixel;
        String url;
    }

    private TileMap() {
        tileSets = new ArrayList<TileSet>();
    }

    static TileMap parse(InputStream in)
            throws IOException, SAXException, ParserConfigurationException {
        SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
        TileMapXMLHandler xmlHandler = new TileMapXMLHandler();
        sp.parse(in, xmlHandler);
        return xmlHandler.tileMap;
    }

    private static class TileMapXMLHandler extends DefaultHandler {

        TileMap tileMap;

        /**
         * Marks whether character data belongs to the Time element; only TIME text is kept.
         */
        enum What { NONE, TIME }

        What what;

        TileMapXMLHandler() {
            tileMap = new TileMap();
            what = What.NONE;
        }

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) {
            // Elements are matched on the exact, case-sensitive qName; the factory is left at its
            // default, which is not namespace-aware.
            if (qName.equals("Time")) {
                what = What.TIME;
                tileMap.time = "";
            } else if (qName.equals("BoundingBox")) {
                // maxy and miny are taken as north and south, maxx and minx as east and west, in
                // Boundary's n, s, e, w order.
                double n = Double.parseDouble(attributes.getValue("maxy"));
                double s = Double.parseDouble(attributes.getValue("miny"));
                double e = Double.parseDouble(attributes.getValue("maxx"));
                double w = Double.parseDouble(attributes.getValue("minx"));
                tileMap.bounds = new Boundary(n, s, e, w);
            } else if (qName.equals("TileFormat")) {
                tileMap.extension = attributes.getValue("extension");
                tileMap.tileWidth = Integer.parseInt(
                        attributes.getValue("width"));
                tileMap.tileHeight = Integer.parseInt(
                        attributes.getValue("height"));
            } else if (qName.equals("TileSet")) {
                TileSet ts = new TileSet();
                ts.order = Integer.parseInt(
                        attributes.getValue("order"));
                ts.url = attributes.getValue("href");
                ts.unitsPerPixel = Double.parseDouble(
                        attributes.getValue("units-per-pixel"));
                tileMap.tileSets.add(ts);
            }
        }

        @Override
        public void endElement(String uri, String lName, String qName)
                throws SAXException {
            // Time text may arrive across several characters calls, so it is concatenated and
            // trimmed once at the next end tag.
            if (what == What.TIME)
                tileMap.time = tileMap.time.trim();
            what = What.NONE;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (what == What.TIME)
                tileMap.time += new String(ch, start, length);
        }

    }
}
