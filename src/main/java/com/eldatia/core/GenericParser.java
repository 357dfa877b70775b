/*
 * Decodes single tokens of aviation weather reports into typed values, each carrying a label plus
 * a short and a long readable text, and gathers them for display. initializeMaps loads the static
 * condition and dictionary maps from asset files and builds the regular expressions that
 * parseConditions, parseLightning and WxCondition rely on, so it has to run before those are used.
 * A subclass drives the parseX methods token by token: each returns true when it claims a token
 * and stores the result in one field, and most claim only the first matching token. SimpleValue
 * subclasses parse in their constructor and cache both texts, while ComplexValue groups several of
 * them. Child parsers in parsers are asked first for temperature and dewpoint, and their decoded
 * and unparsed entries are appended after this parser's own.
 */
package com.eldatia.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.eldatia.core.weather.Winds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply recordDecoded, may set validPeriod and stalePeriod, and decide the order in
 * which tokens are offered to the protected parse methods; a token that fits several patterns goes
 * to whichever method is tried first.
 */
public abstract class GenericParser {

	/**
	 * Flight rule categories ordered from best to worst; calcFlightRules picks one, and
	 * getFlightRules returns RULES_UNKNOWN when none was computed.
	 */
	public static final int	RULES_VFR	= 0;
	public static final int	RULES_MVFR	= 1;
	public static final int	RULES_IFR	= 2;
	public static final int	RULES_LIFR	= 3;
	public static final int	RULES_UNKNOWN	= 4;
	/**
	 * Sky cover codes with the same numbers WxLayer stores as density: CLR/SKC 0 up to OVC 4, and
	 * -1 when no cover was parsed.
	 */
	public static final int	SKY_UNKNOWN	= -1;
	public static final int	SKY_CLR		= 0;
	public static final int	SKY_FEW		= 1;
	public static final int	SKY_SCT		= 2;
	public static final int	SKY_BKN		= 3;
	public static final int	SKY_OVC		= 4;
	
	protected static final String VAL_NOT_AVAILABLE = "n/a";
	
	/**
	 * Report type and modifier words that parseAirport skips when looking for the station;
	 * isIgnoredField matches them exactly and case-sensitively.
	 */
	private static String[] ignoredFields = new String[] { "AUTO", "COR", "METAR", "SPECI", "SA", "TAF", "AMD" };
	
	/**
	 * Static, so shared by every parser instance; keys are upper-cased condition codes from
	 * wx_conditions.txt, and setupConditionPattern turns the key set into one alternation.
	 */
	protected static HashMap<String, WeatherCondition> conditionMap = new HashMap<String, WeatherCondition>();
	/**
	 * Upper-cased keys from wx_dictionary.txt: entries with a label become attributes through
	 * parseAttribute, keys shaped LTG-XX feed the lightning pattern, and any key can be described
	 * by translateUnparsed.
	 */
	private static HashMap<String, Attribute> dictionaryMap = new HashMap<String, Attribute>();
	/**
	 * Built by initializeMaps and null until then.
	 */
	private static Pattern conditionPattern;
	private static Pattern lightningPattern;
	
	protected WxIssuance issuance = null;
	protected WxWind wind = null;
	protected WxWindShear windShear = null;
	protected WxDateTime windShift = null;
	protected WxVisibilities visibilityHorizontal = null;
	protected WxVisibility visibilityVertical = null;
	protected WxRunwayVisualRange visualRangeBase = null;
	protected WxRunwayVisualRange visualRangeMinMax = null;
	protected WxClouds clouds = null;
	protected WxTemperatures temperatures = null;
	protected WxString humidity = null;
	protected WxString lightning = null;
	protected WxSeaLevelPressure seaLevelPressure = null;
	protected WxAttributes attributes = null;
	protected WxRules rules = null;
	protected WxConditions conditions = null;
	protected WxCeiling ceiling = null;
	protected WxString station = null;
	/**
	 * Label/value pairs recorded for this parser only; getDecodedValues merges in the children's.
	 */
	private Collection<DecodedValue> decoded = new ArrayList<DecodedValue>();
	/**
	 * Readable text of tokens no parse method claimed, filled by addUnparsed.
	 */
	private Collection<String> unparsed = new ArrayList<String>();
	/**
	 * Nested parsers whose values are consulted and whose decoded and unparsed lists are appended
	 * after this one's.
	 */
	protected Collection<GenericParser> parsers = new ArrayList<GenericParser>();
	public String raw = null;
	protected boolean main = false;
	/**
	 * Minutes after issuance that the report counts as valid; when above 0, the WxIssuance
	 * constructor adds from and till times, so it has to be set before parseIssuance runs.
	 */
	protected int validPeriod = 0;
	/**
	 * Minutes after issuance at which isStale turns true; 0 turns the check off.
	 */
	protected int stalePeriod = 0;
	/**
	 * The WxTemperatures that last received a temperature/dewpoint pair; getTemperature and
	 * getDewpoint read its first two values.
	 */
	private WxTemperatures cachedTempDewpoint = null;
	
