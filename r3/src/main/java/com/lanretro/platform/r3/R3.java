/*
 * Starts the service as a Spring Boot application, or as a war through the servlet initializer,
 * and wires its object graph in bean methods that read every setting from AppProperties. Because
 * the class is a proxied configuration, calls between bean methods return the container's single
 * instance instead of building new ones. ServiceRequestHandler sits on the router, which uses the
 * partition manager, the routing policy evaluator and the remote invoker built from the HTTP and
 * AMQP invokers. The Global Catalog enabled flag decides which partition config provider the token
 * connection manager and the partition manager share. Dropwizard metrics go to StatsD beside the
 * injected Micrometer registry.
 */
package com.lanretro.platform.r3;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.lanretro.platform.identity.tokens.TokenValidator;
import com.lanretro.platform.identity.tokens.TokenValidatorImpl;
import com.lanretro.platform.r3.commons.core.metrics.DefaultHealthStatus;
import com.lanretro.platform.r3.commons.core.metrics.HealthStatusGauge;
import com.lanretro.platform.r3.commons.core.metrics.reporters.StatsdMetricsReporter;
import com.lanretro.platform.r3.commons.gc.HttpGlobalCatalogClient;
import com.lanretro.platform.r3.commons.log.AccessLoggingInterceptor;
import com.lanretro.platform.r3.commons.metrics.DurationMeasurementAspect;
import com.lanretro.platform.r3.commons.metrics.SpringMetrics;
import com.lanretro.platform.r3.config.StaticHttpRouteConfig;
import com.lanretro.platform.r3.gc.CustomerRepository;
import com.lanretro.platform.r3.gc.GlobalCatalogPartitionConfigProvider;
import com.lanretro.platform.r3.http.ServiceRequestHandler;
import com.lanretro.platform.r3.invokers.AMQPInvoker;
import com.lanretro.platform.r3.invokers.HTTPInvoker;
import com.lanretro.platform.r3.invokers.R3RemoteServiceInvoker;
import com.lanretro.platform.r3.partition.PropertiesFilePartitionConfigProvider;
import com.lanretro.platform.r3.partition.R3PartitionManager;
import com.lanretro.platform.r3.partition.TokenConnectionManager;
import com.lanretro.platform.r3.router.RestRequestRouter;
import com.lanretro.platform.r3.util.AppInfo;
import com.lanretro.platform.r3.util.AsyncHttpClientHealthCheck;
import com.lanretro.platform.r3.util.ProcessHeapHealthCheck;
import com.lanretro.platform.r3.util.R3AMQPConnectionHealthCheck;
import com.lanretro.platform.r3.util.RoutingPolicyEvaluator;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The AspectJ pattern keeps types directly in the partition package out of component scanning, so
 * the partition beans exist only as built by the bean methods below, with their init and destroy
 * methods.
 */
@SpringBootApplication()
@Configuration
@EnableScheduling
@ComponentScan(excludeFilters = {
        @ComponentScan.Filter(type = FilterType.ASPECTJ, pattern = "com.lanretro.platform.r3.partition.*")})
public class R3 extends SpringBootServletInitializer  {

    private final static Logger logger = LoggerFactory.getLogger(R3.class);

    // Prefix handed to the StatsD reporter for the Dropwizard metrics in metricRegistry.
    private final static String R3_METRICS_PREFIX = "r3-epmp-i";
    private final AppProperties appProperties;
    private final MeterRegistry meterRegistry;

    public R3(final AppProperties appProperties,
              final MeterRegistry meterRegistry) {
        this.appProperties = appProperties;
        this.meterRegistry = meterRegistry;
    }
    
    public static void main(String[] args) {
        SpringApplication.run(R3.class, args);
    }
    
    @Override
    protected SpringApplicationBuilder configure(final SpringApplicationBuilder builder) {
        // Runs only when the app is deployed as a war into an external servlet container, since
        // main bypasses it; Spring Boot then registers no ErrorPageFilter there.
        setRegisterErrorPageFilter(false);
        builder.application().setBannerMode(Banner.Mode.OFF);
        return builder.sources(R3.class);
    }
    
    @EventListener
    public void onShutdown(ContextClosedEvent e) {
        logger.info("R3 application shutdown completed");
    }

