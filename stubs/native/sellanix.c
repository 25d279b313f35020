/*
 * Stand-in for libsellanix, the maker's native VPN core (not in this repo), behind the native
 * methods of com.sellanix.vpn.sdk.SellaNixJni. It does the plain part of the work for real:
 * a log file, a TCP connection to the server that forwards the TUN's bytes unencrypted and
 * counts them, and timed TCP connects for pings. It speaks no VPN protocol.
 *
 * getSpeed packs the bytes sent up in the high 32 bits and the bytes received down in the low
 * 32 bits, both since the last call (vpnclient.VpnManager unpacks it).
 * pingStart takes a list: cdnRouter, then enableUdp (a Boolean), then one "name=host:port" a group.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define CONNECT_TIMEOUT_MS 5000

static JavaVM *jvm;
static jclass jni_class;
static jmethodID on_status, on_ping;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;
static int log_console;
static const char *LEVELS[] = {"DEBUG", "INFO", "WARN", "ERROR"};

struct worker {
    pthread_t thread;
    int running;
    int wake[2]; /* a byte written to wake[1] asks the thread to stop */
};

static struct {
    struct worker w;
    char server[256];
    char remote_ip[64];
    int tun;
} tunnel;
static long long bytes_up, bytes_down;

static struct {
    struct worker w;
    int count;
    char **groups;
} ping;

static void log_line(int level, const char *fmt, ...) {
    char *text;
    va_list ap;
    va_start(ap, fmt);
    int len = vasprintf(&text, fmt, ap);
    va_end(ap);
    if (len < 0)
        return;
    pthread_mutex_lock(&lock);
    if (log_file) {
        fprintf(log_file, "%s %s\n", LEVELS[level & 3], text);
        fflush(log_file);
    }
    if (log_console)
        fprintf(stderr, "sellanix %s %s\n", LEVELS[level & 3], text);
    pthread_mutex_unlock(&lock);
    free(text);
}

static char *copy_string(JNIEnv *env, jstring s) {
    if (!s)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    (*env)->DeleteLocalRef(env, s);
    return copy;
}

static char *get_string(JNIEnv *env, jobject config, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, config);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
    return copy_string(env, (jstring) (*env)->CallObjectMethod(env, config, m));
}

static jint get_int(JNIEnv *env, jobject config, const char *getter, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, config);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, sig);
    return sig[2] == 'Z' ? (*env)->CallBooleanMethod(env, config, m) : (*env)->CallIntMethod(env, config, m);
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Connects to host:port within timeout_ms; a byte on wake cancels. The socket, or -errno. */
static int dial(const char *server, int wake, char *ip, size_t ip_len) {
    const char *colon = strrchr(server, ':');
    if (!colon)
        return -EINVAL;
    char host[256];
    snprintf(host, sizeof host, "%.*s", (int) (colon - server), server);
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &res) != 0)
        return -EHOSTUNREACH;
    int s = socket(res->ai_family, SOCK_STREAM, 0);
    if (s < 0) {
        freeaddrinfo(res);
        return -errno;
    }
    int flags = fcntl(s, F_GETFL);
    fcntl(s, F_SETFL, flags | O_NONBLOCK);
    int err = connect(s, res->ai_addr, res->ai_addrlen) == 0 ? 0 : errno;
    if (err == EINPROGRESS) {
        struct pollfd p[2] = {{s, POLLOUT, 0}, {wake, POLLIN, 0}};
        int n = poll(p, 2, CONNECT_TIMEOUT_MS);
        socklen_t len = sizeof err;
        if (n == 0)
            err = ETIMEDOUT;
        else if (p[1].revents)
            err = ECANCELED;
        else
            getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len);
    }
    if (!err && ip)
        getnameinfo(res->ai_addr, res->ai_addrlen, ip, ip_len, NULL, 0, NI_NUMERICHOST);
    freeaddrinfo(res);
    if (err) {
        close(s);
        return -err;
    }
    fcntl(s, F_SETFL, flags);
    return s;
}

static JNIEnv *attach_thread(void) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    return env;
}

static void report_status(JNIEnv *env, int state, int code) {
    log_line(1, "status %d code %d", state, code);
    (*env)->CallStaticVoidMethod(env, jni_class, on_status, state, code);
}

static int worker_start(struct worker *w, void *(*run)(void *)) {
    if (pipe(w->wake) != 0)
        return -1;
    w->running = 1;
    return pthread_create(&w->thread, NULL, run, NULL);
}

static void worker_stop(struct worker *w) {
    if (!w->running)
        return;
    if (write(w->wake[1], "x", 1) < 0)
        log_line(3, "wake: %s", strerror(errno));
    pthread_join(w->thread, NULL);
    close(w->wake[0]);
    close(w->wake[1]);
    w->running = 0;
}

