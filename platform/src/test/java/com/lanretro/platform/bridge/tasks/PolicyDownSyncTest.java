/*
 * A single test drives PolicyDownSyncProcessor.processSync three times against cloud and
 * managing-server stores started by BridgeHosts. It checks what is created in the managing server
 * and what is reported back to the cloud. policy, assignment and assign write cloud data in the
 * shapes the processor reads: one version of a policy with one feature, and a feature's list of
 * org-unit assignments. assigned, source and policies read the results back from sepmStore. start
 * maps ou-a to GA and ou-b to GB once, and every assertion on GA or GB depends on that mapping.
 */
package com.lanretro.platform.bridge.tasks;

import static com.lanretro.platform.bridge.tasks.BridgeHosts.APPLIED;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.cloudStore;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.sepmStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.platform.bridge.spoc.consumer.PolicyDownSyncProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Policy down-sync of the five features from the bridge's start: policies made in the managing
 * server, assigned, reported applied, untargeted and their orphans deleted.
 */
class PolicyDownSyncTest {

    /**
     * Feature ids: each is used bare in the feature's assignments path and, wrapped in braces, as
     * the properties id of the policy's feature.
     */
    private static final String APP_CONTROL = "8CAC5E54-5F43-4BAB-962F-5D956D1821E2";
    private static final String HID = "A36D2836-4F03-42DE-B55F-3957FC1489C8";
    private static final String MEM = "225EB6FA-6404-4086-A45F-3C9AB5C21D36";
    private static final String EXTERNAL = "8CAC5E54-5F43-4BAB-962F-5D956D1821E4";
    private static final String EXCEPTION = "D8E810C9-4F31-4EA4-B386-686D01F4B4D8";

    @BeforeAll
    static void start() throws Exception {
        BridgeHosts.start();
        // The managing server's groups for the cloud's org units.
        sepmStore().put("/ext/saep/groups/ou-a", new JSONObject().put("id", "GA"));
        sepmStore().put("/ext/saep/groups/ou-b", new JSONObject().put("id", "GB"));
    }

    @AfterAll
    static void stop() {
        BridgeHosts.stop();
    }

    @Test
    void featuresArePushedAssignedReportedThenUntargetedAndOrphansDeleted() throws Exception {
        // Version 200 of the HID policy with its nested reputation rules, assigned to both org
        // units, so one managing-server policy is expected to serve both GA and GB.
        policy(HID, "MALWARE_PROTECTION", "p-hid", 200, new JSONObject().put("enabled", true).put("suspicious_risk_id_limit", 1)
                .put("risk_id_level", 2).put("trust_intranet", true).put("audit", false)
                .put("rep_prevalence_rule", new JSONObject().put("enabled", true).put("rep_prevalence_band", 3))
                .put("rep_discovered_rule", new JSONObject().put("enabled", true).put("rep_discovered_days", 7)));
        assign(HID, assignment("ou-a", "p-hid", 200), assignment("ou-b", "p-hid", 200));
        policy(MEM, "EXPLOIT_PROTECTION", "p-mem", 200, new JSONObject().put("enabled", true));
        assign(MEM, assignment("ou-a", "p-mem", 200));
        // One blacklist rule that logs bad.exe; this application control policy is expected under
        // the group's exceptions/bl entry, next to the exceptions policy under exceptions/wl.
        policy(APP_CONTROL, "APP_CONTROL", "p-bl", 200, new JSONObject().put("blacklistrules", new JSONArray().put(new JSONObject()
                .put("processfile", new JSONObject().put("name", "bad.exe")).put("action", "LOG")
                .put("rulestate", new JSONObject().put("enabled", true)))));
        assign(APP_CONTROL, assignment("ou-a", "p-bl", 200));
        policy(EXCEPTION, "EXCEPTION", "p-wl", 200, new JSONObject());
        assign(EXCEPTION, assignment("ou-a", "p-wl", 200));
        // The agent framework feature is expected to become GA's external-communication policy,
        // with networkweeklybandwidthlimitKB coming back as
        // lowbandwidth.networkWeeklyBandwidthLimitKb = 100.
        policy(EXTERNAL, "AGENT_FRAMEWORK", "p-ext", 200, new JSONObject().put("enablelowbandwidth", true)
                .put("networkweeklybandwidthlimitKB", 100));
        assign(EXTERNAL, assignment("ou-a", "p-ext", 200));

        // The first run must create the policies, assign them to GA and GB, and report each one as
        // applied.
        assertTrue(new PolicyDownSyncProcessor().processSync(false));

        // GA's HID policy id is kept: it must equal GB's now, and after the change below this same
        // id must be gone from /policies/hid/.
        String hid = assigned("GA", "hid");
        assertEquals("SAEP", source("hid", hid).getString("name"));
        assertEquals(hid, assigned("GB", "hid"));
        assertEquals(200, source("mem", assigned("GA", "mem")).getInt("version"));
        assertEquals("p-bl", source("exceptions", assigned("GA", "exceptions/bl")).getString("id"));
        assertEquals("p-wl", source("exceptions", assigned("GA", "exceptions/wl")).getString("id"));
        assertEquals(100, ((JSONObject) sepmStore().get("/ext/groups/GA/policies/external-communication"))
                .getJSONObject("configuration").getJSONObject("lowbandwidth").getInt("networkWeeklyBandwidthLimitKb"));
        // APPLIED is formatted with org unit, policy and version, so each pair is checked at
        // version 200; the policy id doubles as the failure message.
        for (String[] applied : new String[][] {{"ou-a", "p-hid"}, {"ou-b", "p-hid"}, {"ou-a", "p-mem"}, {"ou-a", "p-bl"},
                {"ou-a", "p-wl"}, {"ou-a", "p-ext"}}) {
            assertNotNull(cloudStore().get(String.format(APPLIED, applied[0], applied[1], 200)), applied[1]);
        }

        // The same versions again: nothing new is made.
        assertTrue(new PolicyDownSyncProcessor().processSync(false));
        // Four entries outside /policies/raw/: the hid and mem policies and the exceptions
        // policies from p-bl and p-wl; a second run with unchanged versions keeps that count.
        assertEquals(4, policies().size());

        // A new HID version for ou-a only, while policy sync is turned off in the managing server:
        // the old version is untargeted from GB and deleted, the MEM change is not taken.
        BridgeHosts.update("update EPMP_CLOUD_ENROLLMENT set POLICY_SYNC_ENABLED = 0");
        // Version 201 is assigned to ou-a only, so ou-b no longer appears in the feature's
        // assignment list.
        policy(HID, "MALWARE_PROTECTION", "p-hid", 201, new JSONObject().put("enabled", false)
                .put("rep_prevalence_rule", new JSONObject()).put("rep_discovered_rule", new JSONObject()));
        assign(HID, assignment("ou-a", "p-hid", 201));
        policy(MEM, "EXPLOIT_PROTECTION", "p-mem", 201, new JSONObject().put("enabled", false));
        assign(MEM, assignment("ou-a", "p-mem", 201));

        // The run is expected to report success even with sync turned off in the database.
        assertTrue(new PolicyDownSyncProcessor().processSync(true));

        assertEquals(201, source("hid", assigned("GA", "hid")).getInt("version"));
        assertNull(sepmStore().get("/ext/groups/GB/policies/hid"));
        // hid still holds the version-200 id read before the change, so this checks that the old
        // policy itself was deleted, not only unassigned.
        assertNull(sepmStore().get("/policies/hid/" + hid));
        // Still four: the new HID policy takes the place of the deleted one, and the MEM change
        // made nothing.
        assertEquals(4, policies().size());
        // No applied report exists for MEM version 201, which shows the MEM change was not taken.
        assertNull(cloudStore().get(String.format(APPLIED, "ou-a", "p-mem", 201)));
    }

