/*
 * Stand-in for the Android launcher's native library pojavexec: only the FPS entry point that
 * GameFpsTransformer declares. It prints each value it receives.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_net_telvira_patch_GameFpsTransformer_nativePublish(JNIEnv *env, jclass owner, jint fps) {
    printf("[pojavexec] FPS %d\n", (int) fps);
    fflush(stdout);
}
