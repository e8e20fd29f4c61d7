/* Key material for CryptoUtil: the secret shared with the licence API and the algorithms that use it. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_bd_gov_brta_dlchecker_utils_CryptoUtil_tokenFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "dlc-partner-token-7Q2x");
}

JNIEXPORT jstring JNICALL
Java_bd_gov_brta_dlchecker_utils_CryptoUtil_saltFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "dlc-salt-K93m");
}

JNIEXPORT jstring JNICALL
Java_bd_gov_brta_dlchecker_utils_CryptoUtil_algorithmFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "PBKDF2WithHmacSHA1");
}

JNIEXPORT jstring JNICALL
Java_bd_gov_brta_dlchecker_utils_CryptoUtil_transformationFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding");
}
