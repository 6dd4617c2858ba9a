/*
 * Keeps downloaded save candidates on disk. Each save scope gets a subdirectory, and each
 * candidate gets a directory named by the SHA-256 of its receipt that holds receipt.json and
 * image.bin. A new candidate is written to a temporary directory, synced, checked, then moved to
 * its final name. A name that already exists is compared byte for byte and never overwritten.
 * Calls to retain are serialized on the instance.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

final class SaveBootstrapCandidateStore {
    private final File root;

    /**
     * Creates the root up front so that retain can use mkdir for scope folders; an existing
     * directory is accepted as it is.
     */
    SaveBootstrapCandidateStore(File noBackupRoot) throws IOException {
        root = new File(noBackupRoot, "server-save-candidates-v1");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Candidate storage unavailable.");
        }
    }

    synchronized void retain(SaveBootstrapProtocol.Snapshot snapshot) throws IOException {
        File scope = new File(root, snapshot.scope);
        if (!scope.isDirectory() && !scope.mkdir()) {
            throw new IOException("Candidate scope unavailable.");
        }
        String id = snapshot.identity();
        File target = new File(scope, id);
        byte[] receipt = snapshot.receipt();
        byte[] image = snapshot.image();
        try {
            // A candidate with the same identity was kept earlier, so it must match exactly;
            // otherwise verify throws and the stored files stay untouched.
            if (target.exists()) {
                verify(target, receipt, image);
                return;
            }
            // The pending directory is created inside the scope folder, so the later move is a
            // rename within one directory.
            Path temporary = Files.createTempDirectory(scope.toPath(), "pending-");
            boolean published = false;
            try {
                writeNew(temporary.resolve("receipt.json").toFile(), receipt);
                writeNew(temporary.resolve("image.bin").toFile(), image);
                verify(temporary.toFile(), receipt, image);
                try {
                    // If another directory took the target name first, the move throws
                    // FileAlreadyExistsException and that directory must hold the same bytes;
                    // published stays false, so the pending copy is removed.
                    Files.move(temporary, target.toPath());
                    published = true;
                } catch (FileAlreadyExistsException alreadyExists) {
                    verify(target, receipt, image);
                }
                verify(target, receipt, image);
            } finally {
                // Runs on every failure path and after losing the race, deleting both files before
                // the then-empty directory.
                if (!published) {
                    Files.deleteIfExists(temporary.resolve("receipt.json"));
                    Files.deleteIfExists(temporary.resolve("image.bin"));
                    Files.deleteIfExists(temporary);
                }
            }
        } finally {
            // receipt() and image() hand out clones, so these wipes clear only this method's
            // copies.
            Arrays.fill(receipt, (byte) 0);
            Arrays.fill(image, (byte) 0);
        }
    }

    /**
     * createNewFile refuses an existing name, and the sync forces the bytes to storage before they
     * are read back and published.
     */
    private static void writeNew(File path, byte[] bytes) throws IOException {
        if (!path.createNewFile()) {
            throw new IOException("Candidate already exists.");
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            out.getFD().sync();
        }
    }

    private static void verify(
        File directory,
        byte[] receipt,
        byte[] image
    ) throws IOException {
        // isDirectory follows links, so a symbolic link is checked separately to reject a
        // redirected candidate.
        if (!directory.isDirectory()
                || Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("Candidate directory changed.");
        }
        for (String name : new String[] {
            "receipt.json",
            "image.bin",
        }) {
            if (Files.isSymbolicLink(new File(directory, name).toPath())) {
                throw new IOException("Candidate file changed.");
            }
        }
        if (!Arrays.equals(receipt, bounded(
            new File(directory, "receipt.json"),
            4096
        )) || !Arrays.equals(image, bounded(
            new File(directory, "image.bin"),
            SaveBootstrapProtocol.IMAGE_BYTES
        ))) {
            throw new IOException("Existing candidate differs; preserved for review.");
        }
    }

    /**
     * Reads a whole file but caps it at maximum bytes; the test is written as size > maximum - n
     * so it cannot overflow. With maximum 4096, a first read of 4096 bytes passes (0 > 0 is false)
     * and any further byte fails (4096 > 4095).
     */
    private static byte[] bounded(
        File file,
        int maximum
    ) throws IOException {
        try (InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (out.size() > maximum - n) {
                    throw new IOException("Candidate file too large.");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
