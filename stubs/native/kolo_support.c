/*
 * Stand-in for the KoloAndroidCore native library (the game engine that the Kolo*Native JNI
 * classes load). Shared helpers of the stand-in: the lock, handle numbers, a plain SHA-256,
 * base64, a strict JSON reader and the canonical JSON writer the Java side compares bytes
 * with, and JNI copy helpers.
 */
#include "kolo_support.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

pthread_mutex_t kolo_lock = PTHREAD_MUTEX_INITIALIZER;
static jlong next_handle = 1;

jlong kolo_next_handle(void) {
    return next_handle++;
}

/* ---- SHA-256 (FIPS 180-4) ---- */

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *ctx, const unsigned char *p) {
    uint32_t w[64], a, b, c, d, e, f, g, h;
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = ctx->state[0]; b = ctx->state[1]; c = ctx->state[2]; d = ctx->state[3];
    e = ctx->state[4]; f = ctx->state[5]; g = ctx->state[6]; h = ctx->state[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    ctx->state[0] += a; ctx->state[1] += b; ctx->state[2] += c; ctx->state[3] += d;
    ctx->state[4] += e; ctx->state[5] += f; ctx->state[6] += g; ctx->state[7] += h;
}

void sha256_init(sha256_ctx *ctx) {
    static const uint32_t initial[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(ctx->state, initial, sizeof initial);
    ctx->length = 0;
    ctx->used = 0;
}

void sha256_update(sha256_ctx *ctx, const void *data, size_t length) {
    const unsigned char *p = data;
    ctx->length += length;
    while (length > 0) {
        size_t take = 64 - ctx->used;
        if (take > length) take = length;
        memcpy(ctx->block + ctx->used, p, take);
        ctx->used += take; p += take; length -= take;
        if (ctx->used == 64) { sha256_block(ctx, ctx->block); ctx->used = 0; }
    }
}

void sha256_final(sha256_ctx *ctx, unsigned char out[32]) {
    uint64_t bits = ctx->length * 8;
    unsigned char pad = 0x80, zero = 0, size[8];
    sha256_update(ctx, &pad, 1);
    while (ctx->used != 56) sha256_update(ctx, &zero, 1);
    for (int i = 0; i < 8; i++) size[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha256_update(ctx, size, 8);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = (unsigned char) (ctx->state[i] >> 24);
        out[4 * i + 1] = (unsigned char) (ctx->state[i] >> 16);
        out[4 * i + 2] = (unsigned char) (ctx->state[i] >> 8);
        out[4 * i + 3] = (unsigned char) ctx->state[i];
    }
}

void hex_encode(const unsigned char *data, size_t length, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < length; i++) {
        out[2 * i] = digits[data[i] >> 4];
        out[2 * i + 1] = digits[data[i] & 15];
    }
    out[2 * length] = 0;
}

void sha256_hex(const void *data, size_t length, char out[65]) {
    sha256_ctx ctx;
    unsigned char digest[32];
    sha256_init(&ctx);
    sha256_update(&ctx, data, length);
    sha256_final(&ctx, digest);
    hex_encode(digest, 32, out);
}

int is_hex(const char *value, size_t length) {
    if (value == NULL || strlen(value) != length) return 0;
    for (size_t i = 0; i < length; i++)
        if (!((value[i] >= '0' && value[i] <= '9') || (value[i] >= 'a' && value[i] <= 'f'))) return 0;
    return 1;
}

void random_bytes(unsigned char *out, size_t length) {
    FILE *source = fopen("/dev/urandom", "rb");
    size_t got = source == NULL ? 0 : fread(out, 1, length, source);
    if (source != NULL) fclose(source);
    if (got == length) return;
    /* Without /dev/urandom, hash the clock and a counter. */
    static uint64_t counter;
    for (size_t i = 0; i < length; i += 32) {
        struct timespec now;
        unsigned char seed[24], digest[32];
        sha256_ctx ctx;
        clock_gettime(CLOCK_MONOTONIC, &now);
        counter++;
        memcpy(seed, &now.tv_sec, 8); memcpy(seed + 8, &now.tv_nsec, 8); memcpy(seed + 16, &counter, 8);
        sha256_init(&ctx); sha256_update(&ctx, seed, sizeof seed); sha256_final(&ctx, digest);
        memcpy(out + i, digest, length - i < 32 ? length - i : 32);
    }
}

void random_hex(char *out, size_t characters) {
    unsigned char bytes[64];
    random_bytes(bytes, (characters + 1) / 2);
    char text[129];
    hex_encode(bytes, (characters + 1) / 2, text);
    memcpy(out, text, characters);
    out[characters] = 0;
}

/* ---- byte buffer ---- */

void sb_put(sb *buffer, const void *data, size_t length) {
    if (buffer->failed) return;
    if (buffer->length + length + 1 > buffer->capacity) {
        size_t capacity = buffer->capacity ? buffer->capacity : 256;
        while (capacity < buffer->length + length + 1) capacity *= 2;
        char *grown = realloc(buffer->data, capacity);
        if (grown == NULL) { buffer->failed = 1; return; }
        buffer->data = grown;
        buffer->capacity = capacity;
    }
    memcpy(buffer->data + buffer->length, data, length);
    buffer->length += length;
    buffer->data[buffer->length] = 0;
}

void sb_puts(sb *buffer, const char *text) {
    sb_put(buffer, text, strlen(text));
}

void sb_printf(sb *buffer, const char *format, ...) {
    char text[256];
    va_list args;
    va_start(args, format);
    int length = vsnprintf(text, sizeof text, format, args);
    va_end(args);
    if (length < 0 || (size_t) length >= sizeof text) { buffer->failed = 1; return; }
    sb_put(buffer, text, (size_t) length);
}

void sb_free(sb *buffer) {
    free(buffer->data);
    buffer->data = NULL;
    buffer->length = buffer->capacity = 0;
}

void sb_json_string(sb *buffer, const char *text, size_t length) {
    sb_put(buffer, "\"", 1);
    size_t run = 0;
    for (size_t i = 0; i < length; i++) {
        unsigned char c = (unsigned char) text[i];
        const char *escape = NULL;
        char code[8];
        if (c == '"') escape = "\\\"";
        else if (c == '\\') escape = "\\\\";
        else if (c == '\b') escape = "\\b";
        else if (c == '\t') escape = "\\t";
        else if (c == '\n') escape = "\\n";
        else if (c == '\f') escape = "\\f";
        else if (c == '\r') escape = "\\r";
        else if (c < 0x20) { snprintf(code, sizeof code, "\\u%04x", c); escape = code; }
        if (escape == NULL) continue;
        sb_put(buffer, text + run, i - run);
        sb_puts(buffer, escape);
        run = i + 1;
    }
    sb_put(buffer, text + run, length - run);
    sb_put(buffer, "\"", 1);
}

void sb_json_cstring(sb *buffer, const char *text) {
    if (text == NULL) sb_puts(buffer, "null");
    else sb_json_string(buffer, text, strlen(text));
}

void sb_base64(sb *buffer, const unsigned char *data, size_t length) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char out[4];
    for (size_t i = 0; i < length; i += 3) {
        uint32_t v = (uint32_t) data[i] << 16;
        if (i + 1 < length) v |= (uint32_t) data[i + 1] << 8;
        if (i + 2 < length) v |= data[i + 2];
        out[0] = table[v >> 18 & 63];
        out[1] = table[v >> 12 & 63];
        out[2] = i + 1 < length ? table[v >> 6 & 63] : '=';
        out[3] = i + 2 < length ? table[v & 63] : '=';
        sb_put(buffer, out, 4);
    }
}

