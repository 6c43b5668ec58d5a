/*
 * Owns the Spring child context of one broker partition. init() builds that context on top of the
 * parent context and registers the shared singletons. It then refreshes the context and copies the
 * broker specific beans into fields: template, connection monitor, request manager, exchange map
 * and response queue name. Before init() has set those fields they are null, so several accessors
 * check for null and return null or false, or do nothing. destroy() closes the context and clears
 * it so that a later init() builds it again. When a listener start delay is configured, the start
 * is handed to the exchange map as a hook and run through a task scheduler.
 */
package com.lanretro.platform.r3.partition;

import com.lanretro.platform.r3.AppProperties;
import com.lanretro.platform.r3.amqp.AmqpRequestManager;
import com.lanretro.platform.r3.commons.core.metrics.Metrics;
import com.lanretro.platform.r3.route.ExchangeMap;
import com.lanretro.platform.r3.route.R3Route;
import com.lanretro.platform.r3.route.RouteMapListener;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.SortedMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.TaskScheduler;

/**
 * Used to abstract @{R3BrokerPartition} specific configuration and operations
 * from @{R3Partition} specific operations. This class holds and manages a @{R3Partition#brokerPartition}.
 * Multiple @{R3Partition#partitionId}s may map to the same @{R3BrokerPartition}. Whenever a @{R3BrokerPartition}
 * is instantiated a new context is created to correspond to the lifetime of that broker partition.
 * Creating a new context for each broker partition ensures that broker partitions can be removed at runtime.
 */
public class R3BrokerPartitionContainer {
    private static final Logger logger = LoggerFactory.getLogger(R3BrokerPartitionContainer.class);

    private final R3BrokerPartition brokerPartition;
    private final ApplicationContext parentApplicationContext;
    private final Metrics metrics;

    /**
     * This field is non-null only between the start of init() and destroy(). It also acts as the
     * flag that makes repeated init() calls do nothing.
     */
    private AnnotationConfigApplicationContext applicationContext = null;
    private RabbitTemplate rabbitTemplate;
    private RabbitConnectionMonitor rabbitConnectionMonitor;
    private AmqpRequestManager amqpRequestManager;
    private ExchangeMap exchangeMap;
    private final MeterRegistry meterRegistry;
    private String responseQueueName;

    public R3BrokerPartitionContainer(final R3BrokerPartition brokerPartition,
                                      final ApplicationContext parentApplicationContext,
                                      final Metrics metrics,
                                      final MeterRegistry meterRegistry) {

        this.brokerPartition = brokerPartition;
        this.parentApplicationContext = parentApplicationContext;
        this.metrics = metrics;
        this.meterRegistry = meterRegistry;
    }

    public R3BrokerPartition getBrokerPartition() {
        return brokerPartition;
    }

    /**
     * This returns false until init() has fetched the monitor. After that it asks the monitor,
     * which asks its connection factory for a connection.
     */
    public boolean isConnected() {
        return (rabbitConnectionMonitor != null) && rabbitConnectionMonitor.isConnected();
    }

    /**
     * This returns null before init() has built the exchange map, so callers must handle null even
     * for paths that would otherwise match.
     */
    @Nullable
    public SortedMap<Integer, R3Route> getRouteForPath(final String pathWithoutQuery) {
        return (exchangeMap != null)
            ? exchangeMap.getRouteForPath(pathWithoutQuery)
            : null;
    }

    /**
     * Before init() the request manager is null, so the call does nothing and the future is left
     * untouched.
     */
    public void addRequest(final String requestId, final CompletableFuture<Message> future, final Duration timeout) {
        if (amqpRequestManager != null) {
            amqpRequestManager.add(requestId, future, timeout);
        }
    }

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    public synchronized void removeOldMappings() {
        if (exchangeMap != null) {
            exchangeMap.removeOldMappings();
        }
    }

