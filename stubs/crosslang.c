/* Stand-in for the native crosslang runtime, a whole language runtime that is not rebuilt here. It
 * answers each external fun from files under the folder given to rt_init (ROOT), laid out as
 * README.md tells; a web site is a listening socket, its handle the fd + 1. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <netinet/in.h>

#define F(cls, name) JNIEXPORT JNICALL Java_com_jalvimex_crosslang_##cls##_##name
static char root[4096];
/* ROOT/config, then fmt, into the array p. */
#define AT(p, fmt, ...) snprintf(p, sizeof p, "%s/config" fmt, root, ##__VA_ARGS__)

static char *cstr(JNIEnv *e, jstring s, char *buf) {
    const char *c = (*e)->GetStringUTFChars(e, s, 0);
    snprintf(buf, 1024, "%s", c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return buf;
}

/* Reads a package file's version into ver and, where icon is given, its icon into a new *icon.
 * Returns the icon's length, -1 when there is no such file. */
static long readpkg(const char *path, char *ver, char **icon) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    if (!fgets(ver, 256, f)) ver[0] = 0;
    ver[strcspn(ver, "\r\n")] = 0;
    long at = ftell(f);
    fseek(f, 0, SEEK_END);
    long n = ftell(f) - at;
    fseek(f, at, SEEK_SET);
    if (icon) n = fread(*icon = malloc(n + 1), 1, n, f);
    fclose(f);
    return n;
}

static int visible(const struct dirent *d) { return d->d_name[0] != '.'; }

/* The names in dir, sorted; 0 entries when it can't be read. */
static int ls(const char *dir, struct dirent ***list) {
    int n = scandir(dir, list, visible, alphasort);
    return n < 0 ? 0 : n;
}

static jobject newList(JNIEnv *e) {
    jclass c = (*e)->FindClass(e, "java/util/ArrayList");
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
}

static void add(JNIEnv *e, jobject list, jobject o) {
    jclass c = (*e)->GetObjectClass(e, list);
    (*e)->CallBooleanMethod(e, list, (*e)->GetMethodID(e, c, "add", "(Ljava/lang/Object;)Z"), o);
    (*e)->DeleteLocalRef(e, o);
}

void F(CrossApp, rt_1init)(JNIEnv *e, jobject o, jstring path) { cstr(e, path, root); }

jstring F(CrossApp, getConfigDir)(JNIEnv *e, jobject o) {
    char p[8192];
    AT(p, "");
    return (*e)->NewStringUTF(e, p);
}

void F(CrossApp, initStorage)(JNIEnv *e, jobject o) {
    const char *dirs[] = {"", "/servers", "/apps"};
    char p[8192];
    for (int i = 0; i < 3; i++) AT(p, "%s", dirs[i]), mkdir(p, 0755);
}

void F(CrossApp, downloadShell)(JNIEnv *e, jobject o, jboolean update) {
    char p[8192];
    AT(p, "/shell");
    FILE *f = update || access(p, F_OK) ? fopen(p, "w") : 0;
    if (f) fputs("crosslang shell stand-in\n", f), fclose(f);
}

jlong F(CrossApp, gc_1init)(JNIEnv *e, jobject o) { return (jlong)(size_t)malloc(1); }

void F(CrossApp, gc_1destroy)(JNIEnv *e, jobject o, jlong h) { free((void *)(size_t)h); }

/* Knows install-webapp NAME --version=V alone: copies NAME at V from the first server that has it. */
jint F(CrossApp, run_1cross_1shell_1command)(JNIEnv *e, jobject o, jlong h, jobjectArray args) {
    char a[3][1024], p[8192], v[256], *icon;
    struct dirent **l = 0;
    int rc = 1;
    AT(p, "/shell");
    if (access(p, F_OK) || (*e)->GetArrayLength(e, args) != 3) return 1;
    for (int i = 0; i < 3; i++) cstr(e, (*e)->GetObjectArrayElement(e, args, i), a[i]);
    if (strcmp(a[0], "install-webapp") || strncmp(a[2], "--version=", 10)) return 1;
    AT(p, "/servers");
    int n = ls(p, &l);
    for (int i = 0; i < n; i++) {
        AT(p, "/servers/%s/%s", l[i]->d_name, a[1]);
        long len = rc ? readpkg(p, v, &icon) : -1;
        if (len >= 0 && !strcmp(v, a[2] + 10)) {
            AT(p, "/apps/%s", a[1]);
            FILE *f = fopen(p, "wb");
            if (f) fprintf(f, "%s\n", v), fwrite(icon, 1, len, f), rc = fclose(f) != 0;
        }
        if (len >= 0) free(icon);
        free(l[i]);
    }
    free(l);
    return rc;
}

