/*
 * Stand-in for the Windows JNI library SystemProxyUtil.dll behind the two native methods of
 * com.lanretro.platform.common.EnvironmentUtil, built with gcc as a shared object (the hub
 * loads it by absolute path from its bin folder, under the .dll name).
 *
 * readWindowsRegistry: the "registry" is a text file named by the SEPM_REGISTRY_FILE
 * environment variable, one value per line: <hive>\<key path>\<value name>=<data>
 * (lines starting with # are comments). Returns the data, or null if the value is absent.
 *
 * getSystemProxyHostPort: the "system proxy" is the environment's https_proxy / http_proxy
 * (upper or lower case, chosen by the URL's scheme), unless the URL's host matches no_proxy.
 * Returns "host:port:http", or "" when no proxy applies.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define LINE_MAX_LEN 4096

static void trim_end(char *s) {
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ' || s[n - 1] == '\t')) {
        s[--n] = '\0';
    }
}

JNIEXPORT jstring JNICALL Java_com_lanretro_platform_common_EnvironmentUtil_readWindowsRegistry(
        JNIEnv *env, jobject self, jstring hiveName, jstring keyPath, jstring valueName, jboolean is64Bit) {
    const char *file = getenv("SEPM_REGISTRY_FILE");
    if (file == NULL || hiveName == NULL || keyPath == NULL || valueName == NULL) {
        return NULL;
    }
    const char *hive = (*env)->GetStringUTFChars(env, hiveName, NULL);
    const char *key = (*env)->GetStringUTFChars(env, keyPath, NULL);
    const char *value = (*env)->GetStringUTFChars(env, valueName, NULL);
    size_t wanted_len = strlen(hive) + strlen(key) + strlen(value) + 3;
    char *wanted = malloc(wanted_len);
    snprintf(wanted, wanted_len, "%s\\%s\\%s", hive, key, value);
    (*env)->ReleaseStringUTFChars(env, hiveName, hive);
    (*env)->ReleaseStringUTFChars(env, keyPath, key);
    (*env)->ReleaseStringUTFChars(env, valueName, value);

    jstring result = NULL;
    FILE *in = fopen(file, "r");
    if (in != NULL) {
        char line[LINE_MAX_LEN];
        while (fgets(line, sizeof line, in) != NULL) {
            trim_end(line);
            if (line[0] == '#' || line[0] == '\0') {
                continue;
            }
            char *eq = strchr(line, '=');
            if (eq == NULL) {
                continue;
            }
            *eq = '\0';
            if (strcasecmp(line, wanted) == 0) {
                result = (*env)->NewStringUTF(env, eq + 1);
                break;
            }
        }
        fclose(in);
    }
    free(wanted);
    return result;
}

static const char *env_either(const char *lower, const char *upper) {
    const char *v = getenv(lower);
    return (v != NULL && *v != '\0') ? v : getenv(upper);
}

/* Host part of a URL: after "scheme://" and any "user@", up to ':', '/' or '?'. */
static void url_host(const char *url, char *out, size_t out_len) {
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    const char *at = strchr(p, '@');
    const char *slash = strchr(p, '/');
    if (at != NULL && (slash == NULL || at < slash)) {
        p = at + 1;
    }
    size_t n = strcspn(p, ":/?");
    if (n >= out_len) {
        n = out_len - 1;
    }
    memcpy(out, p, n);
    out[n] = '\0';
}

static int no_proxy_matches(const char *host) {
    const char *list = env_either("no_proxy", "NO_PROXY");
    if (list == NULL) {
        return 0;
    }
    char *copy = strdup(list);
    int match = 0;
    for (char *tok = strtok(copy, ", "); tok != NULL && !match; tok = strtok(NULL, ", ")) {
        if (strcmp(tok, "*") == 0) {
            match = 1;
            break;
        }
        const char *entry = tok[0] == '.' ? tok + 1 : tok;
        size_t hl = strlen(host), el = strlen(entry);
        if (hl == el ? strcasecmp(host, entry) == 0
                     : (hl > el && host[hl - el - 1] == '.' && strcasecmp(host + hl - el, entry) == 0)) {
            match = 1;
        }
    }
    free(copy);
    return match;
}

JNIEXPORT jstring JNICALL Java_com_lanretro_platform_common_EnvironmentUtil_getSystemProxyHostPort(
        JNIEnv *env, jobject self, jstring url, jstring username, jstring password, jstring domain) {
    const char *u = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : "";
    char host[1024];
    url_host(u, host, sizeof host);
    int https = strncasecmp(u, "https:", 6) == 0;
    if (url != NULL) {
        (*env)->ReleaseStringUTFChars(env, url, u);
    }
    const char *proxy = https ? env_either("https_proxy", "HTTPS_PROXY") : env_either("http_proxy", "HTTP_PROXY");
    if (proxy == NULL || *proxy == '\0' || no_proxy_matches(host)) {
        return (*env)->NewStringUTF(env, "");
    }
    char proxy_host[1024];
    url_host(proxy, proxy_host, sizeof proxy_host);
    const char *rest = strstr(proxy, "://");
    rest = rest ? rest + 3 : proxy;
    const char *at = strchr(rest, '@');
    if (at != NULL) {
        rest = at + 1;
    }
    const char *colon = strchr(rest, ':');
    int port = colon != NULL ? atoi(colon + 1) : 80;
    char result[1200];
    snprintf(result, sizeof result, "%s:%d:http", proxy_host, port);
    return (*env)->NewStringUTF(env, result);
}
