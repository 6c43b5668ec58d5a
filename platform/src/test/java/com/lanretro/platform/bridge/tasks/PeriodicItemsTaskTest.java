/*
 * Two ordered tests run against the hosts that BridgeHosts starts once for the class and stops
 * after it. Order 1 puts a licence summary and one licence into sepmStore and runs
 * SepMessageTransformerModule's consume with an asset collector end message. It then checks the
 * license_state the module emits and SepmClientManager's ended flag. Order 2 points
 * PeriodicItemsTask at a prepared uploader status file, marks the cloud enrollment as ending and
 * runs the task once. It checks the rows written to AGENTSTATUS and that EPMP_CLOUD_ENROLLMENT is
 * left empty. Both tests share the hosts' stores and database, so order 2 sees what order 1 left
 * there.
 */
package com.lanretro.platform.bridge.tasks;

import static com.lanretro.platform.bridge.tasks.BridgeHosts.sepmStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.BlockingQueueChannel;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.hub.eventserviceplugin.SepMessageTransformerModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The periodic items task from the bridge's start, and the managing server's licence state as the
 * bridge reads it and reports it with the assets collector's end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PeriodicItemsTaskTest {

    @BeforeAll
    static void start() throws Exception {
        BridgeHosts.start();
    }

    @AfterAll
    static void stop() {
        BridgeHosts.stop();
    }

    @Test
    @Order(2)
    void writesRunningStatusAndUploaderRunsThenUnenrollsWhenTheCloudEnrollmentIsEnding() throws Exception {
        Path result = HubInstall.HUB_HOME.resolve("etc/uploader-status.result");
        // Three lastRuntime values in milliseconds; the assets and events ones are expected back
        // as the ASSET_UPLOADER and EVENT_UPLOADER LASTRUNGMT, and no row is checked for the
        // opstates value of 0.
        Files.writeString(result, "lastRuntimeAssets=1765930000000\nlastRuntimeEvents=1765930001000\nlastRuntimeOpstates=0\n");
        // The service runs from its install folder, where the task finds this file; the test JVM does not.
        Field path = PeriodicItemsTask.class.getDeclaredField("uploaderStatusFilePath");
        // set is called on null, so the field must be static, and the value stays for the rest of
        // the JVM.
        path.setAccessible(true);
        path.set(null, result.toString());
        // With this state in the managing server's store for hubdomain0001, the run is expected to
        // leave EPMP_CLOUD_ENROLLMENT with no rows.
        sepmStore().put("/cloud/epmp/cloud_enrollment/hubdomain0001", "PENDING_UNENROLL");

        // Taken before the run, so the BRIDGE row's LASTRUNGMT can be checked as no older than the
        // run's start.
        long before = System.currentTimeMillis();
        PeriodicItemsTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).run();

        // BridgeHosts.query joins a row's columns with a bar, as the uploader list below shows;
        // split takes a regex, hence the escape, and gives LASTRUNGMT at index 0 and LASTRUN_DATA
        // at index 1.
        String bridge = BridgeHosts.query("select LASTRUNGMT, LASTRUN_DATA from AGENTSTATUS where AGENTNAME = 'BRIDGE'").get(0);
        assertTrue(Long.parseLong(bridge.split("\\|")[0]) >= before);
        assertEquals("StatusCode=0;", bridge.split("\\|")[1]);
        // order by AGENTNAME puts ASSET before EVENT so the list compare is stable; the times are
        // the ones written to the status file above.
        assertEquals(List.of("ASSET_UPLOADER|1765930000000", "EVENT_UPLOADER|1765930001000"), BridgeHosts.query(
                "select AGENTNAME, LASTRUNGMT from AGENTSTATUS where AGENTNAME in ('ASSET_UPLOADER', 'EVENT_UPLOADER') order by AGENTNAME"));
        assertEquals(List.of("0"), BridgeHosts.query("select count(*) from EPMP_CLOUD_ENROLLMENT"));
    }

    @Test
    @Order(1)
    @Timeout(30)
    @SuppressWarnings("unchecked")
    void licenceStateIsReadAndReportedWithTheAssetsCollectorsEnd() throws Exception {
        // ended is true and unexpired_seats is 0 here; the last assertion expects the client
        // manager to report the licence as ended after the consume.
        sepmStore().put("/licenses/summary", new JSONObject().put("license_type", "PAID").put("ended", true)
                .put("service_end_date", 1767225600000L).put("ordered_quantity", 50).put("unexpired_seats", 0));
        sepmStore().put("/licenses/L1", new JSONObject().put("serialNumber", "M1234567").put("licenseType", 1)
                .put("seats", 50).put("endDate", 1767225600000L));
        BlockingQueueChannel<Message> out = new BlockingQueueChannel<>("out", 10);
        // The setting is given as a path relative to user.dir; relativize throws if the two paths
        // do not share a root.
        String sensor = Paths.get(System.getProperty("user.dir")).relativize(HubInstall.HUB_HOME.resolve("etc/sensor.xml")).toString();
        SepMessageTransformerModule transformer = new SepMessageTransformerModule(new Settings(Map.of("SensorConfigFileName", sensor)),
                new BlockingQueueChannel<>("in", 1), out);
        // consume is called through reflection instead of by feeding the in channel, which this
        // test never writes to.
        Method consume = SepMessageTransformerModule.class.getDeclaredMethod("consume", Message.class);
        consume.setAccessible(true);
        // The only key, collector_endquery_type with the value ASSET_COLLECTOR, marks the end of
        // an assets collection.
        consume.invoke(transformer, new SimpleMessage(new HashMap<>(Map.of("collector_endquery_type", "ASSET_COLLECTOR"))));

        // take blocks until the module puts a message on out; the @Timeout(30) on this method
        // bounds that wait.
        Map<String, Object> licence = (Map<String, Object>) ((Map<String, Object>) out.take().decode()).get("license_state");
        assertEquals("PAID", licence.get("license_type"));
        assertEquals(50, licence.get("ordered_quantity"));
        // The licence's serialNumber comes back as serial_number in the first entry of the
        // licenses list.
        assertEquals("M1234567", ((List<Map<String, Object>>) licence.get("licenses")).get(0).get("serial_number"));
        assertTrue(SepmClientManager.getInstance().isSepmLicenseEnded());
    }
}
