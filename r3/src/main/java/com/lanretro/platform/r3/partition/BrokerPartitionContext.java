/*
 * Declares, as Spring beans, the RabbitMQ connection, exchanges, queues, listener containers and
 * helpers for one broker partition. The injected R3BrokerPartition supplies the vhost and
 * addresses, and AppProperties supplies the credentials and tuning. Every admin, container and
 * listener uses the single "connectionFactory" bean. Requests come in on the shared request queue
 * through the service request exchange, which the asset exchange also feeds, and
 * ServiceRequestListener handles them. Responses arrive on this instance's own response queue, and
 * ServiceResponseListener passes them to the AmqpRequestManager that the publisher-confirm
 * callback also uses. Because of @Configuration with class proxies, calls between @Bean methods
 * return the container's one instance, but serviceRequestListenerRabbitTemplate is not a bean and
 * builds anew on each call.
 */
package com.lanretro.platform.r3.partition;

import com.lanretro.platform.r3.AppProperties;
import com.lanretro.platform.r3.amqp.AmqpRequestManager;
import com.lanretro.platform.r3.amqp.ServiceRequestListener;
import com.lanretro.platform.r3.commons.core.metrics.Metrics;
import com.lanretro.platform.r3.exception.MessageProcessingError;
import com.lanretro.platform.r3.request.ServiceResponseListener;
import com.lanretro.platform.r3.route.ExchangeMap;
import com.lanretro.platform.r3.route.RouteMapListener;
import com.lanretro.platform.r3.router.RestRequestRouter;
import com.lanretro.platform.r3.util.RESTError;
import com.lanretro.platform.r3.util.RoutingPolicyEvaluator;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.RabbitConnectionFactoryBean;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.support.DefaultMessagePropertiesConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Lazy;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class BrokerPartitionContext {

    private static final Logger logger = LoggerFactory.getLogger(BrokerPartitionContext.class);

    @Autowired
    private AppProperties properties;
    @Autowired
    private R3PartitionManager r3PartitionManager;

    /**
     * This context's own broker partition, registered by R3BrokerPartitionContainer.
     */
    @Autowired
    private R3BrokerPartition brokerPartition;

    @Autowired
    private Metrics metrics;

    /**
     * Injected as a lazy-resolution proxy, so the router bean is only looked up when a method on
     * it is first called.
     */
    @Autowired
    @Lazy
    private RestRequestRouter restRequestRouter;

    @Autowired
    private RoutingPolicyEvaluator routingPolicyEvaluator;

    @Autowired
    private MeterRegistry meterRegistry;

    @Bean
    public RabbitConnectionFactoryBean rabbitConnectionFactoryBean() {
        // Server certificates are validated when SSL is on, since skipping is set to false. The
        // vhost comes from this context's partition, not from the shared properties.
        final RabbitConnectionFactoryBean rabbitConnectionFactoryBean = new RabbitConnectionFactoryBean();
        rabbitConnectionFactoryBean.setUseSSL(properties.getRabbitProperties().getSslEnabled());
        rabbitConnectionFactoryBean.setSkipServerCertificateValidation(false);
        rabbitConnectionFactoryBean.setSslAlgorithm(properties.getRabbitProperties().getSslContextalgorithm());
        rabbitConnectionFactoryBean.setRequestedHeartbeat(properties.getR3Properties().getRequestedHeartbeat());
        rabbitConnectionFactoryBean.setVirtualHost(brokerPartition.getvHost());
        return rabbitConnectionFactoryBean;
    }

    @Bean
    public RabbitTemplate amqpTemplate(@Qualifier("connectionFactory") final CachingConnectionFactory connectionFactory) {
        // With publisher connection enabled, publishes go over a separate connection from the
        // listener containers' consumers, so a blocked publish does not stall consumption.
        final RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        rabbitTemplate.setUsePublisherConnection(true);
        // Fetched once and captured by the callback below; through the configuration proxy it is
        // the same manager the response listener uses.
        final AmqpRequestManager amqpRequestManager = requestManager();
        if (properties.getRabbitProperties().isPublisherConfirmsEnabled()) {
            // Only negative confirms matter: a nack for a publish that carried correlation data
            // fails the pending request with that id as a 503 carrying the broker's cause. Acks,
            // and nacks without correlation data, end the callback with no effect.
            rabbitTemplate.setConfirmCallback((correlationData, isAcked, cause) -> {
                if (isAcked) {
                    return;
                }
                logger.debug("negative confirm callback, correlation data {}, cause {}", correlationData, cause);
                if (correlationData == null) {
                    return;
                }
                final RESTError restError = new RESTError.Builder()
                        .setStatus(503)
                        .setMessage(cause)
                        .build();
                final MessageProcessingError ex = new MessageProcessingError(restError);
                amqpRequestManager.completeExceptionally(correlationData.getId(), ex);
            });
        }
        return rabbitTemplate;
    }

    public RabbitTemplate serviceRequestListenerRabbitTemplate() throws Exception {
        // Retries only on AmqpException, up to the configured attempt count, with exponential
        // back-off between tries. With the library defaults of a 100 ms start doubling each time,
        // a count of 3 waits about 100 ms and then 200 ms.
        final RetryTemplate retryTemplate = new RetryTemplate();
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(properties.getRabbitProperties().getTemplateRetryCount(),
                Collections.singletonMap(AmqpException.class, true)));
        retryTemplate.setBackOffPolicy(new ExponentialBackOffPolicy());
        // Both calls go through the configuration proxy, so this template shares the singleton
        // connection factory. It has no confirm callback and does not use the publisher
        // connection.
        final RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory(rabbitConnectionFactoryBean()));
        rabbitTemplate.setRetryTemplate(retryTemplate);
        final DefaultMessagePropertiesConverter converter = new DefaultMessagePropertiesConverter();
        rabbitTemplate.setMessagePropertiesConverter(converter);
        return rabbitTemplate;
    }

    @Bean
    public CachingConnectionFactory connectionFactory(@Qualifier("rabbitConnectionFactoryBean")
                                                      final RabbitConnectionFactoryBean rabbitConnectionFactoryBean) throws Exception {
        // Built on the client factory that the factory bean produces, with the partition's vhost
        // and addresses set again here. Correlated confirm type is set regardless of the
        // properties flag that controls the callback in amqpTemplate.
        final CachingConnectionFactory connectionFactory = new CachingConnectionFactory(rabbitConnectionFactoryBean.getObject());
        connectionFactory.setVirtualHost(brokerPartition.getvHost());
        connectionFactory.setUsername(properties.getRabbitProperties().getUsername());
        connectionFactory.setPassword(properties.getRabbitProperties().getPassword());
        connectionFactory.setChannelCacheSize(properties.getR3Properties().getChannelcachesize());
        connectionFactory.setAddresses(brokerPartition.getAddresses());
        // Every connection from this factory reports the same fixed name to the broker.
        connectionFactory.setConnectionNameStrategy(connectionName -> "r3-connection");
        connectionFactory.setPublisherConfirmType(CachingConnectionFactory.ConfirmType.CORRELATED);
        return connectionFactory;
    }

    @Bean
    public RabbitAdmin rabbitAdmin(
            @Qualifier("connectionFactory") final org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory) {
        return new RabbitAdmin(connectionFactory);
    }

    /**
     * Arguments are name, durable, exclusive and auto-delete: non-durable, shared between
     * instances, and removed by the broker once its last consumer goes.
     */
    @Bean
    public Queue requestQueue() {
        // global named queue consumed with auto acknowledge
        return new Queue("r3_epmp_i.request",
                false,
                false,
                true);
    }

    @Bean
    public Exchange serviceRequestExchange() {
        // Non-durable and auto-delete, so the broker removes it when its last binding is removed.
        return new DirectExchange("epmp.r3.service_request", false, true);
    }

    @Bean
    public Exchange assetRequestExchange() {
        return new DirectExchange("epmp.asset.request.exchange", false, true);
    }

    @Bean
    public Binding bindAssetExchangeToR3RequestExchange() {
        // An exchange-to-exchange binding with the empty routing key: messages sent to the asset
        // exchange with an empty key are forwarded into the service request exchange.
        return new Binding("epmp.r3.service_request",
                Binding.DestinationType.EXCHANGE, assetRequestExchange().getName(), "", null);
    }

    @Bean
    public Binding bindDirectExchange() {
        // Direct exchanges match the routing key exactly, so only messages with the empty key
        // reach the request queue.
        return new Binding(requestQueue().getName(),
                Binding.DestinationType.QUEUE, serviceRequestExchange().getName(), "", null);
    }

    @Bean
    public Queue requestQueuePlaceholder() {
        // The only queue here that is neither auto-delete nor expiring, so it and its binding stay
        // on the broker after consumers disconnect.
        return new Queue("epmp.r3.request.placeholder.queue", false, false, false);
    }

    @Bean
    public Binding bindDirectExchangePlaceholder() {
        // Keeps a binding on the auto-delete service request exchange that does not depend on the
        // request queue existing.
        return new Binding(requestQueuePlaceholder().getName(),
                Binding.DestinationType.QUEUE, serviceRequestExchange().getName(), "placeholderRoutingKeyDoNotUse", null);
    }


    @Bean
    public Queue responseQueue() {
        // instance specific auto-delete queue
        return new Queue("r3_epmp_i.response."
                + properties.getR3Properties().getServiceIdentifier(),
                false,
                false,
                true);
    }

    @Bean
    public Queue routeMapQueue() {
        // instance specific short lived queue with 15min expiry
        final Map<String, Object> options = new HashMap<>();
        // 15 * 60 * 1000 = 900000 ms; the broker deletes the queue after it has gone unused that
        // long.
        options.put("x-expires", 15 * 60 * 1000L);
        return new Queue("r3_epmp_i.routemap."
                + properties.getR3Properties().getServiceIdentifier(),
                false,
                false,
                true,
                options);
    }

    @Bean
    public Exchange routeMapExchange() {
        return new FanoutExchange("epmp.r3.routemap", false, true);
    }

    @Bean
    public Binding bindFanoutExchange() {
        // Fanout ignores the routing key, so each instance's route map queue receives every
        // message published to the route map exchange.
        return new Binding(routeMapQueue().getName(),
                Binding.DestinationType.QUEUE, routeMapExchange().getName(), "", null);
    }

    @Bean
    public Exchange broadcastExchange() {
        return new FanoutExchange("epmp.r3.notification", false, true);
    }

    @Bean
    public ThreadPoolTaskExecutor taskExecutor() {
        // A core size of 50; daemon threads do not keep the JVM alive on shutdown.
        final ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(50);
        taskExecutor.setThreadNamePrefix("r3Executor-");
        taskExecutor.setDaemon(true);
        return taskExecutor;
    }

    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        // Uses the same thread name prefix as the executor, so in logs threads from the two pools
        // carry the same prefix.
        final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(50);
        taskScheduler.setThreadNamePrefix("r3Executor-");
        taskScheduler.setDaemon(true);
        return taskScheduler;
    }

    @Bean
    public SimpleMessageListenerContainer serviceRequestListenerContainer(
        @Qualifier("connectionFactory") final org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory,
        @Qualifier("serviceRequestListener") final ServiceRequestListener serviceRequestListener) {
        // AUTO acknowledgement acks each message after the listener returns and rejects it if the
        // listener throws. With requeue-rejected off, rejected messages are not put back on the
        // queue.
        final SimpleMessageListenerContainer messageListenerContainer = new SimpleMessageListenerContainer();
        messageListenerContainer.setConnectionFactory(connectionFactory);
        messageListenerContainer.setConcurrentConsumers(properties.getR3Properties().getRequestConcurrency());
        messageListenerContainer.setMaxConcurrentConsumers(properties.getR3Properties().getRequestMaxConcurrency());
        messageListenerContainer.setAcknowledgeMode(AcknowledgeMode.AUTO);
        messageListenerContainer.setPrefetchCount(properties.getR3Properties().getRequestPrefetchSize());
        messageListenerContainer.setQueueNames(requestQueue().getName());
        messageListenerContainer.setMessageListener(serviceRequestListener);
        // The constructor argument sets the length limit for long-string header values during
        // conversion to String.
        final DefaultMessagePropertiesConverter converter = new DefaultMessagePropertiesConverter(properties.getRabbitProperties().getMessagePropertyLimit());
        messageListenerContainer.setMessagePropertiesConverter(converter);
        messageListenerContainer.setDefaultRequeueRejected(false);

        // Any non-zero delay disables auto-startup, so the container must then be started by other
        // code. A delay of 0 leaves it to start with the context.
        int delay = properties.getR3Properties().getServiceListenerInitializationDelayMillis();
        if(delay !=0){
            messageListenerContainer.setAutoStartup(false);
            if(logger.isInfoEnabled()) {
                logger.info("Created SimpleMessageListenerContainer for {} {}, not started",
                    properties.getRabbitProperties().getVirtualHost(),
                    properties.getRabbitProperties().getAddresses());
            }
        } else {
            if(logger.isInfoEnabled()) {
                logger.info("Created and started SimpleMessageListenerContainer for {} {}",
                    properties.getRabbitProperties().getVirtualHost(),
                    properties.getRabbitProperties().getAddresses());
            }
        }
        return messageListenerContainer;
    }

    @Bean
    public ServiceResponseListener serviceResponseListener() {
        // Shares the request manager with amqpTemplate, so responses complete the same pending
        // requests that publish nacks can fail.
        return new ServiceResponseListener(requestManager(), meterRegistry);
    }

    @Bean
    public SimpleMessageListenerContainer serviceResponseContainer(
            @Qualifier("connectionFactory") final org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory)
            throws Exception {
        final SimpleMessageListenerContainer messageListenerContainer = new SimpleMessageListenerContainer();
        messageListenerContainer.setConnectionFactory(connectionFactory);
        // Same acknowledgement and rejection rules as the request container, but it consumes this
        // instance's response queue with its own concurrency and prefetch settings, and always
        // starts with the context.
        messageListenerContainer.setConcurrentConsumers(properties.getR3Properties().getResponseConcurrency());
        messageListenerContainer.setMaxConcurrentConsumers(properties.getR3Properties().getResponseMaxConcurrency());
        messageListenerContainer.setAcknowledgeMode(AcknowledgeMode.AUTO);
        messageListenerContainer.setPrefetchCount(properties.getR3Properties().getResponsePrefetchSize());
        messageListenerContainer.setQueueNames(responseQueue().getName());
        messageListenerContainer.setMessageListener(serviceResponseListener());
        final DefaultMessagePropertiesConverter converter = new DefaultMessagePropertiesConverter(properties.getRabbitProperties().getMessagePropertyLimit());
        messageListenerContainer.setMessagePropertiesConverter(converter);
        messageListenerContainer.setDefaultRequeueRejected(false);
        return messageListenerContainer;
    }


    @Bean
    public RabbitConnectionMonitor rabbitConnectionMonitor(final
                                                           @Qualifier("connectionFactory") org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory){
        return new RabbitConnectionMonitor(connectionFactory);
    }

    @Bean
    public RouteMapListener routeMapListener(@Qualifier("connectionFactory")
                                             final org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory) throws Exception {
        // Gets the notification fanout exchange, the exchange map and the partition manager, along
        // with the shared connection factory.
        return new RouteMapListener(connectionFactory,
                properties.getR3Properties().getServiceIdentifier(),
                broadcastExchange(),
                exchangeMap(connectionFactory),
                properties.getRabbitProperties().getTemplateRetryCount(),
                r3PartitionManager);
    }

    @Bean
    public SimpleMessageListenerContainer routeMapListenerContainer(@Qualifier("connectionFactory")
                                                                    final org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory) throws Exception {
        // No concurrency or prefetch is set here, so route map messages use the container
        // defaults.
        final SimpleMessageListenerContainer routeMapListenerContainer = new SimpleMessageListenerContainer();
        routeMapListenerContainer.setConnectionFactory(connectionFactory);
        routeMapListenerContainer.setAcknowledgeMode(AcknowledgeMode.AUTO);
        routeMapListenerContainer.setQueueNames(routeMapQueue().getName());
        routeMapListenerContainer.setMessageListener(routeMapListener(connectionFactory));
        final DefaultMessagePropertiesConverter converter = new DefaultMessagePropertiesConverter(properties.getRabbitProperties().getMessagePropertyLimit());
        routeMapListenerContainer.setMessagePropertiesConverter(converter);
        routeMapListenerContainer.setDefaultRequeueRejected(false);
        return routeMapListenerContainer;
    }

    @Bean
    public AmqpRequestManager requestManager() {
        // The broker partition is the one whose vhost and addresses the connection factory uses.
        return new AmqpRequestManager(metrics,
            brokerPartition,
            taskScheduler(),
            meterRegistry);
    }

    @Bean
    public ExchangeMap exchangeMap(final @Qualifier("connectionFactory")
                                   org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory) throws Exception {
        // Starts with an empty set and uses the connection monitor bean, the retry count, the
        // timeout interval and the gzip flag from properties.
        return new ExchangeMap(connectionFactory,
                rabbitConnectionMonitor(connectionFactory),
                routingPolicyEvaluator,
                Collections.emptySet(),
                properties.getRabbitProperties().getTemplateRetryCount(),
                properties.getR3Properties().getExchangemapTimeoutInterval(),
                properties.getR3Properties().isGzipEnabled());
    }

    @Bean
    public ServiceRequestListener serviceRequestListener(@Qualifier("connectionFactory")
                                                         final org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory)
            throws Exception{
        // Replies go through the retrying template built per call above, and request work runs on
        // the 50-thread executor.
        return new ServiceRequestListener(
            serviceRequestListenerRabbitTemplate(),
            restRequestRouter,
            properties.getR3Properties(),
            taskExecutor(),
            meterRegistry);
    }

}
