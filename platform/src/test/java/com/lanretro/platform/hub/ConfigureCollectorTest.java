/*
 * Runs the configure collector tool as a separate process, command by command, against one install
 * laid out in a JUnit temp folder. It also uses a managing-server REST server bound to that
 * install's database and a cloud server with one installed product. The tests are ordered and
 * share state through instance fields. Order 1 runs install_configuration and keeps in dbKey the
 * database key that prunsrv was given, and every later command passes it as hub.db.key. Later
 * tests build inputs with HubInstall.input and either read a reply through a pipe file or check
 * the tool's exit code. They then check files and AGENTSTATUS rows. decrypt follows the tool's
 * AES-CBC layout so encrypted replies can be read back.
 */
package com.lanretro.platform.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.platform.hub.util.StringUtil;
import com.lanretro.stubs.bridgehosts.CloudStandIn;
import com.lanretro.stubs.bridgehosts.SepmRestStandIn;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configure collector tool's commands, each run as the installer and services run it, in
 * order on one install folder: install_configuration first, as on a real install.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigureCollectorTest {

    /**
     * SERVER_ID is given to the REST server and expected in the writer file names; SITE_ID is the
     * value each sensor config must hold after install.
     */
    private static final String SERVER_ID = "5E9A1B2C3D4E5F60718293A4B5C6D7E8";
    private static final String SITE_ID = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

    /**
     * Instance fields work across tests because of the PER_CLASS lifecycle: one instance runs
     * every method, so a value such as dbKey set in order 1 is seen by later tests.
     */
    private Path tmp;
    private HubInstall hub;
    private String dbKey;

    private SepmRestStandIn sepm;
    private CloudStandIn cloud;

    @BeforeAll
    void layOut(@TempDir Path dir) throws Exception {
        tmp = dir;
        hub = new HubInstall(tmp);
        // Port 0 is passed and the actual port is read back with getPort; the server gets the
        // install's database URL and credentials.
        sepm = new SepmRestStandIn(0, SERVER_ID, hub.dbUrl(), "sa", "sem-db-password");
        sepm.start();
        cloud = new CloudStandIn(0, null, false);
        // One installed product with its password and device, for the hub to enroll against.
        cloud.addInstalledProduct("hubproduct0001", "hub-product-password-1", "hubdevice0001");
        cloud.start();
        // the managing server's REST port, and the cloud's bootstrap reached directly
        Path conf = hub.path("sepm", "tomcat", "etc", "conf.properties");
        // The default 8446 is replaced with the REST server's port; if that exact text were
        // absent, replace would change nothing and the tool would keep the default.
        Files.writeString(conf, Files.readString(conf).replace("scm.rmmwebservices.port=8446", "scm.rmmwebservices.port=" + sepm.getPort()));
        Path collector = hub.path("etc", "configure_collector.json");
        // The bootstrap URL is pointed at the cloud server's port and loses its r3_epmp_i path
        // segment.
        Files.writeString(collector, Files.readString(collector).replace("http://127.0.0.1:8080/r3_epmp_i/v2/bootstrap",
                "http://127.0.0.1:" + cloud.getPort() + "/v2/bootstrap"));
    }

    @AfterAll
    void stop() {
        sepm.stop();
        cloud.stop();
    }

    @Test
    @Order(1)
    void installConfigurationSetsUpTheHubForThisServer() throws Exception {
        // The review result file is placed in the temp folder the tool is given; the text between
        // WPRRSTART and WPRREND is what the install status rows are expected to carry.
        Path tmpDir = Files.createDirectories(tmp.resolve("install-tmp"));
        Files.writeString(tmpDir.resolve("WindowsPolicyReview.hub.result"),
                "review WPRRSTART:winPolicyStatus=1;productTypeName=SEP_BRIDGE:WPRREND\n");
        // Arguments after the command: the managing server's root XML, sensor.xml, the prunsrv
        // path, a JRE path with Windows separators, and the temp folder.
        Process tool = hub.start(ConfigureCollector.class.getName(), "", List.of("-Dhub.log.loglevel=INFO"),
                "install_configuration", hub.sepmRootXml().toString(), hub.path("etc", "sensor.xml").toString(),
                hub.path("bin", "prunsrv").toString(), "C:\\hub\\jre", tmpDir.toString());
        // waitFor returns false after 120 seconds, failing the test if the tool hangs.
        assertTrue(tool.waitFor(120, TimeUnit.SECONDS));

        // the password went to sensor.xml encrypted under the key prunsrv was given for the service
        String sensor = hub.read("etc", "sensor.xml");
        assertTrue(sensor.contains("<property name=\"IsDatabasePasswordEncrypted\">true</property>"), sensor);
        // The password is stored as two Base64 parts split by a colon: group 1 is the GCM IV and
        // group 2 is the ciphertext with its tag appended.
        Matcher stored = Pattern.compile("\"DatabasePassword\">([^:<]+):([^<]+)<").matcher(sensor);
        assertTrue(stored.find(), sensor);
        Path prunsrvLog = hub.path("bin", "prunsrv.log");
        // The prunsrv log may not exist yet, so this polls up to 50 times at 100 ms, five seconds
        // in all.
        for (int i = 0; i < 50 && !Files.exists(prunsrvLog); i++) {
            Thread.sleep(100);
        }
        // Matches the //US//sepbridgesrv line and captures the Base64 key between the escaped
        // quotes of -Ddbkey.
        Matcher told = Pattern.compile("//US//sepbridgesrv\t\\+\\+JvmOptions=-Ddbkey=\\\\\"([^\\\\]+)\\\\\"").matcher(Files.readString(prunsrvLog));
        assertTrue(told.find(), Files.readString(prunsrvLog));
        dbKey = told.group(1);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits, and the AES key is the Base64-decoded dbKey.
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(dbKey), "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(stored.group(1))));
        // Getting the known password back with the key taken from the prunsrv call ties that key
        // to what sensor.xml holds.
        assertEquals("sem-db-password", new String(gcm.doFinal(Base64.getDecoder().decode(stored.group(2))), StandardCharsets.US_ASCII));

        // the uploader's key is a key of its own, and its shared secret is a fresh 16-byte key under it
        Properties uploader = uploaderConfig();
        // 32 characters, the hex of a 16-byte key, which sharedSecret decodes with fromHexString.
        assertEquals(32, uploader.getProperty("hub.uploader.key").length());
        // Compared in hex, the uploader key must differ from the database key.
        assertNotEquals(StringUtil.bytesToHex(Base64.getDecoder().decode(dbKey)), uploader.getProperty("hub.uploader.key"));
        // The shared secret, decrypted under the uploader key, is 16 bytes long.
        assertEquals(16, sharedSecret(uploader).length);
        // The Windows JRE path passed above comes back with forward slashes.
        assertEquals("C:/hub/jre", uploader.getProperty("hub.jre.path"));

        // writers, sensors, port and log levels for this server and site
        assertTrue(hub.read("etc", "assets", "json-writer-config.json").contains("\"assets-hubcustomer0001-hubdomain0001-" + SERVER_ID + ".json\""));
        assertTrue(hub.read("etc", "events", "json-writer-config.json").contains("\"events-hubcustomer0001-hubdomain0001-" + SERVER_ID + ".json\""));
        for (String type : new String[] {"assets", "events", "opstates"}) {
            String sensorConfig = hub.read("etc", type, "sensor-config.json");
            // Each config must name SITE_ID and no longer hold TempSiteId.
            assertTrue(sensorConfig.contains("SITE_ID = '" + SITE_ID + "'") && !sensorConfig.contains("TempSiteId"), sensorConfig);
        }
        for (String config : new String[] {"bridge-config.json", "configure_collector.json"}) {
            // The exact spacing, two spaces on each side of the colon, is part of the match.
            assertTrue(hub.read("etc", config).contains("\"sepm.rmmwebservices.port\"  :  \"" + sepm.getPort() + "\""), config);
        }
        // INFO matches the -Dhub.log.loglevel=INFO option passed to the tool.
        assertTrue(hub.read("etc", "logback_hub.xml").contains("<root level=\"INFO\">"));
        assertTrue(hub.read("etc", "logback_collector_config.xml").contains("<logger name=\"com.lanretro.platform\" level=\"INFO\"/>"));

        // install status rows from the review result
        assertEquals("WPRRSTART:winPolicyStatus=1;productTypeName=SEP_BRIDGE:WPRREND", lastRunData("SEPM-dHub-BridgeInstallStatus", "INSTALL_BRIDGE"));
        assertEquals("WPRRSTART:winPolicyStatus=1;productTypeName=SEP_BRIDGE:WPRREND", lastRunData("SEPM-dHub-UploaderInstallStatus", "INSTALL_UPLOADER"));
    }

    @Test
    @Order(2)
    void verifyDbkeyAnswersWhetherTheKeyOpensThePassword() throws Exception {
        Path pipe = tmp.resolve("pipe-verify");
        // hub.reply sends the input and reads the answer from the pipe path; the key prunsrv was
        // given must give true.
        assertEquals("true", hub.reply("verify_dbkey", HubInstall.input("hub.db.key", dbKey, "hub.pipe.name", pipe.toString()), pipe).get("hub.dbkey.result"));
        // The pipe file is removed before the path is reused for the second call.
        Files.delete(pipe);
        // A second 16-byte key, not the one read from prunsrv, is expected to be rejected.
        String wrongKey = Base64.getEncoder().encodeToString(new byte[16]);
        assertEquals("false", hub.reply("verify_dbkey", HubInstall.input("hub.db.key", wrongKey, "hub.pipe.name", pipe.toString()), pipe).get("hub.dbkey.result"));
    }

    @Test
    @Order(3)
    void getProxyAuthSendsTheManagingServersProxyEncrypted() throws Exception {
        // A proxy row is added with its password already in stored, encrypted form; the finally
        // block removes it, so the token test later sees an empty proxy password.
        sql("insert into SEPM_PROXY (HOST, PORT, USERNAME, ENCRYPTED_PASSWORD, AUTH_SCHEMA) values (?, ?, ?, ?, ?)",
                "127.0.0.1", 3128, "proxyuser", "Dx4tPEtaaXiHlqW0w9Lh8Kg/sRWLgaOQ7oCS6v9IOMY=", "BASIC");
        try {
            Properties uploader = uploaderConfig();
            Path pipe = tmp.resolve("pipe-proxy");
            String input = HubInstall.input("hub.db.key", dbKey, "hub.uploader.key", uploader.getProperty("hub.uploader.key"),
                    "hub.shared.secret", uploader.getProperty("hub.shared.secret"), "hub.pipe.name", pipe.toString());
            Map<String, String> reply = hub.reply("get_proxy_auth", input, pipe);
            assertEquals("127.0.0.1", reply.get("hub.proxy.host"));
            assertEquals("3128", reply.get("hub.proxy.port"));
            assertEquals("proxyuser", reply.get("hub.proxy.user"));
            // The reply's password is encrypted under the shared secret and must decrypt to
            // proxy-pass-1.
            assertEquals("proxy-pass-1", new String(decrypt(reply.get("hub.proxy.password"), sharedSecret(uploader)), StandardCharsets.UTF_8));

            // run to its end, the tool sets the uploaders ACTIVE
            assertEquals(0, hub.tool(input, "get_proxy_auth"));
            for (String agent : new String[] {"ASSET_UPLOADER", "EVENT_UPLOADER", "OPSTATE_UPLOADER"}) {
                assertEquals("StatusCode=0;", lastRunData("SEPM-dHub-RunningStatus", agent));
            }
        } finally {
            sql("delete from SEPM_PROXY");
        }
    }

    @Test
    @Order(4)
    void getAccessTokenSendsTheCloudTokenEncrypted() throws Exception {
        Properties uploader = uploaderConfig();
        Path pipe = tmp.resolve("pipe-token");
        // The same keys and secret as above, with - given as the bootstrap URL.
        Map<String, String> reply = hub.reply("get_access_token", HubInstall.input("hub.db.key", dbKey,
                "hub.uploader.key", uploader.getProperty("hub.uploader.key"), "hub.shared.secret", uploader.getProperty("hub.shared.secret"),
                "hub.microservice.bootstrap.url", "-", "hub.pipe.name", pipe.toString()), pipe);
        assertEquals("hubcustomer0001", reply.get("hub.epmp.customerId"));
        assertEquals("hubdomain0001", reply.get("hub.epmp.domainId"));
        // The token must decrypt to 36 lowercase hex digits and dashes, the UUID layout.
        String token = new String(decrypt(reply.get("hub.access.token"), sharedSecret(uploader)), StandardCharsets.UTF_8);
        assertTrue(token.matches("[0-9a-f-]{36}"), token);
        assertEquals("7200", reply.get("hub.access.token.valid.seconds"));
        // With the proxy row deleted by the previous test, the proxy password decrypts to an empty
        // string.
        assertEquals("", new String(decrypt(reply.get("hub.proxy.password"), sharedSecret(uploader)), StandardCharsets.UTF_8));
        assertEquals("127.0.0.1", reply.get("hub.microservice.server.host"));

        // keys that do not match the uploader's get no reply
        Files.delete(pipe);
        assertNull(hub.reply("get_access_token", HubInstall.input("hub.db.key", dbKey,
                "hub.uploader.key", uploader.getProperty("hub.uploader.key"), "hub.shared.secret", "bm12ULXnMG4wNCGsPNR=",
                "hub.microservice.bootstrap.url", "-", "hub.pipe.name", pipe.toString()), pipe));
    }

    @Test
    @Order(5)
    void updateAgentStatusUpdatesTheInstallAndRunningRows() throws Exception {
        // a checkpoint still under its old name (after the SQL Server URL) is renamed and uploaded
        String opstates = hub.read("etc", "opstates", "database-checkpoint.properties");
        // The text read before the move is compared with the row content and with the file once it
        // is renamed back.
        Files.move(hub.path("etc", "opstates", "database-checkpoint.properties"), hub.path("etc", "opstates", "jdbc_sqlserver___localhost_1433"));
        // INSTALLED is expected to set the INSTALL row to StatusCode=1 and every running status
        // row to StatusCode=0.
        assertEquals(0, hub.tool(HubInstall.input("hub.db.key", dbKey), "update_agent_status", "INSTALLED"));
        assertEquals(opstates, content("OPSTATE_COLLECTOR"));
        assertEquals(opstates, hub.read("etc", "opstates", "database-checkpoint.properties"));
        assertEquals("StatusCode=1;", lastRunData("SEPM-dHub", "INSTALL"));
        String[] agents = {"ASSET_COLLECTOR", "EVENT_COLLECTOR", "OPSTATE_COLLECTOR", "ASSET_UPLOADER", "EVENT_UPLOADER", "OPSTATE_UPLOADER"};
        for (String agent : agents) {
            assertEquals("StatusCode=0;", lastRunData("SEPM-dHub-RunningStatus", agent));
        }
        assertEquals(hub.read("etc", "events", "database-checkpoint.properties"), content("EVENT_COLLECTOR"));

        // NOTINSTALLED flips both, INSTALL to 2 and the running rows to 1; the count of six shows
        // that no extra running rows were added for the six agents.
        assertEquals(0, hub.tool(HubInstall.input("hub.db.key", dbKey), "update_agent_status", "NOTINSTALLED"));
        assertEquals("StatusCode=2;", lastRunData("SEPM-dHub", "INSTALL"));
        for (String agent : agents) {
            assertEquals("StatusCode=1;", lastRunData("SEPM-dHub-RunningStatus", agent));
        }
        assertEquals(6, count("select count(*) from AGENTSTATUS where AGENTTYPE = 'SEPM-dHub-RunningStatus'"));
    }

    @Test
    @Order(6)
    void dbMarkersAreUpdatedInTheDatabaseAndRolledBack() throws Exception {
        // Old-format checkpoint entries carry a date and -->. After update_db_markers the header
        // gains a schema version and the values come from the rows inserted below. ALERTS USN 7
        // and IDX ...0001 give AlertsQuery 1=7 and 2=C...0001, while 3=5 stays. COMMAND USN 9
        // gives CASMALogQuery keys 1, 2 and 5 all equal to 9.
        String old = "#Checkpoint\r\n# 2019-05-01 10:00 URL: \"jdbc:h2\"\r\n[0010_AlertsQuery]2019-05-01-->3=5\r\n"
                + "[0030_CASMALogQuery]2019-05-01-->1=5\r\n";
        sql("insert into ALERTS (IDX, USN, TIME_STAMP) values ('C0000000000000000000000000000001', 7, 5)");
        sql("insert into COMMAND (COMMAND_ID, USN, TIME_STAMP) values ('C0000000000000000000000000000002', 9, 5)");
        // Stored as ISO-8859-1 bytes, which query decodes with the same charset, so the text
        // compares one char per byte.
        sql("update AGENTSTATUS set CONTENT = ? where AGENTTYPE = 'SEPM-dHub-RunningStatus' and AGENTNAME like '%_COLLECTOR'",
                old.getBytes(StandardCharsets.ISO_8859_1));

        assertEquals(0, hub.tool(HubInstall.input("hub.db.key", dbKey), "update_db_markers"));
        assertEquals("#Checkpoint\r\n# 2019-05-01 10:00 Queries schema version: \"1.0\". URL: \"jdbc:h2\"\r\n"
                + "[0010_AlertsQuery]1=7\r\n[0010_AlertsQuery]2=C0000000000000000000000000000001\r\n[0010_AlertsQuery]3=5\r\n"
                + "[0030_CASMALogQuery]1=9\r\n[0030_CASMALogQuery]2=9\r\n[0030_CASMALogQuery]5=9\r\n", content("EVENT_COLLECTOR"));
        // The old content is kept in a backup file per type, events_marker_upgrade_backup.json for
        // events.
        assertEquals(old, hub.read("etc", "events_marker_upgrade_backup.json"));

        // back on disk as the running bridge keeps them, then rolled back from the backups
        for (String type : new String[] {"assets", "events", "opstates"}) {
            // The disk checkpoints become header-only files, so the restored content can only come
            // from the backups.
            Files.writeString(hub.path("etc", type, "database-checkpoint.properties"), "#Checkpoint\r\n");
        }
        assertEquals(0, hub.tool(HubInstall.input("hub.db.key", dbKey), "rollback_db_markers"));
        assertEquals(old, content("EVENT_COLLECTOR"));
        assertEquals(old, content("ASSET_COLLECTOR"));
    }

    private Properties uploaderConfig() throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(hub.read("etc", "uploader-config.conf")));
        // The values in the file are quoted, so quotes are stripped after loading.
        properties.replaceAll((k, v) -> v.toString().replace("\"", ""));
        return properties;
    }

    private byte[] sharedSecret(Properties uploader) throws Exception {
        // The hex uploader key is the key material for decrypting the shared secret.
        return decrypt(uploader.getProperty("hub.shared.secret"), StringUtil.fromHexString(uploader.getProperty("hub.uploader.key")));
    }

    /** The tool's AES-CBC: Base64(ciphertext || IV), key = first 16 bytes of SHA-256(keyMaterial). */
    private static byte[] decrypt(String base64, byte[] keyMaterial) throws Exception {
        byte[] data = Base64.getDecoder().decode(base64);
        // The key is SHA-256 of the key material cut to its first 16 bytes, so this is AES-128.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyMaterial), 16);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the last 16 bytes and the ciphertext is everything before it; input shorter
        // than 16 bytes gives a negative offset and fails.
        cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, data.length - 16, 16));
        return cbc.doFinal(data, 0, data.length - 16);
    }

    private String lastRunData(String type, String name) throws Exception {
        return query("select LASTRUN_DATA from AGENTSTATUS where AGENTTYPE = ? and AGENTNAME = ?", type, name);
    }

    private String content(String agent) throws Exception {
        return query("select CONTENT from AGENTSTATUS where AGENTTYPE = 'SEPM-dHub-RunningStatus' and AGENTNAME = ?", agent);
    }

    private int count(String sql) throws Exception {
        return Integer.parseInt(query(sql));
    }

    private String query(String sql, Object... params) throws Exception {
        try (Connection conn = hub.db(); PreparedStatement stmt = statement(conn, sql, params); ResultSet rset = stmt.executeQuery()) {
            // No matching row gives null.
            if (!rset.next()) {
                return null;
            }
            // Binary columns such as CONTENT are decoded as ISO-8859-1 so each byte maps to one
            // char; other column types use getString.
            if (rset.getMetaData().getColumnType(1) != java.sql.Types.VARBINARY) {
                return rset.getString(1);
            }
            byte[] bytes = rset.getBytes(1);
            return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private void sql(String sql, Object... params) throws Exception {
        // Each call opens and closes its own connection from hub.db.
        try (Connection conn = hub.db(); PreparedStatement stmt = statement(conn, sql, params)) {
            stmt.executeUpdate();
        }
    }

    private static PreparedStatement statement(Connection conn, String sql, Object... params) throws Exception {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are numbered from 1, hence i + 1; setObject lets the driver choose
            // the SQL type from the Java value.
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
