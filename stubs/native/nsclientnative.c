/*
 * Stand-in for the client's native engine (libnsclientnative_android / _chromeos).
 *
 * The real engine tunnels traffic to the vendor's cloud gateways; neither the engine nor the
 * gateways can be had here, and the engine is not rebuilt. This plain stand-in implements every
 * native method that NSAgentService, NSVpnService, NSLogger and NSSettingsActivity declare, so the
 * Java side runs as it does on a device: it keeps the enrolment config it is given in the file the
 * Java side names, answers from that file and from kept state, and reports tunnel states back
 * through the Java callbacks. It moves no traffic.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FIELDS 9
/* saveBatteryForSleepMode is the tenant's setting ("1" on; a download writes it empty, which is off) */
static const char *KEYS[FIELDS] = {"written", "host", "email", "token", "enrollmentToken",
                                   "encryptionToken", "jwtToken", "tenant", "saveBatteryForSleepMode"};
enum { WRITTEN, HOST, EMAIL, TOKEN, ENROLLMENT_TOKEN, ENCRYPTION_TOKEN, JWT_TOKEN, TENANT, SAVE_BATTERY };
static const char *MARKER = "\"engine\":\"nsclient stand-in\"";

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char config_dir[1024];
static char enc_key[256];
static char cache_dir[1024];
static char loaded[FIELDS][512];
static int config_loaded = 0;
static char load_time[32];
static int tunnel_status = 0;          /* NSTunnelStatus code of the last report */
static int user_status = 0;            /* 0 while the user (or nobody yet) has disabled the tunnel */
static int network_down = 0;           /* tunnel went to 13 because the network went away */
static int save_battery_mode = 0;     /* 1 while the device sleeps, as the app sets it */
static int log_level = 4;
static int log_location = 1;
static int packet_dump = 0;
static int tun_fd = -1;
static char block_app[256];
static jobject service = NULL;         /* the NSAgentService that initialised the engine */
static jobject vpn_service = NULL;     /* the running NSVpnService */

/* ---- small helpers ---- */

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void config_file(char *dst, size_t size) {
    snprintf(dst, size, "%s/nsbranding.json", config_dir);
}

static void ca_file(char *dst, size_t size) {
    snprintf(dst, size, "%s/data/nscacert.pem", config_dir);
}

static void write_escaped(FILE *f, const char *key, const char *value) {
    fprintf(f, ",\n\"%s\":\"", key);
    for (const char *p = value; *p; p++) {
        if (*p == '"' || *p == '\\') fputc('\\', f);
        if (*p == '\n') { fputs("\\n", f); continue; }
        fputc(*p, f);
    }
    fputc('"', f);
}

/* Writes the enrolment values as a flat JSON object, one key a line. */
static long write_config(const char *path, char values[FIELDS][512]) {
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    snprintf(values[WRITTEN], 512, "%lld%09ld", (long long) now.tv_sec, now.tv_nsec);
    FILE *f = fopen(path, "w");
    if (f == NULL) return 2;
    fprintf(f, "{%s", MARKER);
    for (int i = 0; i < FIELDS; i++) write_escaped(f, KEYS[i], values[i]);
    fputs("\n}\n", f);
    return fclose(f) == 0 ? 0 : 2;
}

/* Reads a file that write_config wrote; returns 0 when it is one. */
static int read_config(const char *path, char values[FIELDS][512]) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return 1;
    char line[2048];
    int marked = 0;
    memset(values, 0, sizeof(char) * FIELDS * 512);
    while (fgets(line, sizeof line, f)) {
        if (strstr(line, MARKER)) marked = 1;
        for (int i = 0; i < FIELDS; i++) {
            char prefix[64];
            snprintf(prefix, sizeof prefix, "\"%s\":\"", KEYS[i]);
            if (strncmp(line, prefix, strlen(prefix)) != 0) continue;
            char *out = values[i];
            for (char *p = line + strlen(prefix); *p && *p != '"' && out < values[i] + 511; p++) {
                if (*p == '\\') {
                    p++;
                    *out++ = *p == 'n' ? '\n' : *p;
                } else {
                    *out++ = *p;
                }
            }
            *out = 0;
        }
    }
    fclose(f);
    return marked && values[WRITTEN][0] ? 0 : 1;
}

