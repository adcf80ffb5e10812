/*
 * libpnc-crypto: the native half of com.brinevik.safe.
 * It reaches Android and Java only through JNI calls on the objects it is handed.
 * A failing native returns null (or -1 / false) and leaves no exception pending,
 * unless its Java method declares one.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define HEAD_LEN 192
#define GET_SIGNATURES 0x40
#define ENCRYPT_MODE 1
#define DECRYPT_MODE 2
#define FILE_NOT_FOUND "java/io/FileNotFoundException"
#define IO_EXCEPTION "java/io/IOException"
#define STREAM(h) ((stream *) (intptr_t) (h))

static const jbyte default_key[16] = {
	0x5b, 0x21, 0x7e, 0x0c, 0x93, 0x4d, 0x68, 0x1a,
	0xc7, 0x39, 0xf2, 0x06, 0x8e, 0x54, 0xbd, 0x70
};

static const char *root_apps[] = {
	"com.topjohnwu.magisk", "eu.chainfire.supersu", "de.robv.android.xposed.installer"
};

/* The app's context kept by YTSafe.init, or NULL while uninitialised. */
static jobject app_context;

/* An encrypted file: its tables from the head, and a pair of body bytes in hand. */
typedef struct {
	FILE *file;
	char *data;
	unsigned char cipher[256], inv[256];
	unsigned char pair[2];
	int count;
} stream;

/* Clears a pending Java exception; true when there was one. */
static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static jobject done(JNIEnv *env, jobject result)
{
	return failed(env) ? NULL : result;
}

static void throw_new(JNIEnv *env, const char *cls, jstring name)
{
	const char *msg = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	jclass c = (*env)->FindClass(env, cls);
	if (c)
		(*env)->ThrowNew(env, c, msg);
	if (msg)
		(*env)->ReleaseStringUTFChars(env, name, msg);
}

/* Calls an object or void method; does nothing on NULL or with an exception pending. */
static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jobject r = NULL;
	jclass c;
	jmethodID m;
	va_list args;
	if (!obj || (*env)->ExceptionCheck(env))
		return NULL;
	c = (*env)->GetObjectClass(env, obj);
	m = (*env)->GetMethodID(env, c, name, sig);
	va_start(args, sig);
	if (m && sig[strlen(sig) - 1] == 'V')
		(*env)->CallVoidMethodV(env, obj, m, args);
	else if (m)
		r = (*env)->CallObjectMethodV(env, obj, m, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, c);
	return r;
}

static jobject call_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jobject r = NULL;
	jclass c;
	jmethodID m;
	va_list args;
	if ((*env)->ExceptionCheck(env) || !(c = (*env)->FindClass(env, cls)))
		return NULL;
	m = (*env)->GetStaticMethodID(env, c, name, sig);
	if (m) {
		va_start(args, sig);
		r = (*env)->CallStaticObjectMethodV(env, c, m, args);
		va_end(args);
	}
	(*env)->DeleteLocalRef(env, c);
	return r;
}

static jbyteArray new_bytes(JNIEnv *env, const jbyte *data, jsize len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, len, data);
	return a;
}

static jstring hex(JNIEnv *env, jbyteArray data)
{
	if (!data)
		return NULL;
	return call_static(env, "com/brinevik/safe/utils/HexUtils", "bytes2Hex",
			"([B)Ljava/lang/String;", data);
}

static jobject message_digest(JNIEnv *env, const char *alg)
{
	return call_static(env, "java/security/MessageDigest", "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;", (*env)->NewStringUTF(env, alg));
}

/* The digest of a followed by b (when not NULL). */
static jbyteArray digest(JNIEnv *env, const char *alg, jbyteArray a, jbyteArray b)
{
	jobject md = message_digest(env, alg);
	call(env, md, "update", "([B)V", a);
	if (b)
		call(env, md, "update", "([B)V", b);
	return call(env, md, "digest", "()[B");
}

