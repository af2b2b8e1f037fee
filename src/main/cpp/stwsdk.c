/*
 * libStwSDK: the native core of StwSDK. It frames the commands that the device reads, hands them
 * to StwSDK.write, and decodes the frames that the device sends into the StwBean.
 *
 * Frame, both ways:  0xA5 | LEN | CMD | DATA (LEN - 1 bytes) | SUM
 *   LEN counts CMD and DATA; SUM is the low byte of the sum of CMD and DATA. Numbers are unsigned
 *   big-endian, one byte (8) or two (16) unless said. A write or notification carries at most 20
 *   bytes, so a longer frame goes in several, and the reader puts it back together.
 *
 * Phone -> device, on the write characteristic           the device answers
 *   0x81 find battery                                     BATTERY, then BATTERY_DETAIL
 *   0x82 find work mode                                   the answer of its mode (POWER .. CUSTOM)
 *   0x83 set power      power16                           POWER
 *   0x84 set voltage    voltage16                         VOLTAGE
 *   0x85 set temp       unit8 temp16 atomizer8 tcr8       TEMPERATURE
 *   0x86 set bypass                                       BYPASS
 *   0x87 set custom     line8                             CUSTOM
 *   0x88 find tcr       atomizer8                         TCR
 *   0x89 set tcr        atomizer8 high8 rate16 power16    TCR
 *   0x8A set time       unix seconds, 32 bits             -
 *   0x8B set app state  state8                            -
 *   0x8C set line data  line8 count8 count x point16      LINE_DATA (at most 21 points)
 *   0x8D find line data line8                             LINE_DATA
 *   0x8E set record     puffs16                           SMOKE
 *   0x8F set boot       on8                               BOOT
 *   0x90 set name       the name's UTF-8 bytes            NAME
 *   0x91 find device data                                 VERSION
 *   0x92 find atomizer                                    ATOMIZER
 *
 * Device -> phone, on the notify characteristic; CMD is the CommandType number:
 *   0 BATTERY         battery8 (percent)
 *   1 ATOMIZER        atomizer8 resistance16 (milliohm)
 *   2 POWER           power16          3 VOLTAGE  voltage16
 *   4 TEMPERATURE     unit8 temp16 atomizer8 tcr8
 *   5 BYPASS          -                6 CUSTOM   line8
 *   7 TCR             atomizer8 high8 rate16 power16
 *   8 SMOKE on8       9 BOOT on8       10 NAME    -
 *   11 VERSION        model16 soft16 (model: the config's DeviceName)
 *   12 BATTERY_DETAIL count8 voltage16 x 3 state8 chargingVoltage16 chargingCurrent16
 *   13 LINE_DATA      line8 count8 count x point16
 *   0x20 UPDATE       0: send the blocks; 1 count8 count x index16: send these again;
 *                     2: done; 3 code8: refused
 *
 * Firmware update: the header goes to C1: size32 (image bytes) sum32 (of all image bytes)
 * blocks16 (blocks in the first pass: bin size / 16). Each block goes to C2: index16 + 16 bytes,
 * the tail of the last one 0xFF.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define HEAD 0xA5
#define MTU 20
#define UPDATE 0x20
#define MAX_POINTS 21
#define U16(p) ((p)[0] << 8 | (p)[1])
#define NATIVE(name) JNICALL Java_com_bradetro_androiddemo_blesdk_StwSDK_native_1##name

/* minimum DATA length of each answer, by CommandType number */
static const int need[] = {1, 3, 2, 2, 5, 0, 1, 6, 1, 1, 0, 4, 12, 2};

