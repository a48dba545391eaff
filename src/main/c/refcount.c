/*
 * libRefCount.so: the natives of mellevex.util.ReferenceCounter (batch, load).
 *
 * The reference container of (type, id) is the file $<type>/.refcount/<id> (type names the
 * environment variable of a repository, e.g. DATA_HOME): one "<count> <referrer>" line per
 * referrer, then "#" and the comment up to the end of the file. Every read and write holds a
 * flock on $<type>/.refcount/.lock, so a batch is one read-modify-write.
 *
 * batch: the id must exist (RepositoryHandler.getLocation(type, id) != null, asked in Java);
 * each add and create counts the referrer up by one, each remove counts it down (the referrer
 * goes at 0; removing one that is not there fails the batch). Adds need an existing container,
 * creates make it when missing. The mode adds one rule:
 *   REFERENCE_MODE_DEFAULT        nothing more
 *   REFERENCE_MODE_CREATE_ONLY    the container must not exist yet
 *   REFERENCE_MODE_EXISTING_ONLY  the container must exist already
 *   REFERENCE_MODE_DONT_CHECK     the id need not exist
 * A failing batch changes nothing. A non-null comment replaces the stored one.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/file.h>
#include <sys/stat.h>

#define MODE_CREATE_ONLY 1
#define MODE_EXISTING_ONLY 2
#define MODE_DONT_CHECK 3

typedef struct { char *name; int count; } Ref;
typedef struct { Ref *refs; int n; char *comment; } Box;

/* locks the type's container folder; fills path with the container's file; -1 on failure */
static int lockBox(JNIEnv *env, jstring type, jstring id, int create, char *path) {
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    const char *base = getenv(t);
    (*env)->ReleaseStringUTFChars(env, type, t);
    if (base == NULL)
        return -1;
    snprintf(path, 4096, "%s/.refcount", base);
    if (create)
        mkdir(path, 0777);
    strcat(path, "/.lock");
    int fd = open(path, create ? O_RDWR | O_CREAT : O_RDONLY, 0666);
    if (fd < 0 || flock(fd, create ? LOCK_EX : LOCK_SH) != 0) {
        if (fd >= 0)
            close(fd);
        return -1;
    }
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(path, 4096, "%s/.refcount/%s", base, s);
    (*env)->ReleaseStringUTFChars(env, id, s);
    return fd;
}

static Ref *find(Box *b, const char *name) {
    for (int i = 0; i < b->n; i++)
        if (strcmp(b->refs[i].name, name) == 0)
            return &b->refs[i];
    return NULL;
}

static void add(Box *b, const char *name, int count) {
    Ref *r = find(b, name);
    if (r != NULL) {
        r->count += count;
        return;
    }
    b->refs = realloc(b->refs, (b->n + 1) * sizeof(Ref));
    b->refs[b->n].name = strdup(name);
    b->refs[b->n++].count = count;
}

/* 1 if the container file was read, 0 if there is none */
static int readBox(const char *path, Box *b) {
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    char *buf = malloc(size + 1), *p = buf, *end;
    rewind(f);
    buf[fread(buf, 1, size, f)] = 0;
    fclose(f);
    for (; *p && *p != '#'; p = end + 1) {
        int count, off;
        if ((end = strchr(p, '\n')) == NULL)
            end = p + strlen(p) - 1;
        else
            *end = 0;
        if (sscanf(p, "%d %n", &count, &off) == 1)
            add(b, p + off, count);
    }
    if (*p == '#')
        b->comment = strdup(p + 1);
    free(buf);
    return 1;
}

static int writeBox(const char *path, Box *b) {
    FILE *f = fopen(path, "w");
    if (f == NULL)
        return 0;
    for (int i = 0; i < b->n; i++)
        if (b->refs[i].count > 0)
            fprintf(f, "%d %s\n", b->refs[i].count, b->refs[i].name);
    if (b->comment != NULL)
        fprintf(f, "#%s", b->comment);
    return fclose(f) == 0;
}

static void freeBox(Box *b) {
    for (int i = 0; i < b->n; i++)
        free(b->refs[i].name);
    free(b->refs);
    free(b->comment);
}

/* applies the referrers of arr with step +1 or -1; 0 if one to remove is not there */
static int apply(JNIEnv *env, Box *b, jobjectArray arr, int step) {
    int ok = 1;
    jsize n = arr == NULL ? 0 : (*env)->GetArrayLength(env, arr);
    for (jsize i = 0; i < n && ok; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, arr, i);
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        Ref *r = step > 0 ? NULL : find(b, s);
        if (step > 0)
            add(b, s, 1);
        else if (r == NULL || r->count <= 0)
            ok = 0;
        else
            r->count--;
        (*env)->ReleaseStringUTFChars(env, js, s);
        (*env)->DeleteLocalRef(env, js);
    }
    return ok;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_ReferenceCounter_batch(JNIEnv *env, jclass cls,
        jstring type, jstring id, jobjectArray adds, jobjectArray creates, jobjectArray removes,
        jstring comment, jint mode) {
    if (type == NULL || id == NULL)
        return JNI_FALSE;
    if (mode != MODE_DONT_CHECK) {
        jclass rh = (*env)->FindClass(env, "mellevex/util/RepositoryHandler");
        jmethodID gl = rh == NULL ? NULL : (*env)->GetStaticMethodID(env, rh, "getLocation",
                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        if (gl == NULL || (*env)->CallStaticObjectMethod(env, rh, gl, type, id) == NULL)
            return JNI_FALSE;
    }
    char path[4096];
    int fd = lockBox(env, type, id, 1, path);
    if (fd < 0)
        return JNI_FALSE;
    Box b = {NULL, 0, NULL};
    int exists = readBox(path, &b);
    int creating = creates != NULL && (*env)->GetArrayLength(env, creates) > 0;
    int ok = !(mode == MODE_CREATE_ONLY && exists) && !(mode == MODE_EXISTING_ONLY && !exists)
            && (exists || creating)
            && apply(env, &b, adds, 1) && apply(env, &b, creates, 1) && apply(env, &b, removes, -1);
    if (ok && comment != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, comment, NULL);
        free(b.comment);
        b.comment = strdup(c);
        (*env)->ReleaseStringUTFChars(env, comment, c);
    }
    ok = ok && writeBox(path, &b);
    freeBox(&b);
    close(fd);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_ReferenceCounter_load(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jstring type = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "m_type", "Ljava/lang/String;"));
    jstring id = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "m_id", "Ljava/lang/String;"));
    jobject table = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "m_referrers", "Ljava/util/Hashtable;"));
    jclass ht = (*env)->GetObjectClass(env, table);
    jclass ic = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;");
    jmethodID put = (*env)->GetMethodID(env, ht, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallVoidMethod(env, table, (*env)->GetMethodID(env, ht, "clear", "()V"));
    Box b = {NULL, 0, NULL};
    char path[4096];
    int fd = type == NULL ? -1 : lockBox(env, type, id, 0, path);
    int exists = fd >= 0 && readBox(path, &b);
    if (fd >= 0)
        close(fd);
    for (int i = 0; i < b.n; i++) {
        jstring name = (*env)->NewStringUTF(env, b.refs[i].name);
        jobject count = (*env)->CallStaticObjectMethod(env, ic, valueOf, b.refs[i].count);
        (*env)->CallObjectMethod(env, table, put, name, count);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, count);
    }
    jstring comment = b.comment == NULL ? NULL : (*env)->NewStringUTF(env, b.comment);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "m_comment", "Ljava/lang/String;"), comment);
    freeBox(&b);
    return exists ? JNI_TRUE : JNI_FALSE;
}
