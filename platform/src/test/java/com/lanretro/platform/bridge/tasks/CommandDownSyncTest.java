/*
 * Queues commands for the hub device in the cloud and runs a CommandDownSyncProcessor directly or
 * on a thread. It then checks each command's final state in the cloud and what reached the
 * managing server's and the cloud's stores. BridgeHosts starts one bridge for the class, and the
 * tests have no set order. The last test needs none of the bridge's state: it sends one status
 * post through EpmpClientManager to a local HTTP server and counts the requests.
 */
package com.lanretro.platform.bridge.tasks;

import static com.lanretro.platform.bridge.tasks.BridgeHosts.DEVICE;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.cloud;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.cloudStore;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.sepmStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CommandDownSyncProcessor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Command down-sync from the bridge's start: each command the cloud lists is marked pending, run
 * against the managing server or the cloud, and its end reported to the cloud.
 */
class CommandDownSyncTest {

    /**
     * The managing server's group id, used as the org unit's source id. The migrations' locations
     * and policies are put under it.
     */
    private static final String GROUP = "A0000000000000000000000000000002";
    /**
     * Targets are JSON text, not arrays. ORG_UNIT names org unit ou-default with source GROUP;
     * DEVICE_TARGET names device dev-1 with hardware key HWKEY0001.
     */
    private static final String ORG_UNIT = new JSONArray().put(new JSONObject().put("id", "ou-default")
            .put("target_type", "org_units").put("source_info", new JSONObject().put("id", GROUP))).toString();
    private static final String DEVICE_TARGET = new JSONArray().put(new JSONObject().put("id", "dev-1")
            .put("target_type", "devices").put("source_info", new JSONObject().put("id", "HWKEY0001"))).toString();

    @BeforeAll
    static void start() throws Exception {
        BridgeHosts.start();
    }

    @AfterAll
    static void stop() {
        BridgeHosts.stop();
    }

    /**
     * Twelve commands are queued, then one processSync handles them all. The map of id to final
     * state must match the expected map entry for entry.
     */
    @Test
    void eachCommandRunsAndReportsItsEndWhileABrokenOneFails() throws Exception {
        // The managing server's locations and policies of the group, for the migrations.
        sepmStore().put("/groups/" + GROUP + "/locations", new JSONArray().put("/groups/" + GROUP + "/locations/L1"));
        sepmStore().put("/groups/" + GROUP + "/locations/L1/xml", new JSONObject().put("location_id", "L1")
                .put("location_name", "Default").put("location_rules_xml", "<rules/>"));
        // Location L1's av policies are comma text. Both P1 and P2 are expected in the policy
        // import's files.
        sepmStore().put("/groups/" + GROUP + "/locations/L1/policies/av", "P1,P2");
        sepmStore().put("/policies/raw/av/P1", new JSONObject().put("policy_xml", "<policy id=\"P1\"/>"));
        sepmStore().put("/policies/raw/av/P2", new JSONObject().put("policy_xml", "<policy id=\"P2\"/>"));
        // Maps GROUP to ou-default. The same array is given to both migration payloads.
        JSONArray groups = new JSONArray().put(new JSONObject().put("sepm_group_id", GROUP).put("epmp_group_id", "ou-default"));

        // Keyed and sorted by command id, so a failing assertion lists both maps in the same
        // order.
        Map<String, String> expected = new TreeMap<>();
        expected.put(queue("APPLY_LICENSE", "lic-1", ORG_UNIT, null), "completed");
        // The targets name a printers target type, which is expected to fail lic-2.
        expected.put(queue("APPLY_LICENSE", "lic-2", new JSONArray().put(new JSONObject().put("id", "x")
                .put("target_type", "printers").put("source_info", new JSONObject().put("id", "P9"))).toString(), null), "failed");
        expected.put(queue("LICENSE_OVERRIDE", "lic-3", DEVICE_TARGET, null), "completed");
        expected.put(queue("RESET_LICENSE_OVERRIDE", null, DEVICE_TARGET, null), "completed");
        // queue adds the targets into this data object next to the customer, domain and token
        // fields.
        expected.put(queue("CLOUD_MODE", null, ORG_UNIT, new JSONObject().put("customer_id", "c2").put("domain_id", "d2")
                .put("connect_token", "tok-2")), "completed");
        expected.put(queue("FN_SUBMISSION", null, DEVICE_TARGET, null), "completed");
        expected.put(queue("ANALYZE", null, DEVICE_TARGET, new JSONObject().put("payload", new JSONObject().put("get_file_command",
                new JSONObject().put("filepath", "/tmp/x.exe").put("sha256", "ab12").put("search_location", "disk")).toString())), "completed");
        // A payload that is not JSON is expected to fail only this ANALYZE, not the first one.
        expected.put(queue("ANALYZE", null, DEVICE_TARGET, new JSONObject().put("payload", "{not json")), "failed");
        expected.put(queue("SEPM_LOCATION_MIGRATION", null, ORG_UNIT, new JSONObject().put("payload",
                new JSONObject().put("unique_migration_id", "m1").put("groups", groups).toString())), "completed");
        expected.put(queue("SEPM_POLICY_MIGRATION", null, ORG_UNIT, new JSONObject().put("payload",
                new JSONObject().put("unique_migration_id", "m2").put("policy_types", new JSONArray().put("av"))
                        .put("all_location_policies", true).put("cloud_replicated_policies", false)
                        .put("quarantine_location_policies", false).put("groups", groups).toString())), "completed");
        expected.put(queue("REBOOT", null, DEVICE_TARGET, null), "notsupported");
        // Targets that don't parse fail the command rather than licensing the whole company.
        sepmStore().put("/ext/saep/groups/mycompany", new JSONObject().put("id", "MYCO"));
        // A mycompany group exists, yet lic-9, whose targets don't parse, must fail. No licence
        // may appear under MYCO, as asserted below.
        expected.put(queue("APPLY_LICENSE", "lic-9", "[{not json", null), "failed");

        // processSync is expected to return true even though three commands end failed.
        assertTrue(new CommandDownSyncProcessor().processSync());

        Map<String, String> states = new TreeMap<>();
        expected.keySet().forEach(id -> states.put(id, command(id).getString("state")));
        assertEquals(expected, states);

        // The licence is a licensing policy assigned to the group; the queued commands reached the server.
        JSONObject licence = (JSONObject) sepmStore().get("/ext/groups/" + GROUP + "/policies/licensing");
        // The licence id is taken from the group's licensing assignment. Then the policy it names
        // must carry lic-1 as its signed_payload.
        assertEquals("lic-1", ((JSONObject) sepmStore().get("/policies/licensing/" + licence.getString("id"))).getString("signed_payload"));
        assertNull(sepmStore().get("/ext/groups/MYCO/policies/licensing"));
        List<String> queued = new ArrayList<>();
        // Each entry queued to the managing server is read for its type, and the list is sorted.
        // Five entries are expected.
        sepmStore().entries("/command-queue/").values().forEach(c -> queued.add(((JSONObject) c).getString("type")));
        queued.sort(null);
        assertEquals(List.of("analyze", "cloudmanaged", "license/override", "license/resetoverride", "quarantine"), queued);
        // The migrations reached the cloud's upgrade imports, the policies as a readable zip.
        JSONObject locations = (JSONObject) ((JSONArray) cloudStore().get("/saep/v1/upgrade/location/import/sepm")).get(0);
        assertTrue(locations.getJSONObject("payload").toString().contains("<rules/>"));
        JSONObject policies = (JSONObject) ((JSONArray) cloudStore().get("/saep/v1/upgrade/policy/import/sepm")).get(0);
        // Each policy's XML comes back under its own file name, with exactly two files for P1 and
        // P2.
        assertEquals("<policy id=\"P2\"/>", policies.getJSONObject("files").getString("P2.xml"));
        assertEquals(2, policies.getJSONObject("files").length());
    }

