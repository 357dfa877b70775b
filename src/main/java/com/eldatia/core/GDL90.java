/*
 * Drives a native GDL90 decoder from Java. The constructor loads the "gdl90" library and creates
 * the native handles. addFragment pushes received bytes into the decoder, and getDataObjects then
 * drains every complete message, dispatching on its type. Decoded AHRS, traffic, heartbeat, text,
 * radar and aerodrome objects are appended to the caller's list, while counters and device values
 * go to dataStats. The validGPS flag, set from heartbeats, marks satellite and altitude stats
 * until a valid position is reported. Static helpers convert between coordinates and block numbers
 * and expand radar block pixels.
 */
package com.eldatia.core;

import android.util.Log;

import java.util.List;

public class GDL90 {
    public static final String ALTITUDE = "Altitude";
    public static final String SATS_LOCKED = "Sats Locked";
    public static final String SATS_VISIBLE = "Sats Visible";

    public static final int GDL90_DUAL = 0x444e;
    public static final int GDL90_DUAL_STATUS = 0x007a;
    public static final int GDL90_DUAL_AHRS = 0x0100;

    public static final int GDL90_ILEVIL = 0x4c45;
    public static final int GDL90_ILEVIL_STATUS = 0x0001;
    public static final int GDL90_ILEVIL_AHRS = 0x0101;

    public static final int GDL90_STRATUX = 0x5358;
    public static final int GDL90_STRATUX_STATUS = 0x0101;
    public static final int GDL90_SKYRADAR_AHRS_STATUS = 0x006b;
    public static final int GDL90_SKYRADAR_AHRS_DATA = 0x0066;

    public static final int GDL90_IFRAME_APDU = 0;

    public static final int GDL90_TRAFFIC = 20;
    public static final int GDL90_OWNSHIP = 10;
    public static final int GDL90_GEOALTITUDE_OWNSHIP = 11;
    public static final int GDL90_UPLINK = 7;
    public static final int GDL90_HEARTBEAT = 0;

    public static final int GDL90_BASIC_REPORT = 30;
    public static final int GDL90_LONG_REPORT = 31;

    public static final int GDL90_PRODUCTID_DLAC = 0x0000019d;
    public static final int GDL90_PRODUCTID_NEXRAD = 63;
    public static final int GDL90_PRODUCTID_CONUS_NEXRAD = 64;

    public static final int FISB_AD_NONE = 0;
    public static final int FISB_AD_ASCII = 1;
    public static final int FISB_AD_DLAC = 2;
    public static final int FISB_AD_DLAC_DICT = 3;
    public static final int FISB_AD_ASN1 = 4;
    public static final int FISB_AD_GRAPHICAL = 8;

    public static final int GBR_RES_HI = 1;
    public static final int GBR_RES_MED = 5;
    public static final int GBR_RES_LO = 9;

    public static final int GDL90_PRODUCTID_AERODROME = 0x08;

    /**
     * handle is passed to addFragment and getNextMessage. msgHandle holds the message currently
     * being decoded and is read by every parse call. partials is passed to getAPDU on each uplink
     * frame.
     */
    private long handle;
    private long msgHandle;
    private long partials;
    private long iFrameHandle;

    public DataStats dataStats;
    /**
     * Starts false and is overwritten by each parsed heartbeat. Until a heartbeat reports a valid
     * position, the satellite and altitude stats are added with the flag argument set.
     */
    public boolean validGPS = false;

    /**
     * The library must be loaded before any native init call, so loadLibrary comes first.
     * DataStats is created with 10 as its second argument.
     */
    public GDL90(BaseActivity activity) {
        System.loadLibrary("gdl90");
        handle = init();
        msgHandle = initMessage();
        partials = initPartials();
        iFrameHandle = initIFrame();

        dataStats = new DataStats(activity, 10);
    }

    /**
     * Only buffers bytes in the native decoder. Nothing is decoded or reported until
     * getDataObjects is called.
     */
    public void addFragment(byte[] buffer, int len) {
        addFragment(handle, buffer, len);
    }