    @Bean
    public TokenValidator tokenValidator() {
        return TokenValidatorImpl.getInstance();
    }
    
    @Bean
    public ServletRegistrationBean<HttpServlet> r3Servlet() {
        // The servlet gets its own empty web context; on init the DispatcherServlet makes the root
        // application context its parent and refreshes it, so MVC beans from the root context,
        // such as those WebConfiguration sets up, are visible to it.
        AnnotationConfigWebApplicationContext r3Context = new AnnotationConfigWebApplicationContext();

        DispatcherServlet dispatcherServlet = new DispatcherServlet(r3Context);
        // An unmatched path raises NoHandlerFoundException instead of the servlet sending a plain
        // 404, so exception handling can build the response.
        dispatcherServlet.setThrowExceptionIfNoHandlerFound(true);

        ServletRegistrationBean<HttpServlet> servlet = new ServletRegistrationBean<>(dispatcherServlet);
        servlet.setName("r3_epmp_i");
        // Mapped to every path, created when the container starts rather than on first request,
        // and allowed to serve asynchronous requests.
        servlet.addUrlMappings("/*");
        servlet.setLoadOnStartup(1);
        servlet.setAsyncSupported(true);
        servlet.setEnabled(true);
        servlet.setOrder(2);
        return servlet;
    }
    
    @Bean
    public ServletWebServerFactory servletContainer() {
        return new TomcatServletWebServerFactory();
    }
    
    @Bean
    public String responseQueueName() {
        // Example: a service identifier of node7 gives the queue name r3_epmp_i.response.node7.
        return "r3_epmp_i.response." + this.appProperties.getR3Properties().getServiceIdentifier();
    }
    
    @Bean
    HTTPInvoker httpInvoker() {
        // Both defaultRequestConfig calls return the same container singleton, so the async client
        // and the invoker share one RequestConfig.
        return new HTTPInvoker(genericAsyncHttpClient(defaultRequestConfig()), defaultRequestConfig(),
                this.appProperties.getR3Properties(), meterRegistry);
    }
    
    @Bean
    AMQPInvoker amqpInvoker() {
        return new AMQPInvoker(this.appProperties.getR3Properties(), meterRegistry);
    }
    
    @Bean
    R3RemoteServiceInvoker r3RemoteServiceInvoker() {
        return new R3RemoteServiceInvoker(httpInvoker(), amqpInvoker(), staticHttpRouteConfig(), meterRegistry);
    }
    
    @Bean
    RestRequestRouter requestRouter() throws Exception {
        // Exceptions from routingPolicyEvaluator propagate here and fail context startup; the
        // session id maximum length is passed as its own first argument beside the full R3
        // properties.
        return new RestRequestRouter(this.appProperties.getR3Properties().getDefaultSessionIdMaxlength(),
        		this.appProperties.getR3Properties(), partitionManager(), 
                routingPolicyEvaluator(), metrics(), meterRegistry, "request-payload-size", r3RemoteServiceInvoker());
    }

    @Bean
    public ServiceRequestHandler serviceRequestHandler() throws Exception {
        return new ServiceRequestHandler(this.appProperties.getR3Properties(), requestRouter(), meterRegistry);
    }
    
    @Bean(initMethod = "postConstruct", destroyMethod = "preDestroy")
    public TokenConnectionManager tokenConnectionManager() {
        // The provider is chosen exactly as in partitionManager, so both share the
        // GlobalCatalogPartitionConfigProvider when Global Catalog is enabled and the
        // properties-file provider otherwise; the lazy provider not chosen is not created by these
        // calls.
        return new TokenConnectionManager(this.appProperties.getRabbitProperties().getSslEnabled(),
                this.appProperties.getRabbitProperties().getUsername(),
                this.appProperties.getRabbitProperties().getPassword(),
                this.appProperties.getRabbitProperties().getVirtualHost(),
                this.appProperties.getRabbitProperties().getAddresses(),
                this.appProperties.getRabbitProperties().getSslContextalgorithm(),
                this.appProperties.getGlobalCatalogProperties().getEnabled() ? gcPartitionConfigProvider()
                        : propertiesFilePartitionConfigProvider());
    }
    
