/*
 * Stand-in for the game's native engine library (libspw.so), which can't be had here. It only
 * loads: the engine's answers come from the Java stand-in, engine.NativeEngine.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
