/*
 * Lays out the hub install, starts the managing server's REST API and the cloud, and seeds the
 * assets collector's checkpoint row. It then points the shipped config at them and starts the
 * bridge in this JVM. Eight ordered tests check the start, the cloud and managing server logins,
 * the reporting-hub check, shutdown, a restart and the enrollment check. They share one database
 * and install folder and depend on their order. Test 6 shuts the in-JVM bridge down and writes the
 * markers back to AGENTSTATUS, and test 7 starts a child bridge that is expected to restore them.
 */
package com.lanretro.platform.bridge.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.epmpclient.token.BearerToken;
import com.lanretro.lib.app.SimpleApplication;
import com.lanretro.platform.bridge.common.EnrollmentUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.common.TlsUtil;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.common.ServiceManager;
import com.lanretro.stubs.bridgehosts.CloudStandIn;
import com.lanretro.stubs.bridgehosts.SepmRestStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the bridge as the README does (SimpleApplication with etc/bridge-config.json from the
 * laid-out install folder) against the managing server's stand-ins (H2 database, REST API) and
 * the cloud stand-in reached directly, then runs the start's jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BridgeStartTest {

    /**
     * Checkpoint text with CRLF line ends. It is stored in CONTENT as ISO-8859-1 bytes and
     * expected back byte for byte in the assets marker file after start.
     */
    private static final String ASSETS_MARKER = "# Queries schema version: \"1.0\"\r\n[0010_AssetsQuery]1=42\r\n";
    /**
     * Differs from ASSETS_MARKER only in its last value. This lets tests 6 and 7 tell the text
     * written back at shutdown from the seeded one.
     */
    private static final String COLLECTED = "# Queries schema version: \"1.0\"\r\n[0010_AssetsQuery]1=43\r\n";

    /**
     * Set once in start and used by update and query for every JDBC connection the tests open.
     */
    private static String dbUrl;
    private static SepmRestStandIn sepm;
    private static CloudStandIn cloud;

    /**
     * Follows BridgeHosts.start, but inserts the collector's AGENTSTATUS row before the bridge
     * starts, so the start has a checkpoint to restore.
     */
    @BeforeAll
    static void start() throws Exception {
        dbUrl = HubInstall.lay();
        sepm = new SepmRestStandIn(0, "5E655FAC345EB15A78DDCC2533D5C21D", dbUrl, "sa", "sem-db-password");
        sepm.start();
        cloud = new CloudStandIn(0, null, false);
        cloud.addInstalledProduct("hubproduct0001", "hub-product-password-1", "hubdevice0001");
        cloud.start();

        // The assets collector has run before: its checkpoint is in the database.
        update("insert into AGENTSTATUS (IDX, AGENTTYPE, AGENTNAME, LASTRUNGMT, LASTRUN_DATA, VERSION_BUILD, MACHINE_NAME, CONTENT) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)", "C0000000000000000000000000000001", "SEPM-dHub-RunningStatus",
                "ASSET_COLLECTOR", 1L, "StatusCode=0;", "", "5E655FAC345EB15A78DDCC2533D5C21D",
                ASSETS_MARKER.getBytes(StandardCharsets.ISO_8859_1));

        // The shipped config, pointed at the stand-ins' ports; the first assets sync stays far off.
        Path config = HubInstall.HUB_HOME.resolve("etc/bridge-config.json");
        JSONObject json = new JSONObject(Files.readString(config));
        JSONObject settings = json.getJSONArray("modules").getJSONObject(0).getJSONObject("settings");
        // The settings point the bridge at the servers' ports. Both 600-minute timer delays keep
        // scheduled runs from overlapping the tests.
        settings.put("sepm.rmmwebservices.port", Integer.toString(sepm.getPort()));
        settings.put("saep.microservice.bootstrap.url", "http://127.0.0.1:" + cloud.getPort()
                + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2");
        settings.put("assets.timer.delay.minutes", "600");
        settings.put("periodic.timer.delay.minutes", "600");
        // Modules 1 and 2 get a poll of 2. The config's modules array must have at least three
        // entries, or getJSONObject throws.
        for (int i = 1; i <= 2; i++) {
            json.getJSONArray("modules").getJSONObject(i).getJSONObject("settings").put("poll", "2");
        }
        // Written back into the laid-out folder, so the child bridges started by startBridge read
        // the same ports and delays.
        Files.writeString(config, json.toString(2));

        // SimpleApplication.main starts the bridge in this JVM, so the tests read its static
        // config module and scheduler directly.
        SimpleApplication.main(new String[] {"-c", config.toString()});
    }

    /**
     * Only the servers are stopped here. The in-JVM bridge was already shut down by test 6.
     */
    @AfterAll
    static void stop() {
        sepm.stop();
        cloud.stop();
    }

    /**
     * The microservices URI is expected to be the cloud's base address, with the path and query of
     * the bootstrap URL dropped.
     */
    @Test
    @Order(1)
    void initEnrollsBootstrapsRestoresMarkersAndStartsTasks() throws Exception {
        BridgeConfigModule module = BridgeConfigModule.getBridgeConfigModule();
        assertEquals("http://127.0.0.1:" + cloud.getPort(), ServiceManager.get().getMicroServicesServerUri());
        assertTrue(BridgeConfigModule.isMasterSite());
        // The marker is read as ISO-8859-1, the same charset the seeded CONTENT bytes were made
        // with, so the strings compare exactly.
        assertEquals(ASSETS_MARKER, Files.readString(marker("assets"), StandardCharsets.ISO_8859_1));
        assertTrue(module.getTaskScheduler().taskMap.size() == 2);

        // Rows come back as AGENTNAME=LASTRUN_DATA in name order. Seven components are expected
        // with StatusCode=0, ASSET_COLLECTOR's being the seeded row.
        List<String> statuses = query("select AGENTNAME, LASTRUN_DATA from AGENTSTATUS where AGENTTYPE = 'SEPM-dHub-RunningStatus' order by AGENTNAME");
        assertEquals(List.of("ASSET_COLLECTOR=StatusCode=0;", "ASSET_UPLOADER=StatusCode=0;", "BRIDGE=StatusCode=0;",
                "EVENT_COLLECTOR=StatusCode=0;", "EVENT_UPLOADER=StatusCode=0;", "OPSTATE_COLLECTOR=StatusCode=0;",
                "OPSTATE_UPLOADER=StatusCode=0;"), statuses);
    }

    @Test
    @Order(2)
    void cloudLoginGivesAToken() {
        BearerToken token = EpmpClientManager.getAuthTokenByProductIdAndPassword(true);
        assertNotNull(token);
        assertFalse(token.getAccessToken().isBlank());
        // The cloud's token is expected to last 7200 seconds.
        assertEquals(7200L, token.getExpiresIn());
    }

    @Test
    @Order(3)
    void managingServerLoginUsesTheStoredRefreshToken() throws Exception {
        String token = OAuthUtil.getInstance().getBridgeAccessToken(true);
        assertFalse(token == null || token.isBlank());
        // The cached token is reused within the hour.
        assertEquals(token, OAuthUtil.getInstance().getBridgeAccessToken(false));
        // The local host's certificate is accepted on that call only, not by the JVM's defaults.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier() instanceof TlsUtil.LocalHostnameVerifier);
    }

    /**
     * The finally puts the original APP_NAME back, so later tests and the child bridges can still
     * find this site's client.
     */
    @Test
    @Order(4)
    void managingServerLoginWithoutThisSitesClientGivesNoToken() throws Exception {
        // The bridge's OAuth client belongs to another site: no client details for this one.
        update("update OAUTH_CLIENT_DETAILS set APP_NAME = ?", "Default/bridge_v1_FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF:web");
        try {
            assertEquals(null, OAuthUtil.getInstance().getBridgeAccessToken(true));
        } finally {
            update("update OAUTH_CLIENT_DETAILS set APP_NAME = ?", "Default/bridge_v1_0F1E2D3C4B5A69788796A5B4C3D2E1F0:web");
        }
    }

    /**
     * A child bridge is started and expected to exit on its own with code 0 within 60 seconds. The
     * extra SEM_SERVER row is deleted in the finally so test 7's child runs as the reporting hub.
     */
    @Test
    @Order(5)
    void notTheReportingHubEndsTheRun() throws Exception {
        // Another server of the master site comes first, so the managing server names it the reporting hub.
        update("insert into SEM_SERVER (SERVER_ID, SERVER_NAME, SITE_ID) values (?, ?, ?)",
                "00000000000000000000000000000000", "other", "0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        try {
            Process bridge = startBridge();
            assertTrue(bridge.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, bridge.exitValue());
        } finally {
            update("delete from SEM_SERVER where SERVER_ID = ?", "00000000000000000000000000000000");
        }
    }

    /**
     * Both marker files are replaced before shutdown. The opstates one holds only its header line,
     * so the test can check that header-only text is written back too.
     */
    @Test
    @Order(6)
    void shutdownStopsTasksAndWritesMarkersBack() throws Exception {
        BridgeConfigModule module = BridgeConfigModule.getBridgeConfigModule();
        Files.writeString(marker("assets"), COLLECTED, StandardCharsets.ISO_8859_1);
        Files.writeString(marker("opstates"), "# Queries schema version: \"1.0\"\r\n", StandardCharsets.ISO_8859_1);

        module.shutdown();

        assertTrue(module.getTaskScheduler().taskService.isShutdown());
        // CONTENT is cast to varchar so the rows compare as text. Only rows with CONTENT are
        // listed: the two collectors, each holding the text of its marker file.
        assertEquals(List.of("ASSET_COLLECTOR=" + COLLECTED, "OPSTATE_COLLECTOR=# Queries schema version: \"1.0\"\r\n"),
                query("select AGENTNAME, cast(CONTENT as varchar) from AGENTSTATUS where CONTENT is not null order by AGENTNAME"));
        assertFalse(Files.exists(marker("assets")));
        assertFalse(Files.exists(marker("opstates")));
    }

    /**
     * The child bridge is polled every 100 ms, up to 300 times (30 s), until the assets marker
     * holds COLLECTED. A missing file reads as null and polling continues.
     */
    @Test
    @Order(7)
    void restartRestoresTheMarkersWrittenAtShutdown() throws Exception {
        // Started again in the laid-out folder, kept as it is on a restart (start-bridge.sh lays etc out once).
        Process bridge = startBridge();
        try {
            String restored = null;
            for (int i = 0; i < 300 && !COLLECTED.equals(restored); i++) {
                Thread.sleep(100);
                restored = Files.exists(marker("assets")) ? Files.readString(marker("assets"), StandardCharsets.ISO_8859_1) : null;
            }
            assertEquals(COLLECTED, restored);
        } finally {
            // destroy and the bounded wait run even if the assertion fails, so the child JVM does
            // not outlive the test.
            bridge.destroy();
            bridge.waitFor(60, TimeUnit.SECONDS);
        }
    }

    /**
     * With a blank customer id, isHubEnrolled is expected to give false after its attempts. The
     * waker thread keeps the time short.
     */
    @Test
    @Order(8)
    void anEnrollmentWithoutCustomerIsNotEnrolled() throws Exception {
        update("update EPMP_CLOUD_ENROLLMENT set EPMP_CUSTOMER_ID = ''");
        // An interrupt ends one 15 s wait between the attempts early, so the 21 attempts take moments.
        Thread caller = Thread.currentThread();
        AtomicBoolean done = new AtomicBoolean();
        // Every 50 ms the waker samples the caller's stack. It interrupts only when the top frame
        // is sleep and the frame below belongs to EnrollmentUtil, so interrupts do not land
        // elsewhere.
        Thread waker = new Thread(() -> {
            while (!done.get()) {
                StackTraceElement[] stack = caller.getStackTrace();
                if (stack.length > 1 && stack[0].getMethodName().equals("sleep")
                        && stack[1].getClassName().equals(EnrollmentUtil.class.getName())) {
                    caller.interrupt();
                }
                LockSupport.parkNanos(50_000_000);
            }
        });
        waker.start();
        try {
            assertFalse(EnrollmentUtil.isHubEnrolled());
        } finally {
            done.set(true);
            // Joining after done is set means the waker sends no interrupt after the clear below.
            waker.join();
            // Clears any interrupt the waker sent after the last sleep, so it does not carry into
            // later tests on this thread.
            Thread.interrupted();
        }
    }

    /** The bridge started as the README does, in a child JVM. */
    private static Process startBridge() throws Exception {
        // Uses this JVM's java binary and class path with the laid-out config. Output is merged
        // and discarded, so no pipe can fill and stall the child.
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SimpleApplication.class.getName(),
                "-c", HubInstall.HUB_HOME.resolve("etc/bridge-config.json").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static Path marker(String type) {
        // For example, marker("assets") gives HUB_HOME/etc/assets/database-checkpoint.properties.
        return HubInstall.HUB_HOME.resolve("etc").resolve(type).resolve("database-checkpoint.properties");
    }

    private static void update(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(dbUrl, "sa", "sem-db-password");
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Parameters bind by position from 1. Test 8's statement has no placeholders and
            // passes none.
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
    }

    private static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(dbUrl, "sa", "sem-db-password");
             PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Each row is the first and second columns joined with '='. A null CONTENT or
                // LASTRUN_DATA would show as the text null.
                rows.add(rs.getString(1) + "=" + rs.getString(2));
            }
        }
        return rows;
    }
}
