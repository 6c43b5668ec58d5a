/*
 * Starts a local HTTP router that first answers the bootstrap request with a redirect and then
 * with the cloud URLs. start points BridgeHosts at the router and starts the bridge's hosts;
 * bootstrapUrl must be set before BridgeHosts.start, and one assets sync runs up front. The single
 * test checks three paths. A command queued with a bump is expected to complete on its own. A
 * policy-channel bump with a new MEM version is expected to create GA's policy. A command listed
 * without a bump stays queued through an assets sync until SpocClientModule.onError is called, and
 * the next assets sync then completes it.
 */
package com.lanretro.platform.bridge.tasks;

import static com.lanretro.platform.bridge.tasks.BridgeHosts.DEVICE;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.cloud;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.cloudStore;
import static com.lanretro.platform.bridge.tasks.BridgeHosts.sepmStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.BlockingQueueChannel;
import com.lanretro.platform.bridge.spoc.SpocClientModule;
import com.lanretro.platform.common.ServiceManager;
import com.lanretro.spoc.client.endpoint.SpocEndpointException;
import com.lanretro.spoc.client.endpoint.SpocEntity;
import com.lanretro.stubs.bridgehosts.CloudStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SPOC bumps as the bridge's start wires them (bootstrapped through a redirect to another site): a
 * policy-channel bump runs the policy down-sync, a command-channel bump the command down-sync; an
 * error flags a resync for the next assets sync.
 */
class SpocBumpTest {

    private static final String AGENT = "/v1/endpoint-console/commands/agents/" + DEVICE + "/";
    /**
     * A command whose targets field is a JSON array held as a string; each use builds a fresh copy
     * from its text, so the shared object is never handed out.
     */
    private static final JSONObject QUARANTINE = new JSONObject().put("name", "FN_SUBMISSION").put("data", new JSONObject()
            .put("targets", "[{\"id\":\"d1\",\"target_type\":\"devices\",\"source_info\":{\"id\":\"HW-D1\"}}]"));

    private static HttpServer router;

    @BeforeAll
    static void start() throws Exception {
        // Bootstrap through a router that redirects to another site, keeping the query (as R3 does).
        router = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path but site2 gets a 307 to site2 carrying the fixed query, for example
        // /v2/bootstrap/configuration to
        // /site2/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2. site2
        // answers only if that query arrived intact, and otherwise returns 400, which shows
        // whether the bridge kept the query across the redirect.
        router.createContext("/", exchange -> {
            String site2 = "/site2/v2/bootstrap/configuration";
            String query = "server-api-version=1&server-api-revision=2";
            if (!exchange.getRequestURI().getPath().equals(site2)) {
                // router.getAddress() gives the port the system picked when binding to port 0.
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + router.getAddress().getPort() + site2 + "?" + query);
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(307, -1);
            } else if (query.equals(exchange.getRequestURI().getRawQuery())) {
                // root_url carries the scheme and spoc_url only host and port, both on the cloud's
                // port.
                byte[] body = new JSONObject().put("root_url", "http://127.0.0.1:" + cloud.getPort())
                        .put("spoc_url", "127.0.0.1:" + cloud.getPort()).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(400, -1);
            }
            // close ends the exchange on every branch.
            exchange.close();
        });
        router.start();
        // Set before BridgeHosts.start, which bootstraps from it, as the check on the
        // microservices URI below shows.
        BridgeHosts.bootstrapUrl = "http://127.0.0.1:" + router.getAddress().getPort()
                + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";
        BridgeHosts.start();
        // The bridge's microservices URI equals the root_url from site2, so the bootstrap followed
        // the redirect.
        assertEquals("http://127.0.0.1:" + cloud.getPort(), ServiceManager.get().getMicroServicesServerUri());
        sepmStore().put("/ext/saep/groups/ou-a", new JSONObject().put("id", "GA"));
        // Bumps count once the cloud has taken the hub's first upload (the first assets sync sees it).
        BridgeHosts.assetsSync().run();
    }

    @AfterAll
    static void stop() {
        router.stop(0);
        BridgeHosts.stop();
    }

    @Test
    void bumpsRunTheDownSyncsAndAnErrorFlagsAResync() throws Exception {
        // queueCommand returns the command id; await is expected to return true once the command's
        // state reads completed.
        String bumped = cloud.queueCommand(DEVICE, new JSONObject(QUARANTINE.toString()));
        assertTrue(BridgeHosts.await(() -> "completed".equals(state(bumped))));

        // Version 3 of p-mem for the exploit protection feature, assigned to ou-a, which start
        // mapped to GA.
        String policy = "/v1/policy/managedproducts/C384F963-DD83-48B4-BB71-A1EB51F7950F/agentpolicies/p-mem/versions/3";
        cloudStore().put(policy, new JSONObject().put("features", new JSONArray().put(new JSONObject()
                .put("configuration", new JSONObject().put("enabled", true)).put("properties", new JSONObject()
                        .put("id", "{225EB6FA-6404-4086-A45F-3C9AB5C21D36}").put("name", "EXPLOIT_PROTECTION")
                        .put("policy", "p-mem").put("policyName", "Mem").put("version", 3)))));
        cloudStore().put("/v1/policy/managedfeatures/225EB6FA-6404-4086-A45F-3C9AB5C21D36/assignments", new JSONArray().put(
                new JSONObject().put("targetAssetGroup", new JSONObject().put("id", "ou-a")).put("targetPolicyList", new JSONObject()
                        .put("count", 1).put("policies", new JSONArray().put(new JSONObject().put("id", "p-mem").put("version", 3))))));
        // The bump names p-mem on the policy channel; the wait below holds until GA has a mem
        // policy.
        cloud.bump(DEVICE, CloudStandIn.POLICY_CHANNEL, "p-mem");
        assertTrue(BridgeHosts.await(() -> sepmStore().get("/ext/groups/GA/policies/mem") != null));

        // Listed without a bump: the next assets sync leaves it until a SPOC error flags a resync.
        String listed = AssetsSyncTaskTest.queue(new JSONObject(QUARANTINE.toString()));
        BridgeHosts.assetsSync().run();
        assertEquals("queued", state(listed));
        // A separate module with empty settings and a one-slot bump channel, used only to call
        // onError.
        SpocClientModule spoc = new SpocClientModule(new Settings(Map.of()), new BlockingQueueChannel<>("bumps", 1));
        Thread.currentThread().interrupt(); // cut the back-off short
        // An IO_ERROR on the command channel is the error expected to flag the resync that the
        // next assets sync acts on.
        spoc.onError(new SpocEntity(DEVICE, CloudStandIn.COMMAND_CHANNEL, 1),
                new SpocEndpointException(SpocEndpointException.StatusCode.IO_ERROR, "connection reset"));
        // Clears the interrupt flag so later blocking calls on this thread are not cut short.
        Thread.interrupted();
        BridgeHosts.assetsSync().run();
        assertEquals("completed", state(listed));
    }

    private static String state(String id) {
        // The command's state under this device's agent path in the cloud store, such as queued or
        // completed.
        return ((JSONObject) cloudStore().get(AGENT + id)).getString("state");
    }
}
