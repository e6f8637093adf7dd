/* Stand-in for the native stream decoder (a renderer): each chunk that the websocket client hands
 * in counts as one decoded frame, reported to the client's DalviBexClient like the RTSP reader's. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_dalvibex_sdk_DalviBexWebsocketClient_sendTSStream(JNIEnv *env, jobject thiz, jbyteArray data, jint length)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "client", "Lcom/dalvibex/client/DalviBexClient;");
    jobject client = (*env)->GetObjectField(env, thiz, field);
    if (client == NULL)
        return;
    jmethodID onVideoFrame = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, client), "onVideoFrame", "(I)V");
    (*env)->CallVoidMethod(env, client, onVideoFrame, length);
}