    /**
     * Fills a fresh IFrame from the current uplink message held in msgHandle. A negative native
     * result means the message has no frame, and null is returned.
     */
    private IFrame getFirstIFrame() {
        IFrame iFrame = new IFrame();

        if (getFirstIFrame(msgHandle, iFrame) < 0) {
            return null;
        }

        return iFrame;
    }

    /**
     * Passes the previous frame's data pointer and length so the native side can locate the
     * following frame. The same IFrame object is overwritten and returned, so its fields must be
     * used before calling this again. Returns null when no frame follows.
     */
    private IFrame getNextIFrame(IFrame iFrame) {
        if (getNextFrame(msgHandle, iFrame.data, iFrame.len, iFrame) < 0) {
            return null;
        }

        return iFrame;
    }

    /**
     * Filled by parseVendorStatus. battery is not read from the device directly; reportStatus
     * derives it from batteryRaw.
     */
    public static class ADSBStatus {
        public String device;
        public String firmware = null;
        public int battery = 0;
        public int batteryRaw = 0;
        public boolean charging = false;
        public int error = 0;
        public int satsLocked = 0;
        public int satsConnected = 0;
        public int adsbTowers = 0;
        public float cpuTemp = 0;
        public boolean cpuTempValid = false;

        public ADSBStatus(String device) {
            this.device = device;
        }
    };

    /**
     * Filled by parseHeartbeat. Its validGPS value is copied into the outer validGPS by
     * reportHeartbeat.
     */
    public static class ADSBHeartbeat {
        public int secondsSince0000Z = 0;
        public boolean validUTCtime = false;
        public int uplinkReceived = 0;
        public int otherReceived = 0;
        public boolean validGPS = false;
        public boolean gpsBattLow = false;
        public boolean maintenanceRequired = false;
    };

    /**
     * Publishes only fields holding real values: zero counts, an empty or null firmware string and
     * a zero error are skipped. The error code is formatted as four hex digits.
     */
    private void reportStatus(ADSBStatus status) {
        if (status.firmware != null && !status.firmware.equals("")) {
            dataStats.addDataStat(status.device, "Firmware", status.firmware);
        }
        if (status.satsLocked > 0) {
            dataStats.addDataStat(status.device, SATS_LOCKED, status.satsLocked, !validGPS);
        }
        if (status.satsConnected > 0) {
            dataStats.addDataStat(status.device, SATS_VISIBLE, status.satsConnected, !validGPS);
        }
        if (status.adsbTowers > 0) {
            dataStats.addDataStat(status.device, "ADS-B Towers", status.adsbTowers);
        }
        if (status.error != 0) {
            dataStats.addDataStat(status.device, "Error", String.format("%04X", status.error), true, true);
        }
        // Only the "Dual" device gets its raw battery value rescaled and a charging stat. Every
        // other device uses batteryRaw as a percentage unchanged.
        if (status.device.equalsIgnoreCase("Dual")) {
            // scaling of the raw battery value depends on whether AHRS data is being reported
            boolean hasAHRS = dataStats.isDataStatAvailable(status.device, "AHRS");

            // The result is clamped to 0..100. With AHRS, a raw value of 3850 gives
            // round((3850-3600)/5) = 50. Without AHRS, 3800 gives round(300/6) = 50, and 3400
            // gives a negative value that is clamped to 0.
            status.battery = Math.max(Math.min(Math.round((status.batteryRaw -(hasAHRS ? 3600f : 3500f)) / (hasAHRS ? 5f : 6f)), 100), 0);

            dataStats.addDataStat(status.device, "Charging", status.charging ? "yes" : "no");
        }
        else {
            status.battery = status.batteryRaw;
        }

        // A battery of 0 is never shown. The last argument flags a low battery, which is true only
        // when not charging and at 10 percent or less.
        if (status.battery > 0) {
            dataStats.addDataStat(status.device, "Battery", String.format("%d%%", status.battery), true, !status.charging && status.battery <= 10);
        }
        if (status.cpuTempValid) {
            dataStats.addDataStat(status.device, "CPU Temp", String.format("%.1f\u00B0C", status.cpuTemp));
        }
    }

