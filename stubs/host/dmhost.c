/*
 * Stand-in for the game's host, libdmhost_<TITLE ID>.so, the native game engine that the app
 * carries per game. The engine is not rebuilt: this library only answers Gamepad's native
 * methods so that the app's own code runs. It logs what it is handed (to the game log that
 * DM_LOG names and to the Android log, never to stdout), answers settings from the process
 * environment as Android has it, counts frames at 60 a second and keeps the last input it got.
 * It draws nothing and plays nothing. The same file is installed once per game under that
 * game's name; each copy takes Gamepad's methods over when it is loaded.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static char title[17];
static double loaded;
static jboolean paused, stretched, shaken;
static jlong buttons;
static jint axes[4], touches;

static double now(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec + t.tv_nsec / 1e9;
}

/* android.system.Os.getenv(key): the environment as Android has it, or NULL. */
static jstring env(JNIEnv *e, const char *key) {
  jclass os = (*e)->FindClass(e, "android/system/Os");
  jmethodID get = (*e)->GetStaticMethodID(e, os, "getenv", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring k = (*e)->NewStringUTF(e, key);
  jstring v = (jstring) (*e)->CallStaticObjectMethod(e, os, get, k);
  (*e)->DeleteLocalRef(e, k);
  (*e)->DeleteLocalRef(e, os);
  return v;
}

/* One line to the Android log and to the game log. */
static void say(JNIEnv *e, jstring line) {
  jclass log = (*e)->FindClass(e, "android/util/Log");
  jmethodID i = (*e)->GetStaticMethodID(e, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  jstring tag = (*e)->NewStringUTF(e, "DroidPlay");
  (*e)->CallStaticIntMethod(e, log, i, tag, line);
  (*e)->DeleteLocalRef(e, tag);
  (*e)->DeleteLocalRef(e, log);
  jstring path = env(e, "DM_LOG");
  if (path == NULL) return;
  const char *p = (*e)->GetStringUTFChars(e, path, NULL);
  const char *s = (*e)->GetStringUTFChars(e, line, NULL);
  FILE *f = fopen(p, "a");
  if (f != NULL) {
    fprintf(f, "%s\n", s);
    fclose(f);
  }
  (*e)->ReleaseStringUTFChars(e, line, s);
  (*e)->ReleaseStringUTFChars(e, path, p);
}

static void sayf(JNIEnv *e, const char *fmt, const char *a, const char *b) {
  char buf[4096];
  snprintf(buf, sizeof buf, fmt, a, b);
  jstring line = (*e)->NewStringUTF(e, buf);
  say(e, line);
  (*e)->DeleteLocalRef(e, line);
}

static void JNICALL nativeLog(JNIEnv *e, jclass c, jstring msg) { say(e, msg); }

static jstring JNICALL nativeEnv(JNIEnv *e, jclass c, jstring key) {
  const char *k = (*e)->GetStringUTFChars(e, key, NULL);
  jstring v = env(e, k);
  (*e)->ReleaseStringUTFChars(e, key, k);
  return v;
}

static jstring JNICALL nativeTitleId(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, title); }

static jint JNICALL nativeOpMode(JNIEnv *e, jclass c) {
  jstring v = env(e, "DM_OPMODE");
  if (v == NULL) return 0;
  const char *s = (*e)->GetStringUTFChars(e, v, NULL);
  jint mode = 0;
  sscanf(s, "%d", &mode);
  (*e)->ReleaseStringUTFChars(e, v, s);
  return mode;
}

static jint JNICALL nativeDefaultLayout(JNIEnv *e, jclass c) { return 0; }

static jlong JNICALL nativeFrames(JNIEnv *e, jclass c) { return (jlong) ((now() - loaded) * 60); }

static jboolean JNICALL nativePause(JNIEnv *e, jclass c, jboolean on) {
  paused = on;
  return JNI_TRUE;
}

static void JNICALL nativeStretch(JNIEnv *e, jclass c, jboolean on) {
  if (on != stretched) sayf(e, "host: stretch %s%s", on ? "on" : "off", "");
  stretched = on;
}

static void JNICALL nativeShake(JNIEnv *e, jclass c, jboolean on) {
  if (on != shaken) sayf(e, "host: shake %s%s", on ? "on" : "off", "");
  shaken = on;
}

static void JNICALL nativeTouchPad(JNIEnv *e, jclass c, jlong b, jint lx, jint ly, jint rx, jint ry) {
  buttons = b;
  axes[0] = lx, axes[1] = ly, axes[2] = rx, axes[3] = ry;
}

static void JNICALL nativeGameTouch(JNIEnv *e, jclass c, jintArray slots, jfloatArray xs, jfloatArray ys, jint n) {
  touches = n;
}

static JNINativeMethod methods[] = {
  {"nativeDefaultLayout", "()I", (void *) nativeDefaultLayout},
  {"nativeEnv", "(Ljava/lang/String;)Ljava/lang/String;", (void *) nativeEnv},
  {"nativeFrames", "()J", (void *) nativeFrames},
  {"nativeGameTouch", "([I[F[FI)V", (void *) nativeGameTouch},
  {"nativeLog", "(Ljava/lang/String;)V", (void *) nativeLog},
  {"nativeOpMode", "()I", (void *) nativeOpMode},
  {"nativePause", "(Z)Z", (void *) nativePause},
  {"nativeShake", "(Z)V", (void *) nativeShake},
  {"nativeStretch", "(Z)V", (void *) nativeStretch},
  {"nativeTitleId", "()Ljava/lang/String;", (void *) nativeTitleId},
  {"nativeTouchPad", "(JIIII)V", (void *) nativeTouchPad},
};

/* Takes Gamepad's methods, reads its title id from its own file name and logs what it was
   handed: its title id, DM_ROMFS and the other DM_* settings. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  JNIEnv *e;
  if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
  loaded = now();
  Dl_info self;
  const char *name = dladdr((void *) JNI_OnLoad, &self) && self.dli_fname ? strstr(self.dli_fname, "libdmhost_") : NULL;
  if (name != NULL) sscanf(name, "libdmhost_%16[0-9A-Fa-f]", title);
  jclass pad = (*e)->FindClass(e, "org/daltavik/android/Gamepad");
  if (pad == NULL || (*e)->RegisterNatives(e, pad, methods, sizeof methods / sizeof *methods) != 0) return JNI_ERR;
  jstring romfs = env(e, "DM_ROMFS");
  const char *r = romfs ? (*e)->GetStringUTFChars(e, romfs, NULL) : "(none)";
  sayf(e, "host: %s loaded, DM_ROMFS=%s", title, r);
  if (romfs) (*e)->ReleaseStringUTFChars(e, romfs, r);
  jclass os = (*e)->FindClass(e, "android/system/Os");
  jobjectArray all = (jobjectArray) (*e)->CallStaticObjectMethod(e, os,
      (*e)->GetStaticMethodID(e, os, "environ", "()[Ljava/lang/String;"));
  for (jsize i = 0, n = all ? (*e)->GetArrayLength(e, all) : 0; i < n; i++) {
    jstring kv = (jstring) (*e)->GetObjectArrayElement(e, all, i);
    const char *s = (*e)->GetStringUTFChars(e, kv, NULL);
    if (strncmp(s, "DM_", 3) == 0 && strncmp(s, "DM_ROMFS=", 9) != 0) sayf(e, "host: %s%s", s, "");
    (*e)->ReleaseStringUTFChars(e, kv, s);
    (*e)->DeleteLocalRef(e, kv);
  }
  return JNI_VERSION_1_6;
}
