/*
 * Plain stand-in for the maker's native runtime libxdevice (not the real runtime): it keeps
 * per-handle fields, controller states, tracking results and calibration results in memory,
 * decodes three raw BLE controller packet variants into a 44-byte decoded state layout, and
 * answers the BlobApi camera calls with a small event queue and a product table. There is no
 * hardware access, sensor fusion or optical tracking: every value comes from the Java side.
 *
 * Threading: all shared state sits behind one pthread mutex (g_lock). Values are copied in or
 * out under the lock; the JNI calls that read or fill Java objects run outside it.
 *
 * Handles: device handles are 0..31; 255 (ID_CONTEXT) is valid for the field getters/setters
 * only. Java objects are filled by field name through GetObjectClass, so subclasses work too;
 * a field the object lacks is skipped.
 *
 * Decoded controller state layout (little-endian, 44 bytes):
 *    0  int32  buttons
 *    4  int16  axes[6]                value / 32767
 *   16  int16  rotation[4] x,y,z,w    value / 32767
 *   24  int16  accelerometer[3]       value / 1024
 *   30  int16  gyroscope[3]           value / 1024
 *   36  int16  position[3]            value / 1000 (millimetres -> metres)
 *   42  uint8  battery level
 *   43  uint8  reserved
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_DEV        32          /* device handles 0..31 */
#define ID_CONTEXT     255         /* context handle, fields only */
#define MAX_FIELDS     1024        /* stored (handle, field) values, all kinds together */
#define MAX_TRACK_IDS  8
#define MAX_TRACK_F    (MAX_TRACK_IDS * 3)
#define MAX_CHANNELS   4
#define CHANNEL_BYTES  64
#define LAYOUT_BYTES   44
#define EVENT_QUEUE    16
#define SDK_VERSION    1
#define RAD2DEG        57.29577951308232

/* Field numbers used here (XDeviceConstants). */
#define F_BATTERY_LEVEL    2005
#define F_TRACKING_RESULT  2006
#define F_TRACKER_HEIGHT   3001
#define F_TRACKER_DEPTH    3002
#define F_TRACKER_PITCH    3003
#define F_CTX_SDK_VERSION  12000
#define F_CTX_DEVICE_VER   12001
#define F_CTX_CUSTOMER_ID  12006

/* BlobApi events (BlobApi.kEvent_*) and the sendMsg ids answered with one. */
#define EV_DEVICE_INSERT   0
#define EV_DEVICE_SLEEP    2
#define EV_DEVICE_WAKEUP   3

/* ---- State ---- */

/* One controller state, as decoded from a packet or written field by field. */
typedef struct {
    int   buttons;
    float axes[6];
    float rotation[4];      /* x, y, z, w */
    float accel[3];
    float gyro[3];
    float position[3];      /* metres */
    int   battery;          /* 0..255 */
} xstate_t;

/* One tracking result: ids plus vec3 data, one vec3 per id slot (data[i*3..i*3+2] for ids[i]). */
typedef struct {
    int           valid;
    int           count;                  /* ids stored */
    jint          ids[MAX_TRACK_IDS];     /* -1 = untracked */
    int           nfloats;                /* floats stored */
    float         data[MAX_TRACK_F];
    jlong         timestamp;              /* ms */
    unsigned long seq;                    /* global update order, for "newest" */
} track_t;

typedef struct {
    xstate_t pending, current;
    int      frame_count;
    jlong    timestamp;                   /* ms of the last commit */
    track_t  track, track_prev;           /* latest and previous tracking result */
    int      track_frames;
    int      has_calib;
    float    calib_center[3], calib_transform[9];
    int      calib_frame_count, calib_timestamp;
    int      auto_recenter;
    float    auto_recenter_yaw, recenter_yaw;
    int      recenter_reset_altitude;
    int      last_msg[4];                 /* what, handle, wParam, lParam */
    int      last_event;
    uint8_t  channel[MAX_CHANNELS][CHANNEL_BYTES];
    int      channel_len[MAX_CHANNELS];
} device_t;

enum { K_INT, K_FLOAT, K_BOOL, K_STRING };

typedef struct {
    int    used, slot, field, kind;
    double v;                             /* int, bool (0/1) and float values all fit */
    char  *s;
} field_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static device_t      g_dev[MAX_DEV];
static field_t       g_fields[MAX_FIELDS];
static unsigned long g_track_seq;
static float         g_recenter_yaw;      /* latest recenter yaw, any handle */
static int           g_user_cb[3];        /* last internalUserCallback(code, arg1, arg2) */

/* Name -> handle table; kept across internalInit/Exit so handles stay stable. */
static const char *g_names[MAX_DEV] = { "XCobra-0", "XCobra-1", "VRDevice", "XHawk-0" };

/* Last HMD IMU frame: qx..qw, yaw/pitch/roll, acc, gyr, mag (DecoderEvent$IMUFrameDouble). */
static const char *const k_hmd_fields[16] = {
    "qx", "qy", "qz", "qw", "yaw", "pitch", "roll", "accx", "accy", "accz",
    "gyrx", "gyry", "gyrz", "magx", "magy", "magz" };
static struct { int valid; jlong timestamp; double v[16]; } g_hmd;

/* BlobApi state; separate from the device state, not touched by internalInit/Exit. */
static struct {
    char  path[256];
    long  bytes, packets, process_calls;
    jlong sync_time;
    int   last_msg[2];                    /* msgId, value */
    int   queue[EVENT_QUEUE];
    int   q_head, q_len;
} g_blob;

