/*
 * Stand-in for the KoloAndroidCore native library: its trade codecs (KoloTradeWireNative,
 * KoloTradeDeliveryNative, KoloTradeCoordinatorNative) and its Nuzlocke rules pump
 * (KoloNuzlockeNative). The real codecs are not part of this project and are not rebuilt.
 *
 * The stand-in signs and checks nothing. It passes the caller's JSON through, with SHA-256
 * digests over the exact bytes it was given:
 *  - wire "prepare": the request body is the descriptor itself; a descriptor of kind "mutation"
 *    carries its action and operation, any other kind is a query named by its kind.
 *    "validate": the reply's own state, operation and kind are reported.
 *  - delivery: the debt is the one the reply carries (its "debt", or its work's "debt"), else
 *    the descriptor's intent.context.debt, echoed with its baseline.
 *  - coordinator: mutations and aborts become descriptors of kind "mutation" whose
 *    intent.context carries the debt, request or quote taken from the proof's reply; an abort
 *    has the action "abort" and names the original descriptor under "original".
 *    "party" decodes the stand-in's party records (layout in kolo_trade.c), "preview" the
 *    "species:level" rows that presence shows.
 *  - Nuzlocke: a command's body (without its id) is handed out as the one request to send, and
 *    the service's reply object becomes the command's result (a failure code, its error).
 * Requests they cannot serve are answered with {"error":"unsupported"} (or "invalidRequest"),
 * the shape the Java callers decode; the Nuzlocke pump answers with its "error" status.
 */
#include "kolo_support.h"

#include "gg_almerel_android_KoloNuzlockeNative.h"
#include "gg_almerel_android_KoloTradeCoordinatorNative.h"
#include "gg_almerel_android_KoloTradeDeliveryNative.h"
#include "gg_almerel_android_KoloTradeWireNative.h"

#include <stdlib.h>
#include <string.h>

static jbyteArray error_reply(JNIEnv *env, const char *code) {
    sb out = { 0 };
    sb_puts(&out, "{\"error\":");
    sb_json_cstring(&out, code);
    sb_puts(&out, "}");
    return jni_new_buffer(env, &out);
}

static void digest_of(const jv *value, char out[65]) {
    sha256_hex(value->span, value->span_length, out);
}

static void put_span(sb *out, const jv *value) {
    sb_put(out, value->span, value->span_length);
}

