/*
 * Checks one parsed JSON migration record against the expected profile, ROM and region revision,
 * and packs it into fixed byte layouts. Each rule goes through the shared require check, which
 * throws IOException on the first failure, so a finished object holds only checked data: two
 * nonzero 32-byte digests, a 13-byte trainer block and 8 bytes per entry. Each 32-bit number is
 * written in four little-endian bytes.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MigrationObedienceRecord {
    final byte[] provenance, scope, trainer, entries;
    final long revision;

    MigrationObedienceRecord(Object root, String profile, String rom,
            long regionRevision) throws IOException {
        Map<String, Object> value = AccountJson.object(root);
        require(number(value, "v") == 1);
        revision = number(value, "revision");
        require(revision > 0
                && profile.equals(AccountJson.string(value, "profile"))
                && rom.equals(AccountJson.string(value, "rom"))
                && regionRevision > 0
                && number(value, "region_revision") == regionRevision);
        // Besides matching the rom argument, rom must be one of three fixed 40-character hex
        // values.
        require("964f951a0fdaf209e4ea1344883ef0d557bb3a80".equals(rom)
                || "891496dd316484c2bc99d63abe64b35a13ba34ce".equals(rom)
                || "207ed266cf2ebd209da0c0076eeda9c828d880f1".equals(rom));
        scope = hex(value.get("scope_digest"), 32);
        provenance = hex(value.get("provenance_digest"), 32);
        require(nonzero(scope) && nonzero(provenance));
        Map<String, Object> trainerValue = AccountJson.object(value.get("trainer"));
        byte[] name = hex(trainerValue.get("name"), 8);
        boolean seen = false;
        // The 8-byte name must contain at least one 0xFF byte; the mask compares the unsigned byte
        // value.
        for (byte b : name) {
            if ((b & 255) == 255) seen = true;
        }
        long gender = number(trainerValue, "gender");
        long id = number(trainerValue, "id");
        require(seen && gender >= 0 && gender <= 1 && id >= 0 && id <= 4294967295L);
        // Trainer layout: bytes 0 to 7 hold the name, byte 8 holds the gender (0 or 1), and bytes
        // 9 to 12 hold the id.
        trainer = new byte[13];
        System.arraycopy(name, 0, trainer, 0, 8);
        trainer[8] = (byte) gender;
        put(trainer, 9, id);
        Object entriesValue = value.get("entries");
        require(entriesValue instanceof List);
        List<?> rows = (List<?>) entriesValue;
        // Between 1 and 756 rows are allowed, so entries is at most 6048 bytes.
        require(!rows.isEmpty() && rows.size() <= 756);
        entries = new byte[rows.size() * 8];
        Set<String> seenRows = new HashSet<>();
        int offset = 0;
        for (Object row : rows) {
            Map<String, Object> entry = AccountJson.object(row);
            long pid = number(entry, "pid");
            long ot = number(entry, "ot");
            require(pid >= 0 && pid <= 4294967295L
                    && ot >= 0 && ot <= 4294967295L
                    && seenRows.add(pid + ":" + ot));
            // Each entry takes 8 bytes: the pid in the first four, then the ot.
            put(entries, offset, pid);
            put(entries, offset + 4, ot);
            offset += 8;
        }
    }

    private static long number(Map<String, Object> value, String key) throws IOException {
        return AccountJson.integer(value, key, false);
    }

    private static void require(boolean condition) throws IOException {
        ServiceSaveProtocol.require(condition);
    }

    private static boolean nonzero(byte[] value) {
        for (byte b : value) if (b != 0) return true;
        return false;
    }

    private static void put(byte[] out, int at, long value) {
        for (int i = 0; i < 4; i++) {
            // For 0x12345678 the bytes are 78 56 34 12; any bits above 32 are dropped.
            out[at + i] = (byte) (value >>> i * 8);
        }
    }

    private static byte[] hex(Object value, int length) throws IOException {
        require(value instanceof String);
        String text = (String) value;
        require(text.length() == length * 2);
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            char high = text.charAt(i * 2), low = text.charAt(i * 2 + 1);
            // Only lowercase hex is accepted, so "0aff" decodes to 0x0a, 0xff while "0AFF" is
            // rejected.
            require((high >= '0' && high <= '9' || high >= 'a' && high <= 'f')
                    && (low >= '0' && low <= '9' || low >= 'a' && low <= 'f'));
            out[i] = (byte) (Character.digit(high, 16) * 16
                    + Character.digit(low, 16));
        }
        return out;
    }
}