static const struct { int pid, vid, packet_size, report_size; } k_products[] = {
    { 0x10F1, 0x1F3B, 64, 64 },
    { 0x10F2, 0x1F3B, 64, 64 },
    { 0x10FF, 0x1F3B, 64, 64 },
};

#define LOCK()   pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)
#define LOCKED(stmt) do { LOCK(); stmt; UNLOCK(); } while (0)

/* ---- Helpers ---- */

static jlong now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int dev_ok(int h) { return h >= 0 && h < MAX_DEV; }

/* The stored (handle, field, kind), optionally created; NULL for a bad handle. Lock held. */
static field_t *field_at(int h, int field, int kind, int create)
{
    int slot = dev_ok(h) ? h : h == ID_CONTEXT ? MAX_DEV : -1;
    field_t *spare = NULL;
    if (slot < 0) return NULL;
    for (int i = 0; i < MAX_FIELDS; i++) {
        field_t *e = &g_fields[i];
        if (!e->used) {
            if (!spare) spare = e;
        } else if (e->slot == slot && e->field == field && e->kind == kind) {
            return e;
        }
    }
    if (!create || !spare) return NULL;     /* a full table drops new fields */
    *spare = (field_t){ 1, slot, field, kind, 0, NULL };
    return spare;
}

/* Locked access to int, bool (0/1) and float fields. */
static void set_field(int h, int field, int kind, double v)
{
    field_t *e;
    LOCK();
    if ((e = field_at(h, field, kind, 1)) != NULL) e->v = v;
    UNLOCK();
}

static double get_field(int h, int field, int kind, double def)
{
    field_t *e;
    LOCK();
    if ((e = field_at(h, field, kind, 0)) != NULL) def = e->v;
    UNLOCK();
    return def;
}

/* Clears fields, devices, HMD frame and recorded calls. Lock held. */
static void reset_state(void)
{
    for (int i = 0; i < MAX_FIELDS; i++)
        free(g_fields[i].s);
    memset(g_fields, 0, sizeof g_fields);
    memset(g_dev, 0, sizeof g_dev);
    memset(&g_hmd, 0, sizeof g_hmd);
    memset(g_user_cb, 0, sizeof g_user_cb);
    g_track_seq = 0;
    g_recenter_yaw = 0;
}

/* Pending -> current, frameCount++, timestamp = now. Lock held. */
static void commit(device_t *d)
{
    d->current = d->pending;
    d->frame_count++;
    d->timestamp = now_ms();
}

static jint commit_handle(jint h)
{
    if (!dev_ok(h)) return -1;
    LOCKED(commit(&g_dev[h]));
    return 0;
}

/* Position of a tracked id in a tracking result, or NULL (no result, id absent or -1). */
static const float *track_pos(const track_t *t, int id)
{
    if (!t->valid || id < 0) return NULL;
    for (int i = 0; i < t->count; i++)
        if (t->ids[i] == id && i * 3 + 3 <= t->nfloats)
            return &t->data[i * 3];
    return NULL;
}

/* Newest latest-tracking-result of any handle that tracks id; sets *owner. Lock held. */
static const float *find_newest(int id, device_t **owner)
{
    const float *best = NULL;
    device_t *bd = NULL;
    for (int h = 0; h < MAX_DEV; h++) {
        const float *p = track_pos(&g_dev[h].track, id);
        if (p && (!bd || g_dev[h].track.seq > bd->track.seq)) {
            best = p;
            bd = &g_dev[h];
        }
    }
    if (owner) *owner = bd;
    return best;
}

/* ---- Decoding: raw packet -> xstate_t -> 44-byte layout or Java object ---- */

static int rd_i16(const uint8_t *p) { return (int16_t)(uint16_t)(p[0] | (p[1] << 8)); }

/* Reads n int16 values at byte 'at' / div into dst; values not wholly inside len are kept. */
static void rd_vec(float *dst, int n, const uint8_t *p, int len, int at, float div)
{
    for (int i = 0; i < n; i++, at += 2)
        if (at + 2 <= len)
            dst[i] = (float)rd_i16(p + at) / div;
}

