/*
 * Holds the Global Catalog connection and cache settings that Spring Boot binds from
 * globalcatalog.* properties; each field's initializer is the value kept when no property sets it.
 * Binding goes through the setters, and relaxed names apply, so globalcatalog.cache-max-size=500
 * lands in cacheMaxSize.
 */
package com.lanretro.platform.r3.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

/**
 * Global Catalog configuration. Will be loaded from the application properties.
 */
@Component
@PropertySources({
        // Either override file may be absent. Where both set a key, the file-based one wins,
        // because it is declared after the classpath one.
        @PropertySource(value = "classpath:r3_epmp_i/application-override.properties",ignoreResourceNotFound = true),
        @PropertySource(value = "file:./r3_epmp_i/application-override.properties",ignoreResourceNotFound = true)
})
@ConfigurationProperties(prefix = "globalcatalog")
public class GlobalCatalog {
    // Unboxed by R3's bean methods, so it must never be null.
    private Boolean enabled = false;
    private String scheme = "http";
    private String host = "localhost";
    private int port = 8080;
    private String path = "/gc_epmp_i/v1";
    private String statusPath = "/gc_epmp_i/status";
    private String username = "admin";
    private String password = "admin";
    private int cacheMaxSize = 10000;
    // Minutes after write.
    private int cacheExpireAfter = 5;
    // Bound from globalcatalog.distributed-cache-ttl or its camel-case form; 300 stays when
    // neither is set.
    private int distributedCacheTTL = 300;

    public Boolean getEnabled() {
        return enabled;
    }

    // Binding replaces the false default only when a globalcatalog.enabled property is present.
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStatusPath() {
        return statusPath;
    }

    public void setStatusPath(String statusPath) {
        this.statusPath = statusPath;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getCacheMaxSize() {
        return cacheMaxSize;
    }

    public void setCacheMaxSize(int cacheMaxSize) {
        this.cacheMaxSize = cacheMaxSize;
    }

    public int getCacheExpireAfter() {
        return cacheExpireAfter;
    }

    public void setCacheExpireAfter(int cacheExpireAfter) {
        this.cacheExpireAfter = cacheExpireAfter;
    }

    public int getDistributedCacheTTL() {
        return distributedCacheTTL;
    }

    public void setDistributedCacheTTL(int distributedCacheTTL) {
        this.distributedCacheTTL = distributedCacheTTL;
    }
}