static unsigned char rx[600];
static int rxn;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *image;
static int imageLen, cursor, binSize;

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, id, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static void set(JNIEnv *env, jobject bean, const char *name, int value) {
    call(env, bean, name, "(I)V", value);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

static void put16(unsigned char *p, int v) {
    p[0] = v >> 8;
    p[1] = v;
}

static void put32(unsigned char *p, unsigned int v) {
    put16(p, v >> 16);
    put16(p + 2, v & 0xFFFF);
}

/* Frames a command and writes it to the write characteristic, 20 bytes at a time. */
static void send(JNIEnv *env, jobject sdk, int cmd, const unsigned char *data, int n) {
    unsigned char f[260];
    int sum = cmd;
    f[0] = HEAD;
    f[1] = n + 1;
    f[2] = cmd;
    for (int i = 0; i < n; i++) {
        f[3 + i] = data[i];
        sum += data[i];
    }
    f[3 + n] = sum;
    for (int off = 0; off < n + 4; off += MTU) {
        jbyteArray a = bytes(env, f + off, n + 4 - off < MTU ? n + 4 - off : MTU);
        call(env, sdk, "write", "([B)V", a);
        (*env)->DeleteLocalRef(env, a);
    }
}

static void send1(JNIEnv *env, jobject sdk, int cmd, int v) {
    unsigned char d[1] = {v};
    send(env, sdk, cmd, d, 1);
}

static void send16(JNIEnv *env, jobject sdk, int cmd, int v) {
    unsigned char d[2];
    put16(d, v);
    send(env, sdk, cmd, d, 2);
}

static jintArray ints(JNIEnv *env, const unsigned char *d, int n) {
    jint v[128];
    jintArray a = (*env)->NewIntArray(env, n);
    for (int i = 0; i < n; i++)
        v[i] = U16(d + 2 * i);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

static void update(JNIEnv *env, jobject sdk, const unsigned char *d, int n) {
    if (n < 1)
        return;
    if (d[0] == 0) {
        call(env, sdk, "startBin", "()V");
    } else if (d[0] == 1 && n >= 2 && n >= 2 + 2 * d[1]) {
        jintArray a = ints(env, d + 2, d[1]);
        call(env, sdk, "startLostBin", "([I)V", a);
        (*env)->DeleteLocalRef(env, a);
    } else if (d[0] == 2) {
        call(env, sdk, "updataSuccess", "()V");
    } else if (d[0] == 3) {
        call(env, sdk, "updataError", "(I)V", n > 1 ? d[1] : 0);
    }
}

/* One whole frame's CMD and DATA: fills the bean and hands it on. */
static void answer(JNIEnv *env, jobject sdk, jobject bean, int cmd, const unsigned char *d, int n) {
    if (cmd == UPDATE) {
        update(env, sdk, d, n);
        return;
    }
    if (cmd > 13 || n < need[cmd] || (cmd == 13 && n < 2 + 2 * d[1]))
        return;
    set(env, bean, "setCommandType", cmd);
    switch (cmd) {
        case 0:
            set(env, bean, "setBattery", d[0]);
            break;
        case 1:
            set(env, bean, "setAtomizerType", d[0]);
            set(env, bean, "setAtomizerResistance", U16(d + 1));
            break;
        case 2:
            set(env, bean, "setPower", U16(d));
            break;
        case 3:
            set(env, bean, "setVoltage", U16(d));
            break;
        case 4:
            set(env, bean, "setTemperatureUnit", d[0]);
            set(env, bean, "setTemperature", U16(d + 1));
            set(env, bean, "setAtomizerType", d[3]);
            set(env, bean, "setAtomizerTcr", d[4]);
            break;
        case 6:
            set(env, bean, "setLineNum", d[0]);
            break;
        case 7:
            set(env, bean, "setAtomizerType", d[0]);
            set(env, bean, "setAtomizerTcr", d[1]);
            set(env, bean, "setAtomizerRate", U16(d + 2));
            set(env, bean, "setAtomizerPower", U16(d + 4));
            break;
        case 8:
            set(env, bean, "setSmoke", d[0]);
            break;
        case 9:
            set(env, bean, "setBoot", d[0]);
            break;
        case 11:
            set(env, bean, "setDeviceVersion", U16(d));
            set(env, bean, "setSoftVersion", U16(d + 2));
            call(env, sdk, "setBleConfig", "(I)V", U16(d));
            break;
        case 12:
            set(env, bean, "setBatteryNum", d[0]);
            for (int i = 0; i < 3; i++)
                call(env, bean, "setBatteryVoltage", "(II)V", i, U16(d + 1 + 2 * i));
            set(env, bean, "setBatteryState", d[7]);
            set(env, bean, "setBatteryChangingVoltage", U16(d + 8));
            set(env, bean, "setBatteryChangingCurrent", U16(d + 10));
            break;
        case 13: {
            jintArray a = ints(env, d + 2, d[1] < MAX_POINTS ? d[1] : MAX_POINTS);
            set(env, bean, "setLineNum", d[0]);
            call(env, bean, "setLineData", "([I)V", a);
            (*env)->DeleteLocalRef(env, a);
            break;
        }
    }
    call(env, sdk, "sendBleData", "()V");
}

static void drop(int n) {
    rxn -= n;
    memmove(rx, rx + n, rxn);
}

static void cancel(void) {
    pthread_mutex_lock(&lock);
    free(image);
    image = NULL;
    imageLen = cursor = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void NATIVE(init)(JNIEnv *env, jobject sdk) {
    rxn = 0;
    cancel();
}

JNIEXPORT jboolean NATIVE(stw)(JNIEnv *env, jobject sdk, jbyteArray record) {
    static const unsigned char mark[] = {0xFF, 0xFF, 'S', 'T', 'W'};
    int n = (*env)->GetArrayLength(env, record), found = 0;
    unsigned char *r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, record, 0, n, (jbyte *) r);
    /* advertising data: structures of length8 type8 data; manufacturer data (0xFF) holds the mark */
    for (int i = 0; i + 1 < n && r[i] != 0; i += 1 + r[i]) {
        if (r[i + 1] == 0xFF && r[i] >= 1 + sizeof mark && i + 1 + r[i] <= n
                && memcmp(r + i + 2, mark, sizeof mark) == 0)
            found = 1;
    }
    free(r);
    return found;
}

JNIEXPORT void NATIVE(sdata)(JNIEnv *env, jobject sdk, jbyteArray data, jobject bean) {
    int n = (*env)->GetArrayLength(env, data);
    if (rxn + n > (int) sizeof rx)
        rxn = 0;
    if (n > (int) sizeof rx)
        return;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) rx + rxn);
    rxn += n;
    for (;;) {
        int skip = 0, sum = 0;
        while (skip < rxn && rx[skip] != HEAD)
            skip++;
        drop(skip);
        if (rxn < 2 || rxn < rx[1] + 3)
            return;
        for (int i = 0; i < rx[1]; i++)
            sum += rx[2 + i];
        if (rx[1] == 0 || (sum & 0xFF) != rx[2 + rx[1]]) {
            drop(1);
            continue;
        }
        unsigned char f[260];
        int len = rx[1];
        memcpy(f, rx + 2, len);
        drop(len + 3);
        answer(env, sdk, bean, f[0], f + 1, len - 1);
    }
}