/* Reads the decoded layout; fields not wholly inside len keep their values. */
static void parse_layout(xstate_t *s, const uint8_t *p, int len)
{
    if (len >= 4)
        s->buttons = (int)((uint32_t)p[0] | (uint32_t)p[1] << 8 |
                           (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
    rd_vec(s->axes, 6, p, len, 4, 32767.0f);
    rd_vec(s->rotation, 4, p, len, 16, 32767.0f);
    rd_vec(s->accel, 3, p, len, 24, 1024.0f);
    rd_vec(s->gyro, 3, p, len, 30, 1024.0f);
    rd_vec(s->position, 3, p, len, 36, 1000.0f);
    if (len >= 43)
        s->battery = p[42];
}

/* Writes n values * scale as rounded, clamped int16. */
static void wr_vec(uint8_t *p, const float *v, int n, float scale)
{
    for (int i = 0; i < n; i++, p += 2) {
        float x = v[i] * scale;
        int q;
        if (x != x) x = 0;                              /* NaN */
        x += x >= 0 ? 0.5f : -0.5f;                     /* round half away from zero */
        q = x >= 32767.0f ? 32767 : x <= -32768.0f ? -32768 : (int)x;
        p[0] = (uint8_t)(q & 0xff);
        p[1] = (uint8_t)((q >> 8) & 0xff);
    }
}

static void encode_layout(const xstate_t *s, uint8_t *out)
{
    uint32_t b = (uint32_t)s->buttons;
    memset(out, 0, LAYOUT_BYTES);
    for (int i = 0; i < 4; i++)
        out[i] = (uint8_t)((b >> (8 * i)) & 0xff);
    wr_vec(out + 4, s->axes, 6, 32767.0f);
    wr_vec(out + 16, s->rotation, 4, 32767.0f);
    wr_vec(out + 24, s->accel, 3, 1024.0f);
    wr_vec(out + 30, s->gyro, 3, 1024.0f);
    wr_vec(out + 36, s->position, 3, 1000.0f);
    out[42] = (uint8_t)(s->battery & 0xff);
}

/*
 * Raw BLE packet of one variant -> xstate_t (fields a variant lacks are 0). All little-endian.
 *
 * Variant 0: the packet already is the 44-byte decoded layout; up to 44 bytes are taken and
 *   the rest counts as zero. Needs >= 4 bytes.
 * Variant 1 ("02Auto"), compact 20-byte notification:
 *    0 uint16 buttons; 2 uint8 touch x (/255 -> axes[2]); 3 uint8 touch y (/255 -> axes[3]);
 *    4 uint8 trigger (/255 -> axes[0]); 5 int16 rotation[4] x,y,z,w (/32767);
 *   13 int16 gyroscope[3] (/1024); 19 uint8 battery. Needs >= 20 bytes.
 * Variant 2 ("03Daydream"), 20-byte notification:
 *    0 int16 rotation[4] x,y,z,w (/32767); 8 int16 accelerometer[3] (/1024);
 *   14 uint8 buttons; 15 uint8 touch x (/255 -> axes[2]); 16 uint8 touch y (/255 -> axes[3]);
 *   17 uint8 battery; 18..19 reserved. Needs >= 20 bytes.
 *
 * Returns 0, or -1 for an unknown variant or a short packet.
 */
static int decode_raw(int variant, const uint8_t *p, int len, xstate_t *s)
{
    memset(s, 0, sizeof *s);
    switch (variant) {
    case 0:
        if (len < 4) return -1;
        parse_layout(s, p, len < LAYOUT_BYTES ? len : LAYOUT_BYTES);
        return 0;
    case 1:
        if (len < 20) return -1;
        s->buttons = p[0] | (p[1] << 8);
        s->axes[2] = p[2] / 255.0f;
        s->axes[3] = p[3] / 255.0f;
        s->axes[0] = p[4] / 255.0f;
        rd_vec(s->rotation, 4, p, len, 5, 32767.0f);
        rd_vec(s->gyro, 3, p, len, 13, 1024.0f);
        s->battery = p[19];
        return 0;
    case 2:
        if (len < 20) return -1;
        rd_vec(s->rotation, 4, p, len, 0, 32767.0f);
        rd_vec(s->accel, 3, p, len, 8, 1024.0f);
        s->buttons = p[14];
        s->axes[2] = p[15] / 255.0f;
        s->axes[3] = p[16] / 255.0f;
        s->battery = p[17];
        return 0;
    default:
        return -1;
    }
}

/* ---- JNI helpers (called without g_lock held) ---- */

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!id) (*env)->ExceptionClear(env);       /* missing field: skipped */
    return id;
}

/* Scalar field accessors by name; a missing field is skipped (getters give 0). */
#define FIELD_SET(fn, type, sig, call) \
    static void fn(JNIEnv *env, jobject o, const char *name, type v) \
    { jfieldID id = fid(env, o, name, sig); if (id) (*env)->call(env, o, id, v); }
#define FIELD_GET(fn, type, sig, call) \
    static type fn(JNIEnv *env, jobject o, const char *name) \
    { jfieldID id = fid(env, o, name, sig); return id ? (*env)->call(env, o, id) : 0; }
FIELD_SET(set_i, jint, "I", SetIntField)
FIELD_SET(set_j, jlong, "J", SetLongField)
FIELD_SET(set_f, jfloat, "F", SetFloatField)
FIELD_GET(get_j, jlong, "J", GetLongField)
FIELD_GET(get_d, jdouble, "D", GetDoubleField)

/*
 * Copies n values between v and the object's existing array field 'name' (sig "[F" or "[I"),
 * up to the array's length: into the array when put, else out of it. Returns values copied.
 */
static int xfer_array(JNIEnv *env, jobject o, const char *name, const char *sig,
                      void *v, int n, int put)
{
    jfieldID id = fid(env, o, name, sig);
    jarray a = id ? (jarray)(*env)->GetObjectField(env, o, id) : NULL;
    jsize len;
    if (!a) return 0;
    len = (*env)->GetArrayLength(env, a);
    if (n > len) n = len;
    if (n > 0 && sig[1] == 'F') {
        if (put) (*env)->SetFloatArrayRegion(env, (jfloatArray)a, 0, n, v);
        else     (*env)->GetFloatArrayRegion(env, (jfloatArray)a, 0, n, v);
    } else if (n > 0) {
        if (put) (*env)->SetIntArrayRegion(env, (jintArray)a, 0, n, v);
        else     (*env)->GetIntArrayRegion(env, (jintArray)a, 0, n, v);
    }
    (*env)->DeleteLocalRef(env, a);
    return n < 0 ? 0 : n;
}

static void set_fa(JNIEnv *env, jobject o, const char *name, const float *v, int n)
{
    xfer_array(env, o, name, "[F", (void *)v, n, 1);
}

/* Copies a[off..off+count), at most cap bytes, to dst; returns bytes copied, -1 on a bad range. */
static int read_bytes(JNIEnv *env, jbyteArray a, jint off, jint count, uint8_t *dst, int cap)
{
    jsize len;
    int n;
    if (!a || off < 0 || count < 0) return -1;
    len = (*env)->GetArrayLength(env, a);
    if (off > len || count > len - off) return -1;
    n = count < cap ? count : cap;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, off, n, (jbyte *)dst);
    return n;
}