    // Lazy, so it is built and its postConstruct run only when first requested, which the bean
    // methods here do only with Global Catalog enabled.
    @Bean(initMethod = "postConstruct", destroyMethod = "preDestroy")
    @Lazy
    public GlobalCatalogPartitionConfigProvider gcPartitionConfigProvider() {
        return new GlobalCatalogPartitionConfigProvider(this.appProperties.getGlobalCatalogProperties(),
        		this.appProperties.getR3Properties().getSite());
    }
    
    @Bean
    @Lazy
    public PropertiesFilePartitionConfigProvider propertiesFilePartitionConfigProvider() {
        return new PropertiesFilePartitionConfigProvider("0",
        		this.appProperties.getRabbitProperties().getVirtualHost(),
        		this.appProperties.getRabbitProperties().getAddresses());
    }

    // Requested by partitionManager when Global Catalog is enabled and by routingPolicyEvaluator
    // when routing policy is enabled as well; both get the same instance.
    @Bean(initMethod = "postConstruct", destroyMethod = "preDestroy")
    @Lazy
    public CustomerRepository customerRepository() {
        return new CustomerRepository(this.appProperties.getGlobalCatalogProperties());
    }


    @Bean(initMethod = "postConstruct", destroyMethod = "preDestroy")
    public R3PartitionManager partitionManager() {
        // With Global Catalog off, the manager gets the properties-file provider and a null
        // customer repository.
        Boolean gcEnabled = this.appProperties.getGlobalCatalogProperties().getEnabled();
        return new R3PartitionManager(
        		gcEnabled,
        		gcEnabled ? gcPartitionConfigProvider() : propertiesFilePartitionConfigProvider(),
        		gcEnabled ? customerRepository() : null,
        		metrics(), meterRegistry);
    }

    @Bean
    public RoutingPolicyEvaluator routingPolicyEvaluator() throws Exception {
        // With routing policy or Global Catalog disabled the evaluator gets null, and
        // customerRepository is not created on its behalf.
        return new RoutingPolicyEvaluator(
        		this.appProperties.getR3Properties().isRoutingPolicyEnabled()
        		&& this.appProperties.getGlobalCatalogProperties().getEnabled() ? customerRepository() : null);
    }

    @Bean
    public AppInfo appInfo() {
        return new AppInfo(this.appProperties.getR3Properties().getServiceIdentifier(),
        		this.appProperties.getR3Properties().getSite());
    }


    // The RequestConfig parameter is injected by type from defaultRequestConfig; the pool caps
    // limit connections in total and per route.
    @Bean
    public CloseableHttpAsyncClient genericAsyncHttpClient(RequestConfig defaultRequestConfig) {
        CloseableHttpAsyncClient client = HttpAsyncClients.custom().setDefaultRequestConfig(defaultRequestConfig)
                .setMaxConnTotal(this.appProperties.getR3Properties().getHttpClientMaxConnTotal())
                .setMaxConnPerRoute(this.appProperties.getR3Properties().getHttpClientMaxConnPerRoute())
                .build();

        // start runs on a new thread named asyncHttpClient reactor, so the bean is returned
        // without waiting for it and may not be running yet when first handed out.
        new Thread(client::start, "asyncHttpClient reactor").start();

        return client;
    }
    
    @Bean
    public RequestConfig defaultRequestConfig() {
        // HttpClient reads these timeouts in milliseconds, and with redirects off a 3xx from an
        // invoked service comes back as the response instead of being followed.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(this.appProperties.getR3Properties().getHttpClientConnectionRequestTimeout())
                .setConnectTimeout(this.appProperties.getR3Properties().getHttpClientConnectTimeout())
                // invoked service reply timeout
                .setSocketTimeout(this.appProperties.getR3Properties().getReplyTimeout())
                .setRedirectsEnabled(false)
                .build();
    }
    
    @Bean
    public StaticHttpRouteConfig staticHttpRouteConfig() {
        // Exposes the static route settings nested in the R3 properties as their own bean for the
        // remote invoker.
        return this.appProperties.getR3Properties().getStaticHttpRouteConfig();
    }
    
