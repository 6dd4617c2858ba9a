/*
 * Checks a record of seen and caught bit sets, one bit per each of 493 national entries, and
 * passes them to the native profile. apply drives the check, and bytes decodes the hex fields it
 * reads.
 */
package gg.almerel.android;

import java.util.Map;

final class SharedDexRecord {
    static final String POLICY = "kolo-dex-v1";
    static final String SCOPE = "national_493";
    static final int NATIONAL = 493;
    /**
     * Rounds up to whole bytes: (493 + 7) / 8 = 62 bytes, or 496 bits, three more than there are
     * entries.
     */
    static final int BYTES = (NATIONAL + 7) / 8;

    private SharedDexRecord() {}

    static boolean apply(long runtime, long profile, Object value) {
        // A value that is not a map returns true without calling native code. A wrong policy
        // returns false.
        if (!(value instanceof Map<?, ?>)) return true;
        Map<?, ?> record = (Map<?, ?>) value;
        if (!POLICY.equals(record.get("policy"))) return false;
        byte[] seen = bytes(record.get("seen"));
        byte[] caught = bytes(record.get("caught"));
        // Bits past the last national entry must be clear.
        if (seen == null || caught == null || ((seen[BYTES - 1] | caught[BYTES - 1]) & 0xe0) != 0)
            return false;
        return KoloProfileNative.setSharedDex(runtime, profile, seen, caught);
    }

    /**
     * Takes exactly 124 lowercase hex characters. Uppercase is rejected explicitly, because
     * Character.digit would accept it. Any failure returns null.
     */
    static byte[] bytes(Object value) {
        if (!(value instanceof String)) return null;
        String text = (String) value;
        if (text.length() != BYTES * 2) return null;
        byte[] output = new byte[BYTES];
        for (int index = 0; index < BYTES; index++) {
            int high = Character.digit(text.charAt(index * 2), 16);
            int low = Character.digit(text.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0 || Character.isUpperCase(text.charAt(index * 2))
                    || Character.isUpperCase(text.charAt(index * 2 + 1)))
                return null;
            output[index] = (byte) ((high << 4) | low);
        }
        return output;
    }
}
