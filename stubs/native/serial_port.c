/*
 * Stand-in for the terminal's serial-port native library ("SmartPOS_SerialPort" / "serial_port"),
 * which PosController.loadNativeLibs loads before it drives the reader's UART. On the terminal it
 * configures the UART lines; the Java wrapper stand-in (SerialPortHelper) keeps the line states,
 * so the library only has to load and report the JNI version it needs.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
