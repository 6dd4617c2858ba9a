/*
 * Stand-in for the KoloAndroidCore native library: the game engine behind KoloNative (development
 * host), KoloProfileNative (the profile game owner), KoloFerryNative (ferry destination runs),
 * KoloBattleNative (battle lockstep) and KoloResourceNative (follower pack decoder). The real
 * engine is not part of this project and is not rebuilt.
 *
 * This stand-in emulates no game. It keeps plain state for each handle and answers from it:
 *  - Handles are positive and never reused; profile and ferry calls must also pass the
 *    generation given at create, or they get the failure value.
 *  - Each instance keeps the ROM bytes and the save bytes it was given, a frame counter driven by
 *    the caller's clock (one frame per 280896 / 2^24 s, at most 4 per step) and save counters.
 *  - Frames are a plain 240x160 opaque picture (a flat colour and a bar that moves with the
 *    frame counter). Audio is silence: 32768 Hz stereo, 548.625 sample frames per frame.
 *  - A "save" stamps a 24-byte record (magic "KOLOSTUB", counter, lineage, frame) into the last
 *    bytes of the 128 KiB image it holds, so each save's SHA-256 digest changes. The image
 *    copied out is always the one it holds.
 *  - Status and metadata replies are the JSON the Java decoders read, built from that state.
 *  - Ferry Transport clerk: the stand-in has no map, so holding R while pressing A (keys & 0x101)
 *    stands for pressing A next to the clerk. While the host has the clerk enabled
 *    (configureFerryInteraction) and the game is ready, it issues a ticket built from what that
 *    call was given (account, profile, credential and region revisions) and the save's lineage:
 *    the source is the client's region whose rom is this game's, its dock, and the two other
 *    regions of its family as destinations. The ticket holds until released.
 *  - Nuzlocke events (a Nuzlocke owner, ready and admitted, keys held at a step): L+B (keys & 0x202)
 *    raises an encounter (kind 2), R+B (0x102) a faint (kind 3) and L+R+B (0x302) the run's end
 *    (kind 4), one event per press, pending until acknowledged. A checkpoint is the accepted save
 *    ({baselineSHA256, saveCounter, image}); a recovered one stamps the next counter into the held
 *    image; quarantine finds no party to change.
 *  - Game events the stand-in cannot produce (encounters met) are reported as none. Calls that
 *    need a real game (Nuzlocke held-save projections) get the caller's own failure value.
 *  - World: once the game runs (state READY) the player stands on map group 0, map 0 at x 10,
 *    y 10, facing down; with the local follower on, its follower is species 25. configureWorld's
 *    roster is kept, and the players on that map are drawn as red 16x16 markers a tile (16 px)
 *    apart around the player's white marker at the core's centre. The extended view's sides
 *    grow the picture around the 240x160 core.
 *  - Read-aloud: while reading aloud is on and nothing is spoken, a line "Reader line <n>." is
 *    offered every 120 frames of play, again until it is acknowledged.
 *  - A regional policy installs only for a manifest naming the request's nonce, credential
 *    digest, region revision and the save this owner holds, at its current frame.
 *  - Meeting another player: pressing A alone (neither L nor R held: those
 *    chords are the clerk and the follower) while the host allows interaction opens one packet for
 *    the peer of the world roster on the tile the player faces (x 10, y 11; see World). Trades read and write the party through the stand-in's
 *    own party layout (kolo_trade.c); the trade owner's conventions are at its section below.
 *  - Development host save: the game's in-game SAVE menu is not emulated. Pressing START and
 *    SELECT together (keys & 0xC) is this stand-in's convention for "save now": after 30 frames
 *    the held 131098-byte record is stamped and reported as a completed save. A session opened
 *    with a stamped record counts its saves on from that record's counter.
 *  - Development host picture: the keys of the last step tint its colour (colour XOR keys).
 *  - Profile game (KoloProfileNative.step), while READY and admitted, with the keys held at a
 *    frame: START+SELECT (keys & 0xC) is the in-game SAVE, as the development host's: it runs the
 *    30-frame save into the mailbox the host synchronizes. L+R+SELECT (keys & 0x304) with no save
 *    being written stops the game (state 5, FAILED) so that the host's terminal recovery restores
 *    the last accepted save; step then returns -1.
 *  - Follower talk: the stand-in has no map, so holding L while pressing A (keys & 0x201) stands
 *    for "A facing the follower" while the follower is shown (the last configureWorld had world
 *    and follower on). The talk names the first party member of the held save (the party
 *    layout of kolo_trade.c), or "Partner" without one, and is held until releaseFollowerTalk.
 *  - What the gifts picker offers is read by the server stand-in from the held save: the party
 *    (kolo_trade.c) and the bag, 32 four-byte entries at offset 600 (u16 LE item id 1..376, u16
 *    LE quantity 1..999; ids 289..346 are the TMs). The engine here never writes either.
 *  - Battles: a plain lockstep over both sides' keys. A battle lasts BATTLE_END frames; the side
 *    that held A on more of them wins, as many is a draw. Both sides see the same two key
 *    streams, so both reach the same result and the same FNV-1a hash.
 *  - decodeSoulSilver returns a small pack derived from the file's bytes (its SHA-256 and length);
 *    it decodes no artwork and adds no game-file hash anywhere.
 */
#include "kolo_support.h"

#include "gg_almerel_android_KoloBattleNative.h"
#include "gg_almerel_android_KoloFerryNative.h"
#include "gg_almerel_android_KoloNative.h"
#include "gg_almerel_android_KoloProfileNative.h"
#include "gg_almerel_android_KoloResourceNative.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define IMAGE_SIZE 131072
#define DEV_RECORD_SIZE 131098
#define MAX_ROM (32L * 1024 * 1024)
#define FRAME_NS 16742706LL           /* 280896 cycles at 16.777216 MHz */
#define STEP_CAP 4
#define AUDIO_RATE 32768
#define AUDIO_EIGHTHS_PER_FRAME 4389  /* 548.625 sample frames per frame, in eighths */
#define AUDIO_EIGHTHS_CAP (8LL * 32768)
#define ENTRY_FRAMES 60
#define SAVE_FRAMES 30
#define SETTLE_FRAMES 10
#define REFRESH_FRAMES 30
#define FERRY_FRAMES 60
#define FERRY_CHORD 0x101             /* R held while pressing A: the Ferry Transport clerk */
#define NUZLOCKE_ENCOUNTER 0x202      /* L+B: a wild encounter */
#define NUZLOCKE_FAINT 0x102          /* R+B: a party Pokémon faints */
#define NUZLOCKE_END 0x302            /* L+R+B: the run ends */
#define WIDTH 240
#define HEIGHT 160
#define STAMP_SIZE 24
#define STAMP_OFFSET (IMAGE_SIZE - STAMP_SIZE)
#define FOLLOWER_MAGIC "KOLO-STANDIN-FOLLOWERS\n"
#define FOLLOWER_LEGACY_MAGIC "KOLO-STANDIN-FOLLOWERS-LEGACY\n"
#define WORLD_GROUP 0                 /* where the player stands once the game runs */
#define WORLD_MAP 0
#define WORLD_X 10
#define WORLD_Y 10
#define WORLD_TILE 16
#define FOLLOWER_SPECIES 25
#define READER_FRAMES 120             /* a reader line every 2 s of play while read-aloud is on */
#define SAVE_KEYS 0x00C                /* START + SELECT */
#define STOP_KEYS 0x304                /* L + R + SELECT */

enum { ENTERING = 0, READY = 1, SAVING = 2, PENDING_SAVE = 3, SETTLING = 4, FAILED = 5 };

/* ---- shared pieces ---- */

typedef struct {
    int running;
    jlong origin;
    long long accounted;
} frame_clock;

static void clock_resume(frame_clock *clock, jlong now) {
    clock->running = 1;
    clock->origin = now;
    clock->accounted = 0;
}

/* Whole frames due since the last call, at most STEP_CAP; a longer gap is dropped, not replayed. */
static int clock_due(frame_clock *clock, jlong now) {
    if (!clock->running) return 0;
    long long elapsed = (long long) ((unsigned long long) now - (unsigned long long) clock->origin);
    if (elapsed < 0) return 0;
    long long due = elapsed / FRAME_NS - clock->accounted;
    if (due <= 0) return 0;
    clock->accounted += due;
    return due > STEP_CAP ? STEP_CAP : (int) due;
}

static jlong clock_delay(const frame_clock *clock, jlong now) {
    if (!clock->running) return FRAME_NS;
    long long next = (long long) clock->origin + (clock->accounted + 1) * FRAME_NS;
    long long left = (long long) ((unsigned long long) next - (unsigned long long) now);
    if (left < 0) return 0;
    return left > FRAME_NS ? FRAME_NS : left;
}

static void audio_add(long long *eighths, long long frames) {
    *eighths += frames * AUDIO_EIGHTHS_PER_FRAME;
    if (*eighths > AUDIO_EIGHTHS_CAP) *eighths = AUDIO_EIGHTHS_CAP;
}

/* Fills target with silence (interleaved stereo) and returns the number of shorts written. */
static jint audio_read(JNIEnv *env, long long *eighths, jshortArray target) {
    if (target == NULL) return 0;
    jsize capacity = (*env)->GetArrayLength(env, target) & ~1;
    long long available = (*eighths / 8) * 2;
    jsize n = available < capacity ? (jsize) available : capacity;
    if (n <= 0) return 0;
    jshort *silence = calloc((size_t) n, sizeof(jshort));
    if (silence == NULL) return 0;
    (*env)->SetShortArrayRegion(env, target, 0, n, silence);
    free(silence);
    *eighths -= (long long) (n / 2) * 8;
    return n;
}

/* A plain opaque picture: a flat colour with a lighter bar at x = frame mod 240. */
static int draw_picture(JNIEnv *env, jintArray target, long long frame, uint32_t colour) {
    if (target == NULL || (*env)->GetArrayLength(env, target) < WIDTH * HEIGHT) return 0;
    jint *pixels = malloc(sizeof(jint) * WIDTH * HEIGHT);
    if (pixels == NULL) return 0;
    int bar = (int) (frame % WIDTH);
    jint background = (jint) (0xFF000000u | (colour & 0x7F7F7Fu));
    jint highlight = (jint) (0xFF000000u | (colour | 0x808080u));
    for (int y = 0; y < HEIGHT; y++)
        for (int x = 0; x < WIDTH; x++)
            pixels[y * WIDTH + x] = (x >= bar && x < bar + 8) ? highlight : background;
    (*env)->SetIntArrayRegion(env, target, 0, WIDTH * HEIGHT, pixels);
    free(pixels);
    return 1;
}

static uint32_t colour_of(const unsigned char *bytes, size_t length) {
    char digest[65];
    sha256_hex(bytes, length, digest);
    return (uint32_t) strtoul((char[7]) { digest[0], digest[1], digest[2], digest[3], digest[4], digest[5], 0 }, NULL, 16);
}

static void put_le(unsigned char *out, unsigned long long value, int bytes) {
    for (int i = 0; i < bytes; i++) out[i] = (unsigned char) (value >> (8 * i));
}

/* The stand-in's save record: magic, counter (u32), lineage (4 bytes), frame (u64). */
static void stamp(unsigned char *image, unsigned long long counter, const char *lineage, long long frame) {
    unsigned char *at = image + STAMP_OFFSET;
    memcpy(at, "KOLOSTUB", 8);
    put_le(at + 8, counter, 4);
    unsigned long value = lineage != NULL ? strtoul(lineage, NULL, 16) : 0;
    put_le(at + 12, value, 4);
    put_le(at + 16, (unsigned long long) frame, 8);
}

static int stamped_counter(const unsigned char *image, unsigned long long *counter) {
    const unsigned char *at = image + STAMP_OFFSET;
    if (memcmp(at, "KOLOSTUB", 8) != 0) return 0;
    *counter = (unsigned long long) at[8] | (unsigned long long) at[9] << 8
            | (unsigned long long) at[10] << 16 | (unsigned long long) at[11] << 24;
    return 1;
}

/* Hex of the first 4 bytes of SHA-256 over the parts, as a lineage the stand-in mints. */
static void mint_lineage(char out[9], const char *rom, jlong generation, jlong handle) {
    char seed[128], digest[65];
    snprintf(seed, sizeof seed, "lineage:%s:%lld:%lld", rom, (long long) generation, (long long) handle);
    sha256_hex(seed, strlen(seed), digest);
    memcpy(out, digest, 8);
    out[8] = 0;
}

static jbyteArray bytes_of(JNIEnv *env, const char *text) {
    return jni_new_bytes(env, text, strlen(text));
}

/* ======================================================================================
 * KoloNative: development host sessions
 * ====================================================================================== */

typedef struct dev_session {
    struct dev_session *next;
    jlong handle;
    unsigned char *rom;
    size_t rom_length;
    int version;
    unsigned char record[DEV_RECORD_SIZE];
    frame_clock clock;
    long long frame;
    int save_state;       /* 0 none, 2 writing, 1 completed and waiting */
    int save_frames;
    unsigned long long saves;
    int chord_held;
    int keys;
    long long audio;
    uint32_t colour;
} dev_session;

