package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.BlockingQueueChannel;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the module framework's application runner.
 *
 * <p>{@code main("-c", file)} reads the JSON config
 * <pre>
 * {"queues": ["P", "C"],
 *  "modules": [{"class": "a.B", "settings": {...}},
 *              {"class": "a.Producer", "sink": "P", "settings": {...}},
 *              {"class": "a.Consumer", "source": "P", "settings": {...}},
 *              {"class": "a.Transformer", "source": "P", "sink": "C", "settings": {...}}]}
 * </pre>
 * builds the queues, constructs each module by reflection in file order with its settings and
 * its source and/or sink and calls its init(), then starts the producers' and consumers' threads,
 * registers a shutdown hook that calls shutdown() in reverse order, and returns.
 */
public final class SimpleApplication {

    private static final Logger logger = LoggerFactory.getLogger(SimpleApplication.class);
    private static final int QUEUE_CAPACITY = 1000;

    private SimpleApplication() {
    }

    public static void main(String[] args) throws Exception {
        String configFile = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-c".equals(args[i])) {
                configFile = args[i + 1];
            }
        }
        if (configFile == null) {
            throw new IllegalArgumentException("usage: SimpleApplication -c <config.json>");
        }
        start(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static void start(String configJson) throws Exception {
        Map<String, Object> config = (Map<String, Object>) JsonParser.parse(configJson);

        Map<String, BlockingQueueChannel<Object>> queues = new HashMap<>();
        Object queueNames = config.get("queues");
        if (queueNames instanceof List) {
            for (Object name : (List<Object>) queueNames) {
                queues.put(name.toString(), new BlockingQueueChannel<>(name.toString(), QUEUE_CAPACITY));
            }
        }

        List<SimpleModule> modules = new ArrayList<>();
        List<Map<String, Object>> moduleConfigs = (List<Map<String, Object>>) config.get("modules");
        for (Map<String, Object> moduleConfig : moduleConfigs) {
            SimpleModule module = construct(moduleConfig, queues);
            logger.info("Initialising module {}", module.getClass().getName());
            module.init();
            modules.add(module);
        }

        List<Thread> threads = new ArrayList<>();
        for (SimpleModule module : modules) {
            Runnable body = module.body();
            if (body != null) {
                Thread thread = new Thread(body, module.getClass().getSimpleName());
                threads.add(thread);
                thread.start();
            }
        }

        List<SimpleModule> reversed = new ArrayList<>(modules);
        Collections.reverse(reversed);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (SimpleModule module : reversed) {
                try {
                    module.shutdown();
                } catch (RuntimeException ex) {
                    logger.error("Shutdown of {} failed: {}", module.getClass().getName(), ex.toString());
                }
            }
            threads.forEach(Thread::interrupt);
        }, "SimpleApplication-shutdown"));
    }

    @SuppressWarnings("unchecked")
    private static SimpleModule construct(Map<String, Object> moduleConfig,
            Map<String, BlockingQueueChannel<Object>> queues) throws Exception {
        Class<?> type = Class.forName((String) moduleConfig.get("class"));
        Settings settings = new Settings((Map<String, Object>) moduleConfig.get("settings"));
        List<Object> arguments = new ArrayList<>();
        arguments.add(settings);
        for (String end : new String[] {"source", "sink"}) {
            Object queueName = moduleConfig.get(end);
            if (queueName != null) {
                BlockingQueueChannel<Object> queue = queues.get(queueName.toString());
                if (queue == null) {
                    throw new IllegalArgumentException("Unknown queue " + queueName + " for " + type.getName());
                }
                arguments.add(queue);
            }
        }
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == arguments.size()) {
                return (SimpleModule) constructor.newInstance(arguments.toArray());
            }
        }
        throw new IllegalArgumentException("No constructor of " + type.getName() + " takes " + arguments.size() + " arguments");
    }
}