/* buttons and the five float arrays of a ControllerInput$State. */
static void set_state_fields(JNIEnv *env, jobject o, const xstate_t *s)
{
    set_i(env, o, "buttons", s->buttons);
    set_fa(env, o, "axes", s->axes, 6);
    set_fa(env, o, "position", s->position, 3);
    set_fa(env, o, "rotation", s->rotation, 4);
    set_fa(env, o, "accelerometer", s->accel, 3);
    set_fa(env, o, "gyroscope", s->gyro, 3);
}

/* ---- com.beldetia.sdk.NativeXDeviceApi ---- */

#define NX(name) JNICALL Java_com_beldetia_sdk_NativeXDeviceApi_##name

JNIEXPORT jint NX(internalInit)(JNIEnv *env, jclass cls)
{
    LOCKED(reset_state());
    set_field(ID_CONTEXT, F_CTX_SDK_VERSION, K_INT, SDK_VERSION);
    set_field(ID_CONTEXT, F_CTX_DEVICE_VER, K_INT, 0);
    set_field(ID_CONTEXT, F_CTX_CUSTOMER_ID, K_INT, 0);
    return 0;
}

JNIEXPORT jint NX(internalExit)(JNIEnv *env, jclass cls)
{
    LOCKED(reset_state());
    return 0;
}

/* One stable handle per name; a new name takes the next free handle. */
JNIEXPORT jint NX(internalGetInputDeviceHandle)(JNIEnv *env, jclass cls, jstring name)
{
    const char *s;
    int h = -1;
    if (!name || !(s = (*env)->GetStringUTFChars(env, name, NULL))) return -1;
    if (*s) {
        LOCK();
        for (int i = 0; i < MAX_DEV && h < 0; i++)
            if (g_names[i] && strcmp(g_names[i], s) == 0) h = i;
        for (int i = 0; i < MAX_DEV && h < 0; i++) {
            if (!g_names[i]) {
                char *copy = strdup(s);         /* kept for the life of the process */
                if (copy) { g_names[i] = copy; h = i; }
                break;
            }
        }
        UNLOCK();
    }
    (*env)->ReleaseStringUTFChars(env, name, s);
    return h;
}

/* Fields: per (handle, field, kind); a getter gives defVal for a field never set. */

JNIEXPORT jint NX(internalGetInt)(JNIEnv *env, jclass cls, jint h, jint field, jint def)
{
    return (jint)get_field(h, field, K_INT, def);
}

JNIEXPORT void NX(internalSetInt)(JNIEnv *env, jclass cls, jint h, jint field, jint v)
{
    set_field(h, field, K_INT, v);
}

JNIEXPORT jboolean NX(internalGetBool)(JNIEnv *env, jclass cls, jint h, jint field, jboolean def)
{
    return get_field(h, field, K_BOOL, def ? 1 : 0) != 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void NX(internalSetBool)(JNIEnv *env, jclass cls, jint h, jint field, jboolean v)
{
    set_field(h, field, K_BOOL, v ? 1 : 0);
}

JNIEXPORT jfloat NX(internalGetFloat)(JNIEnv *env, jclass cls, jint h, jint field, jfloat def)
{
    return (jfloat)get_field(h, field, K_FLOAT, def);
}

JNIEXPORT void NX(internalSetFloat)(JNIEnv *env, jclass cls, jint h, jint field, jfloat v)
{
    set_field(h, field, K_FLOAT, v);
}

JNIEXPORT jstring NX(internalGetString)(JNIEnv *env, jclass cls, jint h, jint field, jstring def)
{
    field_t *e;
    char *copy = NULL;
    jstring r;
    LOCK();
    if ((e = field_at(h, field, K_STRING, 0)) != NULL && e->s) copy = strdup(e->s);
    UNLOCK();
    if (!copy) return def;
    r = (*env)->NewStringUTF(env, copy);
    free(copy);
    return r;
}

/* Copies the string (modified UTF-8); a null string clears the field. */
JNIEXPORT void NX(internalSetString)(JNIEnv *env, jclass cls, jint h, jint field, jstring v)
{
    char *copy = NULL;
    field_t *e;
    if (v) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        if (!s) return;
        copy = strdup(s);
        (*env)->ReleaseStringUTFChars(env, v, s);
        if (!copy) return;
    }
    LOCK();
    if ((e = field_at(h, field, K_STRING, copy != NULL)) != NULL) {
        free(e->s);
        e->s = copy;
        e->used = copy != NULL;
        copy = NULL;
    }
    UNLOCK();
    free(copy);                                 /* bad handle or full table */
}

/* Reads a decoded 44-byte layout (fields past count kept) into pending and commits it. */
JNIEXPORT jint NX(internalUpdateInputBuffer)(JNIEnv *env, jclass cls, jint h, jbyteArray buf,
                                             jint off, jint count)
{
    uint8_t raw[LAYOUT_BYTES];
    int n;
    if (!dev_ok(h) || count < 4) return -1;
    if ((n = read_bytes(env, buf, off, count, raw, LAYOUT_BYTES)) < 4) return -1;
    LOCK();
    parse_layout(&g_dev[h].pending, raw, n);
    commit(&g_dev[h]);
    UNLOCK();
    if (n >= 43) set_field(h, F_BATTERY_LEVEL, K_INT, raw[42]);
    return 0;
}

