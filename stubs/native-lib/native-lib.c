/*
 * Plain stand-in for native-lib, the mesh security layer that MeshCommon loads with
 * System.loadLibrary("native-lib"). It encrypts nothing: sendEncry and processData hand back the
 * first len bytes unchanged, genCreateData and genCreateDataCidPid hand back the 8 bytes they
 * get, the setters keep what they are given, and the rest do nothing.
 */
#include <jni.h>

#define FN(name) Java_com_ralrirex_connectedmesh_lib_MeshCommon_##name

/* What the setters were given last: the homeid and the password (fixed or variable). */
static jbyte homeid[4];
static jbyte password[64];
static jint passwordLen;

/* A new Java array holding the first len bytes of src (all of src if it is shorter), or NULL. */
static jbyteArray copyBytes(JNIEnv *env, jbyteArray src, jint len)
{
    if (src == NULL) return NULL;
    jint n = (*env)->GetArrayLength(env, src);
    if (n > len) n = len < 0 ? 0 : len;
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *p = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, p);
    (*env)->ReleaseByteArrayElements(env, src, p, JNI_ABORT);
    return out;
}

/* Copies up to max bytes of src into dst; *outLen (if given) gets the count. */
static void keep(JNIEnv *env, jbyteArray src, jbyte *dst, jint max, jint *outLen)
{
    jint n = src == NULL ? 0 : (*env)->GetArrayLength(env, src);
    if (n > max) n = max < 0 ? 0 : max;
    if (n > 0) (*env)->GetByteArrayRegion(env, src, 0, n, dst);
    if (outLen != NULL) *outLen = n;
}

JNIEXPORT jstring JNICALL FN(helloFromJNI)(JNIEnv *env, jobject thiz)
{
    return NULL;
}

JNIEXPORT void JNICALL FN(setHomeidPassword)(JNIEnv *env, jobject thiz, jbyteArray id, jbyteArray pwd)
{
    keep(env, id, homeid, sizeof homeid, NULL);
    keep(env, pwd, password, 4, &passwordLen);
}

JNIEXPORT void JNICALL FN(setHomeidVariablePassword)(JNIEnv *env, jobject thiz, jbyteArray id, jbyteArray pwd, jint variableLen)
{
    keep(env, id, homeid, sizeof homeid, NULL);
    keep(env, pwd, password, variableLen < (jint) sizeof password ? variableLen : (jint) sizeof password, &passwordLen);
}

JNIEXPORT void JNICALL FN(provisionInit)(JNIEnv *env, jobject thiz, jbyteArray vAddr, jint deviceNum)
{
}

JNIEXPORT void JNICALL FN(provisionSetOOb)(JNIEnv *env, jobject thiz, jint funcMask, jint count, jint fineCount, jbyteArray vaddrs, jint deviceNum)
{
}

JNIEXPORT void JNICALL FN(provisionOobInput)(JNIEnv *env, jobject thiz, jbyteArray vaddrs, jint deviceNum)
{
}

JNIEXPORT void JNICALL FN(meshNumChanged)(JNIEnv *env, jobject thiz, jbyteArray vaddrs, jint deviceNum)
{
}

JNIEXPORT jbyteArray JNICALL FN(genCreateData)(JNIEnv *env, jobject thiz, jbyteArray vAddr, jint randomLevel)
{
    return copyBytes(env, vAddr, 8);
}

JNIEXPORT void JNICALL FN(deviceDisconnected)(JNIEnv *env, jobject thiz, jbyteArray addr)
{
}

JNIEXPORT jbyteArray JNICALL FN(processData)(JNIEnv *env, jobject thiz, jbyteArray deviceId, jbyteArray msgData, jint len)
{
    return copyBytes(env, msgData, len);
}

JNIEXPORT jbyteArray JNICALL FN(genCreateDataCidPid)(JNIEnv *env, jobject thiz, jbyteArray myAddr, jint cid, jint pid)
{
    return copyBytes(env, myAddr, 8);
}

JNIEXPORT jbyteArray JNICALL FN(sendEncry)(JNIEnv *env, jobject thiz, jbyteArray destAddr, jbyteArray data, jint len)
{
    return copyBytes(env, data, len);
}

JNIEXPORT void JNICALL FN(meshExited)(JNIEnv *env, jobject thiz)
{
}
