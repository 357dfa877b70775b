/*
 * Decodes a 32-bit ARINC 429 word held in four bytes into a reusable Decoded record: the label
 * comes from one byte, and binary (BCN) and BCD readings come from the other three. The Flag
 * values and their aliases name the sign and status bits, and flag2str turns a flag into text for
 * logging.
 */
package com.eldatia.core.flightdata;

public class ARINC429 {

    /**
     * Filled in place by Decode, so one instance can be reused for each word; the S fields hold
     * copies of the plain BCD values.
     */
    static class Decoded {
        // 429 data
        int label;
        // BCD or BCN field?
        ARINC429.Flag bcdFlag;
        ARINC429.Flag bcnFlag;
        // BCD data
        int bcdFull;
        int bcdFullS;
        int bcd;
        int bcdS;
        // BCN data
        int bcnFull;
        int bcn;
        int sdi;
    }

    enum Flag{
        ARINC_00, ARINC_01, ARINC_10, ARINC_11,
        ARINC_00_BCN,
        ARINC_11_BCN
    }

    /**
     * The sign and direction aliases share only the two values 00 and 11, so for example
     * ARINC_NORTH == ARINC_PLUS.
     */
    public static final Flag ARINC_PLUS = Flag.ARINC_00;
    public static final Flag ARINC_NORTH = Flag.ARINC_00;
    public static final Flag ARINC_EAST = Flag.ARINC_00;
    public static final Flag ARINC_RIGHT = Flag.ARINC_00;
    public static final Flag ARINC_TO = Flag.ARINC_00;
    public static final Flag ARINC_ABOVE = Flag.ARINC_00;

    public static final Flag ARINC_MINUS = Flag.ARINC_11;
    public static final Flag ARINC_SOUTH = Flag.ARINC_11;
    public static final Flag ARINC_WEST = Flag.ARINC_11;
    public static final Flag ARINC_LEFT = Flag.ARINC_11;
    public static final Flag ARINC_FROM = Flag.ARINC_11;
    public static final Flag ARINC_BELOW = Flag.ARINC_11;

    public static final Flag ARINC_NODATA = Flag.ARINC_01; // 01: “Not Computed” (Data 0s)
    public static final Flag ARINC_FUNCTEST = Flag.ARINC_10; // 10: “Functional Test” (Data 0s)
    public static final Flag ARINC_NORMAL = Flag.ARINC_00_BCN; // 00: “Normal Operation” (Data Valid)
    public static final Flag ARINC_FAILWARN = Flag.ARINC_11_BCN; // 11: “Failure Warning” (Data Invalid)

    public static void Decode(Decoded d, byte[] rbuf, int i) {
        Decode(d, rbuf, i, false);
    }

    public static void Decode(Decoded d, byte[] rbuf, int i, boolean invert) {
        if (invert) {
            // Data arrives bit-inverted
            for (int x = i; x < rbuf.length; x++) {
                // Inversion rewrites the caller's array in place from index i to its end, not just
                // the four bytes of the word.
                rbuf[x] = (byte) (rbuf[x] ^ 0xFF);
            }
        }
        int wd;
        // Byte i+3 holds the label with its bit order mirrored; reverse undoes that.
        d.label = reverse(rbuf[i + 3] & 0xFF);
        // Byte i+1 goes to bits 8-15, byte i to bits 16-23 and byte i+2 to bits 0-7.
        wd = ((rbuf[i] & 0xFF) << 16) | ((rbuf[1 + i] & 0xFF) << 8) | (rbuf[2 + i] & 0xFF);
        d.sdi = wd & 0b11;
        // Sign-extends the 21-bit field from bit 20: wd 0x100000 gives 0xFFF00000, i.e. -1048576,
        // and bcn then shifts out the two SDI bits arithmetically, giving -262144.
        d.bcnFull = (wd & 0x1FFFFF) | ((0 != (wd & 0x100000)) ? 0xFFE00000 : 0);
        d.bcnFlag = (0 != (wd & 0x100000)) ? Flag.ARINC_11 : Flag.ARINC_00;
        d.bcn = d.bcnFull >> 2;
        // Reads two BCD nibbles as a decimal number: low byte 0x42 gives 4*10+2 = 42. bcd does the
        // same two bits higher, so wd 0x108 also gives 42.
        d.bcdFull = (((wd >> 0) & 0xf) + 10 * ((wd >> 4) & 0xf));
        d.bcdFullS = d.bcdFull;
        d.bcd = (((wd >> 2) & 0xf) + 10 * ((wd >> 6) & 0xf));
        d.bcdS = d.bcd;
        d.bcdFlag = Flag.ARINC_00;
    }

    /**
     * Mirrors the low eight bits, e.g. 0x01 becomes 0x80 and 0x03 becomes 0xC0.
     */
    private static int reverse(int b) {
        int x = 0;
        for (int i = 0; i < 8; i++) {
            if (0 != (b & (1 << (i & 0x7)))) {
                x |= (0x80 >> i);
            }
        }
        return x;
    }

    public static final String flag2str(Flag f) {
        switch (f) {
            case ARINC_00:
                return "Plus";
            case ARINC_01:
                return "Not Computed";
            case ARINC_10:
                return "Func. Test";
            case ARINC_11:
                return "Minus";
            case ARINC_11_BCN:
                return "Failure";
        }
        return "Unknown";
    }
}
