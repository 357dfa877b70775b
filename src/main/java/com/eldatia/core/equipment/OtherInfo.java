/*
 * Holds an other-information section as prefix and value pairs, where a prefix is three capital
 * letters and a slash. parseContent splits text into a map, and setValue routes each entry to one
 * of three stores. The PBN/ value lives in a RnavRnpEquipment, PER/ in a normalized string, and
 * every other prefix in a misc map. getValueMap and toString rebuild the combined content from
 * those stores. Changes fire a PropertyChangeEvent named after the prefix, and the PBN equipment's
 * own events are relayed to this object's listeners under PBN/.
 */
package com.eldatia.core.equipment;

import com.eldatia.core.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtherInfo {

	/**
	 * Starting index for the parse scan; with start and end both 0, the first addContentValueToMap
	 * call stores nothing when the text begins with a prefix.
	 */
	static final  int NO_VALUE	= 0;
	public static final String PBN_PFX = "PBN/";
	public static final String PER_PFX = "PER/";
	private static final char WACK = '/';


	/**
	 * Matches a prefix such as PBN/ or PER/: three capitals after a word boundary, then a slash,
	 * so capitals glued to a preceding letter do not start a new item.
	 */
	private static final Pattern prefix 			= Pattern.compile("\\b[A-Z]{3}[/]");


	// unknown other info
	private Map<String, String> miscValue 			= new HashMap<>();
	
	// Other info properties
	private String perValue;
	
	protected PropertyChangeSupport pcs 						= new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener){
		pcs.addPropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String property, PropertyChangeListener listener){
		pcs.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener){
		pcs.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String property, PropertyChangeListener listener){
		pcs.removePropertyChangeListener(property, listener);
	}


	// forwards PBN equipment changes to this object's listeners
	private PropertyChangeListener pbn 	= new PropertyChangeListener() {
											@Override
											public void propertyChange(PropertyChangeEvent evt) {
												// Listeners on PBN/ get the equipment's encoding,
												// read after the change, as the new value.
												pcs.firePropertyChange(PBN_PFX, evt, getPbnValue());
											}
										};

	private RnavRnpEquipment pbnEquipment = new RnavRnpEquipment();

	{
		// Instance initializers run in textual order, so this block must stay below the pbn and
		// pbnEquipment fields or it would see nulls.
		getPbnEquipment().addPropertyChangeListener(pbn);
	}


	public OtherInfo() {}





	/**
	 * Copies through getValueMap, so the new object gets its own misc map and PBN equipment and
	 * none of the source's listeners.
	 */
	public OtherInfo(OtherInfo otherInfo) {
		this(otherInfo.getValueMap());
	}

	/** This constructor expects a String of "XXX/value" items; each value runs until the next prefix. */
	public OtherInfo(String otherInfoString) {
		this(parseContent(otherInfoString));
	}

	/**
	 * this() runs the field initializers, including the PBN listener hookup, before any content is
	 * added.
	 */
	public OtherInfo(Map<String, String> otherInfoMap) {
		this();
		addContent(otherInfoMap);
	}
	
	
	public void replaceContent(OtherInfo otherInfo){
		replaceContent(otherInfo.getValueMap());
	}

	public void replaceContent(String content){
		Map<String, String> map = parseContent(content);
		replaceContent(map);
	}
	

	/**
	 * Keys held now but absent from omap are cleared with an empty value before omap is applied.
	 * getValueMap returns a fresh map, so clearing entries inside the loop does not disturb the
	 * iteration.
	 */
	public void replaceContent(Map<String, String> omap){

		for (Iterator<String> iterator = getValueMap().keySet().iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			if(!omap.containsKey(key)){
				setValue(key, "");
			}
		}

		addContent(omap);
	}


	public void addContent(String content){
		Map<String, String> map = parseContent(content);
		addContent(map);
	}

	public void addContent(Map<String, String> omap){

		for (Entry<String, String> entry : omap.entrySet()) {
			setValue(entry);
		}
	}

	public void setValue(Entry<String, String> item){
		setValue(item.getKey(), item.getValue());
	}

	/**
	 * Keys are full prefixes including the slash, as parseContent produces them; any key other
	 * than PBN/ and PER/ goes to the misc map.
	 */
	public void setValue(String key, String value){
		switch(key){
			case PBN_PFX:	setPbnValue(value);		break;
			case PER_PFX:	setPerformance(value);	break;
			default:		setMiscValue(key, value);
		}
	}
	

	/**
	 * When the text equals the current misc encoding, nothing is parsed or fired.
	 */
	public void replaceMiscOtherInfoValue(String otherinfo){

		if(getMiscOtherInfoEncode().equals(otherinfo))
			return;
		
		Map<String, String> omap = parseContent(otherinfo);
		
		replaceMiscOtherInfoValue(omap);
	}
	

	/**
	 * Only misc keys missing from omap are cleared. PBN/ and PER/ change only if omap itself
	 * carries them, because addContent still applies every entry.
	 */
	public void replaceMiscOtherInfoValue(Map<String, String> omap){

		// iterate over a copy, since clearing a value removes it from the misc map
		for (Iterator<String> iterator = new ArrayList<>(getMiscValueMap().keySet()).iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			if(!omap.containsKey(key)){
				setValue(key, "");
			}
		}

		addContent(omap);
	}

	/**
	 * A blank value removes the key and a non-blank one replaces it. Each event is built before
	 * the map changes, so it carries the old value. Nothing fires when setting an equal value or
	 * clearing an absent key.
	 */
	public void setMiscValue(String key, String value){
		String strip = stripLeading(value);
		if(StringUtil.isNullOrWhitespace(strip)){
			if (getMiscValueMap().containsKey(key)) {
				PropertyChangeEvent evt = new PropertyChangeEvent(this, key, getValue(key), strip);
				getMiscValueMap().remove(key);
				pcs.firePropertyChange(evt);
			}
		}else if(!Objects.equals(getMiscValueMap().get(key), strip)) {
			PropertyChangeEvent evt = new PropertyChangeEvent(this, key, getValue(key), strip);
			putMiscValue(key, strip);
			pcs.firePropertyChange(evt);
		}
	}


	/**
	 * Builds a new map on each call; PER/ and PBN/ appear only when non-blank, and the misc
	 * entries are added last.
	 */
	public Map<String, String> getValueMap(){
		Map<String, String> upd_map = new HashMap<>(getMiscValueMap().size()+2);
		
		if(!StringUtil.isNullOrWhitespace(getPerformance()))
			upd_map.put(PER_PFX, getPerformance());
		
		if(!StringUtil.isNullOrWhitespace(getPbnValue()))
			upd_map.put(PBN_PFX, getPbnValue());

		upd_map.putAll(getMiscValueMap());
		return upd_map;
	}


	public String getValue(String key){

		switch(key) {
			case PER_PFX:
				return getPerformance();
			case PBN_PFX:
				return getPbnValue();
			default:
				return getMiscValueMap().containsKey(key) ? getMiscValueMap().get(key) : null;
		}
	}
	

	/**
	 * The value is compared with the equipment's own encoding, so a matching value is not
	 * reapplied. Otherwise the equipment is replaced, and listeners hear of it through the pbn
	 * relay rather than from here.
	 */
	public void setPbnValue(String value) {

		String strip = stripLeading(value);

		if(Objects.equals(strip, getPbnValue()))
			return;

		getPbnEquipment().replaceEquipment(strip);
	}


	public RnavRnpEquipment getPbnEquipment() {
		return pbnEquipment;
	}


	private String getPbnValue(){
		return getPbnEquipment() == null ? null : getPbnEquipment().toString();
	}
	
	private String getPbnEncode(){
		String val = getPbnValue();
		if(StringUtil.isNullOrWhitespace(val))
			return null;
		return PBN_PFX + val;
	}
	
	
	/**
	 * null stays null. Other input runs through stripLeading with '/', stripTrailing with ':' and
	 * upper-casing before the comparison, so input differing only in case fires nothing.
	 */
	public void setPerformance(String perValue) {
		String strip;
		if(perValue == null){
			strip = null;
		}else{
			strip = stripLeading(perValue);
			strip = StringUtil.stripTrailing(strip, ':');
			strip = strip.toUpperCase();
		}

		if (Objects.equals(strip, getPerformance()))
			return;

		// Notify all listeners of the change
		PropertyChangeEvent evt = new PropertyChangeEvent(this, PER_PFX, this.perValue, strip);
		
		this.perValue = strip;

		pcs.firePropertyChange(evt);
	}
	

	public String getPerformance() {
		return StringUtil.stripTrailing(perValue, ':');
	}
	
	
	/**
	 * Returns null for a null or empty performance value, otherwise the value behind its PER/
	 * prefix.
	 */
	public String getPerformanceEncode(){
		String perf = getPerformance();
		if(StringUtil.isNullOrEmpty(perf))
			return null;
		return PER_PFX + perf;
	}


	private void putMiscValue(Entry<String, String> entry) {
		putMiscValue(entry.getKey(), entry.getValue());
	}
	
	private void putMiscValue(String key, String value) {
		getMiscValueMap().put(key, value);
	}
	
	private Map<String, String> getMiscValueMap() {
		return miscValue;
	}

	/**
	 * Joins key and value of each misc entry through conditionalAppend, in HashMap iteration order
	 * rather than the order they were added.
	 */
	public String getMiscOtherInfoEncode(){
		if(getMiscValueMap() == null) return null;
		StringBuilder builder = new StringBuilder();
		for (Entry<String, String> i : getMiscValueMap().entrySet()) {
			StringUtil.conditionalAppend(builder, i.getKey() + i.getValue());
		}
		return builder.toString();
	}
	
	
	
	
	/**
	 * Copies through the copy constructor rather than super.clone, so the class need not implement
	 * Cloneable and the copy shares no state.
	 */
	@Override
	public OtherInfo clone() {
		return new OtherInfo(this);
	}


	/**
	 * Same joining as the misc encoding, but over getValueMap, so PER/ and PBN/ are included.
	 */
	public String toString(){
		StringBuilder s = new StringBuilder();
		for (Entry<String, String> i : getValueMap().entrySet()) {
			s = StringUtil.conditionalAppend(s, i.getKey() + i.getValue());
		}
		return s.toString();
	}
	
	
	/**
	 * Each match closes the item begun at the previous match, and the tail after the last match is
	 * added after the loop. For "PBN/A1B2 PER/C" the matches sit at 0 and 9, giving PBN/ the value
	 * "A1B2 " with its trailing space, and PER/ the value "C". A prefix with nothing after it is
	 * dropped, a repeated prefix keeps its last value, and null input throws at trim.
	 */
	public static Map<String, String> parseContent(String otherInfoString){

		otherInfoString = otherInfoString.trim()
										.toUpperCase();

		Matcher matcher = prefix.matcher(otherInfoString.toUpperCase());

		Map<String, String> otherInfoMap = new HashMap<>();

		int start = NO_VALUE;
		int end = NO_VALUE;

		while(matcher.find()){
			
			addContentValueToMap(otherInfoMap, otherInfoString, start, end, matcher.start());
			start = matcher.start();
			end = matcher.end();
		}
		// add last one
		addContentValueToMap(otherInfoMap, otherInfoString, start, end, otherInfoString.length());


		return otherInfoMap;

	}

	/**
	 * s and s2 bound the prefix and s2 and e its value; an empty value, s2 equal to e, adds
	 * nothing.
	 */
	private static void addContentValueToMap(Map<String, String> otherInfoMap, String otherInfoString, int s, int s2, int e){
		if(s2>=e)
			return;
		String s3 = otherInfoString.substring(s, s2);
		String s4 = otherInfoString.substring(s2, e);
		otherInfoMap.put(s3,s4);
	}


	public static String stripLeading(String s) {
		return StringUtil.stripLeading(s, WACK);
	}

}
