/*
 * Shared by the terminal's native kernel stand-ins (UVOPEV300.c, PayPassApi.c): finds the Java kernel stand-in
 * a native call is handed on to, through the calling thread's context class loader, so a host that loads the
 * application's classes in its own class loader (a test sandbox) reaches its copy.
 */
#include <jni.h>
#include <string.h>

static jclass handoff_class(JNIEnv *env, const char *name) {
    jclass thread = (*env)->FindClass(env, "java/lang/Thread");
    jobject current = (*env)->CallStaticObjectMethod(env, thread,
            (*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;"));
    jobject loader = (*env)->CallObjectMethod(env, current,
            (*env)->GetMethodID(env, thread, "getContextClassLoader", "()Ljava/lang/ClassLoader;"));
    if (loader == NULL) {
        char path[128];
        strncpy(path, name, sizeof path - 1);
        path[sizeof path - 1] = 0;
        for (char *c = path; *c; c++) if (*c == '.') *c = '/';
        return (*env)->FindClass(env, path);
    }
    jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    return (jclass) (*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, name));
}
