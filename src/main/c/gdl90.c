/*
 * libgdl90: native side of com.eldatia.core.GDL90.
 *
 * Written from the public GDL 90 Data Interface Specification (framing, CRC, heartbeat, ownship,
 * traffic, geometric altitude and uplink messages), the public UAT uplink / FIS-B formats (UAT
 * header, information frames, APDU header, DLAC text, NEXRAD global block representation, text
 * records of text/graphic products) and from the Java callers in GDL90.java.
 *
 * Handles are pointers to calloc'd structs handed to Java as jlong:
 *   init()         Stream    bytes received by addFragment, not yet framed
 *   initMessage()  Message   the last message taken by getNextMessage (ID byte + payload)
 *   initPartials() Partials  segments of segmented APDUs waiting for the rest of their product
 *   initIFrame()   IFrame    the C view of one uplink information frame
 * I-frame and APDU data pointers handed to Java point into the Message (or into Partials for a
 * reassembled product) and stay valid until the next getNextMessage (or the next getAPDU).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STREAM_SIZE (3 * 65536)
#define MESSAGE_SIZE 2048

#define GDL90_FLAG 0x7E
#define GDL90_ESCAPE 0x7D

#define GDL90_UPLINK 7
/* uplink message: ID, 3 bytes time of reception, 8 bytes UAT header, 424 bytes application data */
#define UPLINK_APP_START (1 + 3 + 8)
#define UPLINK_APP_END (UPLINK_APP_START + 424)

/* vendor codes of GDL90.java: the first two bytes of the vendor's messages */
#define GDL90_DUAL 0x444e
#define GDL90_DUAL_STATUS 0x7a
#define GDL90_ILEVIL 0x4c45
#define GDL90_STRATUX 0x5358

#define MAX_PARTIALS 32
#define MAX_SEGMENTS 512

typedef struct {
    unsigned char buf[STREAM_SIZE];
    int start;          /* first byte not yet framed */
    int end;            /* one past the last byte received */
} Stream;

typedef struct {
    Stream *stream;     /* stream the message was taken from; repackBuffer compacts it */
    int len;
    unsigned char data[MESSAGE_SIZE];   /* unescaped message without flags and CRC */
} Message;

typedef struct {
    unsigned char *data;
    int len;
    int type;
} IFrame;

typedef struct {
    int productId;
    int fileId;
    int count;          /* number of APDUs of the product file; 0 marks a free slot */
    int have;
    unsigned char *seg[MAX_SEGMENTS];
    int segLen[MAX_SEGMENTS];
} Partial;

typedef struct {
    Partial slot[MAX_PARTIALS];
    int next;           /* slot reused when all are busy */
    unsigned char *done;    /* the last reassembled product */
} Partials;

#define PTR(h) ((void *) (intptr_t) (h))
#define HANDLE(p) ((jlong) (intptr_t) (p))

/* ---- helpers ---- */

static void setInt(JNIEnv *env, jobject o, const char *name, int v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
    (*env)->DeleteLocalRef(env, c);
}

static void setLong(JNIEnv *env, jobject o, const char *name, jlong v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, name, "J"), v);
    (*env)->DeleteLocalRef(env, c);
}

static void setFloat(JNIEnv *env, jobject o, const char *name, float v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetFloatField(env, o, (*env)->GetFieldID(env, c, name, "F"), v);
    (*env)->DeleteLocalRef(env, c);
}

static void setBool(JNIEnv *env, jobject o, const char *name, int v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, c, name, "Z"), v ? JNI_TRUE : JNI_FALSE);
    (*env)->DeleteLocalRef(env, c);
}

static void setObject(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, sig), v);
    (*env)->DeleteLocalRef(env, c);
}