static int load_config(void) {
    char path[1100];
    config_file(path, sizeof path);
    config_loaded = read_config(path, loaded) == 0;
    if (config_loaded) {
        time_t t = time(NULL);
        strftime(load_time, sizeof load_time, "%Y-%m-%d %H:%M:%S", localtime(&t));
    }
    return config_loaded ? 0 : 1;
}

/* The organisation: the tenant, or the first label of the host. */
static void org_name(char *dst, size_t size) {
    const char *source = loaded[TENANT][0] ? loaded[TENANT] : loaded[HOST];
    size_t n = strcspn(source, ".");
    snprintf(dst, size, "%.*s", (int) n, source);
}

static jstring answer(JNIEnv *env, const char *format, const char *value) {
    char buffer[600];
    snprintf(buffer, sizeof buffer, format, value);
    return (*env)->NewStringUTF(env, config_loaded ? buffer : "");
}

static int call_int(JNIEnv *env, jobject target, const char *name, const char *sig, jint arg) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    return m == NULL ? 0 : (*env)->CallIntMethod(env, target, m, arg);
}

static void report_status(JNIEnv *env, jobject target, int status) {
    tunnel_status = status;
    call_int(env, target, "nativeHandleNSTunnelStatus", "(I)I", status);
}

static int posture(JNIEnv *env, const char *name) {
    if (service == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()Ljava/lang/Boolean;");
    jobject b = m == NULL ? NULL : (*env)->CallObjectMethod(env, service, m);
    if ((*env)->ExceptionCheck(env) || b == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jmethodID value = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, b), "booleanValue", "()Z");
    return (*env)->CallBooleanMethod(env, b, value);
}

/* Hands the tun address (100.64.0.1) and its subnet to NSVpnService, packed as it reads them. */
static void setup_tun(JNIEnv *env) {
    if (vpn_service == NULL) return;
    jint list[2] = {100 | 64 << 8 | 1 << 24, 100 | 64 << 8};
    jintArray npa = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, npa, 0, 2, list);
    jclass cls = (*env)->GetObjectClass(env, vpn_service);
    jmethodID m = (*env)->GetMethodID(env, cls, "SetupTunInterface", "([ILjava/lang/String;Ljava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, vpn_service, m, npa, (*env)->NewStringUTF(env, ""), (*env)->NewStringUTF(env, ""));
    }
}

/* The tunnel goes down: its tun interface closes and the VPN service that carried it stops. */
static void drop_tunnel(JNIEnv *env) {
    if (tun_fd >= 0) close(tun_fd);
    tun_fd = -1;
    if (vpn_service == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, vpn_service);
    (*env)->CallVoidMethod(env, vpn_service, (*env)->GetMethodID(env, cls, "stopSelf", "()V"));
    (*env)->DeleteGlobalRef(env, vpn_service);
    vpn_service = NULL;
}

#define AGENT(ret, name) JNIEXPORT ret JNICALL Java_com_taltedex_netskopeclient_NSAgentService_##name
#define VPN(ret, name) JNIEXPORT ret JNICALL Java_com_taltedex_netskopeclient_NSVpnService_##name
#define SETTINGS(name) JNIEXPORT void JNICALL Java_com_taltedex_netskopeclient_NSSettingsActivity_##name

/* ---- NSAgentService ---- */

