/*
 * Handle table of libaplay and libarecord. A handle is a slot number, so it stays valid on every
 * thread: nPlay and nRecord block on one thread while the other native calls come from others and
 * only touch the slot's flags and counters under the slot's mutex.
 */
#include <alsa/asoundlib.h>
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <string.h>

#define MAX_SLOTS 16

typedef struct {
	snd_pcm_t *pcm;
	pthread_mutex_t mutex;
	pthread_cond_t cond;
	int paused;
	int stopped;
	unsigned int rate;
	/* frames played or captured so far */
	long frames;
	/* recorder only: metering on, peak of the latest block, size limit and bytes written */
	int level;
	int peak;
	long limit;
	long bytes;
} slot_t;

static slot_t slots[MAX_SLOTS];
static pthread_mutex_t slots_mutex = PTHREAD_MUTEX_INITIALIZER;

/* Opens the PCM named pcmDev ("default" when null) and returns its handle, 0 on failure */
static jint slot_open(JNIEnv *env, jstring pcmDev, snd_pcm_stream_t stream)
{
	const char *dev = pcmDev ? (*env)->GetStringUTFChars(env, pcmDev, NULL) : NULL;
	snd_pcm_t *pcm;
	int err = snd_pcm_open(&pcm, dev ? dev : "default", stream, 0);
	if (dev)
		(*env)->ReleaseStringUTFChars(env, pcmDev, dev);
	if (err < 0)
		return 0;
	pthread_mutex_lock(&slots_mutex);
	for (int i = 0; i < MAX_SLOTS; i++) {
		if (!slots[i].pcm) {
			memset(&slots[i], 0, sizeof(slot_t));
			slots[i].pcm = pcm;
			pthread_mutex_init(&slots[i].mutex, NULL);
			pthread_cond_init(&slots[i].cond, NULL);
			pthread_mutex_unlock(&slots_mutex);
			return i + 1;
		}
	}
	pthread_mutex_unlock(&slots_mutex);
	snd_pcm_close(pcm);
	return 0;
}

static slot_t *slot_get(jint handle)
{
	if (handle < 1 || handle > MAX_SLOTS || !slots[handle - 1].pcm)
		return NULL;
	return &slots[handle - 1];
}

static jint slot_close(jint handle)
{
	slot_t *s = slot_get(handle);
	if (!s)
		return -EINVAL;
	pthread_mutex_lock(&slots_mutex);
	snd_pcm_close(s->pcm);
	pthread_mutex_destroy(&s->mutex);
	pthread_cond_destroy(&s->cond);
	s->pcm = NULL;
	pthread_mutex_unlock(&slots_mutex);
	return 0;
}

/* Sets the slot's paused or stopped flag (by its offset) and wakes the blocking nPlay or nRecord */
static jint slot_set(jint handle, size_t flag, int value)
{
	slot_t *s = slot_get(handle);
	if (!s)
		return -EINVAL;
	pthread_mutex_lock(&s->mutex);
	*(int *) ((char *) s + flag) = value;
	pthread_cond_signal(&s->cond);
	pthread_mutex_unlock(&s->mutex);
	return 0;
}

/* Milliseconds played or captured so far */
static jint slot_media_time(jint handle)
{
	slot_t *s = slot_get(handle);
	if (!s)
		return -EINVAL;
	pthread_mutex_lock(&s->mutex);
	jint ms = s->rate ? (jint) (s->frames * 1000L / s->rate) : 0;
	pthread_mutex_unlock(&s->mutex);
	return ms;
}
