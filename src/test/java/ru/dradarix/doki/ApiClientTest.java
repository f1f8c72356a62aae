package ru.dradarix.doki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs ApiClient against the server stand-in, stubs/doki_server.py, at the origin the build sets. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String PASSWORD = "пароль-123";
    private final Context app = Fixtures.app();
    private final ApiClient client = new ApiClient(app);
    private final CredentialStore credentials = new CredentialStore(app);
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private Process server;

    private File start(int accessTtlSeconds) throws Exception {
        File docs = Files.createTempDirectory("cloud").toFile();
        log.clear();
        server = new ProcessBuilder("python3", "stubs/doki_server.py", "--port", String.valueOf(URI.create(ApiClient.ORIGIN).getPort()),
            "--docs", docs.getPath(), "--access-ttl", String.valueOf(accessTtlSeconds), "--refresh-delay", "0.3").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try { output.lines().forEach(log::add); } catch (java.io.UncheckedIOException stopped) { /* the server was stopped */ }
        });
        reader.setDaemon(true);
        reader.start();
        expect("listening");
        return docs;
    }

    @After public void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Waits for the server to print a line that starts so. */
    private void expect(String line) throws Exception {
        Fixtures.await(() -> { synchronized (log) { return log.stream().anyMatch(entry -> entry.startsWith(line)); } });
    }

    private List<String> titles() { return Fixtures.titles(new DocumentStore(app).list()); }

    @Test public void registerAndLoginSaveTheSessionAndTheStoreFollowsTheAccount() throws Exception {
        start(900);
        new DocumentStore(app).createPlain("Локальный", "1");
        ApiClient.Session session = client.register("User@Example.test", PASSWORD);
        assertEquals(session.refreshToken, credentials.refreshToken());
        String account = credentials.accountKey();
        assertNotEquals("local", account);
        assertTrue(titles().isEmpty());
        new DocumentStore(app).createPlain("В аккаунте", "2");
        assertEquals(409, assertThrows(ApiClient.ApiException.class, () -> client.register("user@example.test", PASSWORD)).status);
        client.logout();
        assertEquals(List.of("Локальный"), titles());
        assertEquals(401, assertThrows(ApiClient.ApiException.class, () -> client.login("user@example.test", "неверный-пароль")).status);
        assertFalse(credentials.isSignedIn());
        client.login("user@example.test", PASSWORD);
        assertEquals(account, credentials.accountKey());
        assertEquals(List.of("В аккаунте"), titles());
    }

    @Test public void staleAccessTokenIsRefreshedOnceAndARefusedRefreshSignsOut() throws Exception {
        start(1);
        client.register("stale@example.test", PASSWORD);
        String stale = credentials.accessToken();
        Thread.sleep(1300);
        client.event("document_opened", "android", "editor");
        assertEquals("stale@example.test", client.account().email);
        assertNotEquals(stale, credentials.accessToken());
        expect("GET /api/v1/account 401");
        expect("POST /api/v1/auth/refresh 200");
        expect("POST /api/v1/events 202");
        assertTrue(credentials.isSignedIn());
        ApiClient.Session revoked = new ApiClient.Session();
        revoked.accessToken = revoked.refreshToken = "revoked";
        credentials.save(revoked);
        assertEquals(401, assertThrows(ApiClient.ApiException.class, client::account).status);
        assertFalse(credentials.isSignedIn());
    }

    @Test public void passwordResetRequestReachesTheServer() throws Exception {
        start(900);
        client.register("reset@example.test", PASSWORD);
        client.requestPasswordReset("reset@example.test");
        expect("PASSWORD RESET reset@example.test");
    }

    @Test public void accountCarriesAnEntitlementWithoutPaidAccess() throws Exception {
        start(900);
        client.register("plan@example.test", PASSWORD);
        ApiClient.Account account = client.account();
        assertEquals("plan@example.test", account.email);
        assertEquals("expired", account.entitlement.status);
        assertEquals(333, account.entitlement.priceRubYear);
        assertFalse(account.entitlement.accessAllowed);
    }

    @Test public void deleteAccountChecksThePasswordThenSignsOut() throws Exception {
        start(900);
        client.register("gone@example.test", PASSWORD);
        assertEquals(403, assertThrows(ApiClient.ApiException.class, () -> client.deleteAccount("неверный-пароль", "УДАЛИТЬ")).status);
        assertTrue(credentials.isSignedIn());
        client.deleteAccount(PASSWORD, " УДАЛИТЬ ");
        assertFalse(credentials.isSignedIn());
        assertEquals(401, assertThrows(ApiClient.ApiException.class, () -> client.login("gone@example.test", PASSWORD)).status);
    }

    @Test public void logoutSignsOutEvenWhenTheServerIsDown() throws Exception {
        start(900);
        client.register("down@example.test", PASSWORD);
        server.destroy();
        server.waitFor();
        client.logout();
        assertFalse(credentials.isSignedIn());
        assertEquals("local", credentials.accountKey());
    }

    @Test public void paymentsOverviewCreateWithOneKeyAcrossTheRetryAndStatus() throws Exception {
        start(1);
        client.register("pay@example.test", PASSWORD);
        ApiClient.PaymentOverview overview = client.payments();
        assertEquals(333, overview.priceRub);
        assertTrue(overview.payments.isEmpty());
        Thread.sleep(1300);
        ApiClient.PaymentCreation created = client.createAnnualPayment();
        expect("POST /api/v1/payments 200 key=");
        List<String> attempts = new ArrayList<>();
        synchronized (log) { for (String line : log) if (line.startsWith("POST /api/v1/payments ")) attempts.add(line.substring(line.indexOf(" key="))); }
        assertEquals(2, attempts.size());
        assertEquals(attempts.get(0), attempts.get(1));
        assertEquals("pending", client.payment(created.payment.id).status);
        assertEquals(1, client.payments().payments.size());
    }

    @Test public void cloudDocumentIsListedDownloadedAndImportedOnce() throws Exception {
        File docs = start(900);
        try (FileOutputStream out = new FileOutputStream(new File(docs, "Договор.docx"))) {
            DocxCodec.write(new SpannableStringBuilder("Облачный текст"), "Договор", out);
        }
        client.register("cloud@example.test", PASSWORD);
        ApiClient.RemoteDocument remote = client.listDocuments().get(0);
        byte[] bytes = client.download(remote.id);
        DocumentStore store = new DocumentStore(app);
        DocumentStore.DocMeta doc = store.importCloudSnapshot(remote, bytes);
        assertEquals("Облачный текст", store.open(doc).toString());
        store.applyRemote(remote, bytes);
        assertEquals(List.of("Договор"), titles());
        remote.sha256 = LocalDocumentCrypto.sha256(new byte[]{1});
        assertThrows(IllegalStateException.class, () -> store.importCloudSnapshot(remote, bytes));
    }

    @Test public void usageEventReachesTheServer() throws Exception {
        start(900);
        client.register("event@example.test", PASSWORD);
        client.event("document_opened", "android", "editor");
        expect("EVENT event@example.test type=document_opened platform=android placement=editor");
    }
}