    /**
     * Uplink and other counts and the GPS state are always published. The battery and maintenance
     * entries appear only when their bits are set.
     */
    private void reportHeartbeat(ADSBHeartbeat heartbeat) {
        dataStats.addDataStat("GDL90", "UAT Uplink", heartbeat.uplinkReceived);
        dataStats.addDataStat("GDL90", "UAT Basic/Long", heartbeat.otherReceived);
        dataStats.addDataStat("GDL90", "GPS Position", heartbeat.validGPS ? "valid" : "none");
        if (heartbeat.gpsBattLow) {
            dataStats.addDataStat("GDL90", "GPS Battery", "low", true, true);
        }
        if (heartbeat.maintenanceRequired) {
            dataStats.addDataStat("GDL90", "Maintenance", "required", true, true);
        }

        validGPS = heartbeat.validGPS;
    }

    /**
     * Loops until getNextMessage returns a negative value, so one call drains every message
     * decodable from fragments added so far. Decoded objects are appended to mDataObjects in
     * message order. Known types are decoded whatever onlyRawMessages is; that flag only decides
     * whether unrecognised types are logged.
     */
    public void getDataObjects(List<Object> mDataObjects, boolean onlyRawMessages) {
        int msgType = getNextMessage(handle, msgHandle);

        while (msgType >= 0) {
            // Three vendor message families are matched on a character code. Each is then split by
            // a vendor-specific subtype read with getVendorMessageType, and an unknown subtype is
            // recorded as a four-digit hex stat.
            if (msgType == 'S') {
                int vendorType = getVendorMessageType(msgHandle, GDL90_STRATUX);
                if (vendorType == GDL90_STRATUX_STATUS) {
                    ADSBStatus status = new ADSBStatus("Stratux");

                    if (parseVendorStatus(msgHandle, GDL90_STRATUX, status)) {
                        dataStats.addDataStat("Stratux", "Status");

                        reportStatus(status);
                    }
                }
                else {
                    dataStats.addDataStat("Stratux", String.format("%04X", vendorType));
                }
            }
            else if (msgType == 'L') {
                int vendorType = getVendorMessageType(msgHandle, GDL90_ILEVIL);
                if (vendorType == GDL90_ILEVIL_AHRS) {
                    AHRSData ahrs = new AHRSData();

                    if (parseILevilAHRS(msgHandle, ahrs)) {
                        mDataObjects.add(ahrs);
                        dataStats.addDataStat("iLevil", "AHRS");
                    }
                }
                else if (vendorType == GDL90_ILEVIL_STATUS) {
                    ADSBStatus status = new ADSBStatus("iLevil");

                    if (parseVendorStatus(msgHandle, GDL90_ILEVIL, status)) {
                        dataStats.addDataStat("iLevil", "Status");

                        reportStatus(status);
                    }
                }
                else {
                    dataStats.addDataStat("iLevil", String.format("%04X", vendorType));
                }
            }
            else if (msgType == GDL90_DUAL_STATUS) {
                ADSBStatus status = new ADSBStatus("Dual");

                if (parseVendorStatus(msgHandle, GDL90_DUAL, status)) {
                    dataStats.addDataStat(status.device, "Status");

                    reportStatus(status);
                }
            }
            else if (msgType == 'D') {
                int vendorType = getVendorMessageType(msgHandle, GDL90_DUAL);
                if (vendorType == GDL90_DUAL_AHRS) {
                    AHRSData ahrs = new AHRSData();

                    if (parseDualAHRS(msgHandle, ahrs)) {
                        mDataObjects.add(ahrs);
                        dataStats.addDataStat("Dual", "AHRS");
                    }
                }
                else {
                    dataStats.addDataStat("Dual", String.format("%04X", vendorType));
                }
            }
            else if (msgType == GDL90_SKYRADAR_AHRS_DATA) {
                // The payload is a comma-separated text record that is used only when it starts
                // with "RPYL," and has at least six fields. Fields 1, 2 and 5 are in tenths:
                // "RPYL,-125,30,x,y,15" gives roll -12.5, pitch 3.0 and lateral 1.5.
                String csv = parseSkyRadarAHRS(msgHandle);

                if (csv.startsWith("RPYL,")) {
                    String[] parts = csv.split(",");
                    if (parts.length > 5) {
                        AHRSData ahrs = new AHRSData();
                        try {
                            ahrs.roll = Float.parseFloat(parts[1]) / 10;
                            ahrs.pitch = Float.parseFloat(parts[2]) / 10;
                            ahrs.lateralDegrees = Float.parseFloat(parts[5]) / 10;
                            ahrs.validLateralDegrees = true;
                            ahrs.validPitch = true;
                            ahrs.validRoll = true;
                            ahrs.provider = "SkyRadar";

                            mDataObjects.add(ahrs);
                            dataStats.addDataStat("Skyradar", "AHRS");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            else if (msgType == GDL90_SKYRADAR_AHRS_STATUS) {
                dataStats.addDataStat("Skyradar", "AHRS Status");
            }
            else if (msgType == GDL90_OWNSHIP) {
                OwnshipTrafficReport traffic = new OwnshipTrafficReport();

                if (parseTraffic(msgHandle, traffic)) {
                    mDataObjects.add(traffic);
                    dataStats.addDataStat("GDL90", "Ownship");
                }
            }
            else if (msgType == GDL90_TRAFFIC) {
                OtherTrafficReport traffic = new OtherTrafficReport();

                if (parseTraffic(msgHandle, traffic)) {
                    mDataObjects.add(traffic);
                    dataStats.addDataStat("GDL90", "Traffic");
                }
            }
            else if (msgType == GDL90_GEOALTITUDE_OWNSHIP) {
                int alt = parseGeoAltitude(msgHandle);
                // Altitudes of -10000 or below are discarded and no stat is recorded.
                if (alt > -10000) {
                    dataStats.addDataStat("GDL90", ALTITUDE, alt, !validGPS);
                }
            }
            else if (msgType == GDL90_UPLINK) {
                // Walks every I-frame of the uplink message. Only APDU frames are handed to
                // getAPDU, which uses the shared partials handle and returns false when no
                // complete APDU is available.
                IFrame iFrame = getFirstIFrame();

                while (iFrame != null) {
                    if (iFrame.type == GDL90_IFRAME_APDU) {
                        APDU apdu = new APDU();

                        if (getAPDU(partials, iFrame.data, iFrame.len, apdu)) {
                            if (apdu.productId == GDL90_PRODUCTID_DLAC) {
                                // The native DLAC decoder writes into this 600-byte buffer, and
                                // only its first len bytes become the string.
                                byte payload[] = new byte[600];

                                int len = parseDLAC(apdu.data, apdu.len, payload);

                                mDataObjects.add(new String(payload, 0, len));
                                dataStats.addDataStat("GDL90", "DLAC", null);
                            }
                            else if (apdu.productId == GDL90_PRODUCTID_CONUS_NEXRAD || apdu.productId == GDL90_PRODUCTID_NEXRAD) {
                                GBR gbr = new GBR();

                                // getGBRheader fills the block fields, and the product id is
                                // copied from the APDU afterwards. Headers for which it returns 0
                                // or less are dropped.
                                if (getGBRheader(apdu.data, apdu.len, gbr) > 0) {
                                    gbr.productId = apdu.productId;
                                    mDataObjects.add(gbr);
                                    dataStats.addDataStat("GDL90", "NEXRAD", null);
                                }
                            }
                            else if (apdu.productId == GDL90_PRODUCTID_AERODROME) {
                                // Only aerodrome products with version 2 and record format 2 are
                                // turned into text headers. Others are ignored silently.
                                if (getAerodromeProductVersion(apdu.data) == 2 &&
                                        getAerodromeRecordFormat(apdu.data) == 2) {
                                    AerodromeTextHeader aerodrome = new AerodromeTextHeader(apdu);

                                    mDataObjects.add(aerodrome);
                                    dataStats.addDataStat("GDL90", "Aerodrome", null);
                                }
                            }
                        }
                    }
                    // Continues from the frame just handled. The loop ends when getNextIFrame
                    // returns null.
                    iFrame = getNextIFrame(iFrame);
                }
            }
            else if (msgType == GDL90_HEARTBEAT) {
                ADSBHeartbeat heartbeat = new ADSBHeartbeat();
                if (parseHeartbeat(msgHandle, heartbeat)) {
                    mDataObjects.add(heartbeat);
                    dataStats.addDataStat("GDL90", "Heartbeat");

                    reportHeartbeat(heartbeat);
                }
            }
            else if (msgType == GDL90_BASIC_REPORT) {
                dataStats.addDataStat("GDL90", "Report Basic");
            }
            else if (msgType == GDL90_LONG_REPORT) {
                dataStats.addDataStat("GDL90", "Report Long");
            }
            else if (onlyRawMessages) {
                dataStats.addDataStat(String.format("- %02X -", msgType), null);
                logRawMessage();
            }

            msgType = getNextMessage(handle, msgHandle);
        }
    }

    /**
     * Writes a hex dump of the current message to the verbose log. Each row holds 16 bytes as hex,
     * followed by a character column.
     */
    private void logRawMessage() {
        GDL90RawMessage msg = new GDL90RawMessage();

        getRawMessage(msgHandle, msg);

        StringBuilder buf = new StringBuilder();
        StringBuilder charBuf = new StringBuilder();

        for (int i = 0; i < msg.len; i++) {
            // A full row is flushed when the 17th, 33rd and later bytes are reached, so the final
            // partial or full row is appended after the loop.
            if ((i % 16) == 0 && i > 0) {
                buf.append("  ");
                buf.append(charBuf);
                buf.append("\n");

                // reset charBuf
                charBuf.setLength(0);
            }

            buf.append(String.format("%02X ", msg.data[i]));
            // Bytes below 0x20 are shifted by 0x2400 into the Unicode Control Pictures block, so
            // they print as visible symbols. Each byte adds two characters to charBuf.
            charBuf.append(String.format("%c ", msg.data[i] + (msg.data[i] < 0x20 ? 0x2400 : 0)));
        }

        // charBuf holds two characters per byte, so length/2 is the number of bytes on the last
        // row. For 20 bytes, 4 remain, and 12 groups of three spaces align the character column.
        if (charBuf.length() > 0) {
            for (int i = 0; i < (16 - charBuf.length()/2); i++) {
                buf.append("   ");
            }
        }

        buf.append("  ");
        buf.append(charBuf);

        Log.v("GDL90 Message", buf.toString());
    }

    /**
     * Latitude is cut into 4-minute rows and longitude into 48-minute columns, with 450 columns
     * per row; negative longitude is first moved into 0..360. For 40.5, -75: the row is (int)607.5
     * = 607 and the column is (int)(285*60/48) = 356, so the block is 607*450+356 = 273506.
     */
    public static int computeBlock(double latitude, double longitude) {
        return ((int) (latitude * 60 / 4)) * 450 + (int) ((longitude < 0 ? 360 + longitude : longitude) * 60 / 48);
    }

    public static BaseGeoPoint blockToLoc(int block) {
        // The integer division picks the row and the remainder the column, giving the block's
        // lower-left corner. For 273506, this is row 607 and column 356, which gives latitude
        // 2428/60.0 ≈ 40.467 and longitude 284.8, moved to -75.2 below.
        double latitude = (block / 450) * 4 / 60.0;
        double longitude = (block % 450) * 48 / 60.0;

        if (longitude >= 180) {
            longitude -= 360.0;
        }

        return new BaseGeoPoint(latitude, longitude);
    }

    /**
     * The native call fills a fixed 128-element array from the block bytes.
     */
    public static int[] getPixels(byte gbrData[]) {
        int[] pixels = new int[128];

        getGBRPixels(gbrData, pixels);

        return pixels;
    }

    private static native void getGBRPixels(byte gbrData[], int[] pixels);
    private native long init();
    private native long initMessage();
    private native long initPartials();
    private native long initIFrame();
    private static native int getAerodromeProductVersion(long packet);
    private static native int getAerodromeRecordFormat(long packet);
    private static native byte[] getAerodromeTextData(long packet, int len, AerodromeTextHeader header);
    private static native int getGBRheader(long packet, int len, GBR header);
    private static native int[] getGBREmptyList(int blockNumber, int resolution, byte data[]);

    private static class IFrame {
        public long data;
        public int len;
        public int type;
    }

    public static class APDU {
        public long data;
        public int len;
        public int productId;
    }

    public static class GDL90RawMessage {
        public int len = 0;
        public byte data[] = null;
    }

    native private void freeHandles(long handle, long msgHandle);
    native private int addFragment(long handle, byte buffer[], int len);
    private native int getNextMessage(long handle, long msgHandle);
    private native int getRawMessage(long msgHandle, GDL90RawMessage rawMessage);
    private native int getFirstIFrame(long msgHandle, IFrame iFrame);
    private native int getNextFrame(long msgHandle, long lastData, int lastLen, IFrame iFrame);
    private native boolean getAPDU(long partials, long data, int len, APDU apdu);
    private native int parseDLAC(long data, int len, byte payload[]);
    private native boolean parseTraffic(long msgHandle, TrafficReport traffic);
    private native int parseGeoAltitude(long msgHandle);
    private native void repackBuffer(long msgHandle);
    private static native boolean parseHeartbeat(long msgHandle, ADSBHeartbeat heartbeat);
    private static native boolean parseVendorStatus(long msgHandle, int vendorCode, ADSBStatus heartbeat);
    private static native int getVendorMessageType(long msgHandle, int vendorCode);
    private static native boolean parseILevilAHRS(long msgHandle, AHRSData ahrsData);
    private static native boolean parseDualAHRS(long msgHandle, AHRSData ahrsData);
    private static native String parseSkyRadarAHRS(long msgHandle);

    public static class GBR {
        public int productId;
        public int blockNumber;
        public int resolution;
        public boolean isRLE;
        public byte data[];

        /**
         * Returns null for run-length-encoded blocks. For other blocks, the native list is built
         * from the block number, resolution and data.
         */
        public int[] getEmptyList() {
            if (isRLE) return null;

            return getGBREmptyList(blockNumber, resolution, data);
        }
    }

    public static class AerodromeHeader {
        public int productVersion;
        public int referencePoint;
        public String location;
        public int recordFormat;
        public int reportCount;
    }

    public static class AerodromeTextHeader extends AerodromeHeader {
        public int number;
        public int year;
        public int active;
        public int len;
        public String text;

        /**
         * The native call fills the inherited and own header fields directly on this object and
         * returns the text bytes. When it returns null, text stays null. The bytes are decoded
         * with the platform default charset.
         */
        public AerodromeTextHeader(APDU apdu) {
            byte data[] = getAerodromeTextData(apdu.data, apdu.len, this);

            if (data != null) {
                text = new String(data);
            }
        }
    }

    public static class Altitude {
        public int alt;

        public Altitude(int alt) {
            this.alt = alt;
        }
    }

    public static final class AHRSData
    {
        public float roll;
        public boolean validRoll;
        public float pitch;
        public boolean validPitch;
        public float lateralDegrees;
        public boolean validLateralDegrees;
        public String provider;
    }

    public static class TrafficReport {
        public float lat;
        public float lon;
        public int alt;
        public int hdg;
        public int horizVelocity;
        public int verticalVelocity;
        public int nic;
        public int nac;
        public int targetId;
        public String callSign;

        public boolean validLocation;
        public boolean validAltitude;
        public boolean validHeading;
        public boolean trafficAlert;
        public boolean validVerticalVelocity;
        public boolean validHorizVelocity;

        public double getNicRadius() {
            return getRadius(nic, nicRadius);
        }
        public double getNacRadius() {
            return getRadius(nac, nacRadius);
        }

        /**
         * Codes 1..arr.length map to entry code-1, and 0 or any other out-of-range code gives 0.
         * For example, nic 1 gives 37040 and nac 11 gives 3.
         */
        private double getRadius(int val, double arr[]) {
            if (val > 0 && val <= arr.length) return arr[val - 1];
            return 0;
        }

        private double[] nicRadius = {37040,14816,7408,3704,1852,1111.2,    370.40000000000003,       185.20000000000002,       75,    25,  7.5 };
        private double[] nacRadius = {18520, 7408,3704,1852, 926,  555.6,   185.20000000000002,       92.60000000000001,       30,    10,  3};
    }

    public static class OwnshipTrafficReport extends TrafficReport {
    }

    public static class OtherTrafficReport extends TrafficReport {
    }
}
