/* Stand-in for the GStreamer RTMP/FLV sending engine behind GStream.java (libapp.so): records the URL, counts pushed media,
 * runs the local TCP mirror listener and writes the pushed media to the mirror connection. */
#include <jni.h>
#include <pthread.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

/* Pipeline states as GStream.onGStreamerInitialized reads them: above 1 is running, 4 is live. */
#define STATE_STOPPED 1
#define STATE_LIVE 4

typedef struct {
	jobject self;		/* global ref to the GStream */
	char *url;
	int sock;		/* connection the stream goes to (mirror), 0 for none */
	int state;
	long video_frames, audio_frames, configs, bytes;
	int listen_fd, port;
	pthread_t accept_thread;
} CoreData;

static JavaVM *jvm;
static jfieldID data_field;
static jmethodID on_state, on_mirror;

static CoreData *get_data(JNIEnv *env, jobject thiz)
{
	CoreData *d = (CoreData *)(intptr_t)(*env)->GetLongField(env, thiz, data_field);
	if (d == NULL) {
		d = calloc(1, sizeof(CoreData));
		d->self = (*env)->NewGlobalRef(env, thiz);
		d->listen_fd = -1;
		(*env)->SetLongField(env, thiz, data_field, (jlong)(intptr_t)d);
	}
	return d;
}

static void set_state(JNIEnv *env, CoreData *d, int state)
{
	d->state = state;
	(*env)->CallVoidMethod(env, d->self, on_state, state);
}

/* A stop that the caller asked for is no pipeline failure: the state changes without a report. */
static void end_pipeline(JNIEnv *env, CoreData *d)
{
	d->state = STATE_STOPPED;
}

/* Counts pushed media and sends it as it is to the mirror connection, if there is one (a direct buffer, or one over
 * an array); returns the data for the caller's own count. */