static jbyteArray aes(JNIEnv *env, jint mode, jbyteArray data, jbyteArray key)
{
	jstring name = (*env)->NewStringUTF(env, "AES");
	jclass spec_class = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
	jobject spec = NULL, cipher;
	if (spec_class && key)
		spec = (*env)->NewObject(env, spec_class, (*env)->GetMethodID(env, spec_class, "<init>",
				"([BLjava/lang/String;)V"), key, name);
	cipher = call_static(env, "javax/crypto/Cipher", "getInstance",
			"(Ljava/lang/String;)Ljavax/crypto/Cipher;", name);
	call(env, cipher, "init", "(ILjava/security/Key;)V", mode, spec);
	return done(env, call(env, cipher, "doFinal", "([B)[B", data));
}

JNIEXPORT jbyteArray JNICALL Java_com_brinevik_safe_encrypt_NativeCrypto_getDefaultKey(JNIEnv *env, jobject self)
{
	return new_bytes(env, default_key, sizeof default_key);
}

JNIEXPORT jbyteArray JNICALL Java_com_brinevik_safe_encrypt_NativeCrypto_genCipherKey(JNIEnv *env, jobject self,
		jbyteArray input)
{
	return done(env, digest(env, "MD5", input, NULL));
}

JNIEXPORT jbyteArray JNICALL Java_com_brinevik_safe_encrypt_NativeCrypto_cipher(JNIEnv *env, jobject self,
		jbyteArray data)
{
	return aes(env, ENCRYPT_MODE, data, new_bytes(env, default_key, sizeof default_key));
}

JNIEXPORT jbyteArray JNICALL Java_com_brinevik_safe_encrypt_NativeCrypto_invCipher(JNIEnv *env, jobject self,
		jbyteArray data)
{
	return aes(env, DECRYPT_MODE, data, new_bytes(env, default_key, sizeof default_key));
}

JNIEXPORT jbyteArray JNICALL Java_com_brinevik_safe_encrypt_NativeCrypto_cipherByKey(JNIEnv *env, jobject self,
		jbyteArray data, jbyteArray key)
{
	return aes(env, ENCRYPT_MODE, data, key);
}

JNIEXPORT jbyteArray JNICALL Java_com_brinevik_safe_encrypt_NativeCrypto_invCipherByKey(JNIEnv *env, jobject self,
		jbyteArray data, jbyteArray key)
{
	return aes(env, DECRYPT_MODE, data, key);
}

/* The tables of EncryptFile.cipherFile: the key, then the unused byte values in order. */
static jlong new_stream(FILE *f, char *data, const unsigned char *key)
{
	int used[256] = {0}, i, j;
	stream *s = calloc(1, sizeof *s);
	s->file = f;
	s->data = data;
	for (i = 0; i < HEAD_LEN; i++) {
		s->cipher[i] = key[i];
		used[key[i]] = 1;
	}
	for (j = 0; i < 256 && j < 256; j++)
		if (!used[j])
			s->cipher[i++] = j;
	for (i = 0; i < 256; i++)
		s->inv[s->cipher[i]] = i;
	return (jlong) (intptr_t) s;
}

/* EncryptFile.pfCipher on one pair: cells of a 16x16 square, its own inverse. */
static void swap_pair(const stream *s, unsigned char *b)
{
	int m1 = s->inv[b[0]], m2 = s->inv[b[1]];
	int row1 = m1 / 16, col1 = m1 % 16, row2 = m2 / 16, col2 = m2 % 16;
	if (row1 == row2) {
		m1 = row1 * 16 + col2;
		m2 = row1 * 16 + col1;
	} else if (col1 == col2) {
		m1 = row2 * 16 + col1;
		m2 = row1 * 16 + col1;
	} else {
		m1 = row1 * 16 + col2;
		m2 = row2 * 16 + col1;
	}
	b[0] = s->cipher[m1];
	b[1] = s->cipher[m2];
}

static FILE *open_file(JNIEnv *env, jstring name, const char *mode)
{
	const char *path = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	FILE *f = path ? fopen(path, mode) : NULL;
	if (path)
		(*env)->ReleaseStringUTFChars(env, name, path);
	return f;
}

