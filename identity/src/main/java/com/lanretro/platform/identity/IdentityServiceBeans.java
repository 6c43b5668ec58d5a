/*
 * Spring configuration that assembles the identity service's runtime: an extra HTTP/2-capable
 * Tomcat connector, RabbitMQ queues, exchanges, bindings and listeners, service invokers, token
 * validators, health checks, metrics reporting and a request-logging filter. Most RabbitMQ beans
 * exist only when rabbit.enabled is true or absent. Bean methods call each other, and because the
 * class is a @Configuration those calls return the container's single instance. The connection
 * factory, instance name, health status and metric registry are therefore shared by every bean
 * that uses them. Health checks feed a status map, the map feeds a gauge, and the gauge is
 * registered in SpringMetrics with a StatsD reporter, which is then handed to the access-log
 * interceptor.
 */
package com.lanretro.platform.identity;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.rabbitmq.client.ConnectionFactory;
import com.lanretro.platform.r3.commons.core.metrics.DefaultHealthStatus;
import com.lanretro.platform.r3.commons.core.metrics.HealthStatusGauge;
import com.lanretro.platform.r3.commons.core.metrics.reporters.StatsdMetricsReporter;
import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.r3.commons.log.AccessLoggingInterceptor;
import com.lanretro.platform.r3.commons.metrics.SpringMetrics;
import com.lanretro.platform.r3.commons.metrics.health.RabbitMQHealthCheck;
import com.lanretro.platform.identity.config.AppProperties;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.service.IDBService;
import com.lanretro.platform.identity.domain.service.MySQLService;
import com.lanretro.platform.identity.health.MySQLHealthCheck;
import com.lanretro.platform.identity.health.MySQLReadOnlyHealthIndicator;
import com.lanretro.platform.identity.oidc.IIdTokenJwksValidator;
import com.lanretro.platform.identity.oidc.OidcIdTokenJwksValidator;
import com.lanretro.platform.identity.tokens.TokenValidator;
import com.lanretro.platform.identity.tokens.TokenValidatorImpl;
import com.lanretro.platform.invoke.InvokeException;
import com.lanretro.platform.invoke.Invoker;
import com.lanretro.platform.invoke.InvokerFactory;
import com.lanretro.platform.invoke.InvokerFactoryImpl;
import com.lanretro.platform.invoke.config.PropertyMapper;
import com.lanretro.platform.invoke.config.ServiceProperties;
import com.lanretro.platform.servicelib.LoggerFilter;
import com.lanretro.platform.servicelib.main.ServiceConfiguration;
import com.lanretro.platform.servicelib.rabbitmq.LocalHttpRequestProcessor;
import com.lanretro.platform.servicelib.rabbitmq.RabbitMQ;
import com.lanretro.platform.servicelib.rabbitmq.RabbitMQConnector;
import com.lanretro.platform.servicelib.rabbitmq.RabbitRequestQueueListener;
import com.lanretro.platform.servicelib.rabbitmq.RabbitRoutingBroadcaster;
import com.lanretro.platform.servicelib.rabbitmq.RabbitServiceBroadcastQueueListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http2.Http2Protocol;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.RabbitConnectionFactoryBean;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.amqp.RabbitHealthIndicator;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.jdbc.DataSourceHealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 *
 * Identity Service configuration. <br>
 * This class provides all the Identity Service beans.
 */
@EnableAsync
@EnableScheduling
@Configuration
public class IdentityServiceBeans {

    private final AppProperties appProperties;

    /**
     * Prefix prepended to the identity request queue and exchange names and passed to the RabbitMQ
     * settings; it defaults to the empty string when identity.route.prefix is unset, so the
     * non-null check in the constructor still passes.
     */
    private final String identityRoutePrefix;

    private final IDBService dbService;
    private final IdentityConfig identityConfig;

