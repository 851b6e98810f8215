/*
 * Stand-in for the terminal's POS hardware native library ("SmartPOS" / "pos"), which
 * PosController.loadNativeLibs loads before it powers and resets the reader chip. The Java wrapper
 * stand-in (PosLibrary) keeps the power and reset states, so the library only has to load and
 * report the JNI version it needs.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
