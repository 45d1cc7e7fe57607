/* JNI code behind com.talvoria.cordova.speech.Speex: a narrowband Speex encoder and decoder. */
#include <jni.h>
#include <speex/speex.h>

static SpeexBits enc_bits;
static SpeexBits dec_bits;
static void *enc_state;
static void *dec_state;
static int enc_frame_size;
static int dec_frame_size;

JNIEXPORT jint JNICALL Java_com_talvoria_cordova_speech_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
    int quality = compression;
    if (enc_state != NULL) {
        return 0;
    }
    speex_bits_init(&enc_bits);
    speex_bits_init(&dec_bits);
    enc_state = speex_encoder_init(&speex_nb_mode);
    dec_state = speex_decoder_init(&speex_nb_mode);
    speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &enc_frame_size);
    speex_decoder_ctl(dec_state, SPEEX_GET_FRAME_SIZE, &dec_frame_size);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_talvoria_cordova_speech_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
    return enc_frame_size;
}

/* Encodes size samples of lin from offset, a frame at a time; returns the bytes written to encoded. */
JNIEXPORT jint JNICALL Java_com_talvoria_cordova_speech_Speex_encode(JNIEnv *env, jobject obj,
        jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
    jshort frame[enc_frame_size];
    jbyte *out;
    jint written;
    int done;
    if (enc_state == NULL) {
        return 0;
    }
    speex_bits_reset(&enc_bits);
    for (done = 0; done + enc_frame_size <= size; done += enc_frame_size) {
        (*env)->GetShortArrayRegion(env, lin, offset + done, enc_frame_size, frame);
        speex_encode_int(enc_state, frame, &enc_bits);
    }
    out = (*env)->GetByteArrayElements(env, encoded, NULL);
    written = speex_bits_write(&enc_bits, (char *) out, (*env)->GetArrayLength(env, encoded));
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return written;
}

/* Decodes size bytes of encoded into lin, a frame at a time; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_talvoria_cordova_speech_Speex_decode(JNIEnv *env, jobject obj,
        jbyteArray encoded, jshortArray lin, jint size)
{
    jshort frame[dec_frame_size];
    jbyte *in;
    jint capacity = (*env)->GetArrayLength(env, lin);
    jint samples = 0;
    if (dec_state == NULL) {
        return 0;
    }
    in = (*env)->GetByteArrayElements(env, encoded, NULL);
    speex_bits_read_from(&dec_bits, (char *) in, size);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    while (samples + dec_frame_size <= capacity && speex_decode_int(dec_state, &dec_bits, frame) == 0) {
        (*env)->SetShortArrayRegion(env, lin, samples, dec_frame_size, frame);
        samples += dec_frame_size;
    }
    return samples;
}

JNIEXPORT void JNICALL Java_com_talvoria_cordova_speech_Speex_close(JNIEnv *env, jobject obj)
{
    if (enc_state == NULL) {
        return;
    }
    speex_bits_destroy(&enc_bits);
    speex_bits_destroy(&dec_bits);
    speex_encoder_destroy(enc_state);
    speex_decoder_destroy(dec_state);
    enc_state = NULL;
    dec_state = NULL;
}
