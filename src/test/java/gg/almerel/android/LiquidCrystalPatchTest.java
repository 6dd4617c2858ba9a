/*
 * Tests how byte images are patched in the IPS format: a PATCH header, records that either write
 * bytes or repeat one byte, an EOF marker, and an optional three-byte length that cuts the result
 * short. ips builds such patches from record bytes and trailer bytes. The tests check the patched
 * output, that the source array is left as it was, and that malformed patches and an unexpected
 * source raise IOException.
 */
package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class LiquidCrystalPatchTest {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /**
     * Joins the header, the record bytes, the EOF marker and any trailer, in that order.
     */
    private static byte[] ips(int[] records, int... trailer) {
        byte[] head = "PATCH".getBytes(), end = "EOF".getBytes(), body = bytes(records), tail = bytes(trailer);
        byte[] out = Arrays.copyOf(head, head.length + body.length + end.length + tail.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        System.arraycopy(end, 0, out, head.length + body.length, end.length);
        System.arraycopy(tail, 0, out, head.length + body.length + end.length, tail.length);
        return out;
    }

    @Test
    public void appliesDataRunAndGrowingRecordsThenTruncates() throws IOException {
        byte[] source = bytes(0, 1, 2, 3, 4, 5);
        // Two bytes at 1, a run of three 9s at 3, one byte at 8 (past the end, so 6 and 7 are 0).
        int[] records = { 0, 0, 1, 0, 2, 0xaa, 0xbb, 0, 0, 3, 0, 0, 0, 3, 9, 0, 0, 8, 0, 1, 0xcc };
        assertArrayEquals(bytes(0, 0xaa, 0xbb, 9, 9, 9, 0, 0, 0xcc),
                LiquidCrystalPatch.applyIPS(source, ips(records)));
        // A trailer of 0, 0, 4 cuts the patched output to its first four bytes.
        assertArrayEquals(bytes(0, 0xaa, 0xbb, 9), LiquidCrystalPatch.applyIPS(source, ips(records, 0, 0, 4)));
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5), source);
    }

    @Test
    public void refusesMalformedPatchesAndForeignSources() {
        byte[] source = new byte[8];
        byte[] good = ips(new int[] { 0, 0, 1, 0, 2, 7, 7 });
        byte[] badHeader = good.clone();
        badHeader[0] = 'X';
        // Each of these is refused in turn: a bad header, a patch cut off before EOF, a run of
        // length 0, a two-byte trailer, and a trailer of 9, which is longer than the 8-byte
        // source.
        for (byte[] patch : new byte[][] { badHeader, Arrays.copyOf(good, good.length - 4),
                ips(new int[] { 0, 0, 1, 0, 0, 0, 0, 5 }), ips(new int[0], 0, 0), ips(new int[0], 0, 0, 9) }) {
            try { LiquidCrystalPatch.applyIPS(source, patch); fail("accepted"); }
            catch (IOException expected) { }
        }
        // apply also checks the source itself: eight zero bytes are refused with the import
        // message, even though the patch is well formed.
        try { LiquidCrystalPatch.apply(source, good); fail("accepted"); }
        catch (IOException expected) {
            assertEquals("Import FireRed USA 1.0 to create Liquid Crystal. Existing files and saves are unchanged.",
                    expected.getMessage());
        }
    }
}
