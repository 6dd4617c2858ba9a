package gg.almerel.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AccountVault {
    private final File root;

    AccountVault(Context context) throws IOException {
        root = new File(context.getNoBackupFilesDir(), "account-sessions-v1");
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Secure sign-in storage is unavailable.");
    }

    private SecretKey key(String kind) throws GeneralSecurityException, IOException {
        final String alias = "gg.almerel.account." + kind + ".v1";
        final KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (keys.containsAlias(alias)) return (SecretKey) keys.getKey(alias, null);
        final KeyGenerator generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false).build());
        return generator.generateKey();
    }

    private byte[] aad(String kind) {
        return ("https://service.example/kolo/v3/account\u0000" + kind + "\u0000v1")
            .getBytes(StandardCharsets.UTF_8);
    }

    private AtomicFile file(String kind) { return new AtomicFile(new File(root, kind + ".encrypted")); }

    private byte[] load(String kind) throws IOException {
        AtomicFile store = file(kind);
        if (!store.getBaseFile().exists() && !new File(store.getBaseFile() + ".bak").exists()) return null;
        byte[] record = DevelopmentGameStore.bounded(store.openRead(), 65_536 + 64);
        try {
            if (record.length < 32 || record[0] != 1 || record[1] != 12)
                throw new GeneralSecurityException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(kind),
                new GCMParameterSpec(128, record, 2, 12));
            cipher.updateAAD(aad(kind));
            return cipher.doFinal(record, 14, record.length - 14);
        } catch (GeneralSecurityException rejected) {
            throw new IOException("Secure sign-in storage could not be opened.");
        } finally { Arrays.fill(record, (byte) 0); }
    }

    private void save(String kind, byte[] plaintext) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(kind));
            cipher.updateAAD(aad(kind));
            byte[] iv = cipher.getIV();
            if (iv.length != 12) throw new GeneralSecurityException();
            byte[] sealed = cipher.doFinal(plaintext);
            // Record layout: format version, IV length, IV, ciphertext with GCM tag.
            ByteBuffer record = ByteBuffer.allocate(2 + iv.length + sealed.length);
            record.put((byte) 1).put((byte) iv.length).put(iv).put(sealed);
            AtomicFile store = file(kind);
            FileOutputStream stream = null;
            try { stream = store.startWrite(); stream.write(record.array());
                stream.getFD().sync(); store.finishWrite(stream); }
            catch (Throwable error) { if (stream != null) store.failWrite(stream); throw error; }
            byte[] verified = load(kind);
            try {
                if (!MessageDigest.isEqual(plaintext, verified))
                    throw new IOException("Secure sign-in write could not be verified.");
            } finally { Arrays.fill(verified, (byte) 0); }
            Arrays.fill(sealed, (byte) 0); Arrays.fill(record.array(), (byte) 0);
        } catch (GeneralSecurityException rejected) {
            throw new IOException("Secure sign-in storage is unavailable.");
        } finally { Arrays.fill(plaintext, (byte) 0); }
    }

    AccountProtocol.Login login() throws IOException {
        byte[] plaintext = load("account");
        if (plaintext == null) return null;
        try {
            return AccountProtocol.login(AccountJson.object(AccountJson.parse(plaintext)));
        } finally { Arrays.fill(plaintext, (byte) 0); }
    }

    void saveLogin(AccountProtocol.Login value) throws IOException {
        save("account", AccountProtocol.encodeLogin(value));
    }

    void saveJoin(AccountProtocol.Joined value) throws IOException {
        save("gameplay", AccountProtocol.encodeJoin(value));
    }

    AccountProtocol.Joined joined(AccountProtocol.Login login, long now) throws IOException {
        byte[] plaintext = load("gameplay");
        if (plaintext == null) return null;
        try {
            Map<String, Object> value = AccountJson.object(AccountJson.parse(plaintext));
            if (!login.account.equals(AccountJson.string(value, "parent_account")) ||
                !login.fingerprint().equals(AccountJson.string(value, "parent_fingerprint")) ||
                AccountJson.integer(value, "expires_at", false) <= now) return null;
            return AccountProtocol.storedJoin(plaintext, login, now);
        } finally { Arrays.fill(plaintext, (byte) 0); }
    }

    void clearProfileJoin(AccountProtocol.Login owner, String profile) throws IOException {
        byte[] plaintext = load("gameplay");
        if (plaintext == null) return;
        try {
            if (CharacterDeletion.matchesStoredJoin(plaintext, owner, profile))
                file("gameplay").delete();
        } finally { Arrays.fill(plaintext, (byte) 0); }
    }

    void clearCredentials() { file("account").delete(); file("gameplay").delete(); }
}
