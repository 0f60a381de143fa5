/*
 * Native side of AlsaRecorderImpl: captures raw PCM from an ALSA capture PCM into a file, in the
 * rate, sample width, channels, byte order and sign asked for, until nStop or the size limit in
 * bytes. With level 1 it keeps the peak of each captured block.
 */
#include <limits.h>
#include <stdio.h>
#include "slots.h"
#include "com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl.h"

/* Largest absolute sample value in a block, taken around the format's middle value */
static int block_peak(const unsigned char *buf, long samples, int bits, int little, int sign)
{
	int bytes = bits / 8;
	long long top = 1LL << (bits - 1), peak = 0;
	for (long i = 0; i < samples; i++, buf += bytes) {
		long long v = 0;
		for (int k = 0; k < bytes; k++)
			v |= (long long) buf[little ? k : bytes - 1 - k] << (8 * k);
		v = sign ? (v ^ top) - top : v - top;
		if (v < 0)
			v = -v;
		if (v > peak)
			peak = v;
	}
	return peak > INT_MAX ? INT_MAX : (int) peak;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl_nInit
  (JNIEnv *env, jobject obj, jstring pcmDev)
{
	return slot_open(env, pcmDev, SND_PCM_STREAM_CAPTURE);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl_nDeinit
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_close(handle);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl_nRecord
  (JNIEnv *env, jobject obj, jint handle, jint rate, jint bits, jint channels, jboolean endian, jboolean sign, jint level, jint sizeLimit, jstring uri)
{
	slot_t *s = slot_get(handle);
	if (!s || !uri || rate <= 0 || bits <= 0 || bits > 32 || bits % 8 || channels <= 0)
		return -EINVAL;
	snd_pcm_format_t format = snd_pcm_build_linear_format(bits, bits, !sign, !endian);
	if (format == SND_PCM_FORMAT_UNKNOWN)
		return -EINVAL;
	const char *path = (*env)->GetStringUTFChars(env, uri, NULL);
	FILE *f = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, uri, path);
	if (!f)
		return -errno;
	int err = snd_pcm_set_params(s->pcm, format, SND_PCM_ACCESS_RW_INTERLEAVED, channels, rate, 1, 500000);
	unsigned char buf[65536];
	long frame_bytes = channels * bits / 8;
	/* blocks of about 50 ms, so that stop, limit and level take effect soon */
	long block = rate / 20 + 1;
	if (block * frame_bytes > (long) sizeof(buf))
		block = sizeof(buf) / frame_bytes;
	pthread_mutex_lock(&s->mutex);
	s->rate = rate;
	s->frames = 0;
	s->level = level;
	s->peak = 0;
	s->limit = sizeLimit;
	s->bytes = 0;
	pthread_mutex_unlock(&s->mutex);
	while (err >= 0) {
		pthread_mutex_lock(&s->mutex);
		long room = s->limit - s->bytes;
		int stopped = s->stopped;
		pthread_mutex_unlock(&s->mutex);
		if (stopped || room <= 0)
			break;
		snd_pcm_sframes_t n = snd_pcm_readi(s->pcm, buf, block);
		if (n < 0) {
			err = snd_pcm_recover(s->pcm, n, 1);
			continue;
		}
		long len = n * frame_bytes;
		pthread_mutex_lock(&s->mutex);
		room = s->limit - s->bytes;
		pthread_mutex_unlock(&s->mutex);
		if (len > room)
			len = room > 0 ? room : 0;
		if (fwrite(buf, 1, len, f) != (size_t) len) {
			err = -EIO;
			break;
		}
		int peak = level == 1 ? block_peak(buf, n * channels, bits, endian, sign) : 0;
		pthread_mutex_lock(&s->mutex);
		s->bytes += len;
		s->frames += n;
		s->peak = peak;
		pthread_mutex_unlock(&s->mutex);
	}
	snd_pcm_drop(s->pcm);
	if (fclose(f) && err >= 0)
		err = -EIO;
	return err < 0 ? err : 0;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl_nStop
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_set(handle, offsetof(slot_t, stopped), 1);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl_nGetMediaTime
  (JNIEnv *env, jobject obj, jint handle)
{
	return slot_media_time(handle);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl_nSetSizeLimit
  (JNIEnv *env, jobject obj, jint handle, jint size)
{
	slot_t *s = slot_get(handle);
	if (!s || size <= 0)
		return -EINVAL;
	pthread_mutex_lock(&s->mutex);
	s->limit = size;
	pthread_mutex_unlock(&s->mutex);
	return size;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_players_alsa_AlsaRecorderImpl_nGetLevel
  (JNIEnv *env, jobject obj, jint handle)
{
	slot_t *s = slot_get(handle);
	if (!s)
		return -EINVAL;
	pthread_mutex_lock(&s->mutex);
	int peak = s->level == 1 ? s->peak : -1;
	pthread_mutex_unlock(&s->mutex);
	return peak;
}
