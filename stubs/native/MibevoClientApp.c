/*
 * Stand-in for the native conference engine (libMibevoClientApp), which can't be had here.
 * It plays a loopback conference whose only participant is the app's user, and answers
 * ChitProvider through its callbacks on the caller's thread. Only the native methods that
 * ChitVideo and ChitProvider call are here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CALL_STATE_IDLE 0
#define CALL_STATE_IN_CONFERENCE 4

static struct {
    int constructed;
    int log;
    int signedIn;
    int callState;
    int mutedCamera, mutedMicrophone, mutedSpeaker;
    int participantDock, applicationDock;
    char name[256];
    char uri[512];
    jbyte *audio;
    jsize audioLength;
} engine;

static void callback(JNIEnv *env, jobject self, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, self, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static void callbackString(JNIEnv *env, jobject self, const char *name, const char *value)
{
    jstring text = (*env)->NewStringUTF(env, value);
    callback(env, self, name, "(Ljava/lang/String;)V", text);
    (*env)->DeleteLocalRef(env, text);
}

/* While the log is on, each call reports one line naming itself and its arguments. */
static void report(JNIEnv *env, jobject self, const char *format, ...)
{
    char line[1024];
    va_list args;
    if (!engine.log)
        return;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    callbackString(env, self, "OnLogEventCallBack", line);
}

static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
    buffer[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return buffer;
}

static void endCall(JNIEnv *env, jobject self)
{
    engine.callState = CALL_STATE_IDLE;
    engine.name[0] = engine.uri[0] = '\0';
    callback(env, self, "callEndedCallback", "()V");
}

#define METHOD(type, name) JNIEXPORT type JNICALL Java_com_mibevo_provider_ChitProvider_##name

