package com.lanretro.platform.bridge.tasks;

import static com.lanretro.platform.bridge.tasks.BridgeHosts.sepmStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.platform.bridge.license.domain.LicenseDetails;
import com.lanretro.platform.bridge.license.domain.LicenseSummary;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The periodic items task from the bridge's start, and the managing server's licence state as the
 * bridge reads it.
 */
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
    void writesRunningStatusAndUploaderRunsThenUnenrollsWhenTheCloudEnrollmentIsEnding() throws Exception {
        Path result = HubInstall.HUB_HOME.resolve("etc/uploader-status.result");
        Files.writeString(result, "lastRuntimeAssets=1765930000000\nlastRuntimeEvents=1765930001000\nlastRuntimeOpstates=0\n");
        // The service runs from its install folder, where the task finds this file; the test JVM does not.
        Field path = PeriodicItemsTask.class.getDeclaredField("uploaderStatusFilePath");
        path.setAccessible(true);
        path.set(null, result.toString());
        sepmStore().put("/cloud/epmp/cloud_enrollment/hubdomain0001", "PENDING_UNENROLL");

        long before = System.currentTimeMillis();
        PeriodicItemsTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).run();

        String bridge = BridgeHosts.query("select LASTRUNGMT, LASTRUN_DATA from AGENTSTATUS where AGENTNAME = 'BRIDGE'").get(0);
        assertTrue(Long.parseLong(bridge.split("\\|")[0]) >= before);
        assertEquals("StatusCode=0;", bridge.split("\\|")[1]);
        assertEquals(List.of("ASSET_UPLOADER|1765930000000", "EVENT_UPLOADER|1765930001000"), BridgeHosts.query(
                "select AGENTNAME, LASTRUNGMT from AGENTSTATUS where AGENTNAME in ('ASSET_UPLOADER', 'EVENT_UPLOADER') order by AGENTNAME"));
        assertEquals(List.of("0"), BridgeHosts.query("select count(*) from EPMP_CLOUD_ENROLLMENT"));
    }

    @Test
    void licenceStateIsReadFromTheManagingServer() {
        sepmStore().put("/licenses/summary", new JSONObject().put("license_type", "PAID").put("ended", true)
                .put("service_end_date", 1767225600000L).put("ordered_quantity", 50).put("unexpired_seats", 0));
        sepmStore().put("/licenses/L1", new JSONObject().put("serialNumber", "M1234567").put("licenseType", 1)
                .put("seats", 50).put("endDate", 1767225600000L));

        LicenseSummary summary = SepmClientManager.getInstance().getSepmLicenseSummary();
        assertEquals(LicenseSummary.LicenseType.PAID, summary.getLicenseType());
        assertEquals(50, summary.getOrderedQuantity());
        assertTrue(SepmClientManager.getInstance().isSepmLicenseEnded());
        List<LicenseDetails> licences = SepmClientManager.getInstance().getAllSepmLicenses();
        assertEquals("M1234567", licences.get(0).getSerialNumber());
        assertEquals(1767225600000L, licences.get(0).getEndDate());
    }
}