static CoreData *push_media(JNIEnv *env, jobject thiz, jobject buf, jint offset, jint size)
{
	CoreData *d = get_data(env, thiz);
	jbyte *data;
	jbyteArray array;
	jclass cls;

	d->bytes += size;
	if (d->sock <= 0 || size <= 0)
		return d;
	data = (*env)->GetDirectBufferAddress(env, buf);
	if (data != NULL) {
		send(d->sock, data + offset, size, MSG_NOSIGNAL);
		return d;
	}
	cls = (*env)->GetObjectClass(env, buf);
	array = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, cls, "array", "()[B"));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return d;
	}
	offset += (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
	data = (*env)->GetByteArrayElements(env, array, NULL);
	send(d->sock, data + offset, size, MSG_NOSIGNAL);
	(*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
	return d;
}

JNIEXPORT jboolean JNICALL Java_com_telsavia_streamcore_engine_GStream_ClassInit(JNIEnv *env, jclass cls)
{
	(*env)->GetJavaVM(env, &jvm);
	data_field = (*env)->GetFieldID(env, cls, "native_custom_data", "J");
	on_state = (*env)->GetMethodID(env, cls, "onGStreamerInitialized", "(I)V");
	on_mirror = (*env)->GetMethodID(env, cls, "onMirrorServerCtl", "(II)V");
	return data_field && on_state && on_mirror;
}

JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_CoreInit(JNIEnv *env, jobject thiz, jbyteArray url, jint sock)
{
	CoreData *d = get_data(env, thiz);
	jsize len = (*env)->GetArrayLength(env, url);
	free(d->url);
	d->url = calloc(1, len + 1);
	(*env)->GetByteArrayRegion(env, url, 0, len, (jbyte *)d->url);
	d->sock = sock;
	d->state = STATE_STOPPED;
	d->video_frames = d->audio_frames = d->configs = d->bytes = 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_Start(JNIEnv *env, jobject thiz)
{
	set_state(env, get_data(env, thiz), STATE_LIVE);
	return 1;
}

JNIEXPORT void JNICALL Java_com_telsavia_streamcore_engine_GStream_Stop(JNIEnv *env, jobject thiz)
{
	end_pipeline(env, get_data(env, thiz));
}

JNIEXPORT void JNICALL Java_com_telsavia_streamcore_engine_GStream_CoreFini(JNIEnv *env, jobject thiz, jint reason)
{
	CoreData *d = get_data(env, thiz);
	end_pipeline(env, d);
	free(d->url);
	d->url = NULL;
	d->sock = 0;
}

JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_GetDroppedFrameCount(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_telsavia_streamcore_engine_GStream_GetGStreamerInfo(JNIEnv *env, jobject thiz)
{
	CoreData *d = get_data(env, thiz);
	char info[512];
	snprintf(info, sizeof(info), "stand-in engine: url=%s socket=%d state=%d configs=%ld video=%ld audio=%ld bytes=%ld",
		d->url ? d->url : "", d->sock, d->state, d->configs, d->video_frames, d->audio_frames, d->bytes);
	return (*env)->NewStringUTF(env, info);
}

/* Configs answer non-zero when taken, frames answer 0 (the callers read it so). */
JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_PushVideoConfig(JNIEnv *env, jobject thiz, jobject cfg, jint offset, jint size, jint width, jint height)
{
	push_media(env, thiz, cfg, offset, size)->configs++;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_PushVideoFrame(JNIEnv *env, jobject thiz, jobject frame, jint offset, jint size, jlong pts)
{
	push_media(env, thiz, frame, offset, size)->video_frames++;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_PushAudioConfig(JNIEnv *env, jobject thiz, jobject cfg, jint offset, jint size)
{
	push_media(env, thiz, cfg, offset, size)->configs++;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_PushAudioFrame(JNIEnv *env, jobject thiz, jobject frame, jint offset, jint size, jlong pts)
{
	push_media(env, thiz, frame, offset, size)->audio_frames++;
	return 0;
}

JNIEXPORT void JNICALL Java_com_telsavia_streamcore_engine_GStream_RepeatLastFrame(JNIEnv *env, jobject thiz, jlong pts)
{
	get_data(env, thiz)->video_frames++;
}

/* Each connection is reported as (fd, 1 when the peer is not on this device). */
static void *accept_loop(void *arg)
{
	CoreData *d = arg;
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	for (;;) {
		struct sockaddr_in peer;
		socklen_t len = sizeof(peer);
		int fd = accept(d->listen_fd, (struct sockaddr *)&peer, &len);
		if (fd < 0) {
			if (errno == EINTR)
				continue;
			break;
		}
		(*env)->CallVoidMethod(env, d->self, on_mirror, fd, (ntohl(peer.sin_addr.s_addr) >> 24) != 127);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionDescribe(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void stop_server(CoreData *d);

/* Returns 1 when the outcome follows as onMirrorServerCtl (0 ready with the bound port, -1 with errno),
 * 2 when already listening on that port, 0 when the accept thread cannot start. Another port moves the listener. */
JNIEXPORT jint JNICALL Java_com_telsavia_streamcore_engine_GStream_StartMirrorServer(JNIEnv *env, jobject thiz, jint port)
{
	CoreData *d = get_data(env, thiz);
	struct sockaddr_in addr;
	socklen_t len = sizeof(addr);
	int one = 1, fd;

	if (d->listen_fd >= 0 && port == d->port)
		return 2;
	stop_server(d);
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one)) < 0
			|| bind(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0 || listen(fd, 1) < 0) {
		int err = errno;
		if (fd >= 0)
			close(fd);
		(*env)->CallVoidMethod(env, thiz, on_mirror, -1, err);
		return 1;
	}
	getsockname(fd, (struct sockaddr *)&addr, &len);
	d->port = port;
	d->listen_fd = fd;
	if (pthread_create(&d->accept_thread, NULL, accept_loop, d) != 0) {
		close(fd);
		d->listen_fd = -1;
		return 0;
	}
	(*env)->CallVoidMethod(env, thiz, on_mirror, 0, ntohs(addr.sin_port));
	return 1;
}

static void stop_server(CoreData *d)
{
	if (d->listen_fd < 0)
		return;
	shutdown(d->listen_fd, SHUT_RDWR);	/* wakes the blocked accept */
	pthread_join(d->accept_thread, NULL);
	close(d->listen_fd);
	d->listen_fd = -1;
}

JNIEXPORT void JNICALL Java_com_telsavia_streamcore_engine_GStream_StopMirrorServer(JNIEnv *env, jobject thiz)
{
	stop_server(get_data(env, thiz));
}

JNIEXPORT void JNICALL Java_com_telsavia_streamcore_engine_GStream_CloseSocket(JNIEnv *env, jobject thiz, jint fd)
{
	CoreData *d = get_data(env, thiz);
	if (fd > 0)
		close(fd);
	if (d->sock == fd)
		d->sock = 0;
}

JNIEXPORT void JNICALL Java_com_telsavia_streamcore_engine_GStream_CoreRelease(JNIEnv *env, jobject thiz)
{
	CoreData *d = get_data(env, thiz);
	stop_server(d);
	(*env)->SetLongField(env, thiz, data_field, 0);
	end_pipeline(env, d);
	free(d->url);
	(*env)->DeleteGlobalRef(env, d->self);
	free(d);
}