/* ---- JSON ---- */

struct json_arena {
    void **blocks;
    size_t count, capacity;
};

json_arena *json_arena_new(void) {
    return calloc(1, sizeof(json_arena));
}

static void *arena_alloc(json_arena *arena, size_t size) {
    if (arena->count == arena->capacity) {
        size_t capacity = arena->capacity ? arena->capacity * 2 : 64;
        void **grown = realloc(arena->blocks, capacity * sizeof(void *));
        if (grown == NULL) return NULL;
        arena->blocks = grown;
        arena->capacity = capacity;
    }
    void *block = calloc(1, size ? size : 1);
    if (block != NULL) arena->blocks[arena->count++] = block;
    return block;
}

void json_arena_free(json_arena *arena) {
    if (arena == NULL) return;
    for (size_t i = 0; i < arena->count; i++) free(arena->blocks[i]);
    free(arena->blocks);
    free(arena);
}

typedef struct {
    json_arena *arena;
    const char *text;
    size_t length, at;
    int depth;
} parser;

static void skip_space(parser *p) {
    while (p->at < p->length && (p->text[p->at] == ' ' || p->text[p->at] == '\t'
            || p->text[p->at] == '\n' || p->text[p->at] == '\r')) p->at++;
}

static jv *new_value(json_arena *arena, jv_type type) {
    jv *value = arena_alloc(arena, sizeof(jv));
    if (value != NULL) value->type = type;
    return value;
}