/* Keeps the last packet (up to 64 bytes) of (handle, channel); returns count. */
JNIEXPORT jint NX(internalUpdateChannelInputBuffer)(JNIEnv *env, jclass cls, jint h, jint ch,
                                                    jbyteArray buf, jint off, jint count)
{
    uint8_t raw[CHANNEL_BYTES];
    int n;
    if (!dev_ok(h) || ch < 0 || ch >= MAX_CHANNELS) return -1;
    if ((n = read_bytes(env, buf, off, count, raw, CHANNEL_BYTES)) < 0) return -1;
    LOCKED(memcpy(g_dev[h].channel[ch], raw, (size_t)n); g_dev[h].channel_len[ch] = n);
    return count;
}

JNIEXPORT jint NX(internalUpdateInputState)(JNIEnv *env, jclass cls, jint h)
{
    return commit_handle(h);
}

/* Zeroes pending and current state; frameCount and timestamp are kept. */
JNIEXPORT jint NX(internalResetInputState)(JNIEnv *env, jclass cls, jint h)
{
    if (!dev_ok(h)) return -1;
    LOCKED(memset(&g_dev[h].pending, 0, sizeof(xstate_t));
           memset(&g_dev[h].current, 0, sizeof(xstate_t)));
    return 0;
}

/* Fills a ControllerInput$State from the current (committed) state. */
JNIEXPORT jint NX(internalGetInputState)(JNIEnv *env, jclass cls, jint h, jobject state)
{
    device_t d;
    if (!dev_ok(h) || !state) return -1;
    LOCKED(d = g_dev[h]);
    set_i(env, state, "handle", h);
    set_i(env, state, "frameCount", d.frame_count);
    set_j(env, state, "timestamp", d.timestamp);
    set_i(env, state, "state_mask", (jint)get_field(h, F_TRACKING_RESULT, K_INT, 0));
    set_state_fields(env, state, &d.current);
    return 0;
}

/* Fills a PositionalTracking$State from the handle's latest tracking result (count 0: none). */
JNIEXPORT jint NX(internalGetInputState1)(JNIEnv *env, jclass cls, jint h, jobject state)
{
    device_t d;
    track_t *t = &d.track;
    if (!dev_ok(h) || !state) return -1;
    LOCKED(d = g_dev[h]);
    if (!t->valid) t->count = t->nfloats = 0;
    set_i(env, state, "handle", h);
    set_i(env, state, "frameCount", d.track_frames);
    set_i(env, state, "timestamp", (jint)t->timestamp);
    set_i(env, state, "count", xfer_array(env, state, "id", "[I", t->ids, t->count, 1));
    set_fa(env, state, "data", t->data, t->nfloats);
    return 0;
}

/* Called as (msg, handle, wParam, lParam); records the last message of that handle. */
JNIEXPORT jint NX(internalSendMessage)(JNIEnv *env, jclass cls, jint what, jint h, jint wParam, jint lParam)
{
    int m[4] = { what, h, wParam, lParam };
    if (!dev_ok(h)) return -1;
    LOCKED(memcpy(g_dev[h].last_msg, m, sizeof m));
    return 0;
}

/*
 * Records the recenter yaw (also as the latest one) and builds the handle's calibration result
 * from its current state: center = position, transform = row-major 3x3 matrix of the rotation
 * quaternion (identity for an all-zero one; a non-unit one is scaled by 2/|q|^2).
 */
JNIEXPORT jint NX(internalSendRecenterMessage)(JNIEnv *env, jclass cls, jint h, jfloat yaw,
                                               jint resetAltitude)
{
    device_t *d;
    float x, y, z, w, n, s, *m;
    if (!dev_ok(h)) return -1;
    LOCK();
    d = &g_dev[h];
    d->recenter_yaw = yaw;
    d->recenter_reset_altitude = resetAltitude;
    g_recenter_yaw = yaw;
    x = d->current.rotation[0]; y = d->current.rotation[1];
    z = d->current.rotation[2]; w = d->current.rotation[3];
    n = x * x + y * y + z * z + w * w;
    m = d->calib_transform;
    if (n == 0) {
        memset(m, 0, 9 * sizeof(float));
        m[0] = m[4] = m[8] = 1;
    } else {
        s = 2 / n;
        m[0] = 1 - s * (y * y + z * z); m[1] = s * (x * y - z * w);     m[2] = s * (x * z + y * w);
        m[3] = s * (x * y + z * w);     m[4] = 1 - s * (x * x + z * z); m[5] = s * (y * z - x * w);
        m[6] = s * (x * z - y * w);     m[7] = s * (y * z + x * w);     m[8] = 1 - s * (x * x + y * y);
    }
    memcpy(d->calib_center, d->current.position, sizeof d->calib_center);
    d->calib_frame_count = d->frame_count;
    d->calib_timestamp = (int)d->timestamp;
    d->has_calib = 1;
    UNLOCK();
    return 0;
}

/* Fills CalibrationEvent$IMUCalibrationResult; false when the handle has none. */
JNIEXPORT jboolean NX(internalGetCalibrationResult)(JNIEnv *env, jclass cls, jint h, jobject res)
{
    static const float zero[3] = { 0, 0, 0 };
    device_t d;
    if (!dev_ok(h) || !res) return JNI_FALSE;
    LOCKED(d = g_dev[h]);
    if (!d.has_calib) return JNI_FALSE;
    set_fa(env, res, "center", d.calib_center, 3);
    set_fa(env, res, "transform", d.calib_transform, 9);
    set_fa(env, res, "magRaw", zero, 3);
    set_f(env, res, "confidence", 1.0f);
    set_i(env, res, "frameCount", d.calib_frame_count);
    set_i(env, res, "timestamp", d.calib_timestamp);
    return JNI_TRUE;
}

