/*
 * Decodes a METAR report string into labelled weather values and records them for display. The
 * public constructor splits the report at each "RMK" separator and parses the first part as main
 * weather. Each remark section becomes a child parser that shares the main issuance time, and
 * these children are added to the inherited parsers list. parse splits a section into
 * space-separated tokens, joins related neighbouring tokens, and hands each token to a fixed chain
 * of field parsers, where the first to accept it wins. recordDecoded then emits all fields in a
 * fixed order, while altitudes are only computed when a caller invokes calcAltitudes.
 */
package com.eldatia.core.weather;

import android.os.Bundle;

import com.eldatia.core.GenericParser;
import com.eldatia.core.ScratchPadFragment;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetarParser extends GenericParser
{
	/**
	 * Each entry pairs a whole-token regex with one the following token must match, and null
	 * accepts any next token. For example "1" followed by "1/2SM" matches the first entry and
	 * becomes "1 1/2SM". "PK" then "WND" becomes "PK WND", which the fifth entry joins to the next
	 * token, so one field can span three tokens.
	 */
	private static final RelatedPatterns[] relatedPatterns = {
		new RelatedPatterns("\\d", "\\d/\\d(SM)?(V\\d)?"),
		new RelatedPatterns("\\d(( \\d)?/\\d)?(SM)?V\\d", "\\d/\\d(SM)?"),
		new RelatedPatterns("WSHFT", null),
		new RelatedPatterns("PK", "WND"),
		new RelatedPatterns("PK WND", null),
		new RelatedPatterns("CIG", null)
	};
	
	/**
	 * Indexed by the tendency digit 0-8 of the "5" remark group; WxPressureTrend.toString appends
	 * the entry for the parsed digit.
	 */
	private static final String[] trendDescription = {
		"increasing, then decreasing",
		"increasing, then steady; or increasing, then increasing more slowly",
		"increasing steadily or unsteadily",
		"decreasing or steady, then increasing; or increasing, then increasing more rapidly",
		"steady",
		"decreasing, then increasing",
		"decreasing, then steady; or decreasing, then decreasing more slowly",
		"decreasing steadily or unsteadily",
		"steady or increasing, then decreasing; or decreasing, then decreasing more rapidly"
	};
	
	/**
	 * Remark-only values stay null until a parser accepts a matching token; sunshine and
	 * pressureTrend keep only the first such token.
	 */
	private WxString sunshine = null;
	private WxPrecipitationInfo precipitation = null;
	private WxPressureTrend pressureTrend = null;
	private WxWeatherTimes weatherTimes = null;
	private WxAltitudes altitudes = null;
	/**
	 * Set when the whole report, trimmed, ends with "$".
	 */
	private boolean maintenance = false;
	
	public MetarParser(String wx)
	{
		// The private remark constructor passes false here, and parse branches on the inherited
		// main flag to choose main or remark field parsers.
		super(wx, true);
		
		// set default "stale" and "valid" periods
		validPeriod = 60;
		stalePeriod = 60;
		
		// split wx into main (1st) and remarks (rest)
		String[] mainAndRmk = null;
		try
		{
			// Spaces around RMK may repeat, and text with no RMK gives a single part. If split
			// throws, as on null input, mainAndRmk stays null and the constructor returns without
			// parsing or recording.
			mainAndRmk = wx.split(" +RMK +");
		}
		catch(Exception e) {
			// ignore
		}
		// Input made only of separator text splits into an empty array, which this length check
		// catches.
		if(mainAndRmk == null || mainAndRmk.length < 1)
		{
			return;
		}
		
		// parse main wx
		parse(mainAndRmk[0], null);
		
		// parse each remark section (ie. parsers) found
		for(int i = 1; i < mainAndRmk.length; i++)
		{
			// Runs after the main part is parsed, so getIssuance() already holds the main issuance
			// for resolving times written in the remarks.
			parsers.add(new MetarParser(mainAndRmk[i], getIssuance()));
		}
		
		// check for maintenance indicator at end of rmk
		maintenance = wx.trim().endsWith("$");
		
		// Recording happens only after every section is parsed, and the main part first derives
		// flight rules and humidity.
		recordDecoded();
		for(GenericParser p : parsers)
		{
			p.recordDecoded();
		}
	}
	
	/**
	 * Remark sections record nothing themselves; the public constructor calls recordDecoded on
	 * each after construction.
	 */
	private MetarParser(String wxRemarks, Calendar issuanceMain)
	{
		super(wxRemarks, false);
		parse(wxRemarks, issuanceMain);
	}
	
	private void parse(String wx, Calendar issuanceMain)
	{
		String tokens[] = wx.split(" +");
		for(int i = 0; i < tokens.length; i++)
		{
			// single-token attributes and ignores
			if(parseAttribute(tokens[i]) || isIgnoredField(tokens[i]))
			{
				// Tokens consumed here, including the empty ones left behind by joining, skip
				// every other parser.
				continue;
			}
			
			// double-token fields (more complex fields can use pre-composed pseudo-tokens,
			//  which must be scanned for by isRelatedToNextToken)
			if(i < tokens.length - 1 && isRelatedToNextToken(tokens[i], tokens[i + 1]))
			{
				// join tokens[i] and tokens[i + 1] in the next iteration...
				tokens[i + 1] = tokens[i] + " " + tokens[i + 1];
				// The merged pair moves into tokens[i + 1] and the current slot is blanked, so the
				// next iteration sees the pair as one token. A merged token can be joined again if
				// it matches a further entry.
				tokens[i] = "";
			}
			
			//parse station, issuance, wind, vis, vis range, wx conditions, clouds, temp
			else
			{
				// remark wx
				if(!main)
				{
					// Remark-specific parsers go first, then the parsers shared with main weather.
					// parseWeatherTimes only accepts a token when issuanceMain is non-null.
					if(!parsePrecipitation(tokens[i]) &&
						!parseSunshine(tokens[i]) &&
						!parsePressureTrend(tokens[i]) &&
						!parseWeatherTimes(tokens[i], issuanceMain))
					{
						if(!parseWindMain(tokens[i], issuanceMain) &&
							 !parseTemperature(tokens[i], issuanceMain) &&
							 !parseSeaLevelPressure(tokens[i]))
						{
							addUnparsed(tokens[i], issuanceMain);
						}
					}
				}
				
				// main wx
				else
				{
					// Main-weather parsers are tried in this order, and a token that none accepts
					// falls through to wind, temperature and sea-level pressure.
					if(!parseStation(tokens[i]) &&
						!parseIssuance(tokens[i], 6) &&
						!parseWindVariable(tokens[i]) &&
						!parseWindShear(tokens[i]) &&
						!parseHorizontalVisibility(tokens[i]) &&
						!parseVerticalVisibility(tokens[i]) &&
						!parseVisualRangeBase(tokens[i]) &&
						!parseVisualRangeMinMax(tokens[i]) &&
						!parseConditions(tokens[i]) &&
						!parseClouds(tokens[i]))
					{
						if(!parseWindMain(tokens[i], issuanceMain) &&
							!parseTemperature(tokens[i], issuanceMain) &&
							 !parseSeaLevelPressure(tokens[i]))
						{
							addUnparsed(tokens[i], issuanceMain);
						}
					}
				}
			}
		}
		
		// collect unparsed remark tokens into a single remarks attribute
		String unparsedString = getUnparsedString();
		// Remark leftovers become one "remarks" attribute and are cleared, so recordDecoded does
		// not repeat them under "Other". Main-part leftovers stay and are shown as "Other".
		if(!main && !unparsedString.isEmpty())
		{
			addAttribute("remarks", unparsedString, true);
			clearUnparsed();
		}
	}
	
	@Override
	public void recordDecoded()
	{
		// Derived values are built before recording so they appear among the recorded fields. Only
		// the main part has the data they need.
		if(main)
		{
			calcFlightRules();
			calcHumidity();
		}
		
		recordDecoded(station, true, true);
		recordDecoded(issuance, true, true, true);
		recordDecoded(attributes, false, true, true);
		recordDecoded(wind, true, true);
		recordDecoded(windShear, true, true);
		recordDecoded(visibilityHorizontal, true, true, true);
		recordDecoded(visibilityVertical, true, true);
		recordDecoded(visualRangeBase, true, true, true);
		recordDecoded(visualRangeMinMax, false, false, true);
		recordDecoded(conditions, true, true, true);
		recordDecoded(clouds, true, true, true);
		recordDecoded(ceiling, true, true, true);
		recordDecoded(temperatures, false, true, true);
		recordDecoded(humidity, true, true);
		recordDecoded(precipitation, false, true, true);
		recordDecoded(sunshine, true, true);
		recordDecoded(pressureTrend, true, true);
		recordDecoded(weatherTimes, false, true, true);
		recordDecoded(seaLevelPressure, true, true);
		recordDecoded(rules, true, true);
		
		// Cleared after recording so a second call does not emit the same "Other" entry twice.
		String unparsedString = getUnparsedString();
		if(!unparsedString.isEmpty())
		{
			recordDecoded("Other", unparsedString);
			clearUnparsed();
		}
	}
	
	/**
	 * Returns true if thisToken and nextToken form a related pair of tokens
	 * that should be joined and parsed together.
	 */
	private boolean isRelatedToNextToken(String thisToken, String nextToken)
	{
		// The first entry whose patterns fit ends the scan. For example "PK" with "WND" returns
		// true, but "PK" with "12" returns false because no entry's first pattern matches "PK"
		// alone with that next token.
		boolean is = false;
		for(RelatedPatterns rps : relatedPatterns)
		{
			if(thisToken.matches(rps.thisPattern) &&
				(rps.nextPattern == null || nextToken.matches(rps.nextPattern)))
			{
				is = true;
			}
			else
			{
				is = false;
			}
			
			// first is=true stops check cycle
			if(is) break;
		}
		return is;
	}
	
	/**
	 * The amount is read from a digit string. decimal stays 0 for three-digit amounts, which are
	 * whole inches.
	 */
	private class WxPrecipitation extends SimpleValue<Float>
	{
		private int decimal = 0;
		
		public WxPrecipitation(String description, String token)
		{
			super(description, token);
		}
		
		@Override
		protected Float parse(String token, Bundle args)
		{
			// Four digits are hundredths, so "0125" becomes 1.25 in.
			float val = Float.parseFloat(token);
			if(token.length() == 4)
			{
				// 4-digit values are in hundredths of inch
				// and should be displayed with two decimal places
				decimal = 2;
				val = val / 100;
			}
			return val;
		}
		
		@Override
		protected String toString(boolean full)
		{
			// Builds the pattern first, so decimal 2 yields "%.2f in" and decimal 0 yields "%.0f
			// in".
			String fmt = String.format("%%.%df in", decimal);
			String str = String.format(fmt, value);
			
			if(full)
			{
				// convert to cm
				double cm = value * 0.0254 * 100;
				String unit = "cm";
				
				// mm for 4-digit values
				if(decimal == 2)
				{
					unit = "mm";
					cm *= 10;
				}
				
				str += String.format(" (%d %s)", Math.round(cm), unit);
			}
			return str;
		}
	}
	
	private class WxPrecipitationInfo extends ComplexValue<WxPrecipitation>
	{
		/**
		 * Group 1 is the prefix that add dispatches on, and group 2 is the amount.
		 */
		public static final String PATTERN_1H           ="(P)(\\d{4})";
		public static final String PATTERN_6H           ="(6)(\\d{4})";
		public static final String PATTERN_24H          ="(7)(\\d{4})";
		public static final String PATTERN_SNOW_GROUND  ="(4)/(\\d{3})";
		public static final String PATTERN_WE_GROUND    ="(933)(\\d{3})";
		
		public WxPrecipitationInfo(String token)
		{
			add(token);
		}
		
		public void add(String token)
		{
			Pattern pattern1h = Pattern.compile(wholeInput(PATTERN_1H));
			Pattern pattern6h = Pattern.compile(wholeInput(PATTERN_6H));
			Pattern pattern24h = Pattern.compile(wholeInput(PATTERN_24H));
			Pattern patternSnowGround = Pattern.compile(wholeInput(PATTERN_SNOW_GROUND));
			Pattern patternWeGround = Pattern.compile(wholeInput(PATTERN_WE_GROUND));
			Pattern[] patterns = { pattern1h, pattern6h, pattern24h, patternSnowGround, patternWeGround };
			
			// Stops at the first pattern that matches, adding at most one value per token.
			for(Pattern p : patterns)
			{
				Matcher m = p.matcher(token);
				if(m.find())
				{
					if(m.group(1).equals("P"))
					{
						addValue(new WxPrecipitation("precipitation 1h", m.group(2)));
					}
					else if(m.group(1).equals("6"))
					{
						addValue(new WxPrecipitation("precipitation 6h", m.group(2)));
					}
					else if(m.group(1).equals("7"))
					{
						addValue(new WxPrecipitation("precipitation 24h", m.group(2)));
					}
					else if(m.group(1).equals("4"))
					{
						addValue(new WxPrecipitation("snow on ground", m.group(2)));
					}
					else if(m.group(1).equals("933"))
					{
						// The three digits are tenths, so appending "0" lets WxPrecipitation read
						// them as hundredths. "933025" becomes "0250", which is 2.50 in.
						addValue(new WxPrecipitation("water equivalent on ground", m.group(2) + "0"));
					}
					break;
				}
			}
		}
	}
	
	protected boolean parsePrecipitation(String token)
	{
		boolean ok = matches(token, new String[] { WxPrecipitationInfo.PATTERN_1H,
														WxPrecipitationInfo.PATTERN_6H,
														WxPrecipitationInfo.PATTERN_24H,
														WxPrecipitationInfo.PATTERN_SNOW_GROUND,
														WxPrecipitationInfo.PATTERN_WE_GROUND
														});
		// Unlike sunshine and pressure trend, repeated precipitation tokens accumulate into one
		// WxPrecipitationInfo.
		if(ok)
		{
			if(precipitation == null)
			{
				precipitation = new WxPrecipitationInfo(token);
			}
			else
			{
				precipitation.add(token);
			}
		}
		return ok;
	}
	
	private static final String PATTERN_SUNSHINE    ="98(\\d{3})";
	
	protected boolean parseSunshine(String token)
	{
		Pattern pattern = Pattern.compile(wholeInput(PATTERN_SUNSHINE));
		Matcher matcher = pattern.matcher(token);
		// Only the first sunshine token is taken; a later one returns false and falls through to
		// the remaining parsers.
		boolean ok = sunshine == null && matcher.find();
		if(ok)
		{
			int minutes = Integer.parseInt(matcher.group(1));
			
			// convert total minutes to hours and minutes
			int hours = minutes / 60;
			// For example "98096" gives 96 minutes, which becomes "01:36".
			minutes = minutes % 60;
			String val = String.format("%02d:%02d", hours, minutes);
			
			sunshine = new WxString("sun prev day", val);
		}
		return ok;
	}
	
	protected class WxPressureTrend extends SimpleValue<PressureBundle>
	{
		public static final String PATTERN_PRESS_TREND  ="5(\\d)(\\d{3})";
		
		public WxPressureTrend(String description, String token)
		{
			super(description, token);
		}
		
		@Override
		protected PressureBundle parse(String token, Bundle args)
		{
			PressureBundle pb = new PressureBundle();
			Pattern p = Pattern.compile(wholeInput(PATTERN_PRESS_TREND));
			Matcher m = p.matcher(token);
			
			// "52015" gives trend 2 and change 1.5 hPa, since the three digits are tenths. With no
			// match, trend stays -1.
			if(m.find())
			{
				pb.change = Float.parseFloat(m.group(2)) / 10;
				pb.trend = Integer.parseInt(m.group(1));
			}
			
			return pb;
		}
		
		@Override
		protected String toString(boolean full)
		{
			String str = "n/a";
			// Codes 0-3 get "+", 4 gets no sign and 5-8 get "-". A trend of -1 (no match) or 9 has
			// no description entry and prints "n/a".
			if(value.trend >= 0 && value.trend < 9)
			{
				String sign = "";
				if(value.trend < 4) sign = "+";
				else if(value.trend > 4) sign = "-";
				
				str = String.format("%s%.1f hPa", sign, value.change);
				if(full)
				{
					// Converts hPa to inHg and rounds to two decimals. For example 1.5 hPa gives
					// 0.0443, which becomes 0.04, printing "+1.5 hPa (+0.04 inHg)".
					double inHg = value.change * 0.029529983071445;
					inHg = Math.round(inHg * 100) / 100f;
					str += String.format(" (%s%.2f inHg)", sign, inHg);
				}
				str += "\n" + trendDescription[value.trend];
			}
			return str;
		}
	}
	
	private class PressureBundle
	{
		float change = 0;
		/**
		 * -1 marks an unmatched token, so toString prints "n/a".
		 */
		int trend = -1;
	}
	
	protected boolean parsePressureTrend(String token)
	{
		// Only the first pressure-tendency token is accepted.
		boolean ok = pressureTrend == null && matches(token, new String[] { WxPressureTrend.PATTERN_PRESS_TREND });
		if(ok)
		{
			pressureTrend = new WxPressureTrend("press change 3h", token);
		}
		return ok;
	}
	
	protected class WxWeatherTimes extends ComplexValue<WxDateTime>
	{
		/**
		 * Optional two-character condition code, then B (began) or E (ended), then minutes, hours
		 * and minutes, or "MM" for a missing time.
		 */
		public static final String PATTERN_WEATHER_TIMES="(\\D{2})?(B|E)(\\d{2}|\\d{4}|MM)";
		
		public WxWeatherTimes(Calendar cal)
		{
			// The clone becomes values[0], and add reads it as the base for building times.
			addValue(new WxDateTime(null, (Calendar)cal.clone()));
		}
		
		public void add(String token)
		{
			Pattern p = Pattern.compile(WxWeatherTimes.PATTERN_WEATHER_TIMES);
			Matcher m = p.matcher(token);
			
			Calendar cal = getValues().get(0).getValue();  //first is always issuance time
			Bundle args = new Bundle();
			args.putSerializable("calendar", cal);
			args.putInt("adjust", Calendar.MONTH);
			args.putInt("field", Calendar.HOUR);
			
			// wc is declared outside the match loop, so a match without its own condition code
			// reuses the last one seen.
			WeatherCondition wc = null;
			String description;
			
			for(; m.find();)
			{
				String adesc = null;  //action description = began or ended
				String time = null;
				
				for(int i = 1; i <= m.groupCount(); i++)
				{
					if(m.group(i) != null)
					{
						if(conditionMap.containsKey(m.group(i)))
						{
							wc = conditionMap.get(m.group(i));
						}
						else if(m.group(i).equals("B"))
						{
							adesc = "began";
						}
						else if(m.group(i).equals("E"))
						{
							adesc = "ended";
						}
						else if(m.group(i).matches(wholeInput("(\\d{2}|\\d{4})")))
						{
							// Builds day, hour and minute values from the issuance. With the
							// issuance on day 5 at hour 14, "15" becomes "051415".
							time = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
							if(m.group(i).length() == 2)
							{
								time += String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
							}
							time += m.group(i);
						}
						else if(m.group(i).matches(wholeInput("MM")))
						{
							time = "n/a";
						}
						
						// A value is added only once condition, action and time are all known.
						// Action and time then reset while the condition carries over.
						if(wc != null && adesc != null && time != null)
						{
							description = wc.description + " " + adesc;
							addValue(new WxDateTime(description, time, args));
							adesc = null;
							time = null;
						}
					}
				}
			}
		}
	}
	
	protected boolean parseWeatherTimes(String token, Calendar cal)
	{
		// Weather times need an issuance calendar, so a null cal rejects the token and leaves it
		// for the later parsers.
		boolean ok = cal != null && matches(token, new String[] { WxWeatherTimes.PATTERN_WEATHER_TIMES });
		if(ok)
		{
			if(weatherTimes == null)
			{
				weatherTimes = new WxWeatherTimes(cal);
			}
			weatherTimes.add(token);
		}
		return ok;
	}
	
	/**
	 * Built from a ready Double, so parse is never used. 5280 ft prints as "5280 ft (1609 m)".
	 */
	private class WxAltitude extends SimpleValue<Double>
	{
		public WxAltitude(String description, Double value)
		{
			super(description, value);
		}
		
		@Override
		protected Double parse(String object, Bundle args)
		{
			// shouldn't be needed since (pressure||density)Altitude are Double
			return null;
		}
		
		@Override
		protected String toString(boolean full)
		{
			String str = String.format("%d ft", Math.round(value));
			
			if(full)
			{
				double m = value * 0.3048;
				str += String.format(" (%d m)", Math.round(m));
			}
			return str;
		}
	}
	
	private class WxAltitudes extends ComplexValue<WxAltitude>
	{
		public WxAltitudes(String description, double altitude)
		{
			add(description, altitude);
		}
		
		public void add(String description, double altitude)
		{
			addValue(new WxAltitude(description, altitude));
		}
	}
	
	/**
	 * Runs once and needs both pressure and temperatures. It records its own result because it
	 * runs after the constructor's recordDecoded. Any exception resets altitudes to null, so the
	 * getters never see a list holding only the pressure value, and a later call can retry.
	 */
	public void calcAltitudes(double elevation)
	{
		if(altitudes != null || seaLevelPressure == null || temperatures == null) return;
		
		try
		{
			altitudes = new WxAltitudes("pressure alt", ScratchPadFragment.getPressureAltitude(elevation, getAltimeter().floatValue()));
			altitudes.add("density alt", ScratchPadFragment.getDensityAltitude(elevation,
					getTemperature().floatValue(), getDewpoint().floatValue(), getAltimeter().floatValue()));
			recordDecoded(altitudes, false, true, true);
		}
		catch(Exception e)
		{
			altitudes = null;
		}
	}
	
	public void calcHumidity()
	{
		// Computed at most once, and only when temperatures exist. A failure leaves humidity null.
		if(humidity != null || temperatures == null) return;
		
		try
		{
			double rh = ScratchPadFragment.getRelativeHumidity(getTemperature().floatValue(), getDewpoint().floatValue());
			// Rounded to a whole percent, so 67.4 prints "67 %".
			String str = String.format("%d %%", (int)Math.round(rh));
			humidity = new WxString("rel humidity", str);
		}
		catch(Exception e)
		{
			humidity = null;
		}
	}
	
	public boolean getMaintenance()
	{
		return maintenance;
	}
	
	public Double getPressureAlt()
	{
		// Index 0 is the pressure altitude and index 1 the density altitude, matching the order
		// calcAltitudes adds them.
		return altitudes != null ? altitudes.getValues().get(0).getValue() : null;
	}
	
	public Double getDensityAlt()
	{
		return altitudes != null ? altitudes.getValues().get(1).getValue() : null;
	}
	
	/**
	 * A null nextPattern lets thisPattern join to any following token.
	 */
	private static class RelatedPatterns
	{
		String thisPattern;
		String nextPattern;
		
		public RelatedPatterns(String thisPattern, String nextPattern)
		{
			this.thisPattern = thisPattern;
			this.nextPattern = nextPattern;
		}
	}
}
