/*
 * Encrypts and decrypts document bytes with AES-GCM under a per-account AES key, binding each
 * ciphertext to its account, id and content type through AAD. The key is looked up or created
 * under an alias built from the account key. Keys live in AndroidKeyStore on devices, and in an
 * in-process map when running under Robolectric. sha256 is a static helper returning a lowercase
 * hex digest, which the backup code uses.
 */
package ru.dradarix.doki;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Шифрование документов для локального режима.
 * <p>Файл: magic (8 байт) + IV (12 байт) + GCM-ciphertext+tag. AAD связывает документ с
 * учётной записью и ID, поэтому перенос шифротекста между документами обнаруживается. */
final class LocalDocumentCrypto {
    private static final byte[] MAGIC = "DOKIENC1".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_BYTES = 12;
    /**
     * Robolectric keys shared by all instances and keyed by alias, so instances for the same
     * account use one key within a process.
     */
    private static final ConcurrentHashMap<String, SecretKey> TEST_KEYS = new ConcurrentHashMap<>();
    private final String alias;
    private final String accountKey;

    LocalDocumentCrypto(String accountKey) {
        // Null and empty account keys both map to local, so their files share one key and the same
        // AAD account part.
        this.accountKey = accountKey == null || accountKey.isEmpty() ? "local" : accountKey;
        // Changing the alias pattern would produce a new key and leave earlier files
        // undecryptable.
        alias = "doki_documents_" + this.accountKey + "_v1";
    }

    boolean isEncrypted(byte[] value) {
        // Only the prefix and a minimum length are checked. The minimum is magic, IV and the
        // 16-byte tag, 36 bytes, which is what an empty plaintext encrypts to.
        if (value == null || value.length < MAGIC.length + IV_BYTES + 16) return false;
        for (int i = 0; i < MAGIC.length; i++) if (value[i] != MAGIC[i]) return false;
        return true;
    }

    byte[] encrypt(String id, String contentType, byte[] plain) throws Exception {
        if (plain == null) plain = new byte[0];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed. The provider generates a random one, which is read back from the cipher
        // and stored in the header; the keystore key requires randomized encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(aad(id, contentType));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] iv = cipher.getIV();
        byte[] result = new byte[MAGIC.length + IV_BYTES + encrypted.length];
        System.arraycopy(MAGIC, 0, result, 0, MAGIC.length);
        System.arraycopy(iv, 0, result, MAGIC.length, IV_BYTES);
        System.arraycopy(encrypted, 0, result, MAGIC.length + IV_BYTES, encrypted.length);
        return result;
    }

    byte[] decrypt(String id, String contentType, byte[] file) throws Exception {
        if (!isEncrypted(file)) throw new IllegalArgumentException("Файл не зашифрован ДОКИ");
        byte[] iv = Arrays.copyOfRange(file, MAGIC.length, MAGIC.length + IV_BYTES);
        byte[] encrypted = Arrays.copyOfRange(file, MAGIC.length + IV_BYTES, file.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag matches the 16 tag bytes that isEncrypted reserves.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad(id, contentType));
        // doFinal throws if the id, content type, account key or bytes differ from those used at
        // encryption.
        return cipher.doFinal(encrypted);
    }

    private byte[] aad(String id, String contentType) {
        // The account, id and content type are newline-separated. Changing the order, the separator
        // or the account key makes existing files fail to decrypt.
        return (accountKey + "\n" + id + "\n" + contentType).getBytes(StandardCharsets.UTF_8);
    }

    private SecretKey key() throws Exception {
        // Robolectric is detected from the build fingerprint; there a software key is generated
        // instead of using the keystore provider.
        if (Build.FINGERPRINT != null && Build.FINGERPRINT.toLowerCase(Locale.ROOT).contains("robolectric")) {
            SecretKey existing = TEST_KEYS.get(alias);
            if (existing != null) return existing;
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(256);
            SecretKey created = gen.generateKey();
            // If two threads generate at once, putIfAbsent keeps the first key stored, and the
            // other thread discards its own key and returns that one.
            SecretKey raced = TEST_KEYS.putIfAbsent(alias, created);
            return raced != null ? raced : created;
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // An existing key is reused; otherwise the keystore creates and stores a GCM, no-padding
        // key under the alias.
        if (store.containsAlias(alias)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(alias, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    static String sha256(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder out = new StringBuilder(digest.length * 2);
        // The b & 0xFF mask prevents sign extension, so byte -1 formats as ff, and the result is
        // always 64 characters.
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return out.toString();
    }
}