static int add_item(json_arena *arena, jv *container, char *key, size_t key_length, jv *item) {
    if (container->count == container->capacity) {
        size_t capacity = container->capacity ? container->capacity * 2 : 8;
        jv **items = arena_alloc(arena, capacity * sizeof(jv *));
        if (items == NULL) return 0;
        if (container->count) memcpy(items, container->items, container->count * sizeof(jv *));
        container->items = items;
        if (container->type == JV_OBJECT) {
            char **keys = arena_alloc(arena, capacity * sizeof(char *));
            size_t *lengths = arena_alloc(arena, capacity * sizeof(size_t));
            if (keys == NULL || lengths == NULL) return 0;
            if (container->count) {
                memcpy(keys, container->keys, container->count * sizeof(char *));
                memcpy(lengths, container->key_lengths, container->count * sizeof(size_t));
            }
            container->keys = keys;
            container->key_lengths = lengths;
        }
        container->capacity = capacity;
    }
    if (container->type == JV_OBJECT) {
        container->keys[container->count] = key;
        container->key_lengths[container->count] = key_length;
    }
    container->items[container->count++] = item;
    return 1;
}

static int hex_digit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

static int read_u16(parser *p, unsigned *out) {
    if (p->at + 4 > p->length) return 0;
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        int d = hex_digit(p->text[p->at + i]);
        if (d < 0) return 0;
        v = v << 4 | (unsigned) d;
    }
    p->at += 4;
    *out = v;
    return 1;
}

static size_t put_utf8(char *out, unsigned cp) {
    if (cp < 0x80) { out[0] = (char) cp; return 1; }
    if (cp < 0x800) { out[0] = (char) (0xC0 | cp >> 6); out[1] = (char) (0x80 | (cp & 63)); return 2; }
    if (cp < 0x10000) {
        out[0] = (char) (0xE0 | cp >> 12); out[1] = (char) (0x80 | (cp >> 6 & 63)); out[2] = (char) (0x80 | (cp & 63));
        return 3;
    }
    out[0] = (char) (0xF0 | cp >> 18); out[1] = (char) (0x80 | (cp >> 12 & 63));
    out[2] = (char) (0x80 | (cp >> 6 & 63)); out[3] = (char) (0x80 | (cp & 63));
    return 4;
}

/* Length of one well-formed UTF-8 sequence at s (at most available bytes), or 0. */
static size_t utf8_sequence(const unsigned char *s, size_t available) {
    if (s[0] < 0x80) return 1;
    size_t n;
    unsigned cp;
    if ((s[0] & 0xE0) == 0xC0) { n = 2; cp = s[0] & 0x1F; }
    else if ((s[0] & 0xF0) == 0xE0) { n = 3; cp = s[0] & 0x0F; }
    else if ((s[0] & 0xF8) == 0xF0) { n = 4; cp = s[0] & 0x07; }
    else return 0;
    if (n > available) return 0;
    for (size_t i = 1; i < n; i++) {
        if ((s[i] & 0xC0) != 0x80) return 0;
        cp = cp << 6 | (s[i] & 0x3F);
    }
    if ((n == 2 && cp < 0x80) || (n == 3 && cp < 0x800) || (n == 4 && (cp < 0x10000 || cp > 0x10FFFF))
            || (cp >= 0xD800 && cp <= 0xDFFF)) return 0;
    return n;
}