JNIEXPORT void NATIVE(find_1battery)(JNIEnv *env, jobject sdk) {
    send(env, sdk, 0x81, NULL, 0);
}

JNIEXPORT void NATIVE(find_1workmode)(JNIEnv *env, jobject sdk) {
    send(env, sdk, 0x82, NULL, 0);
}

JNIEXPORT void NATIVE(set_1power)(JNIEnv *env, jobject sdk, jint power) {
    send16(env, sdk, 0x83, power);
}

JNIEXPORT void NATIVE(set_1voltage)(JNIEnv *env, jobject sdk, jint voltage) {
    send16(env, sdk, 0x84, voltage);
}

JNIEXPORT void NATIVE(set_1temp)(JNIEnv *env, jobject sdk, jint unit, jint temp, jint atomizer, jint tcr) {
    unsigned char d[5] = {unit, 0, 0, atomizer, tcr};
    put16(d + 1, temp);
    send(env, sdk, 0x85, d, 5);
}

JNIEXPORT void NATIVE(set_1bypass)(JNIEnv *env, jobject sdk) {
    send(env, sdk, 0x86, NULL, 0);
}

JNIEXPORT void NATIVE(set_1custom)(JNIEnv *env, jobject sdk, jint line) {
    send1(env, sdk, 0x87, line);
}

JNIEXPORT void NATIVE(find_1tcr)(JNIEnv *env, jobject sdk, jint atomizer) {
    send1(env, sdk, 0x88, atomizer);
}