/* Java string from bytes: stops at a NUL, bytes outside 7-bit ASCII become '?' */
static jstring newString(JNIEnv *env, const unsigned char *p, int len)
{
    char *s = malloc(len + 1);
    int i;
    jstring r;

    for (i = 0; i < len && p[i] != 0; i++)
        s[i] = p[i] < 0x80 ? p[i] : '?';
    s[i] = 0;
    r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

static void setString(JNIEnv *env, jobject o, const char *name, const unsigned char *p, int len)
{
    jstring s = newString(env, p, len);
    setObject(env, o, name, "Ljava/lang/String;", s);
    (*env)->DeleteLocalRef(env, s);
}

/* n bits (n <= 24) starting at bit offset 'bit', most significant bit first */
static int getBits(const unsigned char *d, int bit, int n)
{
    int v = 0, i;

    for (i = 0; i < n; i++, bit++)
        v = (v << 1) | ((d[bit >> 3] >> (7 - (bit & 7))) & 1);
    return v;
}

static int u16(const unsigned char *d)
{
    return (d[0] << 8) | d[1];
}

static int s16(const unsigned char *d)
{
    return (int16_t) u16(d);
}

static int s24(const unsigned char *d)
{
    int v = (d[0] << 16) | (d[1] << 8) | d[2];
    return (v & 0x800000) ? v - 0x1000000 : v;
}

/*
 * CRC-16-CCITT as given in the GDL 90 specification (polynomial 0x1021, initial value 0):
 * crc = table[crc >> 8] ^ (crc << 8) ^ byte, with the table entry computed in place.
 */
static unsigned int crc16(const unsigned char *d, int len)
{
    unsigned int crc = 0, t;
    int i, b;

    for (i = 0; i < len; i++) {
        t = (crc >> 8) << 8;
        for (b = 0; b < 8; b++)
            t = (t << 1) ^ ((t & 0x8000) ? 0x1021 : 0);
        crc = (t ^ (crc << 8) ^ d[i]) & 0xFFFF;
    }
    return crc;
}

/*
 * DLAC (6-bit FIS-B text coding) to ASCII. Code 0 (ETX) ends the text and 29 (RS) ends the
 * record; 28 (TAB) is followed by a count of spaces; 27 (not used) and 31 (change cipher) are
 * skipped.
 */
static const char dlacChars[65] =
    "\003ABCDEFGHIJKLMNOPQRSTUVWXYZ\032\t\036\n| !\"#$%&'()*+,-./0123456789:;<=>?";

static int dlacDecode(const unsigned char *d, int len, char *out, int max)
{
    int bit, v, n = 0, tab = 0;

    for (bit = 0; bit + 6 <= len * 8 && n < max; bit += 6) {
        v = getBits(d, bit, 6);
        if (tab) {
            while (v-- > 0 && n < max)
                out[n++] = ' ';
            tab = 0;
        }
        else if (v == 0 || v == 29)
            break;
        else if (v == 28)
            tab = 1;
        else if (v != 27 && v != 31)
            out[n++] = dlacChars[v];
    }
    return n;
}

/* ---- handles ---- */

JNIEXPORT jlong JNICALL Java_com_eldatia_core_GDL90_init(JNIEnv *env, jobject self)
{
    return HANDLE(calloc(1, sizeof(Stream)));
}

JNIEXPORT jlong JNICALL Java_com_eldatia_core_GDL90_initMessage(JNIEnv *env, jobject self)
{
    return HANDLE(calloc(1, sizeof(Message)));
}

JNIEXPORT jlong JNICALL Java_com_eldatia_core_GDL90_initPartials(JNIEnv *env, jobject self)
{
    return HANDLE(calloc(1, sizeof(Partials)));
}

JNIEXPORT jlong JNICALL Java_com_eldatia_core_GDL90_initIFrame(JNIEnv *env, jobject self)
{
    return HANDLE(calloc(1, sizeof(IFrame)));
}

JNIEXPORT void JNICALL Java_com_eldatia_core_GDL90_freeHandles(JNIEnv *env, jobject self, jlong handle, jlong msgHandle)
{
    free(PTR(handle));
    free(PTR(msgHandle));
}

/* ---- framing ---- */

/* moves the bytes not yet framed to the start of the buffer */
static void repack(Stream *s)
{
    if (s->start > 0) {
        memmove(s->buf, s->buf + s->start, s->end - s->start);
        s->end -= s->start;
        s->start = 0;
    }
}

JNIEXPORT void JNICALL Java_com_eldatia_core_GDL90_repackBuffer(JNIEnv *env, jobject self, jlong msgHandle)
{
    Message *m = PTR(msgHandle);

    if (m->stream != NULL)
        repack(m->stream);
}

/* Appends received bytes; a frame may be split over any number of calls. Returns the bytes kept. */
JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_addFragment(JNIEnv *env, jobject self, jlong handle, jbyteArray buffer, jint len)
{
    Stream *s = PTR(handle);
    int skip = 0;

    repack(s);
    if (len > STREAM_SIZE) {
        /* more than the buffer holds: keep the newest bytes */
        skip = len - STREAM_SIZE;
        len = STREAM_SIZE;
    }
    if (s->end + len > STREAM_SIZE) {
        /* an unterminated frame filled the buffer: drop it */
        s->start = s->end = 0;
    }
    (*env)->GetByteArrayRegion(env, buffer, skip, len, (jbyte *) s->buf + s->end);
    s->end += len;
    return len;
}

/* unescapes the frame body into m and checks its CRC; returns 1 for a good message */
static int takeFrame(Message *m, const unsigned char *p, int n)
{
    int i, len = 0;
    unsigned int crc;

    for (i = 0; i < n; i++) {
        if (len >= MESSAGE_SIZE)
            return 0;
        if (p[i] == GDL90_ESCAPE) {
            if (++i >= n)
                return 0;
            m->data[len++] = p[i] ^ 0x20;
        }
        else
            m->data[len++] = p[i];
    }
    if (len < 3)
        return 0;
    /* CRC is sent least significant byte first */
    crc = m->data[len - 2] | (m->data[len - 1] << 8);
    if (crc16(m->data, len - 2) != crc)
        return 0;
    m->len = len - 2;
    return 1;
}

/* Takes the next complete, CRC-checked message; returns its ID or -1 when none is complete. */
JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getNextMessage(JNIEnv *env, jobject self, jlong handle, jlong msgHandle)
{
    Stream *s = PTR(handle);
    Message *m = PTR(msgHandle);
    int p, q;

    m->stream = s;
    m->len = 0;
    for (;;) {
        for (p = s->start; p < s->end && s->buf[p] != GDL90_FLAG; p++)
            ;
        if (p == s->end) {
            /* no flag: nothing here can start a frame */
            s->start = s->end = 0;
            return -1;
        }
        s->start = p;
        for (q = p + 1; q < s->end && s->buf[q] != GDL90_FLAG; q++)
            ;
        if (q == s->end)
            return -1;      /* frame not complete yet */
        /* the closing flag may also open the next frame */
        s->start = q;
        if (q - p > 1 && takeFrame(m, s->buf + p + 1, q - p - 1))
            return m->data[0];
    }
}

JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getRawMessage(JNIEnv *env, jobject self, jlong msgHandle, jobject rawMessage)
{
    Message *m = PTR(msgHandle);
    jbyteArray a = (*env)->NewByteArray(env, m->len);

    (*env)->SetByteArrayRegion(env, a, 0, m->len, (jbyte *) m->data);
    setInt(env, rawMessage, "len", m->len);
    setObject(env, rawMessage, "data", "[B", a);
    (*env)->DeleteLocalRef(env, a);
    return m->len;
}

/* ---- standard messages ---- */

/* heartbeat (0): status bytes, time stamp (seconds since 0000Z, 17 bits), message counts */
JNIEXPORT jboolean JNICALL Java_com_eldatia_core_GDL90_parseHeartbeat(JNIEnv *env, jclass cls, jlong msgHandle, jobject hb)
{
    Message *m = PTR(msgHandle);
    unsigned char *d = m->data;

    if (m->len < 7)
        return JNI_FALSE;
    setBool(env, hb, "validGPS", d[1] & 0x80);
    setBool(env, hb, "maintenanceRequired", d[1] & 0x40);
    setBool(env, hb, "gpsBattLow", d[1] & 0x08);
    setBool(env, hb, "validUTCtime", d[2] & 0x01);
    setInt(env, hb, "secondsSince0000Z", ((d[2] & 0x80) << 9) | (d[4] << 8) | d[3]);
    setInt(env, hb, "uplinkReceived", d[5] >> 3);
    setInt(env, hb, "otherReceived", ((d[5] & 0x03) << 8) | d[6]);
    return JNI_TRUE;
}

/* ownship (10) and traffic (20) reports share one 27-byte layout after the ID */
JNIEXPORT jboolean JNICALL Java_com_eldatia_core_GDL90_parseTraffic(JNIEnv *env, jobject self, jlong msgHandle, jobject tr)
{
    Message *m = PTR(msgHandle);
    unsigned char *d = m->data;
    int lat, lon, alt, hv, vv, nic;

    if (m->len < 28)
        return JNI_FALSE;
    lat = s24(d + 5);
    lon = s24(d + 8);
    alt = (d[11] << 4) | (d[12] >> 4);
    nic = d[13] >> 4;
    hv = (d[14] << 4) | (d[15] >> 4);
    vv = ((d[15] & 0x0F) << 8) | d[16];

    setBool(env, tr, "trafficAlert", (d[1] >> 4) == 1);
    setInt(env, tr, "targetId", (d[2] << 16) | (d[3] << 8) | d[4]);
    /* latitude and longitude in semicircles: 180 / 2^23 degrees per count */
    setFloat(env, tr, "lat", (float) (lat * 180.0 / 8388608.0));
    setFloat(env, tr, "lon", (float) (lon * 180.0 / 8388608.0));
    /* all zero (with NIC 0) means no position */
    setBool(env, tr, "validLocation", lat != 0 || lon != 0 || nic != 0);
    /* 25 ft steps from -1000 ft; 0xFFF is no altitude */
    setInt(env, tr, "alt", alt * 25 - 1000);
    setBool(env, tr, "validAltitude", alt != 0xFFF);
    /* track type 0 in the misc bits means track/heading not valid */
    setInt(env, tr, "hdg", (d[17] * 360 + 128) / 256);
    setBool(env, tr, "validHeading", (d[12] & 0x03) != 0);
    setInt(env, tr, "nic", nic);
    setInt(env, tr, "nac", d[13] & 0x0F);
    /* knots, 0xFFF is no velocity */
    setInt(env, tr, "horizVelocity", hv);
    setBool(env, tr, "validHorizVelocity", hv != 0xFFF);
    /* signed, 64 ft/min steps, 0x800 is no vertical velocity */
    setInt(env, tr, "verticalVelocity", ((vv & 0x800) ? vv - 0x1000 : vv) * 64);
    setBool(env, tr, "validVerticalVelocity", vv != 0x800);
    setString(env, tr, "callSign", d + 19, 8);
    return JNI_TRUE;
}

/* ownship geometric altitude (11): signed 16 bits in 5 ft steps; -10000 when missing */
JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_parseGeoAltitude(JNIEnv *env, jobject self, jlong msgHandle)
{
    Message *m = PTR(msgHandle);

    if (m->len < 3)
        return -10000;
    return s16(m->data + 1) * 5;
}

/* ---- vendor messages ---- */

/*
 * Vendor messages start with the two bytes of the vendor code ('S''X', 'L''E', 'D''N') followed
 * by a message type byte and a version byte; the type returned is those two bytes, e.g. iLevil
 * AHRS 0x01 0x01, iLevil status 0x00 0x01, Dual AHRS 0x01 0x00, Stratux status 0x01 0x01.
 */
JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getVendorMessageType(JNIEnv *env, jclass cls, jlong msgHandle, jint vendorCode)
{
    Message *m = PTR(msgHandle);

    if (m->len < 4 || u16(m->data) != vendorCode)
        return -1;
    return u16(m->data + 2);
}

/*
 * iLevil status ('L''E' 0x00 0x01, fields from byte 4) and Dual status (ID 0x7A, fields from
 * byte 1). Their layouts are not public; the plainest one the Java fields need is taken:
 *   +0 firmware major, +1 firmware minor, +2..3 battery (percent for iLevil, raw millivolts for
 *   the Dual, which the Java side scales), +4 flags (bit 0 charging), +5..6 error code,
 *   +7 satellites locked, +8 satellites visible.
 */
static int parsePlainStatus(JNIEnv *env, Message *m, int o, jobject st)
{
    unsigned char *d = m->data + o;
    char fw[16];

    if (m->len < o + 9)
        return 0;
    snprintf(fw, sizeof(fw), "%d.%d", d[0], d[1]);
    setString(env, st, "firmware", (unsigned char *) fw, strlen(fw));
    setInt(env, st, "batteryRaw", u16(d + 2));
    setBool(env, st, "charging", d[4] & 0x01);
    setInt(env, st, "error", u16(d + 5));
    setInt(env, st, "satsLocked", d[7]);
    setInt(env, st, "satsConnected", d[8]);
    return 1;
}

/*
 * Stratux status ('S''X' 0x01 0x01). The layout could not be checked against Stratux's own
 * description here; the fields follow the order of its status message after the four bytes of
 * the vendor convention above:
 *   4..7 firmware version (major, minor, release, build), 8..11 hardware revision, 12..13 valid
 *   and enabled flags, 14 connected hardware, 15 satellites locked, 16 satellites tracked,
 *   17..18 UAT targets, 19..20 1090ES targets, 21..22 UAT messages/min, 23..24 1090ES
 *   messages/min, 25..26 CPU temperature (signed, 0.1 degC), 27 ADS-B towers.
 */
static int parseStratuxStatus(JNIEnv *env, Message *m, jobject st)
{
    unsigned char *d = m->data;
    char fw[32];

    if (m->len < 28)
        return 0;
    snprintf(fw, sizeof(fw), "%d.%d.%d.%d", d[4], d[5], d[6], d[7]);
    setString(env, st, "firmware", (unsigned char *) fw, strlen(fw));
    setInt(env, st, "satsLocked", d[15]);
    setInt(env, st, "satsConnected", d[16]);
    setFloat(env, st, "cpuTemp", s16(d + 25) / 10.0f);
    setBool(env, st, "cpuTempValid", 1);
    setInt(env, st, "adsbTowers", d[27]);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_eldatia_core_GDL90_parseVendorStatus(JNIEnv *env, jclass cls, jlong msgHandle, jint vendorCode, jobject st)
{
    Message *m = PTR(msgHandle);

    if (vendorCode == GDL90_DUAL)
        return m->len > 0 && m->data[0] == GDL90_DUAL_STATUS && parsePlainStatus(env, m, 1, st);
    if (m->len < 4 || u16(m->data) != vendorCode)
        return JNI_FALSE;
    if (vendorCode == GDL90_ILEVIL)
        return parsePlainStatus(env, m, 4, st);
    if (vendorCode == GDL90_STRATUX)
        return parseStratuxStatus(env, m, st);
    return JNI_FALSE;
}

/*
 * AHRS after the four vendor bytes: roll, pitch, heading, slip/skid, each a signed 16-bit value
 * in 0.1 degree, 0x7FFF when not valid (the iLevil AHRS layout; the Dual's layout is not public
 * and is taken to be the same).
 */
static jboolean parseAHRS(JNIEnv *env, Message *m, int vendorCode, jobject ahrs, const char *provider)
{
    unsigned char *d = m->data;

    if (m->len < 12 || u16(d) != vendorCode)
        return JNI_FALSE;
    setFloat(env, ahrs, "roll", s16(d + 4) / 10.0f);
    setBool(env, ahrs, "validRoll", u16(d + 4) != 0x7FFF);
    setFloat(env, ahrs, "pitch", s16(d + 6) / 10.0f);
    setBool(env, ahrs, "validPitch", u16(d + 6) != 0x7FFF);
    setFloat(env, ahrs, "lateralDegrees", s16(d + 10) / 10.0f);
    setBool(env, ahrs, "validLateralDegrees", u16(d + 10) != 0x7FFF);
    setString(env, ahrs, "provider", (const unsigned char *) provider, strlen(provider));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_eldatia_core_GDL90_parseILevilAHRS(JNIEnv *env, jclass cls, jlong msgHandle, jobject ahrs)
{
    return parseAHRS(env, PTR(msgHandle), GDL90_ILEVIL, ahrs, "iLevil");
}

JNIEXPORT jboolean JNICALL Java_com_eldatia_core_GDL90_parseDualAHRS(JNIEnv *env, jclass cls, jlong msgHandle, jobject ahrs)
{
    return parseAHRS(env, PTR(msgHandle), GDL90_DUAL, ahrs, "Dual");
}

/* SkyRadar AHRS (0x66): the payload after the ID is an ASCII line, e.g. "RPYL,-125,30,..." */
JNIEXPORT jstring JNICALL Java_com_eldatia_core_GDL90_parseSkyRadarAHRS(JNIEnv *env, jclass cls, jlong msgHandle)
{
    Message *m = PTR(msgHandle);

    return newString(env, m->data + 1, m->len > 1 ? m->len - 1 : 0);
}

/* ---- uplink: information frames ---- */

/* information frame header: 9-bit length (data bytes after the header), 3 reserved bits, 4-bit type */
static int setFrame(JNIEnv *env, Message *m, int off, jobject iFrame)
{
    int end = m->len < UPLINK_APP_END ? m->len : UPLINK_APP_END;
    IFrame f;

    if (m->data[0] != GDL90_UPLINK || off < UPLINK_APP_START || off + 2 > end)
        return -1;
    f.len = (m->data[off] << 1) | (m->data[off + 1] >> 7);
    f.type = m->data[off + 1] & 0x0F;
    f.data = m->data + off + 2;
    /* length 0 ends the frames (the rest is padding) */
    if (f.len == 0 || off + 2 + f.len > end)
        return -1;
    setLong(env, iFrame, "data", HANDLE(f.data));
    setInt(env, iFrame, "len", f.len);
    setInt(env, iFrame, "type", f.type);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getFirstIFrame(JNIEnv *env, jobject self, jlong msgHandle, jobject iFrame)
{
    return setFrame(env, PTR(msgHandle), UPLINK_APP_START, iFrame);
}

JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getNextFrame(JNIEnv *env, jobject self, jlong msgHandle, jlong lastData, jint lastLen, jobject iFrame)
{
    Message *m = PTR(msgHandle);

    return setFrame(env, m, (int) ((intptr_t) lastData - (intptr_t) m->data) + lastLen, iFrame);
}

/* ---- uplink: APDUs ---- */

/* stores one segment; returns the reassembled product (and its length) once all have arrived */
static unsigned char *addSegment(Partials *ps, int productId, int fileId, int count, int number,
                                 const unsigned char *d, int len, int *outLen)
{
    Partial *p = NULL;
    int i, total;

    if (count == 0 || number < 1 || number > count)
        return NULL;
    for (i = 0; i < MAX_PARTIALS && p == NULL; i++)
        if (ps->slot[i].count == count && ps->slot[i].productId == productId && ps->slot[i].fileId == fileId)
            p = &ps->slot[i];
    for (i = 0; i < MAX_PARTIALS && p == NULL; i++)
        if (ps->slot[i].count == 0)
            p = &ps->slot[i];
    if (p == NULL) {
        /* all slots busy: give up the oldest product */
        p = &ps->slot[ps->next];
        ps->next = (ps->next + 1) % MAX_PARTIALS;
        for (i = 0; i < MAX_SEGMENTS; i++)
            free(p->seg[i]);
        memset(p, 0, sizeof(*p));
    }
    p->productId = productId;
    p->fileId = fileId;
    p->count = count;
    if (p->seg[number - 1] != NULL)
        return NULL;    /* repeated segment */
    p->seg[number - 1] = malloc(len > 0 ? len : 1);
    memcpy(p->seg[number - 1], d, len);
    p->segLen[number - 1] = len;
    if (++p->have < count)
        return NULL;

    for (i = 0, total = 0; i < count; i++)
        total += p->segLen[i];
    free(ps->done);
    ps->done = malloc(total > 0 ? total : 1);
    for (i = 0, total = 0; i < count; i++) {
        memcpy(ps->done + total, p->seg[i], p->segLen[i]);
        total += p->segLen[i];
        free(p->seg[i]);
    }
    memset(p, 0, sizeof(*p));
    *outLen = total;
    return ps->done;
}

/*
 * APDU header: A, G, P flags, 11-bit product ID, S flag, 2-bit time option, time (hh:mm,
 * hh:mm:ss, MM/DD hh:mm or MM/DD hh:mm:ss) and, when S is set, segmentation fields (10-bit
 * product file ID, 9-bit product file length in APDUs, 9-bit APDU number). The header ends on a
 * byte boundary. Segmented products are held in partials until every APDU has been received.
 */
JNIEXPORT jboolean JNICALL Java_com_eldatia_core_GDL90_getAPDU(JNIEnv *env, jobject self, jlong partials, jlong data, jint len, jobject apdu)
{
    static const int timeBits[4] = { 11, 17, 20, 26 };
    unsigned char *d = PTR(data);
    unsigned char *payload;
    int productId, segmented, bits, hdr, payloadLen;

    if (len < 4)
        return JNI_FALSE;
    productId = getBits(d, 3, 11);
    segmented = getBits(d, 14, 1);
    bits = 17 + timeBits[getBits(d, 15, 2)];
    hdr = (bits + (segmented ? 28 : 0) + 7) / 8;
    if (len < hdr)
        return JNI_FALSE;
    payload = d + hdr;
    payloadLen = len - hdr;
    if (segmented) {
        payload = addSegment(PTR(partials), productId, getBits(d, bits, 10), getBits(d, bits + 10, 9),
                             getBits(d, bits + 19, 9), d + hdr, len - hdr, &payloadLen);
        if (payload == NULL)
            return JNI_FALSE;
    }
    setLong(env, apdu, "data", HANDLE(payload));
    setInt(env, apdu, "len", payloadLen);
    setInt(env, apdu, "productId", productId);
    return JNI_TRUE;
}

/* generic text product (413): DLAC text of one report; returns the number of bytes written */
JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_parseDLAC(JNIEnv *env, jobject self, jlong data, jint len, jbyteArray payload)
{
    int max = (*env)->GetArrayLength(env, payload);
    char *out = malloc(max > 0 ? max : 1);
    int n = dlacDecode(PTR(data), len, out, max);

    (*env)->SetByteArrayRegion(env, payload, 0, n, (jbyte *) out);
    free(out);
    return n;
}

/* ---- NEXRAD (products 63 and 64, global block representation) ---- */

/*
 * Block reference: bit 23 element identifier (1 = run-length encoded block, 0 = empty-block
 * list), bit 22 north/south, bits 21..20 scale factor (0 high, 1 medium, 2 low resolution, given
 * to Java as 1, 5, 9), bits 19..0 block number. The block data follows; returns its length.
 */
JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getGBRheader(JNIEnv *env, jclass cls, jlong packet, jint len, jobject gbr)
{
    unsigned char *d = PTR(packet);
    jbyteArray a;

    if (len <= 3)
        return 0;
    setBool(env, gbr, "isRLE", d[0] & 0x80);
    setInt(env, gbr, "resolution", 1 + 4 * ((d[0] >> 4) & 0x03));
    setInt(env, gbr, "blockNumber", ((d[0] & 0x0F) << 16) | (d[1] << 8) | d[2]);
    a = (*env)->NewByteArray(env, len - 3);
    (*env)->SetByteArrayRegion(env, a, 0, len - 3, (jbyte *) d + 3);
    setObject(env, gbr, "data", "[B", a);
    (*env)->DeleteLocalRef(env, a);
    return len - 3;
}

/*
 * Empty-block list: the first block is empty; the low nibble of the first byte is the bitmap
 * length L in bytes (counting that byte), its high nibble marks the next 4 blocks (bit 4 = +1)
 * and each following byte the next 8 (bit 0 first). Blocks step by the resolution along the row
 * of 450 and wrap around it.
 */
JNIEXPORT jintArray JNICALL Java_com_eldatia_core_GDL90_getGBREmptyList(JNIEnv *env, jclass cls, jint blockNumber, jint resolution, jbyteArray data)
{
    int n = (*env)->GetArrayLength(env, data);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    int row = blockNumber / 450, col = blockNumber % 450;
    int L = n > 0 ? d[0] & 0x0F : 0;
    jint *blocks = malloc(sizeof(jint) * (1 + 8 * 16));
    int count = 0, i, j;
    jintArray r;

    blocks[count++] = blockNumber;
    for (i = 0; i < L && i < n; i++)
        for (j = (i == 0 ? 4 : 0); j < 8; j++)
            if (d[i] & (1 << j))
                blocks[count++] = row * 450 + (col + (i * 8 + j - 3) * resolution) % 450;
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    r = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, r, 0, count, blocks);
    free(blocks);
    return r;
}

/*
 * Run-length data of one block: each byte is a 5-bit run length minus 1 and a 3-bit intensity,
 * filling 128 bins (32 x 4, row by row). Intensities become ARGB colours: 0 transparent, then
 * green to magenta for the levels 1 (5-20 dBZ) to 7 (55+ dBZ).
 */
JNIEXPORT void JNICALL Java_com_eldatia_core_GDL90_getGBRPixels(JNIEnv *env, jclass cls, jbyteArray gbrData, jintArray pixels)
{
    static const jint colors[8] = {
        0x00000000, 0xFF00FF00, 0xFF00A000, 0xFFFFFF00, 0xFFFF8C00, 0xFFFF0000, 0xFFB00000, 0xFFFF00FF
    };
    int n = (*env)->GetArrayLength(env, gbrData);
    jbyte *d = (*env)->GetByteArrayElements(env, gbrData, NULL);
    jint px[128];
    int count = 0, i, run;

    memset(px, 0, sizeof(px));
    for (i = 0; i < n && count < 128; i++)
        for (run = (((unsigned char) d[i]) >> 3) + 1; run > 0 && count < 128; run--)
            px[count++] = colors[d[i] & 0x07];
    (*env)->ReleaseByteArrayElements(env, gbrData, d, JNI_ABORT);
    n = (*env)->GetArrayLength(env, pixels);
    (*env)->SetIntArrayRegion(env, pixels, 0, n < 128 ? n : 128, px);
}

/* ---- aerodrome text (product 8, text record of a text/graphic product) ---- */

/* byte 0: record format (high nibble), product version (low nibble) */
JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getAerodromeProductVersion(JNIEnv *env, jclass cls, jlong packet)
{
    return ((unsigned char *) PTR(packet))[0] & 0x0F;
}

JNIEXPORT jint JNICALL Java_com_eldatia_core_GDL90_getAerodromeRecordFormat(JNIEnv *env, jclass cls, jlong packet)
{
    return ((unsigned char *) PTR(packet))[0] >> 4;
}

/*
 * Header: record format/product version, record count (high nibble of byte 1), location
 * identifier (3 bytes DLAC), record reference point; then the text record: record length
 * (16 bits, counting itself and the 3 bytes after it), report number (14 bits), report year
 * (7 bits), report status (1 bit, 1 = active), 2 spare bits, DLAC text. Returns the text.
 */
JNIEXPORT jbyteArray JNICALL Java_com_eldatia_core_GDL90_getAerodromeTextData(JNIEnv *env, jclass cls, jlong packet, jint len, jobject header)
{
    unsigned char *d = PTR(packet);
    char location[4], *text;
    int n, recLen, textLen;
    jbyteArray r;

    if (len < 11)
        return NULL;
    recLen = u16(d + 6);
    setInt(env, header, "recordFormat", d[0] >> 4);
    setInt(env, header, "productVersion", d[0] & 0x0F);
    setInt(env, header, "reportCount", d[1] >> 4);
    n = dlacDecode(d + 2, 3, location, 4);
    while (n > 0 && location[n - 1] == ' ')
        n--;
    setString(env, header, "location", (unsigned char *) location, n);
    setInt(env, header, "referencePoint", d[5]);
    setInt(env, header, "len", recLen);
    setInt(env, header, "number", (d[8] << 6) | (d[9] >> 2));
    setInt(env, header, "year", ((d[9] & 0x03) << 5) | (d[10] >> 3));
    setInt(env, header, "active", (d[10] >> 2) & 0x01);

    textLen = recLen - 5;
    if (textLen > len - 11)
        textLen = len - 11;
    if (textLen < 0)
        textLen = 0;
    /* a TAB and its count (12 bits) expand to at most 63 spaces */
    text = malloc(textLen * 42 + 1);
    n = dlacDecode(d + 11, textLen, text, textLen * 42 + 1);
    r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *) text);
    free(text);
    return r;
}
