/*
 * Runs SepMessageTransformerExample in a child JVM inside a fresh HubInstall folder and checks
 * what the module puts for one collector row of each kind. The test writes the input rows to a
 * JSON file and seeds one policy assignment into the install's H2 database. It then waits for the
 * child to end, reads the output file and asserts on each put message by position, so kept rows
 * must come out in their input order.
 */
package com.lanretro.platform.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.hub.eventserviceplugin.SepMessageTransformerExample;
import com.lanretro.platform.hub.eventserviceplugin.SepMessageTransformerModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SepMessageTransformerModule between the collector's database reader and its writer, run by its
 * example in the hub's install folder on collector rows of each kind.
 */
class SepMessageTransformerModuleTest {

    /**
     * Seven rows, each value as text as the reader gives it; five are expected out, because only
     * one of the three POLICY_AV rows, for P1, is kept.
     */
    private static final String ROWS = "["
            + "{\"asset_type\": \"Machine\", \"asset_product_hwkey\": \"HW-1\", \"asset_subnet_1\": \"255.255.255.0\","
            + " \"temp_asset_os_servicepack\": \"Service Pack 2\", \"temp_product_uuid\": \"14.3.1\"},"
            + "{\"asset_type\": \"OPSTATE\", \"av_contents[0]$sequence\": \"20230514.002\"},"
            + "{\"asset_type\": \"POLICY_AV\", \"policy_id\": \"P1\", \"policy_timestamp\": \"1765929500000\"},"
            + "{\"asset_type\": \"POLICY_AV\", \"policy_id\": \"P2\", \"policy_timestamp\": \"1765929500000\"},"
            + "{\"asset_type\": \"POLICY_AV\", \"policy_id\": \"P1\", \"policy_timestamp\": \"1765929700000\"},"
            + "{\"feature_name\": \"ALERT\", \"connection$url$path\": \"https://files.example.org/a/b\"},"
            + "{\"collector_endquery_type\": \"ASSET_COLLECTOR\"}]";

    @Test
    @SuppressWarnings("unchecked")
    void rowsAreEnrichedFilteredAndTheAssetEndQueryBecomesItsSnapshotMarker(@TempDir Path tmp) throws Exception {
        HubInstall hub = new HubInstall(tmp);
        try (Connection conn = hub.db(); Statement stmt = conn.createStatement()) {
            // Gives P1 a group and P2 none, so the kept policy row can be checked for its
            // target_groups.
            stmt.execute("insert into SEM_POLICY_ASSIGNMENT (POLICY_ID, GROUP_ID) values ('P1', 'A0000000000000000000000000000002')");
        }
        Path rows = Files.writeString(tmp.resolve("rows.json"), ROWS);
        Path out = tmp.resolve("out.json");
        // Passes empty standard input and no extra JVM options; the child resolves
        // etc/configure_collector.json against the install folder it runs in.
        Process example = hub.start(SepMessageTransformerExample.class.getName(), "", List.of(),
                rows.toString(), out.toString());
        // Checks only that the child ended, not its exit code; a missing out.json would fail at
        // the read below.
        assertTrue(example.waitFor(120, TimeUnit.SECONDS));
        // Jackson reads JSON numbers that fit an int as Integer, so the numeric asserts below
        // compare with int literals.
        List<Map<String, Object>> put = new ObjectMapper().readValue(out.toFile(), List.class);
        assertEquals(5, put.size(), put.toString());

        Map<String, Object> machine = put.get(0);
        assertEquals("hubcustomer0001", machine.get("customer_uid"));
        assertEquals("hubdomain0001", machine.get("domain_uid"));
        assertEquals("hubregistry0001", machine.get("customer_registry_uid"));
        assertEquals("hubdevice0001", machine.get("gateway_id"));
        assertEquals("1765929600000", machine.get("enrollment_time"));
        assertEquals(24, machine.get("ipv4_prefix_1"));
        assertEquals(2, machine.get("asset_os_servicepack"));
        assertEquals(SepMessageTransformerModule.PRODUCT_UUID_SAEP, machine.get("product_uuid"));
        assertEquals(Boolean.TRUE, machine.get("move"));

        // The text 20230514.002 must come out as the number 230514002, not as a string.
        assertEquals(230514002, put.get(1).get("av_contents[0]$sequence"));
        assertEquals("P1", put.get(2).get("policy_id"));
        assertEquals("[\"A0000000000000000000000000000002\"]", put.get(2).get("target_groups"));

        Map<String, Object> event = put.get(3);
        assertEquals(SepMessageTransformerModule.PRODUCT_UUID_SEP, event.get("product_uid"));
        // The domain name is the host part of the URL in connection$url$path.
        assertEquals("files.example.org", event.get("connection$url$domain_name"));

        // The ASSET_COLLECTOR end-query row comes out last, with the hub's device id and a domain
        // id added and analyze and contain_ad_group both false.
        Map<String, Object> marker = put.get(4);
        assertEquals("ASSET_COLLECTOR", marker.get("collector_endquery_type"));
        assertEquals("hubdevice0001", marker.get("hub_device_uid"));
        assertEquals("8A2B3C4D5E6F708192A3B4C5D6E7F809", marker.get("domain_id"));
        assertEquals(Boolean.FALSE, marker.get("analyze"));
        assertEquals(Boolean.FALSE, marker.get("contain_ad_group"));
    }
}