static void *tunnel_main(void *arg) {
    JNIEnv *env = attach_thread();
    char ip[64] = "";
    int s = dial(tunnel.server, tunnel.w.wake[0], ip, sizeof ip);
    if (s < 0) {
        if (s != -ECANCELED)
            report_status(env, 3, -s);
        (*jvm)->DetachCurrentThread(jvm);
        return NULL;
    }
    pthread_mutex_lock(&lock);
    strcpy(tunnel.remote_ip, ip);
    pthread_mutex_unlock(&lock);
    log_line(1, "connected to %s (%s)", tunnel.server, ip);
    report_status(env, 2, 0);

    char buf[16384];
    int tun = tunnel.tun, tun_idle = 0;
    for (;;) {
        /* A read of 0 means the device has written nothing more for now (the TUN stand-in is a
         * file): look at it again a little later. */
        struct pollfd p[3] = {{tun_idle ? -1 : tun, POLLIN, 0}, {s, POLLIN, 0}, {tunnel.w.wake[0], POLLIN, 0}};
        if (poll(p, 3, tun_idle ? 20 : -1) < 0)
            continue;
        tun_idle = 0;
        if (p[2].revents)
            break;
        if (p[0].revents) {
            ssize_t n = read(tun, buf, sizeof buf);
            if (n <= 0) {
                tun_idle = 1;
            } else if (send(s, buf, n, MSG_NOSIGNAL) == n) {
                __atomic_add_fetch(&bytes_up, n, __ATOMIC_SEQ_CST);
            }
        }
        if (p[1].revents) {
            ssize_t n = recv(s, buf, sizeof buf, 0);
            if (n <= 0) {
                report_status(env, 3, n < 0 ? errno : ECONNRESET);
                break;
            }
            __atomic_add_fetch(&bytes_down, n, __ATOMIC_SEQ_CST);
            if (write(tun, buf, n) < 0)
                log_line(0, "tun write: %s", strerror(errno));
        }
    }
    close(s);
    pthread_mutex_lock(&lock);
    tunnel.remote_ip[0] = 0;
    pthread_mutex_unlock(&lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *ping_main(void *arg) {
    JNIEnv *env = attach_thread();
    for (int i = 0; i < ping.count; i++) {
        char *server = strchr(ping.groups[i], '=');
        server = server ? server + 1 : ping.groups[i];
        char name[256];
        snprintf(name, sizeof name, "%.*s", (int) (server - ping.groups[i] - 1), ping.groups[i]);
        long long t0 = now_ms();
        int s = dial(server, ping.w.wake[0], NULL, 0);
        int delay = (int) (now_ms() - t0);
        if (s == -ECANCELED)
            break;
        if (s >= 0)
            close(s);
        int code = s < 0 ? -s : 0;
        log_line(1, "ping %s %s code %d delay %d", name, server, code, delay);
        jstring jname = (*env)->NewStringUTF(env, name);
        jstring jserver = (*env)->NewStringUTF(env, server);
        (*env)->CallStaticVoidMethod(env, jni_class, on_ping, jname, jserver, code, delay);
        (*env)->DeleteLocalRef(env, jname);
        (*env)->DeleteLocalRef(env, jserver);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void stop_ping(void) {
    worker_stop(&ping.w);
    for (int i = 0; i < ping.count; i++)
        free(ping.groups[i]);
    free(ping.groups);
    ping.groups = NULL;
    ping.count = 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    /* Threads made here can't find the class through their own loader: keep it now. */
    jni_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/sellanix/vpn/sdk/SellaNixJni"));
    on_status = (*env)->GetStaticMethodID(env, jni_class, "onSellaNixStatus", "(II)V");
    on_ping = (*env)->GetStaticMethodID(env, jni_class, "onPingStatus",
                                        "(Ljava/lang/String;Ljava/lang/String;II)V");
    return JNI_VERSION_1_6;
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_sellanix_vpn_sdk_SellaNixJni_##name

JNI(void, init)(JNIEnv *env, jobject self, jstring logPath, jstring privateFolder) {
    char *dir = copy_string(env, logPath), *folder = copy_string(env, privateFolder);
    char path[4096];
    snprintf(path, sizeof path, "%s/sellanix.log", dir);
    pthread_mutex_lock(&lock);
    if (log_file)
        fclose(log_file);
    log_file = fopen(path, "a");
    pthread_mutex_unlock(&lock);
    log_line(1, "init log %s, private folder %s", path, folder);
    free(dir);
    free(folder);
}

JNI(void, uninit)(JNIEnv *env, jobject self) {
    log_line(1, "uninit");
    pthread_mutex_lock(&lock);
    if (log_file)
        fclose(log_file);
    log_file = NULL;
    pthread_mutex_unlock(&lock);
}

JNI(void, vlog)(JNIEnv *env, jobject self, jint level, jstring msg) {
    char *text = copy_string(env, msg);
    log_line(level, "%s", text);
    free(text);
}

JNI(void, enableLogConsole)(JNIEnv *env, jobject self) {
    log_console = 1;
}

JNI(void, start)(JNIEnv *env, jobject self, jobject ctx, jobject config) {
    static const char *GETTERS[] = {"getServer", "getCdnRouter", "getUid", "getToken", "getDeviceId",
                                    "getTunSpec", "getDnsServers", "getSkipIps", "getSkipDomains",
                                    "getForceSkipIps", "getForceSkipDomains"};
    worker_stop(&tunnel.w);
    for (size_t i = 0; i < sizeof GETTERS / sizeof *GETTERS; i++) {
        char *value = get_string(env, config, GETTERS[i]);
        log_line(1, "start %s: %s", GETTERS[i] + 3, value);
        if (i == 0)
            snprintf(tunnel.server, sizeof tunnel.server, "%s", value);
        if (i == 5)
            tunnel.tun = atoi(value);
        free(value);
    }
    log_line(1, "start VpnMode: %d, ConnectMode: %d, EnableUdp: %d", get_int(env, config, "getVpnMode", "()I"),
             get_int(env, config, "getConnectMode", "()I"), get_int(env, config, "getEnableUdp", "()Z"));
    __atomic_store_n(&bytes_up, 0, __ATOMIC_SEQ_CST);
    __atomic_store_n(&bytes_down, 0, __ATOMIC_SEQ_CST);
    if (worker_start(&tunnel.w, tunnel_main) != 0)
        report_status(env, 3, errno);
}

JNI(void, stop)(JNIEnv *env, jobject self) {
    log_line(1, "stop");
    worker_stop(&tunnel.w);
}

JNI(jlong, getSpeed)(JNIEnv *env, jobject self) {
    long long up = __atomic_exchange_n(&bytes_up, 0, __ATOMIC_SEQ_CST);
    long long down = __atomic_exchange_n(&bytes_down, 0, __ATOMIC_SEQ_CST);
    return (jlong) ((up << 32) | (down & 0xffffffffLL));
}

JNI(jstring, getRemoteIp)(JNIEnv *env, jobject self) {
    char ip[64];
    pthread_mutex_lock(&lock);
    strcpy(ip, tunnel.remote_ip);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, ip);
}

JNI(void, updateDnsServer)(JNIEnv *env, jobject self, jstring dns) {
    char *value = copy_string(env, dns);
    log_line(1, "dns servers: %s", value);
    free(value);
}

JNI(void, changeVpnMode)(JNIEnv *env, jobject self, jint mode) {
    log_line(1, "vpn mode: %d", mode);
}

JNI(void, changeConnectMode)(JNIEnv *env, jobject self, jint mode) {
    log_line(1, "connect mode: %d", mode);
}

JNI(void, pingInit)(JNIEnv *env, jobject self) {
    log_line(1, "ping init");
}

JNI(void, pingUninit)(JNIEnv *env, jobject self) {
    stop_ping();
    log_line(1, "ping uninit");
}

JNI(void, pingStart)(JNIEnv *env, jobject self, jobject list) {
    stop_ping();
    jclass list_class = (*env)->GetObjectClass(env, list);
    jmethodID size = (*env)->GetMethodID(env, list_class, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list_class, "get", "(I)Ljava/lang/Object;");
    int n = (*env)->CallIntMethod(env, list, size);
    char *cdn_router = copy_string(env, (jstring) (*env)->CallObjectMethod(env, list, get, 0));
    jobject udp = (*env)->CallObjectMethod(env, list, get, 1);
    jmethodID value = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, udp), "booleanValue", "()Z");
    log_line(1, "ping start cdnRouter: %s, enableUdp: %d", cdn_router, (*env)->CallBooleanMethod(env, udp, value));
    free(cdn_router);
    ping.groups = calloc(n, sizeof *ping.groups);
    for (int i = 2; i < n; i++)
        ping.groups[ping.count++] = copy_string(env, (jstring) (*env)->CallObjectMethod(env, list, get, i));
    worker_start(&ping.w, ping_main);
}

JNI(void, pingStop)(JNIEnv *env, jobject self) {
    stop_ping();
    log_line(1, "ping stop");
}