    // Built on every start whatever the Global Catalog enabled flag says, from the scheme, host,
    // port, base path, basic credentials and status path in the Global Catalog properties.
    @Bean
    public HttpGlobalCatalogClient gcHttpClient() {
        // setup gc
        HttpGlobalCatalogClient httpGlobalCatalogClient = new HttpGlobalCatalogClient();

        httpGlobalCatalogClient.setScheme(this.appProperties.getGlobalCatalogProperties().getScheme());
        httpGlobalCatalogClient.setHost(this.appProperties.getGlobalCatalogProperties().getHost());
        httpGlobalCatalogClient.setPort(this.appProperties.getGlobalCatalogProperties().getPort());
        httpGlobalCatalogClient.setBasePath(this.appProperties.getGlobalCatalogProperties().getPath());

        httpGlobalCatalogClient.setCredentials(new UsernamePasswordCredentials(
        		this.appProperties.getGlobalCatalogProperties().getUsername(),
                this.appProperties.getGlobalCatalogProperties().getPassword()));

        httpGlobalCatalogClient.setStatusPath(this.appProperties.getGlobalCatalogProperties().getStatusPath());

        return httpGlobalCatalogClient;
    }
    
    @Bean
    public DefaultHealthStatus healthStatus(CloseableHttpAsyncClient httpAsyncClient) {
        
        // LinkedHashMap keeps the checks in the order put: RabbitMQ partition connections, the
        // async HTTP client, then heap usage.
        Map<String, HealthCheck> healthChecks = new LinkedHashMap<>();
        healthChecks.put("r3-epmp-i.rabbitmq.partition.healthcheck", new R3AMQPConnectionHealthCheck(partitionManager()));
        healthChecks.put("r3-epmp-i.asynchttpclient.healthcheck", new AsyncHttpClientHealthCheck(httpAsyncClient));
        healthChecks.put("r3-epmp-i.heapUsage", new ProcessHeapHealthCheck(appProperties));
        DefaultHealthStatus healthStatus = new DefaultHealthStatus(healthChecks);
        // The composite status is also published as the healthstatus gauge;
        // MetricRegistry.register rejects a name already in use, so this relies on the bean method
        // running once.
        metricRegistry().register("healthstatus", new HealthStatusGauge(healthStatus));
        return healthStatus;
    }

    @Bean
    public MetricRegistry metricRegistry() {
        return new MetricRegistry();
    }

    @Bean
    public StatsdMetricsReporter metricsReporter() {
        // The configured report interval is read as seconds.
        return new StatsdMetricsReporter(R3_METRICS_PREFIX,
        		this.appProperties.getMetricsProperties().getStatsdHostname(),
        		this.appProperties.getMetricsProperties().getStatsdPort(),
        		this.appProperties.getMetricsProperties().getReportInterval(),
        		TimeUnit.SECONDS, metricRegistry());
    }
    
    @Bean
    public SpringMetrics metrics() {
        // SpringMetrics starts with an empty ordered metric map and the enable-report flag, and
        // gets the StatsD reporter after construction.
        Map<String, Metric> metrics = new LinkedHashMap<>();
        SpringMetrics springMetrics = new SpringMetrics(metricRegistry(), metrics,  
        		this.appProperties.getMetricsProperties().getEnableReport());
        springMetrics.setReporter(metricsReporter());
        return springMetrics;
    }
    
    @Bean
    public AccessLoggingInterceptor accessLoggingInterceptor() {
        // Built from the access-log logger name, enabled flag and shared SpringMetrics, then given
        // the extra PII entries, the maximum parameter value size and the parameter names exempt
        // from that maximum.
        AccessLoggingInterceptor loggingInterceptor = new AccessLoggingInterceptor(
        		this.appProperties.getAccessLogProperties().getLoggerName(),
        		this.appProperties.getAccessLogProperties().getEnabled(),
        		metrics());
        loggingInterceptor.setAdditionalPiiEntries(
        		this.appProperties.getAccessLogProperties().getPiiAdditionalEntries());
        loggingInterceptor.setParameterNamesExcludedFromValueMaxSize(
        		this.appProperties.getAccessLogProperties().getExcludeParameternameFromValueMaxLength());
        loggingInterceptor.setParameterValueMaxSize(
        		this.appProperties.getAccessLogProperties().getParameterValueMaxLength());
        return loggingInterceptor;
    }
    
    @Bean
    public DurationMeasurementAspect durationMeasurementAspect() {
        // Durations are recorded through the shared SpringMetrics singleton.
        return new DurationMeasurementAspect(metrics());
    }
}