static dev_session *dev_sessions;

static dev_session *dev_find(jlong handle) {
    for (dev_session *s = dev_sessions; s != NULL; s = s->next) if (s->handle == handle) return s;
    return NULL;
}

JNIEXPORT jstring JNICALL Java_gg_almerel_android_KoloNative_engineSummary(JNIEnv *env, jclass type) {
    (void) type;
    int count = 0;
    KOLO_LOCK();
    for (dev_session *s = dev_sessions; s != NULL; s = s->next) count++;
    KOLO_UNLOCK();
    char text[160];
    snprintf(text, sizeof text, "KoloAndroidCore stand-in (no game engine); %d development session(s)", count);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloNative_createSession(JNIEnv *env, jclass type,
        jbyteArray rom, jbyteArray save, jint version) {
    (void) type;
    size_t rom_length, save_length;
    unsigned char *rom_bytes = jni_bytes(env, rom, &rom_length);
    unsigned char *save_bytes = jni_bytes(env, save, &save_length);
    jlong handle = 0;
    dev_session *s = NULL;
    if (rom_bytes == NULL || rom_length == 0 || (long) rom_length > MAX_ROM
            || (save_bytes != NULL && save_length != 0 && save_length != DEV_RECORD_SIZE)) goto done;
    s = calloc(1, sizeof *s);
    if (s == NULL) goto done;
    s->rom = rom_bytes; rom_bytes = NULL;
    s->rom_length = rom_length;
    s->version = version;
    /* An empty save starts from an erased (0xFF) cartridge record. */
    if (save_bytes != NULL && save_length == DEV_RECORD_SIZE) memcpy(s->record, save_bytes, DEV_RECORD_SIZE);
    else memset(s->record, 0xFF, DEV_RECORD_SIZE);
    stamped_counter(s->record, &s->saves);
    s->colour = colour_of(s->rom, s->rom_length);
    KOLO_LOCK();
    s->handle = handle = kolo_next_handle();
    s->next = dev_sessions;
    dev_sessions = s;
    KOLO_UNLOCK();
done:
    free(rom_bytes);
    free(save_bytes);
    return handle;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloNative_destroySession(JNIEnv *env, jclass type, jlong handle) {
    (void) env; (void) type;
    dev_session *found = NULL;
    KOLO_LOCK();
    for (dev_session **at = &dev_sessions; *at != NULL; at = &(*at)->next) {
        if ((*at)->handle == handle) { found = *at; *at = found->next; break; }
    }
    KOLO_UNLOCK();
    if (found != NULL) { free(found->rom); free(found); }
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloNative_pauseSession(JNIEnv *env, jclass type, jlong handle) {
    (void) env; (void) type;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    if (s != NULL) s->clock.running = 0;
    KOLO_UNLOCK();
    return s != NULL;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloNative_resumeSession(JNIEnv *env, jclass type,
        jlong handle, jlong now) {
    (void) env; (void) type;
    jboolean result = JNI_FALSE;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    /* A completed save that was not stored yet keeps the session paused. */
    if (s != NULL && s->save_state != 1) { clock_resume(&s->clock, now); result = JNI_TRUE; }
    KOLO_UNLOCK();
    return result;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloNative_step(JNIEnv *env, jclass type, jlong handle,
        jlong now, jint keys) {
    (void) env; (void) type;
    jint frames = -1;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    if (s != NULL) {
        frames = clock_due(&s->clock, now);
        int chord = (keys & 0xC) == 0xC;
        s->keys = keys;
        if (frames > 0) {
            s->frame += frames;
            audio_add(&s->audio, frames);
            if (chord && !s->chord_held && s->save_state == 0) { s->save_state = 2; s->save_frames = 0; }
            s->chord_held = chord;
            if (s->save_state == 2) {
                s->save_frames += frames;
                if (s->save_frames >= SAVE_FRAMES) {
                    s->saves++;
                    stamp(s->record, s->saves, NULL, s->frame);
                    s->save_state = 1;
                }
            }
        }
    }
    KOLO_UNLOCK();
    return frames;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloNative_framesForInterval(JNIEnv *env, jclass type, jlong nanos) {
    (void) env; (void) type;
    return nanos <= 0 ? 0 : (jint) (nanos / FRAME_NS);
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloNative_nextFrameDelay(JNIEnv *env, jclass type,
        jlong handle, jlong now) {
    (void) env; (void) type;
    jlong delay = FRAME_NS;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    if (s != NULL) delay = clock_delay(&s->clock, now);
    KOLO_UNLOCK();
    return delay;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloNative_copyPixels(JNIEnv *env, jclass type,
        jlong handle, jintArray target) {
    (void) type;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    int drawn = s != NULL && draw_picture(env, target, s->frame, s->colour ^ (uint32_t) s->keys);
    KOLO_UNLOCK();
    return drawn ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloNative_audioRate(JNIEnv *env, jclass type, jlong handle) {
    (void) env; (void) type;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    KOLO_UNLOCK();
    return s != NULL ? AUDIO_RATE : 0;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloNative_readAudio(JNIEnv *env, jclass type, jlong handle,
        jshortArray target) {
    (void) type;
    jint count = 0;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    if (s != NULL) count = audio_read(env, &s->audio, target);
    KOLO_UNLOCK();
    return count;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloNative_copySave(JNIEnv *env, jclass type, jlong handle) {
    (void) type;
    jbyteArray result = NULL;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    if (s != NULL) result = jni_new_bytes(env, s->record, DEV_RECORD_SIZE);
    KOLO_UNLOCK();
    return result;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloNative_saveState(JNIEnv *env, jclass type, jlong handle) {
    (void) env; (void) type;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    jint state = s != NULL ? s->save_state : 0;
    KOLO_UNLOCK();
    return state;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloNative_acknowledgeSave(JNIEnv *env, jclass type, jlong handle) {
    (void) env; (void) type;
    KOLO_LOCK();
    dev_session *s = dev_find(handle);
    if (s != NULL && s->save_state == 1) s->save_state = 0;
    KOLO_UNLOCK();
}

/* ======================================================================================
 * KoloProfileNative: profile game owners
 * Every call passes (owner handle, generation); the generation is the 7th create argument.
 * ====================================================================================== */

typedef struct profile {
    struct profile *next;
    jlong handle, generation;
    int kind;                       /* 0 plain, 1 ferry clerk, 2 Nuzlocke */
    unsigned char *rom;
    size_t rom_length;
    char rom_id[41];
    uint32_t colour;
    unsigned char image[IMAGE_SIZE];    /* the cartridge save it holds */
    unsigned char accepted[IMAGE_SIZE]; /* the save whose digest is accepted_digest */
    int has_accepted;
    char accepted_digest[65];
    int has_lineage;
    char lineage[9];
    long long counter;              /* accepted save counter, -1 for none */
    int fresh, fresh_configured;
    char *username;
    int state;
    long long frame;
    int phase_frames;
    int refresh;
    int admitted;
    frame_clock clock;
    int unsaved, write_started;
    int has_mailbox;
    unsigned char mailbox[IMAGE_SIZE];
    long long mailbox_frame;
    unsigned long long mailbox_counter;
    char mailbox_digest[65], mailbox_lineage[9];
    int mailbox_previous;
    char previous_digest[65], previous_lineage[9];
    long long audio;
    long long pictures, displayed;
    int view[4];
    int follower_art;
    unsigned char *dex_seen, *dex_caught;
    size_t dex_seen_length, dex_caught_length;
    int obedience_set;
    long long obedience_revision;
    int world_enabled, world_follower, talking;
    jlong world_scope;
    unsigned char *roster;
    size_t roster_length;
    int interaction_enabled;
    jlong interaction_scope;
    int last_keys, interaction_armed;
    long long interaction_sequence;
    char interaction_peer[65], interaction_name[65];
    int trade_owned, trade_active, trade_delivery, trade_staged;
    char trade_state[24], trade_token[33], cartridge[37], plan_digest[65];
    int trade_slot, trade_moves;
    unsigned char trade_incoming[100];
    unsigned trade_to, trade_move[16];
    int trade_move_slot[16];
    int ferry_enabled;
    jlong ferry_credential, ferry_region;
    char *ferry_account, *ferry_profile;
    jlong ferry_ticket;             /* the ticket issued and not yet released, 0 for none */
    int ferry_held;                 /* R+A was down at the last consumeFerryA */
    int peer_count;                 /* the roster's players on this map: see parse_roster */
    struct { int x, y; } peers[255];
    int reader_enabled, reader_aloud, reader_speaking;
    int reader_pending;             /* a packet was offered and not yet acknowledged */
    long long reader_event, reader_due;
    int encounter_armed;
    long long encounter_generation;
    char encounter_gift[33];
    int regional_installed, regional_geography;
    int lc_armed;
    int heart_gold;
    unsigned char *nuzlocke_seed, *nuzlocke_dead;
    size_t nuzlocke_seed_length, nuzlocke_dead_length;
    size_t pending_catches_length;
    int nuzlocke_held;              /* the Nuzlocke chord down at the last step */
    int nuzlocke_kind;              /* the raised event not yet acknowledged, 0 for none */
    long long nuzlocke_sequence;    /* the last event's sequence */
} profile;

static profile *profiles;

static profile *profile_find(jlong handle, jlong generation) {
    for (profile *p = profiles; p != NULL; p = p->next)
        if (p->handle == handle && p->generation == generation) return p;
    return NULL;
}

static void profile_free(profile *p) {
    free(p->rom); free(p->username); free(p->ferry_account); free(p->ferry_profile); free(p->dex_seen); free(p->dex_caught); free(p->roster);
    free(p->nuzlocke_seed); free(p->nuzlocke_dead);
    free(p);
}

static jlong profile_create(JNIEnv *env, int kind, jbyteArray rom, jbyteArray image, jstring system,
        jstring digest, jstring lineage, jlong counter, jlong generation, jboolean heart_gold, jbyteArray seed) {
    size_t rom_length, image_length, seed_length = 0;
    unsigned char *rom_bytes = jni_bytes(env, rom, &rom_length);
    unsigned char *image_bytes = jni_bytes(env, image, &image_length);
    unsigned char *seed_bytes = kind == 2 ? jni_bytes(env, seed, &seed_length) : NULL;
    char *rom_id = jni_string(env, system), *digest_text = jni_string(env, digest), *lineage_text = jni_string(env, lineage);
    profile *p = NULL;
    jlong handle = 0;
    int valid = generation > 0 && rom_bytes != NULL && rom_length > 0 && (long) rom_length <= MAX_ROM
            && image_bytes != NULL && is_hex(rom_id, 40) && (kind != 2 || seed_bytes != NULL);
    if (valid && image_length == IMAGE_SIZE) {
        /* A saved game must be the exact bytes the receipt names. */
        char actual[65];
        sha256_hex(image_bytes, IMAGE_SIZE, actual);
        valid = is_hex(digest_text, 64) && strcmp(actual, digest_text) == 0 && is_hex(lineage_text, 8)
                && counter >= 0 && counter <= 0xFFFFFFFFLL;
    } else if (valid) {
        /* A new game: no save, no receipt. */
        valid = image_length == 0 && digest_text == NULL && lineage_text == NULL;
    }
    if (!valid || (p = calloc(1, sizeof *p)) == NULL) goto done;
    p->kind = kind;
    p->generation = generation;
    p->rom = rom_bytes; rom_bytes = NULL;
    p->rom_length = rom_length;
    memcpy(p->rom_id, rom_id, 41);
    p->colour = colour_of((const unsigned char *) rom_id, 40);
    if (image_length == IMAGE_SIZE) {
        memcpy(p->image, image_bytes, IMAGE_SIZE);
        memcpy(p->accepted, image_bytes, IMAGE_SIZE);
        p->has_accepted = 1;
        memcpy(p->accepted_digest, digest_text, 65);
        p->has_lineage = 1;
        memcpy(p->lineage, lineage_text, 9);
        p->counter = counter;
    } else {
        memset(p->image, 0xFF, IMAGE_SIZE);
        p->fresh = 1;
        p->counter = -1;
    }
    p->state = ENTERING;
    p->encounter_generation = 1;
    p->heart_gold = heart_gold ? 1 : 0;
    p->nuzlocke_seed = seed_bytes; seed_bytes = NULL;
    p->nuzlocke_seed_length = seed_length;
    KOLO_LOCK();
    p->handle = handle = kolo_next_handle();
    p->next = profiles;
    profiles = p;
    KOLO_UNLOCK();
done:
    free(rom_bytes); free(image_bytes); free(seed_bytes);
    free(rom_id); free(digest_text); free(lineage_text);
    return handle;
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloProfileNative_create(JNIEnv *env, jclass type, jbyteArray rom,
        jbyteArray assets, jstring system, jstring revision, jstring language, jlong seed, jlong now) {
    (void) type;
    return profile_create(env, 0, rom, assets, system, revision, language, seed, now, JNI_FALSE, NULL);
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloProfileNative_createFerry(JNIEnv *env, jclass type, jbyteArray rom,
        jbyteArray assets, jstring system, jstring revision, jstring language, jlong seed, jlong now) {
    (void) type;
    return profile_create(env, 1, rom, assets, system, revision, language, seed, now, JNI_FALSE, NULL);
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloProfileNative_createNuzlocke(JNIEnv *env, jclass type,
        jbyteArray rom, jbyteArray assets, jstring system, jstring revision, jstring language, jlong seed, jlong now,
        jboolean heart_gold, jbyteArray checkpoint) {
    (void) type;
    return profile_create(env, 2, rom, assets, system, revision, language, seed, now, heart_gold, checkpoint);
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloProfileNative_destroy(JNIEnv *env, jclass type, jlong owner,
        jlong generation) {
    (void) env; (void) type;
    profile *found = NULL;
    KOLO_LOCK();
    for (profile **at = &profiles; *at != NULL; at = &(*at)->next) {
        if ((*at)->handle == owner && (*at)->generation == generation) { found = *at; *at = found->next; break; }
    }
    KOLO_UNLOCK();
    if (found != NULL) profile_free(found);
}

/* Looks the owner up under the lock; every use below ends with KOLO_UNLOCK(). */
#define WITH_PROFILE(owner, generation) KOLO_LOCK(); profile *p = profile_find(owner, generation)

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloProfileNative_admit(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jboolean visible) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    if (p != NULL) p->admitted = visible ? 1 : 0;
    KOLO_UNLOCK();
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_resume(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jlong now) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    int resumed = p != NULL && p->state != FAILED;
    if (resumed) clock_resume(&p->clock, now);
    KOLO_UNLOCK();
    return resumed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_pause(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jlong now) {
    (void) env; (void) type; (void) now;
    WITH_PROFILE(owner, generation);
    if (p != NULL) p->clock.running = 0;
    KOLO_UNLOCK();
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloProfileNative_delay(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jlong now) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    jlong delay = p != NULL ? clock_delay(&p->clock, now) : FRAME_NS;
    KOLO_UNLOCK();
    return delay;
}

/* Pressing A (a new press) while interaction is on arms one packet for the peer of the world
 * roster that configureWorld gave standing on the tile the player faces (below it): the
 * stand-in's "A next to another player". */
static void arm_interaction(profile *p) {
    if (!p->interaction_enabled || p->roster == NULL) return;
    json_arena *arena = json_arena_new();
    jv *roster = json_parse(arena, (const char *) p->roster, p->roster_length);
    jv *peers = json_get(roster, "peers"), *faced = NULL;
    for (size_t i = 0; peers != NULL && peers->type == JV_ARRAY && i < peers->count && faced == NULL; i++) {
        jv *g = json_get(peers->items[i], "g"), *m = json_get(peers->items[i], "m");
        jv *x = json_get(peers->items[i], "x"), *y = json_get(peers->items[i], "y");
        if (g != NULL && m != NULL && x != NULL && y != NULL && g->type == JV_INT && m->type == JV_INT
                && x->type == JV_INT && y->type == JV_INT && g->integer == WORLD_GROUP
                && m->integer == WORLD_MAP && x->integer == WORLD_X && y->integer == WORLD_Y + 1)
            faced = peers->items[i];
    }
    const char *id = json_get_string(faced, "id"), *name = json_get_string(faced, "name");
    if (id != NULL && name != NULL && strlen(id) < sizeof p->interaction_peer
            && strlen(name) < sizeof p->interaction_name) {
        strcpy(p->interaction_peer, id);
        strcpy(p->interaction_name, name);
        p->interaction_armed = 1;
    }
    json_arena_free(arena);
}

/* Nuzlocke key conventions (header): the chord's press raises one event until it is acknowledged. */
static void nuzlocke_keys(profile *p, jint keys) {
    int chord = (keys & NUZLOCKE_END) == NUZLOCKE_END ? NUZLOCKE_END
            : (keys & NUZLOCKE_ENCOUNTER) == NUZLOCKE_ENCOUNTER ? NUZLOCKE_ENCOUNTER
            : (keys & NUZLOCKE_FAINT) == NUZLOCKE_FAINT ? NUZLOCKE_FAINT : 0;
    if (chord != 0 && chord != p->nuzlocke_held && p->nuzlocke_kind == 0) {
        p->nuzlocke_kind = chord == NUZLOCKE_ENCOUNTER ? 2 : chord == NUZLOCKE_FAINT ? 3 : 4;
        p->nuzlocke_sequence++;
    }
    p->nuzlocke_held = chord;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloProfileNative_step(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jlong now, jint keys) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    jint frames = -1;
    if (p != NULL && p->state == FAILED) frames = -1;
    else if (p != NULL && p->state != READY) frames = 0; /* entry and save phases advance elsewhere */
    else if (p != NULL) {
        frames = clock_due(&p->clock, now);
        if (frames > 0) {
            p->frame += frames;
            audio_add(&p->audio, frames);
            if (p->admitted && (keys & 0x3FF) != 0) p->unsaved = 1;
            /* Key conventions (header): L+R+SELECT stops the game, START+SELECT saves. */
            if (p->admitted && (keys & STOP_KEYS) == STOP_KEYS && !p->write_started) {
                p->state = FAILED;
                frames = -1;
            } else if (p->admitted && (keys & SAVE_KEYS) == SAVE_KEYS) {
                p->state = SAVING;
                p->write_started = 1;
                p->phase_frames = 0;
                p->refresh = 0;
            }
        }
        if (p->admitted && (keys & 0x301) == 1 && !(p->last_keys & 1)) arm_interaction(p);
        p->last_keys = keys;
    }
    if (p != NULL && p->kind == 2 && p->state == READY && p->admitted) nuzlocke_keys(p, keys);
    KOLO_UNLOCK();
    return frames;
}

/* Builds the completed save from the held image: counter + 1, stamp, digest, chain. */
static void make_mailbox(profile *p) {
    unsigned long long counter = ((unsigned long long) (p->counter < 0 ? 0 : p->counter) + 1) & 0xFFFFFFFFULL;
    if (!p->has_lineage) {
        mint_lineage(p->lineage, p->rom_id, p->generation, p->handle);
        p->has_lineage = 1;
    }
    if (p->frame < 1) p->frame = 1;
    stamp(p->image, counter, p->lineage, p->frame);
    memcpy(p->mailbox, p->image, IMAGE_SIZE);
    sha256_hex(p->mailbox, IMAGE_SIZE, p->mailbox_digest);
    memcpy(p->mailbox_lineage, p->lineage, 9);
    p->mailbox_counter = counter;
    p->mailbox_frame = p->frame;
    p->mailbox_previous = p->has_accepted;
    if (p->has_accepted) {
        memcpy(p->previous_digest, p->accepted_digest, 65);
        memcpy(p->previous_lineage, p->lineage, 9);
    }
    p->has_mailbox = 1;
    p->state = PENDING_SAVE;
    p->phase_frames = 0;
}

static int advance_phase(profile *p, jint maximum, int length) {
    if (maximum <= 0) return 0;
    int n = length - p->phase_frames;
    if (n > maximum) n = maximum;
    if (n < 0) n = 0;
    p->phase_frames += n;
    p->frame += n;
    audio_add(&p->audio, n);
    return n;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloProfileNative_advanceEntry(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jlong now, jint completed) {
    (void) env; (void) type; (void) now;
    WITH_PROFILE(owner, generation);
    jint frames = p == NULL || p->state == FAILED ? -1 : 0;
    if (p != NULL && p->state == ENTERING) {
        frames = advance_phase(p, completed, ENTRY_FRAMES);
        if (p->phase_frames >= ENTRY_FRAMES) {
            p->phase_frames = 0;
            if (!p->fresh) {
                p->state = READY;
            } else if (p->fresh_configured) {
                /* A new game goes from its intro straight into its first save. */
                p->state = SAVING;
                p->write_started = 1;
            } else {
                p->state = FAILED;
                frames = -1;
            }
        }
    }
    KOLO_UNLOCK();
    return frames;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloProfileNative_advanceSave(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jlong now, jint completed) {
    (void) env; (void) type; (void) now;
    WITH_PROFILE(owner, generation);
    jint frames = p == NULL || p->state == FAILED ? -1 : 0;
    if (p != NULL && p->state == SAVING && !p->refresh) {
        frames = advance_phase(p, completed, SAVE_FRAMES);
        if (p->phase_frames >= SAVE_FRAMES) make_mailbox(p);
    } else if (p != NULL && p->state == SETTLING) {
        frames = advance_phase(p, completed, SETTLE_FRAMES);
        if (p->phase_frames >= SETTLE_FRAMES) { p->state = READY; p->phase_frames = 0; }
    }
    KOLO_UNLOCK();
    return frames;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloProfileNative_state(JNIEnv *env, jclass type, jlong owner,
        jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    /* An unknown owner reads as failed; -1 is the Java side's own "no owner". */
    jint state = p != NULL ? p->state : FAILED;
    KOLO_UNLOCK();
    return state;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_savePlays(JNIEnv *env, jclass type, jlong owner,
        jlong generation) {
    (void) env; (void) type; (void) owner; (void) generation;
    return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_statusMetadata(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    sb out = { 0 };
    WITH_PROFILE(owner, generation);
    if (p != NULL) {
        sb_puts(&out, "{\"accepted_digest\":");
        sb_json_cstring(&out, p->has_accepted ? p->accepted_digest : NULL);
        sb_printf(&out, ",\"accepted_restore_safe\":%s", p->write_started ? "false" : "true");
        sb_printf(&out, ",\"frame\":%lld,\"generation\":%lld", p->frame, (long long) p->generation);
        sb_printf(&out, ",\"lc_boundary_active\":%s", p->regional_installed && p->regional_geography ? "true" : "false");
        sb_printf(&out, ",\"phase\":%d,\"regional_inventory_revision\":0", p->state);
        sb_printf(&out, ",\"save_ready\":%s", p->state == READY ? "true" : "false");
        sb_printf(&out, ",\"trade_mailbox\":%s", !p->has_mailbox ? "null"
                : p->trade_delivery ? "\"delivery\"" : "\"ordinary\"");
        sb_printf(&out, ",\"unsaved_progress\":%s", p->unsaved ? "true" : "false");
        sb_printf(&out, ",\"write_started\":%s}", p->write_started ? "true" : "false");
    }
    KOLO_UNLOCK();
    if (p == NULL) { sb_free(&out); return NULL; }
    return jni_new_buffer(env, &out);
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloProfileNative_requestSave(JNIEnv *env, jclass type, jlong owner,
        jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->state == READY) {
        p->state = SAVING;
        p->write_started = 1;
        p->phase_frames = 0;
        p->refresh = 0;
    }
    KOLO_UNLOCK();
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_backgroundSave(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong now) {
    (void) env; (void) type; (void) now;
    WITH_PROFILE(owner, generation);
    int done = p != NULL && p->state != FAILED;
    /* Finishes a save or refresh already in flight; it starts none of its own. */
    if (done && p->state == SAVING && !p->refresh) make_mailbox(p);
    else if (done && p->state == SAVING && p->refresh) { p->refresh = 0; p->state = READY; p->write_started = 0; }
    else if (done && p->state == SETTLING) { p->state = READY; p->phase_frames = 0; }
    KOLO_UNLOCK();
    return done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_saveMetadata(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    sb out = { 0 };
    WITH_PROFILE(owner, generation);
    int ready = p != NULL && p->state == PENDING_SAVE && p->has_mailbox;
    if (ready) {
        sb_printf(&out, "{\"counter\":%llu,\"digest\":\"%s\",\"frame\":%lld,\"generation\":%lld,\"lineage\":\"%s\"",
                p->mailbox_counter, p->mailbox_digest, p->mailbox_frame, (long long) p->generation, p->mailbox_lineage);
        sb_puts(&out, ",\"previous_digest\":");
        sb_json_cstring(&out, p->mailbox_previous ? p->previous_digest : NULL);
        sb_puts(&out, ",\"previous_lineage\":");
        sb_json_cstring(&out, p->mailbox_previous ? p->previous_lineage : NULL);
        sb_printf(&out, ",\"rom\":\"%s\"}", p->rom_id);
    }
    KOLO_UNLOCK();
    if (!ready) { sb_free(&out); return NULL; }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_copySave(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    jbyteArray result = NULL;
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->state == PENDING_SAVE && p->has_mailbox) result = jni_new_bytes(env, p->mailbox, IMAGE_SIZE);
    KOLO_UNLOCK();
    return result;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_acknowledge(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring digest, jlong frame, jlong now) {
    (void) type; (void) now;
    char *text = jni_string(env, digest);
    WITH_PROFILE(owner, generation);
    int accepted = p != NULL && p->state == PENDING_SAVE && p->has_mailbox && text != NULL
            && strcmp(text, p->mailbox_digest) == 0 && frame == p->mailbox_frame;
    if (accepted) {
        memcpy(p->accepted, p->mailbox, IMAGE_SIZE);
        memcpy(p->accepted_digest, p->mailbox_digest, 65);
        p->has_accepted = 1;
        memcpy(p->lineage, p->mailbox_lineage, 9);
        p->counter = (long long) p->mailbox_counter;
        p->has_mailbox = 0;
        p->write_started = 0;
        p->unsaved = 0;
        p->fresh = 0;
        p->state = SETTLING;
        p->phase_frames = 0;
    }
    KOLO_UNLOCK();
    free(text);
    return accepted ? JNI_TRUE : JNI_FALSE;
}

/* The profile's picture: the plain picture grown by the extended view's sides (view = left,
 * right, top, bottom source pixels, as configureExtendedView gives them), with a white marker for
 * the player at the centre of the 240x160 core and a red one for each roster player on the same
 * map, WORLD_TILE pixels a tile away from it. */
static int draw_canvas(JNIEnv *env, jintArray target, const profile *p, int width, int height) {
    if (target == NULL || (*env)->GetArrayLength(env, target) < width * height) return 0;
    jint *pixels = malloc(sizeof(jint) * width * height);
    if (pixels == NULL) return 0;
    int bar = (int) (p->frame % width);
    jint background = (jint) (0xFF000000u | (p->colour & 0x7F7F7Fu));
    jint highlight = (jint) (0xFF000000u | (p->colour | 0x808080u));
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            pixels[y * width + x] = (x >= bar && x < bar + 8) ? highlight : background;
    int cx = p->view[0] + (WIDTH - WORLD_TILE) / 2, cy = p->view[2] + (HEIGHT - WORLD_TILE) / 2;
    for (int i = -1; p->state == READY && i < (p->world_enabled ? p->peer_count : 0); i++) {
        int left = i < 0 ? cx : cx + (p->peers[i].x - WORLD_X) * WORLD_TILE;
        int top = i < 0 ? cy : cy + (p->peers[i].y - WORLD_Y) * WORLD_TILE;
        for (int y = top; y < top + WORLD_TILE; y++)
            for (int x = left; x < left + WORLD_TILE; x++)
                if (x >= 0 && y >= 0 && x < width && y < height)
                    pixels[y * width + x] = (jint) (i < 0 ? 0xFFFFFFFFu : 0xFFFF3030u);
    }
    (*env)->SetIntArrayRegion(env, target, 0, width * height, pixels);
    free(pixels);
    return 1;
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloProfileNative_copyCanvasPixels(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jintArray output, jintArray size) {
    (void) type;
    jlong token = -1;
    WITH_PROFILE(owner, generation);
    int width = p == NULL ? 0 : p->view[0] + WIDTH + p->view[1], height = p == NULL ? 0 : p->view[2] + HEIGHT + p->view[3];
    if (p != NULL && size != NULL && (*env)->GetArrayLength(env, size) >= 4
            && draw_canvas(env, output, p, width, height)) {
        jint shape[6] = { width, height, p->view[0], p->view[2], 0, 0 };
        jsize n = (*env)->GetArrayLength(env, size);
        (*env)->SetIntArrayRegion(env, size, 0, n < 6 ? n : 6, shape);
        token = ++p->pictures;
    }
    KOLO_UNLOCK();
    return token;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_copyPixels(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jintArray output) {
    (void) type;
    WITH_PROFILE(owner, generation);
    int drawn = p != NULL && draw_picture(env, output, p->frame, p->colour);
    KOLO_UNLOCK();
    return drawn ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloProfileNative_copyInteractionPixels(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jintArray output) {
    (void) env; (void) type; (void) owner; (void) generation; (void) output;
    return -1; /* no interaction picture is ever shown */
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_displayedPicture(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong token) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    int known = p != NULL && token >= 1 && token <= p->pictures;
    if (known) p->displayed = token;
    KOLO_UNLOCK();
    return known ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_configureExtendedView(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jint a, jint b, jint c, jint d) {
    (void) env; (void) type;
    /* The sides grow the canvas (see draw_canvas), up to 624x416 in all. */
    int fits = a >= 0 && b >= 0 && c >= 0 && d >= 0 && a + b <= 384 && c + d <= 256;
    WITH_PROFILE(owner, generation);
    if (p != NULL && fits) { p->view[0] = a; p->view[1] = b; p->view[2] = c; p->view[3] = d; }
    KOLO_UNLOCK();
    return p != NULL && fits ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloProfileNative_audioRate(JNIEnv *env, jclass type, jlong owner,
        jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    KOLO_UNLOCK();
    return p != NULL ? AUDIO_RATE : 0;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloProfileNative_readAudio(JNIEnv *env, jclass type, jlong owner,
        jlong generation, jshortArray output) {
    (void) type;
    WITH_PROFILE(owner, generation);
    jint count = p != NULL ? audio_read(env, &p->audio, output) : 0;
    KOLO_UNLOCK();
    return count;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_chatAnchors(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    WITH_PROFILE(owner, generation);
    KOLO_UNLOCK();
    /* No player sprites are drawn, so no chat bubble has an anchor. */
    return p != NULL ? bytes_of(env, "[]") : NULL;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_configureFreshProfile(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring account) {
    (void) type;
    char *name = jni_string(env, account);
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && p->fresh && p->state == ENTERING && name != NULL && name[0] != 0;
    if (ok) { free(p->username); p->username = name; name = NULL; p->fresh_configured = 1; }
    KOLO_UNLOCK();
    free(name);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_setSharedDex(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jbyteArray seen, jbyteArray caught) {
    (void) type;
    size_t seen_length, caught_length;
    unsigned char *seen_bytes = jni_bytes(env, seen, &seen_length), *caught_bytes = jni_bytes(env, caught, &caught_length);
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && seen_bytes != NULL && caught_bytes != NULL;
    if (ok) {
        free(p->dex_seen); free(p->dex_caught);
        p->dex_seen = seen_bytes; p->dex_seen_length = seen_length;
        p->dex_caught = caught_bytes; p->dex_caught_length = caught_length;
        seen_bytes = caught_bytes = NULL;
    }
    KOLO_UNLOCK();
    free(seen_bytes); free(caught_bytes);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_setFollowerArt(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jbyteArray compressed) {
    (void) type;
    size_t length;
    unsigned char *pack = jni_bytes(env, compressed, &length);
    size_t magic = strlen(FOLLOWER_MAGIC);
    /* Only packs in this stand-in's own format (see decodeSoulSilver) are accepted. */
    int valid = pack != NULL && length > magic && memcmp(pack, FOLLOWER_MAGIC, magic) == 0;
    free(pack);
    WITH_PROFILE(owner, generation);
    if (p != NULL && valid) p->follower_art = 1;
    KOLO_UNLOCK();
    return p != NULL && valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_clearMigrationObedience(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    if (p != NULL) { p->obedience_set = 0; p->obedience_revision = 0; }
    KOLO_UNLOCK();
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_setMigrationObedience(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong revision, jbyteArray scope, jbyteArray provenance, jbyteArray trainer,
        jbyteArray entries) {
    (void) env; (void) type; (void) scope; (void) provenance; (void) trainer;
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && entries != NULL;
    if (ok) { p->obedience_set = 1; p->obedience_revision = revision; }
    KOLO_UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Keeps the roster's players on the player's map; false when the roster is not the JSON
 * PresenceProtocol.renderRoster writes. */
static int parse_roster(profile *p, const unsigned char *roster, size_t length) {
    json_arena *arena = json_arena_new();
    jv *root = arena != NULL ? json_parse(arena, (const char *) roster, length) : NULL;
    jv *peers = json_get(root, "peers");
    int ok = peers != NULL && peers->type == JV_ARRAY && peers->count <= 255;
    p->peer_count = 0;
    for (size_t i = 0; ok && i < peers->count; i++) {
        jv *g = json_get(peers->items[i], "g"), *m = json_get(peers->items[i], "m");
        jv *x = json_get(peers->items[i], "x"), *y = json_get(peers->items[i], "y");
        ok = g != NULL && m != NULL && x != NULL && y != NULL && g->type == JV_INT && m->type == JV_INT
                && x->type == JV_INT && y->type == JV_INT;
        if (ok && g->integer == WORLD_GROUP && m->integer == WORLD_MAP) {
            p->peers[p->peer_count].x = (int) x->integer;
            p->peers[p->peer_count++].y = (int) y->integer;
        }
    }
    json_arena_free(arena);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_configureWorld(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jboolean enabled, jlong scope, jboolean follower, jbyteArray binding) {
    (void) type;
    size_t length;
    unsigned char *roster = jni_bytes(env, binding, &length);
    WITH_PROFILE(owner, generation);
    /* A null roster leaves the previous one in place. */
    int ok = p != NULL && (roster == NULL || parse_roster(p, roster, length));
    if (ok) {
        p->world_enabled = enabled ? 1 : 0;
        p->world_scope = scope;
        p->world_follower = follower ? 1 : 0;
        if (roster != NULL) { free(p->roster); p->roster = roster; p->roster_length = length; roster = NULL; }
    }
    KOLO_UNLOCK();
    free(roster);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_worldMetadata(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    sb out = { 0 };
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->state != READY) sb_puts(&out, "{\"available\":false}");
    else if (p != NULL) {
        /* In play the player stands at one place, facing down; the follower is the local one. */
        sb_puts(&out, "{\"available\":true,\"follower\":");
        if (p->world_follower) sb_printf(&out, "{\"f\":0,\"fe\":false,\"s\":%d,\"sh\":false}", FOLLOWER_SPECIES);
        else sb_puts(&out, "null");
        sb_printf(&out, ",\"overworld\":true,\"player_on_map\":true,\"position\":{\"avatar\":null,\"facing\":1,\"gender\":0,"
                "\"map_group\":%d,\"map_num\":%d,\"priority\":0,\"wheelie\":false,\"x\":%d,\"y\":%d}}",
                WORLD_GROUP, WORLD_MAP, WORLD_X, WORLD_Y);
    }
    KOLO_UNLOCK();
    if (p == NULL) { sb_free(&out); return NULL; }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_configureInteraction(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jboolean enabled, jlong scope, jstring account) {
    (void) env; (void) type; (void) account;
    WITH_PROFILE(owner, generation);
    if (p != NULL) { p->interaction_enabled = enabled ? 1 : 0; p->interaction_scope = scope; }
    KOLO_UNLOCK();
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_interactionPacket(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    sb out = { 0 };
    WITH_PROFILE(owner, generation);
    int armed = p != NULL && p->interaction_enabled && p->interaction_armed;
    if (armed) {
        p->interaction_armed = 0;
        sb_printf(&out, "{\"generation\":%lld,\"name\":", (long long) p->generation);
        sb_json_cstring(&out, p->interaction_name);
        sb_puts(&out, ",\"peer\":");
        sb_json_cstring(&out, p->interaction_peer);
        sb_printf(&out, ",\"picture\":%lld,\"scope\":%lld,\"sequence\":%lld}", p->pictures < 1 ? 1 : p->pictures,
                (long long) p->interaction_scope, ++p->interaction_sequence);
    }
    KOLO_UNLOCK();
    if (!armed) { sb_free(&out); return NULL; }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_configureFerryInteraction(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jboolean enabled, jstring account, jstring ticket, jlong credential,
        jlong region) {
    (void) type;
    char *who = jni_string(env, account), *character = jni_string(env, ticket);
    WITH_PROFILE(owner, generation);
    if (p != NULL) {
        p->ferry_enabled = enabled ? 1 : 0; p->ferry_credential = credential; p->ferry_region = region;
        free(p->ferry_account); p->ferry_account = who; who = NULL;
        free(p->ferry_profile); p->ferry_profile = character; character = NULL;
    }
    KOLO_UNLOCK();
    free(who); free(character);
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

/* The wire name of the client's region whose rom is this one (from the client's own Region
 * constants), and when others is given the wires of the two other regions of its family. */
static int ferry_region_of(JNIEnv *env, const char *rom, sb *wire, sb *others) {
    jclass type = (*env)->FindClass(env, "gg/almerel/android/AccountProtocol$Region");
    if (type == NULL) { (*env)->ExceptionClear(env); return 0; }
    jmethodID values = (*env)->GetStaticMethodID(env, type, "values", "()[Lgg/almerel/android/AccountProtocol$Region;");
    jmethodID test = (*env)->GetMethodID(env, type, "test", "()Z");
    jfieldID rom_field = (*env)->GetFieldID(env, type, "rom", "Ljava/lang/String;");
    jfieldID wire_field = (*env)->GetFieldID(env, type, "wire", "Ljava/lang/String;");
    jobjectArray all = (*env)->CallStaticObjectMethod(env, type, values);
    jsize count = all == NULL ? 0 : (*env)->GetArrayLength(env, all);
    int found = -1, family = 0;
    for (int pass = 0; pass < 2; pass++) {
        for (jsize i = 0; i < count; i++) {
            jobject region = (*env)->GetObjectArrayElement(env, all, i);
            char *its_rom = jni_string(env, (*env)->GetObjectField(env, region, rom_field));
            char *its_wire = jni_string(env, (*env)->GetObjectField(env, region, wire_field));
            int its_family = (*env)->CallBooleanMethod(env, region, test) ? 1 : 0;
            if (pass == 0 && its_rom != NULL && strcmp(its_rom, rom) == 0) {
                found = (int) i; family = its_family; sb_puts(wire, its_wire);
            } else if (pass == 1 && found >= 0 && (jsize) found != i && its_family == family && others != NULL) {
                if (others->length > 0) sb_puts(others, ",");
                sb_json_cstring(others, its_wire);
            }
            free(its_rom); free(its_wire);
            (*env)->DeleteLocalRef(env, region);
        }
    }
    return found >= 0;
}

/* A ferry-clerk dock of the region: the harbour its ferry leaves from. */
static const char *ferry_dock(const char *wire) {
    if (strncmp(wire, "kanto", 5) == 0) return "vermilion";
    if (strncmp(wire, "johto", 5) == 0) return "olivine";
    return "slateport";
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_consumeFerryA(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jint keys) {
    (void) type;
    int chord = (keys & FERRY_CHORD) == FERRY_CHORD;
    char rom[41] = "";
    WITH_PROFILE(owner, generation);
    int press = p != NULL && chord && !p->ferry_held;
    if (p != NULL) p->ferry_held = chord;
    int ready = press && p->ferry_enabled && p->state == READY && p->ferry_ticket == 0 && p->frame > 0
            && p->has_lineage && p->ferry_account != NULL && p->ferry_profile != NULL;
    if (ready) memcpy(rom, p->rom_id, sizeof rom);
    KOLO_UNLOCK();
    if (!ready) return NULL;
    sb wire = {0}, others = {0}, out = {0};
    if (!ferry_region_of(env, rom, &wire, &others) || wire.failed) { sb_free(&wire); sb_free(&others); return NULL; }
    sb_puts(&wire, "");
    unsigned char token[8];
    random_bytes(token, sizeof token);
    jlong ticket = 1 + (jlong) ((((unsigned long long) token[0] << 56 | (unsigned long long) token[1] << 48
            | (unsigned long long) token[2] << 40 | (unsigned long long) token[3] << 32 | (unsigned long long) token[4] << 24
            | (unsigned long long) token[5] << 16 | (unsigned long long) token[6] << 8 | token[7]) >> 2));
    KOLO_LOCK();
    p = profile_find(owner, generation);
    if (p != NULL && p->ferry_ticket == 0) {
        p->ferry_ticket = ticket;
        sb_printf(&out, "{\"account\":");
        sb_json_cstring(&out, p->ferry_account);
        sb_printf(&out, ",\"credential_revision\":%lld,\"destinations\":[%.*s],\"dock\":", (long long) p->ferry_credential,
                (int) others.length, others.data);
        sb_json_cstring(&out, ferry_dock(wire.data));
        sb_printf(&out, ",\"frame\":%lld,\"generation\":%lld,\"lineage\":\"%s\",\"profile\":", p->frame,
                (long long) p->generation, p->lineage);
        sb_json_cstring(&out, p->ferry_profile);
        sb_printf(&out, ",\"region_revision\":%lld,\"rom\":\"%s\",\"schema\":1,\"source\":", (long long) p->ferry_region,
                p->rom_id);
        sb_json_cstring(&out, wire.data);
        sb_printf(&out, ",\"ticket\":%lld}", (long long) ticket);
    }
    KOLO_UNLOCK();
    sb_free(&wire); sb_free(&others);
    return out.length > 0 ? jni_new_buffer(env, &out) : NULL;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_validateFerryTicket(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong receipt) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    int valid = p != NULL && p->ferry_ticket != 0 && p->ferry_ticket == receipt;
    KOLO_UNLOCK();
    return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_releaseFerryTicket(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong receipt) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->ferry_ticket == receipt) p->ferry_ticket = 0;
    KOLO_UNLOCK();
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_consumeFollowerTalkA(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jint keys) {
    (void) type;
    char name[17] = "Partner", talk[160];
    WITH_PROFILE(owner, generation);
    int open = p != NULL && !p->talking && p->state == READY && p->world_enabled && p->world_follower
            && (keys & 0x201) == 0x201;
    if (open) {
        int n = 0;
        for (int i = 4; party_filled(p->image) && i < 20 && p->image[i] >= 0x20 && p->image[i] < 0x7f; i++)
            if (p->image[i] != '"' && p->image[i] != '\\') name[n++] = (char) p->image[i];
        if (n > 0) name[n] = 0;
        p->talking = 1;
    }
    KOLO_UNLOCK();
    if (!open) return NULL;
    snprintf(talk, sizeof talk, "{\"lines\":[\"%s looks at you.\",\"It seems happy to walk with you.\"],"
            "\"name\":\"%s\",\"schema\":1}", name, name);
    return bytes_of(env, talk);
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_releaseFollowerTalk(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    if (p != NULL) p->talking = 0;
    KOLO_UNLOCK();
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloProfileNative_configureReader(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jboolean enabled, jboolean aloud, jboolean speaking) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    if (p != NULL) { p->reader_enabled = enabled; p->reader_aloud = aloud; p->reader_speaking = speaking; }
    KOLO_UNLOCK();
}

/* While reading aloud is on and nothing is being spoken, a line is offered every READER_FRAMES
 * frames of play and again until it is acknowledged. */
JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_readerPacket(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    sb out = { 0 };
    WITH_PROFILE(owner, generation);
    int offered = p != NULL && p->state == READY && p->reader_enabled && p->reader_aloud && !p->reader_speaking
            && (p->reader_pending || p->frame >= p->reader_due);
    if (offered) {
        if (!p->reader_pending) { p->reader_pending = 1; p->reader_event++; }
        sb_printf(&out, "{\"chunks\":[{\"input\":\"Reader line %lld.\",\"text\":\"Reader line %lld.\"}],"
                "\"event\":%lld,\"generation\":%lld,\"interrupt\":false,\"rom\":\"%s\",\"sequence\":%lld}",
                p->reader_event, p->reader_event, p->reader_event, (long long) p->generation, p->rom_id, p->reader_event);
    }
    KOLO_UNLOCK();
    if (!offered) { sb_free(&out); return NULL; }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_acknowledgeReader(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong event, jlong sequence) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    int taken = p != NULL && p->reader_pending && event == p->reader_event && sequence == p->reader_event;
    if (taken) { p->reader_pending = 0; p->reader_due = p->frame + READER_FRAMES; }
    KOLO_UNLOCK();
    return taken ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloProfileNative_cancelEncounterGift(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->encounter_armed) { p->encounter_armed = 0; p->encounter_generation++; }
    KOLO_UNLOCK();
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloProfileNative_encounterGeneration(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    jlong value = p != NULL ? p->encounter_generation : 0;
    KOLO_UNLOCK();
    return value;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_encounterReady(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    int ready = p != NULL && p->state == READY && p->admitted && p->clock.running;
    KOLO_UNLOCK();
    return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_armEncounterGift(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring payload, jlong request, jlong entropy, jint lease) {
    (void) type; (void) entropy;
    char *gift = jni_string(env, payload);
    WITH_PROFILE(owner, generation);
    int armed = p != NULL && is_hex(gift, 32) && request == p->encounter_generation && lease > 0 && lease <= 300;
    if (armed) { p->encounter_armed = 1; memcpy(p->encounter_gift, gift, 33); }
    KOLO_UNLOCK();
    free(gift);
    return armed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_encounterPending(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    /* An armed gift stays pending: the stand-in never meets it in a battle. */
    int pending = p != NULL && p->encounter_armed;
    KOLO_UNLOCK();
    return pending ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_armLiquidCrystalContinue(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring account, jstring player, jstring rom, jstring campaign, jstring lineage,
        jlong revision, jstring digest, jlong counter, jlong region) {
    (void) type; (void) account; (void) player; (void) campaign; (void) revision; (void) region;
    char *rom_id = jni_string(env, rom), *lineage_text = jni_string(env, lineage), *digest_text = jni_string(env, digest);
    WITH_PROFILE(owner, generation);
    /* It binds to the save it holds: same ROM, lineage, counter and accepted digest. */
    int ok = p != NULL && p->has_accepted && rom_id != NULL && strcmp(rom_id, p->rom_id) == 0
            && digest_text != NULL && strcmp(digest_text, p->accepted_digest) == 0
            && lineage_text != NULL && strcmp(lineage_text, p->lineage) == 0 && counter == p->counter;
    if (ok) p->lc_armed = 1;
    KOLO_UNLOCK();
    free(rom_id); free(lineage_text); free(digest_text);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The regional base receipt must be the save this owner holds, at its current frame. */
static int regional_base_matches(JNIEnv *env, profile *p, jlong frame, jstring rom, jstring lineage, jstring digest,
        jlong counter) {
    char *rom_id = jni_string(env, rom), *lineage_text = jni_string(env, lineage), *digest_text = jni_string(env, digest);
    int ok = p != NULL && p->state == READY && p->has_accepted && frame == p->frame
            && rom_id != NULL && strcmp(rom_id, p->rom_id) == 0
            && lineage_text != NULL && strcmp(lineage_text, p->lineage) == 0
            && digest_text != NULL && strcmp(digest_text, p->accepted_digest) == 0 && counter == p->counter;
    free(rom_id); free(lineage_text); free(digest_text);
    return ok;
}

/* The manifest names the request's nonce, credential digest, region revision and base save. */
static int regional_reply_bound(JNIEnv *env, jbyteArray response, jstring nonce, jstring credential,
        jlong region_revision, jstring digest) {
    size_t length;
    unsigned char *bytes = jni_bytes(env, response, &length);
    char *nonce_text = jni_string(env, nonce), *credential_text = jni_string(env, credential);
    char *digest_text = jni_string(env, digest);
    json_arena *arena = json_arena_new();
    jv *root = bytes != NULL && arena != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    const char *named = json_get_string(root, "nonce"), *holder = json_get_string(root, "credential_digest");
    const char *base = json_get_string(json_get_object(root, "receipt"), "digest");
    jv *revision = json_get(root, "region_revision");
    int ok = named != NULL && nonce_text != NULL && strcmp(named, nonce_text) == 0
            && holder != NULL && credential_text != NULL && strcmp(holder, credential_text) == 0
            && base != NULL && digest_text != NULL && strcmp(base, digest_text) == 0
            && revision != NULL && revision->type == JV_INT && revision->integer == region_revision;
    json_arena_free(arena);
    free(bytes); free(nonce_text); free(credential_text); free(digest_text);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_installRegionalPolicyWithGeography(JNIEnv *env,
        jclass type, jlong owner, jlong generation, jlong frame, jstring account, jstring player, jstring rom,
        jstring campaign, jstring lineage, jlong revision, jstring digest, jlong counter, jlong region_revision,
        jstring nonce, jstring credential, jbyteArray response, jstring geography, jboolean hardcore,
        jboolean has_receipt) {
    (void) type; (void) account; (void) player; (void) campaign; (void) revision; (void) hardcore; (void) has_receipt;
    char *policy = jni_string(env, geography);
    int bound = regional_reply_bound(env, response, nonce, credential, region_revision, digest);
    WITH_PROFILE(owner, generation);
    int ok = bound && regional_base_matches(env, p, frame, rom, lineage, digest, counter);
    if (ok) { p->regional_installed = 1; p->regional_geography = policy != NULL; }
    KOLO_UNLOCK();
    free(policy);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_validateRegionalPolicy(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) env; (void) type;
    WITH_PROFILE(owner, generation);
    /* The inventory revision never changes here (it models no catches), so an installed route stays valid. */
    int valid = p != NULL && p->regional_installed;
    KOLO_UNLOCK();
    return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_beginRegionalInventoryRefreshWithGeography(
        JNIEnv *env, jclass type, jlong owner, jlong generation, jlong frame, jstring account, jstring player,
        jstring rom, jstring campaign, jstring lineage, jlong revision, jstring digest, jlong counter,
        jlong region_revision, jstring nonce, jstring credential, jstring geography, jlong now) {
    (void) type; (void) account; (void) player; (void) campaign; (void) revision; (void) region_revision;
    (void) nonce; (void) credential; (void) geography; (void) now;
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && p->regional_installed && regional_base_matches(env, p, frame, rom, lineage, digest, counter);
    if (ok) { p->state = SAVING; p->refresh = 1; p->write_started = 1; p->phase_frames = 0; }
    KOLO_UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloProfileNative_advanceRegionalInventoryRefresh(JNIEnv *env,
        jclass type, jlong owner, jlong generation, jlong now, jint completed) {
    (void) env; (void) type; (void) now;
    WITH_PROFILE(owner, generation);
    jint frames = p == NULL || p->state == FAILED ? -1 : 0;
    if (p != NULL && p->state == SAVING && p->refresh) {
        frames = advance_phase(p, completed, REFRESH_FRAMES);
        if (p->phase_frames >= REFRESH_FRAMES) {
            p->state = READY; p->refresh = 0; p->write_started = 0; p->phase_frames = 0;
        }
    }
    KOLO_UNLOCK();
    return frames;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_holdRegionalPolicy(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong frame) {
    (void) env; (void) type; (void) frame;
    WITH_PROFILE(owner, generation);
    KOLO_UNLOCK();
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_retireRegionalPolicy(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong frame) {
    (void) env; (void) type; (void) frame;
    WITH_PROFILE(owner, generation);
    if (p != NULL) { p->regional_installed = 0; p->regional_geography = 0; }
    KOLO_UNLOCK();
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

/* ---- Nuzlocke hooks of the profile owner ---- */

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_prepareNuzlocke(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jbyteArray dead) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, dead, &length);
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && p->kind == 2 && bytes != NULL;
    if (ok) { free(p->nuzlocke_dead); p->nuzlocke_dead = bytes; p->nuzlocke_dead_length = length; bytes = NULL; }
    KOLO_UNLOCK();
    free(bytes);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_setPendingNuzlockeCatches(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jbyteArray catches) {
    (void) type;
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && catches != NULL;
    if (ok) p->pending_catches_length = (size_t) (*env)->GetArrayLength(env, catches);
    KOLO_UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_pendingNuzlockeEvent(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    sb out = {0};
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->nuzlocke_kind != 0)
        sb_printf(&out, "{\"generation\":%lld,\"kind\":%d,\"sequence\":%lld}", (long long) p->generation,
                p->nuzlocke_kind, p->nuzlocke_sequence);
    KOLO_UNLOCK();
    return out.length > 0 ? jni_new_buffer(env, &out) : NULL;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_acknowledgeNuzlockeEvent(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jlong event, jlong sequence, jint permission, jlong now) {
    (void) env; (void) type; (void) permission; (void) now;
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && p->nuzlocke_kind != 0 && event == p->generation && sequence == p->nuzlocke_sequence;
    if (ok) p->nuzlocke_kind = 0;
    KOLO_UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* A checkpoint is the accepted save the run's rules stand on, or (recovering) that save's next
 * counter stamped into the held image: {baselineSHA256, saveCounter, image}. */
static jbyteArray nuzlocke_save(JNIEnv *env, jlong owner, jlong generation, int next) {
    sb out = {0};
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->kind == 2 && p->has_accepted) {
        unsigned long long counter = ((unsigned long long) (p->counter < 0 ? 0 : p->counter) + (next ? 1 : 0)) & 0xFFFFFFFFULL;
        unsigned char *image = next ? p->image : p->accepted;
        if (next) stamp(image, counter, p->lineage, p->frame < 1 ? 1 : p->frame);
        sb_puts(&out, "{\"baselineSHA256\":");
        sb_json_cstring(&out, p->accepted_digest);
        sb_puts(&out, ",\"image\":\"");
        sb_base64(&out, image, IMAGE_SIZE);
        sb_printf(&out, "\",\"saveCounter\":%llu}", counter);
    }
    KOLO_UNLOCK();
    return out.length > 0 ? jni_new_buffer(env, &out) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_captureNuzlockeCheckpoint(JNIEnv *env,
        jclass type, jlong owner, jlong generation, jbyteArray event) {
    (void) type; (void) event;
    return nuzlocke_save(env, owner, generation, 0);
}

/* Projections and recovery baselines read and rewrite the party inside the save: game work. They
 * answer with the callers' own failure value. */

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_projectNuzlockeHeldSave(JNIEnv *env,
        jclass type, jlong owner, jlong generation, jbyteArray checkpoint, jbyteArray dead) {
    (void) env; (void) type; (void) owner; (void) generation; (void) checkpoint; (void) dead;
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_recoverNuzlockeCheckpoint(JNIEnv *env,
        jclass type, jlong owner, jlong generation, jbyteArray checkpoint, jbyteArray dead) {
    (void) type; (void) checkpoint; (void) dead;
    return nuzlocke_save(env, owner, generation, 1);
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloProfileNative_applyNuzlockeRecoveryBaseline(JNIEnv *env,
        jclass type, jlong owner, jlong generation, jbyteArray event, jbyteArray checkpoint, jbyteArray planned,
        jstring digest) {
    (void) env; (void) type; (void) owner; (void) generation; (void) event; (void) checkpoint; (void) planned; (void) digest;
    return JNI_FALSE;
}

/* Quarantine moves the dead out of the party: there is no party here, so nothing changes. */
JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_quarantineNuzlocke(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jbyteArray dead) {
    (void) type; (void) dead;
    WITH_PROFILE(owner, generation);
    int ok = p != NULL && p->kind == 2;
    KOLO_UNLOCK();
    return ok ? jni_new_bytes(env, "{\"changed\":false,\"moved\":0}", 27) : NULL;
}

/* ---- trades of the profile owner ----
 * A trade owner holds the accepted save as its baseline. Its party and the record a trade
 * writes follow the stand-in's party layout (kolo_trade.c), which the server stand-in shares:
 *  - beginTrade at READY (admitted, with an accepted save) owns the trade at once: state "held",
 *    a fresh token; the baseline is the accepted save (no extra SAVE is made first).
 *    recoverTrade does the same for a recovered receipt; refresh keeps "held"; release ends it.
 *  - stageTrade reads the debt the reply carries ("debt", or the work's "debt"): its "slot" (the
 *    slot this side gives), "incoming" (base64 of the 100-byte record it receives) and optional
 *    "evolution" {to_species, move_choices:[{move, slot}]}; the plan names them with the
 *    baseline digest, and plan_digest is the SHA-256 of the plan's canonical JSON.
 *  - applyTrade writes the incoming record into that slot (evolved: species = to_species, each
 *    chosen move into its slot) and completes a SAVE of it: a successor of the baseline
 *    (counter + 1, previous digest = the baseline's) in the mailbox, trade_mailbox "delivery",
 *    state "pendingDelivery". acknowledgeTrade (collect) accepts it and goes to "collected".
 *  - tradeEvolutionPreview offers the incoming record's move (+22) once, while no choice is made
 *    and it evolves when traded (+20); otherwise it is "ready". */

static jbyteArray refusal(JNIEnv *env, jlong owner, jlong generation, const char *reason) {
    WITH_PROFILE(owner, generation);
    KOLO_UNLOCK();
    if (p == NULL) return NULL;
    char text[64];
    snprintf(text, sizeof text, "{\"error\":\"%s\"}", reason);
    return bytes_of(env, text);
}

/* The owner whose trade token matches, under the lock; NULL otherwise. */
static profile *trade_owner(JNIEnv *env, jlong owner, jlong generation, jstring token) {
    char *text = jni_string(env, token);
    profile *p = profile_find(owner, generation);
    int match = p != NULL && p->trade_owned && text != NULL && strcmp(text, p->trade_token) == 0;
    free(text);
    return match ? p : NULL;
}

static void trade_own(profile *p) {
    unsigned char uuid[16];
    p->trade_owned = p->trade_active = 1;
    p->trade_delivery = p->trade_staged = 0;
    strcpy(p->trade_state, "held");
    random_hex(p->trade_token, 32);
    random_bytes(uuid, sizeof uuid);
    uuid[6] = (uuid[6] & 0x0F) | 0x40;
    uuid[8] = (uuid[8] & 0x3F) | 0x80;
    char hex[33];
    hex_encode(uuid, 16, hex);
    snprintf(p->cartridge, sizeof p->cartridge, "%.8s-%.4s-%.4s-%.4s-%.12s", hex, hex + 8, hex + 12, hex + 16, hex + 20);
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_tradeStatus(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    char text[256];
    WITH_PROFILE(owner, generation);
    if (p != NULL && p->trade_owned)
        snprintf(text, sizeof text, "{\"active\":%s,\"delivery\":%s,\"frame\":%lld,\"generation\":%lld,\"owned\":true,"
                "\"state\":\"%s\",\"token\":\"%s\"}", p->trade_active ? "true" : "false",
                p->trade_delivery ? "true" : "false", p->frame, (long long) p->generation, p->trade_state, p->trade_token);
    else if (p != NULL)
        snprintf(text, sizeof text, "{\"active\":false,\"delivery\":false,\"frame\":%lld,\"generation\":%lld,\"owned\":false}",
                p->frame, (long long) p->generation);
    KOLO_UNLOCK();
    return p != NULL ? bytes_of(env, text) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_beginTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring account, jstring profile_id, jlong now) {
    (void) type; (void) account; (void) profile_id; (void) now;
    WITH_PROFILE(owner, generation);
    int ready = p != NULL && p->state == READY && p->admitted && p->has_accepted && !p->trade_owned;
    if (ready) trade_own(p);
    KOLO_UNLOCK();
    return ready ? bytes_of(env, "{}") : refusal(env, owner, generation, "notReady");
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_resumeTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token) {
    (void) type;
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    if (p != NULL) p->trade_active = 1;
    KOLO_UNLOCK();
    return p != NULL ? bytes_of(env, "{}") : refusal(env, owner, generation, "notOwned");
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_refreshTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token, jlong now) {
    (void) type; (void) now;
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    int held = p != NULL && !p->trade_delivery;
    if (held) { strcpy(p->trade_state, "held"); p->trade_staged = 0; }
    KOLO_UNLOCK();
    return held ? bytes_of(env, "{}") : refusal(env, owner, generation, "notOwned");
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_releaseTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token) {
    (void) type;
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    if (p != NULL) p->trade_owned = p->trade_active = p->trade_delivery = p->trade_staged = 0;
    profile *any = profile_find(owner, generation);
    KOLO_UNLOCK();
    /* Releasing what is not owned leaves nothing to release. */
    return any != NULL ? bytes_of(env, "{}") : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_recoverTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring account, jstring profile_id, jlong credential, jbyteArray descriptor,
        jbyteArray response) {
    (void) type; (void) account; (void) profile_id; (void) credential; (void) descriptor; (void) response;
    WITH_PROFILE(owner, generation);
    int ready = p != NULL && p->state == READY && p->has_accepted && !p->trade_owned;
    if (ready) trade_own(p);
    KOLO_UNLOCK();
    return ready ? bytes_of(env, "{}") : refusal(env, owner, generation, "notReady");
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_tradeBaseline(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token, jbyteArray receipt) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, receipt, &length);
    json_arena *arena = json_arena_new();
    jv *value = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    const char *digest = json_get_string(value, "digest"), *rom = json_get_string(value, "rom");
    const char *lineage = json_get_string(value, "lineage");
    jv *counter = json_get(value, "counter");
    sb out = { 0 };
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    /* The baseline is the accepted save, so the receipt must name exactly it. */
    int ok = p != NULL && p->has_accepted && digest != NULL && strcmp(digest, p->accepted_digest) == 0
            && rom != NULL && strcmp(rom, p->rom_id) == 0 && lineage != NULL && strcmp(lineage, p->lineage) == 0
            && counter != NULL && counter->type == JV_INT && counter->integer == p->counter
            && json_get_string(value, "account") && json_get_string(value, "player")
            && json_get_string(value, "campaign");
    if (ok) {
        sb_puts(&out, "{\"account\":");
        sb_json_cstring(&out, json_get_string(value, "account"));
        sb_puts(&out, ",\"campaign\":");
        sb_json_cstring(&out, json_get_string(value, "campaign"));
        sb_printf(&out, ",\"cartridge\":\"%s\",\"count\":%d,\"counter\":%lld,\"digest\":\"%s\",\"frame\":%lld,"
                "\"generation\":%lld,\"lineage\":\"%s\",\"party\":\"", p->cartridge, party_count(p->accepted),
                p->counter, p->accepted_digest, p->frame < 1 ? 1 : p->frame, (long long) p->generation, p->lineage);
        sb_base64(&out, p->accepted, PARTY_SLOTS * SLOT_SIZE);
        sb_puts(&out, "\",\"player\":");
        sb_json_cstring(&out, json_get_string(value, "player"));
        sb_printf(&out, ",\"rom\":\"%s\",\"schema\":1}", p->rom_id);
    }
    KOLO_UNLOCK();
    json_arena_free(arena);
    free(bytes);
    if (!ok) { sb_free(&out); return refusal(env, owner, generation, "notOwned"); }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_copyTradeBaseline(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token) {
    (void) type;
    jbyteArray result = NULL;
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    if (p != NULL && p->has_accepted) result = jni_new_bytes(env, p->accepted, IMAGE_SIZE);
    KOLO_UNLOCK();
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_stageTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token, jlong credential, jbyteArray descriptor, jbyteArray response) {
    (void) type; (void) credential; (void) descriptor;
    size_t length;
    unsigned char *bytes = jni_bytes(env, response, &length);
    json_arena *arena = json_arena_new();
    jv *reply = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    jv *debt = json_get_object(reply, "debt");
    if (debt == NULL) debt = json_get_object(json_get_object(reply, "work"), "debt");
    jv *slot = json_get(debt, "slot"), *evolution = json_get_object(debt, "evolution");
    jv *to = json_get(evolution, "to_species"), *choices = json_get(evolution, "move_choices");
    const char *baseline = json_get_string(json_get_object(debt, "baseline"), "digest");
    unsigned char incoming[SLOT_SIZE];
    sb plan = { 0 }, out = { 0 };
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    int ok = p != NULL && !p->trade_delivery && p->state == READY && baseline != NULL
            && strcmp(baseline, p->accepted_digest) == 0 && slot != NULL && slot->type == JV_INT
            && slot->integer >= 0 && slot->integer < party_count(p->accepted)
            && base64_decode_exact(json_get_string(debt, "incoming"), incoming, SLOT_SIZE) && party_filled(incoming)
            && (evolution == NULL || (to != NULL && to->type == JV_INT && to->integer >= 1 && to->integer <= 9999));
    if (ok) {
        p->trade_slot = (int) slot->integer;
        memcpy(p->trade_incoming, incoming, SLOT_SIZE);
        p->trade_to = evolution != NULL ? (unsigned) to->integer : 0;
        p->trade_moves = 0;
        for (size_t i = 0; choices != NULL && choices->type == JV_ARRAY && i < choices->count && i < 16; i++) {
            jv *move = json_get(choices->items[i], "move"), *at = json_get(choices->items[i], "slot");
            if (move == NULL || move->type != JV_INT || at == NULL) continue;
            p->trade_move[p->trade_moves] = (unsigned) move->integer;
            p->trade_move_slot[p->trade_moves++] = at->type == JV_INT && at->integer >= 0 && at->integer < 4
                    ? (int) at->integer : -1;
        }
        sb_printf(&plan, "{\"digest\":\"%s\",\"frame\":%lld,\"generation\":%lld,\"incoming\":\"", p->accepted_digest,
                p->frame < 1 ? 1 : p->frame, (long long) p->generation);
        sb_base64(&plan, incoming, SLOT_SIZE);
        sb_printf(&plan, "\",\"slot\":%d,\"to_species\":%u,\"token\":\"%s\"}", p->trade_slot, p->trade_to, p->trade_token);
        sha256_hex(plan.data, plan.length, p->plan_digest);
        sb_puts(&out, "{\"plan\":");
        sb_put(&out, plan.data, plan.length);
        sb_printf(&out, ",\"plan_digest\":\"%s\"}", p->plan_digest);
        p->trade_staged = 1;
        strcpy(p->trade_state, "staged");
    }
    KOLO_UNLOCK();
    sb_free(&plan);
    json_arena_free(arena);
    free(bytes);
    if (!ok) { sb_free(&out); return refusal(env, owner, generation, "invalidDebt"); }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_applyTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token, jstring digest, jlong now) {
    (void) type; (void) now;
    char *plan = jni_string(env, digest);
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    int ok = p != NULL && p->trade_staged && p->state == READY && plan != NULL && strcmp(plan, p->plan_digest) == 0;
    if (ok) {
        unsigned char *slot = p->image + p->trade_slot * SLOT_SIZE;
        memcpy(p->image, p->accepted, IMAGE_SIZE);
        memcpy(slot, p->trade_incoming, SLOT_SIZE);
        if (p->trade_to != 0) {
            party_put_u16(slot, 0, p->trade_to);
            party_put_u16(slot, 20, 0);
            party_put_u16(slot, 22, 0);
            for (int i = 0; i < p->trade_moves; i++)
                if (p->trade_move_slot[i] >= 0) party_put_u16(slot, 24 + 2 * p->trade_move_slot[i], p->trade_move[i]);
        }
        p->frame++;
        make_mailbox(p);
        p->trade_staged = 0;
        p->trade_delivery = 1;
        strcpy(p->trade_state, "pendingDelivery");
    }
    KOLO_UNLOCK();
    free(plan);
    return ok ? bytes_of(env, "{}") : refusal(env, owner, generation, "notStaged");
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_acknowledgeTrade(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token, jlong credential, jbyteArray descriptor, jbyteArray response,
        jlong now) {
    (void) type; (void) credential; (void) descriptor; (void) now;
    size_t length;
    unsigned char *bytes = jni_bytes(env, response, &length);
    json_arena *arena = json_arena_new();
    jv *reply = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    const char *digest = json_get_string(json_get_object(reply, "receipt"), "digest");
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    /* Collecting accepts the delivered save the service's receipt names. */
    int ok = p != NULL && p->trade_delivery && p->state == PENDING_SAVE && p->has_mailbox && digest != NULL
            && strcmp(digest, p->mailbox_digest) == 0;
    if (ok) {
        memcpy(p->accepted, p->mailbox, IMAGE_SIZE);
        memcpy(p->accepted_digest, p->mailbox_digest, 65);
        memcpy(p->lineage, p->mailbox_lineage, 9);
        p->counter = (long long) p->mailbox_counter;
        p->has_mailbox = 0;
        p->unsaved = 0;
        p->state = READY;
        p->phase_frames = 0;
        strcpy(p->trade_state, "collected");
    }
    KOLO_UNLOCK();
    json_arena_free(arena);
    free(bytes);
    return ok ? bytes_of(env, "{}") : refusal(env, owner, generation, "notDelivered");
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_tradeDisplayNames(JNIEnv *env, jclass type,
        jlong owner, jlong generation) {
    (void) type;
    WITH_PROFILE(owner, generation);
    KOLO_UNLOCK();
    /* The stand-in holds no species or move names. */
    return p != NULL ? bytes_of(env, "{}") : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloProfileNative_tradeEvolutionPreview(JNIEnv *env, jclass type,
        jlong owner, jlong generation, jstring token, jbyteArray request) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, request, &length);
    json_arena *arena = json_arena_new();
    jv *value = bytes != NULL ? json_parse(arena, (const char *) bytes, length) : NULL;
    jv *choices = json_get(value, "move_choices");
    unsigned char incoming[SLOT_SIZE];
    int ok = choices != NULL && choices->type == JV_ARRAY
            && base64_decode_exact(json_get_string(value, "incoming"), incoming, SLOT_SIZE);
    KOLO_LOCK();
    profile *p = trade_owner(env, owner, generation, token);
    KOLO_UNLOCK();
    json_arena_free(arena);
    free(bytes);
    if (p == NULL || !ok) return refusal(env, owner, generation, "notOwned");
    unsigned move = party_u16(incoming, 22);
    if (choices->count > 0 || party_u16(incoming, 20) == 0 || move < 1 || move > 354)
        return bytes_of(env, "{\"state\":\"ready\"}");
    char text[160];
    unsigned moves[4];
    for (int i = 0; i < 4; i++) { moves[i] = party_u16(incoming, 24 + 2 * i); if (moves[i] > 354) moves[i] = 0; }
    snprintf(text, sizeof text, "{\"move\":%u,\"moves\":[%u,%u,%u,%u],\"protected_slots\":[],\"state\":\"choice\"}",
            move, moves[0], moves[1], moves[2], moves[3]);
    return bytes_of(env, text);
}

/* ======================================================================================
 * KoloFerryNative: destination runs. The context JSON carries mode, rom and generation (and
 * the base digest for successor and social runs); the run takes 60 frames, then holds its save.
 * ====================================================================================== */

typedef struct ferry {
    struct ferry *next;
    jlong handle, generation;
    unsigned char *rom;
    size_t rom_length;
    char rom_id[41];
    int fresh;
    int has_previous;
    char previous_digest[65];
    char lineage[9];
    unsigned long long counter;
    long long frame;
    int state; /* 0 running, 1 save ready */
    unsigned char image[IMAGE_SIZE];
    char digest[65];
    unsigned char *sealed;
    size_t sealed_length;
} ferry;

static ferry *ferries;

static ferry *ferry_find(jlong handle, jlong generation) {
    for (ferry *f = ferries; f != NULL; f = f->next) if (f->handle == handle && f->generation == generation) return f;
    return NULL;
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloFerryNative_create(JNIEnv *env, jclass type, jbyteArray rom,
        jbyteArray context, jbyteArray base) {
    (void) type;
    size_t rom_length, context_length, base_length;
    unsigned char *rom_bytes = jni_bytes(env, rom, &rom_length);
    unsigned char *context_bytes = jni_bytes(env, context, &context_length);
    unsigned char *base_bytes = jni_bytes(env, base, &base_length);
    json_arena *arena = json_arena_new();
    jv *config = context_bytes != NULL ? json_parse(arena, (const char *) context_bytes, context_length) : NULL;
    jv *generation = json_get(config, "generation");
    const char *mode = json_get_string(config, "mode"), *rom_id = json_get_string(config, "rom");
    const char *digest = json_get_string(config, "digest");
    ferry *f = NULL;
    jlong handle = 0;
    int fresh = mode != NULL && strcmp(mode, "fresh") == 0;
    int valid = config != NULL && config->type == JV_OBJECT && generation != NULL && generation->type == JV_INT
            && generation->integer > 0 && mode != NULL
            && (fresh || strcmp(mode, "successor") == 0 || strcmp(mode, "social") == 0)
            && is_hex(rom_id, 40) && rom_bytes != NULL && rom_length > 0 && (long) rom_length <= MAX_ROM;
    if (valid && !fresh) {
        /* The base save must be the exact bytes the context names. */
        char actual[65];
        valid = base_bytes != NULL && base_length == IMAGE_SIZE && is_hex(digest, 64);
        if (valid) { sha256_hex(base_bytes, IMAGE_SIZE, actual); valid = strcmp(actual, digest) == 0; }
    }
    if (!valid || (f = calloc(1, sizeof *f)) == NULL) goto done;
    f->generation = generation->integer;
    f->rom = rom_bytes; rom_bytes = NULL;
    f->rom_length = rom_length;
    memcpy(f->rom_id, rom_id, 41);
    f->fresh = fresh;
    if (fresh) {
        /* A new game in the destination: an erased cartridge, its first save is counter 1. */
        memset(f->image, 0xFF, IMAGE_SIZE);
        mint_lineage(f->lineage, f->rom_id, f->generation, 0);
        f->counter = 1;
    } else {
        unsigned long long previous;
        memcpy(f->image, base_bytes, IMAGE_SIZE);
        f->has_previous = 1;
        memcpy(f->previous_digest, digest, 65);
        /* Stand-in choice: the lineage continues as the first 8 hex of the base digest. */
        memcpy(f->lineage, digest, 8);
        f->lineage[8] = 0;
        f->counter = stamped_counter(base_bytes, &previous) ? ((previous + 1) & 0xFFFFFFFFULL) : 1;
    }
    KOLO_LOCK();
    f->handle = handle = kolo_next_handle();
    f->next = ferries;
    ferries = f;
    KOLO_UNLOCK();
done:
    json_arena_free(arena);
    free(rom_bytes); free(context_bytes); free(base_bytes);
    return handle;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloFerryNative_destroy(JNIEnv *env, jclass type, jlong handle,
        jlong generation) {
    (void) env; (void) type;
    ferry *found = NULL;
    KOLO_LOCK();
    for (ferry **at = &ferries; *at != NULL; at = &(*at)->next) {
        if ((*at)->handle == handle && (*at)->generation == generation) { found = *at; *at = found->next; break; }
    }
    KOLO_UNLOCK();
    if (found != NULL) { free(found->rom); free(found->sealed); free(found); }
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloFerryNative_advance(JNIEnv *env, jclass type, jlong handle,
        jlong generation, jint maximum) {
    (void) env; (void) type;
    KOLO_LOCK();
    ferry *f = ferry_find(handle, generation);
    jint frames = f == NULL ? -1 : 0;
    if (f != NULL && f->state == 0 && maximum > 0) {
        frames = FERRY_FRAMES - (jint) f->frame;
        if (frames > maximum) frames = maximum;
        f->frame += frames;
        if (f->frame >= FERRY_FRAMES) {
            stamp(f->image, f->counter, f->lineage, f->frame);
            sha256_hex(f->image, IMAGE_SIZE, f->digest);
            f->state = 1;
        }
    }
    KOLO_UNLOCK();
    return frames;
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloFerryNative_metadata(JNIEnv *env, jclass type, jlong handle,
        jlong generation) {
    (void) type;
    sb out = { 0 };
    KOLO_LOCK();
    ferry *f = ferry_find(handle, generation);
    if (f != NULL && f->state == 0) {
        sb_printf(&out, "{\"frame\":%lld,\"fresh\":%s,\"generation\":%lld,\"rom\":\"%s\",\"state\":0}",
                f->frame, f->fresh ? "true" : "false", (long long) f->generation, f->rom_id);
    } else if (f != NULL) {
        sb_printf(&out, "{\"counter\":%llu,\"digest\":\"%s\",\"frame\":%lld,\"fresh\":%s,\"generation\":%lld",
                f->counter, f->digest, f->frame, f->fresh ? "true" : "false", (long long) f->generation);
        sb_printf(&out, ",\"lineage\":\"%s\",\"previous_digest\":", f->lineage);
        sb_json_cstring(&out, f->has_previous ? f->previous_digest : NULL);
        sb_puts(&out, ",\"previous_lineage\":");
        sb_json_cstring(&out, f->has_previous ? f->lineage : NULL);
        sb_printf(&out, ",\"rom\":\"%s\",\"state\":1}", f->rom_id);
    }
    KOLO_UNLOCK();
    if (f == NULL) { sb_free(&out); return NULL; }
    return jni_new_buffer(env, &out);
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloFerryNative_image(JNIEnv *env, jclass type, jlong handle,
        jlong generation) {
    (void) type;
    jbyteArray result = NULL;
    KOLO_LOCK();
    ferry *f = ferry_find(handle, generation);
    if (f != NULL && f->state == 1) result = jni_new_bytes(env, f->image, IMAGE_SIZE);
    KOLO_UNLOCK();
    return result;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloFerryNative_sealAfterJournal(JNIEnv *env, jclass type,
        jlong handle, jlong generation, jbyteArray journal) {
    (void) type;
    size_t length;
    unsigned char *bytes = jni_bytes(env, journal, &length);
    KOLO_LOCK();
    ferry *f = ferry_find(handle, generation);
    int sealed = f != NULL && f->state == 1 && f->sealed == NULL && bytes != NULL && length > 0;
    if (sealed) { f->sealed = bytes; f->sealed_length = length; bytes = NULL; }
    KOLO_UNLOCK();
    free(bytes);
    return sealed ? JNI_TRUE : JNI_FALSE;
}

/* ======================================================================================
 * KoloBattleNative: one battle at a time. Lockstep over both players' keys; no battle is
 * simulated, so no winner is ever judged (the service ends the match) and the picture is plain.
 * ====================================================================================== */

#define BATTLE_MAX_FRAMES 108000
#define BATTLE_PACKET 1336
#define BATTLE_KEYS (BATTLE_MAX_FRAMES + 256)
#define BATTLE_FPS 59.727500569606
#define BATTLE_END 600                /* frames of one stand-in battle (about 10 s) */

static struct {
    int opened, started;
    char *path;
    unsigned char packet[BATTLE_PACKET];
    int slot, delay, report_every;
    double start_time;
    long long accounted;
    int frame;
    unsigned char own[BATTLE_KEYS], peer[BATTLE_KEYS];
    int own_end, peer_end, acked;
    uint64_t hash;
    int report_pending, pressed[2];
    long long report_frame;
    uint64_t report_hash;
    int waiting;
    long long audio;
} battle;

static void battle_reset(void) {
    free(battle.path);
    memset(&battle, 0, sizeof battle);
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_open(JNIEnv *env, jclass type, jstring path,
        jbyteArray packet) {
    (void) type;
    char *file = jni_string(env, path);
    size_t length;
    unsigned char *bytes = jni_bytes(env, packet, &length);
    FILE *check = file != NULL ? fopen(file, "rb") : NULL;
    int ok = check != NULL && bytes != NULL && length == BATTLE_PACKET;
    if (check != NULL) fclose(check);
    KOLO_LOCK();
    if (ok) {
        battle_reset();
        battle.opened = 1;
        battle.path = file; file = NULL;
        memcpy(battle.packet, bytes, BATTLE_PACKET);
    }
    KOLO_UNLOCK();
    free(file); free(bytes);
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_start(JNIEnv *env, jclass type, jint slot, jint delay,
        jint report_every, jdouble now) {
    (void) env; (void) type;
    int ok;
    KOLO_LOCK();
    ok = battle.opened && !battle.started && (slot == 0 || slot == 1) && delay >= 1 && delay <= 120
            && report_every >= 1 && report_every <= BATTLE_MAX_FRAMES;
    if (ok) {
        battle.started = 1;
        battle.slot = slot;
        battle.delay = delay;
        battle.report_every = report_every;
        battle.start_time = now;
        battle.hash = 14695981039346656037ULL; /* FNV-1a offset basis */
        /* The first `delay` frames of each side carry no input. */
        battle.own_end = delay;
    }
    KOLO_UNLOCK();
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_restoreOwn(JNIEnv *env, jclass type, jint from,
        jintArray data, jint length) {
    (void) type;
    int ok;
    KOLO_LOCK();
    ok = battle.started && data != NULL && from >= 0 && length >= 0 && from <= battle.own_end
            && length <= (*env)->GetArrayLength(env, data) && from + length <= BATTLE_KEYS;
    if (ok && length > 0) {
        jint *keys = malloc(sizeof(jint) * (size_t) length);
        if (keys == NULL) ok = 0;
        else {
            (*env)->GetIntArrayRegion(env, data, 0, length, keys);
            for (int i = 0; i < length; i++) battle.own[from + i] = (unsigned char) (keys[i] & 0xF3);
            free(keys);
            if (from + length > battle.own_end) battle.own_end = from + length;
            /* History came from the service, so it is already acknowledged. */
            if (from + length > battle.acked) battle.acked = from + length;
        }
    }
    KOLO_UNLOCK();
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_tick(JNIEnv *env, jclass type, jdouble now,
        jint keys, jint speed) {
    (void) env; (void) type;
    jint result;
    KOLO_LOCK();
    if (!battle.started) {
        result = -2;
    } else {
        long long target = (long long) ((now - battle.start_time) * BATTLE_FPS);
        int budget = speed > 0 ? speed : 1;
        battle.waiting = 0;
        while (battle.accounted < target && budget-- > 0 && battle.frame < BATTLE_END) {
            /* This side's input is scheduled `delay` frames ahead. */
            while (battle.own_end <= battle.frame + battle.delay && battle.own_end < BATTLE_KEYS)
                battle.own[battle.own_end++] = (unsigned char) (keys & 0xF3);
            if (battle.frame >= battle.own_end || battle.frame >= battle.peer_end) { battle.waiting = 1; break; }
            unsigned char mine = battle.own[battle.frame], theirs = battle.peer[battle.frame];
            unsigned char pair[2] = { battle.slot == 0 ? mine : theirs, battle.slot == 0 ? theirs : mine };
            for (int i = 0; i < 2; i++) {
                battle.hash ^= pair[i]; battle.hash *= 1099511628211ULL;
                battle.pressed[i] += pair[i] & 1;
            }
            battle.frame++;
            battle.accounted++;
            audio_add(&battle.audio, 1);
            if (battle.frame % battle.report_every == 0) {
                battle.report_pending = 1;
                battle.report_frame = battle.frame;
                battle.report_hash = battle.hash;
                break; /* one report per tick, so none is overwritten */
            }
        }
        if (battle.accounted < target - 8) battle.accounted = target - 8; /* drop a long backlog */
        /* The side that held A on more frames wins; as many frames is a draw. */
        result = battle.frame < BATTLE_END ? -1 : battle.pressed[0] == battle.pressed[1] ? 2
                : battle.pressed[0] > battle.pressed[1] ? 0 : 1;
    }
    KOLO_UNLOCK();
    return result;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_frame(JNIEnv *env, jclass type) {
    (void) env; (void) type;
    KOLO_LOCK();
    jint frame = battle.frame;
    KOLO_UNLOCK();
    return frame;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloBattleNative_report(JNIEnv *env, jclass type, jlongArray values) {
    (void) type;
    int reported = 0;
    KOLO_LOCK();
    if (battle.report_pending && values != NULL && (*env)->GetArrayLength(env, values) >= 2) {
        jlong out[2] = { battle.report_frame, (jlong) battle.report_hash };
        (*env)->SetLongArrayRegion(env, values, 0, 2, out);
        battle.report_pending = 0;
        reported = 1;
    }
    KOLO_UNLOCK();
    return reported ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloBattleNative_waiting(JNIEnv *env, jclass type) {
    (void) env; (void) type;
    KOLO_LOCK();
    int waiting = battle.started && battle.waiting;
    KOLO_UNLOCK();
    return waiting ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_gg_almerel_android_KoloBattleNative_video(JNIEnv *env, jclass type, jint side,
        jintArray pixels) {
    (void) type;
    KOLO_LOCK();
    int drawn = battle.started && draw_picture(env, pixels, battle.frame, side == 0 ? 0x303060u : 0x603030u);
    KOLO_UNLOCK();
    return drawn ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_audioRate(JNIEnv *env, jclass type) {
    (void) env; (void) type;
    KOLO_LOCK();
    int opened = battle.opened;
    KOLO_UNLOCK();
    return opened ? AUDIO_RATE : 0;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_audio(JNIEnv *env, jclass type, jint side,
        jshortArray samples) {
    (void) type; (void) side;
    KOLO_LOCK();
    jint count = battle.started ? audio_read(env, &battle.audio, samples) : 0;
    KOLO_UNLOCK();
    return count;
}

JNIEXPORT jlong JNICALL Java_gg_almerel_android_KoloBattleNative_hash(JNIEnv *env, jclass type) {
    (void) env; (void) type;
    KOLO_LOCK();
    jlong hash = (jlong) battle.hash;
    KOLO_UNLOCK();
    return hash;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_outgoing(JNIEnv *env, jclass type, jintArray from,
        jintArray keys) {
    (void) type;
    jint count = -1;
    KOLO_LOCK();
    if (battle.started && from != NULL && keys != NULL && (*env)->GetArrayLength(env, from) >= 1) {
        jsize room = (*env)->GetArrayLength(env, keys);
        count = battle.own_end - battle.acked;
        if (count > 120) count = 120;
        if (count > room) count = room;
        if (count < 0) count = 0;
        jint start = battle.acked, copy[120];
        for (int i = 0; i < count; i++) copy[i] = battle.own[battle.acked + i];
        (*env)->SetIntArrayRegion(env, from, 0, 1, &start);
        if (count > 0) (*env)->SetIntArrayRegion(env, keys, 0, count, copy);
    }
    KOLO_UNLOCK();
    return count;
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_want(JNIEnv *env, jclass type) {
    (void) env; (void) type;
    KOLO_LOCK();
    jint want = battle.peer_end;
    KOLO_UNLOCK();
    return want;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloBattleNative_acked(JNIEnv *env, jclass type, jint count) {
    (void) env; (void) type;
    KOLO_LOCK();
    if (battle.started && count > battle.acked && count <= battle.own_end) battle.acked = count;
    KOLO_UNLOCK();
}

JNIEXPORT jint JNICALL Java_gg_almerel_android_KoloBattleNative_peer(JNIEnv *env, jclass type, jint from,
        jintArray data, jint length) {
    (void) type;
    int ok;
    KOLO_LOCK();
    ok = battle.started && data != NULL && from == battle.peer_end && length >= 0
            && length <= (*env)->GetArrayLength(env, data) && from + length <= BATTLE_KEYS;
    if (ok && length > 0) {
        jint *keys = malloc(sizeof(jint) * (size_t) length);
        if (keys == NULL) ok = 0;
        else {
            (*env)->GetIntArrayRegion(env, data, 0, length, keys);
            for (int i = 0; i < length; i++) battle.peer[from + i] = (unsigned char) (keys[i] & 0xF3);
            battle.peer_end = from + length;
            free(keys);
        }
    }
    KOLO_UNLOCK();
    return ok ? 0 : 1;
}

JNIEXPORT void JNICALL Java_gg_almerel_android_KoloBattleNative_close(JNIEnv *env, jclass type) {
    (void) env; (void) type;
    KOLO_LOCK();
    battle_reset();
    KOLO_UNLOCK();
}

/* ======================================================================================
 * KoloResourceNative: the follower pack. The stand-in decodes no sprites; the pack is a short
 * text derived from the source file's bytes (its SHA-256 and length), so it is deterministic.
 * ====================================================================================== */

static jbyteArray follower_pack(JNIEnv *env, jstring path, const char *magic) {
    char *file = jni_string(env, path);
    FILE *source = file != NULL ? fopen(file, "rb") : NULL;
    free(file);
    if (source == NULL) return NULL;
    sha256_ctx ctx;
    unsigned char chunk[65536], digest[32];
    unsigned long long length = 0;
    size_t n;
    sha256_init(&ctx);
    while ((n = fread(chunk, 1, sizeof chunk, source)) > 0) { sha256_update(&ctx, chunk, n); length += n; }
    int failed = ferror(source);
    fclose(source);
    if (failed || length == 0) return NULL;
    sha256_final(&ctx, digest);
    char hex[65], text[160];
    hex_encode(digest, 32, hex);
    snprintf(text, sizeof text, "%ssource-sha256 %s\nsource-length %llu\n", magic, hex, length);
    return bytes_of(env, text);
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloResourceNative_decodeSoulSilver(JNIEnv *env, jclass type,
        jstring path) {
    (void) type;
    return follower_pack(env, path, FOLLOWER_MAGIC);
}

JNIEXPORT jbyteArray JNICALL Java_gg_almerel_android_KoloResourceNative_decodeSoulSilverLegacy(JNIEnv *env,
        jclass type, jstring path) {
    (void) type;
    return follower_pack(env, path, FOLLOWER_LEGACY_MAGIC);
}