JNIEXPORT void NATIVE(set_1tcr)(JNIEnv *env, jobject sdk, jint atomizer, jint high, jint rate, jint power) {
    unsigned char d[6] = {atomizer, high};
    put16(d + 2, rate);
    put16(d + 4, power);
    send(env, sdk, 0x89, d, 6);
}

JNIEXPORT void NATIVE(set_1time)(JNIEnv *env, jobject sdk) {
    unsigned char d[4];
    put32(d, (unsigned int) time(NULL));
    send(env, sdk, 0x8A, d, 4);
}

JNIEXPORT void NATIVE(set_1appstate)(JNIEnv *env, jobject sdk, jint state) {
    send1(env, sdk, 0x8B, state);
}

JNIEXPORT void NATIVE(set_1linedata)(JNIEnv *env, jobject sdk, jint line, jintArray points) {
    unsigned char d[2 + 2 * MAX_POINTS];
    jint v[MAX_POINTS];
    int n = (*env)->GetArrayLength(env, points);
    if (n > MAX_POINTS)
        n = MAX_POINTS;
    (*env)->GetIntArrayRegion(env, points, 0, n, v);
    d[0] = line;
    d[1] = n;
    for (int i = 0; i < n; i++)
        put16(d + 2 + 2 * i, v[i]);
    send(env, sdk, 0x8C, d, 2 + 2 * n);
}

JNIEXPORT void NATIVE(find_1linedata)(JNIEnv *env, jobject sdk, jint line) {
    send1(env, sdk, 0x8D, line);
}

JNIEXPORT void NATIVE(set_1record)(JNIEnv *env, jobject sdk, jint count) {
    send16(env, sdk, 0x8E, count);
}

JNIEXPORT void NATIVE(set_1boot)(JNIEnv *env, jobject sdk, jint on) {
    send1(env, sdk, 0x8F, on);
}

JNIEXPORT void NATIVE(set_1name)(JNIEnv *env, jobject sdk, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int n = strlen(s);
    send(env, sdk, 0x90, (const unsigned char *) s, n < 254 ? n : 254);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT void NATIVE(find_1devicedata)(JNIEnv *env, jobject sdk) {
    send(env, sdk, 0x91, NULL, 0);
}

JNIEXPORT void NATIVE(find_1atomizer)(JNIEnv *env, jobject sdk) {
    send(env, sdk, 0x92, NULL, 0);
}

JNIEXPORT void NATIVE(set_1binsize)(JNIEnv *env, jobject sdk, jint size) {
    binSize = size;
}

/* Keeps the image and sends its header to C1; the device answers whether to start. */
JNIEXPORT void NATIVE(updata)(JNIEnv *env, jobject sdk, jbyteArray file) {
    unsigned char h[10];
    unsigned int sum = 0;
    int n = (*env)->GetArrayLength(env, file);
    pthread_mutex_lock(&lock);
    free(image);
    image = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, file, 0, n, (jbyte *) image);
    imageLen = n;
    cursor = 0;
    for (int i = 0; i < n; i++)
        sum += image[i];
    pthread_mutex_unlock(&lock);
    put32(h, n);
    put32(h + 4, sum);
    put16(h + 8, binSize / 16);
    jbyteArray a = bytes(env, h, sizeof h);
    call(env, sdk, "write", "(I[B)V", 1, a);
    (*env)->DeleteLocalRef(env, a);
}

/* Block index, or the next block for -1; empty once past the image or after a cancel. */
JNIEXPORT jbyteArray NATIVE(getbin)(JNIEnv *env, jobject sdk, jint index) {
    unsigned char b[18];
    pthread_mutex_lock(&lock);
    int i = index < 0 ? cursor++ : index;
    if (i >= (imageLen + 15) / 16) {
        pthread_mutex_unlock(&lock);
        return (*env)->NewByteArray(env, 0);
    }
    put16(b, i);
    for (int k = 0; k < 16; k++)
        b[2 + k] = 16 * i + k < imageLen ? image[16 * i + k] : 0xFF;
    pthread_mutex_unlock(&lock);
    return bytes(env, b, sizeof b);
}

JNIEXPORT void NATIVE(cancel)(JNIEnv *env, jobject sdk) {
    cancel();
}
