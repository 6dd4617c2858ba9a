/*
 * Stand-in for the KoloAndroidCore native library (the game engine that the Kolo*Native JNI
 * classes load). This header declares the shared helpers of the stand-in: one lock, handle
 * numbers, SHA-256, base64, a small strict JSON reader and a canonical JSON writer, and JNI
 * copy helpers. The stand-in emulates no game; see kolo_core.c for what it does instead.
 */
#ifndef KOLO_SUPPORT_H
#define KOLO_SUPPORT_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

/* One lock around all state the stand-in keeps. */
extern pthread_mutex_t kolo_lock;
#define KOLO_LOCK() pthread_mutex_lock(&kolo_lock)
#define KOLO_UNLOCK() pthread_mutex_unlock(&kolo_lock)

/* Handles are positive and never reused within one process. Call with the lock held. */
jlong kolo_next_handle(void);

/* SHA-256 */
typedef struct {
    uint32_t state[8];
    uint64_t length;
    unsigned char block[64];
    size_t used;
} sha256_ctx;
void sha256_init(sha256_ctx *ctx);
void sha256_update(sha256_ctx *ctx, const void *data, size_t length);
void sha256_final(sha256_ctx *ctx, unsigned char out[32]);
/* Lowercase hex digest of the bytes into out (65 bytes with the terminating NUL). */
void sha256_hex(const void *data, size_t length, char out[65]);
void hex_encode(const unsigned char *data, size_t length, char *out);

/* Lowercase hex of exactly length characters. */
int is_hex(const char *value, size_t length);
/* Fills out with random bytes from the system. */
void random_bytes(unsigned char *out, size_t length);
void random_hex(char *out, size_t characters);

/* Growable byte buffer. */
typedef struct {
    char *data;
    size_t length, capacity;
    int failed;
} sb;
void sb_put(sb *buffer, const void *data, size_t length);
void sb_puts(sb *buffer, const char *text);
void sb_printf(sb *buffer, const char *format, ...);
void sb_free(sb *buffer);
/* A JSON string literal with the canonical escaping: only '"', '\\' and U+0000..U+001F are
 * escaped (\b \t \n \f \r, otherwise lowercase \u00xx); everything else is written as UTF-8. */
void sb_json_string(sb *buffer, const char *text, size_t length);
void sb_json_cstring(sb *buffer, const char *text); /* NULL writes null */
void sb_base64(sb *buffer, const unsigned char *data, size_t length);

/* JSON values. Every value lives in an arena that is freed at once. */
typedef enum { JV_NULL, JV_BOOL, JV_INT, JV_STRING, JV_ARRAY, JV_OBJECT } jv_type;
typedef struct jv jv;
struct jv {
    jv_type type;
    int boolean;
    long long integer;
    char *string;          /* decoded UTF-8, NUL-terminated */
    size_t string_length;
    size_t count, capacity;
    jv **items;            /* array items or object values */
    char **keys;           /* object keys (decoded UTF-8) */
    size_t *key_lengths;
    const char *span;      /* the exact input bytes of a parsed value, NULL for built values */
    size_t span_length;
};
typedef struct json_arena json_arena;
json_arena *json_arena_new(void);
void json_arena_free(json_arena *arena);
/* Strict parse: UTF-8, no control characters in strings, no lone surrogates, no duplicate
 * keys, integers only (no fraction or exponent), depth at most 64, nothing after the value.
 * Returns NULL on any failure. */
jv *json_parse(json_arena *arena, const char *text, size_t length);
jv *json_object(json_arena *arena);
jv *json_string(json_arena *arena, const char *text);
jv *json_integer(json_arena *arena, long long value);
jv *json_null(json_arena *arena);
void json_put(json_arena *arena, jv *object, const char *key, jv *value);
jv *json_get(const jv *object, const char *key);
/* The string value of key, or NULL when it is missing or not a string. */
const char *json_get_string(const jv *object, const char *key);
jv *json_get_object(const jv *object, const char *key);
/* Canonical encoding: object members sorted by key bytes, no whitespace. */
void json_encode(sb *buffer, const jv *value);

/* JNI helpers. Copies are malloc'd; *length receives the size. NULL when the array is null. */
unsigned char *jni_bytes(JNIEnv *env, jbyteArray array, size_t *length);
/* A Java string as UTF-8 (from its UTF-16 form), or NULL for a null string. */
char *jni_string(JNIEnv *env, jstring value);
jbyteArray jni_new_bytes(JNIEnv *env, const void *data, size_t length);
jbyteArray jni_new_buffer(JNIEnv *env, sb *buffer); /* frees the buffer; NULL if it failed */

/* The stand-in's party layout in a save image (kolo_trade.c says what it is). */
#define PARTY_SLOTS 6
#define SLOT_SIZE 100
unsigned party_u16(const unsigned char *slot, int at);
void party_put_u16(unsigned char *slot, int at, unsigned value);
int party_filled(const unsigned char *slot);
int party_count(const unsigned char *party);
int base64_decode_exact(const char *text, unsigned char *out, size_t length);
void party_row(sb *out, const unsigned char *slot, int index, const jv *names);
int party_preview(sb *out, const jv *party, const jv *names);

#endif