/* ---- KoloTradeWireNative ---- */

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloTradeWireNative_process(JNIEnv *env, jclass type,
        jbyteArray request) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, request, &length);
    json_arena *arena = json_arena_new();
    jv *root = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    const char *method = json_get_string(root, "method");
    const char *account = json_get_string(root, "account"), *player = json_get_string(root, "player");
    jv *descriptor = json_get_object(root, "descriptor");
    jbyteArray result = NULL;
    sb out = { 0 };
    if (method == NULL || account == NULL || player == NULL || descriptor == NULL) {
        result = error_reply(env, "invalidRequest");
    } else if (strcmp(method, "prepare") == 0) {
        const char *kind = json_get_string(descriptor, "kind");
        const char *operation = json_get_string(descriptor, "operation");
        int mutation = kind != NULL && strcmp(kind, "mutation") == 0;
        const char *action = mutation ? json_get_string(descriptor, "action") : kind;
        jv *scope = json_get_object(descriptor, "scope");
        if (action == NULL || (mutation && !is_hex(operation, 32))) {
            result = error_reply(env, "unsupported");
        } else {
            char digest[65];
            digest_of(descriptor, digest);
            sb_puts(&out, "{\"account\":");
            sb_json_cstring(&out, account);
            sb_puts(&out, ",\"action\":");
            sb_json_cstring(&out, action);
            sb_puts(&out, ",\"body\":");
            put_span(&out, descriptor);
            sb_puts(&out, ",\"descriptor\":");
            put_span(&out, descriptor);
            sb_printf(&out, ",\"descriptor_digest\":\"%s\",\"mutation\":%d,\"operation\":", digest, mutation);
            sb_json_cstring(&out, is_hex(operation, 32) ? operation : NULL);
            sb_puts(&out, ",\"player\":");
            sb_json_cstring(&out, player);
            /* Only a mutation that names a save scope runs under the save session. */
            sb_printf(&out, ",\"request_digest\":\"%s\",\"requires_session\":%d,\"scope\":", digest,
                    mutation && scope != NULL);
            if (scope != NULL) put_span(&out, scope); else sb_puts(&out, "null");
            sb_puts(&out, "}");
            result = jni_new_buffer(env, &out);
        }
    } else if (strcmp(method, "validate") == 0) {
        jv *response = json_get_object(root, "response");
        const char *state = json_get_string(response, "state");
        if (response == NULL || state == NULL) {
            result = error_reply(env, "unsupported");
        } else {
            const char *operation = json_get_string(response, "operation"), *kind = json_get_string(response, "kind");
            char digest[65];
            digest_of(descriptor, digest);
            sb_puts(&out, "{\"account\":");
            sb_json_cstring(&out, account);
            sb_printf(&out, ",\"descriptor_digest\":\"%s\",\"kind\":", digest);
            sb_json_cstring(&out, kind);
            sb_puts(&out, ",\"operation\":");
            sb_json_cstring(&out, operation);
            sb_puts(&out, ",\"player\":");
            sb_json_cstring(&out, player);
            /* The body sent was the descriptor, so the request digest is the descriptor digest. */
            sb_printf(&out, ",\"request_digest\":\"%s\",\"response\":", digest);
            put_span(&out, response);
            sb_puts(&out, ",\"state\":");
            sb_json_cstring(&out, state);
            sb_printf(&out, ",\"terminal\":%d}", operation != NULL && kind != NULL);
            result = jni_new_buffer(env, &out);
        }
    } else {
        result = error_reply(env, "unsupported");
    }
    sb_free(&out);
    json_arena_free(arena);
    free(bytes);
    return result;
}

/* ---- KoloTradeDeliveryNative ---- */

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloTradeDeliveryNative_process(JNIEnv *env, jclass type,
        jbyteArray request) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, request, &length);
    json_arena *arena = json_arena_new();
    jv *root = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    const char *account = json_get_string(root, "account"), *player = json_get_string(root, "player");
    jv *descriptor = json_get_object(root, "descriptor"), *packet = json_get_object(root, "packet");
    jv *response = json_get_object(root, "response");
    jv *debt = json_get_object(response, "debt");
    if (debt == NULL) debt = json_get_object(json_get_object(response, "work"), "debt");
    if (debt == NULL) debt = json_get_object(json_get_object(json_get_object(descriptor, "intent"), "context"), "debt");
    jv *baseline = json_get_object(debt, "baseline");
    const char *trade = json_get_string(debt, "trade"), *rom = json_get_string(baseline, "rom");
    jbyteArray result;
    if (account == NULL || player == NULL || descriptor == NULL || packet == NULL || response == NULL) {
        result = error_reply(env, "invalidRequest");
    } else if (baseline == NULL || trade == NULL || rom == NULL) {
        result = error_reply(env, "unsupported");
    } else {
        char descriptor_digest[65], response_digest[65];
        sb out = { 0 };
        digest_of(descriptor, descriptor_digest);
        digest_of(response, response_digest);
        sb_puts(&out, "{\"account\":");
        sb_json_cstring(&out, account);
        sb_puts(&out, ",\"baseline\":");
        json_encode(&out, baseline);
        sb_puts(&out, ",\"debt\":");
        json_encode(&out, debt);
        sb_printf(&out, ",\"descriptor_digest\":\"%s\",\"packet\":", descriptor_digest);
        put_span(&out, packet);
        sb_puts(&out, ",\"player\":");
        sb_json_cstring(&out, player);
        sb_printf(&out, ",\"response_digest\":\"%s\",\"rom\":", response_digest);
        sb_json_cstring(&out, rom);
        sb_puts(&out, ",\"trade\":");
        sb_json_cstring(&out, trade);
        sb_puts(&out, "}");
        result = jni_new_buffer(env, &out);
    }
    json_arena_free(arena);
    free(bytes);
    return result;
}

/* ---- KoloTradeCoordinatorNative ---- */

