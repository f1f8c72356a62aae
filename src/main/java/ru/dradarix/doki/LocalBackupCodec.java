/*
 * Writes and reads a password-protected backup of the documents returned by store.list(). create
 * reads each document and builds an inner JSON object from its metadata, a SHA-256 hex digest and
 * its Base64 content. It encrypts that object with AES-GCM under a PBKDF2-derived key and writes
 * an outer JSON envelope holding the salt, the IV and the Base64 ciphertext. restore reads the
 * stream under a size cap, checks the envelope's format, version and protection parameters, then
 * decrypts. It validates each document's type, size and digest before importing it, and counts
 * imports, unchanged skips and replaced conflicts.
 */
package ru.dradarix.doki;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalBackupCodec {
    static final String FORMAT = "DOKI-LOCAL-BACKUP";
    static final int VERSION = 1;
    /**
     * PBKDF2 iteration count. It is written into the envelope and restore requires exactly this
     * value, so a backup claiming any other count is refused rather than derived with it.
     */
    static final int ITERATIONS = 310_000;
    /**
     * Upper bound on the number of entries restore accepts in the documents array.
     */
    private static final int MAX_DOCUMENTS = 2_000;
    /**
     * 300 MiB cap on the summed size of decoded document contents, checked in both create and
     * restore. restore lets the raw file reach twice this, leaving room for Base64 and JSON
     * overhead.
     */
    private static final long MAX_BACKUP_BYTES = 300L * 1024L * 1024L;

    /**
     * Returns the number of listed documents. The whole envelope is built in memory and written in
     * one call at the end, so a short password or an oversized set throws before anything reaches
     * output.
     */
    static int create(DocumentStore store, String password, OutputStream output) throws Exception {
        if (password == null || password.length() < 10) {
            throw new IllegalArgumentException("Пароль резервной копии должен содержать не менее 10 символов");
        }
        List<DocumentStore.DocMeta> docs = store.list();
        JSONArray out = new JSONArray();
        long total = 0L;
        for (DocumentStore.DocMeta meta : docs) {
            byte[] plain = store.readBytes(meta);
            total += plain.length;
            // The running total is checked after each document. For example, documents of 200 MiB
            // and 150 MiB fail on the second one, at 350 MiB.
            if (total > MAX_BACKUP_BYTES) {
                throw new IllegalArgumentException("Резервная копия больше 300 МБ");
            }
            JSONObject item = new JSONObject();
            item.put("id", meta.id);
            item.put("title", meta.title);
            item.put("contentType", meta.contentType);
            item.put("createdAt", meta.updatedAt);
            item.put("updatedAt", meta.updatedAt);
            // The plaintext digest lets restore detect altered content and compare an entry
            // against an existing local copy.
            item.put("sha256", LocalDocumentCrypto.sha256(plain));
            item.put("content", Base64.encodeToString(plain, Base64.NO_WRAP));
            out.put(item);
        }
        JSONObject inner = new JSONObject();
        inner.put("format", FORMAT);
        inner.put("version", VERSION);
        inner.put("createdAt", Instant.now().toString());
        inner.put("documents", out);
        // The whole inner JSON is encrypted as one block; only the envelope fields stay readable.
        byte[] plain = inner.toString().getBytes(StandardCharsets.UTF_8);
        // A new random salt and nonce are drawn for every backup, so two backups made with the
        // same password use different keys.
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, derive(password, salt), new GCMParameterSpec(128, iv));
        // The format and version string is authenticated as AAD. restore must supply exactly the
        // same bytes, or doFinal fails the tag check.
        cipher.updateAAD((FORMAT + ":" + VERSION).getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(plain);
        JSONObject envelope = new JSONObject();
        envelope.put("format", FORMAT);
        envelope.put("version", VERSION);
        // The names, salt and IV stay in plaintext because restore needs them before it can
        // decrypt.
        envelope.put("kdf", new JSONObject().put("name", "PBKDF2-SHA256").put("iterations", ITERATIONS)
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP)));
        envelope.put("cipher", new JSONObject().put("name", "AES-256-GCM")
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)));
        envelope.put("payload", Base64.encodeToString(encrypted, Base64.NO_WRAP));
        output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
        output.flush();
        return docs.size();
    }

    static RestoreResult restore(DocumentStore store, String password, InputStream input) throws Exception {
        // Reads the whole stream into memory and fails once more than 600 MiB (twice the content
        // cap) has arrived.
        byte[] fileBytes = readBounded(input, MAX_BACKUP_BYTES * 2);
        JSONObject envelope;
        try {
            envelope = new JSONObject(new String(fileBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalArgumentException("Формат резервной копии не распознан");
        }
        // optString returns "" and optInt returns 0 for missing fields, so an envelope lacking
        // them fails here.
        if (!FORMAT.equals(envelope.optString("format")) || envelope.optInt("version") != VERSION) {
            throw new IllegalArgumentException("Несовместимая версия резервной копии");
        }
        JSONObject kdf = envelope.optJSONObject("kdf");
        JSONObject cipherMeta = envelope.optJSONObject("cipher");
        // Only the exact parameters that create writes are accepted. A different iteration count
        // is rejected rather than used, which also bounds the key-derivation work a file can
        // demand.
        if (kdf == null || cipherMeta == null || !"PBKDF2-SHA256".equals(kdf.optString("name"))
                || kdf.optInt("iterations") != ITERATIONS || !"AES-256-GCM".equals(cipherMeta.optString("name"))) {
            throw new IllegalArgumentException("Неподдерживаемые параметры защиты резервной копии");
        }
        byte[] plain;
        // A wrong password, bad Base64, a missing field or a tampered payload all end in this one
        // exception, so the caller cannot tell them apart.
        try {
            byte[] salt = Base64.decode(kdf.getString("salt"), Base64.NO_WRAP);
            byte[] iv = Base64.decode(cipherMeta.getString("iv"), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, derive(password, salt), new GCMParameterSpec(128, iv));
            cipher.updateAAD((FORMAT + ":" + VERSION).getBytes(StandardCharsets.UTF_8));
            plain = cipher.doFinal(Base64.decode(envelope.getString("payload"), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalArgumentException("Неверный пароль или резервная копия повреждена");
        }
        JSONObject inner = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        if (!FORMAT.equals(inner.optString("format")) || inner.optInt("version") != VERSION) {
            throw new IllegalArgumentException("Содержимое резервной копии повреждено");
        }
        JSONArray docs = inner.optJSONArray("documents");
        // A missing array or more than 2000 entries rejects the backup before any import happens.
        if (docs == null || docs.length() > MAX_DOCUMENTS) {
            throw new IllegalArgumentException("Резервная копия не прошла проверку структуры");
        }
        RestoreResult result = new RestoreResult();
        long total = 0L;
        // Entries are validated and imported one at a time, so entries before a failing one are
        // already imported when the exception is thrown.
        for (int i = 0; i < docs.length(); i++) {
            JSONObject item = docs.getJSONObject(i);
            String contentType = item.optString("contentType");
            // Only the DOCX and PDF MIME types are accepted; any other type aborts the restore at
            // that entry.
            if (!"application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(contentType)
                    && !"application/pdf".equals(contentType)) {
                throw new IllegalArgumentException("Неподдерживаемый тип документа");
            }
            byte[] content = Base64.decode(item.getString("content"), Base64.NO_WRAP);
            total += content.length;
            // Empty content, a single document over DocumentStore.MAX_DOCUMENT_BYTES, or a running
            // total over 300 MiB all abort the restore.
            if (content.length == 0 || content.length > DocumentStore.MAX_DOCUMENT_BYTES || total > MAX_BACKUP_BYTES) {
                throw new IllegalArgumentException("Резервная копия превышает безопасные ограничения");
            }
            String id = item.optString("id");
            DocumentStore.DocMeta existing = store.find(id);
            String sha256 = LocalDocumentCrypto.sha256(content);
            // The decoded content must match the digest stored beside it; a mismatch aborts and
            // names the entry's title.
            if (!sha256.equals(item.optString("sha256"))) {
                throw new IllegalArgumentException("Нарушена целостность документа «" + item.optString("title", "Без названия") + "»");
            }
            // An existing document with the same id is skipped when its local digest equals the
            // backup's. Otherwise it counts as a conflict and is overwritten.
            if (existing != null) {
                try {
                    if (sha256.equals(store.localSha256(existing))) {
                        result.skipped++;
                        continue;
                    }
                } catch (Exception ignored) {
                    // Нечитаемая локальная копия считается конфликтом и заменяется версией из резервной копии.
                }
                result.conflicts++;
            }
            // A missing title falls back to a default, and missing timestamps become 0 through
            // optLong.
            store.importBackupDocument(id, item.optString("title", "Документ"), contentType,
                    item.optLong("createdAt"), item.optLong("updatedAt"), sha256, content);
            result.imported++;
        }
        return result;
    }

    /**
     * Derives 256 bits with PBKDF2-HMAC-SHA256 over ITERATIONS rounds and uses them as the AES
     * key. clearPassword clears only the spec's char copy, not the caller's String.
     */
    private static SecretKeySpec derive(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
        byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Counts bytes as they arrive and throws as soon as the total passes limit, so an oversized
     * stream is never buffered past one extra 16 KiB chunk.
     */
    private static byte[] readBounded(InputStream input, long limit) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > limit) throw new IllegalArgumentException("Резервная копия слишком большая");
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /**
     * Counters filled by restore. imported includes overwritten conflicts, and skipped counts
     * existing documents whose digests match.
     */
    static final class RestoreResult {
        int imported;
        int skipped;
        int conflicts;
    }
}