jobject F(CrossApp, get_1app_1simple)(JNIEnv *e, jobject o, jstring name) {
    char n[1024], p[8192], v[256], *icon;
    AT(p, "/apps/%s", cstr(e, name, n));
    long len = readpkg(p, v, &icon);
    if (len < 0) return 0;
    jbyteArray b = (*e)->NewByteArray(e, len);
    (*e)->SetByteArrayRegion(e, b, 0, len, (jbyte *)icon);
    free(icon);
    jclass c = (*e)->FindClass(e, "com/jalvimex/crosslang/CrossApp$AppDataBasicInternal");
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;[B)V");
    return (*e)->NewObject(e, c, m, name, (*e)->NewStringUTF(e, v), b);
}

jobject F(DiscoverAppsActivity, enumerateServers)(JNIEnv *e, jobject o) {
    char p[8192];
    struct dirent **l = 0;
    jobject out = newList(e);
    AT(p, "/servers");
    int n = ls(p, &l);
    for (int i = 0; i < n; i++) add(e, out, (*e)->NewStringUTF(e, l[i]->d_name)), free(l[i]);
    free(l);
    return out;
}

/* Page `page` (from 1, 10 to a page) of the server's packages whose names contain query. */
jobject F(DiscoverAppsActivity, doSearch)(JNIEnv *e, jobject o, jstring server, jstring query, jint page) {
    char s[1024], q[1024], d[8192], p[8192], v[256], installed[256];
    struct dirent **l = 0;
    jobject out = newList(e);
    jclass c = (*e)->FindClass(e, "com/jalvimex/crosslang/SearchResult");
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;I)V");
    AT(d, "/servers/%s", cstr(e, server, s));
    cstr(e, query, q);
    int n = ls(d, &l), k = 0;
    for (int i = 0; i < n; i++) {
        char *name = l[i]->d_name;
        if (strstr(name, q) && k++ / 10 == page - 1) {
            snprintf(p, sizeof p, "%s/%s", d, name);
            readpkg(p, v, 0);
            AT(p, "/apps/%s", name);
            int state = readpkg(p, installed, 0) < 0 ? 0 : strcmp(installed, v) ? 2 : 1;
            add(e, out, (*e)->NewObject(e, c, m, (*e)->NewStringUTF(e, name), (*e)->NewStringUTF(e, v), state));
        }
        free(l[i]);
    }
    free(l);
    return out;
}

void F(DiscoverAppsActivity, uninstallPackage)(JNIEnv *e, jobject o, jstring name) {
    char n[1024], p[8192];
    AT(p, "/apps/%s", cstr(e, name, n));
    unlink(p);
}

jlong F(CrossLangWebSite, website_1create)(JNIEnv *e, jobject o, jlong gc, jstring name, jint port, jboolean allowOthers) {
    char n[1024], p[8192];
    AT(p, "/apps/%s", cstr(e, name, n));
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port),
                            .sin_addr.s_addr = htonl(allowOthers ? INADDR_ANY : INADDR_LOOPBACK)};
    int fd = access(p, F_OK) ? -1 : socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return 0;
    if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 16)) return close(fd), 0;
    return fd + 1;
}

jint F(CrossLangWebSite, website_1getport)(JNIEnv *e, jobject o, jlong h) {
    struct sockaddr_in a;
    socklen_t len = sizeof a;
    return getsockname(h - 1, (struct sockaddr *)&a, &len) ? 0 : ntohs(a.sin_port);
}

void F(CrossLangWebSite, website_1destroy)(JNIEnv *e, jobject o, jlong h) { close(h - 1); }
