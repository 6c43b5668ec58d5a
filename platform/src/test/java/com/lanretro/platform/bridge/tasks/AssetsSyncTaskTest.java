/*
 * Runs the bridge's assets sync job three times, in a fixed order, against one bridge started for
 * the class. Each test changes the cloud's and the managing server's resource stores, runs the
 * job, then checks what it wrote back. The tests build on each other: the first sets the hub
 * device's is_master flag, the second flips it and adds a root org unit and group resources, and
 * the third deletes those. A test run alone would lack the data the earlier ones put in.
 */
package com.lanretro.platform.bridge.tasks;

import static com.lanretro.platform.bridge.tasks.BridgeHosts.DEVICE;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.cloudStore;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.sepmStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The assets sync task from the bridge's start, with the managing server and then the cloud as
 * the asset master.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AssetsSyncTaskTest {

    /**
     * Path of the hub device's command list in the cloud's store. queue creates commands under it,
     * and the first test reads its finished command back by appending the id.
     */
    private static final String AGENT = "/v1/endpoint-console/commands/agents/" + DEVICE;

    /**
     * Starts the two HTTP servers and the bridge once for the class. The ordered tests then all
     * share this one bridge and its static task state.
     */
    @BeforeAll
    static void start() throws Exception {
        BridgeHosts.start();
    }

    /**
     * Stops only the two servers. BridgeHosts has no call that shuts the in-JVM bridge down.
     */
    @AfterAll
    static void stop() {
        BridgeHosts.stop();
    }

    @Test
    @Order(1)
    void managingServerAsMasterPushesVersionsCachesDefaultGroupAndEndsGroupSync() throws Exception {
        // is_master true on the hub's own device record is what the run reads to make the managing
        // server the asset master; isCloudMaster is asserted false below.
        JSONObject hub = (JSONObject) cloudStore().get("/v1/assets/devices/" + DEVICE);
        hub.put("is_master", true);
        // Device d1 sits in the Default org unit with hardware key HW-D1 under its SEP source. The
        // run is expected to list exactly that key in CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP.
        cloudStore().put("/v1/assets/devices/d1", new JSONObject().put("id", "d1")
                .put("source_info", new JSONArray().put(new JSONObject().put("id", "HW-D1").put("name", "SEP")))
                .put("included_org_unit", new JSONObject().put("id", "ou-def").put("name", "Default")));
        // A group tree left in the managing server. With the managing server as master, the run is
        // expected to remove it, which is asserted null below.
        sepmStore().put("/ext/groups/synchronization", new JSONObject().put("externalReferenceId", "ou-old"));
        // The targets are JSON text, not an array. The command's final state shows that the run
        // went on to the command down-sync.
        String command = queue(new JSONObject().put("name", "FN_SUBMISSION").put("data", new JSONObject().put("targets",
                "[{\"id\":\"d1\",\"target_type\":\"devices\",\"source_info\":{\"id\":\"HW-D1\"}}]")));

        // run() is called directly on the task instance. The 600-minute timer delays set in
        // BridgeHosts keep the scheduler from starting it on its own.
        BridgeHosts.assetsSync().run();

        JSONObject props = hub.getJSONObject("props");
        assertEquals("14.3.3521.1100", props.getString("hubVersion"));
        assertEquals("14.3.3521.1100", props.getJSONObject("sepmVersionDetails").getString("version"));
        // Policy sync is on in the managing server's database, so it is turned on in the cloud.
        assertTrue(props.getBoolean("policySyncEnabled"));
        // isCloudMaster, isCloudReady and the client list are statics of AssetsSyncTask, so their
        // values carry over into the next test.
        assertFalse(AssetsSyncTask.isCloudMaster());
        assertTrue(AssetsSyncTask.isCloudReady());
        assertEquals(List.of("HW-D1"), AssetsSyncTask.CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP);
        assertNull(sepmStore().get("/ext/groups/synchronization"));
        // Then the command down-sync ran.
        assertEquals("completed", ((JSONObject) cloudStore().get(AGENT + "/" + command)).getString("state"));
    }

    /**
     * The flag is set false on the same device record. Then, in order, the test adds a root org
     * unit with one child group, a server with directory integration on, an unenrolled device and
     * fifty changed devices.
     */
    @Test
    @Order(2)
    void cloudAsMasterSyncsTreeTurnsOffAdSyncRemovesDeletedAndPushesDevicesByPage() throws Exception {
        ((JSONObject) cloudStore().get("/v1/assets/devices/" + DEVICE)).put("is_master", false);
        JSONArray sep = new JSONArray().put(new JSONObject().put("id", "A0000000000000000000000000000001").put("name", "SEP"));
        cloudStore().put("/v1/asset-groups/org_units/ou-root", new JSONObject().put("id", "ou-root").put("name", "My Company")
                .put("source_info", sep));
        // The child's name holds a slash. The tree sent to the managing server is expected to name
        // it Sales-EU, and a group resource keyed ou-sales is expected as well.
        cloudStore().put("/v1/asset-groups/ou-root/groups", new JSONArray().put(new JSONObject().put("id", "ou-sales")
                .put("name", "Sales/EU")));
        sepmStore().put("/admin/servers/S1", new JSONObject().put("id", "S1")
                .put("directory_server_integration", new JSONObject().put("enable", true)));
        // A device unenrolled in the cloud, still in the managing server.
        cloudStore().put("/v1/assets/devices/gone", new JSONObject().put("id", "gone")
                .put("source_info", new JSONArray().put(new JSONObject().put("id", "HW-GONE").put("name", "SEP")))
                .put("installed_products", new JSONArray().put(new JSONObject().put("agent_status", "UNENROLLED"))));
        // With the hub's domain ENROLLED, the device whose product is UNENROLLED is expected to be
        // deleted from the managing server; HW-GONE is asserted null below.
        cloudStore().put("/saep/v1/adminapp/aepcustomer/domains/hubdomain0001", new JSONObject().put("domainStatus", "ENROLLED"));
        sepmStore().put("/computers/HW-GONE", new JSONObject().put("hardwareKey", "HW-GONE"));
        // Two full pages of devices changed in the cloud.
        for (int i = 10; i < 60; i++) {
            // i from 10 to 59 gives fifty devices, d10 to d59, with modified seconds 10 to 59. The
            // newest, d59 at 00:00:59, sets the checkpoint checked below.
            cloudStore().put("/v1/assets/devices/d" + i, new JSONObject().put("id", "d" + i)
                    .put("modified", "2026-12-01T00:00:" + i + ".000Z")
                    .put("source_info", new JSONArray().put(new JSONObject().put("id", "HW-" + i).put("name", "SEP")))
                    .put("included_org_unit", new JSONObject().put("id", "ou-sales").put("name", "Sales/EU")));
        }

        BridgeHosts.assetsSync().run();

        assertTrue(AssetsSyncTask.isCloudMaster());
        JSONObject tree = (JSONObject) sepmStore().get("/ext/groups/synchronization");
        assertEquals("ou-root", tree.getString("externalReferenceId"));
        assertEquals("Sales-EU", tree.getJSONArray("childGroups").getJSONObject(0).getString("name"));
        assertNotNull(sepmStore().get("/ext/saep/groups/ou-sales"));
        assertFalse(((JSONObject) sepmStore().get("/admin/servers/S1")).getJSONObject("directory_server_integration").getBoolean("enable"));
        assertNull(sepmStore().get("/computers/HW-GONE"));
        // Exactly fifty computers carry the HW- prefix, so HW-GONE is no longer among them.
        assertEquals(50, sepmStore().entries("/computers/HW-").size());
        assertEquals("ou-sales", ((JSONObject) sepmStore().get("/computers/HW-59")).getJSONObject("group").getString("externalReferenceId"));
        // LASTRUNGMT of the ASSET_SYNC row is expected to be the epoch milliseconds of the newest
        // modified time. That time, second 59, is converted with EpmpClientManager.
        assertEquals(List.of(String.valueOf(EpmpClientManager.convertEpmpTimeToDate("2026-12-01T00:00:59.000Z").getTime())),
                BridgeHosts.query("select LASTRUNGMT from AGENTSTATUS where AGENTNAME = 'ASSET_SYNC'"));
        assertNotNull(sepmStore().get("/ext/groups/syncdelete"));
    }

    /**
     * Relies on the second test's data. It removes the root org unit and the two group resources
     * the last run left, then expects the run to send neither again.
     */
    @Test
    @Order(3)
    void cloudAsMasterSendsNoGroupTreeWithoutARootOrgUnit() throws Exception {
        cloudStore().delete("/v1/asset-groups/org_units/ou-root");
        sepmStore().delete("/ext/groups/synchronization");
        sepmStore().delete("/ext/groups/syncdelete");

        BridgeHosts.assetsSync().run();

        assertNull(sepmStore().get("/ext/groups/synchronization"));
        assertNull(sepmStore().get("/ext/groups/syncdelete"));
    }

    /** A command listed to the hub, not bumped. */
    static String queue(JSONObject command) {
        // The store's create gives the new id. The id is written back onto the command object and
        // returned for looking the command up later.
        String id = cloudStore().create(AGENT, command.put("state", "queued"));
        command.put("id", id);
        return id;
    }
}
