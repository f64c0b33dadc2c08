/*
 * libprotocol: the native side of the accessory protocol (JNI).
 */
#include <jni.h>

static int debug_logs;

JNIEXPORT void JNICALL
Java_com_velnenor_smartconnect_hostapp_Dbg_setDebugLogsEnabled(JNIEnv *env, jclass cls, jboolean enable)
{
    (void) env;
    (void) cls;
    debug_logs = enable;
}