static int parse_string(parser *p, char **out, size_t *out_length) {
    if (p->at >= p->length || p->text[p->at] != '"') return 0;
    p->at++;
    size_t start = p->at, bound = 0;
    /* The decoded form is never longer than the source. */
    while (start + bound < p->length && p->text[start + bound] != '"') bound += p->text[start + bound] == '\\' ? 2 : 1;
    char *result = arena_alloc(p->arena, bound + 1);
    if (result == NULL) return 0;
    size_t n = 0;
    while (1) {
        if (p->at >= p->length) return 0;
        unsigned char c = (unsigned char) p->text[p->at];
        if (c == '"') { p->at++; break; }
        if (c < 0x20) return 0;
        if (c == '\\') {
            if (p->at + 1 >= p->length) return 0;
            char e = p->text[p->at + 1];
            p->at += 2;
            switch (e) {
                case '"': result[n++] = '"'; break;
                case '\\': result[n++] = '\\'; break;
                case '/': result[n++] = '/'; break;
                case 'b': result[n++] = '\b'; break;
                case 'f': result[n++] = '\f'; break;
                case 'n': result[n++] = '\n'; break;
                case 'r': result[n++] = '\r'; break;
                case 't': result[n++] = '\t'; break;
                case 'u': {
                    unsigned cp, low;
                    if (!read_u16(p, &cp)) return 0;
                    if (cp >= 0xDC00 && cp <= 0xDFFF) return 0;
                    if (cp >= 0xD800 && cp <= 0xDBFF) {
                        if (p->at + 2 > p->length || p->text[p->at] != '\\' || p->text[p->at + 1] != 'u') return 0;
                        p->at += 2;
                        if (!read_u16(p, &low) || low < 0xDC00 || low > 0xDFFF) return 0;
                        cp = 0x10000 + ((cp - 0xD800) << 10) + (low - 0xDC00);
                    }
                    n += put_utf8(result + n, cp);
                    break;
                }
                default: return 0;
            }
            continue;
        }
        size_t run = utf8_sequence((const unsigned char *) p->text + p->at, p->length - p->at);
        if (run == 0) return 0;
        memcpy(result + n, p->text + p->at, run);
        n += run;
        p->at += run;
    }
    result[n] = 0;
    *out = result;
    *out_length = n;
    return 1;
}

static jv *parse_value(parser *p);

static jv *parse_number(parser *p) {
    size_t start = p->at;
    int negative = 0;
    if (p->text[p->at] == '-') { negative = 1; p->at++; }
    if (p->at >= p->length || p->text[p->at] < '0' || p->text[p->at] > '9') return NULL;
    if (p->text[p->at] == '0' && p->at + 1 < p->length && p->text[p->at + 1] >= '0' && p->text[p->at + 1] <= '9') return NULL;
    unsigned long long magnitude = 0;
    while (p->at < p->length && p->text[p->at] >= '0' && p->text[p->at] <= '9') {
        unsigned digit = (unsigned) (p->text[p->at] - '0');
        if (magnitude > (9223372036854775808ULL - digit) / 10) return NULL;
        magnitude = magnitude * 10 + digit;
        p->at++;
    }
    /* Integers only: a fraction or an exponent is refused. */
    if (p->at < p->length && (p->text[p->at] == '.' || p->text[p->at] == 'e' || p->text[p->at] == 'E')) return NULL;
    if (!negative && magnitude > 9223372036854775807ULL) return NULL;
    jv *value = new_value(p->arena, JV_INT);
    if (value == NULL) return NULL;
    value->integer = negative ? (long long) (0 - magnitude) : (long long) magnitude;
    (void) start;
    return value;
}

static int literal(parser *p, const char *word) {
    size_t n = strlen(word);
    if (p->at + n > p->length || memcmp(p->text + p->at, word, n) != 0) return 0;
    p->at += n;
    return 1;
}

