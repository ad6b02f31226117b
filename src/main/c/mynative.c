/*
 * Native part of WebSearch (library "mynative").
 *
 * processHtmlInNative reads a results page in which each image is one anchor:
 *   <a href="/imgres?imgurl=FULL&w=W&h=H"><img src="THUMB"></a>
 * (the ampersands may come as &amp;, FULL may be percent-encoded) and returns four strings per
 * image: THUMB, FULL, W, H. An anchor that lacks any of them is skipped; no image gives null.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static char last_crc[32];

JNIEXPORT jstring JNICALL Java_com_priribex_wallpaper_WebSearch_GetDump(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "classes.dex");
}

JNIEXPORT void JNICALL Java_com_priribex_wallpaper_WebSearch_CheckStatus(JNIEnv *env, jclass cls, jstring value) {
    const char *crc = (*env)->GetStringUTFChars(env, value, NULL);
    strncpy(last_crc, crc, sizeof(last_crc) - 1);
    (*env)->ReleaseStringUTFChars(env, value, crc);
}

static int hex(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Copies s[0..n) into a new string, turning &amp; into & and, when asked, %XX into its byte. */
static char *decode(const char *s, size_t n, int percent) {
    char *out = malloc(n + 1), *o = out;
    for (size_t i = 0; i < n; i++) {
        if (s[i] == '&' && i + 5 <= n && strncmp(s + i, "&amp;", 5) == 0) {
            *o++ = '&';
            i += 4;
        } else if (percent && s[i] == '%' && i + 2 < n && hex(s[i + 1]) >= 0 && hex(s[i + 2]) >= 0) {
            *o++ = (char) (hex(s[i + 1]) * 16 + hex(s[i + 2]));
            i += 2;
        } else {
            *o++ = s[i];
        }
    }
    *o = 0;
    return out;
}

/* The value of attribute name="..." inside the tag [tag, end), decoded, or NULL. */
static char *attribute(const char *tag, const char *end, const char *name) {
    size_t len = strlen(name);
    for (const char *p = tag; p + len + 2 <= end; p++) {
        if (strncasecmp(p, name, len) == 0 && p[len] == '=' && p[len + 1] == '"' && (p[-1] == ' ' || p[-1] == '\t' || p[-1] == '\n')) {
            const char *v = p + len + 2, *q = memchr(v, '"', end - v);
            return q ? decode(v, q - v, 0) : NULL;
        }
    }
    return NULL;
}

/* The value of query parameter key in href, or NULL. */
static char *parameter(const char *href, const char *key, int percent) {
    size_t len = strlen(key);
    const char *p = strchr(href, '?');
    while (p) {
        p++;
        const char *next = strchr(p, '&');
        if (strncmp(p, key, len) == 0 && p[len] == '=') {
            const char *v = p + len + 1;
            return decode(v, next ? (size_t) (next - v) : strlen(v), percent);
        }
        p = next;
    }
    return NULL;
}

static int is_number(const char *s) {
    if (!s || !*s) return 0;
    for (; *s; s++) if (*s < '0' || *s > '9') return 0;
    return 1;
}

JNIEXPORT jobjectArray JNICALL Java_com_priribex_wallpaper_WebSearch_processHtmlInNative(
        JNIEnv *env, jobject self, jstring input, jstring query, jstring t) {
    if (input == NULL) return NULL;
    const char *html = (*env)->GetStringUTFChars(env, input, NULL);
    size_t count = 0, capacity = 64;
    char **found = malloc(capacity * sizeof(char *));

    for (const char *a = html; (a = strcasestr(a, "<a ")) != NULL; a += 3) {
        const char *tagEnd = strchr(a, '>');
        if (!tagEnd) break;
        const char *close = strcasestr(tagEnd, "</a>");
        const char *img = strcasestr(tagEnd, "<img ");
        const char *imgEnd = img ? strchr(img, '>') : NULL;
        if (!close || !img || img > close || !imgEnd) continue;

        char *href = attribute(a, tagEnd, "href");
        char *full = href ? parameter(href, "imgurl", 1) : NULL;
        char *w = href ? parameter(href, "w", 0) : NULL;
        char *h = href ? parameter(href, "h", 0) : NULL;
        char *thumb = attribute(img, imgEnd, "src");
        free(href);
        if (full && *full && thumb && *thumb && is_number(w) && is_number(h)) {
            if (count + 4 > capacity) found = realloc(found, (capacity *= 2) * sizeof(char *));
            found[count++] = thumb;
            found[count++] = full;
            found[count++] = w;
            found[count++] = h;
        } else {
            free(full); free(w); free(h); free(thumb);
        }
    }
    (*env)->ReleaseStringUTFChars(env, input, html);

    jobjectArray result = NULL;
    if (count > 0) {
        result = (*env)->NewObjectArray(env, (jsize) count, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (size_t i = 0; i < count; i++) {
            jstring s = (*env)->NewStringUTF(env, found[i]);
            (*env)->SetObjectArrayElement(env, result, (jsize) i, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    for (size_t i = 0; i < count; i++) free(found[i]);
    free(found);
    return result;
}