    /**
     * A call while the context already exists does nothing and returns true. The method returns
     * true on success and otherwise rethrows, so it never returns false.
     */
    public synchronized boolean init() {
        if (applicationContext == null) {
            applicationContext = new AnnotationConfigApplicationContext();

            // If any step below fails, the context is closed and the field reset, so its listener
            // threads do not outlive the failed start and a later init() builds it again.
            try {
                // The parent context supplies everything that is not broker specific.
                applicationContext.setParent(parentApplicationContext);

                // Properties and the partition manager are taken from the parent context
                applicationContext.getBeanFactory().registerSingleton("properties", parentApplicationContext.getBean(AppProperties.class));

                // Singletons registered before refresh() can be injected into the beans that
                // refresh() creates from BrokerPartitionContext.
                applicationContext.getBeanFactory().registerSingleton("brokerPartition", brokerPartition);

                applicationContext.getBeanFactory().registerSingleton("r3PartitionManager", parentApplicationContext.getBean(R3PartitionManager.class));

                applicationContext.getBeanFactory().registerSingleton("metrics", metrics);
                applicationContext.getBeanFactory().registerSingleton("meterRegistry", meterRegistry);

                applicationContext.register(BrokerPartitionContext.class);

                // refresh() creates the broker specific beans, so the getBean lookups below are
                // valid only after it.
                applicationContext.refresh();

                // Beans are looked up by name. A missing or renamed bean makes getBean throw, and
                // the catch below then closes the context.
                rabbitTemplate = applicationContext.getBean("amqpTemplate", RabbitTemplate.class);
                rabbitConnectionMonitor = (RabbitConnectionMonitor) applicationContext.getBean("rabbitConnectionMonitor");

                RouteMapListener routeMapListener = (RouteMapListener) applicationContext.getBean("routeMapListener");
                amqpRequestManager = (AmqpRequestManager) applicationContext.getBean("requestManager");
                exchangeMap = applicationContext.getBean("exchangeMap", ExchangeMap.class);

                Queue responseQueue = applicationContext.getBean("responseQueue", Queue.class);
                responseQueueName = responseQueue.getName();

                final AppProperties appProperties = (AppProperties) applicationContext.getBean("appProperties");
                final int delay = appProperties.getR3Properties().getServiceListenerInitializationDelayMillis();

                // With a delay of 0, the listener container is left to whatever start behaviour
                // its bean defines. Any other value hands the start to the hook below.
                if(delay != 0) {
                    final SimpleMessageListenerContainer listenerContainer =
                        (SimpleMessageListenerContainer) applicationContext.getBean("serviceRequestListenerContainer");
                    final TaskScheduler scheduler = (TaskScheduler) applicationContext.getBean("taskScheduler");
                    // Each time the exchange map runs this hook, one start is scheduled delay ms
                    // after that moment. For example, with delay 5000 the container starts five
                    // seconds after the hook fires, not five seconds after init().
                    exchangeMap.registerDelayedInitializationHook(
                        () -> {
                            logger.info("Delaying start of serviceRequestListenerContainer for {} for {} ms",
                                brokerPartition,
                                delay);
                            scheduler.schedule(
                                () -> {
                                    listenerContainer.start();
                                    logger.info("Started serviceRequestListenerContainer for {}",
                                        brokerPartition);
                                },
                                Date.from(Instant.now().plus(Duration.ofMillis(delay)))
                            );
                        }
                    );
                }

                // The routing information request is sent last, once every bean reference and the
                // hook are in place.
                routeMapListener.broadcastRoutingInformationRequest();
            } catch (RuntimeException e) {
                destroy();
                throw e;
            }

            logger.debug("R3 partition with vhost {} initialized.", brokerPartition.getvHost());
        }
        return true;
    }

    /**
     * This requires a context created by init(); with a null context, close() throws
     * NullPointerException.
     */
    public synchronized void destroy() {
        // Closing the applicationContext closes the broker specific beans created by that context.
        applicationContext.close();
        applicationContext = null;
    }

    /**
     * Missing parts fall back to an empty array or "unknown", so the JSON keeps the same keys
     * before init() or when there is no broker partition.
     */
    public synchronized JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("exchangemap", (exchangeMap == null) ? new JSONArray() : exchangeMap.toJSONArray());

        JSONObject rabbit = new JSONObject();
        rabbit.put("host",        (brokerPartition == null) ? "unknown" : brokerPartition.getAddresses())
              .put("virtualhost", (brokerPartition == null) ? "unknown" : brokerPartition.getvHost());

        json.put("rabbit", rabbit);
        return json;
    }

    /**
     * This is null until init() has read the name from the responseQueue bean.
     */
    public String getResponseQueueName() {
        return responseQueueName;
    }
}