    private static void policy(String feature, String name, String id, int version, JSONObject configuration) {
        // Stored under the fixed managed-product path by policy id and version; the properties id
        // is the feature GUID in braces, and policyName is name with Cloud in front.
        cloudStore().put("/v1/policy/managedproducts/C384F963-DD83-48B4-BB71-A1EB51F7950F/agentpolicies/" + id + "/versions/" + version,
                new JSONObject().put("features", new JSONArray().put(new JSONObject().put("configuration", configuration)
                        .put("properties", new JSONObject().put("id", "{" + feature + "}").put("name", name).put("policy", id)
                                .put("policyName", "Cloud " + name).put("version", version)))));
    }

    /**
     * One org unit with a one-policy target list, so count is always 1 here.
     */
    private static JSONObject assignment(String orgUnit, String policy, int version) {
        return new JSONObject().put("targetAssetGroup", new JSONObject().put("id", orgUnit)).put("targetPolicyList",
                new JSONObject().put("count", 1).put("policies", new JSONArray().put(new JSONObject().put("id", policy).put("version", version))));
    }

    private static void assign(String feature, JSONObject... assignments) {
        // Each call writes the feature's full assignment list; the later call with only ou-a is
        // what removes ou-b.
        cloudStore().put("/v1/policy/managedfeatures/" + feature + "/assignments", new JSONArray(assignments));
    }

    /** The managing server's policy id assigned to the group for the type (and subtype). */
    private static String assigned(String group, String type) {
        // A missing entry makes this throw NullPointerException, so assertions built on it fail
        // instead of passing on absent data.
        return ((JSONObject) sepmStore().get("/ext/groups/" + group + "/policies/" + type)).getString("id");
    }

    private static JSONObject source(String type, String policyId) {
        // Only the first source of the policy is read.
        return ((JSONObject) sepmStore().get("/policies/" + type + "/" + policyId)).getJSONArray("sources").getJSONObject(0);
    }

    private static List<String> policies() {
        List<String> paths = new ArrayList<>();
        // Paths under /policies/raw/ are left out, so only the typed policies are counted.
        for (Map.Entry<String, Object> entry : sepmStore().entries("/policies/").entrySet()) {
            if (!entry.getKey().startsWith("/policies/raw/")) {
                paths.add(entry.getKey());
            }
        }
        return paths;
    }
}
