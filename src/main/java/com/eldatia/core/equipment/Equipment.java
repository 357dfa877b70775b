package com.eldatia.core.equipment;

import android.util.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Generic Equipment flight plan field processor and decoder
 */
@SuppressWarnings("SameParameterValue")
public abstract class Equipment
{
    /**
     * Tokens are kept in the order they were added. The canonical order comes from toString().
     */
    private List<String> tokens;
    // Built lazily, so it is best to access this via getValidTokenMap()
    private HashMap<String, Token>  validTokenMap;

    protected PropertyChangeSupport pcs;

    /**
     * @return An array that enumerates all of the available tokens
     */
    abstract Token[] getValidTokenArray();

    /**
     * Custom processing done after a item is added
     * @param item item that was added
     * @return true to stop adding any further items in the current addEquipment( ... ) call
     */
    abstract boolean addItemAfter( String item );

    /**
     * Custom processing performed before an item is added. If this method returns true, the addition of the item should not occur
     * @param item item that will be added
     * @return true if the add should be skipped; false otherwise
     */
    abstract boolean addItemBefore( String item );

    /**
     * Custom processing performed before an item is removed
     * @param item item that will be removed
     * @return true if the removal should be skipped; false otherwise
     */
    abstract boolean removeItemBefore( String item );

    /**
     * Performs any custom validation performed for this equipment type
     * @param item item being validated
     * @param messages list of invalid messages
     * @return true if the item is valid, false otherwise
     */
    abstract boolean validateItemAfter( String item, List<String> messages );

    /**
     * @return The canonical representation of this Equipment list. For non-PBN and non-PER equipment, it is the
     * tokens in their canonical order concatenated together
     */
    public abstract String toString();

    public Equipment()
    {
        //added here to avoid having to declare this in every subclass
        pcs = new PropertyChangeSupport( this );

        tokens = new ArrayList<>();
        // The map cannot be built here: the subclass's token array field is assigned only after
        // this constructor returns, so getValidTokenArray() would still return null at this point.
        validTokenMap = null;
    }

    /**
     * Standard PropertyChangeSupport.addPropertyChangeListener( ... handler ... ), but does nothing if the handler is null.
     * <p/>
     * Equipment.getTokens() will return the list of current tokens in this list, which can be used as the source to a
     * ADT
     * @param handler instance of a PropertyChangeListener
     */
    public void addPropertyChangeListener( PropertyChangeListener handler )
    {
        pcs.addPropertyChangeListener( handler );
    }

    /**
     * Standard removePropertyChangeListener( ... ), but does nothing if the handler is null
     * @param handler handle to a PropertyChangeListener
     */
    public void removePropertyChangeListener( PropertyChangeListener handler )
    {
        pcs.removePropertyChangeListener( handler );
    }

    /**
     * Validates token items
     * @param messages List of invalid values
     * @return true if all tokens are valid and false if any are invalid
     */
    public boolean validate( List<String> messages)
    {
        // Checking stops at the first invalid token, so later tokens add no messages.
        for ( String token: getTokens())
        {
            if ( !validateItem( token, messages))
                return false;
        }
        return true;
    }

    /**
     * Checks to see if an item is supported by the current implementation; triggers a custom validation
     * @param item item that will be validated
     * @param messages list where error messages will be written to
     * @return true if validation of the item is successful, false otherwise
     */
    protected final boolean validateItem( String item, List<String> messages)
    {
        // An unknown symbol fails here, before the subclass check runs.
        if ( !getValidTokenMap().containsKey( item))
        {
            messages.add( String.format( "EquipmentType [%s] not recognized", item));
            return false;
        }

        return validateItemAfter( item, messages);
    }

    /**
     * Ensures that an item is included in the list of supported equipment
     * @param item item to be included
     * @return false if the item was already present; otherwise the result of addItemBefore( ... ) or addItemAfter( ... )
     */
    protected boolean assureToken( String item)
    {
        // Adding a duplicate fires no event and lets the add loop continue.
        if ( containsToken( item))
            return false;

        // A skipped add also returns true, which ends the whole addEquipment(Iterable) loop.
        if ( addItemBefore( item))
            return true;

        getTokens().add( item);
        // The token symbol itself is the property name, with false→true for an add. Listeners pick
        // the checkbox by this name.
        pcs.firePropertyChange( item, false, true);
        // The hook may call assureToken or removeToken again, so one add can fire several events.
        return addItemAfter( item);
    }

    /**
     * Removes a supported equipment item from the list of supported equipment
     * @param item item to be removed
     */
    protected void removeToken( String item)
    {
        // The hook runs even when the item is not in the list.
        if ( removeItemBefore( item))
            return;

        int position = getTokens().indexOf( item);
        if ( position < 0)
            return;

        getTokens().remove( position );
        pcs.firePropertyChange( item, true, false);
    }

    protected boolean containsToken( String item )
    {
        return getTokens().contains( item );
    }

    /**
     * Allows the setting of an equipment value by a boolean. Ensures or removes the value
     * @param item item to be added or removed
     * @param isInUse if true, the item is added, otherwise the item is removed
     */
    public void setEquipment( String item, boolean isInUse)
    {
        if ( isInUse)
            assureToken( item);
        else
            removeToken( item);
    }