static jlong open_read(JNIEnv *env, FILE *f, char *data, jstring name)
{
	unsigned char head[HEAD_LEN];
	if (!f) {
		free(data);
		throw_new(env, FILE_NOT_FOUND, name);
		return 0;
	}
	if (fread(head, 1, HEAD_LEN, f) < HEAD_LEN) {
		fclose(f);
		free(data);
		throw_new(env, IO_EXCEPTION, name);
		return 0;
	}
	return new_stream(f, data, head);
}

/* The next plain byte of the body, or -1 at its end; a last odd byte stays as it is. */
static int get(stream *s)
{
	if (!s->count) {
		s->count = fread(s->pair, 1, 2, s->file);
		if (s->count == 2)
			swap_pair(s, s->pair);
		else if (s->count == 1)
			s->pair[1] = s->pair[0];
		else
			return -1;
	}
	return s->pair[2 - s->count--];
}

static jint read_bytes(JNIEnv *env, stream *s, jbyteArray data, jint start, jint len)
{
	jbyte *buf = calloc(len > 0 ? len : 1, 1);
	jint n = 0;
	int b;
	while (n < len && (b = get(s)) >= 0)
		buf[n++] = b;
	(*env)->SetByteArrayRegion(env, data, start, n, buf);
	free(buf);
	return n || len <= 0 ? n : -1;
}

static void put(stream *s, int b)
{
	s->pair[s->count++] = b;
	if (s->count == 2) {
		swap_pair(s, s->pair);
		fwrite(s->pair, 1, 2, s->file);
		s->count = 0;
	}
}

static void close_stream(JNIEnv *env, stream *s)
{
	int bad;
	if (!s)
		return;
	bad = ferror(s->file);
	bad |= fclose(s->file);
	free(s->data);
	free(s);
	if (bad)
		throw_new(env, IO_EXCEPTION, NULL);
}

JNIEXPORT jlong JNICALL Java_com_brinevik_safe_io_SecurityFileInputStream_open(JNIEnv *env, jobject self,
		jstring name)
{
	return open_read(env, open_file(env, name, "rb"), NULL, name);
}

/* The whole asset in memory, read as a file. */
JNIEXPORT jlong JNICALL Java_com_brinevik_safe_io_AssetFileInputStream_open(JNIEnv *env, jobject self,
		jobject context, jstring name)
{
	jobject in = call(env, call(env, context, "getAssets", "()Landroid/content/res/AssetManager;"),
			"open", "(Ljava/lang/String;)Ljava/io/InputStream;", name);
	jbyteArray buf;
	jmethodID read;
	char *data = NULL;
	size_t len = 0;
	jint n;
	if (!in) {
		failed(env);
		throw_new(env, FILE_NOT_FOUND, name);
		return 0;
	}
	read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "read", "([B)I");
	buf = (*env)->NewByteArray(env, 8192);
	while ((n = (*env)->CallIntMethod(env, in, read, buf)) > 0 && !(*env)->ExceptionCheck(env)) {
		data = realloc(data, len + n);
		(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) data + len);
		len += n;
	}
	call(env, in, "close", "()V");
	if (failed(env) || len < HEAD_LEN) {
		free(data);
		throw_new(env, IO_EXCEPTION, name);
		return 0;
	}
	return open_read(env, fmemopen(data, len, "rb"), data, name);
}

JNIEXPORT jlong JNICALL Java_com_brinevik_safe_io_SecurityFileOutputStream_open(JNIEnv *env, jobject self,
		jstring name)
{
	FILE *f = open_file(env, name, "wb");
	jbyteArray key = call_static(env, "com/brinevik/safe/encrypt/EncryptFile", "genRadom", "(IZ)[B",
			HEAD_LEN, JNI_FALSE);
	unsigned char head[HEAD_LEN];
	if (!f || failed(env)) {
		if (f)
			fclose(f);
		throw_new(env, FILE_NOT_FOUND, name);
		return 0;
	}
	(*env)->GetByteArrayRegion(env, key, 0, HEAD_LEN, (jbyte *) head);
	fwrite(head, 1, HEAD_LEN, f);
	return new_stream(f, NULL, head);
}

JNIEXPORT void JNICALL Java_com_brinevik_safe_io_SecurityFileOutputStream_writeByte(JNIEnv *env, jobject self,
		jlong h, jint b)
{
	put(STREAM(h), b);
}

