/*
 * Spring component that creates an Invoker for a service name. The constructor builds one pooled
 * HttpClient, which every HTTPInvoker it later makes shares. makeInvoker reads the service
 * configuration on each call, picks AMQP or HTTP from the configured type, and builds a new
 * invoker with that service's settings. shutdown releases the pool and the client when the Spring
 * context is destroyed.
 */
package com.lanretro.platform.invoke;

import com.lanretro.platform.invoke.config.RemoteServiceConfig;
import com.lanretro.platform.invoke.config.RemoteServicesConfigs;
import com.lanretro.platform.invoke.config.ServiceProperties;
import com.lanretro.platform.servicelib.rabbitmq.RabbitMQ;

import java.io.IOException;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The factory for AMQP and HTTP Invoker Implementation.
 */
@Component
public class InvokerFactoryImpl implements InvokerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(InvokerFactoryImpl.class);

    private final RabbitMQ rabbit;
    private final ServiceProperties serviceProperties;
    private PoolingHttpClientConnectionManager httpClientConnectionManager;
    /**
     * Created once in init and passed to every HTTPInvoker, so the pool limits apply across all
     * HTTP services together.
     */
    private CloseableHttpClient httpClient;

    public InvokerFactoryImpl(final RabbitMQ rabbit, final ServiceProperties properties) {
        this.rabbit = rabbit;
        this.serviceProperties = properties;
        init();
    }

    @Override
    public Invoker makeInvoker(final String serviceName) throws InvokeException {
        Invoker invoker;
        RemoteServicesConfigs serviceProps = serviceProperties.getDefaultRemoteServices();
        // When remote service configs are set, they are applied to the default configs through
        // updateServiceConfig before the lookup; an IOException from it becomes InvokeException.
        if(serviceProperties.getRemoteServiceConfigs()!=null) {
            try {
                serviceProps.updateServiceConfig( serviceProperties.getRemoteServiceConfigs());
            } catch (IOException e) {
                throw new InvokeException("IOException:", e);
            }
        }
        // An unknown service name yields null and is reported as an InvokeException.
        RemoteServiceConfig remoteServiceProperties = serviceProps.getServiceConfig().get(serviceName);
        if (remoteServiceProperties == null) {
            throw new InvokeException("Unknown service name: " + serviceName);
        }
        // valueOf is case-sensitive and throws IllegalArgumentException for a type string that
        // names no constant, such as "http" where HTTP is meant.
        RemoteServiceConfig.InvokerType invokerType = RemoteServiceConfig.InvokerType.valueOf(remoteServiceProperties.getType());
        switch (invokerType) {
            case AMQP:
                invoker = new AMQPInvoker(rabbit, remoteServiceProperties.getAmqpProps());
                break;
            case HTTP:
                String prefix = remoteServiceProperties.getHttpProps().getPrefix();
                // Connect and socket timeouts come from the service's HTTP settings, while the
                // pool-wait timeout comes from the global request timeout.
                RequestConfig defaultRequestConfig = RequestConfig.custom()
                        .setConnectTimeout(remoteServiceProperties.getHttpProps().getConnectTimeout())
                        .setSocketTimeout(remoteServiceProperties.getHttpProps().getSocketTimeout())
                        .setConnectionRequestTimeout(serviceProperties.getRequestTimeOut())
                        .build();
                 Map<String,String> headers = remoteServiceProperties.getHttpProps().getAddHeaders();
                 // A new invoker is built on every call; only the HttpClient is shared.
                 invoker= new HTTPInvoker(this.httpClient, prefix, defaultRequestConfig,headers);
                 break;		
            default:
                throw new InvokeException("Invalid Invoke type request");
        }
        return invoker;
    }	
    private void init() {

        // init is called only from the constructor, so the pool is built exactly once per factory.
        if (httpClientConnectionManager == null) {
            LOGGER.info("Initializing the HttpClientConnectionManager");
            httpClientConnectionManager = new PoolingHttpClientConnectionManager();
            // Max total bounds connections across all routes; max per route bounds connections to
            // each host.
            httpClientConnectionManager.setMaxTotal(serviceProperties.getMaxPoolSize());
            httpClientConnectionManager.setDefaultMaxPerRoute(serviceProperties.getMaxPerRoute());
            this.httpClient = HttpClients.custom()
                    .setConnectionManager(httpClientConnectionManager)
                    .build();
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Properties getMaxPoolSize:" + serviceProperties.getMaxPoolSize());
            LOGGER.info("Properties getMaxPerRoute:" + serviceProperties.getMaxPerRoute());
            LOGGER.info("Properties getRequestTimeOut:" + serviceProperties.getRequestTimeOut());
            LOGGER.info("Properties getConnectionTimeOut:"	+ serviceProperties.getConnectionTimeOut());
            LOGGER.info("Properties getSocketTimeOut:" + serviceProperties.getSocketTimeOut());
            LOGGER.info("Initialized the HttpClientConnectionManager ");
        }
    }

    /**
     * Shuts down the pool before closing the client; each step is skipped when its field is null.
     */
    @PreDestroy
    public void shutdown() throws IOException {
        if (httpClientConnectionManager != null) {
            httpClientConnectionManager.shutdown();
        }
        if (this.httpClient != null) {
            this.httpClient.close();
        }
    }


}