/* Writes tracker height / depth / pitch (float fields 3001..3003) of the handle. */
JNIEXPORT jint NX(internalSetTrackerPose)(JNIEnv *env, jclass cls, jint h, jfloat altitude,
                                          jfloat distance, jfloat pitch)
{
    if (!dev_ok(h)) return -1;
    set_field(h, F_TRACKER_HEIGHT, K_FLOAT, altitude);
    set_field(h, F_TRACKER_DEPTH, K_FLOAT, distance);
    set_field(h, F_TRACKER_PITCH, K_FLOAT, pitch);
    return 0;
}

/*
 * Called as (history, node, which, pos). Looks node up in the latest tracking result of
 * handle 'which'; only when 'which' has no tracking result (or is no device handle) is the
 * newest result of any handle tracking node used. Returns 1 and writes pos[0..2], else 0.
 */
JNIEXPORT jint NX(internalGetNodePosition)(JNIEnv *env, jclass cls, jint prevFrameCount,
                                           jint node, jint which, jfloatArray pos)
{
    const float *p;
    float v[3];
    jsize len;
    if (!pos || (len = (*env)->GetArrayLength(env, pos)) <= 0) return 0;
    LOCK();
    if (dev_ok(which) && g_dev[which].track.valid)
        p = track_pos(&g_dev[which].track, node);
    else
        p = find_newest(node, NULL);
    if (p) memcpy(v, p, sizeof v);
    UNLOCK();
    if (!p) return 0;
    (*env)->SetFloatArrayRegion(env, pos, 0, len < 3 ? len : 3, v);
    return 1;
}

/* Stores the last HMD IMU frame (DecoderEvent$IMUFrameDouble). */
JNIEXPORT jboolean NX(internalSetHmdRotationRawData)(JNIEnv *env, jclass cls, jobject f)
{
    double v[16];
    jlong ts;
    if (!f) return JNI_FALSE;
    ts = get_j(env, f, "timestamp");
    for (int i = 0; i < 16; i++)
        v[i] = get_d(env, f, k_hmd_fields[i]);
    LOCKED(g_hmd.valid = 1; g_hmd.timestamp = ts; memcpy(g_hmd.v, v, sizeof v));
    return JNI_TRUE;
}

/*
 * Called as (RecenterParam, RecenterEvent). yaw (degrees) of the quaternion (x,y,z,w) about
 * the Y axis: yaw = atan2(2(wy + xz), 1 - 2(x^2 + y^2)), minus the latest recenter yaw (not
 * wrapped). predictEnable / predictYaw come from the first handle with auto-recenter on.
 */
JNIEXPORT jboolean NX(internalGetRecenterEvent)(JNIEnv *env, jclass cls, jobject param,
                                                jobject event)
{
    float r[4] = { 0, 0, 0, 0 }, predict_yaw = 0, recenter;
    double yaw;
    int enable = 0;
    jlong ts;
    if (!param || !event) return JNI_FALSE;
    ts = get_j(env, param, "timestamp");
    xfer_array(env, param, "rotation", "[F", r, 4, 0);
    yaw = atan2(2.0 * ((double)r[3] * r[1] + (double)r[0] * r[2]),
                1.0 - 2.0 * ((double)r[0] * r[0] + (double)r[1] * r[1])) * RAD2DEG;
    LOCK();
    recenter = g_recenter_yaw;
    for (int h = 0; h < MAX_DEV && !enable; h++)
        if (g_dev[h].auto_recenter) {
            enable = 1;
            predict_yaw = g_dev[h].auto_recenter_yaw;
        }
    UNLOCK();
    set_j(env, event, "timestamp", ts);
    set_fa(env, event, "rotation", r, 4);
    set_f(env, event, "yaw", (float)(yaw - recenter));
    set_i(env, event, "predictEnable", enable);
    set_f(env, event, "predictYaw", predict_yaw);
    set_f(env, event, "confidence", 1.0f);
    return JNI_TRUE;
}

/*
 * predictionType is a controller id. Uses the newest tracking result (any handle) tracking
 * it: velocity = (latest - previous) / dt when that handle's previous result tracked it too
 * and dt > 0 (else 0); predictPosition = position + velocity * (predictTime - latest) / 1000.
 */
JNIEXPORT jboolean NX(internalGetPredictionEvent)(JNIEnv *env, jclass cls, jint id,
                                                  jlong predictTime, jobject event)
{
    const float *p, *pp;
    device_t *d;
    float pos[3], vel[3] = { 0, 0, 0 }, pred[3];
    jlong ts = 0;
    if (!event) return JNI_FALSE;
    LOCK();
    if ((p = find_newest(id, &d)) != NULL) {
        memcpy(pos, p, sizeof pos);
        ts = d->track.timestamp;
        pp = track_pos(&d->track_prev, id);
        if (pp && ts > d->track_prev.timestamp) {
            double dt = (double)(ts - d->track_prev.timestamp) / 1000.0;
            for (int i = 0; i < 3; i++)
                vel[i] = (float)((p[i] - pp[i]) / dt);
        }
    }
    UNLOCK();
    if (!p) return JNI_FALSE;
    for (int i = 0; i < 3; i++)
        pred[i] = (float)(pos[i] + vel[i] * ((double)(predictTime - ts) / 1000.0));
    set_i(env, event, "flag", 1);
    set_fa(env, event, "position", pos, 3);
    set_fa(env, event, "linearVelocity", vel, 3);
    set_fa(env, event, "predictPosition", pred, 3);
    set_fa(env, event, "linearPredictVelocity", vel, 3);
    return JNI_TRUE;
}