/* Methods that only report what they are given. */
#define REPORT_VOID(name) \
    METHOD(void, name)(JNIEnv *env, jobject self) { report(env, self, #name "()"); }
#define REPORT_BOOLEAN(name) \
    METHOD(void, name)(JNIEnv *env, jobject self, jboolean on) { report(env, self, #name "(%d)", on); }
#define REPORT_INT(name) \
    METHOD(void, name)(JNIEnv *env, jobject self, jint value) { report(env, self, #name "(%d)", value); }

REPORT_VOID(DisableAutoLogin)
REPORT_VOID(StartConferenceMedia)
REPORT_VOID(EnableShareEvents)
REPORT_VOID(DisableShareEvents)
REPORT_VOID(AnswerCall)
REPORT_VOID(RejectCall)
REPORT_VOID(Render)
REPORT_VOID(RenderRelease)
REPORT_BOOLEAN(SetPreviewModeON)
REPORT_BOOLEAN(LmiAndroidJniEnableMenuBar)
REPORT_BOOLEAN(LmiAndroidJniEnableShowConfParticipantName)
REPORT_INT(SetSpeakerVolume)
REPORT_INT(SetOrientation)

METHOD(void, setPixelDensity)(JNIEnv *env, jobject self, jdouble density)
{
    report(env, self, "setPixelDensity(%g)", density);
}

METHOD(void, Resize)(JNIEnv *env, jobject self, jint width, jint height)
{
    report(env, self, "Resize(%d, %d)", width, height);
}

METHOD(void, TouchEvent)(JNIEnv *env, jobject self, jint id, jint type, jint x, jint y)
{
    report(env, self, "TouchEvent(%d, %d, %d, %d)", id, type, x, y);
}

METHOD(void, setProxy)(JNIEnv *env, jobject self, jint settings, jstring address, jstring port, jint type)
{
    char a[256], p[64];
    report(env, self, "setProxy(%d, %s, %s, %d)", settings, text(env, address, a, sizeof a),
           text(env, port, p, sizeof p), type);
}

METHOD(void, readFromAssets)(JNIEnv *env, jobject self, jstring fileName)
{
    char f[256];
    report(env, self, "readFromAssets(%s)", text(env, fileName, f, sizeof f));
    callback(env, self, "ReadAssets", "()V");
}

METHOD(jlong, Construct)(JNIEnv *env, jobject self, jstring caFile, jstring logDir, jstring pathDir,
                         jstring deviceId, jstring logLevel, jobject activity)
{
    char c[256], l[256], p[256], d[128], v[128];
    report(env, self, "Construct(%s, %s, %s, %s, %s)", text(env, caFile, c, sizeof c),
           text(env, logDir, l, sizeof l), text(env, pathDir, p, sizeof p),
           text(env, deviceId, d, sizeof d), text(env, logLevel, v, sizeof v));
    engine.constructed = 1;
    callback(env, self, "libraryStartedCallback", "()V");
    return 1;
}

METHOD(void, Dispose)(JNIEnv *env, jobject self)
{
    report(env, self, "Dispose()");
    free(engine.audio);
    memset(&engine, 0, sizeof engine);
}

METHOD(void, LmiAndroidJniSetLog)(JNIEnv *env, jobject self, jboolean on)
{
    engine.log = on;
    report(env, self, "LmiAndroidJniSetLog(%d)", on);
}

METHOD(void, Login)(JNIEnv *env, jobject self, jstring portal, jstring user, jstring password)
{
    char p[256], u[256], w[256];
    text(env, portal, p, sizeof p);
    text(env, user, u, sizeof u);
    text(env, password, w, sizeof w);
    report(env, self, "Login(%s, %s, ***)", p, u);
    if (p[0] && u[0] && w[0]) {
        engine.signedIn = 1;
        callback(env, self, "loginSuccessfulCallback", "()V");
    } else {
        callback(env, self, "OutEventCallBack", "(III)V", 3000, 0, 1014);
    }
}

METHOD(jboolean, LmiAndroidJniLogout)(JNIEnv *env, jobject self)
{
    report(env, self, "LmiAndroidJniLogout()");
    if (!engine.signedIn)
        return JNI_FALSE;
    engine.signedIn = 0;
    callback(env, self, "OutEventCallBack", "(III)V", 2304, 1, 0);
    return JNI_TRUE;
}

/* Nobody else is online in a loopback conference. */
METHOD(void, directCall)(JNIEnv *env, jobject self, jstring userName)
{
    char u[256];
    report(env, self, "directCall(%s)", text(env, userName, u, sizeof u));
    callback(env, self, "OutEventCallBack", "(III)V", 100, 0, u[0] ? 1009 : 1014);
}

METHOD(jboolean, LmiAndroidJniHandleGuestLink)(JNIEnv *env, jobject self, jstring portal, jstring roomKey,
                                               jstring displayName, jstring pin, jboolean muteCamera,
                                               jboolean muteMicrophone, jboolean muteSpeaker)
{
    char p[256], k[128], n[256], i[64];
    report(env, self, "LmiAndroidJniHandleGuestLink(%s, %s, %s, %s, %d, %d, %d)",
           text(env, portal, p, sizeof p), text(env, roomKey, k, sizeof k),
           text(env, displayName, n, sizeof n), text(env, pin, i, sizeof i),
           muteCamera, muteMicrophone, muteSpeaker);
    if (!engine.constructed)
        return JNI_FALSE;
    engine.callState = CALL_STATE_IN_CONFERENCE;
    engine.mutedCamera = muteCamera;
    engine.mutedMicrophone = muteMicrophone;
    engine.mutedSpeaker = muteSpeaker;
    snprintf(engine.name, sizeof engine.name, "%s", n);
    snprintf(engine.uri, sizeof engine.uri, "%s/%s", p, k);
    callback(env, self, "callStartedCallback", "()V");
    return JNI_TRUE;
}

METHOD(jint, getCallState)(JNIEnv *env, jobject self)
{
    report(env, self, "getCallState()");
    return engine.callState;
}

METHOD(jboolean, LmiAndroidJniLeave)(JNIEnv *env, jobject self)
{
    report(env, self, "LmiAndroidJniLeave()");
    if (engine.callState != CALL_STATE_IN_CONFERENCE)
        return JNI_FALSE;
    endCall(env, self);
    return JNI_TRUE;
}

METHOD(void, cancelConference)(JNIEnv *env, jobject self)
{
    report(env, self, "cancelConference()");
    if (engine.callState == CALL_STATE_IN_CONFERENCE)
        endCall(env, self);
}

METHOD(void, MuteCamera)(JNIEnv *env, jobject self, jboolean mute)
{
    report(env, self, "MuteCamera(%d)", mute);
    engine.mutedCamera = mute;
}

METHOD(jboolean, LmiAndroidJniMuteMicrophone)(JNIEnv *env, jobject self, jboolean mute)
{
    report(env, self, "LmiAndroidJniMuteMicrophone(%d)", mute);
    engine.mutedMicrophone = mute;
    return JNI_TRUE;
}

METHOD(jboolean, LmiAndroidJniMuteSpeaker)(JNIEnv *env, jobject self, jboolean mute)
{
    report(env, self, "LmiAndroidJniMuteSpeaker(%d)", mute);
    engine.mutedSpeaker = mute;
    return JNI_TRUE;
}

METHOD(jint, GetCameraStatus)(JNIEnv *env, jobject self)
{
    report(env, self, "GetCameraStatus()");
    return engine.mutedCamera ? 1 : 0;
}

METHOD(jint, GetMuteMicrophone)(JNIEnv *env, jobject self)
{
    report(env, self, "GetMuteMicrophone()");
    return engine.mutedMicrophone ? 1 : 0;
}

METHOD(jint, GetMuteSpeaker)(JNIEnv *env, jobject self)
{
    report(env, self, "GetMuteSpeaker()");
    return engine.mutedSpeaker ? 1 : 0;
}

METHOD(void, SetCameraDevice)(JNIEnv *env, jobject self, jint id)
{
    char name[32];
    report(env, self, "SetCameraDevice(%d)", id);
    snprintf(name, sizeof name, "Camera %d", id);
    callbackString(env, self, "cameraSwitchCallback", name);
}

METHOD(void, toggleVideoDock)(JNIEnv *env, jobject self)
{
    report(env, self, "toggleVideoDock()");
    engine.participantDock = !engine.participantDock;
}

METHOD(void, toggleApplicationDock)(JNIEnv *env, jobject self)
{
    report(env, self, "toggleApplicationDock()");
    engine.applicationDock = !engine.applicationDock;
}

METHOD(jboolean, isParticipantDockVisible)(JNIEnv *env, jobject self)
{
    report(env, self, "isParticipantDockVisible()");
    return engine.participantDock ? JNI_TRUE : JNI_FALSE;
}

METHOD(jboolean, isApplicationDockVisible)(JNIEnv *env, jobject self)
{
    report(env, self, "isApplicationDockVisible()");
    return engine.applicationDock ? JNI_TRUE : JNI_FALSE;
}

static void shareChanged(JNIEnv *env, jobject self, int event)
{
    jstring uri = (*env)->NewStringUTF(env, engine.uri);
    callback(env, self, "onShareChanged", "(ILjava/lang/String;)V", event, uri);
    (*env)->DeleteLocalRef(env, uri);
}

METHOD(void, StartShare)(JNIEnv *env, jobject self)
{
    report(env, self, "StartShare()");
    shareChanged(env, self, 1600);
}

METHOD(void, StopShare)(JNIEnv *env, jobject self)
{
    report(env, self, "StopShare()");
    shareChanged(env, self, 1601);
}

/* Frames come straight back, as if the conference sent them. */
METHOD(void, sendFrame)(JNIEnv *env, jobject self, jbyteArray data, jint length, jint fourcc,
                        jint width, jint height)
{
    report(env, self, "sendFrame([%d bytes], %d, %d, %d, %d)", (*env)->GetArrayLength(env, data),
           length, fourcc, width, height);
    callback(env, self, "onVideoFrameReceived", "(II[B)V", width, height, data);
}

METHOD(jint, SendVideoFrame)(JNIEnv *env, jobject self, jbyteArray data, jstring format, jint width,
                             jint height, jint degrees, jboolean mirrored)
{
    char f[32];
    report(env, self, "SendVideoFrame([%d bytes], %s, %d, %d, %d, %d)", (*env)->GetArrayLength(env, data),
           text(env, format, f, sizeof f), width, height, degrees, mirrored);
    callback(env, self, "onVideoFrameReceived", "(II[B)V", width, height, data);
    return 0;
}

METHOD(jint, SendAudioFrame)(JNIEnv *env, jobject self, jbyteArray data, jint samples, jint rate,
                             jint channels, jint bits)
{
    jsize length = (*env)->GetArrayLength(env, data);
    report(env, self, "SendAudioFrame([%d bytes], %d, %d, %d, %d)", length, samples, rate, channels, bits);
    engine.audio = realloc(engine.audio, length > 0 ? length : 1);
    engine.audioLength = length;
    (*env)->GetByteArrayRegion(env, data, 0, length, engine.audio);
    return 0;
}

METHOD(jint, GetAudioFrame)(JNIEnv *env, jobject self, jbyteArray data, jint samples, jint rate,
                            jint channels, jint bits)
{
    jsize length = (*env)->GetArrayLength(env, data);
    report(env, self, "GetAudioFrame([%d bytes], %d, %d, %d, %d)", length, samples, rate, channels, bits);
    if (engine.audioLength < length)
        length = engine.audioLength;
    (*env)->SetByteArrayRegion(env, data, 0, length, engine.audio);
    return length;
}

METHOD(jboolean, LmiAndroidJniSendGroupChatMsg)(JNIEnv *env, jobject self, jstring message)
{
    jstring uri, name;
    char m[1024];
    report(env, self, "LmiAndroidJniSendGroupChatMsg(%s)", text(env, message, m, sizeof m));
    if (engine.callState != CALL_STATE_IN_CONFERENCE)
        return JNI_FALSE;
    uri = (*env)->NewStringUTF(env, engine.uri);
    name = (*env)->NewStringUTF(env, engine.name);
    callback(env, self, "GroupMessageCallback",
             "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", uri, name, message);
    (*env)->DeleteLocalRef(env, uri);
    (*env)->DeleteLocalRef(env, name);
    return JNI_TRUE;
}

METHOD(jobjectArray, getParticipants)(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "com/mibevo/provider/ChitParticipant");
    int count = engine.callState == CALL_STATE_IN_CONFERENCE ? 1 : 0;
    jobjectArray participants = (*env)->NewObjectArray(env, count, cls, NULL);
    report(env, self, "getParticipants()");
    if (count) {
        jobject participant = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        jstring name = (*env)->NewStringUTF(env, engine.name);
        jstring uri = (*env)->NewStringUTF(env, engine.uri);
        (*env)->SetObjectField(env, participant,
                               (*env)->GetFieldID(env, cls, "displayName", "Ljava/lang/String;"), name);
        (*env)->SetObjectField(env, participant, (*env)->GetFieldID(env, cls, "uri", "Ljava/lang/String;"), uri);
        (*env)->SetObjectArrayElement(env, participants, 0, participant);
    }
    return participants;
}

/* Renames the participant that the id names, by its uri or its display name. */
METHOD(void, SetDisplayName)(JNIEnv *env, jobject self, jstring id, jstring displayName)
{
    char i[512], n[256];
    report(env, self, "SetDisplayName(%s, %s)", text(env, id, i, sizeof i),
           text(env, displayName, n, sizeof n));
    if (engine.callState == CALL_STATE_IN_CONFERENCE && (!strcmp(i, engine.uri) || !strcmp(i, engine.name)))
        snprintf(engine.name, sizeof engine.name, "%s", n);
}
