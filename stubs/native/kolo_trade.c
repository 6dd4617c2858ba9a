/*
 * Stand-in for the KoloAndroidCore native library: the party records that its trade owner and
 * trade coordinator read out of a save. The real engine knows the game's own records; it is not
 * part of this project and is not rebuilt. This stand-in defines one plain party layout instead,
 * which the server stand-in (stubs/java/gg/almerel/android/TradeStandIn.java) shares:
 *
 *  - The party is bytes [0, 600) of the 131072-byte save image: six slots of 100 bytes.
 *  - A slot holds a creature when its species (u16 little-endian at +0) is 1..9999 and its
 *    level (u8 at +2) is 1..100. The party is packed: count = the filled slots before the first
 *    empty one. A new game's image (all 0xFF) therefore has an empty party.
 *  - +4..+19: its name, printable ASCII, NUL-padded (16 bytes).
 *  - +20: u16 LE, the species it becomes when traded (0: none); +22: u16 LE, the move (1..354)
 *    it would learn then (0: none); +24..+31: its four moves, u16 LE each (0: empty).
 *  - A row's digest is the SHA-256 of its 100 bytes. Presence shows a party as "species:level".
 *  - Names of species and moves are not held here: the Java side shows "Pokémon #n", "Move #n".
 */
#include "kolo_support.h"

#include <stdio.h>
#include <string.h>

unsigned party_u16(const unsigned char *slot, int at) {
    return (unsigned) slot[at] | (unsigned) slot[at + 1] << 8;
}

void party_put_u16(unsigned char *slot, int at, unsigned value) {
    slot[at] = (unsigned char) (value & 0xFF);
    slot[at + 1] = (unsigned char) (value >> 8 & 0xFF);
}

int party_filled(const unsigned char *slot) {
    unsigned species = party_u16(slot, 0);
    return species >= 1 && species <= 9999 && slot[2] >= 1 && slot[2] <= 100;
}

int party_count(const unsigned char *party) {
    int count = 0;
    while (count < PARTY_SLOTS && party_filled(party + count * SLOT_SIZE)) count++;
    return count;
}

/* Strict standard base64 (padded, canonical) of exactly length bytes into out. */
int base64_decode_exact(const char *text, unsigned char *out, size_t length) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    if (text == NULL || strlen(text) != (length + 2) / 3 * 4) return 0;
    size_t written = 0;
    for (size_t i = 0; text[i] != '\0'; i += 4) {
        uint32_t v = 0;
        int pad = 0;
        for (int j = 0; j < 4; j++) {
            const char *at = text[i + j] == '=' ? NULL : strchr(table, text[i + j]);
            if (text[i + j] == '=') pad++;
            else if (at == NULL || text[i + j] == '\0' || pad) return 0;
            v = v << 6 | (uint32_t) (at == NULL ? 0 : at - table);
        }
        unsigned char bytes[3] = { (unsigned char) (v >> 16), (unsigned char) (v >> 8), (unsigned char) v };
        for (int j = 0; j < 3 - pad; j++) {
            if (written >= length) return 0;
            out[written++] = bytes[j];
        }
    }
    return written == length;
}

/* The label of a species: names.species[n] when the caller gave one, else "Pokémon #n". */
static void species_name(sb *out, unsigned species, const jv *names) {
    jv *list = json_get(names, "species");
    if (list != NULL && list->type == JV_ARRAY && species < list->count
            && list->items[species]->type == JV_STRING && list->items[species]->string_length > 0) {
        sb_json_cstring(out, list->items[species]->string);
        return;
    }
    char label[32];
    snprintf(label, sizeof label, "Pok\xc3\xa9mon #%u", species);
    sb_json_cstring(out, label);
}

/* One "party" row of a filled slot: digest, level, name, selectable, slot, species. */
void party_row(sb *out, const unsigned char *slot, int index, const jv *names) {
    char digest[65], name[17];
    sha256_hex(slot, SLOT_SIZE, digest);
    size_t length = 0;
    while (length < 16 && slot[4 + length] >= 0x20 && slot[4 + length] < 0x7F) length++;
    memcpy(name, slot + 4, length);
    name[length] = '\0';
    sb_printf(out, "{\"digest\":\"%s\",\"level\":%d,\"name\":", digest, slot[2]);
    if (length > 0) sb_json_cstring(out, name); else species_name(out, party_u16(slot, 0), names);
    sb_printf(out, ",\"selectable\":true,\"slot\":%d,\"species\":%u}", index, party_u16(slot, 0));
}

/* The rows of a presence preview: "species:level" strings, empty strings skipped. */
int party_preview(sb *out, const jv *party, const jv *names) {
    if (party == NULL || party->type != JV_ARRAY || party->count > PARTY_SLOTS) return 0;
    sb_puts(out, "{\"party\":[");
    int rows = 0;
    for (size_t i = 0; i < party->count; i++) {
        unsigned species, level;
        char tail;
        if (party->items[i]->type != JV_STRING
                || sscanf(party->items[i]->string, "%u:%u%c", &species, &level, &tail) != 2
                || species < 1 || species > 9999 || level < 1 || level > 100) continue;
        if (rows++ > 0) sb_puts(out, ",");
        sb_printf(out, "{\"level\":%u,\"name\":", level);
        species_name(out, species, names);
        sb_printf(out, ",\"slot\":%zu,\"species\":%u}", i, species);
    }
    sb_puts(out, "]}");
    return 1;
}