	/**
	 * Returns the first space-separated token that is not an ignored report word, e.g. "METAR COR
	 * ABCD 121851Z" gives "ABCD"; null for null input or when every token is ignored. An empty
	 * string yields one empty token, which is returned instead of null.
	 */
	public static String parseAirport(String raw) {
		
		if(raw != null) {
			String[] tokens = raw.split(" ");
			
			for(int i = 0; i < tokens.length; i++) {
				if(!isIgnoredField(tokens[i]))
					return tokens[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Linear scan that stops at the first exact match; a null field never matches because
	 * equals(null) is false.
	 */
	protected static boolean isIgnoredField(String field) {
		
		int i = 0;
		boolean result = false;
		
		while(i < ignoredFields.length && !result) {
			result = result || ignoredFields[i].equals(field);
			i++;
		}
		
		return result;
	}
	
	/**
	 * Loads wx_conditions.txt lines of the form code|description|feature into conditionMap; a line
	 * with fewer than two columns is rejected, and parseFile logs it when it is not blank.
	 */
	private static void setupConditionMap(Context appcontext) {
		
		parseFile(appcontext, new ItemParser() {
			
			@Override
			public boolean parseItem(String[] vals) {
				
				boolean parsed = vals != null && vals.length >= 2;
				
				if(parsed) {
					int val = 0;
					
					try {
						// The feature column is optional; a missing or non-numeric one gives 0,
						// and WeatherCondition later turns anything outside 1..9 into 0.
						val = vals.length >= 3 ? Integer.parseInt(vals[2]) : 0;
					}
					catch(Exception e) {
						// a malformed feature code falls back to 0
					}
					
					conditionMap.put(vals[0].toUpperCase(), new WeatherCondition(vals[1], val));
				}
				
				return parsed;
			}
			
			@Override
			public String getFileName() {
				return "wx_conditions.txt";
			}
		});
	}
	
	/**
	 * Loads wx_dictionary.txt lines of the form key|label|description|flag; at least three columns
	 * are needed, an empty label is stored as null, and a fourth column equal to "1" keeps the
	 * description's case.
	 */
	private static void setupDictionaryMap(Context appcontext) {
		
		parseFile(appcontext, new ItemParser() {
			
			@Override
			public boolean parseItem(String[] vals) {
				
				boolean parsed = vals != null && vals.length >= 3;
				
				if(parsed) {
					dictionaryMap.put(vals[0].toUpperCase(), new Attribute(vals[1].isEmpty() ? null : vals[1], vals[2], vals.length >= 4 && vals[3].equals("1") ? true : false));
				}
				
				return parsed;
			}
			
			@Override
			public String getFileName() {
				return "wx_dictionary.txt";
			}
		});
	}
	
	/**
	 * Reads an asset line by line, strips # comments, splits on | and trims each column before
	 * handing them to the item parser. A blank line reaches parseItem as one empty column. Any
	 * exception ends reading early and is printed, leaving the map with whatever was loaded so
	 * far; the reader is closed in finally either way.
	 */
	private static void parseFile(Context appcontext, ItemParser itemParser) {
		
		BufferedReader br = null;
		
		try {
			String fname = itemParser.getFileName();
			br = new BufferedReader(new InputStreamReader(appcontext.getAssets().open(fname)));
			String line;
			int comPos;
			
			while((line = br.readLine()) != null) {
				
				// everything after '#' is a comment
				comPos = line.indexOf('#');
				
				if(comPos >= 0)
					line = line.substring(0, comPos);
				
				line = line.trim();
				
				String val = line;
				// split takes a regex, so the bar is escaped; after the trimming below, "RA | rain
				// | 3" becomes ["RA", "rain", "3"].
				String[] vals = val.split("\\|");
				
				for(int i = 0; i < vals.length; i++)
					vals[i] = vals[i].trim();
				
				// Only non-empty lines the parser rejects are logged, so blank and comment-only
				// lines pass silently.
				if(!itemParser.parseItem(vals) && !val.isEmpty()) {
					Log.w("EldaTia WX Parsing", fname + " ignoring line: " + val);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				if(br != null)
					br.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins every condition key into (K1|K2|...) in the map's iteration order, so WxCondition can
	 * find each code inside a token.
	 */
	private static void setupConditionPattern() {
		
		StringBuilder patternStr = new StringBuilder("(");
		
		for(String key : conditionMap.keySet()) {
			patternStr.append(key);
			patternStr.append("|");
		}
		
		// Drops the trailing bar left by the loop.
		patternStr.deleteCharAt(patternStr.length() - 1);
		patternStr.append(")");
		conditionPattern = Pattern.compile(patternStr.toString());
	}
	
	/**
	 * Collects the two-letter suffixes of dictionary keys shaped exactly like LTG-XX into one
	 * alternation, so it needs setupDictionaryMap to have run first.
	 */
	private static void setupLightningPattern() {
		
		StringBuilder patternStr = new StringBuilder("(");
		// \D{2} excludes digits and wholeInput forces a whole-key match, so keys such as LTG-XXX
		// or LTG-12 are left out.
		Pattern tempPattern = Pattern.compile(wholeInput("LTG-(\\D{2})"));
		Matcher tempMatcher;
		
		for(String key : dictionaryMap.keySet()) {
			tempMatcher = tempPattern.matcher(key);
			
			if(tempMatcher.find()) {
				patternStr.append(tempMatcher.group(1));
				patternStr.append("|");
			}
		}
		
		patternStr.deleteCharAt(patternStr.length() - 1);
		patternStr.append(")");
		lightningPattern = Pattern.compile(patternStr.toString());
	}
	
	/**
	 * Order matters: each pattern is built from the map loaded just before it. The maps are static
	 * and put() overwrites by key, so a second call reloads entries without removing old ones.
	 */
	public static void initializeMaps(Context context) {
		
		setupConditionMap(context);
		setupConditionPattern();
		setupDictionaryMap(context);
		setupLightningPattern();
	}
	
	private GenericParser() {
		
	}
	
	/**
	 * raw keeps the report text as given; main is stored for subclasses.
	 */
	protected GenericParser(String raw, boolean main) {
		
		this.raw = raw;
		this.main = main;
	}
	
	/**
	 * True when the input matches any fragment as a whole, trying them in order and stopping at
	 * the first hit; the input has to be non-null.
	 */
	protected static boolean matches(String input, String[] fragments) {
		
		boolean result = false;
		int i = 0;
		
		while(!result && i < fragments.length) {
			result = result || input.matches(wholeInput(fragments[i]));
			i++;
		}
		
		return result;
	}
	
	/**
	 * Anchors a fragment so find() on a matcher acts as a full match, as every Pattern.compile in
	 * this class expects.
	 */
	protected static String wholeInput(String fragment) {
		
		return "^" + fragment + "$";
	}

	/**
	 * Takes whatever token it receives first without checking its form and refuses later ones, so
	 * the caller chooses the station by offering that token first.
	 */
	protected boolean parseStation(String item) {
		
		boolean parsed = station == null;
		
		if(parsed)
			station = new WxString("station", item);
		
		return parsed;
	}
	
	/**
	 * Accepts a DDHHMMZ token only once; calSubType is the Calendar field WxDateTime steps by
	 * while moving the time back to the nearest one not after now.
	 */
	protected boolean parseIssuance(String item, int calSubType) {
		
		boolean parsed = issuance == null && matches(item, new String[] { "\\d{6}Z" });
		
		if(parsed)
			issuance = new WxIssuance(WxIssuance.LABEL_ISSUED, item, calSubType);
		
		return parsed;
	}
	
	/**
	 * Without an issuance the report counts as stale and, below, as not valid.
	 */
	public boolean isStale() {
		
		return issuance == null || issuance.isStale();
	}
	
	public boolean isValid() {
		
		return issuance != null && issuance.isValid();
	}
	
	/**
	 * Minutes since issuance, or -1 when there is none.
	 */
	public int getAge() {
		
		return issuance == null ? -1 : issuance.getAge();
	}
	
	/**
	 * Converts the age to hours with one decimal and makes it negative: 90 minutes gives 90/6 =
	 * 15, then -15/10 = -1.5. The min with 0 keeps an issuance in the future from giving a
	 * positive value.
	 */
	public float getRelativeAge() {
		
		return Math.min(-Math.round(getAge() / 6f) / 10f, 0);
	}
	
	private static final TimeZone utc = TimeZone.getTimeZone("UTC");
	
	/**
	 * Whole minutes from the given time to now, truncated toward zero: a time 90 seconds ago gives
	 * 1, one 30 seconds ahead gives 0, and null gives -1.
	 */
	public static int getAge(Calendar calendar) {
		
		Calendar now = Calendar.getInstance(utc);
		
		return calendar == null ? -1 : (int)((now.getTimeInMillis() - calendar.getTimeInMillis()) / 60000L);
	}
	
	public Calendar getIssuance() {
		
		return issuance != null ? issuance.getIssuance() : null;
	}
	
	/**
	 * Holds the issuance time at index 0 and, when known, a valid-from and valid-till pair after
	 * it; isValid reads the last two entries.
	 */
	public class WxIssuance extends ComplexValue<WxDateTime> {

		public static final String LABEL_ISSUED = "issued";
		public static final String LABEL_VALID_PREFIX = "valid";
		private static final String LABEL_FROM_SUFFIX = " from";
		private static final String LABEL_TILL_SUFFIX = " till";

		/**
		 * The issuance is read relative to the current UTC time and moved into the past. With
		 * validPeriod 360 and an issuance at 12:00Z, the entries become issued 12:00, from 12:00
		 * and till 18:00.
		 */
		public WxIssuance(String label, String text, int calSubType) {

			addValue(new WxDateTime(label, text, getAdjBundle(null, WxDateTime.ADJUST_PAST, calSubType)));
			
			if(validPeriod > 0) {
				Calendar start = (Calendar)getValues().get(0).getValue().clone();
				addValue(new WxDateTime(LABEL_VALID_PREFIX+LABEL_FROM_SUFFIX, start));
				Calendar end = (Calendar)start.clone();
				end.add(Calendar.MINUTE, validPeriod);
				addValue(new WxDateTime(LABEL_VALID_PREFIX+LABEL_TILL_SUFFIX, end));
			}
		}

		/**
		 * Wraps a known time under a null label, which recordDecoded(String, String) ignores; with
		 * a single entry isValid is false.
		 */
		public WxIssuance(Calendar calendar) {
		
			addValue(new WxDateTime(null, (Calendar)calendar.clone()));
		}
		
		@Override
		public String getDescription(boolean longFormat) {
			
			return getValues().size() > 0 ? getValues().get(0).getDescription(longFormat) : null;
		}
		
		/**
		 * Replaces the valid period with a DDHH/DDHH pair. The till time is placed at or after
		 * issuance first, then the from time at or before that till time and inserted ahead of it.
		 * With issuance on day 30 at 17:30 in a 30-day month, "0112/0212" gives till on the 2nd of
		 * the next month at 12:00 and from on the 1st at 12:00.
		 */
		public void add(String label, String item) {

			String[] vals = item.split("/");

			// Keeps only the issuance so repeated calls do not pile up periods.
			while(getValues().size() > 1)
				removeValue(1);

			Bundle bundle = new Bundle();
			bundle.putSerializable("calendar", getValues().get(0).getValue());
			bundle.putInt("adjust", WxDateTime.ADJUST_FUTURE);
			addValue(new WxDateTime(label+LABEL_TILL_SUFFIX, vals[1], bundle));
			// The same Bundle is reused; overwriting its calendar with the new till time makes
			// that the reference for the from time.
			bundle.putSerializable("calendar", getValues().get(1).getValue());
			bundle.putInt("adjust", WxDateTime.ADJUST_PAST);
			addValue(1, new WxDateTime(label+LABEL_FROM_SUFFIX, vals[0], bundle));
		}
		
		/**
		 * True while the from time is now or past (age >= 0) and the till time is still ahead (age
		 * < 0).
		 */
		public boolean isValid() {
			
			boolean result = getValues().size() > 1;
			
			if(result) {
				int ageFrom = getValues().get(getValues().size() - 2).getAge();
				int ageTill = getValues().get(getValues().size() - 1).getAge();
				result = ageFrom >= 0 && ageTill < 0;
			}
			
			return result;
		}
		
		/**
		 * Stale once at least stalePeriod minutes have passed since issuance.
		 */
		public boolean isStale() {

			return stalePeriod > 0 && getAge() >= stalePeriod;
		}
		
		public int getAge() {
			
			return getValues().get(0).getAge();
		}
		
		public Calendar getIssuance() {
			
			return getValues().get(0).getValue();
		}
	}
	
	/**
	 * One temperature plus an optional time, read either as METAR whole degrees with M for minus
	 * or in the four-digit remarks form.
	 */
	private class WxTemperature extends SimpleValue<TemperatureBundle> {
		
		/**
		 * Decimals to print: 0 for whole degrees, 1 for the remarks form. It has no initializer,
		 * so the value parse sets while the superclass constructor runs is kept.
		 */
		private int decimal;
		
		public WxTemperature(String label, String item) {
			
			super(label, item);
		}

		public WxTemperature(String label, String item, Bundle options) {
			
			super(label, item, options);
		}
		
		@Override
		protected String toString(boolean longFormat) {
			
			String temp = "n/a";
			
			if(value != null) {
				temp = String.format("%s\u00A0\u00B0C", getFormattedTemperatureValue());
				
				if(longFormat) {
					// Celsius times 18 plus 320 gives tenths of a degree Fahrenheit: 12.2 becomes
					// 539.6, rounded to 540, shown as 54.0 °F.
					temp += String.format(" (%.1f\u00A0\u00B0F)", Math.round(value.temperature * 90 / 5 + 320) / 10f);
					
					if(value.time != null) {
						temp += "\n" + value.time.getDescription(longFormat);
					}
				}
			}
			
			return temp;
		}
		
		@Override
		protected TemperatureBundle parse(String item, Bundle options) {
			
			TemperatureBundle temp = null;
			
			if(item != null) {
				temp = new TemperatureBundle();
				
				String[] vals = item.split("/");
				
				// remarks format: sign digit (1 = negative) followed by tenths of a degree
				if(vals[0].length() == 4) {
					// "0122" becomes "012.2" and stays positive (12.2), while "1056" becomes
					// "105.6" and then "-05.6", giving -5.6.
					decimal = 1;
					vals[0] = vals[0].replaceAll("(\\d)$", ".$1");
					vals[0] = vals[0].replaceAll("^1", "-");
				}
				else
					vals[0] = vals[0].replaceAll("^M", "-");
				
				// A METAR "M05" has become "-05" here and parses to -5.0; a missing dewpoint never
				// reaches this point and leaves the value null.
				temp.temperature = Float.parseFloat(vals[0]);
				
				if(vals.length == 2)
					temp.time = new WxDateTime(null, vals[1], options);
			}
			
			return temp;
		}
		
		public String getFormattedTemperatureValue() {
			
			// The format is built from decimal first, so -5.6 with one decimal prints "-5.6" and
			// 12 with none prints "12".
			return value != null ? String.format(String.format("%%.%df", decimal), value.temperature) : null;
		}
	}

	private class TemperatureBundle {

		float temperature = 0;
		WxDateTime time = null;
	}
	
	/**
	 * Collects every temperature token of one report into a single list that getDescription joins.
	 */
	public class WxTemperatures extends ComplexValue<WxTemperature> {

		/**
		 * Only PATTERN_T_MAXMIN_TIME has four groups, and add relies on that to tell TAF max/min
		 * tokens from the others.
		 */
		public static final String PATTERN_TD_METAR = "(DUMMY)?(M?\\d{2})/(M?\\d{2})?";
		public static final String PATTERN_TD_REMARKS = "(T)(\\d{4})(\\d{4})";
		public static final String PATTERN_T_MAXMIN = "(4)(\\d{4})(\\d{4})";
		public static final String PATTERN_T_MAX = "(1)(\\d{4})";
		public static final String PATTERN_T_MIN = "(2)(\\d{4})";
		public static final String PATTERN_T_MAXMIN_TIME = "T(X|N)?(\\d{2})/(\\d{4})(Z)";
		
		public WxTemperatures(String item, Calendar issuance) {
			
			add(item, issuance);
		}

		/**
		 * Tries the patterns in array order, acts on the first one that matches and stops; a token
		 * matching none adds nothing.
		 */
		public void add(String item, Calendar issuance) {
			
			Matcher matcherTDMetar = Pattern.compile(wholeInput(PATTERN_TD_METAR)).matcher(item);
			Matcher matcherTDRemarks = Pattern.compile(wholeInput(PATTERN_TD_REMARKS)).matcher(item);
			Matcher matcherTMaxMin = Pattern.compile(wholeInput(PATTERN_T_MAXMIN)).matcher(item);
			Matcher matcherTMax = Pattern.compile(wholeInput(PATTERN_T_MAX)).matcher(item);
			Matcher matcherTMin = Pattern.compile(wholeInput(PATTERN_T_MIN)).matcher(item);
			Matcher matcherTMaxMinTime = Pattern.compile(wholeInput(PATTERN_T_MAXMIN_TIME)).matcher(item);
			Matcher[] matchers = { matcherTDMetar, matcherTDRemarks, matcherTMaxMin, matcherTMax, matcherTMin, matcherTMaxMinTime };
			
			for(int i = 0; i < matchers.length; i++) {
				
				if(matchers[i].find()) {
					
					// "TX21/1520Z" gives a temp max of 21 at day 15, 20:00, placed at or after the
					// issuance calendar passed in.
					if(matchers[i].groupCount() == 4 && matchers[i].group(4).equals("Z")) {
						// forecast max/min; without an X/N marker the first one is the max
						String type = (matchers[i].group(1) == null && getValues().size() == 0) || (matchers[i].group(1) != null && matchers[i].group(1).equals("X")) ? "max" : "min";
						Bundle bundle = new Bundle();
						bundle.putSerializable("calendar", issuance);
						bundle.putInt("adjust", WxDateTime.ADJUST_FUTURE);
						addValue(new WxTemperature("temp "+type, matchers[i].group(2) + "/" + matchers[i].group(3), bundle));
					}
					else if(matchers[i].group(1) == null || matchers[i].group(1).equals("T")) {
						WxTemperature temperature = new WxTemperature("temperature", matchers[i].group(2));
						WxTemperature dewpoint = new WxTemperature("dewpoint", matchers[i].group(3));
						addValue(temperature);
						addValue(dewpoint);
						// getTemperature and getDewpoint read indexes 0 and 1 of this list, so
						// when a remarks pair follows the METAR pair those indexes still hold the
						// first pair.
						cachedTempDewpoint = this;
					}
					else {
						// The 6-hour and 24-hour max/min groups use the four-digit form, e.g.
						// "10156" gives a 6-hour max of 15.6.
						if(matchers[i].group(1).equals("1")) {
							addValue(new WxTemperature("temp max 6h", matchers[i].group(2)));
						}
						else if(matchers[i].group(1).equals("2")) {
							addValue(new WxTemperature("temp min 6h", matchers[i].group(2)));
						}
						else if(matchers[i].group(1).equals("4")) {
							addValue(new WxTemperature("temp max 24h", matchers[i].group(2)));
							addValue(new WxTemperature("temp min 24h", matchers[i].group(3)));
						}
					}
					break;
				}
			}
		}
		
		@Override
		public String getDescription(boolean longFormat) {

			String temp;
			
			// The short form lists only the numbers, joined with / and a single unit at the end,
			// e.g. "12/8 °C", skipping values that did not parse.
			if(!longFormat) {
				StringBuilder buffer = new StringBuilder();
				
				for(WxTemperature temperature : getValues()) {
					if(temperature.getFormattedTemperatureValue() == null)
						continue;
					
					if(buffer.length() > 0)
						buffer.append("/");
					
					buffer.append(temperature.getFormattedTemperatureValue());
				}
				
				buffer.append("\u00A0\u00B0C");
				temp = buffer.toString();
			}
			else
				temp = super.getDescription(longFormat, " / ");
			
			return temp;
		}
	}
	
	/**
	 * Child parsers come first and the first non-null answer wins; only then is this parser's own
	 * pair used. Returns null when none has a temperature.
	 */
	public Float getTemperature() {
		
		Float temp = null;
		
		for(GenericParser parser : parsers) {
			temp = parser.getTemperature();
			
			if(temp != null)
				break;
		}
		
		if(temp == null) {
			// Index 0 is the temperature of the first pair added to the cached list.
			TemperatureBundle bundle = cachedTempDewpoint != null ? cachedTempDewpoint.getValues().get(0).getValue() : null;
			temp = bundle != null ? bundle.temperature : null;
		}
		
		return temp;
	}
	
	/**
	 * Same search order as getTemperature but reads index 1 of the cached list, so a METAR pair
	 * without a dewpoint gives null.
	 */
	public Float getDewpoint() {
		
		Float temp = null;
		
		for(GenericParser parser : parsers) {
			temp = parser.getDewpoint();
			
			if(temp != null)
				break;
		}
		
		if(temp == null) {
			TemperatureBundle bundle = cachedTempDewpoint != null ? cachedTempDewpoint.getValues().get(1).getValue() : null;
			temp = bundle != null ? bundle.temperature : null;
		}
		
		return temp;
	}
	
	public String getTempDewpointText() {
		
		return cachedTempDewpoint != null ? cachedTempDewpoint.getDescription(false) : null;
	}
	
	protected boolean parseTemperature(String item, Calendar calendar) {
		
		// Every matching token adds to the same temperatures, as in "12/08" followed by
		// "T01220083" in the remarks, or the TAF's "TX21/1520Z TN12/1606Z".
		boolean parsed = matches(item, new String[] { WxTemperatures.PATTERN_TD_METAR, WxTemperatures.PATTERN_TD_REMARKS, WxTemperatures.PATTERN_T_MAXMIN, WxTemperatures.PATTERN_T_MAX, WxTemperatures.PATTERN_T_MIN, WxTemperatures.PATTERN_T_MAXMIN_TIME });
		
		if(parsed) {
			if(temperatures == null)
				temperatures = new WxTemperatures(item, calendar);
			else
				temperatures.add(item, calendar);
		}
		
		return parsed;
	}
	
	/**
	 * Looks up the whole token in the dictionary; entries without a label are not taken as
	 * attributes, though translateUnparsed can still describe them.
	 */
	protected boolean parseAttribute(String item) {

		Attribute attr = dictionaryMap.get(item);
		boolean parsed = attr != null && attr.label != null;
		
		if(parsed)
			addAttribute(attr.label, attr.description, false);

		return parsed;
	}
	
	/**
	 * Creates the list on first use; front inserts at the start instead of appending.
	 */
	protected void addAttribute(String label, String value, boolean front) {
	
		if(attributes == null)
			attributes = new WxAttributes(label, value);
		else
			attributes.add(label, value, front);
	}
	
	/**
	 * -1 marks values the token did not give; vdir1 and vdir2 are filled later by addVariableDir.
	 */
	private class WindBundle {

		int dir = -1;
		int speed = -1;
		int gust = -1;
		int vdir1 = -1;
		int vdir2 = -1;
		String units;
		WxDateTime time = null;
	}
	
	/**
	 * Parses a main wind group such as 27015G25KT or, with options, a peak wind remark; a variable
	 * direction is added afterwards.
	 */
	public class WxWind extends SimpleValue<WindBundle> {

		public static final String PATTERN_WIND_MAIN = "(VRB|\\d{3})(\\d{2})(G\\d{2})?(KT)";
		public static final String PATTERN_WIND_VAR = "(\\d{3})V(\\d{3})";
		public static final String PATTERN_WIND_PEAK = "PK +WND +(\\d{3})(\\d{2})/(\\d{4})";
		
		public WxWind(String label, String item) {
			
			super(label, item);
		}

		public WxWind(String label, String item, Bundle options) {
			
			super(label, item, options);
		}

		@Override
		protected WindBundle parse(String item, Bundle options) {
			
			WindBundle bundle = new WindBundle();
			Matcher matcher = Pattern.compile(wholeInput(PATTERN_WIND_MAIN)).matcher(item);
			
			if(matcher.find()) {
				// VRB is stored as direction 0, which toString prints as vrb.
				bundle.dir = matcher.group(1).equals("VRB") ? 0 : GeoPoint.normalizeDirectionInt(Integer.parseInt(matcher.group(1)));
				bundle.speed = Integer.parseInt(matcher.group(2));
				// "G25" loses its G; no gust group gives 0.
				bundle.gust = matcher.group(3) != null ? Integer.parseInt(matcher.group(3).substring(1)) : 0;
				bundle.units = matcher.group(4);
			}
			else if(options != null) {
				// The peak wind form is only tried when options carry a reference calendar,
				// because its time has no day of its own.
				Matcher matcherPeak = Pattern.compile(wholeInput(PATTERN_WIND_PEAK)).matcher(item);
				
				if(matcherPeak.find()) {
					bundle.dir = Integer.parseInt(matcherPeak.group(1));
					bundle.speed = Integer.parseInt(matcherPeak.group(2));
					bundle.units = "KT";
					Calendar calendar = (Calendar)options.getSerializable("calendar");
					// Puts the reference day before HHMM, e.g. day 12 and 1715 become "121715",
					// which WxDateTime then moves back by the option's field until it is not after
					// the reference.
					String dateStr = String.format("%02d", calendar.get(Calendar.DATE)) + matcherPeak.group(3);
					bundle.time = new WxDateTime(null, dateStr, options);
				}
			}
			
			return bundle;
		}
		
		@Override
		protected String toString(boolean longFormat) {
			
			// Speed 0 reads calm; a token that did not parse keeps speed -1 and reads n/a.
			String temp = value.speed == 0 ? "calm" : "n/a";
			
			// "27015G25KT" reads "270° @ 15-25 kt"; the long form adds "(7.7-12.9 m/s)", since
			// 150/1.9438 rounds to 77 tenths and 250/1.9438 to 129 tenths.
			if(value.speed > 0 || value.gust > value.speed) {
				temp = (value.dir > 0 ? String.format("%03d\u00B0", value.dir) : "vrb") + " @ " + Integer.toString(value.speed);
				
				if(value.gust > value.speed)
					temp += "-" + Integer.toString(value.gust);

				temp += "\u00A0" + value.units.toLowerCase();
				
				if(longFormat) {
					// knots to m/s
					temp += String.format(" (%.1f", Math.round(value.speed * 10d / 1.94384449244) / 10f);
					
					if(value.gust > value.speed)
						temp += String.format("-%.1f", Math.round(value.gust * 10d / 1.94384449244) / 10f);
						
					temp += "\u00A0m/s)";
					
					if(value.vdir1 > 0 && value.vdir2 > 0)
						temp += String.format("\ndirection varies %03d\u00B0 to %03d\u00B0", value.vdir1, value.vdir2);
					
					if(value.time != null)
						temp += "\n" + value.time.getDescription(longFormat);
				}
			}
			
			return temp;
		}
		
		/**
		 * Stores the two limits of a 240V300 style token on the wind already parsed.
		 */
		protected void addVariableDir(String item) {

			Matcher matcher = Pattern.compile(wholeInput(PATTERN_WIND_VAR)).matcher(item);
			
			if(matcher.find()) {
				value.vdir1 = Integer.parseInt(matcher.group(1));
				value.vdir2 = Integer.parseInt(matcher.group(2));
			}
			
			// Both texts were cached when the wind was built, so they are rebuilt here for the
			// variable range to show.
			initText();
		}
	}
	
	/**
	 * Copies direction, speed and gust into a Winds.Wind for the given station and position; null
	 * when no wind was parsed.
	 */
	public Winds.Wind getWind(String station, double lat, double lon) {
		
		Winds.Wind wind = null;
		
		if(this.wind != null) {
			WindBundle bundle = this.wind.getValue();
			wind = bundle != null ? new Winds.Wind(station, lat, lon, 0, bundle.dir, bundle.speed, bundle.gust) : null;			
		}
		
		return wind;
	}
	
	public String getWindText() {
		
		return wind != null ? wind.getDescription(false) : null;
	}
	
	/**
	 * Claims only the first main or peak wind token. The options make a peak wind time land at or
	 * before the given calendar, stepping back one hour at a time.
	 */
	protected boolean parseWindMain(String item, Calendar calendar) {
		
		boolean parsed = this.wind == null && matches(item, new String[] { WxWind.PATTERN_WIND_MAIN, WxWind.PATTERN_WIND_PEAK });
		
		if(parsed) {
			Bundle options = new Bundle();
			options.putSerializable("calendar", calendar);
			options.putInt("adjust", WxDateTime.ADJUST_PAST);
			options.putInt("field", Calendar.HOUR);
			String label = (item.startsWith("PK") ? "peak " : "") + "wind";
			wind = new WxWind(label, item, options);
		}
		
		return parsed;
	}

	/**
	 * Accepted only after a main wind exists, so the variable token has to be offered after it.
	 */
	protected boolean parseWindVariable(String item) {

		boolean parsed = wind != null && matches(item, new String[] { WxWind.PATTERN_WIND_VAR });
		
		if(parsed)
			wind.addVariableDir(item);

		return parsed;
	}
	
	/**
	 * Claims the first WSHFT HHMM remark; the time gets the reference day and is moved back hour
	 * by hour until it is not after the reference. With a reference of the 15th at 00:10, "WSHFT
	 * 1530" ends on the 14th at 23:30.
	 */
	protected boolean parseWindShift(String item, Calendar calendar) {
		
		boolean parsed;
		Matcher matcher = Pattern.compile(wholeInput("WSHFT +(\\d{4})")).matcher(item);
		
		if(parsed = windShift == null && matcher.find()) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("calendar", calendar);
			bundle.putInt("adjust", WxDateTime.ADJUST_PAST);
			bundle.putInt("field", Calendar.HOUR);
			String text = String.format("%02d", calendar.get(Calendar.DATE)) + matcher.group(1);
			windShift = new WxDateTime("wind shift at", text, bundle);
		}
		
		return parsed;
	}
	
	private class WindShearBundle {

		WxWind wind = null;
		WxAltitude altitude = null;
	}
	
	/**
	 * Pairs a wind with the height it applies at: WS020/27045KT gives 2000 ft and a wind of "270°
	 * @ 45 kt".
	 */
	public class WxWindShear extends SimpleValue<WindShearBundle> {

		public static final String PATTERN_WINDSHEAR = "WS(\\d{3})/(\\d{5}KT)";
		
		public WxWindShear(String label, String item) {

			super(label, item);
		}
		
		@Override
		protected WindShearBundle parse(String item, Bundle options) {

			Matcher matcher = Pattern.compile(wholeInput(PATTERN_WINDSHEAR)).matcher(item);
			WindShearBundle bundle = null;
			
			if(matcher.find()) {
				bundle = new WindShearBundle();
				bundle.altitude = new WxAltitude(null, matcher.group(1));
				bundle.wind = new WxWind(null, matcher.group(2));
			}
			
			return bundle;
		}
		
		@Override
		protected String toString(boolean longFormat) {
			
			return value.wind.getDescription(longFormat) + " @ " + value.altitude.getDescription(longFormat);
		}
	}
	
	/**
	 * Claims the first wind shear token only.
	 */
	public boolean parseWindShear(String item) {
		
		boolean parsed = windShear == null && matches(item, new String[] { WxWindShear.PATTERN_WINDSHEAR });
		
		if(parsed)
			windShear = new WxWindShear("wind shear", item);
		
		return parsed;
	}
	
	private class VisibilityBundle {

		float visibility = -1;
		String units;
		boolean more = false;
		boolean less = false;
	}
	
	/**
	 * One distance with its units and a more-than or less-than flag; also used for vertical
	 * visibility and runway visual range.
	 */
	public class WxVisibility extends SimpleValue<VisibilityBundle> {

		/**
		 * Whole numbers, simple fractions and mixed numbers like "1 1/2", optionally prefixed with
		 * P for more than or M for less than.
		 */
		public static final String PATTERN_HORIZ_VISIBILITY = "(P|M)?(\\d+(( \\d)?/\\d)?)(SM|FT)?";
		public static final String PATTERN_VERT_VISIBILITY = "VV(\\d{3})";
		
		public WxVisibility(String label, String item) {

			super(label, item);
		}
		
		@Override
		protected VisibilityBundle parse(String item, Bundle options) {

			VisibilityBundle bundle = new VisibilityBundle();
			Matcher matcher = Pattern.compile(wholeInput(PATTERN_HORIZ_VISIBILITY)).matcher(item);
			
			if(matcher.find()) {
				bundle.more = matcher.group(1) != null && matcher.group(1).equals("P");
				bundle.less = matcher.group(1) != null && matcher.group(1).equals("M");
				// Splitting on a space or slash gives one, two or three parts: "3/4" becomes 3 / 4
				// = 0.75 and "1 1/2" becomes 1 + 1/2 = 1.5.
				String[] vals = matcher.group(2).split(" |/");
				bundle.visibility = Float.parseFloat(vals[0]);
				
				if(vals.length == 2)
					bundle.visibility /= Float.parseFloat(vals[1]);
				else if(vals.length == 3)
					bundle.visibility += Float.parseFloat(vals[1]) / Float.parseFloat(vals[2]);
				
				// without explicit units, small values are statute miles and large ones meters
				bundle.units = matcher.group(5) != null ? matcher.group(5) : bundle.visibility <= 20 ? "SM" : "M";

				// A value of 9999 in meters is shown as more than 10000 m.
				if(bundle.units.equals("M") && bundle.visibility == 9999) {
					bundle.more = true;
					bundle.visibility = 10000;
				}
			}
			else {
				matcher = Pattern.compile(wholeInput(PATTERN_VERT_VISIBILITY)).matcher(item);
				
				if(matcher.find()) {
					// "VV002" gives 200 ft.
					bundle.visibility = Float.parseFloat(matcher.group(1)) * 100;
					bundle.units = "FT";
				}
			}

			return bundle;
		}

		@Override
		protected String toString(boolean longFormat) {
			
			String temp = "n/a";
			
			if(value.visibility >= 0) {
				String prefix = value.more ? ">" : value.less ? "<" : "";
				
				// The long form adds the other unit: statute miles go to whole meters, meters to
				// tenths of a mile, feet to whole meters. 1.5 SM reads "1.5 sm (2414 m)" and 9999
				// reads ">10000 m (6.2 sm)".
				double conv = 1;
				String newUnits = value.units.toLowerCase();
				boolean wholeNumber = !newUnits.equals("sm");
				
				switch(value.units) {
					case "SM" :
						temp = String.format("%s%.1f\u00A0%s", prefix, Math.round(value.visibility * 10) / 10f, value.units.toLowerCase());
						conv = 1609.344;
						newUnits = "m";
						wholeNumber = true;
						break;
					case "M" :
						temp = String.format("%s%d\u00A0%s", prefix, Math.round(value.visibility), value.units.toLowerCase());
						conv = 0.00062137119;
						newUnits = "sm";
						wholeNumber = false;
						break;
					case "FT" :
						temp = String.format("%s%d\u00A0%s", prefix, Math.round(value.visibility), value.units.toLowerCase());
						conv = 0.3048;
						newUnits = "m";
						wholeNumber = true;
						break;
				}
				
				if(longFormat) {
					
					if(wholeNumber) {
						temp += String.format(" (%d\u00A0%s)", Math.round(value.visibility * conv), newUnits);
					}
					else {
						temp += String.format(" (%.1f\u00A0%s)", Math.round(value.visibility * conv * 10) / 10f, newUnits);								
					}
				}
			}
			
			return temp;
		}
		
		/**
		 * Converts feet and meters to statute miles for comparisons such as those in
		 * calcFlightRules; 1600 M gives about 0.99.
		 */
		public float getVisibilitySM() {
			
			double conv = 1.0;
			
			if(value.units.equals("FT"))
				conv = 0.00018939394;
			else if(value.units.equals("M"))
				conv = 0.00062137119;
			
			return value.visibility * (float)conv;
		}
	}
	
	/**
	 * Holds one visibility or, for a varying token, both ends; splitting "1V3" on V gives two
	 * values.
	 */
	public class WxVisibilities extends ComplexValue<WxVisibility> {
		
		public static final String PATTERN_VARYING_VISIBILITY = "(P|M)?(\\d+(( \\d)?/\\d)?)(SM|FT)?V(P|M)?(\\d+(( \\d)?/\\d)?)(SM|FT)?";
		
		public WxVisibilities(String label, String item) {
			
			for(String sub : item.split("V"))
				addValue(new WxVisibility(label, sub));
		}
		
		@Override
		public String getDescription(boolean longFormat) {

			return super.getDescription(longFormat, " to ");
		}
		
		public Float getVisibilitySM() {
			
			// Only the first value counts, so a varying token reports its first end.
			return getValues().size() > 0 ? getValues().get(0).getVisibilitySM() : null;
		}
	}
	
	/**
	 * Claims the first horizontal visibility token only.
	 */
	protected boolean parseHorizontalVisibility(String item) {
		
		boolean parsed = visibilityHorizontal == null && matches(item, new String[] { WxVisibility.PATTERN_HORIZ_VISIBILITY, WxVisibilities.PATTERN_VARYING_VISIBILITY });
		
		if(parsed)
			visibilityHorizontal = new WxVisibilities("visibility", item);
		
		return parsed;
	}
	
	/**
	 * Claims the first VV token only.
	 */
	protected boolean parseVerticalVisibility(String item) {
		
		boolean parsed = visibilityVertical == null && matches(item, new String[] { WxVisibility.PATTERN_VERT_VISIBILITY });
		
		if(parsed)
			visibilityVertical = new WxVisibility("vertical vis", item);
		
		return parsed;
	}
	
	public Float getVisibilitySM() {
		
		return visibilityHorizontal == null ? null : visibilityHorizontal.getVisibilitySM();
	}
	
	public String getVisibilityText() {

		return visibilityHorizontal == null ? null : visibilityHorizontal.getDescription(false);
	}

	/**
	 * Heights given in hundreds of feet.
	 */
	private class WxAltitude extends SimpleValue<Integer> {

		private String units = "FT";
		
		public WxAltitude(String label, String item) {
			
			super(label, item);
		}
		
		@Override
		protected Integer parse(String item, Bundle options) {

			// "025" becomes 2500 ft; the long form adds meters, 762 in this case.
			return Integer.parseInt(item) * 100;
		}
		
		@Override
		protected String toString(boolean longFormat) {
			
			String temp = String.format("%d\u00A0ft", value);
			
			if(longFormat) {
				temp += String.format(" (%d\u00A0m)", Math.round(value * 0.3048));
			}
			
			return temp;
		}
		
		public int getAltitudeFT() {
			
			return value;
		}
	}
	
	private class CloudLayerBundle {
	
		WxAltitude altitude = null;
		int density = -1;
		int type = 0;
	}
	
	/**
	 * One cloud layer: cover, optional height and an optional cloud type suffix.
	 */
	private class WxLayer extends SimpleValue<CloudLayerBundle> {
	
		/**
		 * Bit flags that WxClouds combines with |; CU is 0, so a plain cumulus layer adds no flag
		 * and no text.
		 */
		public static final int CU = 0;
		public static final int TCU = 1;
		public static final int CB = 2;
		public static final int CI = 4;
		
		public WxLayer(String label,String item) {
			
			super(label, item);
		}
		
		@Override
		protected CloudLayerBundle parse(String item, Bundle options) {
	
			CloudLayerBundle bundle = new CloudLayerBundle();
			
			// The first three characters pick the cover; any other prefix leaves density -1.
			// parseClouds only passes tokens at least this long.
			switch(item.substring(0, 3)) {
				case "SKC" :
				case "CLR" :
					bundle.density = 0;
					break;
				case "FEW" :
					bundle.density = 1;
					break;
				case "SCT" :
					bundle.density = 2;
					break;
				case "BKN" :
					bundle.density = 3;
					break;
				case "OVC" :
					bundle.density = 4;
					break;
			}
			
			// A height exists only from six characters on, so CLR or SKC have none and
			// getAltitudeFT returns -1 for them.
			if(item.length() >= 6) {
				bundle.altitude = new WxAltitude(null, item.substring(3,  6));
				
				// TCU is tested before CU because TCU also ends with CU.
				if(item.endsWith("TCU"))
					bundle.type = TCU;
				else if(item.endsWith("CU"))
					bundle.type = CU;
				else if(item.endsWith("CB"))
					bundle.type = CB;
				else if(item.endsWith("CI"))
					bundle.type = CI;
			}
			
			return bundle;
		}
	
		@Override
		protected String toString(boolean longFormat) {
	
			return getStringNoType(longFormat) + getStringTypes(value.type);
		}
		
		/**
		 * Cover word plus height, e.g. BKN025 reads "broken @ 2500 ft"; clear skies never show a
		 * height.
		 */
		public String getStringNoType(boolean longFormat) {
			
			String temp = "n/a";
			
			if(value.density != -1) {
				switch(value.density) {
					case 4 :
						temp = "overcast";
						break;
					case 3 :
						temp = "broken";
						break;
					case 2 :
						temp = "scattered";
						break;
					case 1 :
						temp = "few";
						break;
					case 0 :
						temp = "clear skies";
						break;
				}
				
				if(value.density != 0 && value.altitude != null)
					temp += " @ " + value.altitude.getDescription(longFormat);
			}
			
			return temp;
		}
		
		/**
		 * Adds a name for each flag set, e.g. TCU|CB gives " with towering cumulus, cumulonimbus";
		 * 0 gives an empty string.
		 */
		public String getStringTypes(int types) {
			
			StringBuilder buffer = new StringBuilder();
			
			if((types & TCU) > 0) {
				buffer.append(buffer.length() > 0 ? ", " : " with ");
				buffer.append("towering cumulus");
			}
			if((types & CB) > 0) {
				buffer.append(buffer.length() > 0 ? ", " : " with ");
				buffer.append("cumulonimbus");
			}
			if((types & CI) > 0) {
				buffer.append(buffer.length() > 0 ? ", " : " with ");
				buffer.append("cirrus");
			}
			
			return buffer.toString();
		}
		
		public int getAltitudeFT() {
			
			return value.altitude != null ? value.altitude.getAltitudeFT() : -1;
		}
	}
	
	/**
	 * All layers in the order added, plus the union of their types and the index of the layer
	 * counted as worst.
	 */
	public class WxClouds extends ComplexValue<WxLayer> {
	
		private static final String LABEL_CLOUDS = "clouds";
		private int cloudsTypesPresent;
		private int cloudsWorstIndex;
		
		public WxClouds(String item) {
			
			addValue(new WxLayer(LABEL_CLOUDS, item));
			cloudsTypesPresent = getValues().get(0).getValue().type;
			cloudsWorstIndex = 0;
		}
		
		public void add(String item) {
	
			WxLayer cloudLayer = new WxLayer(LABEL_CLOUDS, item);
			addValue(cloudLayer);
			cloudsTypesPresent |= cloudLayer.getValue().type;
			WxLayer cloudLayerWorst = getValues().get(cloudsWorstIndex);
			
			// the lowest broken or overcast layer stays the worst one
			if(cloudLayerWorst.getValue().density < 3 && cloudLayer.getValue().density > cloudLayerWorst.getValue().density) {
				// FEW010 SCT025 BKN040 OVC080 moves the index from FEW to SCT, then BKN, and keeps
				// it there because BKN has density 3.
				cloudsWorstIndex = getValues().size() - 1;
			}
		}
		
		@Override
		public String getDescription(boolean longFormat) {
	
			WxLayer worst = getWorstLayer();
			
			// The short form names only the worst layer but lists types found in any layer, e.g.
			// "broken @ 4000 ft with cumulonimbus" when another layer carried CB.
			return !longFormat && worst != null ? worst.getStringNoType(longFormat) + worst.getStringTypes(cloudsTypesPresent) : super.getDescription(longFormat);
		}
		
		public WxLayer getWorstLayer() {
			
			return cloudsWorstIndex < getValues().size() ? getValues().get(cloudsWorstIndex) : null;
		}
	}
	
	/**
	 * Density of the worst layer in WxLayer numbers, or -1 without clouds.
	 */
	public int getWorstCloudDensity() {
		
		return clouds != null ? clouds.getWorstLayer().getValue().density : -1;
	}
	
	/**
	 * Like conditions and temperatures, every cloud token is accepted and appended.
	 */
	protected boolean parseClouds(String item) {
	
		boolean parsed = matches(item, new String[] { "(CLR|SKC|FEW|SCT|BKN|OVC)(\\d{3}(\\D{2,3})?)?" });
		
		if(parsed) {
			if(clouds == null)
				clouds = new WxClouds(item);
			else
				clouds.add(item);
		}
			
		return parsed;
	}
	
	public String getCloudsText() {
		
		return clouds != null ? clouds.getDescription(false) : null;
	}
	
	/**
	 * Altimeter or sea level pressure, in inHg or hPa as decided while parsing.
	 */
	private class WxSeaLevelPressure extends SimpleValue<Float> {

		public static final String PATTERN_A = "(A)(\\d{4})(INS)?";
		public static final String PATTERN_QNH = "Q(NH)?(\\d{4})(INS)?";
		public static final String PATTERN_SLP = "(SLP)(\\d{3})(INS)?";
		
		/**
		 * No initializer, so the value parse sets during the superclass constructor is kept;
		 * toString and getAltimeter depend on it.
		 */
		private boolean inHg;
		
		public WxSeaLevelPressure(String label, String item) {
			
			super(label, item);
		}

		@Override
		protected Float parse(String item, Bundle options) {

			Pattern patternA = Pattern.compile(wholeInput(PATTERN_A));
			Pattern patternQnh = Pattern.compile(wholeInput(PATTERN_QNH));
			Pattern patternSlp = Pattern.compile(wholeInput(PATTERN_SLP));
			Pattern[] patterns = new Pattern[] { patternA, patternQnh, patternSlp };
			float temp = 0;
			
			for(int i = 0; i < patterns.length; i++) {
				Matcher matcher = patterns[i].matcher(item);
				
				if(matcher.find()) {
					// An A prefix or an INS suffix means inches of mercury, given in hundredths.
					this.inHg = matcher.group(3) != null && matcher.group(3).equals("INS") || matcher.group(1) != null && matcher.group(1).equals("A");
					temp = Float.parseFloat(matcher.group(2));
					
					if(this.inHg)
						temp /= 100f;
					else if(matcher.group(1) != null && matcher.group(1).equals("SLP")) {
						// SLP gives the last three digits in tenths of hPa
						temp /= 10f;
						// "SLP132" gives 13.2, then 1013.2; "SLP982" gives 98.2, then 998.2. For
						// comparison, A2992 gives 29.92 inHg and Q1013 gives 1013.0 hPa.
						temp += temp > 50 ? 900 : 1000;
					}
					
					break;
				}
			}
			
			// A token matching none of the patterns gives 0.
			return temp;
		}
		
		@Override
		protected String toString(boolean longFormat) {
			
			// The long form adds the other unit: 29.92 inHg also shows about 1013.2 hPa, and
			// 1013.2 hPa about 29.92 inHg.
			String temp = String.format(inHg ? "%.2f\u00A0inHg" : "%.1f\u00A0hPa", value);
			
			if(longFormat)
				temp += String.format(inHg ? " (%.1f\u00A0hPa)" : " (%.2f\u00A0inHg)", inHg ? Math.round(value * 33.863886666667 * 10) / 10f : Math.round(value * 0.029529983071445 * 100) / 100f);
			
			return temp;
		}
	}
	
	/**
	 * Claims the first pressure token only; SLP remarks get the label sea level press, the rest
	 * altimeter.
	 */
	protected boolean parseSeaLevelPressure(String item) {
	
		boolean parsed = seaLevelPressure == null && matches(item, new String[] { WxSeaLevelPressure.PATTERN_A, WxSeaLevelPressure.PATTERN_QNH, WxSeaLevelPressure.PATTERN_SLP });
		
		if(parsed) {
			String propName = item.matches(wholeInput(WxSeaLevelPressure.PATTERN_SLP)) ? "sea level press" : "altimeter";			
			seaLevelPressure = new WxSeaLevelPressure(propName, item);
		}
		
		return parsed;
	}
	
	/**
	 * Result is in inHg: an hPa value is converted and rounded to hundredths; null when no
	 * pressure was parsed.
	 */
	public Float getAltimeter() {
		
		return seaLevelPressure == null ? null : Float.valueOf(seaLevelPressure.inHg ? seaLevelPressure.getValue() : Math.round(seaLevelPressure.getValue() * 0.029529983071445 * 100) / 100f);
	}
	
	/**
	 * Unlike the other text getters, returns n/a instead of null when missing.
	 */
	public String getAltimeterText() {
		
		return seaLevelPressure == null ? VAL_NOT_AVAILABLE : seaLevelPressure.getDescription(false);
	}
	
	/**
	 * Built from an already computed category through the Integer constructor; toString maps it to
	 * its name.
	 */
	private class WxRules extends SimpleValue<Integer> {

		public WxRules(String label, Integer item) {

			super(label, item);
		}
		
		@Override
		protected String toString(boolean longFormat) {

			String temp = "UNKNOWN";
			
			switch(value) {
				case RULES_VFR :
					temp = "VFR";
					break;
				case RULES_MVFR :
					temp = "MVFR";
					break;
				case RULES_IFR :
					temp = "IFR";
					break;
				case RULES_LIFR :
					temp = "LIFR";
					break;
			}
			
			return temp;
		}
		
		@Override
		protected Integer parse(String item, Bundle options) {

			return null;
		}
	}
	
	/**
	 * Needs a worst cloud layer and a horizontal visibility and runs only while rules is unset.
	 * Tests go from most to least severe and the first hit wins.
	 */
	protected void calcFlightRules() {
		
		WxClouds cloudsRules = clouds != null ? clouds : null;
		WxLayer cloudLayerWorst = cloudsRules != null ? cloudsRules.getWorstLayer() : null;
		
		if(rules == null && cloudLayerWorst != null && visibilityHorizontal != null) {
			float visibilitySM = visibilityHorizontal.getVisibilitySM();
			boolean broken = cloudLayerWorst.getValue().density >= 3;
			// -1 for a layer without a height, which only matters when broken is true.
			int altitude = cloudLayerWorst.getAltitudeFT();
			// With 4 SM and BKN008 the LIFR test fails (800 is not below 500) and the IFR test
			// passes because 800 is below 1000.
			int temp;
			
			if(visibilitySM < 1 || (broken && altitude < 500))
				temp = RULES_LIFR;
			else if(visibilitySM < 3 || (broken && altitude < 1000))
				temp = RULES_IFR;
			else if(visibilitySM <= 5 || (broken && altitude < 3000))
				temp = RULES_MVFR;
			else
				temp = RULES_VFR;
			
			rules = new WxRules("rules", temp);
		}
	}
	
	public int getFlightRules() {
		
		return rules != null ? rules.getValue() : RULES_UNKNOWN;
	}
	
	/**
	 * One entry of conditionMap: a lower-cased description and a feature number kept within 1..9,
	 * with 0 for anything else.
	 */
	public static class WeatherCondition {
		
		public String description;
		public int feature;
		
		public WeatherCondition(String description, int feature) {
			
			this.description = description != null ? description.toLowerCase().trim() : null;
			this.feature = feature > 9 || feature < 1 ? 0 : feature;
		}
	}
	
	/**
	 * One weather token; its text is built from conditionMap whenever initText runs.
	 */
	private class WxCondition extends SimpleValue<String> {

		public WxCondition(String label, String item) {

			super(label, item, null);
		}
		
		@Override
		protected String toString(boolean longFormat) {
			
			StringBuilder buffer = new StringBuilder();
			
			if(value == null) {
				buffer.append("n/a");
			}
			else if(value.equals("NSW")) {
				buffer.append("no significant weather");
			}
			else {
				// A leading + or - maps to heavy or light; without one the text starts empty and
				// trim removes the extra space.
				buffer.append(value.startsWith("+") ? "heavy" : value.startsWith("-") ? "light" : "");
				
				// Each code found in the token adds its description, in the order the codes
				// appear.
				Matcher matcher = conditionPattern.matcher(value);
				
				while(matcher.find()) {
					buffer.append(" ");
					buffer.append(conditionMap.get(matcher.group(1)).description);
				}
			}
			
			return buffer.toString().trim();
		}
		
		@Override
		protected String parse(String item, Bundle options) {

			return item;
		}
	}
	
	/**
	 * Every conditions token is appended, and descriptions are joined with commas.
	 */
	public class WxConditions extends ComplexValue<WxCondition> {

		private static final String LABEL_CONDITIONS = "conditions";

		public WxConditions(String item) {

			add(item);
		}
		
		public void add(String item) {
			
			addValue(new WxCondition(LABEL_CONDITIONS, item));
		}
		
		@Override
		public String getDescription(boolean longFormat) {
			
			return super.getDescription(longFormat, ", ");
		}
	}
	
	public boolean parseConditions(String item) {

		// Accepts an optional intensity sign followed by one or more condition codes back to back,
		// or NSW; the regex text embeds conditionPattern, so initializeMaps has to have run.
		boolean parsed = matches(item, new String[] { "([+-]?" + conditionPattern + "+|NSW)" });
		
		if(parsed) {
			if(conditions == null)
				conditions = new WxConditions(item);
			else
				conditions.add(item);
		}
		
		return parsed;
	}
	
	public String getConditionsText() {
		
		return conditions != null ? conditions.getDescription(false) : null;
	}
	
	/**
	 * Accepts LTG followed by any number of two-letter codes known from the dictionary and joins
	 * their descriptions with commas; a bare LTG gives empty text. Each call replaces the previous
	 * lightning value.
	 */
	public boolean parseLightning(String item) {
		
		boolean parsed = matches(item, new String[] { "LTG" + lightningPattern + "*" });
		
		if(parsed) {
			Matcher matcher = lightningPattern.matcher(item);
			StringBuilder buffer = new StringBuilder();
			
			while(matcher.find()) {
				
				if(matcher.group(1) != null) {
					if(buffer.length() > 0)
						buffer.append(", ");
					
					buffer.append(dictionaryMap.get("LTG-"+matcher.group(1)).description);
				}
			}
			
			lightning = new WxString("lightning", buffer.toString());
		}
		
		return parsed;
	}

	/**
	 * Runway visual range as one or two distances in feet with an optional trend, or a one-minute
	 * minimum and maximum pair.
	 */
	public class WxRunwayVisualRange extends ComplexValue<WxVisibility> {
		
		/**
		 * For "R06/1200V2000FT/U", group 1 is R06, group 3 is 1200V, group 5 is 2000FT and group 7
		 * is U.
		 */
		public static final String PATTERN_RVR = "(R\\d{2}(\\D)?)/((P|M)?\\d{4}V)?((P|M)?\\d{4}FT)/?(\\D)?";
		public static final String PATTERN_RVR_MINMAX = "(\\d{4})V(\\d{4})";
		String trend = null;
		
		public WxRunwayVisualRange(String item) {
			
			Matcher matcher = Pattern.compile(wholeInput(PATTERN_RVR)).matcher(item);
	
			if(matcher.find()) {
				// The upper or only value goes in first; a lower value is then inserted before it,
				// with its V turned into FT so WxVisibility reads feet. The example reads "1200 ft
				// to 2000 ft trending upward".
				addValue(new WxVisibility(matcher.group(1)+" Vis Range", matcher.group(5)));
				
				if(matcher.group(3) != null)
					addValue(0, new WxVisibility(matcher.group(1)+" Vis Range", matcher.group(3).replaceAll("V", "FT")));
				
				if(matcher.group(7) != null) {
					switch(matcher.group(7)) {
						case "U" :
							trend = "trending upward";
							break;
						case "D" :
							trend = "trending downward";
							break;
						case "N" :
							trend = "no change";
							break;
					}
				}
			}
			else {
				// "1200V2000" gives a minimum of 1200 FT and a maximum of 2000 FT.
				matcher = Pattern.compile(wholeInput(PATTERN_RVR_MINMAX)).matcher(item);
				
				if(matcher.find()) {
					addValue(new WxVisibility("RVR Min 1min", matcher.group(1) + "FT"));
					addValue(new WxVisibility("RVR Max 1min", matcher.group(2) + "FT"));
				}
			}
		}
		
		/**
		 * The short label is used even when the long one is asked for.
		 */
		@Override
		public String getLabel(boolean longFormat) {
	
			return super.getLabel(false);
		}
		
		@Override
		public String getDescription(boolean longFormat) {

			String temp = super.getDescription(longFormat, " to ");
			
			if(trend != null)
				temp += " " + trend;
			
			return temp;
		}
	}
	
	protected boolean parseVisualRangeBase(String item) {
		
		boolean parsed = visualRangeBase == null && matches(item, new String[] { WxRunwayVisualRange.PATTERN_RVR });
		
		if(parsed)
			visualRangeBase = new WxRunwayVisualRange(item);
		
		return parsed;
	}
	
	protected boolean parseVisualRangeMinMax(String item) {
		
		boolean parsed = visualRangeMinMax == null && matches(item, new String[] { WxRunwayVisualRange.PATTERN_RVR_MINMAX });
		
		if(parsed)
			visualRangeMinMax = new WxRunwayVisualRange(item);
		
		return parsed;
	}
	
	/**
	 * Ceiling from a CIG remark, one height or a varying pair: "CIG 005V010" gives 500 ft to 1000
	 * ft.
	 */
	public class WxCeiling extends ComplexValue<WxAltitude> {

		public static final String PATTERN_CEILING = "CIG +(\\d{3}V)?(\\d{3})";
		
		public WxCeiling(String label, String item) {
			
			Matcher matcher = Pattern.compile(wholeInput(PATTERN_CEILING)).matcher(item);
			
			if(matcher.find()) {
				if(matcher.group(1) != null)
					addValue(new WxAltitude(label, matcher.group(1).replaceAll("V", "")));
				
				addValue(new WxAltitude(label, matcher.group(2)));
			}
		}
		
		@Override
		public String getDescription(boolean longFormat) {

			return super.getDescription(longFormat, " to ");
		}
	}
	
	protected boolean parseCeiling(String item) {
		
		boolean parsed = ceiling == null && matches(item, new String[] { WxCeiling.PATTERN_CEILING });
		
		if(parsed)
			ceiling = new WxCeiling("ceiling", item);
		
		return parsed;
	}
	
	/**
	 * One label/value line of the decoded output; getDecodedValues uses an entry with both empty
	 * to separate parsers.
	 */
	public class DecodedValue {
		
		String label;
		String value;
		
		public DecodedValue(String label, String value) {
			
			this.label = label;
			this.value = value;
		}
	}
	
	/**
	 * With complex true, the whole group becomes one entry under its first value's label;
	 * otherwise each value gets its own entry.
	 */
	protected <K extends SimpleValue> void recordDecoded(ComplexValue<K> complexValue, boolean complex, boolean labelLong, boolean valueLong) {
		
		if(complexValue != null) {
			
			if(complex)
				recordDecoded(complexValue.getLabel(labelLong), complexValue.getDescription(valueLong));
			else {
				for(K simpleValue : complexValue.getValues())
					recordDecoded(simpleValue.getLabel(labelLong), simpleValue.getDescription(valueLong));
			}
		}
	}
	
	protected void recordDecoded(SimpleValue simpleValue, boolean labelLong, boolean valueLong) {
		
		if(simpleValue != null)
			recordDecoded(simpleValue.getLabel(labelLong), simpleValue.getDescription(valueLong));
	}
	
	/**
	 * Entries with a null label or value are dropped.
	 */
	protected void recordDecoded(String label, String value) {
		
		if(label != null && value != null)
			decoded.add(new DecodedValue(label, value));
	}
	
	/**
	 * Each subclass decides which fields to record and in what order.
	 */
	public abstract void recordDecoded();
	
	/**
	 * Own entries first, then for each child an empty separator entry followed by the child's
	 * entries, recursively.
	 */
	public Collection<DecodedValue> getDecodedValues() {
		
		Collection<DecodedValue> decodedAll = new ArrayList<DecodedValue>();
		
		decodedAll.addAll(decoded);
		
		for(GenericParser parser : parsers) {

			decodedAll.add(new DecodedValue("", ""));
			decodedAll.addAll(parser.getDecodedValues());
		}
		
		return decodedAll;
	}
	
	/**
	 * Stores the translated text, not the raw token.
	 */
	protected void addUnparsed(String item, Calendar calendar) {
		
		unparsed.add(translateUnparsed(item, calendar).trim());
	}
	
	// tries to turn a leftover token into readable text without keeping the parsed value
	protected String translateUnparsed(String item, Calendar calendar) {
		
		String phrase = item;
		
		// A branch runs only while its field is still empty, and the first branch that accepts the
		// token wins, so this order decides how a token that fits several patterns reads.
		if(clouds == null && parseClouds(phrase)) {
			// The long cloud texts are joined with spaces here instead of newlines.
			phrase = clouds.getDescription(true, " ");
			clouds = null;
		}
		else if(visibilityHorizontal == null && parseHorizontalVisibility(phrase)) {
			phrase = visibilityHorizontal.getDescription(true);
			visibilityHorizontal = null;
		}
		else if(visualRangeBase == null && parseVisualRangeBase(phrase)) {
			phrase = visualRangeBase.getLabel(true) + " " + visualRangeBase.getDescription(true);
			visualRangeBase = null;
		}
		else if(visualRangeMinMax == null && parseVisualRangeMinMax(phrase)) {
			phrase = visualRangeMinMax.getDescription(true);
			visualRangeMinMax = null;
		}
		else if(conditions == null && parseConditions(phrase)) {
			phrase = conditions.getDescription(true);
			conditions = null;
		}
		else if(windShift == null && calendar != null && parseWindShift(phrase, calendar)) {
			phrase = windShift.getLabel(false) + " " + windShift.getDescription(true);
			windShift = null;
		}
		else if(lightning == null && parseLightning(phrase)) {
			phrase = lightning.getLabel(false) + " " + lightning.getDescription(true);
			lightning = null;
		}
		else if(ceiling == null && parseCeiling(phrase)) {
			phrase = ceiling.getLabel(false) + " " + ceiling.getDescription(true);
			ceiling = null;
		}
		else if(dictionaryMap.containsKey(phrase)) {
			// Dictionary entries without a label still give their description.
			Attribute attrib = dictionaryMap.get(phrase);
			phrase = (attrib.label != null ? attrib.label + " " : "") + attrib.description;
		}
		
		return phrase;
	}
	
	/**
	 * Own leftovers first, then each child's, recursively.
	 */
	protected Collection<String> getUnparsed() {
		
		Collection<String> unparsedAll = new ArrayList<String>();
		unparsedAll.addAll(unparsed);
		
		for(GenericParser parser : parsers) {
			unparsedAll.addAll(parser.getUnparsed());
		}
		
		return unparsedAll;
	}

	/**
	 * Joins every leftover, children included, with single spaces.
	 */
	protected String getUnparsedString() {

		StringBuilder buffer = new StringBuilder();

		for(String item : getUnparsed()) {
			if(buffer.length() > 0)
				buffer.append(" ");

			buffer.append(item);
		}

		return buffer.toString();
	}
	
	/**
	 * Clears only this parser's list, not the children's.
	 */
	protected void clearUnparsed() {	
		
		unparsed.clear();
	}
	
	public class WxString extends SimpleValue<String> {

		public WxString(String label, String item) {

			super(label, item, null);
		}
		
		@Override
		protected String toString(boolean longFormat) {

			return value;
		}
		
		@Override
		protected String parse(String item, Bundle options) {

			return item;
		}
	}
	
	/**
	 * A UTC date-time built from a day/hour(/minute) token and placed relative to a reference time
	 * as the options ask.
	 */
	public class WxDateTime extends SimpleValue<Calendar> {

		public static final int ADJUST_NONE = 0;
		public static final int ADJUST_FUTURE = 1;
		public static final int ADJUST_PAST = 2;

		public WxDateTime(String label, String item) {

			super(label, item);
		}

		public WxDateTime(String label, String item, Bundle options) {

			super(label, item, options);
		}

		public WxDateTime(String label, Calendar item) {
			
			super(label, item);
		}

		@Override
		protected Calendar parse(String item, Bundle options) {

			Calendar calendar = null;
			// Non-digits are removed, so "1520Z" reads as day 15, hour 20; fewer than four digits
			// gives null.
			item = item.replaceAll("[^0-9]", "");
			
			if(item.length() >= 4) {
				Calendar init = options != null ? (Calendar)options.getSerializable("calendar") : null;
				int adjustment = options != null ? options.getInt("adjust", ADJUST_NONE) : ADJUST_NONE;
				// Without options the reference is now in UTC, there is no adjustment and the step
				// field is the month.
				int field = options != null ? options.getInt("field", Calendar.MONTH) : Calendar.MONTH;
				calendar = init != null ? (Calendar)init.clone() : Calendar.getInstance(utc);
				long initMillis = calendar.getTimeInMillis();

				int day;
				int hour;
				int minute;

				// DDHH or DDHHMM
				day = Integer.parseInt(item.substring(0, 2));
				hour = Integer.parseInt(item.substring(2, 4));
				minute = item.length() >= 6 ? Integer.parseInt(item.substring(4, 6)) : 0;

				// Keeps the reference's year and month and replaces the day, time and seconds.
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				// first day of the candidate month, used so that month steps keep the given day
				Calendar month = (Calendar)calendar.clone();
				calendar.set(Calendar.DATE, day);
				// A day the month lacks, such as 31 in a 30-day month, rolls into the next month;
				// dayCheck keeps the loops stepping until a month that has the day is reached. It
				// applies only for days 1..31 and month steps.
				boolean dayCheck = field == Calendar.MONTH && day >= calendar.getMinimum(Calendar.DATE) && day <= calendar.getMaximum(Calendar.DATE);
				
				// step the given field until the time lies on the requested side of the reference
				while(adjustment == ADJUST_PAST && (calendar.getTimeInMillis() > initMillis || (dayCheck && calendar.get(Calendar.DATE) != day))) {
					// Stepping from the first of the month and then setting the day avoids
					// carrying a rolled-over date into the next step. With a reference of 2 March
					// 12:00 and "281200", 28 March is after the reference, so one step back gives
					// 28 February.
					if(field == Calendar.MONTH) {
						month.add(Calendar.MONTH, -1);
						calendar.setTimeInMillis(month.getTimeInMillis());
						calendar.set(Calendar.DATE, day);
					}
					else
						calendar.add(field, -1);
				}
				
				// Mirror of the loop above: moves forward until the time is at or after the
				// reference and the day is right.
				while(adjustment == ADJUST_FUTURE && (calendar.getTimeInMillis() < initMillis || (dayCheck && calendar.get(Calendar.DATE) != day))) {
					if(field == Calendar.MONTH) {
						month.add(Calendar.MONTH, 1);
						calendar.setTimeInMillis(month.getTimeInMillis());
						calendar.set(Calendar.DATE, day);
					}
					else
						calendar.add(field, 1);
				}
			}

			return calendar;
		}

		@Override
		protected String toString(boolean longFormat) {

			String temp = "n/a";

			if(value != null) {
				// UTC text such as "03/02 12:00z"; the long form adds the device's local time, and
				// lowercasing turns AM/PM into am/pm.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm'z'", Locale.US);
				sdf.setTimeZone(utc);
				temp = sdf.format(value.getTime());
				temp = String.format("%s", temp);
				
				if(longFormat) {
					sdf = new SimpleDateFormat("MM/dd h:mma", Locale.US);
					sdf.setTimeZone(TimeZone.getDefault());
					temp = String.format("%s (%s)", temp, sdf.format(value.getTime()));
				}
			}
			
			return temp.toLowerCase();
		}
		
		/**
		 * Whole minutes since this time, negative when it is still ahead.
		 */
		public int getAge() {
			
			return GenericParser.getAge(value);
		}
	}
	
	/**
	 * Builds WxDateTime options holding a copy of the reference (now in UTC when null), so the
	 * caller's calendar is not changed. Any adjust value other than past or future gives null,
	 * which WxDateTime treats as no adjustment relative to now.
	 */
	public static Bundle getAdjBundle(Calendar calendar, int adjust, int field) {
		
		Bundle calBundle = null;
		switch(adjust) {
			case WxDateTime.ADJUST_PAST :
			case WxDateTime.ADJUST_FUTURE :
				calBundle = new Bundle();
				calBundle.putSerializable("calendar", calendar != null ? (Calendar)calendar.clone() : Calendar.getInstance(utc));
				calBundle.putInt("adjust", adjust);
				calBundle.putInt("field", field);
				break;
		}
		
		return calBundle;
	}
	
	/**
	 * Attribute lines in the order added, or at the front when asked.
	 */
	public class WxAttributes extends ComplexValue<WxString> {

		public WxAttributes(String label, String item) {

			add(label, item, false);
		}
		
		public void add(String label, String item, boolean front) {
			
			if(front)
				addValue(0, new WxString(label, item));
			else
				addValue(new WxString(label, item));
		}
	}
	
	/**
	 * A dictionary entry: the label is upper-cased and may be null, and the description is
	 * lower-cased unless the case flag was set.
	 */
	private static class Attribute {
		
		public String label;
		public String description;
		
		public Attribute(String label, String description, boolean caseRsv) {
			
			this.label = label != null ? label.toUpperCase().trim() : null;
			this.description = (!caseRsv ? description.toLowerCase() : description).trim();
		}
	}
	
	/**
	 * Supplies the asset name and takes one line's columns, returning false to have a non-empty
	 * line logged.
	 */
	private interface ItemParser {
		
		String getFileName();
		
		boolean parseItem(String[] vals);
	}
	
	/**
	 * Base of every single value: a constructor parses the item or takes a ready value, and both
	 * texts are cached at once.
	 */
	public abstract class SimpleValue<T> {

		protected String label;
		protected T value;
		protected String textShort;
		protected String textLong;
		
		@SuppressWarnings("unused")
		private SimpleValue() {}
		
		/**
		 * parse runs inside this constructor, before subclass field initializers, so a subclass
		 * keeps parse results only in fields without initializers.
		 */
		public SimpleValue(String label, String item) {

			init(label, parse(item));
		}
		
		public SimpleValue(String label, String item, Bundle options) {

			init(label, parse(item, options));
		}

		public SimpleValue(String label, T item) {

			init(label, item);
		}

		private void init(String label, T item) {

			this.label = label != null ? label.trim() : null;
			value = item;
			initText();
		}

		/**
		 * Any change to value after construction has to be followed by this call, as
		 * addVariableDir does, or getDescription keeps returning the old texts.
		 */
		protected void initText() {

			textShort = toString(false);
			textLong = toString(true);
		}

		protected T parse(String item) {

			return parse(item, null);
		}

		protected abstract T parse(String item, Bundle options);

		protected abstract String toString(boolean longFormat);

		public String getDescription(boolean longFormat) {

			return (longFormat) ? textLong : textShort;
		}
		
		public T getValue() {
			
			return value;
		}
		
		/**
		 * The short label is the trimmed label as given.
		 */
		public String getLabel(boolean longFormat) {

			return longFormat ? Util.capitalizeWords(label) : label;
		}
	}
	
	/**
	 * An ordered list of single values; getValues returns the live list, so callers that change it
	 * affect later descriptions.
	 */
	public abstract class ComplexValue<K extends SimpleValue> {

		private ArrayList<K> values = new ArrayList<K>();
		
		public ArrayList<K> getValues() {
			
			return values;
		}
		
		public void addValue(K addition) {
			
			values.add(addition);
		}
		
		public void addValue(int index, K addition) {
			
			values.add(index, addition);
		}
		
		public void removeValue(int index) {
			
			values.remove(index);
		}
		
		/**
		 * The group's label is its first value's, or null when empty.
		 */
		public String getLabel(boolean longFormat) {
			
			return values.size() > 0 ? values.get(0).getLabel(longFormat) : null;
		}
		
		public String getDescription(boolean longFormat) {

			return getDescription(longFormat, "\n");
		}
		
		/**
		 * Joins each value's text with the separator; an empty list gives null, which
		 * recordDecoded then drops.
		 */
		public String getDescription(boolean longFormat, String separator) {

			if(getValues().size() > 0) {
				StringBuilder buffer = new StringBuilder();
				
				for(K value : values) {
					if(buffer.length() > 0)
						buffer.append(separator);
					
					buffer.append(value.getDescription(longFormat));
				}
				
				return buffer.toString();
			}

			return null;
		}
	}
}
