/*
 * Parses a temporary flight restriction from its text fields into a description, active and expiry
 * times, and a list of inclusive and exclusive boundary shapes, then draws it on a map and tests
 * points against it. A cursor-based parser turns the boundary string into lines, arcs and circles
 * grouped into shapes, and their combined extent becomes boundingBox. The constructor picks a
 * drawing mode: plain circles when every shape is inclusive and made only of circles, otherwise a
 * bitmap built by render, which falls back to a filled bounding rectangle if memory runs out.
 * render must run before draw or contains can use the bitmap; the bitmap is cached per scale and
 * handed over under the object's lock, which draw and contains also hold.
 */
package com.eldatia.core.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.PointF;
import android.graphics.RectF;

import com.eldatia.core.Boundary;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Rotation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tfr {
	// dates at or beyond 2030-01-01 are treated as having no end
	private static final long permThreshold = 1893456000000L;
	
	/**
	 * Static, so shared by every instance; each constructor call sets them again to the same
	 * values.
	 */
	static Paint tfrPaint = new Paint(), inactivePaint = new Paint();
	static Paint excludePaint = new Paint(), bitmapPaint = new Paint();
	static Paint filledCirclePaint = new Paint(), inactiveFilledCirclePaint = new Paint();
	
	public TfrDate active, expires;
	public String id, name, description;
	
	ArrayList<TfrBoundaryShape> shapes;
	public Boundary boundingBox;
	
	private Bitmap bitmap = null;
	enum DrawType {
		BITMAP, CIRCLES, BOUNDS
	}
	DrawType drawType = DrawType.BITMAP;
	public double renderScale;
	private float bitmapScale;
	private Boundary bitmapBounds;
	public boolean dcsfra;
	
	/**
	 * Parse a TFR out of its text fields.
	 * @throws BoundaryParseError
	 */
	public Tfr(String title, String body, 
			String issueDate, String detailedInfo, String layer, String collectionTime,
			String activeTime, String expirationTime
			) throws BoundaryParseError {
		tfrPaint.setColor(0x40ff0000);
		tfrPaint.setStrokeWidth(3);
		tfrPaint.setStyle(Style.STROKE);
		// Later calls on excludePaint override earlier ones, so it ends as opaque white, width 1,
		// FILL_AND_STROKE; render uses its color as the flood-fill marker and to paint exclusions.
		excludePaint.setColor(0x40a0a0a0);
		excludePaint.setStrokeWidth(5);
		excludePaint.setStyle(Style.STROKE);
		excludePaint.setColor(0xffFFFFFF);
		excludePaint.setStrokeWidth(1);
		excludePaint.setStyle(Style.STROKE);
		excludePaint.setStyle(Style.FILL_AND_STROKE);
		
		filledCirclePaint.setColor(0x40ff0000);
		filledCirclePaint.setStrokeWidth(1);
		filledCirclePaint.setStyle(Style.FILL_AND_STROKE);
		inactiveFilledCirclePaint.setColor(0x40a0a0a0);
		inactiveFilledCirclePaint.setStrokeWidth(1);
		inactiveFilledCirclePaint.setStyle(Style.FILL_AND_STROKE);

		StringBuilder info = new StringBuilder();
		
		name = title;
		// Drops a trailing " Area..." part together with the spaces before it, e.g. "ZDC 123 Area
		// B" gives "ZDC 123".
		id = title.replaceAll(" *Area.+$", "");
		shapes = parseShapes(detailedInfo);
		// Needs shapes already parsed; the result is null when the boundary holds no shapes.
		boundingBox = computeBoundingBox(shapes);
		active = new TfrDate(activeTime.trim());
		expires = new TfrDate(expirationTime.trim());
		// A whence of -1 means no usable date (missing, "None", or at or past permThreshold), so
		// the line is left out.
		if (active.whence != -1) {
			info.append("Active: " + active.format() + "\n");
		}
		if (expires.whence != -1) {
			info.append("Expires: " + expires.format() + "\n");
		}
		if (issueDate.trim().length() > 0) 
			info.append("Type: " + issueDate.trim() + "\n");
		info.append("\n");
		
		// Collapses runs of newlines and spaces to one space, removes spaces around runs of two or
		// more dots, puts a blank line after every ". " or ": ", then rejoins "U.S." or "U.S.C."
		// and ". BELOW" that the previous step split apart.
		String bodyText = body.trim().replaceAll("[\\n \n]+"," ").replaceAll(" *(\\.{2,}) *", "$1").replaceAll("([\\.:]) ", "$1\n\n").replaceAll("(U\\.S\\.(C\\.)?)\n\n", "$1 ").replaceAll("\\.\n\nBELOW", ". BELOW");
		info.append(bodyText);
		description = info.toString();
		// Matches "DC SFRA", "DC DCA" or "DC FRZ" (any spacing between the words), or a line
		// starting "DC", then dots, then "FLIGHT RESTRICTIONS", ignoring case.
		dcsfra = Pattern.compile(
				"(DC +((SFRA)|(DCA)|(FRZ)){1})|(\nDC\\.{1,}FLIGHT RESTRICTIONS)", Pattern.CASE_INSENSITIVE
		).matcher(description).find();
		
		/*
		 * A TFR made only of inclusive circles can be drawn directly as circles.
		 * Anything with an exclusive area or a non-circular shape needs a bitmap.
		 */
		drawType = DrawType.CIRCLES;
		// One exclusive shape, or any non-circle item inside an inclusive shape, forces BITMAP;
		// the inner break only leaves the item loop, so the check after it leaves the shape loop
		// too.
		for (TfrBoundaryShape tbs : shapes) {
			if (tbs.type != Type.INCLUSIVE) {
				drawType = DrawType.BITMAP;
				break;
			} else {
				for (TfrBoundaryItem tbi : tbs.shapes) {
					if (tbi.shape != Shape.CIRCLE) {
						drawType = DrawType.BITMAP;
						break;
					}
				}
				if (drawType == DrawType.BITMAP) break;
			}
		}
	}
	
	public static class TfrDate {
		/**
		 * A date in milliseconds.
		 */
		private long whence;

		public TfrDate (String in) {
			whence = parse(in);
		}
		
		/**
		 * Returns milliseconds, or -1 for null, empty, "None" or a result at or past
		 * permThreshold.
		 */
		public static long parse (String in) {
			long t = -1;
			if (in == null || in.length() == 0 || in.equals("None")) return t;
			// day number plus a fraction of a day
			String frac;
			int dot = in.indexOf('.');
			if (dot > 0) {
				frac = in.substring(dot);
				in = in.substring(0, dot);
			} else frac = "0";
			// Digits before the dot are a whole day count, turned into seconds; the fraction keeps
			// its leading dot, so ".25" is read as a quarter day and adds 21600 seconds. The sum
			// becomes milliseconds on the next line.
			t = (long) (Integer.parseInt(in) - 39416) * 86400 + 1196380800;
			t += (long) (86400 * Float.parseFloat(frac));
			t *= 1000;
			if (t < permThreshold) // 2030-01-01
				return t;
			else
				return -1;
		}
		
		public String format() { return format(whence); }
		/**
		 * Negative values, including the -1 "no date" marker, give an empty string.
		 */
		public String format(long whence) {
			if (whence >= 0)
				return df.format(new Date(whence));
			else
				return "";
		}
		
		public long getMillis() { return whence; }

		/**
		 * Uses the default locale's short date and time style, shared by all instances.
		 */
		static DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
	}

	/**
	 * Parse out all the shapes (areas and exclusions) represented in the given boundary string.
	 * @throws BoundaryParseError 
	 */
	private static ArrayList<TfrBoundaryShape> parseShapes (String boundary) throws BoundaryParseError {
		ParseState s = new ParseState(boundary);
		ArrayList<TfrBoundaryShape> shapes = new ArrayList<TfrBoundaryShape>();
		TfrBoundaryShape tbs = null;
		try {
			while (!s.isDone()) {
				// find() scans the remaining text, so characters before the next shape letter are
				// skipped, and m.end() below moves the cursor past them as well.
				Matcher m = shapeTypePattern.matcher(s.text.substring(s.pos));
				if (m.find()) {
					// A new group starts when none exists yet or the letter has an R or B prefix;
					// B makes it exclusive, R inclusive. A bare letter adds to the current group,
					// so "RCN..." then "LN..." go into one shape.
					if (tbs == null || "R".equals(m.group(1)) || "B".equals(m.group(1))) {
						tbs = new TfrBoundaryShape("B".equals(m.group(1)) ? Type.EXCLUSIVE : Type.INCLUSIVE);
						shapes.add(tbs);
					}
				} else break; // no recognizable shape left
				s.pos += m.end(); 
				
				// Group 2 is always one of A, C or L, so one case always runs and each parser
				// moves the cursor past its coordinates.
				switch (m.group(2).charAt(0)) {
				case 'A':
					tbs.shapes.add(parseArc(s));
					break;
				case 'L':
					tbs.shapes.add(parseLine(s));
					break;
				case 'C':
					tbs.shapes.add(parseCircle(s));
					break;
				}
			}
		} catch (IndexOutOfBoundsException iooe) {
			throw new BoundaryParseError(s, "Ran out of characters in boundary");
		}
		// Reached only after the loop broke because no shape letter remained in the unread text.
		if (!s.isDone()) {
			throw new BoundaryParseError(s, "Unknown shape type "+s.text.substring(s.pos));
		}
		return shapes;
	}
	/**
	 * Group 1 takes an optional leading R or B, the lazy middle part skips any further R or B
	 * letters, and group 2 takes the shape letter; "BL" yields B and L, "L" yields null and L.
	 */
	private static Pattern shapeTypePattern = Pattern.compile("(R|B)?(?:R|B)*?(A|C|L)");
	static class ParseState {
		String text;
		int pos=0;
		ParseState (String text) {
			this.text = text;
		}
		boolean isDone() {
			// A null boundary counts as done, so parseShapes returns an empty list.
			return text == null || pos >= text.length() ; 
		}
	}
	private enum Shape {
		CIRCLE, ARC, LINE
	}
	private enum Type {
		INCLUSIVE, EXCLUSIVE
	}
	public static class BoundaryParseError extends Exception {
		static final long serialVersionUID = 1L;
		String boundary;
		String message;
		int pos;
		public BoundaryParseError(ParseState s, String message) {
			boundary = s.text;
			pos = s.pos;
			this.message = message;
		}
		@Override
		public String toString() {
			return message;
		}
	}

	private enum Dir {
		CLOCKWISE, COUNTERCLOCKWISE
	}
	
	/**
	 * lat and lon are where the item starts; the next item in the same shape supplies its end
	 * point, and the last item wraps to the first.
	 */
	abstract static class TfrBoundaryItem {
		protected abstract void addToPath(Path p, ImageViewer i, TfrBoundaryItem next, boolean start);
		float lat, lon;
		Shape shape;
		protected abstract Boundary getBoundingBox (TfrBoundaryItem next);
	}
	
	static class TfrArc extends TfrBoundaryItem {
		float centerLat, centerLon;
		Dir dir;

		protected Boundary getBoundingBox (TfrBoundaryItem next) {
			// Takes the larger of the latitude and longitude offsets from the center to the start
			// point, times the square root of two, as the half-width of a square around the
			// center.
			float latDiff = Math.max(Math.abs(centerLat - lat), Math.abs(centerLon - lon));
			float totalDiff = (float) Math.sqrt(2 * latDiff * latDiff);
			return new Boundary(centerLat + totalDiff, centerLat - totalDiff,
					centerLon + totalDiff, centerLon - totalDiff);
		}

		protected void addToPath (Path p, ImageViewer i, TfrBoundaryItem next, boolean start) {
			PointF orig = i.locToAbsXY(lat, lon);
			PointF center = i.locToAbsXY(centerLat, centerLon);
			PointF last = i.locToAbsXY(next.lat, next.lon);
			
			// Uses the larger of the start and end distances from the center, so the arc still
			// draws when the two differ slightly.
			float radius = (float) Math.max(
					Math.sqrt((orig.x - center.x) * (orig.x - center.x) + (orig.y - center.y) * (orig.y - center.y)),
					Math.sqrt((last.x - center.x) * (last.x - center.x) + (last.y - center.y) * (last.y - center.y))
			);
			
			float scale = 1;
			// Angles in degrees from atan2 on screen coordinates, moved into 0 to 360 to match
			// Path.arcTo.
			float startAngle = (float) (180.0 * Math.atan2(orig.y - center.y, orig.x - center.x) / Math.PI);
			if (startAngle < 0) startAngle += 360;
			float endAngle = (float) (180.0 * Math.atan2(last.y - center.y, last.x - center.x) / Math.PI);
			if (endAngle < 0) endAngle += 360;
			float sweep = 0;
			
			// CLOCKWISE keeps a positive sweep and COUNTERCLOCKWISE a negative one; e.g. start
			// 350, end 10 gives -340, which CLOCKWISE turns into +20.
			switch (dir) {
			case CLOCKWISE:
				sweep = endAngle - startAngle;
				if (sweep < 0) sweep += 360;
				break;
			case COUNTERCLOCKWISE:
			default:
				sweep = endAngle - startAngle;
				if (sweep > 0) sweep -= 360;
				break;
			}
			p.arcTo(new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius), startAngle / scale, sweep / scale);
			p.computeBounds(new RectF(), true);
		}
	}
	
	/**
	 * circle syntax: lat lon 'R' radius
	 */
	static class TfrCircle extends TfrBoundaryItem {
		float latRadius, lonRadius;

		/**
		 * Converts the degree radii into screen pixels at the circle's position and takes the
		 * larger, so a circle never appears smaller than either axis.
		 */
		public float computeRadius(ImageViewer i) {
			PointF center = i.locToNonrotatedXY(lat, lon);
			PointF up = i.locToNonrotatedXY(lat + latRadius, lon);
			PointF over = i.locToNonrotatedXY(lat, lon + lonRadius);
			return Math.max(Math.abs(up.y - center.y), Math.abs(over.x - center.x));
		}
		
		protected Boundary getBoundingBox (TfrBoundaryItem next) {
			return new Boundary(lat + latRadius, lat - latRadius, lon + lonRadius, lon - lonRadius);
		}
		
		protected void addToPath (Path p, ImageViewer i, TfrBoundaryItem next, boolean start) {		
			float radius = computeRadius(i);
			PointF orig = i.locToAbsXY(lat, lon);
			p.addCircle(orig.x, orig.y, radius, Path.Direction.CW);
		}
	}
	
	/**
	 * line syntax: lat lon
	 */
	static class TfrLine extends TfrBoundaryItem {
		protected Boundary getBoundingBox (TfrBoundaryItem next) {
			return new Boundary(lat, lat, lon, lon);
		}
		protected void addToPath (Path p, ImageViewer i, TfrBoundaryItem next, boolean start) {
			// Only the first item of a shape moves the pen; every line then draws to the next
			// item's start, and the last one closes back to the first.
			PointF orig = i.locToAbsXY(lat, lon);
			PointF ll = i.locToAbsXY(next.lat, next.lon);
			if (start)
				p.moveTo(orig.x, orig.y);
			p.lineTo(ll.x, ll.y);
		}
	}
	
	private static class TfrBoundaryShape {
		Type type;
		ArrayList<TfrBoundaryItem> shapes;
		public TfrBoundaryShape(Type type) {
			this.type = type;
			shapes = new ArrayList<TfrBoundaryItem>();
		}
		/**
		 * Wraps to index 0 after the last item; a one-item shape gets itself as next.
		 */
		private TfrBoundaryItem getNextItem(int i) {
			int next = i+1;
			if (next == shapes.size()) next = 0;
			return shapes.get(next);
		}
		public Path createPath(ImageViewer i) {
			Path p = new Path();
			// Even-odd fill is replaced by WINDING in render before the path is drawn.
			p.setFillType(Path.FillType.EVEN_ODD);
			for (int idx=0; idx<shapes.size(); idx++) {
				shapes.get(idx).addToPath(p, i, getNextItem(idx), idx == 0);
			}
			return p;
		}
	}
	
	/**
	 * Evaluates a cosine series in latitude for the length of one degree of longitude and inverts
	 * it after a unit conversion, giving degrees of longitude per nautical mile at that latitude.
	 */
	private static float degPerNmAtLat(double lat) {
		lat = lat * (Math.PI / 180.0);
		double radius = 111412.84 * Math.cos(lat) - 93.5 * Math.cos(3 * lat) + .118 * Math.cos(5 * lat);
		return (float) (1.0 / (radius * 0.000539956803));
	}
	
	private static float parseFloat (ParseState s) throws BoundaryParseError {
		int start = s.pos;
		char c = s.text.charAt(s.pos);
		// Takes digits, dots and minus signs up to the first other character or the end, e.g.
		// "38.5W" stops at W; no matching characters leaves an empty string, which
		// Float.parseFloat rejects.
		while (c == '-' || c == '.' || Character.isDigit(c)) {
			s.pos++;
			if (s.pos == s.text.length()) break;
			c = s.text.charAt(s.pos);
		} 
		return Float.parseFloat(s.text.substring(start, s.pos));
	}
	
	private static float parseLat (ParseState s) throws BoundaryParseError {
		// Reads the hemisphere letter first, e.g. "S12.5" gives -12.5.
		char ns = s.text.charAt(s.pos++);
		int latSign = 0;
		if (ns == 'N') latSign = 1;
		else if (ns == 'S') latSign = -1;
		else throw new BoundaryParseError(s, "Unknown latitude designator " + ns);
		return latSign * parseFloat(s);
	}

	
	private static float parseLon (ParseState s) throws BoundaryParseError {
		char ew = s.text.charAt(s.pos++);
		int lonSign = 0;
		if (ew == 'E') lonSign = 1;
		else if (ew == 'W') lonSign = -1;
		else throw new BoundaryParseError(s, "Unknown longitude designator " + ew);
		
		return lonSign * parseFloat(s);
	}
	
	private static TfrLine parseLine (ParseState s) throws BoundaryParseError {
		TfrLine tl = new TfrLine();
		tl.shape = Shape.LINE;
		tl.lat = parseLat(s);
		tl.lon = parseLon(s);
		return tl;
	}
		
	private static TfrCircle parseCircle (ParseState state) throws BoundaryParseError {
		TfrCircle tc = new TfrCircle();
		tc.shape = Shape.CIRCLE;
		tc.lat = parseLat(state);
		tc.lon = parseLon(state);
		// The radius must follow the longitude immediately after an R.
		if (state.text.charAt(state.pos) != 'R') {
			throw new BoundaryParseError(state, "Character R expected in circle specification");
		}
		state.pos++;
		// radius in nautical miles
		float radius = parseFloat(state);
		// A nautical mile is taken as one minute of latitude, so a radius of 15 gives 0.25
		// degrees; the longitude radius grows with latitude through degPerNmAtLat.
		tc.latRadius = radius / 60;
		tc.lonRadius = degPerNmAtLat(tc.lat) * radius;
		return tc;
		
	}
	
	private static TfrArc parseArc (ParseState state) throws BoundaryParseError {
		TfrArc ta = new TfrArc();
		ta.shape = Shape.ARC;
		// Arc syntax: direction sign, then the center, then the start point.
		char dir = state.text.charAt(state.pos++);
		if (dir == '+')
			ta.dir = Dir.CLOCKWISE;
		else if (dir == '-')
			ta.dir = Dir.COUNTERCLOCKWISE;
		else throw new BoundaryParseError(state, "Invalid arc direction specifier " + dir);
		ta.centerLat = parseLat(state);
		ta.centerLon = parseLon(state);
		ta.lat = parseLat(state);
		ta.lon = parseLon(state);
		return ta;
	}
		
	/**
	 * Grows one box over every item of every shape, inclusive and exclusive alike, so exclusions
	 * can widen it.
	 */
	private Boundary computeBoundingBox (ArrayList<TfrBoundaryShape> shapes) {
		Boundary bb = null;
		Type[] types = Type.values();
		for (Type t : types) {
			for (TfrBoundaryShape s : shapes) {
				if (s.type != t) continue;
				for (int i=0; i<s.shapes.size(); i++) {
					TfrBoundaryItem tbi = s.shapes.get(i);
					TfrBoundaryItem next = s.getNextItem(i);
					if (bb == null) bb = tbi.getBoundingBox(next);
					else {
						Boundary second = tbi.getBoundingBox(next);
						if (second.west < bb.west) bb.west = second.west;
						if (second.east > bb.east) bb.east = second.east;
						if (second.north > bb.north) bb.north = second.north;
						if (second.south < bb.south) bb.south = second.south;
					}
				}
			}
		}
		return bb;
	}
	
	// scanline flood fill helpers
    private static class Range{    
        public Range(int y, int x1, int x2) { this.y = y; this.x1 = x1; this.x2 = x2; }
        public int y, x1, x2;                    
    }
    
    /**
     * Spreads left and right from x through zero-valued pixels in row y, writes the row back, and
     * returns the inclusive span filled.
     */
    private static Range linearFill(Bitmap b, int value, int x, int y) {  
        int width = b.getWidth();
        int pixels[] = new int[width];
        b.getPixels(pixels, 0, width, 0, y, width, 1);
        int x1 = x;
        int x2 = x1+1;
        //fill to the left
        while(x1 >= 0 && pixels[x1] == 0){    
        	pixels[x1] = value;
            x1--;                
        }
        x1++;
        //fill to the right
        while(x2 < width && pixels[x2] == 0){    
        	pixels[x2] = value;
            x2++;                
        }
        x2--;
        b.setPixels(pixels, 0, width, 0, y, width, 1);
        return new Range(y, x1, x2);                
    }
    
	/**
	 * Scanline flood fill from the top-left pixel, which lies in render's padding and so outside
	 * any outline; every zero pixel reachable from there gets value, while the outline and the
	 * area it encloses keep their colors.
	 */
	private static void fillShape(Bitmap b, int value) {
		LinkedList<Range> ranges = new LinkedList<Range>();
		// always fill top left because it isn't part of the shape
		int width = b.getWidth();
		int height = b.getHeight();
		
		int pixels[] = new int[width];
		Range r = linearFill(b, value, 0, 0);
		while (r != null) {
			int ys[] = new int[] { 
					r.y-1, r.y+1 
			};
			for (int y = 0; y<ys.length; y++) {
				if (ys[y] < 0) continue;
				// Skips rows at or below the bitmap's height.
				if (ys[y]+1 > height) continue;
				// Reads the span into the array at offset r.x1 so pixels[x] lines up with bitmap
				// column x.
				b.getPixels(pixels, r.x1, width, r.x1, ys[y], r.x2 - r.x1 + 1, 1);
				int x = r.x1;
				while (x <= r.x2) {
					if (pixels[x] == 0) {
						Range rs = linearFill(b, value, x, ys[y]);
						ranges.add(rs);
						// Jumps to the end of the span just filled; x++ then moves past it.
						x = rs.x2;
					}
					x++;
				}
			}
			r = ranges.poll();
		}
	}
    
	/**
	 * Rewrites each pixel to one of two values, depending on whether it equals match exactly.
	 */
	private static void selectColors (Bitmap b, int match, int matchValue, int elseValue) {
		int height = b.getHeight();
		int width = b.getWidth();
		int[] pixels = new int[width];
		for (int y = 0; y<height; y++) {
			b.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x=0; x<width; x++) {
				if (pixels[x] == match) {
					pixels[x] = matchValue;
				} else {
					pixels[x] = elseValue;
				}
			}
			b.setPixels(pixels, 0, width, 0, y, width, 1);
		}
	}
	
	public void render(ImageViewer imageViewer, double scale) {
		// Circle mode draws directly from geometry, so only the scale is recorded.
		if (drawType == DrawType.CIRCLES) {
			renderScale = scale;
			return;
		}
		synchronized(this) {
			if (bitmap != null) {
				// Same scale means the cached bitmap is still valid; a new scale recycles it and
				// builds another.
				if (scale != renderScale) {
					Bitmap oldBitmap = bitmap;
					bitmap = null;
					oldBitmap.recycle();
				} else return;
			}
		}
		drawType = DrawType.BITMAP;
		int bitmapSize = 512;
		ArrayList<Path> fill = new ArrayList<Path>(shapes.size());
		ArrayList<Path> exclude = new ArrayList<Path>(shapes.size());
		RectF allShapes = new RectF(); // compute the latbounds of all the shapes
		RectF shapeBounds = new RectF();
				
		for (TfrBoundaryShape tbs : shapes) {
			// inclusive areas are filled, exclusive areas are cut out
			Path p = tbs.createPath(imageViewer);
			p.computeBounds(shapeBounds, true);
			allShapes.union(shapeBounds);
			if (tbs.type == Type.INCLUSIVE) {
				fill.add(p);
			} else {
				exclude.add(p);
			}
		}
		bitmapScale = 1;
		// Shrinks the bitmap only when either side reaches 512 pixels, e.g. 1024 by 300 gives 512
		// / 1025, about 0.4995.
		if (allShapes.bottom - allShapes.top >= bitmapSize || allShapes.right - allShapes.left >= bitmapSize ) {
			if (allShapes.bottom - allShapes.top > allShapes.right - allShapes.left) {
				bitmapScale = (float) ((double) bitmapSize / (allShapes.bottom - allShapes.top + 1));
			} else {
				bitmapScale = (float) ((double) bitmapSize / (allShapes.right - allShapes.left + 1));
			}
		}
		// bitmap padding, in pixels
		int bitmapPadPixels = 20;
		// The 20-pixel padding is in bitmap pixels, so it is divided by bitmapScale before the
		// corners are turned into geographic bounds.
		GeoPoint northWest = imageViewer.absXYToLoc(allShapes.left - (bitmapPadPixels / bitmapScale), allShapes.top - (bitmapPadPixels / bitmapScale));
		GeoPoint southEast = imageViewer.absXYToLoc(allShapes.right + (bitmapPadPixels / bitmapScale), allShapes.bottom + (bitmapPadPixels / bitmapScale));
		
		allShapes.left *= bitmapScale;
		allShapes.right *= bitmapScale;
		allShapes.top *= bitmapScale;
		allShapes.bottom *= bitmapScale;
		Bitmap b;
		try {
			// Out of memory switches to BOUNDS, so draw and contains use the bounding rectangle
			// from then on.
			b = Bitmap.createBitmap((int)(allShapes.right - allShapes.left) + (bitmapPadPixels * 2), 
					(int)(allShapes.bottom - allShapes.top) + (bitmapPadPixels * 2), Bitmap.Config.ARGB_4444);
		} catch (OutOfMemoryError ome) {
			drawType = DrawType.BOUNDS;
			return;
		}
		Canvas c = new Canvas(b);
		// Shifts the scaled shapes so their top-left lands inside the padding, leaving the
		// top-left pixel empty for fillShape.
		PointF p = new PointF(-allShapes.left + 1 + bitmapPadPixels, -allShapes.top + 1 + bitmapPadPixels);
		Matrix matrix = new Matrix();
		matrix.preScale(bitmapScale, bitmapScale);
		matrix.postTranslate(p.x, p.y);
		// For each inclusive path, the outline goes on its own mask and the outside is flooded in
		// excludePaint's color. The mask then maps outside to 0 and everything else to an opaque
		// form of tfrPaint's color, which makes the area solid. This relies on the two colors differing.
		for (Path p2 : fill) {
			Bitmap maskBitmap;
			try {
				maskBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError ome) {
				drawType = DrawType.BOUNDS;
				return;
			}
			Canvas maskCanvas = new Canvas(maskBitmap);
			p2.setFillType(FillType.WINDING);
			p2.transform(matrix);
			maskCanvas.drawPath(p2, tfrPaint);
			fillShape(maskBitmap, excludePaint.getColor());
			selectColors(maskBitmap, excludePaint.getColor(), 0, tfrPaint.getColor() | 0xff000000);
			c.drawBitmap(maskBitmap, 0, 0, bitmapPaint);					
		}
		// Exclusions are painted over the fills. The final pass keeps only pixels exactly equal to
		// the opaque form of tfrPaint's color, sets them to tfrPaint's color and clears the rest.
		for (Path p2 : exclude) {
			p2.setFillType(FillType.WINDING);
			p2.transform(matrix);
			c.drawPath(p2, excludePaint);
		}
		// After this pass, contains treats any non-zero pixel as inside.
		selectColors(b, tfrPaint.getColor() | 0xff000000, tfrPaint.getColor(), 0);
		// Publishes the bitmap and the values used to place it together under the lock that draw
		// and contains hold.
		synchronized(this) {
			bitmap = b;
			renderScale = scale;
			bitmapScale = bitmapScale;
			bitmapBounds = new Boundary(northWest.lat, southEast.lat, southEast.lon, northWest.lon);
		}
	}
	
	public synchronized void draw(ImageViewer i, Canvas c) {
		if (drawType == DrawType.CIRCLES) {
			for (TfrBoundaryShape tbs : shapes) {
				for (TfrBoundaryItem tbi : tbs.shapes) {
					// The constructor picks CIRCLES only when every item is a circle, so each item
					// here is a TfrCircle.
					float radius = ((TfrCircle)tbi).computeRadius(i);
					PointF center = i.locToXY(tbi.lat, tbi.lon);
					c.drawCircle(center.x, center.y, radius, filledCirclePaint);
				}
			}
		} else if (drawType == DrawType.BOUNDS) {
			// Uses the same paint as the circles, so the rectangle looks like a fill.
			PointF ll = i.locToXY(boundingBox.north, boundingBox.west);
			PointF ur = i.locToXY(boundingBox.south, boundingBox.east);
			c.drawRect(new RectF(ll.x, ll.y, ur.x, ur.y), filledCirclePaint);
		} else if (bitmap != null && bitmapBounds != null) {
			PointF topLeft = i.locToNonrotatedXY(bitmapBounds.north, bitmapBounds.west);
			PointF bottomRight = i.locToNonrotatedXY(bitmapBounds.south, bitmapBounds.east);
			Rotation rotation = i.getMapRotation();
			Matrix m = new Matrix();
			// Scales the bitmap to its span in unrotated screen pixels, rotates it by the map
			// rotation, then moves it to the rotated screen position of its north-west corner.
			m.preScale((bottomRight.x - topLeft.x) / bitmap.getWidth(),
					(bottomRight.y - topLeft.y) / bitmap.getHeight());
			m.postRotate(rotation.degrees);
			PointF p = i.locToXY(bitmapBounds.north, bitmapBounds.west);
			m.postTranslate(p.x, p.y);
			c.drawBitmap(bitmap, m, bitmapPaint);
		}
	}

	
	public synchronized boolean contains(double lat, double lon, ImageViewer imageViewer) {
		// Quick reject against the bounding box before any finer test.
		if (!boundingBox.containsPoint(lat, lon)) return false;
		if (drawType == DrawType.CIRCLES) {
			for (TfrBoundaryShape tbs : shapes) {
				for (TfrBoundaryItem tbi : tbs.shapes) {
					TfrCircle tc = (TfrCircle) tbi;
					double dlat = lat - tbi.lat;
					double dlon = lon - tbi.lon;
					// Compares distance in degrees with the larger of the two radii, so the test
					// area is a circle in degree space, not the exact shape drawn.
					if (Math.sqrt(dlat * dlat + dlon * dlon) <= Math.max(tc.latRadius, tc.lonRadius)) {
						return true;
					}
				}
			}
			return false;
		} else if (drawType == DrawType.BOUNDS) {
			return boundingBox.containsPoint(lat, lon);
		} else {
			if (bitmap == null) return false;
			PointF p = imageViewer.locToNonrotatedXY(lat, lon);
			PointF topLeft = imageViewer.locToNonrotatedXY(bitmapBounds.north, bitmapBounds.west);
			int x = (int) (p.x - topLeft.x);
			int y = (int) (p.y - topLeft.y);
			boolean returnValue = false;
			try {
				// Scales the unrotated screen offset from the bitmap's corner by bitmapScale to
				// get a bitmap pixel; coordinates outside the bitmap make getPixel throw, which
				// counts as not contained.
				returnValue = bitmap.getPixel((int)(x * bitmapScale), (int)(y * bitmapScale)) != 0;
			} catch (IllegalArgumentException iae) {
				// point lies outside the bitmap
			}
			return returnValue;
		}
	}

	public boolean isSfra() {
		return dcsfra;
	}

}
