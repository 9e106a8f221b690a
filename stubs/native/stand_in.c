/* Stand-in for the native libraries AESEN, ded and dec: decodes nothing, hands its parts back as they came. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring join(JNIEnv *env, jstring a, jstring b, jstring c) {
    jstring parts[3] = {a, b, c};
    const char *s[3];
    size_t len = 0;
    for (int i = 0; i < 3; i++) {
        s[i] = (*env)->GetStringUTFChars(env, parts[i], NULL);
        len += strlen(s[i]);
    }
    char *out = malloc(len + 1);
    out[0] = '\0';
    for (int i = 0; i < 3; i++) {
        strcat(out, s[i]);
        (*env)->ReleaseStringUTFChars(env, parts[i], s[i]);
    }
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_net_belbefen_free_ui_vpn_servers_ServersFragment_sd(
        JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jobject context) {
    return join(env, a, b, c);
}

JNIEXPORT jstring JNICALL Java_net_belbefen_free_util_SavedConfig_sd(
        JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jobject context) {
    return join(env, a, b, c);
}

/* the "data" field of the reload form: the app's package name */
JNIEXPORT jstring JNICALL Java_net_belbefen_free_ui_vpn_servers_ServersFragment_sp(
        JNIEnv *env, jobject self, jobject context) {
    jclass cls = (*env)->GetObjectClass(env, context);
    jmethodID getPackageName = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
}
