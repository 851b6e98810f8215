/*
 * Stand-in for the onboard terminal's native library libPayPassApi.so, which com.selderix.paypassApi.PayPassApiJni loads.
 * Each native method of com.selderix.paypassApi.PayPassApiJni is handed on, with the same arguments, to the static method
 * of the same name and signature in the Java kernel stand-in com.selderix.kernel.PayPassKernel (stubs/java), which does
 * the work. It is found as handoff.h says.
 */
#include "handoff.h"

static jclass kernel(JNIEnv *env) {
    return handoff_class(env, "com.selderix.kernel.PayPassKernel");
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeInitialKernel(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeInitialKernel", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT void JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeSetConfigInfor(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeSetConfigInfor", "(I[BI)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeCheckCard(JNIEnv *env, jclass cls, jint a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeCheckCard", "(I)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m, a0);
}

JNIEXPORT void JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeAbortPayPass(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeAbortPayPass", "()V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeUpdateAID(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeUpdateAID", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeUpdateAIDList(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeUpdateAIDList", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeAIDClear(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeAIDClear", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeAIDListClear(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeAIDListClear", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeUpdateCAPK(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeUpdateCAPK", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeDeleteCAPK(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeDeleteCAPK", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeCAPKClear(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeCAPKClear", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeGetTagValue(JNIEnv *env, jclass cls, jint a0, jbyteArray a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeGetTagValue", "(I[B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeClearKernelTransLog(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeClearKernelTransLog", "(I[BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1, a2) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeGetEncryptEmvTrack(JNIEnv *env, jclass cls, jbyteArray a0, jintArray a1, jbyteArray a2) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeGetEncryptEmvTrack", "([B[I[B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1, a2) : 0;
}

JNIEXPORT void JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeProcessPayPassKernel(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeProcessPayPassKernel", "(IIIIIIIII)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m, a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeGetMstripFlag(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeGetMstripFlag", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeImportOnlineResp(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeImportOnlineResp", "(I[BI[BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1, a2, a3, a4) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeImportPin(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeImportPin", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_selderix_paypassApi_PayPassApiJni_NativeSetTermPara(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "NativeSetTermPara", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}
