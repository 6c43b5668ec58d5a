package com.lanretro.platform.bridge.tasks;

import com.lanretro.lib.app.SimpleApplication;
import com.lanretro.stubs.bridgehosts.CloudStandIn;
import com.lanretro.stubs.bridgehosts.ResourceStore;
import com.lanretro.stubs.bridgehosts.SepmRestStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * For the job tests: the bridge started as the README says (SimpleApplication with the shipped
 * etc/bridge-config.json) against the managing server's stand-ins (H2 database, REST API) and
 * the cloud/SPOC stand-in reached directly; its timed tasks are set far off so each test runs the
 * job itself. Each test class runs in its own JVM (the bridge keeps its state in statics).
 */
final class BridgeHosts {

    static final String DEVICE = "hubdevice0001";
    /** Set applied of a policy version on the cloud. */
    static final String APPLIED = "/v1/policy/assignments/assetgroups/%s/policies/%s/versions/%s/setapplied/true";

    /** The bootstrap URL the bridge is given, when not the cloud stand-in's own. */
    static String bootstrapUrl;
    static String dbUrl;
    static SepmRestStandIn sepm;
    static CloudStandIn cloud;

    private BridgeHosts() {
    }

    static void start() throws Exception {
        dbUrl = HubInstall.lay();
        sepm = new SepmRestStandIn(0, "5E9A1B2C3D4E5F60718293A4B5C6D7E8", dbUrl, "sa", "sem-db-password");
        sepm.start();
        cloud = new CloudStandIn(0, null, false);
        cloud.addInstalledProduct("hubproduct0001", "hub-product-password-1", DEVICE);
        cloud.start();
        // The hub's first upload finished after its enrollment: down-syncs may run.
        cloud.getStore().put("/v1/opstates/devices/" + DEVICE + "/F6D550FC-5346-4B43-805E-E76F641A66D3/B3A7209E-3C4E-4017-AE20-2248D2E9D634",
                new JSONObject().put("opstate", new JSONObject().put("upload_completion_time", 1765929700000L)));

        Path config = HubInstall.HUB_HOME.resolve("etc/bridge-config.json");
        JSONObject json = new JSONObject(Files.readString(config));
        JSONObject settings = json.getJSONArray("modules").getJSONObject(0).getJSONObject("settings");
        settings.put("sepm.rmmwebservices.port", Integer.toString(sepm.getPort()));
        settings.put("saep.microservice.bootstrap.url", bootstrapUrl != null ? bootstrapUrl : "http://127.0.0.1:" + cloud.getPort()
                + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2");
        settings.put("assets.timer.delay.minutes", "600");
        settings.put("periodic.timer.delay.minutes", "600");
        for (int i = 1; i <= 2; i++) {
            json.getJSONArray("modules").getJSONObject(i).getJSONObject("settings").put("poll", "2");
        }
        Files.writeString(config, json.toString(2));
        SimpleApplication.main(new String[] {"-c", config.toString()});
    }

    static void stop() {
        sepm.stop();
        cloud.stop();
    }

    static ResourceStore sepmStore() {
        return sepm.getStore();
    }

    static ResourceStore cloudStore() {
        return cloud.getStore();
    }

    static AssetsSyncTask assetsSync() {
        return AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings());
    }

    static void update(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(dbUrl, "sa", "sem-db-password");
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** Rows of the query, their columns joined by '|'. */
    static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(dbUrl, "sa", "sem-db-password");
             PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append('|').append(rs.getObject(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Waits (up to 20 s) until the check holds. */
    static boolean await(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return check.getAsBoolean();
    }
}
