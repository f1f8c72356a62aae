/*
 * Wraps the service's JSON HTTP API for the Android app: sign-up and login, password reset,
 * account and its deletion, annual payments, document listing and download, and background events.
 * Entry methods build a JSON body and send it through authorized for bearer calls or jsonRequest
 * for anonymous ones, and every request ends in rawRequest, which returns the status code and the
 * fully read body. ensureSuccess turns a non-2xx answer into an ApiException, and the parse
 * helpers map JSON into plain holder classes, filling defaults for missing keys. The
 * CredentialStore keeps the session that authenticate and refresh write and that logout, account
 * deletion and a failed refresh clear.
 */
package ru.dradarix.doki;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    /** The server; the system property doki.origin points it elsewhere, such as the stand-in in stubs/. */
    static final String ORIGIN = System.getProperty("doki.origin", "https://service.example");
    /**
     * Base for every endpoint URL; login, for example, posts to ORIGIN + "/api/v1/auth/login".
     */
    private static final String API = ORIGIN + "/api/v1";
    /**
     * DOCX media type, offered in the Accept header and used as the content type for any remote
     * document that is not a PDF.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    /**
     * Limit of 30 MiB (31,457,280 bytes) on every body readAll reads, success and error bodies
     * alike.
     */
    private static final int MAX_RESPONSE = 30 * 1024 * 1024;
    /** One refresh at a time across all clients, which share the stored session. */
    private static final Object REFRESH_LOCK = new Object();
    /**
     * Source of the access and refresh tokens read before authorized calls, and written after
     * login, registration or refresh.
     */
    private final CredentialStore credentials;

    /**
     * No network call happens here; requests start only when a method is called.
     */
    ApiClient(Context context) {
        credentials = new CredentialStore(context);
    }

    /**
     * Same flow as login, but the body also carries privacyAccepted=true.
     */
    Session register(String email, String password) throws Exception {
        return authenticate("register", email, password, true);
    }

    Session login(String email, String password) throws Exception {
        return authenticate("login", email, password, false);
    }

    /**
     * Sends the credentials without a bearer token, fails through ensureSuccess on a non-2xx
     * status, then stores and returns the parsed session.
     */
    private Session authenticate(String operation, String email, String password, boolean privacy) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", password);
        body.put("deviceName", "Android");
        // For login the key is left out entirely rather than sent as false.
        if (privacy) body.put("privacyAccepted", true);
        Response response = jsonRequest("POST", API + "/auth/" + operation, body, null);
        ensureSuccess(response);
        Session session = parseSession(response.json());
        // Saved only after a 2xx and a parse, so a failed login or registration leaves the stored
        // session as it was.
        credentials.save(session);
        return session;
    }

    /**
     * Anonymous call; success returns nothing and any non-2xx status throws ApiException.
     */
    void requestPasswordReset(String email) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        Response response = jsonRequest("POST", API + "/auth/password-reset/request", body, null);
        ensureSuccess(response);
    }

    Account account() throws Exception {
        Response response = authorized("GET", API + "/account", null, null);
        ensureSuccess(response);
        return parseAccount(response.json());
    }

    /**
     * The stored session is cleared only after a 2xx, so a rejected deletion keeps the user signed
     * in.
     */
    void deleteAccount(String password, String confirmation) throws Exception {
        JSONObject body = accountDeletionBody(password, confirmation);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        // Content-Type is set here because authorized, unlike jsonRequest, adds none of its own.
        Response response = authorized("DELETE", API + "/account", body.toString().getBytes(StandardCharsets.UTF_8), headers);
        ensureSuccess(response);
        credentials.clear();
    }

    /**
     * Null inputs become empty strings; the confirmation is trimmed but the password is sent as
     * typed, e.g. confirmation "  yes " goes out as "yes".
     */
    static JSONObject accountDeletionBody(String password, String confirmation) throws Exception {
        JSONObject body = new JSONObject();
        body.put("password", password != null ? password : "");
        body.put("confirmation", confirmation != null ? confirmation.trim() : "");
        return body;
    }

    /**
     * With no plan object, priceRub, durationDays and the rest keep Java defaults (0, null,
     * false); the 333 and 365 defaults apply only when a plan exists but lacks a key.
     */
    PaymentOverview payments() throws Exception {
        Response response = authorized("GET", API + "/payments", null, null);
        ensureSuccess(response);
        JSONObject json = response.json();
        PaymentOverview result = new PaymentOverview();
        JSONObject plan = json.optJSONObject("plan");
        if (plan != null) {
            result.priceRub = plan.optInt("priceRub", 333);
            result.durationDays = plan.optInt("durationDays", 365);
            result.currency = plan.optString("currency", "RUB");
            result.autoRenew = plan.optBoolean("autoRenew", false);
            result.paymentMethodSaved = plan.optBoolean("paymentMethodSaved", false);
        }
        result.enabled = json.optBoolean("enabled", false);
        result.testMode = json.optBoolean("testMode", false);
        JSONArray array = json.optJSONArray("payments");
        if (array != null) {
            // A payments element that is not an object makes getJSONObject throw, failing the
            // whole call.
            for (int i = 0; i < array.length(); i++) result.payments.add(parsePayment(array.getJSONObject(i)));
        }
        return result;
    }

    PaymentCreation createAnnualPayment() throws Exception {
        JSONObject body = new JSONObject();
        body.put("returnTarget", "android");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        // A fresh key per call; if authorized repeats after a 401, it reuses this headers map, so
        // the repeated POST carries the same key.
        headers.put("X-Idempotency-Key", UUID.randomUUID().toString());
        Response response = authorized("POST", API + "/payments", body.toString().getBytes(StandardCharsets.UTF_8), headers);
        ensureSuccess(response);
        JSONObject json = response.json();
        PaymentCreation result = new PaymentCreation();
        // optString gives an empty string when the server omits the URL.
        result.confirmationUrl = json.optString("confirmationUrl");
        JSONObject payment = json.optJSONObject("payment");
        // Left null when the response has no payment object.
        if (payment != null) result.payment = parsePayment(payment);
        return result;
    }

    Payment payment(String paymentId) throws Exception {
        Response response = authorized("GET", API + "/payments/" + paymentId, null, null);
        ensureSuccess(response);
        JSONObject payment = response.json().optJSONObject("payment");
        // Unlike createAnnualPayment, a missing payment object counts as an error here.
        if (payment == null) throw new IllegalStateException("Сервер не вернул платёж");
        return parsePayment(payment);
    }

    /**
     * The server call is best effort: its status is never checked and failures are swallowed,
     * while the local session is always cleared afterwards.
     */
    void logout() {
        try {
            JSONObject body = new JSONObject();
            body.put("refreshToken", credentials.refreshToken());
            // Goes through jsonRequest rather than authorized, so an expired access token is not
            // refreshed before logging out.
            jsonRequest("POST", API + "/auth/logout", body, credentials.accessToken());
        } catch (Exception ignored) {
            // Ошибка запроса не мешает локальному выходу.
        }
        credentials.clear();
    }

    List<RemoteDocument> listDocuments() throws Exception {
        Response response = authorized("GET", API + "/documents", null, null);
        ensureSuccess(response);
        // getJSONArray throws when the documents key is missing, unlike the optional lookups used
        // for payments.
        JSONArray array = response.json().getJSONArray("documents");
        List<RemoteDocument> documents = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) documents.add(parseRemote(array.getJSONObject(i)));
        return documents;
    }

    byte[] download(String id) throws Exception {
        Response response = authorized("GET", API + "/documents/" + id + "/content", null, null);
        ensureSuccess(response);
        // Raw file bytes of a 2xx answer, subject to the MAX_RESPONSE limit in readAll.
        return response.body;
    }

    void event(String type, String platform, String placement) {
        // Does nothing when signed out; otherwise the caller returns at once while a separate
        // thread sends the event.
        if (!credentials.isSignedIn()) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("type", type);
                body.put("platform", platform);
                body.put("placement", placement);
                // An immutable map is enough, since rawRequest only reads the headers.
                Map<String, String> headers = Collections.singletonMap("Content-Type", "application/json; charset=utf-8");
                ensureSuccess(authorized("POST", API + "/events", body.toString().getBytes(StandardCharsets.UTF_8), headers));
            } catch (Exception ignored) {
                // Ошибки отправки события игнорируются.
            }
        }, "doki-event").start();
    }

    /**
     * The access token is sent once; only a 401 triggers one refresh and one repeat with the same
     * method, body and headers. A second 401 is returned to the caller as is. An empty stored
     * token fails here without any network call. A call whose token another thread has refreshed
     * meanwhile repeats with the new token and does not refresh again.
     */
    private Response authorized(String method, String url, byte[] body, Map<String, String> headers) throws Exception {
        String access = credentials.accessToken();
        if (access.isEmpty()) throw new ApiException(401, "AUTH_REQUIRED", "Войдите в аккаунт", 0);
        Response first = rawRequest(method, url, body, headers, access);
        if (first.code != 401) return first;
        // The token check runs inside the lock, so of several threads that got 401 with the same
        // token only the first to enter refreshes; the rest find a changed token and skip the
        // refresh.
        synchronized (REFRESH_LOCK) { if (credentials.accessToken().equals(access)) refresh(); }
        // If refresh threw, this line is not reached and the exception goes to the caller;
        // otherwise the token is read again from the store.
        return rawRequest(method, url, body, headers, credentials.accessToken());
    }

    private void refresh() throws Exception {
        String refresh = credentials.refreshToken();
        // An empty refresh token fails here without a network call.
        if (refresh.isEmpty()) throw new ApiException(401, "AUTH_REQUIRED", "Повторно войдите в аккаунт", 0);
        JSONObject body = new JSONObject();
        body.put("refreshToken", refresh);
        // Sent without a bearer token, since the access token has just been rejected.
        Response response = jsonRequest("POST", API + "/auth/refresh", body, null);
        try {
            ensureSuccess(response);
            credentials.save(parseSession(response.json()));
        } catch (Exception error) {
            // Any failure, whether a non-2xx status or a parse or save error, wipes the store, so
            // later authorized calls stop at the empty-token check.
            credentials.clear();
            throw error;
        }
    }

    private Response jsonRequest(String method, String url, JSONObject json, String bearer) throws Exception {
        // A null json sends no body at all; the JSON Content-Type header is still set.
        byte[] body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return rawRequest(method, url, body, headers, bearer);
    }

    /**
     * Timeouts are 15 s to connect and 45 s to read; caller headers are applied after the defaults
     * and can override them, and Authorization is set only for a non-empty bearer.
     */
    private Response rawRequest(String method, String url, byte[] body, Map<String, String> headers, String bearer)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json, " + DOCX + ", application/pdf");
        connection.setRequestProperty("X-Doki-Client", "android");
        connection.setRequestProperty("User-Agent", "DOKI-Android/1.4.0");
        if (bearer != null && !bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (headers != null) for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Declares the exact length up front, so Content-Length is sent and the body is not
            // buffered again by the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream outputStream = connection.getOutputStream()) { outputStream.write(body); }
        }
        int code = connection.getResponseCode();
        // For 4xx and 5xx the body comes from the error stream, which may be null; an empty array
        // then stands in, and json() yields an empty object.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] result = stream == null ? new byte[0] : readAll(stream);
        connection.disconnect();
        return new Response(code, result);
    }

    /**
     * Reads until end of stream in 16 KiB chunks and closes the stream through try-with-resources.
     */
    private static byte[] readAll(InputStream stream) throws Exception {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) >= 0) {
                total += count;
                // The running total is checked before each write, so exactly 30 MiB is accepted
                // and one byte more throws.
                if (total > MAX_RESPONSE) throw new IllegalStateException("Ответ сервера слишком большой");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns for 200 to 299; otherwise it throws with the server's error.code, error.message and
     * error.details.serverRevision, or the defaults below, e.g. a 409 with serverRevision 7 gives
     * ApiException(409, code, message, 7).
     */
    private static void ensureSuccess(Response response) throws Exception {
        if (response.code >= 200 && response.code < 300) return;
        String code = "NETWORK_ERROR";
        String message = "Ошибка сервера";
        long revision = 0;
        try {
            JSONObject error = response.json().optJSONObject("error");
            if (error != null) {
                code = error.optString("code", code);
                message = error.optString("message", message);
                JSONObject details = error.optJSONObject("details");
                if (details != null) revision = details.optLong("serverRevision", 0);
            }
        } catch (Exception ignored) {
            // Тело ошибки не JSON: остаются значения по умолчанию.
        }
        throw new ApiException(response.code, code, message, revision);
    }

    /**
     * Missing token fields become empty strings, an unparsable expiry becomes 0, and a missing
     * user object gives an empty email.
     */
    private static Session parseSession(JSONObject json) {
        Session session = new Session();
        session.accessToken = json.optString("accessToken");
        session.refreshToken = json.optString("refreshToken");
        session.accessExpiresAt = parseTime(json.optString("accessExpiresAt"));
        session.email = json.optJSONObject("user") == null ? "" : json.optJSONObject("user").optString("email");
        return session;
    }

    /**
     * A missing entitlement object still yields a non-null Entitlement with default fields.
     */
    static Account parseAccount(JSONObject json) {
        Account account = new Account();
        account.id = json.optString("id");
        account.email = json.optString("email");
        account.entitlement = parseEntitlement(json.optJSONObject("entitlement"));
        account.serverTime = json.optString("serverTime");
        return account;
    }

    /**
     * Two default layers: a null object leaves Java defaults (status null, manualRenewalOnly
     * false), while a present object missing keys gets "expired", 333, 365 and manualRenewalOnly
     * true.
     */
    static Entitlement parseEntitlement(JSONObject json) {
        Entitlement entitlement = new Entitlement();
        if (json == null) return entitlement;
        entitlement.status = json.optString("status", "expired");
        entitlement.trialEndsAt = json.optString("trialEndsAt");
        entitlement.subscriptionValidUntil = json.optString("subscriptionValidUntil");
        entitlement.priceRubYear = json.optInt("priceRubYear", 333);
        entitlement.subscriptionDays = json.optInt("subscriptionDays", 365);
        entitlement.autoRenew = json.optBoolean("autoRenew", false);
        entitlement.manualRenewalOnly = json.optBoolean("manualRenewalOnly", true);
        entitlement.accessAllowed = json.optBoolean("accessAllowed", false);
        return entitlement;
    }

    private static Payment parsePayment(JSONObject json) {
        Payment payment = new Payment();
        payment.id = json.optString("id");
        payment.status = json.optString("status");
        payment.providerStatus = json.optString("providerStatus");
        payment.planCode = json.optString("planCode");
        // A missing amount reads as 333, not 0.
        payment.amountRub = json.optInt("amountRub", 333);
        payment.currency = json.optString("currency", "RUB");
        payment.test = json.optBoolean("test", false);
        payment.autoRenew = json.optBoolean("autoRenew", false);
        payment.paymentMethodSaved = json.optBoolean("paymentMethodSaved", false);
        payment.createdAt = json.optString("createdAt");
        payment.accessEndsAt = json.optString("accessEndsAt");
        payment.errorCode = json.optString("errorCode");
        return payment;
    }

    private static RemoteDocument parseRemote(JSONObject json) {
        RemoteDocument document = new RemoteDocument();
        document.id = json.optString("id");
        document.title = json.optString("title", "Документ");
        // A missing revision reads as 0.
        document.revision = json.optLong("revision");
        document.sha256 = json.optString("sha256");
        document.contentType = json.optString("contentType", DOCX);
        // Narrows contentType to two values: "application/pdf" stays, anything else, such as
        // "text/plain", becomes DOCX.
        if (!"application/pdf".equals(document.contentType)) document.contentType = DOCX;
        document.clientModifiedAt = parseTime(json.optString("clientModifiedAt"));
        document.serverUpdatedAt = parseTime(json.optString("serverUpdatedAt"));
        document.deleted = json.optBoolean("deleted");
        return document;
    }

    /**
     * Parses an ISO-8601 instant into epoch milliseconds; empty or malformed text gives 0, so 0
     * means unknown.
     */
    private static long parseTime(String value) {
        try { return Instant.parse(value).toEpochMilli(); } catch (Exception ignored) { return 0; }
    }

    /**
     * accessExpiresAt is in epoch milliseconds, 0 when the server gave none or an unparsable
     * value.
     */
    static final class Session {
        String accessToken;
        String refreshToken;
        long accessExpiresAt;
        String email;
    }
    static final class Account {
        String id;
        String email;
        Entitlement entitlement;
        String serverTime;
    }

    /**
     * Dates are kept as the server's raw strings, unlike the epoch values in Session and
     * RemoteDocument.
     */
    static final class Entitlement {
        String status;
        String trialEndsAt;
        String subscriptionValidUntil;
        int priceRubYear;
        int subscriptionDays;
        boolean autoRenew;
        boolean manualRenewalOnly;
        boolean accessAllowed;
    }

    static final class PaymentOverview {
        final List<Payment> payments = new ArrayList<>();
        int priceRub;
        int durationDays;
        String currency;
        boolean autoRenew;
        boolean paymentMethodSaved;
        boolean enabled;
        boolean testMode;
    }

    static final class Payment {
        String id;
        String status;
        String providerStatus;
        String planCode;
        int amountRub;
        String currency;
        boolean test;
        boolean autoRenew;
        boolean paymentMethodSaved;
        String createdAt;
        String accessEndsAt;
        String errorCode;
    }

    static final class PaymentCreation {
        String confirmationUrl;
        Payment payment;
    }
    /**
     * Time fields are epoch milliseconds, 0 when absent or unparsable; contentType is always PDF
     * or DOCX after parseRemote.
     */
    static final class RemoteDocument {
        String id;
        String title;
        long revision;
        String sha256;
        String contentType;
        long clientModifiedAt;
        long serverUpdatedAt;
        boolean deleted;
    }

    /**
     * status is the HTTP status; code is the server's error code or a local one such as
     * NETWORK_ERROR or AUTH_REQUIRED; serverRevision is 0 unless the error details carried one.
     */
    static final class ApiException extends Exception {
        final int status;
        final String code;
        final long serverRevision;
        ApiException(int status, String code, String message, long serverRevision) {
            super(message); this.status = status; this.code = code; this.serverRevision = serverRevision;
        }
        /**
         * True only for HTTP 409, the status whose details may carry serverRevision.
         */
        boolean isConflict() { return status == 409; }
    }

    /**
     * body is never null, since rawRequest substitutes an empty array.
     */
    private static final class Response {
        final int code;
        final byte[] body;
        Response(int code, byte[] body) { this.code = code; this.body = body; }
        JSONObject json() throws Exception {
            // An empty body gives an empty object, so the opt lookups return their defaults; a
            // non-JSON body throws instead.
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }
}
