package com.eldatia.core.equipment;

import java.util.List;

/**
 * Describes the ICAO equipment field. This class enforces certain aliasing actions: some items are
 * automatically added or removed together with the composite item S (L, O and V).
 */
@SuppressWarnings("WeakerAccess")
public class IcaoEquipment extends Equipment
{

        /**
         * This order sets both the toString() output order and the indexes used by loadSet.
         */
        private Token[] validTokenArray =
                {
                        new Token("N", "Nil -- clears all current equipment"),
                        new Token("S", "Standard: VOR, ILS, VHF Radio Comm"),
                        new Token("A", "GBAS Landing System"),
                        new Token("B", "LPV (APV/SBAS)"),
                        new Token("C", "LORAN"),
                        new Token("D", "DME"),
                        new Token("E1","FMC Waypoint Reporting (FMC WPR)"),
                        new Token("E2","Flight Information Services (D-FIS)"),
                        new Token("E3","Pre-departure Clearance (PDC)"),
                        new Token("F", "ADF - Automatic Direction Finder"),
                        new Token("G", "GNSS - Global Navigation Satellite System"),
                        new Token("H", "HF RTF - High Frequency Radio Telephone"),
                        new Token("I", "Inertial Navigation"),
                        new Token("J1", "ATN VDL Mode 2"),
                        new Token("J2", "FANS 1/A HFDL"),
                        new Token("J3", "FANS 1/A HFDL VDL Mode A"),
                        new Token("J4", "FANS 1/A HFDL VDL Mode Z"),
                        new Token("J5", "FANS 1/A MSAT"),
                        new Token("J6", "FMC Waypoint Reporting (FMC WPR)"),
                        new Token("J7", "ATN VDL Mode 3"),
                        new Token("K", "MLS"),
                        new Token("L", "ILS"),
                        new Token("M1", "ATC RTF INMARSAT"),
                        new Token("M2", "ATC RTF MTSAT"),
                        new Token("M3", "ATC RTF Iridium"),
                        new Token("O", "VOR"),
                        new Token("R", "RNAV/RNP Capable (PBN)"),
                        new Token("T", "TACAN"),
                        new Token("U", "UHF Radio Comm"),
                        new Token("V", "VHF Radio Comm"),
                        new Token("W", "RVSM"),
                        new Token("X", "MNPS"),
                        new Token("Y", "VHR 8.33 kHz Radio Channel Spacing"),
                        new Token("Z", "Other")
                };

    @Override
    Token[] getValidTokenArray() {
        return validTokenArray;
    }

    /**
     * Constructs an empty instance
     */
    public IcaoEquipment()
    {
        super ();
    }

    /**
     * Construct an IcaoEquipment object from the list of tokens that will be tokenized. If an N character is found in
     * the string, all other characters are cleared from the new instance and only the N token is set.
     * @param equipment a string of characters that will be processed and set in the current instance once this
     *                  constructor completes
     */
    public IcaoEquipment( String equipment)
    {
        this();
        // If an upper-case N appears anywhere in the string, only N is added, so "SDN" yields just
        // N.
        addEquipment( (equipment.contains( "N")) ? "N": equipment);
    }


    @Override
    boolean addItemAfter(String item)
    {
        // Adding N removes every other token. Each removal goes through removeToken, so listeners
        // see every change.
        if ( "N".equals(item ))
        {
            // this could be called from the constructor, so it must fully trip all removal triggers
            for ( int i = getTokens().size()-1; i >= 0; --i )
            {
                String t = getTokens().get(i);
                if ( "N".equals( t ))
                    continue;
                removeToken( t);
            }
        }
        else if ( "S".equals( item))
        {
            // Adding S adds L, O and V. Each call re-enters addItemAfter.
            assureToken( "L");
            assureToken( "O");
            assureToken( "V");
        }
        else if ( containsToken( "L")
                && containsToken("O")
                && containsToken("V"))
        {
            assureToken( "S");
        }

        // Any token other than N removes N.
        if ( !"N".equals( item))
            removeToken( "N");

        // This hook never stops an addEquipment batch early.
        return false;
    }

    @Override
    boolean addItemBefore(String item) {
        return false;
    }

    @Override
    boolean removeItemBefore(String item)
    {
        // removing any element of the composite S also removes S
        if ( "L".equals( item ) || "O".equals( item ) || "V".equals( item ))
            removeToken( "S");
        return false;
    }

    @Override
    public String toString()
    {
        // An empty list prints as "N".
        if ( getTokens().size() == 0)
            return "N";

        StringBuilder result = new StringBuilder();
        for (Token t: getValidTokenArray())
        {
            String key = t.getSymbol();
            // L, O and V are left out while S is present, because S implies them. The tokens S, L,
            // O, V, G, D print as "SDG".
            if ( !containsToken( key )
                    || (("L".equals(key) || "O".equals(key) || "V".equals(key))
                     && containsToken("S")))
                continue;

            result.append( key );
        }
        return result.toString();
    }

    @Override
    boolean validateItemAfter(String item, List<String> messages)
    {
        // Only the base check against the token table applies.
        return true;
    }
}