JNIEXPORT void JNICALL Java_com_brinevik_safe_io_SecurityFileOutputStream_writeBytes(JNIEnv *env, jobject self,
		jlong h, jbyteArray data, jint off, jint len)
{
	jbyte *buf = malloc(len > 0 ? len : 1);
	jint i;
	(*env)->GetByteArrayRegion(env, data, off, len, buf);
	for (i = 0; i < len && !(*env)->ExceptionCheck(env); i++)
		put(STREAM(h), buf[i]);
	free(buf);
}

JNIEXPORT void JNICALL Java_com_brinevik_safe_io_SecurityFileOutputStream_close(JNIEnv *env, jobject self,
		jlong h)
{
	stream *s = STREAM(h);
	if (s && s->count)
		fputc(s->pair[0], s->file);
	close_stream(env, s);
}

#define INPUT_NATIVES(cls) \
JNIEXPORT jint JNICALL Java_com_brinevik_safe_io_##cls##_readByte(JNIEnv *env, jobject self, jlong h) \
{ \
	return get(STREAM(h)); \
} \
JNIEXPORT jint JNICALL Java_com_brinevik_safe_io_##cls##_readBytes(JNIEnv *env, jobject self, jlong h, \
		jbyteArray data, jint start, jint len) \
{ \
	return read_bytes(env, STREAM(h), data, start, len); \
} \
JNIEXPORT void JNICALL Java_com_brinevik_safe_io_##cls##_close(JNIEnv *env, jobject self, jlong h) \
{ \
	close_stream(env, STREAM(h)); \
}

INPUT_NATIVES(SecurityFileInputStream)
INPUT_NATIVES(AssetFileInputStream)

static jobject package_info(JNIEnv *env, jobject context, jstring name, jint flags)
{
	jobject pm = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
	return call(env, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;",
			name, flags);
}

/* The signing certificates of the context's own package, or NULL. */
static jobjectArray signatures(JNIEnv *env, jobject context)
{
	jobject info = package_info(env, context,
			call(env, context, "getPackageName", "()Ljava/lang/String;"), GET_SIGNATURES);
	jfieldID field;
	if (!info)
		return NULL;
	field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures",
			"[Landroid/content/pm/Signature;");
	return field ? (*env)->GetObjectField(env, info, field) : NULL;
}

/* hooking libraries mapped into this process */
static int hooked(void)
{
	char line[4096];
	int found = 0;
	FILE *f = fopen("/proc/self/maps", "r");
	if (!f)
		return 0;
	while (!found && fgets(line, sizeof line, f))
		found = strstr(line, "frida") || strstr(line, "xposed") || strstr(line, "substrate");
	fclose(f);
	return found;
}

static void keep_context(JNIEnv *env, jobject context)
{
	if (app_context)
		(*env)->DeleteGlobalRef(env, app_context);
	app_context = context ? (*env)->NewGlobalRef(env, context) : NULL;
}

JNIEXPORT void JNICALL Java_com_brinevik_safe_YTSafe_native_1init__Landroid_content_Context_2(JNIEnv *env,
		jclass cls, jobject context)
{
	keep_context(env, context);
}

JNIEXPORT void JNICALL Java_com_brinevik_safe_YTSafe_native_1init__Landroid_content_Context_2Z(JNIEnv *env,
		jclass cls, jobject context, jboolean check_memory)
{
	keep_context(env, check_memory && hooked() ? NULL : context);
}

JNIEXPORT jobjectArray JNICALL Java_com_brinevik_safe_YTSafe_getSignatures(JNIEnv *env, jclass cls)
{
	jobjectArray sigs = app_context ? signatures(env, app_context) : NULL;
	jobjectArray r = NULL;
	jsize i, n;
	if (sigs) {
		n = (*env)->GetArrayLength(env, sigs);
		r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (i = 0; r && i < n; i++)
			(*env)->SetObjectArrayElement(env, r, i, call(env, (*env)->GetObjectArrayElement(env, sigs, i),
					"toCharsString", "()Ljava/lang/String;"));
	}
	return done(env, r);
}