    @Test
    void unenrollHubCommandUnenrollsTheManagingServer() throws Exception {
        // No targets are given, so the command carries no data object.
        String id = queue("UNENROLL_HUB", null, null, null);
        // Keeps a copy of the enrollment rows in a new table, so they can be put back once the
        // command has removed them.
        BridgeHosts.update("create table ENROLLMENT_COPY as select * from EPMP_CLOUD_ENROLLMENT");
        Thread sync = new Thread(() -> new CommandDownSyncProcessor().processSync());
        sync.start();
        // Waits up to 20 s for the managing server's enrollment table to be empty.
        assertTrue(BridgeHosts.await(() -> enrollments().equals(List.of("0"))));
        // Enrolled again, so the end can be reported; the bridge's wait for an enrollment is cut short.
        BridgeHosts.update("insert into EPMP_CLOUD_ENROLLMENT select * from ENROLLMENT_COPY");
        // Each round interrupts the sync thread, then joins for 100 ms, so an interrupt sent while
        // it is outside a wait is tried again. There are at most 200 rounds.
        for (int i = 0; i < 200 && sync.isAlive(); i++) {
            sync.interrupt();
            sync.join(100);
        }
        assertEquals("completed", command(id).getString("state"));
    }

    @Test
    void aStatusAnsweredWithAnEmptyOkIsPostedOnce() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Counts every request. Answering 200 with length -1 sends no body, the empty OK the test
        // name refers to.
        server.createContext("/", exchange -> {
            posts.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Exactly one post is expected; a retry on the empty answer would raise the count.
            EpmpClientManager.postRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/endpoint-console/commands/c1/status",
                    "hubdomain0001", "hubcustomer0001", null, "multipart/form-data");
            assertEquals(1, posts.get());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A signed payload also adds a certificate of "cert-" plus the payload. Targets go into the
     * given data object or a new one, and only when targets are given. queueCommand returns the
     * new command's id.
     */
    private static String queue(String name, String signedPayload, String targets, JSONObject data) {
        JSONObject command = new JSONObject().put("name", name);
        if (signedPayload != null) {
            command.put("signed_payload", signedPayload).put("certificate", "cert-" + signedPayload);
        }
        if (targets != null) {
            command.put("data", (data == null ? new JSONObject() : data).put("targets", targets));
        }
        return cloud.queueCommand(DEVICE, command);
    }

    private static JSONObject command(String id) {
        return (JSONObject) cloudStore().get("/v1/endpoint-console/commands/agents/" + DEVICE + "/" + id);
    }

    /**
     * A failed query gives an empty list, so await keeps polling instead of throwing while the
     * table is being changed.
     */
    private static List<String> enrollments() {
        try {
            return BridgeHosts.query("select count(*) from EPMP_CLOUD_ENROLLMENT");
        } catch (Exception ex) {
            return List.of();
        }
    }
}
