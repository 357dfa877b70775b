/*
 * Checks the GDL90 decoder end to end by building byte frames in the test and feeding them in two
 * fragments. frame wraps a message with a CRC, flag bytes and escapes; dlac packs text into 6-bit
 * characters; uplink places that text in an uplink message as product 413. The test joins a
 * heartbeat, a copy of it with a broken CRC, a traffic report, an ownship report and a METAR
 * uplink into one stream. It splits the stream inside the uplink, so the first pass yields three
 * objects and the second completes the fourth.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feeds GDL90 frames to the native decoder through GDL90, split over two fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class GDL90DecoderTest {

    /** GDL90 framing: flags, CRC-16-CCITT (initial 0) sent LSB first, 0x7D/0x7E escaped. */
    static byte[] frame(int[] msg, boolean badCrc) {
        // Table-free CRC-16-CCITT with polynomial 0x1021: for each byte, the high byte of the CRC
        // is shifted through eight polynomial steps, then XORed with the CRC shifted left by eight
        // and with the data byte, masked to 16 bits.
        int crc = 0;
        for (int b : msg) {
            int t = (crc >> 8) << 8;
            for (int i = 0; i < 8; i++)
                t = (t << 1) ^ ((t & 0x8000) != 0 ? 0x1021 : 0);
            crc = (t ^ (crc << 8) ^ (b & 0xFF)) & 0xFFFF;
        }
        if (badCrc)
            crc ^= 0x0101;
        int[] all = Arrays.copyOf(msg, msg.length + 2);
        // The low byte goes first, after the message and before escaping, so a CRC byte equal to
        // 0x7E or 0x7D is escaped too.
        all[msg.length] = crc & 0xFF;
        all[msg.length + 1] = crc >> 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (int b : all) {
            // Any 0x7E or 0x7D inside the frame becomes 0x7D followed by the byte XOR 0x20; for
            // example, 0x7E is sent as 0x7D 0x5E. Only the two flags stay bare.
            if (b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                b ^= 0x20;
            }
            out.write(b);
        }
        out.write(0x7E);
        return out.toByteArray();
    }

    /** DLAC: A-Z are 1..26, ' '..'?' are 32..63, ended by RS (29); 6 bits each, MSB first. */
    static int[] dlac(String text) {
        // One extra slot holds the record separator that ends the text.
        int[] codes = new int[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            codes[i] = c >= 'A' && c <= 'Z' ? c - 'A' + 1 : c;
        }
        codes[text.length()] = 29;
        // Rounds the bit count up to whole bytes. For example, "A" gives the codes 1 and 29, which
        // is 12 bits: 000001 011101 packs into 0x05 and 0xD0.
        int[] bytes = new int[(codes.length * 6 + 7) / 8];
        for (int bit = 0; bit < codes.length * 6; bit++)
            if ((codes[bit / 6] >> (5 - bit % 6) & 1) != 0)
                bytes[bit / 8] |= 0x80 >> (bit % 8);
        return bytes;
    }

    /** Uplink (7): time of reception, UAT header, one APDU I-frame with product 413 text. */
    static int[] uplink(String text) {
        // 436 bytes: one message id byte, three time-of-reception bytes left at zero and the
        // 432-byte UAT uplink payload; bytes not set here stay zero.
        int[] msg = new int[436];
        msg[0] = 7;
        msg[10] = 0x20;             // UAT header: application data valid
        int[] t = dlac(text);
        int len = 4 + t.length;     // APDU header (product 413, time hh:mm) + text
        // The frame length is nine bits split over two bytes. For the test's 48-character METAR,
        // dlac gives 49 codes, 294 bits and 37 bytes, so len is 41: byte 12 becomes 20 and byte 13
        // becomes 0x80.
        msg[12] = len >> 1;
        msg[13] = (len & 1) << 7;   // frame type 0: APDU
        // The product id 413 straddles two bytes: its bits above the low six go in byte 14, and
        // its low six bits fill the top of byte 15.
        msg[14] = 413 >> 6;
        msg[15] = (413 & 0x3F) << 2;
        msg[16] = 12 << 2;          // 12:00
        for (int i = 0; i < t.length; i++)
            msg[18 + i] = t[i];
        return msg;
    }

    @Test
    public void decodesFramesSplitAcrossFragments() {
        // heartbeat and traffic report: the examples of the GDL 90 specification
        int[] heartbeat = {0x00, 0x81, 0x41, 0xDB, 0xD0, 0x08, 0x02};
        int[] traffic = {0x14, 0x00, 0xAB, 0x45, 0x49, 0x1F, 0xEF, 0x15, 0xA8, 0x89, 0x78, 0x0F, 0x09,
                0xA9, 0x07, 0xB0, 0x01, 0x20, 0x01, 0x4E, 0x38, 0x32, 0x35, 0x56, 0x20, 0x20, 0x20, 0x00};
        // ownship at 40.0N 105.0W, 6000 ft, NIC 8, NACp 9, 100 kt, track 90
        int[] ownship = {0x0A, 0x00, 0xA0, 0x00, 0x01, 0x1C, 0x71, 0xC7, 0xB5, 0x55, 0x55, 0x11, 0x89,
                0x89, 0x06, 0x40, 0x00, 0x40, 0x01, 'O', 'W', 'N', ' ', ' ', ' ', ' ', ' ', 0x00};
        String metar = "METAR KXYZ 121853Z 27010KT 10SM CLR 20/10 A3000=";

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(frame(heartbeat, false));
        stream.writeBytes(frame(heartbeat, true));      // bad CRC: dropped
        stream.writeBytes(frame(traffic, false));
        stream.writeBytes(frame(ownship, false));
        stream.writeBytes(frame(uplink(metar), false));
        byte[] bytes = stream.toByteArray();
        // The uplink frame alone is over 440 bytes (436, two CRC bytes and the flags), so cutting
        // 200 bytes from the end always lands inside it.
        int split = bytes.length - 200;                 // inside the uplink frame

        // A bare anonymous BaseActivity supplies the activity the decoder's constructor takes; its
        // only override returns 0.
        GDL90 gdl90 = new GDL90(new BaseActivity() {
            @Override
            protected int getFragmentViewID() {
                return 0;
            }
        });
        List<Object> objects = new ArrayList<>();
        gdl90.addFragment(Arrays.copyOf(bytes, split), split);
        gdl90.getDataObjects(objects, false);
        // The dropped bad-CRC heartbeat and the incomplete uplink leave three objects: heartbeat,
        // traffic and ownship.
        assertEquals(3, objects.size());
        byte[] rest = Arrays.copyOfRange(bytes, split, bytes.length);
        gdl90.addFragment(rest, rest.length);
        // The same list is passed again and grows to four, so the decoder appends to it rather
        // than replacing its contents.
        gdl90.getDataObjects(objects, false);
        assertEquals(4, objects.size());

        GDL90.ADSBHeartbeat hb = (GDL90.ADSBHeartbeat) objects.get(0);
        assertTrue(hb.validGPS);
        assertTrue(hb.validUTCtime);
        assertEquals(0xD0DB, hb.secondsSince0000Z);
        assertEquals(1, hb.uplinkReceived);
        assertEquals(2, hb.otherReceived);
        // The heartbeat's GPS-valid flag is also kept on the decoder itself, not only on the
        // returned object.
        assertTrue(gdl90.validGPS);

        GDL90.OtherTrafficReport tr = (GDL90.OtherTrafficReport) objects.get(1);
        assertTrue(tr.validLocation && tr.validAltitude && tr.validHeading);
        assertEquals(44.90708, tr.lat, 1e-4);
        assertEquals(-122.99488, tr.lon, 1e-4);
        assertEquals(5000, tr.alt);
        assertEquals(45, tr.hdg);
        assertEquals(123, tr.horizVelocity);
        assertEquals(64, tr.verticalVelocity);
        assertEquals(10, tr.nic);
        assertEquals(9, tr.nac);
        assertEquals(0xAB4549, tr.targetId);
        assertEquals("N825V", tr.callSign.trim());
        assertFalse(tr.trafficAlert);

        GDL90.OwnshipTrafficReport own = (GDL90.OwnshipTrafficReport) objects.get(2);
        assertEquals(40.0, own.lat, 1e-4);
        assertEquals(-105.0, own.lon, 1e-4);
        assertEquals(6000, own.alt);
        assertEquals(90, own.hdg);
        assertEquals(100, own.horizVelocity);
        assertEquals("OWN", own.callSign.trim());

        // The uplink comes back as the plain decoded text, so the DLAC round trip must reproduce
        // the METAR exactly, without the record separator.
        assertEquals(metar, objects.get(3));
    }
}
