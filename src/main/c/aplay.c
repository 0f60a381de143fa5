/*
 * Native side of AlsaPlayerImpl: plays a WAV file through an ALSA playback PCM in real time.
 * nPause and nContinue set a flag that the playback loop acts on between blocks, pausing the
 * device, or where it cannot pause, dropping what it holds and playing that again on resume.
 */
#include <stdint.h>
#include <stdio.h>
#include "slots.h"
#include "com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl.h"

typedef struct {
	snd_pcm_format_t format;
	unsigned int channels;
	unsigned int rate;
	unsigned int frame_bytes;
	uint32_t data_size;
} wav_t;

static uint32_t le(const unsigned char *b, int n)
{
	uint32_t v = 0;
	while (n--)
		v = (v << 8) | b[n];
	return v;
}

/* Opens a WAV file and leaves it at the start of its samples; NULL when it is no readable WAV */
static FILE *wav_open(JNIEnv *env, jstring uri, wav_t *wav)
{
	unsigned char head[12], chunk[8], fmt[16];
	int have_fmt = 0;
	const char *path = (*env)->GetStringUTFChars(env, uri, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, uri, path);
	if (!f)
		return NULL;
	if (fread(head, 1, 12, f) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4))
		goto fail;
	while (fread(chunk, 1, 8, f) == 8) {
		uint32_t size = le(chunk + 4, 4);
		if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
			if (fread(fmt, 1, 16, f) != 16)
				goto fail;
			unsigned int tag = le(fmt, 2), bits = le(fmt + 14, 2);
			wav->channels = le(fmt + 2, 2);
			wav->rate = le(fmt + 4, 4);
			wav->frame_bytes = wav->channels * bits / 8;
			/* 1 and 0xfffe are linear PCM, 3 is float */
			if (tag == 3 && bits == 32)
				wav->format = SND_PCM_FORMAT_FLOAT_LE;
			else if (tag == 1 || tag == 0xfffe)
				wav->format = snd_pcm_build_linear_format(bits, bits, bits == 8, 0);
			else
				goto fail;
			have_fmt = wav->format != SND_PCM_FORMAT_UNKNOWN && wav->frame_bytes > 0 && wav->rate > 0;
			size -= 16;
		} else if (!memcmp(chunk, "data", 4) && have_fmt) {
			wav->data_size = size;
			return f;
		}
		if (fseek(f, size + (size & 1), SEEK_CUR))
			goto fail;
	}
fail:
	fclose(f);
	return NULL;
}

/*
 * Counts as played what is written and no longer waits in the device, keeping the last count while
 * the device cannot tell its delay; call with the mutex held
 */
static void count_played(slot_t *s, long written)
{
	snd_pcm_sframes_t delay;
	if (snd_pcm_delay(s->pcm, &delay) == 0 && delay >= 0)
		s->frames = written - (delay < written ? delay : written);
}

/* Holds the playback while the slot is paused; returns non-zero once it is stopped */
static int hold(slot_t *s, FILE *f, const wav_t *wav, long *written, long *left)
{
	pthread_mutex_lock(&s->mutex);
	if (s->paused && !s->stopped) {
		int can_pause = snd_pcm_pause(s->pcm, 1) == 0;
		if (can_pause) {
			count_played(s, *written);
		} else {
			snd_pcm_sframes_t delay = 0;
			if (snd_pcm_delay(s->pcm, &delay) < 0 || delay < 0)
				delay = 0;
			if (delay > *written)
				delay = *written;
			snd_pcm_drop(s->pcm);
			fseek(f, -(long) delay * wav->frame_bytes, SEEK_CUR);
			*written -= delay;
			*left += delay;
			s->frames = *written;
		}
		while (s->paused && !s->stopped)
			pthread_cond_wait(&s->cond, &s->mutex);
		if (can_pause)
			snd_pcm_pause(s->pcm, 0);
		else
			snd_pcm_prepare(s->pcm);
	}
	int stopped = s->stopped;
	pthread_mutex_unlock(&s->mutex);
	return stopped;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nInit
  (JNIEnv *env, jobject obj, jstring pcmDev)
{
	return slot_open(env, pcmDev, SND_PCM_STREAM_PLAYBACK);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nDeinit
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_close(handle);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nPlay
  (JNIEnv *env, jobject obj, jint handle, jstring uri)
{
	slot_t *s = slot_get(handle);
	if (!s || !uri)
		return -EINVAL;
	wav_t wav;
	FILE *f = wav_open(env, uri, &wav);
	if (!f)
		return -ENOENT;
	int err = snd_pcm_set_params(s->pcm, wav.format, SND_PCM_ACCESS_RW_INTERLEAVED, wav.channels, wav.rate, 1, 500000);
	char buf[65536];
	/* blocks of about 50 ms, so that pause and stop take effect soon */
	long block = wav.rate / 20 + 1, written = 0, left = wav.data_size / wav.frame_bytes;
	if (block * wav.frame_bytes > sizeof(buf))
		block = sizeof(buf) / wav.frame_bytes;
	pthread_mutex_lock(&s->mutex);
	s->rate = wav.rate;
	s->frames = 0;
	pthread_mutex_unlock(&s->mutex);
	int stopped = 0;
	while (err >= 0 && left > 0 && !(stopped = hold(s, f, &wav, &written, &left))) {
		long n = fread(buf, wav.frame_bytes, left < block ? left : block, f);
		if (n <= 0)
			break;
		for (long done = 0; done < n && err >= 0;) {
			snd_pcm_sframes_t w = snd_pcm_writei(s->pcm, buf + done * wav.frame_bytes, n - done);
			if (w < 0)
				err = snd_pcm_recover(s->pcm, w, 1);
			else
				done += w;
		}
		written += n;
		left -= n;
		pthread_mutex_lock(&s->mutex);
		count_played(s, written);
		pthread_mutex_unlock(&s->mutex);
	}
	if (!stopped && err >= 0) {
		/* all is written: wait until the device has played it */
		snd_pcm_drain(s->pcm);
		pthread_mutex_lock(&s->mutex);
		s->frames = written;
		pthread_mutex_unlock(&s->mutex);
	}
	snd_pcm_drop(s->pcm);
	fclose(f);
	return err < 0 ? err : 0;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nContinue
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_set(handle, offsetof(slot_t, paused), 0);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nPause
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_set(handle, offsetof(slot_t, paused), 1);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nStop
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_set(handle, offsetof(slot_t, stopped), 1);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nGetMediaTime
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_media_time(handle);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaPlayerImpl_nGetDuration
  (JNIEnv *env, jobject obj, jstring fileName)
{
	if (!fileName)
		return -EINVAL;
	wav_t wav;
	FILE *f = wav_open(env, fileName, &wav);
	if (!f)
		return -ENOENT;
	fclose(f);
	return (jint) ((uint64_t) wav.data_size / wav.frame_bytes * 1000 / wav.rate);
}