JNIEXPORT void NX(internalUserCallback)(JNIEnv *env, jclass cls, jint code, jint arg1, jint arg2)
{
    int m[3] = { code, arg1, arg2 };
    LOCKED(memcpy(g_user_cb, m, sizeof m));
}

JNIEXPORT jint NX(internalDispatchEventListener)(JNIEnv *env, jclass cls, jint h, jint code)
{
    if (!dev_ok(h)) return -1;
    LOCKED(g_dev[h].last_event = code);
    return 0;
}

/* ---- com.beldetia.hardware.DeviceConnection: pending state, tracking, auto-recenter ---- */

#define DC(name) JNICALL Java_com_beldetia_hardware_DeviceConnection_##name

JNIEXPORT jint DC(internalUpdateControllerState)(JNIEnv *env, jclass cls, jint h)
{
    return commit_handle(h);
}

/* Copies n floats to the pending state of h at byte offset 'at' (an xstate_t member). */
static jint set_pending(jint h, size_t at, const float *v, int n)
{
    if (!dev_ok(h)) return -1;
    LOCKED(memcpy((char *)&g_dev[h].pending + at, v, (size_t)n * sizeof(float)));
    return 0;
}

JNIEXPORT jint DC(internalUpdateControllerButtons)(JNIEnv *env, jclass cls, jint h, jint buttons)
{
    if (!dev_ok(h)) return -1;
    LOCKED(g_dev[h].pending.buttons = buttons);
    return 0;
}

/* touchId 0 -> axes[2], axes[3]; touchId 1 -> axes[4], axes[5]; both 0 when not down. */
JNIEXPORT jint DC(internalUpdateControllerTouchpad)(JNIEnv *env, jclass cls, jint h, jint touchId,
                                                    jboolean isDown, jfloat x, jfloat y)
{
    float v[2] = { isDown ? x : 0, isDown ? y : 0 };
    if (!dev_ok(h)) return -1;
    if (touchId != 0 && touchId != 1) return 0;         /* other touch ids are ignored */
    return set_pending(h, offsetof(xstate_t, axes) + (size_t)(2 + 2 * touchId) * sizeof(float),
                       v, 2);
}

JNIEXPORT jint DC(internalUpdateControllerPosition)(JNIEnv *env, jclass cls, jint h,
                                                    jfloat x, jfloat y, jfloat z)
{
    float v[3] = { x, y, z };
    return set_pending(h, offsetof(xstate_t, position), v, 3);
}

JNIEXPORT jint DC(internalUpdateControllerRotation)(JNIEnv *env, jclass cls, jint h,
                                                    jfloat x, jfloat y, jfloat z, jfloat w)
{
    float v[4] = { x, y, z, w };
    return set_pending(h, offsetof(xstate_t, rotation), v, 4);
}

JNIEXPORT jint DC(internalUpdateControllerAccelerometer)(JNIEnv *env, jclass cls, jint h,
                                                         jfloat x, jfloat y, jfloat z)
{
    float v[3] = { x, y, z };
    return set_pending(h, offsetof(xstate_t, accel), v, 3);
}

JNIEXPORT jint DC(internalUpdateControllerGyroscope)(JNIEnv *env, jclass cls, jint h,
                                                     jfloat x, jfloat y, jfloat z)
{
    float v[3] = { x, y, z };
    return set_pending(h, offsetof(xstate_t, gyro), v, 3);
}

JNIEXPORT jint DC(internalUpdateAutoRecenter)(JNIEnv *env, jclass cls, jint h, jboolean enabled,
                                              jfloat yaw)
{
    if (!dev_ok(h)) return -1;
    LOCKED(g_dev[h].auto_recenter = enabled ? 1 : 0; g_dev[h].auto_recenter_yaw = yaw);
    return 0;
}

/* Stores count (<= 8) ids and up to 24 floats (by controller id); the old result becomes prev. */
JNIEXPORT jint DC(internalUpdateTrackingResult)(JNIEnv *env, jclass cls, jint h, jint count,
                                                jintArray ids, jfloatArray vec3s)
{
    track_t t;
    jsize len;
    if (!dev_ok(h)) return -1;
    memset(&t, 0, sizeof t);
    t.count = count < 0 ? 0 : count > MAX_TRACK_IDS ? MAX_TRACK_IDS : count;
    len = ids ? (*env)->GetArrayLength(env, ids) : 0;
    if (t.count > len) t.count = len;
    if (t.count > 0) (*env)->GetIntArrayRegion(env, ids, 0, t.count, t.ids);
    len = vec3s ? (*env)->GetArrayLength(env, vec3s) : 0;
    t.nfloats = len > MAX_TRACK_F ? MAX_TRACK_F : len;
    if (t.nfloats > 0) (*env)->GetFloatArrayRegion(env, vec3s, 0, t.nfloats, t.data);
    t.valid = 1;
    t.timestamp = now_ms();
    LOCK();
    g_dev[h].track_frames++;
    t.seq = ++g_track_seq;
    g_dev[h].track_prev = g_dev[h].track;
    g_dev[h].track = t;
    UNLOCK();
    return 0;
}

/* ---- com.beldetia.natives.BlobApi: event queue, counters, product table ---- */

#define BA(name) JNICALL Java_com_beldetia_natives_BlobApi_##name

/* Appends an event to the FIFO; a full queue drops it. Lock held. */
static void blob_queue(int ev)
{
    if (g_blob.q_len < EVENT_QUEUE) {
        g_blob.queue[(g_blob.q_head + g_blob.q_len) % EVENT_QUEUE] = ev;
        g_blob.q_len++;
    }
}