AGENT(jlong, onInitialize)(JNIEnv *env, jobject thiz, jstring path) {
    pthread_mutex_lock(&lock);
    copy_jstring(env, path, config_dir, sizeof config_dir);
    if (service != NULL) (*env)->DeleteGlobalRef(env, service);
    service = (*env)->NewGlobalRef(env, thiz);
    /* a new engine start: nothing loaded, no tunnel, no VPN service yet */
    if (vpn_service != NULL) (*env)->DeleteGlobalRef(env, vpn_service);
    vpn_service = NULL;
    config_loaded = tunnel_status = user_status = network_down = save_battery_mode = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

AGENT(void, setEncKey)(JNIEnv *env, jobject thiz, jstring key) {
    copy_jstring(env, key, enc_key, sizeof enc_key);
}

AGENT(jlong, downloadNSbranding)(JNIEnv *env, jobject thiz, jstring path, jstring addonUrl, jstring tid,
                                 jstring ukey, jstring activationKey) {
    char values[FIELDS][512] = {{0}}, file[1024], user_key[512], activation[512];
    copy_jstring(env, path, file, sizeof file);
    copy_jstring(env, addonUrl, values[HOST], 512);
    copy_jstring(env, tid, values[TENANT], 512);
    copy_jstring(env, ukey, user_key, sizeof user_key);
    copy_jstring(env, activationKey, activation, sizeof activation);
    if (!file[0] || !values[HOST][0] || !values[TENANT][0] || !user_key[0] || !activation[0]) return 1;
    snprintf(values[TOKEN], 512, "%s", user_key);
    snprintf(values[ENROLLMENT_TOKEN], 512, "%s", activation);
    pthread_mutex_lock(&lock);
    long rc = write_config(file, values);
    pthread_mutex_unlock(&lock);
    return rc;
}

AGENT(jlong, downloadNSBrandingByEmail)(JNIEnv *env, jobject thiz, jstring path, jstring host, jstring email,
                                        jstring token, jstring enrollmentToken, jstring encryptionToken,
                                        jstring jwtToken) {
    char values[FIELDS][512] = {{0}}, file[1024];
    copy_jstring(env, path, file, sizeof file);
    copy_jstring(env, host, values[HOST], 512);
    copy_jstring(env, email, values[EMAIL], 512);
    copy_jstring(env, token, values[TOKEN], 512);
    if (!file[0] || !values[HOST][0] || !values[EMAIL][0] || !values[TOKEN][0]) return 1;
    copy_jstring(env, enrollmentToken, values[ENROLLMENT_TOKEN], 512);
    copy_jstring(env, encryptionToken, values[ENCRYPTION_TOKEN], 512);
    copy_jstring(env, jwtToken, values[JWT_TOKEN], 512);
    pthread_mutex_lock(&lock);
    long rc = write_config(file, values);
    pthread_mutex_unlock(&lock);
    return rc;
}

AGENT(jlong, validateNSbranding)(JNIEnv *env, jobject thiz, jstring path) {
    char file[1024], values[FIELDS][512];
    copy_jstring(env, path, file, sizeof file);
    return read_config(file, values);
}

AGENT(jlong, startAgentService)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int rc = load_config();
    pthread_mutex_unlock(&lock);
    return rc;
}

AGENT(jlong, onDeinitialize)(JNIEnv *env, jobject thiz) {
    config_loaded = 0;
    return 0;
}

AGENT(jlong, onUnenroll)(JNIEnv *env, jobject thiz) {
    char path[1100];
    pthread_mutex_lock(&lock);
    config_file(path, sizeof path);
    unlink(path);
    ca_file(path, sizeof path);
    unlink(path);
    config_loaded = 0;
    tunnel_status = 0;
    user_status = 0;
    network_down = 0;
    pthread_mutex_unlock(&lock);
    /* without a config there is no tunnel */
    drop_tunnel(env);
    report_status(env, thiz, 0);
    return 0;
}