    /**
     * Adds the tokenized list of transponder types to the current list
     * @param transponderTypes set of transponder types
     */
    public void addEquipment( String transponderTypes)
    {
        addEquipment( tokenizeEquipment( transponderTypes ));
    }

    /**
     * Adds the list of transponder types to the current list, stopping early if an addition requests it
     * @param transponderTypes set of transponder types
     */
    public void addEquipment( Iterable<String> transponderTypes)
    {
        Iterator<String> iterator = transponderTypes.iterator();

        // The body is empty on purpose. Adding continues until the input runs out or assureToken
        // returns true.
        while( iterator.hasNext() && !assureToken( iterator.next() ))
            ;
    }

    /**
     * Removes any of the valid list of transponder types to the current list. Non-valid tokens are ignored
     * @param transponderTypes set of valid transponder types
     */
    public void removeEquipment( String transponderTypes )
    {
        for( String token: tokenizeEquipment( transponderTypes ))
            removeToken( token );
    }

    /**
     * Replaces entries found in this list with those found in the equipment list represents by eList
     * @param eList that represents the new equipment list
     */
    public void replaceEquipment( Equipment eList )
    {
        replaceEquipment( eList.toString());
    }

    /**
     * Replaces this EquipmentList with the tokenized list that was passed
     * @param transponderTypes String containing a list of transponder
     */
    public void replaceEquipment( String transponderTypes )
    {
        // If the input already equals the canonical string, nothing is changed and no events fire.
        // This stops a decode text view from feeding its own update back in.
        if ( toString().equals( transponderTypes))
            return;

        List<String> newTokens = tokenizeEquipment( transponderTypes );

        // The loop runs backwards so that removing the current entry does not shift entries that
        // have not been visited yet.
        for ( int i = getTokens().size()-1; i >= 0; --i)
        {
            String item = getTokens().get(i);
            // This is a token match against the tokenized input, not a substring test on the raw
            // string.
            if ( !newTokens.contains( item ))
                removeToken( item);
        }

        addEquipment( transponderTypes );
    }

    /**
     * Tokenizes an equipment string that will be added or removed from the current list
     * @param equipement a string containing multiple tokens
     * @return List of individual tokens
     */
    static List<String> tokenizeEquipment(String equipement)
    {
        ArrayList<String> tokens = new ArrayList<>();

        if ( equipement == null) {
            return tokens;
        }


        // Each letter is upper-cased, and at most one following digit is joined to it. Every other
        // character is skipped. For example, "sd e1j12" gives S, D, E1, J1; the trailing "2" is
        // dropped.
        for (int i = 0; i < equipement.length(); i++)
        {
            char token = equipement.charAt(i);
            if (!Character.isAlphabetic(token))
                continue;

            String val = Character.toString(token).toUpperCase();
            if (i + 1 < equipement.length() && Character.isDigit(equipement.charAt(i+1)))
            {
                val += equipement.charAt(++i);
            }
            tokens.add(val);
        }
        return tokens;
    }

    /**
     * @return Returns the list of  symbols represented by the current list of equipment
     */
    public final List<String> getTokens()
    {
        return tokens;
    }

    protected HashSet<String> loadSet( int start, int end)
    {
        // Both ends are inclusive. loadSet(2, 5) returns the symbols at indexes 2, 3, 4 and 5.
        HashSet<String> result = new HashSet<>(end - start + 1);
        for( int i = start; i<end+1; i++)
            result.add( getValidTokenArray()[i].getSymbol());
        return result;
    }

    /**
     * Supports ensuring a mutually-exclusive item is added to the equipment list. In the case where this
     * collection contains the item, all other items in the collection are removed from the list of tokens
     * @param item item to be processed
     * @param itemList list of alternate items that must be then removed
     * @return true if the collection contains the item and the other items were removed
     */
    protected boolean removeMutuallyExclusive( String item, Collection<String> itemList )
    {
        try
        {
            if (!itemList.contains( item))
                return false;
        }
        catch (Exception e)
        {
            Log.e("ICAO", String.format("Unexpected Error [%s]", e.getMessage()));
        }

        // Every member except the item itself is removed. The item is not added here.
        for (String k : itemList )
        {
            if ( k.equals( item))
                continue;

            removeToken( k );
        }

        return true;
    }

    /**
     * Simple ensures that an item is in this tokens list
     * @param itemList list of items that must be validated
     * @return true if all items in the list are found in the tokens list
     */
    protected boolean containsAll( Collection<String> itemList )
    {
        for( String item: itemList )
            if ( !getTokens().contains( item ))
                return false;
        return true;
    }

    /**
     * @return a HashMap with the keys as the token symbols and the values as the Token objects
     */
    protected HashMap<String, Token> getValidTokenMap()
    {
        // The map is built once from the array; later changes to the array are not reflected.
        if ( validTokenMap == null)
        {
            validTokenMap = new HashMap<>( getValidTokenArray().length);
            for (Token token: getValidTokenArray())
                validTokenMap.put( token.getSymbol(), token );
        }

        return validTokenMap;
    }



}
