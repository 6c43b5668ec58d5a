package com.lanretro.platform.hub.eventserviceplugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs SepMessageTransformerModule as the module framework does between the collector's
 * database reader and its writer: the reader's rows go in as messages, each is consumed, and what
 * the module puts is collected. The bridge's BridgeConfigModule is built first from the settings
 * in etc/configure_collector.json, as in the collector's JVM.
 *
 * <p>Run in the hub's install folder: {@code SepMessageTransformerExample rows.json out.json},
 * where rows.json is a JSON array of rows (column name to text) and out.json receives the
 * messages put.
 */
public final class SepMessageTransformerExample {

    private SepMessageTransformerExample() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> app = mapper.readValue(new File("etc/configure_collector.json"), Map.class);
        Map<String, Object> bridge = ((List<Map<String, Object>>) app.get("modules")).get(0);
        new BridgeConfigModule(new Settings((Map<String, Object>) bridge.get("settings")));

        Map<String, Object> settings = new HashMap<>();
        settings.put("SensorConfigFileName", "etc" + File.separator + "sensor.xml");
        settings.put("StatusUpdateIntervalMinutes", "10");
        LinkedBlockingQueue<Message> rows = new LinkedBlockingQueue<>();
        List<Object> put = new ArrayList<>();
        SepMessageTransformerModule module = new SepMessageTransformerModule(new Settings(settings), rows::take,
                message -> put.add(((SimpleMessage) message).decode()));
        module.init();

        for (Map<String, Object> row : (List<Map<String, Object>>) mapper.readValue(new File(args[0]), List.class)) {
            rows.put(SimpleMessage.message(new LinkedHashMap<>(row), new HashMap<>()));
            module.consume(rows.take());
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(new File(args[1]), put);
        System.exit(0);
    }
}