AGENT(jlong, onDownloadCACert)(JNIEnv *env, jobject thiz) {
    static const char *PEM =
        "-----BEGIN CERTIFICATE-----\n"
        "MIIBnTCCAUOgAwIBAgIUXjnhB2dwocK/w8uE4S42qBH1hccwCgYIKoZIzj0EAwIw\n"
        "JDEiMCAGA1UEAwwZVGFsdGVkZXggU3RhbmQtaW4gUm9vdCBDQTAeFw0yNjEyMTIy\n"
        "MTIzMzZaFw00NjEyMDcyMTIzMzZaMCQxIjAgBgNVBAMMGVRhbHRlZGV4IFN0YW5k\n"
        "LWluIFJvb3QgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATlrjhf7zRO+ojO\n"
        "VAetaqLwXkJuDSds8jXx0SqOV6MvRtKOmml1x0GaCXyzsaSdy/lR+NPFvDX2VGeI\n"
        "3MPTxRbvo1MwUTAdBgNVHQ4EFgQUS/ZW0wvL012yjyHOK2B1P1/91CMwHwYDVR0j\n"
        "BBgwFoAUS/ZW0wvL012yjyHOK2B1P1/91CMwDwYDVR0TAQH/BAUwAwEB/zAKBggq\n"
        "hkjOPQQDAgNIADBFAiEAknGj7FmKXYKx11DUMLHuCubAzqe6AnXtAAbP49ex4JgC\n"
        "IHrmffLn/NQtYWi7WQXoqn7/L5nXb58uq9j/1cLjGSt0\n"
        "-----END CERTIFICATE-----\n";
    char path[1100];
    snprintf(path, sizeof path, "%s/data", config_dir);
    mkdir(path, 0700);
    ca_file(path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f == NULL) return 1;
    fputs(PEM, f);
    return fclose(f) == 0 ? 0 : 1;
}

AGENT(jint, nsTunnelStartStop)(JNIEnv *env, jobject thiz, jboolean start, jint reason) {
    if (!start) {
        if (reason == 1 || reason == 12) user_status = 0;
        network_down = 0;
        drop_tunnel(env);
        report_status(env, thiz, reason);
        return 0;
    }
    user_status = 1;
    report_status(env, thiz, 21);
    call_int(env, thiz, "nativeHandleAllowDisableStatus", "(I)I", 1);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID setGtw = (*env)->GetMethodID(env, cls, "setGtwIP", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, setGtw, (*env)->NewStringUTF(env, "127.0.0.1"));
    setup_tun(env);
    if ((*env)->ExceptionCheck(env)) return -1;
    report_status(env, thiz, 22);
    return 0;
}

AGENT(jint, getNSTunnelStatus)(JNIEnv *env, jobject thiz) { return tunnel_status; }

AGENT(jint, getUserStatus)(JNIEnv *env, jobject thiz) { return user_status; }

AGENT(jint, onNetworkstateChange)(JNIEnv *env, jobject thiz, jint state) {
    if (state == 0 && tunnel_status == 22) {
        network_down = 1;
        report_status(env, thiz, 13);
    } else if (state == 1 && network_down) {
        network_down = 0;
        report_status(env, thiz, 22);
    }
    return 0;
}

AGENT(jint, setSaveBatteryMode)(JNIEnv *env, jobject thiz, jint flag) {
    save_battery_mode = flag;
    return 0;
}

AGENT(jint, getSaveBatteryForSleepModeFlag)(JNIEnv *env, jobject thiz) {
    return config_loaded && strcmp(loaded[SAVE_BATTERY], "1") == 0;
}

AGENT(jint, isConfigReady)(JNIEnv *env, jobject thiz) { return config_loaded; }

AGENT(jboolean, isConfigUpdateAvailable)(JNIEnv *env, jobject thiz) {
    char path[1100], values[FIELDS][512];
    config_file(path, sizeof path);
    pthread_mutex_lock(&lock);
    int newer = read_config(path, values) == 0 && strcmp(values[WRITTEN], loaded[WRITTEN]) > 0;
    pthread_mutex_unlock(&lock);
    return newer;
}

AGENT(jboolean, forceConfigUpdate)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int ok = load_config() == 0;
    pthread_mutex_unlock(&lock);
    call_int(env, thiz, "nativeHandleForceConfigUpdateDone", "(Z)I", ok);
    return ok;
}

AGENT(jstring, getGatewayName)(JNIEnv *env, jobject thiz) { return answer(env, "gateway.%s", loaded[HOST]); }

AGENT(jstring, getConfigName)(JNIEnv *env, jobject thiz) {
    char org[512];
    org_name(org, sizeof org);
    return answer(env, "%s client configuration", org);
}

