/*
 * Stand-in for the UART wire between the terminal and its built-in card reader: a pseudo-terminal
 * pair in raw mode. The host opens the slave device (its path goes to SerialConnection's port
 * setting) as it would the UART; the card reader stand-in (com.bbpos.standin.SerialLine) reads and
 * writes the master side through these functions.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

/* Opens a pty pair in raw mode; returns (slave fd << 32) | master fd, or -1. The slave stays open
 * here so the master never reads a hang-up while the host has the port closed. */
JNIEXPORT jlong JNICALL Java_com_bbpos_standin_SerialLine_openPair(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0) {
        return -1;
    }
    if (grantpt(master) != 0 || unlockpt(master) != 0) {
        close(master);
        return -1;
    }
    char *name = ptsname(master);
    int slave = name == NULL ? -1 : open(name, O_RDWR | O_NOCTTY);
    if (slave < 0) {
        close(master);
        return -1;
    }
    struct termios t;
    if (tcgetattr(slave, &t) == 0) {
        cfmakeraw(&t);
        tcsetattr(slave, TCSANOW, &t);
    }
    return ((jlong) slave << 32) | (jlong) master;
}

JNIEXPORT jstring JNICALL Java_com_bbpos_standin_SerialLine_slaveName(JNIEnv *env, jclass cls, jint master) {
    (void) cls;
    char *name = ptsname(master);
    return name == NULL ? NULL : (*env)->NewStringUTF(env, name);
}

/* Reads what the host wrote; 0 when nothing came within timeoutMs, -1 on error. */
JNIEXPORT jint JNICALL Java_com_bbpos_standin_SerialLine_readMaster(JNIEnv *env, jclass cls, jint master,
        jbyteArray buffer, jint timeoutMs) {
    (void) cls;
    struct pollfd p = { master, POLLIN, 0 };
    int r = poll(&p, 1, timeoutMs);
    if (r <= 0) {
        return r < 0 && errno != EINTR ? -1 : 0;
    }
    jsize size = (*env)->GetArrayLength(env, buffer);
    char tmp[4096];
    ssize_t n = read(master, tmp, size < (jsize) sizeof tmp ? (size_t) size : sizeof tmp);
    if (n < 0) {
        return errno == EAGAIN || errno == EINTR ? 0 : -1;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, (const jbyte *) tmp);
    return (jint) n;
}

/* Writes all of data[0..length) to the host; returns the count written or -1. */
JNIEXPORT jint JNICALL Java_com_bbpos_standin_SerialLine_writeMaster(JNIEnv *env, jclass cls, jint master,
        jbyteArray data, jint length) {
    (void) cls;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint done = 0;
    while (done < length) {
        ssize_t n = write(master, bytes + done, (size_t) (length - done));
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN) {
                continue;
            }
            done = -1;
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done;
}

JNIEXPORT void JNICALL Java_com_bbpos_standin_SerialLine_closeFd(JNIEnv *env, jclass cls, jint fd) {
    (void) env;
    (void) cls;
    close(fd);
}