/* The five scope fields of a save receipt. */
static jv *receipt_scope(json_arena *arena, const jv *receipt) {
    static const char *const names[] = { "account", "player", "rom", "campaign", "lineage" };
    if (receipt == NULL) return NULL;
    jv *scope = json_object(arena);
    for (size_t i = 0; i < 5; i++) {
        const char *value = json_get_string(receipt, names[i]);
        if (value == NULL) return NULL;
        json_put(arena, scope, names[i], json_string(arena, value));
    }
    return scope;
}

static jv *mutation_descriptor(json_arena *arena, const jv *command, const char *kind, const char *operation) {
    jv *proof = json_get_object(command, "proof");
    jv *reply = json_get_object(proof, "response"), *prior = json_get_object(proof, "descriptor");
    if (reply == NULL || prior == NULL) return NULL;
    jv *work = json_get_object(reply, "work");
    jv *context = json_object(arena);
    jv *debt = json_get_object(reply, "debt");
    jv *request = json_get_object(reply, "request");
    if (debt == NULL) debt = json_get_object(work, "debt");
    if (request == NULL) request = json_get_object(work, "request");
    if (debt != NULL) json_put(arena, context, "debt", debt);
    else if (request != NULL) json_put(arena, context, "request", request);
    else json_put(arena, context, "quote", reply);
    jv *intent = json_object(arena);
    json_put(arena, intent, "context", context);
    jv *descriptor = json_object(arena);
    /* Extra fields of the command (image, receipt, evolution choices) travel as they are. */
    for (size_t i = 0; i < command->count; i++) {
        const char *key = command->keys[i];
        if (strcmp(key, "kind") != 0 && strcmp(key, "operation") != 0 && strcmp(key, "proof") != 0)
            json_put(arena, descriptor, key, command->items[i]);
    }
    jv *scope = receipt_scope(arena, json_get_object(debt, "baseline"));
    if (scope == NULL) scope = receipt_scope(arena, json_get_object(prior, "baseline"));
    if (scope == NULL) scope = json_get_object(prior, "scope");
    json_put(arena, descriptor, "kind", json_string(arena, "mutation"));
    json_put(arena, descriptor, "action", json_string(arena, kind));
    json_put(arena, descriptor, "operation", json_string(arena, operation));
    json_put(arena, descriptor, "intent", intent);
    json_put(arena, descriptor, "scope", scope != NULL ? scope : json_null(arena));
    return descriptor;
}

static jv *abort_descriptor(json_arena *arena, const jv *command, const char *operation) {
    jv *original = json_get_object(command, "original");
    const char *target = json_get_string(original, "operation");
    if (original == NULL || !is_hex(target, 32)) return NULL;
    jv *descriptor = json_object(arena);
    jv *intent = json_get_object(original, "intent"), *scope = json_get_object(original, "scope");
    json_put(arena, descriptor, "kind", json_string(arena, "mutation"));
    json_put(arena, descriptor, "action", json_string(arena, "abort"));
    json_put(arena, descriptor, "operation", json_string(arena, operation));
    json_put(arena, descriptor, "original", original);
    json_put(arena, descriptor, "intent", intent != NULL ? intent : json_null(arena));
    json_put(arena, descriptor, "scope", scope != NULL ? scope : json_null(arena));
    return descriptor;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloTradeCoordinatorNative_process(JNIEnv *env, jclass type,
        jbyteArray request) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, request, &length);
    json_arena *arena = json_arena_new();
    jv *root = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    jv *command = json_get_object(root, "command");
    const char *kind = json_get_string(command, "kind"), *operation = json_get_string(command, "operation");
    jbyteArray result;
    if (command == NULL || kind == NULL) {
        result = error_reply(env, "invalidRequest");
    } else if (strcmp(kind, "party") == 0 || strcmp(kind, "preview") == 0) {
        unsigned char party[PARTY_SLOTS * SLOT_SIZE];
        jv *count = json_get(command, "count"), *names = json_get_object(command, "names");
        sb out = { 0 };
        if (strcmp(kind, "preview") == 0) {
            if (!party_preview(&out, json_get(command, "party"), names)) out.failed = 1;
        } else if (count == NULL || count->type != JV_INT || count->integer < 0 || count->integer > PARTY_SLOTS
                || !base64_decode_exact(json_get_string(command, "bytes"), party, sizeof party)) {
            out.failed = 1;
        } else {
            sb_puts(&out, "{\"party\":[");
            for (int i = 0; i < count->integer; i++) {
                if (!party_filled(party + i * SLOT_SIZE)) out.failed = 1;
                if (i > 0) sb_puts(&out, ",");
                party_row(&out, party + i * SLOT_SIZE, i, names);
            }
            sb_puts(&out, "]}");
        }
        result = out.failed ? (sb_free(&out), error_reply(env, "invalidRequest")) : jni_new_buffer(env, &out);
    } else if (!is_hex(operation, 32)) {
        result = error_reply(env, "unsupported");
    } else {
        jv *descriptor = strcmp(kind, "abort") == 0 ? abort_descriptor(arena, command, operation)
                : mutation_descriptor(arena, command, kind, operation);
        if (descriptor == NULL) {
            result = error_reply(env, "unsupported");
        } else {
            sb out = { 0 };
            json_encode(&out, descriptor);
            result = jni_new_buffer(env, &out);
        }
    }
    json_arena_free(arena);
    free(bytes);
    return result;
}

