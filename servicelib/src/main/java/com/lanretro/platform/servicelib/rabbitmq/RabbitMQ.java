/*
 * Connects a service to a RabbitMQ broker. On startup it has the admin declare exchanges and
 * queues, then starts listener containers for service requests, for optional replies and for
 * service broadcasts, and sets the reply timeout on the admin's template. On shutdown it withdraws
 * routes, pauses briefly and stops the containers. All broker objects come from the injected
 * connector, so each getter that uses it returns null with a warning when there is no connector.
 * The class also listens for connection events: each connection the factory creates re-publishes
 * routes through the routing broadcaster and attaches a logger for blocked connections. Thread and
 * prefetch settings take effect only if they are set before startListenerContainers runs.
 */
package com.lanretro.platform.servicelib.rabbitmq;

import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionListener;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.support.DefaultMessagePropertiesConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class RabbitMQ implements ConnectionListener {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQ.class);

    /**
     * Supplies the request queue that is always consumed and the reply queue that is consumed only
     * when it is non-null.
     */
    @Autowired
    private RabbitRequestQueueListener.ServiceExchanges serviceExchanges;

    @Autowired
    private RabbitRequestQueueListener requestQueueListener;

    @Autowired
    private Queue serviceBroadcastQueue;

    @Autowired
    private RabbitServiceBroadcastQueueListener serviceBroadcastQueueListener;

    private RabbitRoutingBroadcaster rabbitRoutingBroadcaster;

    @Autowired
    private RabbitMQConnector connector;

    @Autowired
    private ApplicationContext applicationContext;

    private SimpleMessageListenerContainer requestListenerContainer;

    private SimpleMessageListenerContainer replyListenerContainer;

    private SimpleMessageListenerContainer serviceBroadcastListenerContainer;

    /**
     * Defaults scale with the host: on a 4-processor machine the request and reply containers
     * start 4 consumers and may grow to 8.
     */
    private int requestThreads = Runtime.getRuntime().availableProcessors();
    private int maxRequestThreads = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * Upper bound on unacknowledged messages delivered to each consumer of the request and reply
     * containers; the broadcast container does not use it and takes 1.
     */
    private int prefetchCount = 20;

    /**
     * Milliseconds (60 s) to wait for a reply. It is copied onto the template only in start, so
     * calling the setter afterwards leaves the template's timeout unchanged.
     */
    private long replyTimeout = 60000;

    private String routePrefix;

    /**
     * Declaration runs first so the queues exist before the containers consume them. The timeout
     * is applied after startListenerContainers has chosen the template's reply address.
     */
    @PostConstruct
    synchronized private void start() {
        if (getAdmin() != null) {
            declareExchangesAndQueues();
        }
        startListenerContainers();
        RabbitTemplate template = getTemplate();
        if (template != null) {
            template.setReplyTimeout(replyTimeout);
        }
    }

    @PreDestroy
    public synchronized void stop() {
        // Routes are withdrawn while the containers are still consuming, and the timed wait below
        // keeps them consuming for up to 250 ms more before they are stopped.
        rabbitRoutingBroadcaster.unregisterRoutes(this);

        try {
            // LOCK serves only this timed wait. Restoring the interrupt flag lets stop still go on
            // to shut the containers down.
            synchronized (LOCK) {
                LOCK.wait(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        stopListenerContainers();
    }

    @Autowired
    public void setRabbitRoutingBroadcaster(RabbitRoutingBroadcaster rabbitRoutingBroadcaster) {
        this.rabbitRoutingBroadcaster = rabbitRoutingBroadcaster;
    }

    public RabbitRoutingBroadcaster getRabbitRoutingBroadcaster() {
        return this.rabbitRoutingBroadcaster;
    }

    /**
     * Each container is stopped only if it was created, so a missing reply container is fine.
     * Removing the connection listener stops routes from being re-published on later connections.
     */
    public void stopListenerContainers() {
        if (requestListenerContainer != null) {
            requestListenerContainer.stop();
        }
        if (replyListenerContainer != null) {
            replyListenerContainer.stop();
        }
        if (serviceBroadcastListenerContainer != null) {
            serviceBroadcastListenerContainer.stop();
        }

        getConnectionFactory().removeConnectionListener(this);
    }

    public void startListenerContainers() {
        logger.info("Using RabbitMQ configuration with Request Threads [{}], Max Request Threads [{}], Prefetch Count [{}].", getRequestThreads(), getMaxRequestThreads(), getPrefetchCount());
        // Request consumers scale between requestThreads and maxRequestThreads, and each consumer
        // takes up to prefetchCount messages ahead.
        this.requestListenerContainer = new SimpleMessageListenerContainer(getConnectionFactory());
        this.requestListenerContainer.setConcurrentConsumers(getRequestThreads());
        this.requestListenerContainer.setMaxConcurrentConsumers(getMaxRequestThreads());
        this.requestListenerContainer.setPrefetchCount(getPrefetchCount());
        this.requestListenerContainer.setMessageListener(this.requestQueueListener);
        this.requestListenerContainer.setQueues(new Queue[]{this.serviceExchanges
                .getServiceRequestQueue()});
        this.requestListenerContainer.setAmqpAdmin(getAdmin());
        this.requestListenerContainer.setApplicationContext(applicationContext);
        // This one converter instance is shared by all three containers.
        DefaultMessagePropertiesConverter messagePropertiesConverter = new DefaultMessagePropertiesConverter();
        this.requestListenerContainer.setMessagePropertiesConverter(messagePropertiesConverter);
        // don't requeue on error
        this.requestListenerContainer.setDefaultRequeueRejected(false);
        this.requestListenerContainer.start();

        // if a reply queue is configured, use it as the template's reply address and listen on it
        RabbitTemplate template = getTemplate();
        if (this.serviceExchanges.getServiceReplyQueue() != null && template != null) {
            getTemplate().setReplyAddress(this.serviceExchanges.getServiceReplyQueue().getName());
            this.replyListenerContainer = new SimpleMessageListenerContainer(
                    getConnectionFactory());
            this.replyListenerContainer.setConcurrentConsumers(getRequestThreads());
            this.replyListenerContainer.setMaxConcurrentConsumers(getMaxRequestThreads());
            this.replyListenerContainer.setPrefetchCount(getPrefetchCount());
            // The template itself listens on the reply queue, so replies that arrive there are
            // matched to the template's waiting send-and-receive calls.
            this.replyListenerContainer.setMessageListener(getTemplate());
            this.replyListenerContainer.setQueues(new Queue[]{this.serviceExchanges
                    .getServiceReplyQueue()});
            this.replyListenerContainer.setAmqpAdmin(getAdmin());
            this.replyListenerContainer.setApplicationContext(this.applicationContext);
            this.replyListenerContainer.setMessagePropertiesConverter(messagePropertiesConverter);
            this.replyListenerContainer.setDefaultRequeueRejected(false);
            this.replyListenerContainer.start();
        } else if (template != null) {
            // Clearing the address makes sure that a reply queue name set by an earlier start is
            // not reused once no reply queue is configured.
            template.setReplyAddress(null);
        }

        // Broadcasts use a single consumer with prefetch 1, so they are handled one at a time in
        // delivery order, whatever the thread settings are.
        serviceBroadcastListenerContainer = new SimpleMessageListenerContainer(getConnectionFactory());
        serviceBroadcastListenerContainer.setConcurrentConsumers(1);
        serviceBroadcastListenerContainer.setPrefetchCount(1);
        serviceBroadcastListenerContainer.setMessageListener(this.serviceBroadcastQueueListener);
        serviceBroadcastListenerContainer.setQueues(new Queue[]{this.serviceBroadcastQueue});
        serviceBroadcastListenerContainer.setAmqpAdmin(getAdmin());
        serviceBroadcastListenerContainer.setApplicationContext(applicationContext);
        serviceBroadcastListenerContainer.setMessagePropertiesConverter(messagePropertiesConverter);
        serviceBroadcastListenerContainer.setDefaultRequeueRejected(false);
        serviceBroadcastListenerContainer.start();

        // The listener is registered only after all containers are running; stopListenerContainers
        // removes it again.
        getConnectionFactory().addConnectionListener(this);
    }

    public SimpleMessageListenerContainer getRequestListenerContainer() {
        return this.requestListenerContainer;
    }

    public int getRequestThreads() {
        return this.requestThreads;
    }

    /**
     * Passing 0 keeps the processor-based default; any other value, negative included, is stored
     * as given.
     */
    public void setRequestThreads(final int requestThreads) {
        if (requestThreads != 0) {
            this.requestThreads = requestThreads;
        }
    }

    public int getMaxRequestThreads() {
        return this.maxRequestThreads;
    }

    /**
     * Same rule as setRequestThreads: 0 keeps the default of twice the processor count.
     */
    public void setMaxRequestThreads(final int maxRequestThreads) {
        if (maxRequestThreads != 0) {
            this.maxRequestThreads = maxRequestThreads;
        }
    }

    /**
     * Has the admin declare the exchanges, queues and bindings defined as beans in the application
     * context; with no admin it only logs.
     */
    public void declareExchangesAndQueues() {
        RabbitAdmin admin = getAdmin();
        if (null == admin) {
            logger.warn("amqp admin was null. nothing being declared.");
            return;
        }
        admin.setApplicationContext(applicationContext);
        admin.initialize();
    }

    public int getPrefetchCount() {
        return this.prefetchCount;
    }

    /**
     * Unlike the thread setters, 0 is stored as given.
     */
    public void setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
    }

    public long getReplyTimeout() {
        return replyTimeout;
    }

    public void setReplyTimeout(long replyTimeout) {
        this.replyTimeout = replyTimeout;
    }

    public String getRoutePrefix() {
        return routePrefix;
    }

    public void setRoutePrefix(String uri) {
        this.routePrefix = uri;
    }

    public String getAddresses() {
        if (null == connector) {
            logger.warn("connector is null.");
            return null;
        }
        return connector.getAddresses();
    }

    public String getVirtualHost() {
        if (null == connector) {
            logger.warn("connector is null.");
            return null;
        }
        return connector.getVirtualHost();
    }

    public RabbitAdmin getAdmin() {
        if (null == connector) {
            logger.warn("connector is null.");
            return null;
        }
        return connector.getAdmin();
    }

    /**
     * Each call installs a fresh DefaultMessagePropertiesConverter on the template the admin
     * returns before handing it back.
     */
    public RabbitTemplate getTemplate() {
        RabbitAdmin admin = getAdmin();
        if (null == admin) {
            logger.warn("admin was null.");
            return null;
        }
        RabbitTemplate template = admin.getRabbitTemplate();
        DefaultMessagePropertiesConverter messagePropertiesConverter = new DefaultMessagePropertiesConverter();
        template.setMessagePropertiesConverter(messagePropertiesConverter);
        return template;
    }

    protected CachingConnectionFactory getConnectionFactory() {
        if (null == connector) {
            logger.warn("connector is null.");
            return null;
        }
        return connector.getConnectionFactory();
    }

    /**
     * Runs for each connection the factory creates, so routes are re-published on every new
     * connection, not only at startup.
     */
    @Override
    public void onCreate(Connection connection) {
        logger.info("Connection to AMQP broker created/restored. Publishing R3 routes.");
        rabbitRoutingBroadcaster.registerRoutes(null);
        // A non-transactional channel is opened only to reach the underlying client connection,
        // which holds the blocked listeners; the channel is closed at the end.
        Channel channel = connection.createChannel(false);
        // For example, virtual host "/" and client name "svc" give "/:svc", the label used in both
        // blocked-state log lines.
        final String clientName = getVirtualHost() + ":" + channel.getConnection().getClientProvidedName();
        logger.info("Adding RabbitMQ blocked listener to {}", clientName);
        // Clearing first leaves exactly one blocked listener on the connection, even if listeners
        // were attached before.
        channel.getConnection().clearBlockedListeners();
        channel.getConnection().addBlockedListener(new BlockedListener() {

            @Override
            public void handleUnblocked() throws IOException {
                logger.warn("RabbitMQ Connection has been unblocked on {}", clientName);

            }

            @Override
            public void handleBlocked(String reason) throws IOException {
                logger.warn("RabbitMQ Connection has been blocked on {}: {}", clientName, reason);
            }

        });
        // A failure while closing this throwaway channel is swallowed so it does not escape the
        // connection-created callback.
        try {
            channel.close();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onClose(Connection connection) {
        logger.warn("Connection to AMQP broker closed.");
    }

    /**
     * Monitor used only for the timed wait in stop.
     */
    private Object LOCK = new Object();

}
