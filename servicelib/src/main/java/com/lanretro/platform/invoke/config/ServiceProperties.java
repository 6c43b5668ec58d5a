/*
 * Spring bean exposing HTTP pool and timeout settings from service.properties, each falling back
 * to a literal default, plus two remote-service maps built from JSON property strings. The SpEL
 * expressions hand the raw property text to the PropertyMapper bean, which returns null for blank
 * input and a parsed RemoteServicesConfigs otherwise.
 */
package com.lanretro.platform.invoke.config;

import com.lanretro.platform.r3.commons.core.utils.Strings;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:service.properties")
public class ServiceProperties {
    
    /**
     * The value after the colon applies when the key is absent; the field initializer repeats it
     * for instances created with new rather than by Spring.
     */
    @Value("${servicelib.http.maxpoolsize:1000}")
    private int maxPoolSize = 1000;
    
    @Value("${servicelib.http.maxperroute:100}")
    private int maxPerRoute = 100;
    
    @Value("${servicelib.http.requesttimeout:5000}")
    private int requestTimeOut = 5000;
    
    @Value("${servicelib.http.connectiontimeout:1000}")
    private int connectionTimeOut = 1000;

    /**
     * Unlike servicelib.remote-services below, this placeholder has no empty default after the
     * colon; that one resolves to blank text when unset, so its field becomes null.
     */
    @Value("#{PropertyMapper.loadServiceConfig('${servicelib.default-remote-services}')}")
    private RemoteServicesConfigs defaultRemoteServices;

    
    @Value("${servicelib.http.sockettimeout:60000}")
    private int socketTimeOut = 60000;
    
    @Value("#{PropertyMapper.loadServiceConfig('${servicelib.remote-services:}')}")
    private RemoteServicesConfigs remoteServiceConfigs;

    public RemoteServicesConfigs getRemoteServiceConfigs() {
        return remoteServiceConfigs;
    }
    
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getMaxPerRoute() {
        return maxPerRoute;
    }

    public int getRequestTimeOut() {
        return requestTimeOut;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public int getSocketTimeOut() {
        return socketTimeOut;
    }
    
    public RemoteServicesConfigs getDefaultRemoteServices() {
        return this.defaultRemoteServices;
    }

    /**
     * Same steps as PropertyMapper.loadServiceConfig: blank text gives null, otherwise a freshly
     * parsed instance.
     */
    public RemoteServicesConfigs loadServiceConfig(String jsonString) throws IOException {
        if (Strings.isBlank(jsonString)) {
            return null;
        }
        RemoteServicesConfigs remoteServicesConfigs = new RemoteServicesConfigs();
        remoteServicesConfigs.loadDefaultServiceConfig(jsonString);
        return remoteServicesConfigs;
    }

}
