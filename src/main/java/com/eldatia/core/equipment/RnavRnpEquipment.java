/*
 * Holds RNAV and RNP codes from a fixed table and keeps them consistent through the hooks
 * Equipment calls around adds and removals. A group code (B1, C1, D1, O1) stands for its
 * sub-codes. Adding the group code adds every member, adding the last missing member adds the
 * group code, and removing a member drops it. S1 with S2, and A1 with L1, are handled as exclusive
 * pairs. toString prints codes in table order and folds a full group into its group code.
 */
package com.eldatia.core.equipment;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class RnavRnpEquipment extends Equipment {

    /**
     * The sets and the constructor pick entries by index, so reordering this array changes them.
     */
    private Token[] validTokenArray = new Token[] {
            new Token("A1", "RNAV 10 (RNP 10)"),
            new Token("B1", "RNAV 5: GNSS, DME/DME, VOR?DME, INS or IRS, LORAN-C"),
            new Token("B2", "RNAV 5: GNSS"),
            new Token("B3", "RNAV 5: DME DME"),
            new Token("B4", "RNAV 5: VOR DME"),
            new Token("B5", "RNAV 5: INS or IRS"),
            new Token("B6", "RNAV 5: LORAN-C"),
            new Token("C1", "RNAV 2: GNSS, DME/DME, DME/DME/IRU"),
            new Token("C2", "RNAV 2: GNSS"),
            new Token("C3", "RNAV 2: DME/DME"),
            new Token("C4", "RNAV 2: DME/DME/IRU"),
            new Token("D1", "RNAV 1: GNSS, DME/DME, DME/DME/IRU"),
            new Token("D2", "RNAV 1: GNSS"),
            new Token("D3", "RNAV 1: DME/DME"),
            new Token("D4", "RNAV 1: DME/DME/IRU"),
            new Token("O1", "RNP 1: GNSS, DME/DME, DME/DME/IRU"),
            new Token("O2", "RNP 1: GNSS"),
            new Token("O3", "RNP 1: DME/DME"),
            new Token("O4", "RNP 1: DME/DME/IRU"),
            new Token("L1", "RNP approach w/ Baro VNAV"),
            new Token("S1", "RNP approach w/ RF"),
            new Token("S2", "RNP approach wo/ RF")
    };



    // these loads the sets and helps with adding B1 -when B2, B3, B4 are found etc.


    private HashSet<String> rnav5 = loadSet(2,6);
    /**
     * Indices 8 to 10 are C2 to C4, as 2 to 6 above are B2 to B6. The sets that follow cover D2 to
     * D4, O2 to O4, then S1 and S2. They must stay below validTokenArray, which they read.
     */
    private HashSet<String> rnav2 = loadSet(8,10);
    private HashSet<String> rnav1 = loadSet(12,14);
    private HashSet<String> rnp1 = loadSet(16,18);
    private HashSet<String> mutualExclRnpApproach = loadSet(20,21);
    /**
     * Filled by the constructor with entries 0 and 19, A1 and L1.
     */
    private HashSet<String> mutualExclRnpRnav = new HashSet<>(2); // custom set


    public RnavRnpEquipment() {
        mutualExclRnpRnav.add(getValidTokenArray()[0].getSymbol());
        mutualExclRnpRnav.add(getValidTokenArray()[19].getSymbol());
    }


    public RnavRnpEquipment(String rnavrnp){
        this(tokenizeEquipment(rnavrnp));
    }

    public RnavRnpEquipment(Iterable<String> rnavrnpEquipmentList) {
        this();
        addEquipment(rnavrnpEquipmentList);
    }


    /**
     * Rebuilding from the token list runs the add hooks again.
     */
    @Override
    public RnavRnpEquipment clone() {
        return new RnavRnpEquipment(getTokens());
    }


    @Override
    Token[] getValidTokenArray() {
        return validTokenArray;
    }


    /**
     * The approach pair is tried first; the A1 and L1 pair only when removeMutuallyExclusive
     * returns false for it.
     */
    @Override
    boolean addItemBefore(String item) {


        if(!removeMutuallyExclusive(item, mutualExclRnpApproach))
            removeMutuallyExclusive(item, mutualExclRnpRnav);

        return false;
    }



    /**
     * The chain stops at the first family whose letter matches, since testSuperSet returns true
     * for any item with that letter. Items such as A1 or S1 pass through all four.
     */
    @Override
    boolean addItemAfter(String item) {


        if(!(testSuperSet(item, "B1", rnav5) ||
                testSuperSet(item, "C1", rnav2) ||
                testSuperSet(item, "D1", rnav1)))
            testSuperSet(item, "O1", rnp1);

        return false;
    }



    /**
     * Adding the group code adds every member, and adding a member adds the group code once all
     * members are held. For example, with B2 to B5 held, adding B6 also adds B1.
     */
    private boolean testSuperSet(String item, String checkVal, Collection<String> consistsOf){

        if(item.charAt(0) != checkVal.charAt(0))
            return false;

        if(item.equals(checkVal)){
            for (String i : consistsOf) {
                assureToken(i);
            }
        }else if(containsAll(consistsOf)){
            assureToken(checkVal);
        }
        return true;
    }

    /**
     * Removing C3, for instance, also removes C1, so a group code never outlasts one of its
     * members.
     */
    @Override
    boolean removeItemBefore(String item) {
        // remove any B1, C1, D1, O1 items that remain before the others are deleted

        if(rnav5.contains(item))
            removeToken("B1");
        else if(rnav2.contains(item))
            removeToken("C1");
        else if(rnav1.contains(item))
            removeToken("D1");
        else if(rnp1.contains(item))
            removeToken("O1");

        return false;
    }



    @Override
    public boolean validateItemAfter(String item, List<String> equipmentList) {
        return true;
    }






    /**
     * With A1, B1, B2 to B6 and D2 held, the output is "A1B1D2"; the sub-codes stay held, and only
     * printing omits them.
     */
    @Override
    public String toString() {


        StringBuilder builder = new StringBuilder();

        for (Token t : getValidTokenArray()){

            String s = t.getSymbol();

            // skip the B, C, D and O sub-codes when the matching
            // "all permitted sensors" code (B1, C1, D1, O1) is present
            if(s.startsWith("B") && !"B1".equals(s) && containsToken("B1"))
                continue;
            if(s.startsWith("C") && !"C1".equals(s) && containsToken("C1"))
                continue;
            if(s.startsWith("D") && !"D1".equals(s) && containsToken("D1"))
                continue;
            if(s.startsWith("O") && !"O1".equals(s) && containsToken("O1"))
                continue;

            if(containsToken(s))
                builder.append(s);
        }


        return builder.toString();
    }


}