JNIEXPORT jboolean JNICALL Java_com_brinevik_safe_YTSafe_checkDevice(JNIEnv *env, jclass cls, jobject context)
{
	size_t i;
	int rooted = access("/system/bin/su", F_OK) == 0 || access("/system/xbin/su", F_OK) == 0;
	for (i = 0; !rooted && i < sizeof root_apps / sizeof *root_apps; i++) {
		rooted = package_info(env, context, (*env)->NewStringUTF(env, root_apps[i]), 0) != NULL;
		failed(env);
	}
	return !rooted;
}

JNIEXPORT jstring JNICALL Java_com_brinevik_safe_YTSafe_getApkMd5(JNIEnv *env, jclass cls, jobject context)
{
	FILE *f = open_file(env, call(env, context, "getPackageCodePath", "()Ljava/lang/String;"), "rb");
	jobject md;
	jbyteArray buf;
	jbyte data[8192];
	size_t n;
	if (!f)
		return done(env, NULL);
	md = message_digest(env, "MD5");
	buf = (*env)->NewByteArray(env, sizeof data);
	while ((n = fread(data, 1, sizeof data, f)) > 0 && buf) {
		(*env)->SetByteArrayRegion(env, buf, 0, n, data);
		call(env, md, "update", "([BII)V", buf, 0, (jint) n);
	}
	n = ferror(f);
	fclose(f);
	return done(env, n ? NULL : hex(env, call(env, md, "digest", "()[B")));
}

JNIEXPORT jstring JNICALL Java_com_brinevik_safe_YTSafe_getProperty(JNIEnv *env, jclass cls, jstring key)
{
	return done(env, call_static(env, "android/os/SystemProperties", "get",
			"(Ljava/lang/String;)Ljava/lang/String;", key));
}

/* The digest of the first signing certificate, followed by value's UTF-8 bytes when given. */
static jstring sign_digest(JNIEnv *env, jobject context, const char *alg, jstring value)
{
	jobjectArray sigs = signatures(env, context);
	jbyteArray cert, extra = NULL;
	if (!sigs || (*env)->GetArrayLength(env, sigs) == 0)
		return done(env, NULL);
	cert = call(env, (*env)->GetObjectArrayElement(env, sigs, 0), "toByteArray", "()[B");
	if (value)
		extra = call(env, value, "getBytes", "(Ljava/lang/String;)[B", (*env)->NewStringUTF(env, "UTF-8"));
	return done(env, hex(env, digest(env, alg, cert, extra)));
}

JNIEXPORT jstring JNICALL Java_com_brinevik_safe_sign_Signature_getSignMd5__Landroid_content_Context_2(
		JNIEnv *env, jobject self, jobject context)
{
	return sign_digest(env, context, "MD5", NULL);
}

JNIEXPORT jstring JNICALL Java_com_brinevik_safe_sign_Signature_getSignMd5__Landroid_content_Context_2Ljava_lang_String_2(
		JNIEnv *env, jobject self, jobject context, jstring value)
{
	return sign_digest(env, context, "MD5", value);
}

JNIEXPORT jstring JNICALL Java_com_brinevik_safe_sign_Signature_getSignSha1__Landroid_content_Context_2(
		JNIEnv *env, jobject self, jobject context)
{
	return sign_digest(env, context, "SHA-1", NULL);
}

JNIEXPORT jstring JNICALL Java_com_brinevik_safe_sign_Signature_getSignSha1__Landroid_content_Context_2Ljava_lang_String_2(
		JNIEnv *env, jobject self, jobject context, jstring value)
{
	return sign_digest(env, context, "SHA-1", value);
}

/* SIGN_MD5 is built in (the pom's sign.md5); nothing at run time replaces it. */
JNIEXPORT jboolean JNICALL Java_com_brinevik_safe_sign_Signature_checkApp(JNIEnv *env, jobject self,
		jobject context)
{
	jstring md5 = sign_digest(env, context, "MD5", NULL);
	const char *s = md5 ? (*env)->GetStringUTFChars(env, md5, NULL) : NULL;
	jboolean ok = s && strcasecmp(s, SIGN_MD5) == 0;
	if (s)
		(*env)->ReleaseStringUTFChars(env, md5, s);
	return ok;
}
