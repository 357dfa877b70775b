/*
 * Projects latitude and longitude onto a square tile grid using spherical Mercator on a sphere of
 * radius 6378137 m, and builds a set of such maps from a TMS XML description. Coordinates go from
 * degrees to meters to absolute pixels, counted from the west and the south. Panel rows are then
 * flipped so that row 0 is the northern row. parseTmsXml feeds the XML to a SAX handler that keeps
 * format, bounds and time in fields, then creates one map per TileSet through a CreateMap factory.
 * setPanelSize must run before any pixel conversion, since it sets the resolution they all divide
 * by.
 */
package com.eldatia.core;

import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// a map that uses spherical mercator. (ie, doesn't account for eccentricity)
public class SpMercProjMap extends SingleMap {

	/**
	 * Half the equator in meters, pi times the radius, about 20037508 m; adding it moves meter
	 * coordinates so the west and south edges of the world become pixel 0.
	 */
	final double originShift = 2 * Math.PI * 6378137 / 2.0;
    double initialResolution;
    double res;
		
    public long timeStamp;

	public SpMercProjMap(EldaTiaActivity app, int scale, long timeStamp) {
		super(app, scale);
		this.timeStamp = timeStamp;
	}
	
	public void setPanelSize(int w, int h) {
		super.setPanelSize(w, h);
		
		// At scale 0 the whole world spans one panel width, and each scale step halves the meters
		// per pixel. With w = 256, initialResolution is about 156543 m per pixel; at scale 2 res
		// is about 39136, so the world is 1024 pixels wide.
		initialResolution = 2 * Math.PI * 6378137 / w;
	    res = initialResolution / Math.pow(2, scale);
	}
	