static jv *parse_value(parser *p) {
    skip_space(p);
    if (p->at >= p->length) return NULL;
    size_t start = p->at;
    jv *value = NULL;
    char c = p->text[p->at];
    if (c == '{' || c == '[') {
        if (++p->depth > 64) return NULL;
        int object = c == '{';
        value = new_value(p->arena, object ? JV_OBJECT : JV_ARRAY);
        if (value == NULL) return NULL;
        p->at++;
        skip_space(p);
        char close = object ? '}' : ']';
        if (p->at < p->length && p->text[p->at] == close) {
            p->at++;
        } else {
            while (1) {
                char *key = NULL;
                size_t key_length = 0;
                if (object) {
                    skip_space(p);
                    if (!parse_string(p, &key, &key_length)) return NULL;
                    for (size_t i = 0; i < value->count; i++)
                        if (value->key_lengths[i] == key_length && memcmp(value->keys[i], key, key_length) == 0) return NULL;
                    skip_space(p);
                    if (p->at >= p->length || p->text[p->at] != ':') return NULL;
                    p->at++;
                }
                jv *item = parse_value(p);
                if (item == NULL || !add_item(p->arena, value, key, key_length, item)) return NULL;
                skip_space(p);
                if (p->at >= p->length) return NULL;
                if (p->text[p->at] == ',') { p->at++; continue; }
                if (p->text[p->at] == close) { p->at++; break; }
                return NULL;
            }
        }
        p->depth--;
    } else if (c == '"') {
        value = new_value(p->arena, JV_STRING);
        if (value == NULL || !parse_string(p, &value->string, &value->string_length)) return NULL;
    } else if (c == 't' || c == 'f') {
        value = new_value(p->arena, JV_BOOL);
        if (value == NULL) return NULL;
        value->boolean = c == 't';
        if (!literal(p, c == 't' ? "true" : "false")) return NULL;
    } else if (c == 'n') {
        value = new_value(p->arena, JV_NULL);
        if (value == NULL || !literal(p, "null")) return NULL;
    } else {
        value = parse_number(p);
        if (value == NULL) return NULL;
    }
    value->span = p->text + start;
    value->span_length = p->at - start;
    return value;
}

jv *json_parse(json_arena *arena, const char *text, size_t length) {
    if (arena == NULL || text == NULL) return NULL;
    parser p = { arena, text, length, 0, 0 };
    jv *value = parse_value(&p);
    if (value == NULL) return NULL;
    skip_space(&p);
    return p.at == length ? value : NULL;
}

jv *json_object(json_arena *arena) {
    return new_value(arena, JV_OBJECT);
}

jv *json_string(json_arena *arena, const char *text) {
    if (text == NULL) return json_null(arena);
    jv *value = new_value(arena, JV_STRING);
    if (value == NULL) return NULL;
    size_t n = strlen(text);
    value->string = arena_alloc(arena, n + 1);
    if (value->string == NULL) return NULL;
    memcpy(value->string, text, n + 1);
    value->string_length = n;
    return value;
}

jv *json_integer(json_arena *arena, long long number) {
    jv *value = new_value(arena, JV_INT);
    if (value != NULL) value->integer = number;
    return value;
}

jv *json_null(json_arena *arena) {
    return new_value(arena, JV_NULL);
}

void json_put(json_arena *arena, jv *object, const char *key, jv *value) {
    if (object == NULL || object->type != JV_OBJECT || value == NULL) return;
    size_t n = strlen(key);
    for (size_t i = 0; i < object->count; i++) {
        if (object->key_lengths[i] == n && memcmp(object->keys[i], key, n) == 0) {
            object->items[i] = value;
            return;
        }
    }
    char *copy = arena_alloc(arena, n + 1);
    if (copy == NULL) return;
    memcpy(copy, key, n + 1);
    add_item(arena, object, copy, n, value);
}

jv *json_get(const jv *object, const char *key) {
    if (object == NULL || object->type != JV_OBJECT) return NULL;
    size_t n = strlen(key);
    for (size_t i = 0; i < object->count; i++)
        if (object->key_lengths[i] == n && memcmp(object->keys[i], key, n) == 0) return object->items[i];
    return NULL;
}

