/*
 * Stand-in for the onboard terminal's native library libUVOPEV300.so, which com.garsatix.UROPElibJni loads.
 * Each native method of com.garsatix.UROPElibJni is handed on, with the same arguments, to the static method
 * of the same name and signature in the Java kernel stand-in com.garsatix.kernel.UropeKernel (stubs/java), which does
 * the work. It is found as handoff.h says.
 */
#include "handoff.h"

static jclass kernel(JNIEnv *env) {
    return handoff_class(env, "com.garsatix.kernel.UropeKernel");
}

JNIEXPORT void JNICALL Java_com_garsatix_UROPElibJni_SETPath(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "SETPath", "([BI)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m, a0, a1);
}

JNIEXPORT void JNICALL Java_com_garsatix_UROPElibJni_LogOutEnable(JNIEnv *env, jclass cls, jint a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "LogOutEnable", "(I)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m, a0);
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_GMax3250Open(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "GMax3250Open", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ICCCheck(JNIEnv *env, jclass cls, jbyteArray a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ICCCheck", "([B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ICCOpen(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ICCOpen", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_IccReset(JNIEnv *env, jclass cls, jbyteArray a0, jintArray a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "IccReset", "([B[I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ICCClose(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ICCClose", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_MagCardOpen(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "MagCardOpen", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_PIccCheck(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "PIccCheck", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_PIccOpen(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "PIccOpen", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_sendApdu(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "sendApdu", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_responseApdu(JNIEnv *env, jclass cls, jbyteArray a0, jintArray a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "responseApdu", "([B[I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ClearAID(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ClearAID", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ClearCAPK(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ClearCAPK", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_updateAID(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "updateAID", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_updateCAPK(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "updateCAPK", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_initTermConfig(JNIEnv *env, jclass cls, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jbyteArray a4, jbyteArray a5, jbyte a6, jbyte a7, jbyte a8, jbyte a9, jbyte a10, jbyte a11, jbyte a12, jbyte a13) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "initTermConfig", "([B[B[BI[B[BBBBBBBBB)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_initTrans(JNIEnv *env, jclass cls, jbyte a0, jbyte a1, jbyte a2, jbyte a3, jbyte a4, jbyte a5, jlong a6, jlong a7) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "initTrans", "(BBBBBBJJ)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1, a2, a3, a4, a5, a6, a7) : 0;
}

JNIEXPORT void JNICALL Java_com_garsatix_UROPElibJni_PEDatasInit(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "PEDatasInit", "()V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_GetTlv(JNIEnv *env, jclass cls, jint a0, jbyteArray a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "GetTlv", "(I[B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ProcOfflinePlantPin(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ProcOfflinePlantPin", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ProcEncryptPin(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ProcEncryptPin", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_CreateAppLists(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "CreateAppLists", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_GetManyApps(JNIEnv *env, jclass cls, jbyteArray a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "GetManyApps", "([B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_AppSel(JNIEnv *env, jclass cls, jint a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "AppSel", "(I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ReadApp(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ReadApp", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_CardAuth(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "CardAuth", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT void JNICALL Java_com_garsatix_UROPElibJni_ProcRestric(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ProcRestric", "()V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_CVMStart(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "CVMStart", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_CVMContinue(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "CVMContinue", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT void JNICALL Java_com_garsatix_UROPElibJni_SetPinCVR(JNIEnv *env, jclass cls, jint a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "SetPinCVR", "(I)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m, a0);
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_ProcRiskActAnalyse(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "ProcRiskActAnalyse", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_GetF55ForOnlineTx(JNIEnv *env, jclass cls, jbyteArray a0, jintArray a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "GetF55ForOnlineTx", "([B[I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_SetProcF55(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "SetProcF55", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_setCurrencyCode(JNIEnv *env, jclass cls, jbyteArray a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "setCurrencyCode", "([B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_EmvGetTerminalSeting(JNIEnv *env, jclass cls, jint a0, jbyteArray a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "EmvGetTerminalSeting", "(I[B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_EmvUpdateTerminalSetting(JNIEnv *env, jclass cls, jbyteArray a0, jint a1) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "EmvUpdateTerminalSetting", "([BI)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_GetVers(JNIEnv *env, jclass cls, jbyteArray a0) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "GetVers", "([B)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_garsatix_UROPElibJni_CheckKeyStatus(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "CheckKeyStatus", "()I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m) : 0;
}

JNIEXPORT void JNICALL Java_com_garsatix_UROPElibJni_doit(JNIEnv *env, jclass cls) {
    jclass k = kernel(env);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "doit", "()V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}