/* Records the path, clears counters and queue, queues kEvent_DeviceInsert. */
JNIEXPORT jint BA(init)(JNIEnv *env, jclass cls, jobject stream, jstring path)
{
    const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    LOCK();
    memset(&g_blob, 0, sizeof g_blob);
    if (s) strncpy(g_blob.path, s, sizeof g_blob.path - 1);
    blob_queue(EV_DEVICE_INSERT);
    UNLOCK();
    if (s) (*env)->ReleaseStringUTFChars(env, path, s);
    return 0;
}

/* Pops the next queued event, -1 when none. */
JNIEXPORT jint BA(revMsg)(JNIEnv *env, jclass cls)
{
    int ev = -1;
    LOCK();
    if (g_blob.q_len > 0) {
        ev = g_blob.queue[g_blob.q_head];
        g_blob.q_head = (g_blob.q_head + 1) % EVENT_QUEUE;
        g_blob.q_len--;
    }
    UNLOCK();
    return ev;
}

/* Counts pushed bytes and packets; returns count (-1 for a null buffer or bad range). */
JNIEXPORT jint BA(pushStream)(JNIEnv *env, jclass cls, jbyteArray buf, jint off, jint count)
{
    if (read_bytes(env, buf, off, count, NULL, 0) < 0) return -1;    /* range check only */
    LOCKED(g_blob.bytes += count; g_blob.packets++);
    return count;
}

JNIEXPORT void BA(processBlob)(JNIEnv *env, jclass cls)
{
    LOCKED(g_blob.process_calls++);
}

JNIEXPORT void BA(syncTime)(JNIEnv *env, jclass cls)
{
    jlong t = now_ms();
    LOCKED(g_blob.sync_time = t);
}

/* Records (msgId, value); messages 0..3 are answered with the event of that id. */
JNIEXPORT jboolean BA(sendMsg)(JNIEnv *env, jclass cls, jint msgId, jint value)
{
    LOCK();
    g_blob.last_msg[0] = msgId;
    g_blob.last_msg[1] = value;
    /* The camera answers a connect (0), disconnect (1), sleep (2) or wake-up (3) message with
     * the insert, remove, sleep or wake-up event. */
    if (msgId >= EV_DEVICE_INSERT && msgId <= EV_DEVICE_WAKEUP) blob_queue(msgId);
    UNLOCK();
    return JNI_TRUE;
}

/* Fills BlobApi$ProductAttribute for a known pid and returns 0; else -1, attr untouched. */
JNIEXPORT jint BA(getProductAttribute)(JNIEnv *env, jclass cls, jint pid, jobject attr)
{
    for (size_t i = 0; i < sizeof k_products / sizeof k_products[0]; i++) {
        if (k_products[i].pid != pid) continue;
        if (!attr) return -1;
        set_i(env, attr, "vid", k_products[i].vid);
        set_i(env, attr, "pid", k_products[i].pid);
        set_i(env, attr, "packetSize", k_products[i].packet_size);
        set_i(env, attr, "reportSize", k_products[i].report_size);
        return 0;
    }
    return -1;
}

/* ---- com.beldetia.natives.XDeviceDecoder: raw variants (see decode_raw) ---- */

#define XD(name) JNICALL Java_com_beldetia_natives_XDeviceDecoder_##name

/* Decodes raw in[off..off+count) of a variant into the 44-byte layout in out. */
static jint decode_to_layout(JNIEnv *env, int variant, jbyteArray out, jbyteArray in,
                             jint off, jint count)
{
    uint8_t raw[LAYOUT_BYTES], buf[LAYOUT_BYTES];
    xstate_t s;
    jsize len;
    int n = read_bytes(env, in, off, count, raw, LAYOUT_BYTES);
    if (n < 0 || !out || decode_raw(variant, raw, n, &s) < 0) return -1;
    encode_layout(&s, buf);
    len = (*env)->GetArrayLength(env, out);
    if (len > LAYOUT_BYTES) len = LAYOUT_BYTES;
    if (len > 0) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)buf);
    return 0;
}

/* Variant 0, called as (out44, in, off, count). */
JNIEXPORT jint XD(decodeControllerState_101)(JNIEnv *env, jclass cls, jbyteArray out,
                                             jbyteArray in, jint off, jint count)
{
    return decode_to_layout(env, 0, out, in, off, count);
}

/* Variant 1, called as (handle, out44, in, off, count). */
JNIEXPORT jint XD(decodeControllerState_102Auto)(JNIEnv *env, jclass cls, jint h, jbyteArray out,
                                                 jbyteArray in, jint off, jint count)
{
    return decode_to_layout(env, 1, out, in, off, count);
}

/* Variant 2, called as (handle, out44, in, off, count). */
JNIEXPORT jint XD(decodeControllerState_103Daydream)(JNIEnv *env, jclass cls, jint h,
                                                     jbyteArray out, jbyteArray in,
                                                     jint off, jint count)
{
    return decode_to_layout(env, 2, out, in, off, count);
}

/* Called as (ControllerInput$State, handle, variant + 1, in, off, count): into the object. */
JNIEXPORT jint XD(decodeControllerState)(JNIEnv *env, jclass cls, jobject state, jint h,
                                         jint variantPlus1, jbyteArray in, jint off, jint count)
{
    uint8_t raw[LAYOUT_BYTES];
    xstate_t s;
    int n;
    if (!state) return -1;
    n = read_bytes(env, in, off, count, raw, LAYOUT_BYTES);
    if (n < 0 || decode_raw(variantPlus1 - 1, raw, n, &s) < 0) return -1;
    set_state_fields(env, state, &s);
    return 0;
}
