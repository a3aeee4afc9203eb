/*
 * Stand-in for the native library "brengine" that holds Main.checkSerial, the registration check.
 * Like a licence server that can't be reached, it refuses every code: no owner and serial is ever
 * accepted here.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_rd_birthday_reminder_lite_Main_checkSerial(JNIEnv *env, jclass cls,
		jstring serial, jstring owner, jint length)
{
	return JNI_FALSE;
}