    /**
     * all beans assigned through autowired constructor.
     *
     */
    @Autowired
    IdentityServiceBeans(final AppProperties appProperties,
                         @Value("${identity.route.prefix:}") final String identityRoutePrefix,
                         final IDBService dbService,
                         final IdentityConfig identityConfig) {
        // Each dependency is checked eagerly, so a missing one fails bean construction with the
        // parameter name as the message instead of surfacing later inside a bean method.
        this.appProperties = Objects.requireNonNull(appProperties, "appProperties");
        this.identityRoutePrefix = Objects.requireNonNull(identityRoutePrefix, "identityRoutePrefix");
        this.dbService = Objects.requireNonNull(dbService, "dbService");
        this.identityConfig = Objects.requireNonNull(identityConfig, "identityConfig");
    }

    // Service component beans

    @Bean
    public TokenValidator tokenValidator() {
        return TokenValidatorImpl.getInstance();
    }

    /**
     * Active unless http2.enabled is set to something other than true. Spring Boot's main
     * connector is kept and a second one from createH2cConnector is added, so the service listens
     * on both the main port and the HTTP/2 port.
     */
    @Bean
    @ConditionalOnProperty(value = "http2.enabled", havingValue = "true", matchIfMissing = true)
    public ServletWebServerFactory servletContainer() {
        final TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        tomcat.addAdditionalTomcatConnectors(createH2cConnector());
        return tomcat;
    }

    /**
     * Builds a plain HTTP/1.1 NIO connector with Http2Protocol registered as an upgrade protocol,
     * which lets clients switch to cleartext HTTP/2 (h2c). The same max header size is set on the
     * HTTP/2 layer and on the HTTP/1.1 connector, so the limit is the same whether or not a client
     * upgrades.
     */
    private Connector createH2cConnector() {
        final Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        final Http2Protocol upgradeProtocol = new Http2Protocol();
        upgradeProtocol.setMaxHeaderSize(appProperties.getMaxHttpHeaderSize());
        connector.addUpgradeProtocol(upgradeProtocol);
        connector.setProperty("maxHttpHeaderSize", Integer.toString(appProperties.getMaxHttpHeaderSize()));
        connector.setPort(appProperties.getHttp2Port());
        return connector;
    }