	private double latToMeters(double lat) {
		return (Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180)) * originShift / 180;
	}
	
	private double metersToPixelX(double x) {
	    return (x + originShift) / res;
	}

	private double metersToPixelY(double y) {
	    return (y + originShift) / res;
	}
	
	private double pixelsToMetersX(double x) {
	    return x * res - originShift;
	}

	private double pixelsToMetersY(double y) {
	    return y * res - originShift;
	}
	
	private double metersToLat(double y) {
	    y = y / originShift * Math.PI * 180 / 180;
	    y = (2 * Math.atan(Math.exp(y)) - Math.PI / 2) / (Math.PI / 180);
	    return y; 
	} 

	// result is a *pixel index*; to convert from px back to decimal degrees, use absYToLat.
	public double latToAbsY(double lat) {
		return metersToPixelY(latToMeters(lat));
	}
	
	public double lonToAbsX(double lon) {
		return metersToPixelX(lonToMeters(lon));
	}
	
	public double absXToLon(double x) {
		return metersToLon(pixelsToMetersX(x));
	}
	
	public double absYToLat(double y) {
		return metersToLat(pixelsToMetersY(y));
	}
	
	public GeoPoint absXYToLoc(double x, double y) {
		double lat = absYToLat(y);
		double lon = absXToLon(x);

		return new GeoPoint(lat, lon);
	}
		
	public Boundary panelBoundary(int x, int y) {
		// Panel rows are numbered from the north, but pixel y grows northward, so the row is
		// flipped. At scale 2, row 0 becomes 3 and covers pixel rows 3h to 4h, the northern edge.
		y = (int)Math.pow(2, scale) - 1 - y;
		
		double minx = pixelsToMetersX(x * panelWidth);
		double miny = pixelsToMetersY(y * panelHeight);
		double maxx = pixelsToMetersX((x + 1) * panelWidth);
		double maxy = pixelsToMetersY((y + 1) * panelHeight);
		
		return new Boundary(metersToLat(maxy), metersToLat(miny),
				metersToLon(maxx), metersToLon(minx));
	}
	
	private double lonToMeters(double lon) {
		return (lon*originShift)/180;
	}
	
	private double metersToLon(double x) {
		return (x/originShift)*180;
	}

	/*
	 * x = 0 for left panel, 1, 2, 3 moving to the right
	 */
	private int panelXForLon(double lon) {
		double pixels = lonToAbsX(lon);
		// A pixel exactly on a panel edge goes to the western panel. At scale 2 with 256-pixel
		// panels, longitude 0 is pixel 512, and ceil(512/256) - 1 gives panel 1.
		return (int)(Math.ceil(pixels / panelWidth)) - 1;
	}
	
	protected Point panelForLocation(double lat, double lon) {
		return new Point(panelXForLon(lon), panelYForLat(lat));
	}

	/*
	 * y = 0 for top panel, 1, 2, 3 moving down
	 */
	private int panelYForLat(double lat) {
		double pixels = latToAbsY(lat);
		int category = (int)(Math.ceil(pixels / panelHeight)) - 1;

		// invert!
		return (int)Math.pow(2, scale) - 1 - category;
	}

	public static interface CreateMap {
		public SpMercProjMap create(EldaTiaActivity app, int zoom, long timeStamp);
	}

	/**
	 * A parse failure is only printed, and the returned map then has an empty chart list and no
	 * suggestions assigned. Charts are copied only after the whole document parses.
	 */
	public static Map parseTmsXml(EldaTiaActivity app, String type, String tmsXml, CreateMap creator) {
		Map map = new ReducedScaleMap(app);
		map.charts = new ArrayList<SingleMap>();
		map.type = "radar";
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser doesn't support these features; it then resolves no external entities itself
		}
		try {
			SAXParser sp = factory.newSAXParser();
			TileMapHandler handler = new TileMapHandler(app, type, creator);
			sp.parse(new ByteArrayInputStream(tmsXml.getBytes()), handler);
			for (SingleMap m : handler.charts) {
				map.charts.add(m);
			}
			map.suggestions = handler.suggestions;
		} catch (Exception e) {
			System.out.println("Exception caught " + e);
		}
		
		return map;		
	}
	
	/**
	 * Relies on document order: TileFormat, BoundingBox and Time must come before each TileSet,
	 * because TileSet reads the extension, panel size, bounds and time text that those elements
	 * leave in the fields.
	 */
	private static class TileMapHandler extends DefaultHandler {
		EldaTiaActivity app;
		String type;
		SimpleDateFormat dateParser;
		// Time elements look like <Time>yyyy-MM-ddTHH:mm:ssZ</Time>
		ArrayList<SpMercProjMap> charts = new ArrayList<SpMercProjMap>();
		ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();
		boolean inTime = false;
		String timeStamp = "";

		String extension;
		double east, west, north, south;
		int width, height;
		SpMercProjMap.CreateMap mapCreator;
		
		public TileMapHandler(EldaTiaActivity app, String type, SpMercProjMap.CreateMap mapCreator) {
			super();
			this.app = app;
			this.type = type;
			this.mapCreator = mapCreator;
			dateParser = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
			dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		public double metersToLatLon(double m) {
			return m*180/(2 * Math.PI * 6378137 / 2.0);
		}

		private double metersToLatitude(double m) {
			return (2 * Math.atan(Math.exp(m / 6378137)) - Math.PI / 2) * 180 / Math.PI;
		}
				
		public void characters(char[] ch, int start, int length) {
			if (inTime) {
				// SAX may split one text node over several calls, so the pieces are appended until
				// the Time element ends.
				timeStamp += new String(ch, start, length);
			}
		}
		
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (qName.equals("TileSet")) {
				int order = Integer.valueOf(attributes.getValue("order"));
				Date t = null;
				try {
					t = dateParser.parse(timeStamp);
				} catch (ParseException e) {
					Log.v("EldaTia", "failed to parse baron timestamp " + timeStamp);
				}

				SpMercProjMap map = mapCreator.create(app, order, t.getTime() / 1000);
				// Formatting twice leaves positional slots. An href of base/tms/radar with
				// extension png becomes base/gt/radar/%2$s/%1$s.png after the replace below, and
				// getUrl fills it with x and then y.
				map.rawUrl = String.format("%s/%%2$s/%%1$s.%s", attributes.getValue("href"), extension);
				// kind of a hack?
				map.rawUrl = map.rawUrl.replace("/tms/", "/gt/");
				map.type = type;
				map.mimeType = "image/png";
				
				map.name = type;
				map.dirName = type;
				map.maxx = (int)Math.pow(2, order);
				map.maxy = map.maxx;
				map.bounds = new Boundary(north, south, east, west);
				map.setPanelSize(width, height);
				
				double mpp = Double.valueOf(attributes.getValue("units-per-pixel"));
				double inches = mpp * 39.37;
				// Meters per pixel to miles: times 39.37 inches, then divided by 12 and by 5280;
				// 1000 m per pixel gives about 0.621 miles.
				map.milesPerPixel = inches / 12.0 / 5280.0;
				
				Suggestion s = new Suggestion(map, north, south, east, west);
				charts.add(map);
				suggestions.add(s);
			} else if (qName.equals("TileFormat")) {
				extension = attributes.getValue("extension");
				width = Integer.valueOf(attributes.getValue("width"));
				height = Integer.valueOf(attributes.getValue("height"));
			} else if (qName.equals("Time")) {
				timeStamp = "";
				inTime = true;
			} else if (qName.equals("BoundingBox")) {
				double minx = Double.valueOf(attributes.getValue("minx"));
				double miny = Double.valueOf(attributes.getValue("miny"));
				double maxx = Double.valueOf(attributes.getValue("maxx"));
				double maxy = Double.valueOf(attributes.getValue("maxy"));
				
				// The box corners are Mercator meters. x turns back into degrees linearly, while y
				// goes through the inverse Mercator formula.
				north = metersToLatitude(maxy);
				south = metersToLatitude(miny);
				west = metersToLatLon(minx);
				east = metersToLatLon(maxx);				
			}
		}
		
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("Time")) {
				inTime = false;
			}
		}
	}

	/** The TMS href is a full URL of the receiver, not a path on the data server. */
	@Override
	public String getUrl(int x, int y, String sig) {
		// The arguments go y then x because rawUrl's %1$s sits in the last path segment, so
		// getUrl(3, 5) ends in /3/5.png.
		return String.format(rawUrl, y, x);
	}

	public File getFile(int px, int py, String extension) {
		File dir = new File(app.paths.dir + "/wx");
		dir.mkdirs();
		// The name always ends in .png and is built from type, scale and panel indices, so radar
		// at scale 5, panel (3, 7) is radar-5_3-7.png.
		File f = new File(dir, String.format("%s-%d_%d-%d.png", type, scale, px, py));
		return f;
	}

	protected File getFileOrFpk(int px, int py, String extension, boolean fpkOk) {
		return getFile(px, py, extension);
	}

	public void deletePanels() {
		File dir = new File(app.paths.dir + "/wx");
		if (!dir.isDirectory()) {
			return;
		}

		// Removes every file in the shared wx folder, including panels of other types and scales.
		File[] files = dir.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	static class ReducedScaleMap extends Map {

		public ReducedScaleMap(EldaTiaActivity app) {
			super(app);
		}

		@Override
		public SingleMap findMap(double lat, double lon, double neededMilesPerPixel, boolean requireFpk) {
			SingleMap baseMap = super.findMap(lat, lon, neededMilesPerPixel, requireFpk);
			if (baseMap == null) {
				return null;
			}

			for (SingleMap m : charts) {
				// Prefers a chart two scale steps below the one the base search chose, so each
				// pixel covers four times the ground distance; if no such chart exists, the base
				// choice stands.
				if (m.scale == (baseMap.scale - 2)) {
					return m;
				}
			}
			return baseMap;
		}
	}
}