AGENT(jstring, getOrgName)(JNIEnv *env, jobject thiz) {
    char org[512];
    org_name(org, sizeof org);
    return answer(env, "%s", org);
}

AGENT(jstring, getUserEmail)(JNIEnv *env, jobject thiz) { return answer(env, "%s", loaded[EMAIL]); }

AGENT(jstring, getSteeringConfigName)(JNIEnv *env, jobject thiz) {
    char org[512];
    org_name(org, sizeof org);
    return answer(env, "%s steering configuration", org);
}

AGENT(jstring, getConfigUpdateTimestamp)(JNIEnv *env, jobject thiz) { return answer(env, "%s", load_time); }

AGENT(jstring, getNPAStatus)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, "Disabled"); }

AGENT(jstring, getOnPremisesStatus)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, "Not Configured"); }

AGENT(jint, getTrafficMode)(JNIEnv *env, jobject thiz) { return 2; /* web traffic */ }

AGENT(jint, getAllowClientDisableStatus)(JNIEnv *env, jobject thiz) { return 1; }

AGENT(jint, getAllowIdPLogout)(JNIEnv *env, jobject thiz) { return 0; }

AGENT(jboolean, getFlag)(JNIEnv *env, jobject thiz, jstring flag) { return JNI_FALSE; }

AGENT(jint, isNpaEnabledAtTenantLevel)(JNIEnv *env, jobject thiz) { return 0; }

AGENT(jint, isCustomDCEnabled)(JNIEnv *env, jobject thiz) { return 0; }

AGENT(jstring, getDeviceClassificationStatus)(JNIEnv *env, jobject thiz) {
    int managed = !posture(env, "isRooted") && posture(env, "isDeviceEncrypted") && posture(env, "isPasscodeSet");
    return (*env)->NewStringUTF(env, managed ? "Managed" : "Not Managed");
}

/* ---- NSVpnService ---- */

VPN(void, initializeVPNService)(JNIEnv *env, jobject thiz) {
    if (vpn_service != NULL) (*env)->DeleteGlobalRef(env, vpn_service);
    vpn_service = (*env)->NewGlobalRef(env, thiz);
    if (tunnel_status == 21 || tunnel_status == 22) setup_tun(env);
}

VPN(void, setTunInfo)(JNIEnv *env, jobject thiz, jint fd, jstring gateway, jstring dns) {
    if (tun_fd >= 0) close(tun_fd);
    tun_fd = fd;
}

VPN(void, setCacheDir)(JNIEnv *env, jobject thiz, jstring dir) {
    copy_jstring(env, dir, cache_dir, sizeof cache_dir);
}

VPN(void, setShowBlockAppNotificationAction)(JNIEnv *env, jobject thiz, jstring app, jint launchTime) {
    copy_jstring(env, app, block_app, sizeof block_app);
}

/* ---- NSLogger and NSSettingsActivity ---- */

JNIEXPORT void JNICALL Java_com_taltedex_netskopeclient_NSLogger_nativeWriteLog(JNIEnv *env, jclass cls, jint level,
                                                                                jstring message) {
    static const char LEVELS[] = "?CEWID";
    if (level > log_level || message == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    char mark = level >= 1 && level <= 5 ? LEVELS[level] : '?';
    fprintf(stderr, "NS Client %c %s\n", mark, text);
    /* the engine's own log lives in the config folder, which the log bundle collects */
    pthread_mutex_lock(&lock);
    if (config_dir[0]) {
        char path[1100];
        snprintf(path, sizeof path, "%s/nsdebuglog.log", config_dir);
        FILE *f = fopen(path, "a");
        if (f != NULL) {
            fprintf(f, "%c %s\n", mark, text);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

SETTINGS(nativeSetLogLevel)(JNIEnv *env, jclass cls, jint level) { log_level = level; }

SETTINGS(nativeSetLogLocation)(JNIEnv *env, jclass cls, jint location) { log_location = location; }

SETTINGS(nativeEnableInnerPacketDump)(JNIEnv *env, jclass cls, jint status) { packet_dump = status; }
