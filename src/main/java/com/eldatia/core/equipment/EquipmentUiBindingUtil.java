package com.eldatia.core.equipment;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatia.core.R;
import com.eldatia.core.util.UiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Static class to perform UI/equipment list, PBN Pair field, and Other Info manager bindings
 */

public class EquipmentUiBindingUtil
{

    /**
     * Performs OtherInfo screen's bindings
     * @param otherInfoTextView this is text field that contains the current OtherInfo content; when this field
     *                          changes, this decodes the field
     * @param rnpTextView This is the TextView for the RNP field
     */
    public static void bindOtherInfoUI(
            TextView  otherInfoTextView,
            TextView  rnpTextView )
    {
        bindOtherInfoUI( otherInfoTextView, rnpTextView, null, null);
    }


        /**
         * Performs OtherInfo screen's bindings
         */
    public static void bindOtherInfoUI(
                    final TextView  otherInfoTextView,
                    final TextView  rnpTextView,
                    final Spinner   perfSpinner,
                    final TextView  otherMiscInfoTextView)
    {
        // create OtherInfo instance as final for inner-class references
        final OtherInfo otherInfo = new OtherInfo();
        otherInfo.addPropertyChangeListener( new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent p)
            {
                Object source = p.getSource();
                String fieldName = p.getPropertyName();

                switch ( fieldName)
                {
                    case "PBN/":

                        // The text is copied only when it differs. Otherwise rewriting rnpTextView
                        // would fire its watcher again with the same value.
                        if ( !UiUtil.getSafeString( rnpTextView).equals(p.getNewValue())) {
                            UiUtil.copyText(p.getNewValue(), rnpTextView);
                        }
                        break;

                    case "PER/":

                        // The same guard keeps the spinner from re-firing its selection listener
                        // for a value it already shows.
                        if ( !UiUtil.getSafeString( perfSpinner).equals(p.getNewValue())) {
                            UiUtil.copyText(p.getNewValue().toString(), perfSpinner);
                        }
                        break;

                    default:
                        // Any property other than "PBN/" or "PER/" is treated as a change to the
                        // free-form misc part.
                        if ( source instanceof OtherInfo) {
                            UiUtil.copyText(((OtherInfo)source).getMiscOtherInfoEncode(), otherMiscInfoTextView);
                        }

                }

                // check otherinfo encode field. Unlike most fields, the content of this entire field is held and
                // managed by the OtherInfo field and PBN Pair. So, if there is an update to a PBN or PER code, or to the
                // misc Other Info free type field, this also updates.
                if (( source instanceof OtherInfo) && !UiUtil.getSafeString( otherInfoTextView ).equals( source.toString())) {
                    UiUtil.copyText(source, otherInfoTextView);
                }
            }
        });

        // The OtherInfo instance is stored on the view so other code can reach it through the tag.
        otherInfoTextView.setTag( R.id.TAG_EQUIPMENT, otherInfo);


        otherInfoTextView.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // The whole field is parsed first, so the getters below return the new parts.
                otherInfo.replaceContent( s.toString());
                UiUtil.copyText( otherInfo.getPbnEquipment(), rnpTextView);
                UiUtil.copyText( otherInfo.getPerformance(), perfSpinner);
                UiUtil.copyText( otherInfo.getMiscOtherInfoEncode(), otherMiscInfoTextView);
            }
        });

        if ( rnpTextView != null)
            rnpTextView.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    otherInfo.setPbnValue( s.toString());
                }
            });

        if ( perfSpinner != null)
            perfSpinner.setOnItemSelectedListener( new PerformanceSpinnerSelectedItemListener( otherInfo ));

        if (otherMiscInfoTextView != null)
            otherMiscInfoTextView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( hasFocus)
                        return;
                    // Misc text is committed only when the field loses focus, not on each
                    // keystroke.
                    otherInfo.replaceMiscOtherInfoValue( ( (TextView) v).getText().toString() );
                }
            });
    }

    public static class PerformanceSpinnerSelectedItemListener implements AdapterView.OnItemSelectedListener {

        private final OtherInfo otherInfo;

        public PerformanceSpinnerSelectedItemListener( OtherInfo otherInfo)
        {
            this.otherInfo = otherInfo;
        }

        @Override
        public void onItemSelected( AdapterView<?> parent, View v, int position, long id ) {
            otherInfo.setPerformance(parent.getItemAtPosition( position ).toString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Clearing the spinner selection clears the performance value.
            otherInfo.setPerformance( null );
        }
    }

    /**
     * Binds text watchers to existing checkboxes, which will toggle the value in the equipment field, which in turn
     * will trigger events that set the checkbox. If there is an expected decode TextView, it is set as well
     * @param bindEquipment Equipment field that will use the XML ICAO representation of list as well as setter requests
     * @param binding ViewGroup which contains all of the ICAO equipment checkboxes
     * @param decodeTextView TextView that will accept the decoded equipment field. Can be null.
     * @return a HashMap that contains all checkboxes where the key is their ICAO values and their value is their checkbox
     */
    public static HashMap<String, CheckBox> bindEquipmentListeners( final Equipment bindEquipment,
                                                                    final ViewGroup binding,
                                                                    final TextView decodeTextView)
    {

        try {
            // Checkboxes are bound before the equipment listener is added, because that listener
            // looks boxes up in this map.
            final HashMap<String, CheckBox> returnMap = bindListeners(binding, new EquipmentCheckBoxChangeListener(bindEquipment)) ;
            bindEquipment.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent p) {
                    // Equipment changes flow back to the checkboxes. A checkbox's own click
                    // reaches this point with the state it already has, and
                    // CompoundButton.setChecked does nothing when the state is unchanged, so the
                    // loop stops there.
                    processEquipmentPropertyChange( p, returnMap, decodeTextView );
                }
            });

            // Both the map and the equipment object stay reachable from the group through its
            // tags.
            binding.setTag( R.id.TAG_CHECKBOX_MAP, returnMap );
            binding.setTag( R.id.TAG_EQUIPMENT, bindEquipment );

            if ( decodeTextView != null)
                decodeTextView.addTextChangedListener( new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Text edits replace the whole equipment list. replaceEquipment returns
                        // early when the text already matches toString(), which ends the loop
                        // started by setText below.
                        bindEquipment.replaceEquipment( s.toString());
                    }
                });

            return returnMap;
        }
        catch (Exception e)
        {
            String message= String.format( "Exception [%s] occurred while binding checkboxes and decodes to Equipment object", e.getMessage());
            Log.v( "ICAO", message );
            // The exception is logged and then passed on; no partial map is returned.
            throw e;
        }
    }

    /**
     * Binds checkboxes to equipement object. A hashtag of all checkboxes is returned for further processing.
     * @return Returns a Map of all check boxes contained in the ViewGroup designated by the id GROUP_ID where the key
     * will be the ICAO equipment token
     */
    public static HashMap<String, CheckBox> bindEquipmentListeners( final Equipment bindEquipment,
                                                             View parentView, int GROUP_ID, int decodeId ) {

        // If GROUP_ID is not found, binding is null and bindListeners throws. A missing decodeId
        // only leaves the decode view unbound.
        ViewGroup binding = (ViewGroup) parentView.findViewById( GROUP_ID);
        final TextView equipmentDecodeLabel = (TextView) parentView.findViewById(decodeId);

        return bindEquipmentListeners(bindEquipment, binding, equipmentDecodeLabel);
    }

    /**
     * Updates the Equipment from the action of checking or unchecking one of the bound checkboxes
     */
    public static class EquipmentCheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {

        private Equipment equipment;

        public EquipmentCheckBoxChangeListener( Equipment equipment)
        {
            this.equipment = equipment;
        }

        public void onCheckedChanged( CompoundButton button, boolean isChecked)
        {
            Object tag = button.getTag();
            if ( tag == null)
            {
                Log.v("ICAO" , String.format("button [%s][%s] does not contain a tag", button.getId(), button.getText()));
                return;
            }
            // The tag's text is used as the token symbol.
            equipment.setEquipment( tag.toString(), isChecked );
        }
    }

    /**
     * Associates every CheckBox nested in the ViewGroup that has a non-empty String tag with the listener, and
     * collects them into the return HashMap, where the key is the CheckBox's tag. Each tag reflects the ICAO
     * token for a token usable in a flight plan.
     * @param vg View Group that contains nested checkboxes
     * @param listener listener attached to every tagged CheckBox
     * @return HashMap<String, CheckBox> where the String is the token value of the Checkbox's Tag
     */
    public static HashMap<String, CheckBox> bindListeners(final ViewGroup vg, CompoundButton.OnCheckedChangeListener listener ) {

        // A null group throws instead of returning an empty map.
        if ( vg == null)
        {
            String msg = "Null ViewGroup encountered in bindListeners( ViewGroup vg, CompoundButton.OnCheckedChangeListener listener )";
            Log.v( "ICAO" , msg );
            throw new NullPointerException( msg );
        }
        HashMap<String, CheckBox> returnSet = new HashMap<>();


        // process all children of the current VG
        for( int i = 0; i < vg.getChildCount(); i++ )
        {
            View element = vg.getChildAt( i );

            if ( element instanceof ViewGroup )
            {
                // Checkboxes in nested groups are merged in. With a duplicate tag, the later box
                // replaces the earlier one in the map.
                returnSet.putAll( bindListeners((ViewGroup)element, listener ));
            }
            else if ( element instanceof CheckBox )
            {
                final CheckBox checkBox = (CheckBox) element;
                Object tag = element.getTag();

                if ( tag instanceof String )
                {
                    // Only this check trims and upper-cases the tag; the map key is the tag
                    // exactly as written.
                    if ( ((String) tag).trim().toUpperCase().length() > 0)
                    {
                        returnSet.put( (String) element.getTag(), checkBox );
                        checkBox.setOnCheckedChangeListener( listener );
                    }
                    else
                        Log.v( "ICAO" , String.format( "Button [%s] has an empty string tag", checkBox ));
                }
                else
                    Log.v( "ICAO" , String.format( "Button [%s] does not have a string tag", checkBox ));
            }
        }

        return returnSet;
    }

    /**
     * Updates the checkboxes in checkboxToken mapping to match all tokens in the tokens list
     * @param checkBoxToken HashMap where the value is a valid checkbox and key is the respective valid token
     *                      symbol value for that checkbox
     * @param tokens Expected valid tokens where any token not present should have its checkbox set as false
     */
    public static void setCheckBoxes( HashMap<String, CheckBox> checkBoxToken, Collection<String> tokens)
    {
        // The collection is copied to a HashSet for constant-time contains checks.
        setCheckBoxes( checkBoxToken, new HashSet<>( tokens ));
    }

    /**
     * Updates the checkboxes in checkboxToken mapping to match all tokens in the tokens list
     * @param checkBoxToken HashMap where the value is a valid checkbox and key is the respective valid token
     *                      symbol value for that checkbox
     * @param tokens Expected valid tokens where any token not present should have its checkbox set as false
     */
    public static void setCheckBoxes( HashMap<String, CheckBox> checkBoxToken, HashSet<String> tokens)
    {
        for ( Map.Entry<String, CheckBox> entry : checkBoxToken.entrySet())
        {
            // Every mapped box is set, and boxes whose token is absent are unchecked. A box whose
            // state actually changes fires its change listener.
            entry.getValue().setChecked( tokens.contains(entry.getKey()));
        }
    }


    /**
     * Processes a PropertyChange event for an Equipment field without any decode TextView
     * @param p event details
     * @param checkboxEntries checkboxes that are associated with the bound Equipment field
     */
    public static void processEquipmentPropertyChange( PropertyChangeEvent p, HashMap<String, CheckBox> checkboxEntries)
    {
        // A single null entry means the loop below updates no text view.
        processEquipmentPropertyChange( p, checkboxEntries, new TextView[]{ null });
    }

    /**
     * Processes a PropertyChange event for an Equipment field. This will update the correct checkbox and any provided
     * decodeTextView
     * @param p event details
     * @param checkboxEntries checkboxes that are associated with the bound Equipment field
     * @param decodeTextViews this is an optional list of one or more TextView(s) that will contain the entire equipment
     *                        decode string
     */
    public static void processEquipmentPropertyChange( PropertyChangeEvent p, HashMap<String, CheckBox> checkboxEntries, TextView... decodeTextViews)
    {
        // if checkboxEntries does not contain this key, ignore this
        if ( !checkboxEntries.containsKey( p.getPropertyName()))
            return;

        CheckBox cb = checkboxEntries.get( p.getPropertyName());
        try {
            // exception could occur if the value cannot be cast as a boolean
            cb.setChecked( (Boolean) p.getNewValue() );
        }
        catch ( Exception e)
        {
            Log.v("ICAO", String.format("Exception type [%s] message [%s]", e.getClass().getCanonicalName(), e.getMessage()));
        }

        // Each decode view receives the source's toString(), which is the canonical equipment
        // string.
        for( TextView field: decodeTextViews)
            if ( field != null)
                field.setText( p.getSource().toString());
    }
}