const char *json_get_string(const jv *object, const char *key) {
    jv *value = json_get(object, key);
    return value != NULL && value->type == JV_STRING ? value->string : NULL;
}

jv *json_get_object(const jv *object, const char *key) {
    jv *value = json_get(object, key);
    return value != NULL && value->type == JV_OBJECT ? value : NULL;
}

static int key_order(const jv *object, size_t a, size_t b) {
    size_t la = object->key_lengths[a], lb = object->key_lengths[b];
    int c = memcmp(object->keys[a], object->keys[b], la < lb ? la : lb);
    return c != 0 ? c : (la > lb) - (la < lb);
}

void json_encode(sb *buffer, const jv *value) {
    switch (value->type) {
        case JV_NULL: sb_puts(buffer, "null"); break;
        case JV_BOOL: sb_puts(buffer, value->boolean ? "true" : "false"); break;
        case JV_INT: sb_printf(buffer, "%lld", value->integer); break;
        case JV_STRING: sb_json_string(buffer, value->string, value->string_length); break;
        case JV_ARRAY:
            sb_put(buffer, "[", 1);
            for (size_t i = 0; i < value->count; i++) {
                if (i) sb_put(buffer, ",", 1);
                json_encode(buffer, value->items[i]);
            }
            sb_put(buffer, "]", 1);
            break;
        case JV_OBJECT: {
            /* Members in key order: byte order of UTF-8 keys, which is code point order. */
            size_t *order = malloc((value->count ? value->count : 1) * sizeof(size_t));
            if (order == NULL) { buffer->failed = 1; return; }
            for (size_t i = 0; i < value->count; i++) order[i] = i;
            for (size_t i = 1; i < value->count; i++) {
                size_t current = order[i], j = i;
                while (j > 0 && key_order(value, order[j - 1], current) > 0) { order[j] = order[j - 1]; j--; }
                order[j] = current;
            }
            sb_put(buffer, "{", 1);
            for (size_t i = 0; i < value->count; i++) {
                if (i) sb_put(buffer, ",", 1);
                sb_json_string(buffer, value->keys[order[i]], value->key_lengths[order[i]]);
                sb_put(buffer, ":", 1);
                json_encode(buffer, value->items[order[i]]);
            }
            sb_put(buffer, "}", 1);
            free(order);
            break;
        }
    }
}

/* ---- JNI ---- */

unsigned char *jni_bytes(JNIEnv *env, jbyteArray array, size_t *length) {
    *length = 0;
    if (array == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, array);
    unsigned char *copy = malloc(n > 0 ? (size_t) n : 1);
    if (copy == NULL) return NULL;
    if (n > 0) (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) copy);
    *length = (size_t) n;
    return copy;
}

char *jni_string(JNIEnv *env, jstring value) {
    if (value == NULL) return NULL;
    jsize n = (*env)->GetStringLength(env, value);
    jchar *units = malloc((n > 0 ? (size_t) n : 1) * sizeof(jchar));
    char *text = malloc((size_t) n * 3 + 1);
    if (units == NULL || text == NULL) { free(units); free(text); return NULL; }
    if (n > 0) (*env)->GetStringRegion(env, value, 0, n, units);
    size_t out = 0;
    for (jsize i = 0; i < n; i++) {
        unsigned cp = units[i];
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && units[i + 1] >= 0xDC00 && units[i + 1] <= 0xDFFF) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (units[i + 1] - 0xDC00u);
            i++;
        } else if (cp >= 0xD800 && cp <= 0xDFFF) {
            cp = 0xFFFD;
        }
        out += put_utf8(text + out, cp);
    }
    text[out] = 0;
    free(units);
    return text;
}

jbyteArray jni_new_bytes(JNIEnv *env, const void *data, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    if (array != NULL && length > 0) (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    return array;
}

jbyteArray jni_new_buffer(JNIEnv *env, sb *buffer) {
    jbyteArray result = buffer->failed ? NULL : jni_new_bytes(env, buffer->data ? buffer->data : "", buffer->length);
    sb_free(buffer);
    return result;
}