/* ---- KoloNuzlockeNative: one command at a time per pump ---- */

typedef struct pump {
    struct pump *next;
    jlong handle;
    int active;              /* 0 idle, 1 request to hand out, 2 awaiting reply, 3 finished */
    char *profile;
    jlong generation;
    char command[33];
    char request[33];
    unsigned char *body;
    size_t body_length;
    char *result;            /* canonical reply object, when finished with a result */
    char *error;             /* failure code, when finished with an error */
} pump;

static pump *pumps;

static pump *pump_find(jlong handle) {
    for (pump *p = pumps; p != NULL; p = p->next) if (p->handle == handle) return p;
    return NULL;
}

static void pump_clear(pump *p) {
    free(p->profile); free(p->body); free(p->result); free(p->error);
    p->profile = NULL; p->body = NULL; p->result = NULL; p->error = NULL;
    p->body_length = 0;
    p->active = 0;
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloNuzlockeNative_create(JNIEnv *env, jclass type, jstring request,
        jstring url, jlong maximum) {
    (void) env; (void) type; (void) request; (void) url; (void) maximum;
    pump *p = calloc(1, sizeof *p);
    if (p == NULL) return 0;
    KOLO_LOCK();
    p->handle = kolo_next_handle();
    p->next = pumps;
    pumps = p;
    jlong handle = p->handle;
    KOLO_UNLOCK();
    return handle;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloNuzlockeNative_destroy(JNIEnv *env, jclass type, jlong handle,
        jstring profile, jlong generation) {
    (void) env; (void) type; (void) profile; (void) generation;
    pump *found = NULL;
    KOLO_LOCK();
    for (pump **at = &pumps; *at != NULL; at = &(*at)->next) {
        if ((*at)->handle == handle) { found = *at; *at = found->next; break; }
    }
    KOLO_UNLOCK();
    if (found != NULL) { pump_clear(found); free(found); }
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloNuzlockeNative_begin(JNIEnv *env, jclass type, jlong handle,
        jstring profile, jlong generation, jbyteArray command) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, command, &length);
    char *owner = jni_string(env, profile);
    json_arena *arena = json_arena_new();
    jv *root = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    const char *id = json_get_string(root, "id");
    int ok = 0;
    sb body = { 0 };
    if (root != NULL && root->type == JV_OBJECT && is_hex(id, 32) && owner != NULL) {
        /* The request body is the command without the runner's id. */
        jv *copy = json_object(arena);
        for (size_t i = 0; i < root->count; i++)
            if (strcmp(root->keys[i], "id") != 0) json_put(arena, copy, root->keys[i], root->items[i]);
        json_encode(&body, copy);
        ok = !body.failed;
    }
    KOLO_LOCK();
    pump *p = pump_find(handle);
    if (p == NULL || p->active != 0) ok = 0;
    if (ok) {
        p->profile = owner; owner = NULL;
        p->generation = generation;
        memcpy(p->command, id, 33);
        random_hex(p->request, 32);
        p->body = (unsigned char *) body.data; body.data = NULL;
        p->body_length = body.length;
        p->active = 1;
    }
    KOLO_UNLOCK();
    sb_free(&body);
    json_arena_free(arena);
    free(bytes); free(owner);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloNuzlockeNative_poll(JNIEnv *env, jclass type, jlong handle,
        jstring profile, jlong generation) {
    (void) type;
    char *owner = jni_string(env, profile);
    sb out = { 0 };
    int produced = 0;
    KOLO_LOCK();
    pump *p = pump_find(handle);
    if (p != NULL && p->active != 0 && owner != NULL && strcmp(owner, p->profile) == 0 && generation == p->generation) {
        sb_puts(&out, p->active == 1 ? "{\"body\":\"" : "{");
        if (p->active == 1) { sb_base64(&out, p->body, p->body_length); sb_puts(&out, "\","); }
        sb_printf(&out, "\"command\":\"%s\"", p->command);
        if (p->active == 3 && p->error != NULL) { sb_puts(&out, ",\"error\":"); sb_json_cstring(&out, p->error); }
        sb_printf(&out, ",\"generation\":%lld,\"profile\":", (long long) p->generation);
        sb_json_cstring(&out, p->profile);
        if (p->active == 1) sb_printf(&out, ",\"request\":\"%s\",\"status\":\"request\"}", p->request);
        else if (p->active == 2) sb_puts(&out, ",\"status\":\"pending\"}");
        else if (p->error != NULL) sb_puts(&out, ",\"status\":\"error\"}");
        else { sb_puts(&out, ",\"result\":"); sb_puts(&out, p->result); sb_puts(&out, ",\"status\":\"result\"}"); }
        if (p->active == 1) p->active = 2;
        else if (p->active == 3) pump_clear(p);
        produced = 1;
    }
    KOLO_UNLOCK();
    free(owner);
    if (!produced) { sb_free(&out); return NULL; }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloNuzlockeNative_respond(JNIEnv *env, jclass type, jlong handle,
        jstring profile, jlong generation, jstring command, jstring request, jbyteArray reply, jstring failure) {
    (void) type;
    char *owner = jni_string(env, profile), *id = jni_string(env, command), *request_id = jni_string(env, request);
    char *code = jni_string(env, failure);
    size_t length;
    unsigned char *bytes = jni_bytes(env, reply, &length);
    char *result = NULL, *error = NULL;
    if (code != NULL) {
        error = code; code = NULL;
    } else if (bytes != NULL) {
        json_arena *arena = json_arena_new();
        jv *value = json_parse(arena, (const char *) bytes, length);
        if (value != NULL && value->type == JV_OBJECT) {
            sb out = { 0 };
            json_encode(&out, value);
            if (!out.failed) { result = out.data; out.data = NULL; }
            sb_free(&out);
        }
        json_arena_free(arena);
        if (result == NULL) error = strdup("invalidResponse");
    }
    int ok = 0;
    KOLO_LOCK();
    pump *p = pump_find(handle);
    if (p != NULL && p->active == 2 && owner != NULL && strcmp(owner, p->profile) == 0 && generation == p->generation
            && id != NULL && strcmp(id, p->command) == 0 && request_id != NULL && strcmp(request_id, p->request) == 0
            && (result != NULL || error != NULL)) {
        p->result = result; p->error = error;
        result = error = NULL;
        p->active = 3;
        ok = 1;
    }
    KOLO_UNLOCK();
    free(owner); free(id); free(request_id); free(code); free(bytes); free(result); free(error);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloNuzlockeNative_cancel(JNIEnv *env, jclass type, jlong handle,
        jstring profile, jlong generation, jstring command) {
    (void) type; (void) profile; (void) generation;
    char *id = jni_string(env, command);
    KOLO_LOCK();
    pump *p = pump_find(handle);
    if (p != NULL && p->active != 0 && id != NULL && strcmp(id, p->command) == 0) pump_clear(p);
    KOLO_UNLOCK();
    free(id);
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}