    // RabbitMQ beans
    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public Queue identityRequestQueue() {
        // No extra queue arguments; unlike the broadcast queue, this queue has no x-expires.
        final Map<String, Object> options = new HashMap<>();

        // Arguments are name, durable=false, exclusive=false, autoDelete=true: the queue does not
        // survive a broker restart and can be shared by several instances. With prefix "dev." the
        // name becomes "dev.epmp.identity.request.queue".
        return new Queue(
                identityRoutePrefix +  "epmp.identity.request.queue",
                false,
                false,
                true,
                options);
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public DirectExchange identityRequestExchange() {
        // Non-durable, auto-delete direct exchange named with the same prefix as the request
        // queue.
        return new DirectExchange(
                identityRoutePrefix + "epmp.identity.request.exchange",
                false,
                true);
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public Binding identityQueueBinding() {
        // Binds the request queue to the request exchange with an empty routing key, so only
        // messages published to that exchange with an empty key reach the queue. The inter-bean
        // calls return the singleton queue and exchange, not new copies.
        return new Binding(
                identityRequestQueue().getName(),
                Binding.DestinationType.QUEUE,
                identityRequestExchange().getName(),
                "",
                null);
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public DirectExchange assetRequestExchange() {
        // Unlike the identity request exchange, this name carries no route prefix.
        return new DirectExchange(
                "epmp.asset.request.exchange",
                false,
                true);
    }


    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitConnectionFactoryBean clientConnectionFactory() {
        // FactoryBean that builds the underlying RabbitMQ client ConnectionFactory with the SSL
        // flag, SSL algorithm and requested heartbeat from AppProperties; connectionFactory reads
        // its product through getObject.
        final RabbitConnectionFactoryBean rabbitConnectionFactoryBean =  new RabbitConnectionFactoryBean();
        rabbitConnectionFactoryBean.setUseSSL(appProperties.isRabbitSslEnabled());
        rabbitConnectionFactoryBean.setSslAlgorithm(appProperties.getRabbitSslContextAlgorithm());
        rabbitConnectionFactoryBean.setRequestedHeartbeat(appProperties.getRabbitRequestedHeartbeat());
        return rabbitConnectionFactoryBean;
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public CachingConnectionFactory connectionFactory() throws Exception {
        // getObject returns the client factory configured above, and requireNonNull turns a null
        // result into a startup failure with a clear message. Addresses, virtual host, credentials
        // and channel cache size are then set on the caching wrapper, which every other RabbitMQ
        // bean here receives.
        final ConnectionFactory connectionFactory = Objects.requireNonNull(clientConnectionFactory().getObject(), "connection factory");
        final CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory(connectionFactory);
        cachingConnectionFactory.setAddresses(appProperties.getRabbitAddresses());
        cachingConnectionFactory.setVirtualHost(appProperties.getRabbitVirtualHost());
        cachingConnectionFactory.setUsername(appProperties.getRabbitUsername());
        cachingConnectionFactory.setPassword(appProperties.getRabbitPassword());
        cachingConnectionFactory.setChannelCacheSize(appProperties.getRabbitChannelCacheSize());
        return cachingConnectionFactory;
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitAdmin rabbitAdmin() throws Exception {
        // Uses the shared caching connection factory; this admin is also the source of the
        // RabbitTemplate for the actuator health indicator.
        return new RabbitAdmin(connectionFactory());
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitMQConnector connector() throws Exception {

        // Receives the same addresses and virtual host that were set on the connection factory, so
        // both describe the same broker.
        return new RabbitMQConnector(
                connectionFactory(),
                rabbitAdmin(),
                appProperties.getRabbitAddresses(),
                appProperties.getRabbitVirtualHost());
    }

    @Bean
    public RabbitMQ rabbit() {
        // Not guarded by @ConditionalOnProperty; instead it yields null when AppProperties reports
        // RabbitMQ disabled, and invokerFactory then receives null as its RabbitMQ argument.
        if (!appProperties.isRabbitEnabled()) {
            return null;
        }

        final RabbitMQ rabbitMQ = new RabbitMQ();
        rabbitMQ.setRequestThreads(appProperties.getRabbitRequestThreads());
        rabbitMQ.setMaxRequestThreads(appProperties.getRabbitMaxRequestThreads());
        rabbitMQ.setPrefetchCount(appProperties.getRabbitPrefetchCount());
        rabbitMQ.setReplyTimeout(appProperties.getRabbitReplyTimeout());
        // Same route prefix as the request queue and exchange names.
        rabbitMQ.setRoutePrefix(identityRoutePrefix);

        return rabbitMQ;
    }

    // Define all epmp components beans

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public LocalHttpRequestProcessor localHttpRequestProcessor() {
        return new LocalHttpRequestProcessor();
    }

    // create rabbitmq queue listener for the Identity routes
    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitRequestQueueListener rabbitRequestQueueListener() {
        return new RabbitRequestQueueListener();
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitRequestQueueListener.ServiceExchanges serviceExchanges() {
        // Ties this instance to the request exchange and queue. The instance name gets the prefix
        // "identity.", so host node1 with id abc gives "identity.node1.abc".
        final RabbitRequestQueueListener.ServiceExchanges requestExchange = new RabbitRequestQueueListener.ServiceExchanges();
        requestExchange.setServiceInstanceName("identity." + instanceName());
        requestExchange.setServiceRequestExchange(identityRequestExchange());
        requestExchange.setServiceRequestQueue(identityRequestQueue());

        return requestExchange;
    }

    // create r3 broadcast queue listener
    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitServiceBroadcastQueueListener serviceBroadcastQueueListener() {
        return new RabbitServiceBroadcastQueueListener();
    }

    // create local routing table broadcaster
    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitRoutingBroadcaster rabbitRoutingBroadcaster() {
        return new RabbitRoutingBroadcaster();
    }


    @Bean
    public ServiceConfiguration serviceConfiguration() {
        return new ServiceConfiguration(appProperties.isStacktraceEnabled(), appProperties.isR3HttpRoutable(),
                appProperties.isR3TokenRequired(),
                appProperties.getR3HttpRoutableMap(), appProperties.getR3TokenRequiredMap(),
                appProperties.getR3Priority(), appProperties.getR3Policies());
    }


    @Bean
    public InetAddress localhostInetAddress() {
        try {
            // getLocalHost resolves the machine's host name; if that fails, the loopback address
            // is used so startup continues, and hostname() then reports the loopback name.
            return InetAddress.getLocalHost();
        } catch (final UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    @Bean
    public String hostname() {
        return localhostInetAddress().getHostName();
    }

    /**
     * Generated once per container because the bean is a singleton; instanceName and everything
     * derived from it reuse this value.
     */
    @Bean
    public String guid() {
        // this must be unique for each instance
        return Identifiers.newUrlSafeBase64Id();
    }

    /**
     * Joins host name and id with a dot, so "node1" and "abc" give "node1.abc"; the random id
     * keeps names distinct even when two instances run on one host.
     */
    @Bean
    public String instanceName() {
        // this must be unique for each instance
        return hostname() + '.' + guid();
    }
    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public Queue serviceBroadcastQueue() {
        // x-expires is given in milliseconds: 15 * 60 * 1000 = 900000, and the L suffix makes the
        // value a long.
        final Map<String, Object> options = new HashMap<>();
        // the queue is deleted after 15 minutes without use
        options.put("x-expires", 15 * 60 * 1000L);

        // Named per instance, so each running instance has its own queue and receives its own copy
        // of every message on the fanout exchange. The queue is non-durable, non-exclusive and
        // auto-delete.
        return new Queue(
                "epmp.identity.notification.queue.from-r3." + instanceName(),
                false, false,
                true,
                options);
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public FanoutExchange serviceBroadcastExchange() {
        // Fanout exchange: routing keys are ignored and each bound queue gets every message.
        return new FanoutExchange("epmp.r3.notification",
                false, true);
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public Binding serviceQueueBinding() {
        // The empty routing key has no effect because the source is a fanout exchange.
        return new Binding(
                serviceBroadcastQueue().getName(),
                Binding.DestinationType.QUEUE,
                serviceBroadcastExchange().getName(),
                "",
                null);
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public FanoutExchange routingExchange() {
        // Non-durable, auto-delete fanout exchange.
        return new FanoutExchange("epmp.r3.routemap",
                false, true);
    }

    @Bean
    public PropertyMapper PropertyMapper() {
        return new PropertyMapper();
    }

    @Bean
    public ServiceProperties serviceProperties() {
        return new ServiceProperties();
    }

    @Bean
    public InvokerFactory invokerFactory() {
        // Invokers built by this factory share one RabbitMQ settings object and one
        // ServiceProperties; rabbit() is null when RabbitMQ is disabled.
        return new InvokerFactoryImpl(rabbit(), serviceProperties());
    }

    @Bean
    public Invoker assetServiceClientInvoker() throws Exception {
        // Each invoker comes from the same factory with a different service key; if makeInvoker
        // throws, creation of this bean fails and context startup fails with it.
        return invokerFactory().makeInvoker("mdr");
    }

    @Bean
    public Invoker r3Invoker() throws Exception {
        return invokerFactory().makeInvoker("r3");
    }

    @Bean
    public Invoker amsClientInvoker() throws InvokeException {
        return invokerFactory().makeInvoker("ams");

    }

    @Bean
    public Invoker udServiceClient() throws InvokeException {
        return invokerFactory().makeInvoker("uds");
    }

    @Bean
    IIdTokenJwksValidator idTokenValidator() {
        return new OidcIdTokenJwksValidator(identityConfig);
    }

    // create rabbit health indicator
    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public HealthIndicator rabbitHealthIndicator() throws Exception {

        // Actuator indicator that checks the broker through the admin's RabbitTemplate, which uses
        // the shared connection factory.
        return new RabbitHealthIndicator(rabbitAdmin().getRabbitTemplate());
    }

    // create dbService health indicator
    @Bean
    public HealthIndicator dbServiceHealthIndicator() {
        // Requires dbService to be a MySQLService; any other implementation makes this cast throw
        // ClassCastException when the bean is created.
        final MySQLService mySQLService = (MySQLService) dbService;
        final DataSource datasource = Objects.requireNonNull(mySQLService.getJdbcTemplate().getDataSource(), "datasource");
        // Opens one connection at bean creation to test read-only mode, and try-with-resources
        // closes it. The choice is made once: a database that is read-only at startup gets
        // MySQLReadOnlyHealthIndicator for the lifetime of the context.
        try(final Connection conn = datasource.getConnection()) {
            if (conn.isReadOnly()) {
                return new MySQLReadOnlyHealthIndicator();
            }
        } catch (SQLException e) {
            // Do nothing fall back to data source health indicator
        }
        // Reached when the connection is writable or could not be obtained, because the
        // SQLException is swallowed above.
        return new DataSourceHealthIndicator(datasource);
    }

    @Bean
    @ConditionalOnProperty(value = "rabbit.enabled", havingValue = "true", matchIfMissing = true)
    public RabbitMQHealthCheck rabbitMQHealthCheck() throws Exception {
        return new RabbitMQHealthCheck(connectionFactory());
    }

    @Bean
    public MySQLHealthCheck mysqlHealthCheck() {
        final MySQLService mySQLService = (MySQLService) dbService;
        return new MySQLHealthCheck(mySQLService);
    }

    @Bean
    public DefaultHealthStatus healthStatus() throws Exception {
        final Map<String, HealthCheck> healthMap = new HashMap<>();
        // The RabbitMQ check is requested only when AppProperties reports RabbitMQ enabled, since
        // that check bean is conditional on rabbit.enabled.
        if (appProperties.isRabbitEnabled()) {
            healthMap.put("id-epmp-i.rabbitmq.healthcheck", rabbitMQHealthCheck());
        }
        // The database check is always included, so the map holds one or two entries.
        healthMap.put("id-epmp-i.database.healthcheck", mysqlHealthCheck());
        return new DefaultHealthStatus(healthMap);
    }

    @Bean
    public MetricRegistry metricRegistry() {
        return new MetricRegistry();
    }

    @Bean
    public HealthStatusGauge healthStatusGauge() throws Exception {
        // Wraps the shared status so its result can be exported as a metric.
        return new HealthStatusGauge(healthStatus());
    }

    @Bean
    public StatsdMetricsReporter statsdMetricsReporter() {
        // Named "id-epmp-i", sends to the configured StatsD host and port, and reads the interval
        // from AppProperties as seconds.
        return new StatsdMetricsReporter(
                "id-epmp-i",
                appProperties.getMetricsStatsdHostname(),
                appProperties.getMetricsStatsdPort(),
                appProperties.getMetricsReportInterval(),
                TimeUnit.SECONDS,
                metricRegistry());
    }

    @Bean
    public SpringMetrics metrics() throws Exception {
        final Map<String, Metric> metricMap = new HashMap<>();
        // The health gauge is registered under "healthstatus", and the report-enable flag from
        // AppProperties is passed through unchanged.
        metricMap.put("healthstatus", healthStatusGauge());
        final SpringMetrics springMetrics = new SpringMetrics(
                metricRegistry(),
                metricMap,
                appProperties.isMetricsReportEnable());
        springMetrics.setReporter(statsdMetricsReporter());
        return springMetrics;
    }

    @Bean
    public AccessLoggingInterceptor accessLoggingInterceptor() throws Exception {
        // Shares the SpringMetrics instance built in metrics(); PII entries and the parameter
        // value length limits are applied after construction.
        final AccessLoggingInterceptor accessLoggingInterceptor =
                new AccessLoggingInterceptor(appProperties.getAccesslogLoggerName(), appProperties.isAccesslogEnabled(), metrics());
        accessLoggingInterceptor.setAdditionalPiiEntries(appProperties.getAccesslogPiiAdditionalEntries());
        accessLoggingInterceptor.setParameterNamesExcludedFromValueMaxSize(appProperties.getAccesslogExcludeParameternameFromValueMaxLength());
        accessLoggingInterceptor.setParameterValueMaxSize(appProperties.getAccesslogParameterValueMaxLength());
        return accessLoggingInterceptor;
    }


    @Bean
    public FilterRegistrationBean<LoggerFilter> loggingFilter() {
        final FilterRegistrationBean<LoggerFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new LoggerFilter());
        registrationBean.addUrlPatterns("/*");
        // Integer.MIN_VALUE is the highest precedence, so this filter runs before every other
        // ordered filter, on all paths.
        registrationBean.setOrder(Integer.MIN_VALUE);
        return registrationBean;
    }
}
