package ru.dradarix.doki;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The signed-in session, kept in SharedPreferences. accountKey names the account's document
 * storage, preference file and key alias, so it holds only hex digits after its prefix.
 */
final class CredentialStore {
    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("doki_session", Context.MODE_PRIVATE);
    }

    /**
     * A session without an email (a refresh answer may leave the user out) keeps the stored one,
     * so the account key stays the same.
     */
    void save(ApiClient.Session session) {
        String email = session.email == null || session.email.isEmpty() ? prefs.getString("email", "") : session.email;
        prefs.edit()
            .putString("accessToken", session.accessToken == null ? "" : session.accessToken)
            .putString("refreshToken", session.refreshToken == null ? "" : session.refreshToken)
            .putLong("accessExpiresAt", session.accessExpiresAt)
            .putString("email", email)
            .commit();
    }

    void clear() {
        prefs.edit().clear().commit();
    }

    String accessToken() {
        return prefs.getString("accessToken", "");
    }

    String refreshToken() {
        return prefs.getString("refreshToken", "");
    }

    boolean isSignedIn() {
        return !accessToken().isEmpty();
    }

    /**
     * "local" while nobody is signed in, else "u" and the first 32 hex digits of the SHA-256 of
     * the lowercased email.
     */
    String accountKey() {
        if (!isSignedIn()) return "local";
        try {
            String email = prefs.getString("email", "").trim().toLowerCase(Locale.ROOT);
            return "u" + LocalDocumentCrypto.sha256(email.getBytes(StandardCharsets.UTF_8)).substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
