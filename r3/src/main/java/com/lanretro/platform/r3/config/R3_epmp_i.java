/*
 * Binds the properties under the r3-epmp-i prefix into one bean of service tuning values; for
 * example, r3-epmp-i.reply-timeout reaches replyTimeout through Spring Boot relaxed binding. The
 * values cover listener concurrency and prefetch, channel cache and heartbeat, exchange map
 * timing, HTTP client pool and timeouts, request and response buffer limits, response streaming
 * and static HTTP routes. They come from the Spring environment plus two optional override files,
 * and the working-directory copy wins over the classpath copy for a shared key. Every field has an
 * initializer, so an absent property leaves that default in place, and the setters here only
 * assign. The one field that does work on binding is staticHttpRouteConfig, whose setRoutes parses
 * a JSON string.
 */
package com.lanretro.platform.r3.config;

import java.util.UUID;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

/**
 * R3 configurations. Will be loaded from the application properties.
 */
@Component
@PropertySources({
        @PropertySource(value = "classpath:r3_epmp_i/application-override.properties",ignoreResourceNotFound = true),
        @PropertySource(value = "file:./r3_epmp_i/application-override.properties",ignoreResourceNotFound = true)
})
@ConfigurationProperties("r3-epmp-i")
public class R3_epmp_i {
    // Has a getter but no setter, so property binding leaves it untouched and
    // getRedirectBasePrefix always returns this value. The value is the same text as the
    // override-file directory name.
    private String redirectBasePrefix = "r3_epmp_i";

    private int replyTimeout = 60000;
    private String userdefinedheaderprefix = "x-epmp-";

    /**
     * Listener settings for requests.
     */
    private int requestConcurrency =  16;
    // The request-side maximum of 32 is twice the base of 16. Nothing here keeps the maximum at or
    // above the base, so overriding one of the pair may need the other changed too.
    private int requestMaxConcurrency =  32;
    private int requestPrefetchSize =  16;

    /**
     * Listener settings for responses.
     */
    private int responseConcurrency = 16;
    // Responses allow up to 64 over a base of 16, four times the base, and prefetch 4 against the
    // request side's 16.
    private int responseMaxConcurrency = 64;
    private int responsePrefetchSize =   4;

    /**
     * Rabbitmq channels cache size
     */
    private int channelcachesize = 64;
    private int requestedHeartbeat = 10;
    private int exchangemapScanInterval = 30000;  // 30 * 1000 = 30 secs
    // With both defaults, the timeout spans 32 scan intervals (960000 / 30000).
    private int exchangemapTimeoutInterval = 960000; // 16* 60 * 1000 = 16 min

    /**
     * Service identifier for this R3 instance.
     */
    private String serviceIdentifier = UUID.randomUUID().toString();

    /**
     * Controls whether stacktraces are included in error responses.
     */
    private Boolean stacktraceEnabled = false;

    // One comma-separated string holding the IPv4 loopback and the IPv6 loopback in both short and
    // fully written form. The space after each comma is part of the raw value, and this class does
    // no splitting.
    private String routesAllowedIp = "127.0.0.1, ::1, 0:0:0:0:0:0:0:1";

    // Case-insensitive through (?i). Matched as a whole string, both "SP01" and "sp01" fit and
    // group 1 captures "01", while "XSP01" does not because the pattern must start at SP.
    private String systemPartitionRegex = "(?i)SP(.*)";
    // Boxed Integer defaulting to 40. Unlike the int fields, it lets setDefaultSessionIdMaxlength
    // accept null, and getDefaultSessionIdMaxlength then returns null.
    private Integer defaultSessionIdMaxlength = 40;
    private String site = "";

    private int heapUsageThreshold = 95;
    private boolean gzipEnabled = true;
    private boolean blockExternalSystemTokens = false;

    private boolean interSiteRoutingEnabled = true;

    // Starts as an empty instance rather than null, so getRoute and getR3RouteByRoutePath on it
    // return null until routes are bound. A routes property given as a JSON string reaches
    // StaticHttpRouteConfig.setRoutes, which parses it and builds the route-path lookup. Malformed
    // JSON makes that setter throw an IOException.
    private StaticHttpRouteConfig staticHttpRouteConfig = new StaticHttpRouteConfig();
    private int httpClientConnectTimeout = 1000;
    private int httpClientConnectionRequestTimeout = 5000;
    private int httpClientMaxConnTotal = 1000;
    private int httpClientMaxConnPerRoute = 1000;
    private int serviceListenerInitializationDelayMillis = 2000;

    private boolean httpResponseStreamingEnabled = false;
    // Default of 8 * 1024, that is 8192.
    private int httpResponseStreamingMinimalPayloadSize = 8 * 1024;

    /**
     * Maximum buffer size of an HTTP request body (default 100MB)
     */
    private int requestBufferLimitBytes = 100 * 1024 * 1024;

    /**
     * Maximum buffer size of an HTTP response body (default 100MB)
     */
    private int responseBufferLimitBytes = 100 * 1024 * 1024;
    private int sloRoutingLatencyMillis = 100;
    private boolean routingPolicyEnabled = true;
    /**
     * trusted number of hops from the client
     */
    private int xForwardedForTrustedNumberOfHops = 1;

    public boolean isRoutingPolicyEnabled() {
        return routingPolicyEnabled;
    }

    public void setRoutingPolicyEnabled(boolean routingPolicyEnabled) {
        this.routingPolicyEnabled = routingPolicyEnabled;
    }

    public int getExchangemapTimeoutInterval() {
        return exchangemapTimeoutInterval;
    }

    public void setExchangemapTimeoutInterval(int exchangemapTimeoutInterval) {
        this.exchangemapTimeoutInterval = exchangemapTimeoutInterval;
    }

    public int getExchangemapScanInterval() {
        return exchangemapScanInterval;
    }

    public void setExchangemapScanInterval(final int exchangemapScanInterval) {
        this.exchangemapScanInterval = exchangemapScanInterval;
    }

    public String getRedirectBasePrefix() {
        return redirectBasePrefix;
    }

    public int getReplyTimeout() {
        return replyTimeout;
    }

    public void setReplyTimeout(final int replyTimeout) {
        this.replyTimeout = replyTimeout;
    }

    public String getUserdefinedheaderprefix() {
        return userdefinedheaderprefix;
    }

    public void setUserdefinedheaderprefix(final String userdefinedheaderprefix) {
        this.userdefinedheaderprefix = userdefinedheaderprefix;
    }

    public int getRequestConcurrency() {
        return requestConcurrency;
    }

    public void setRequestConcurrency(int requestConcurrency) {
        this.requestConcurrency = requestConcurrency;
    }

    public int getRequestMaxConcurrency() {
        return requestMaxConcurrency;
    }

    public void setRequestMaxConcurrency(int requestMaxConcurrency) {
        this.requestMaxConcurrency = requestMaxConcurrency;
    }

    public int getRequestPrefetchSize() {
        return requestPrefetchSize;
    }

    public void setRequestPrefetchSize(int requestPrefetchSize) {
        this.requestPrefetchSize = requestPrefetchSize;
    }

    public int getResponseConcurrency() {
        return responseConcurrency;
    }

    public void setResponseConcurrency(final int responseConcurrency) {
        this.responseConcurrency = responseConcurrency;
    }

    public int getResponseMaxConcurrency() {
        return responseMaxConcurrency;
    }

    public void setResponseMaxConcurrency(int responseMaxConcurrency) {
        this.responseMaxConcurrency = responseMaxConcurrency;
    }

    public int getResponsePrefetchSize() {
        return responsePrefetchSize;
    }

    public void setResponsePrefetchSize(final int responsePrefetchSize) {
        this.responsePrefetchSize = responsePrefetchSize;
    }

    public int getChannelcachesize() {
        return channelcachesize;
    }

    public void setChannelcachesize(final int channelcachesize) {
        this.channelcachesize = channelcachesize;
    }

    public int getRequestedHeartbeat() {
        return requestedHeartbeat;
    }

    public void setRequestedHeartbeat(final int requestedHeartbeat) {
        this.requestedHeartbeat = requestedHeartbeat;
    }

    // Unless the property is set, returns the random UUID string generated when this bean was
    // constructed. The value stays fixed for the life of the bean but differs on each start.
    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    // Setting the property replaces the random default, so the identifier stays the same across
    // restarts.
    public void setServiceIdentifier(final String serviceIdentifier) {
        this.serviceIdentifier = serviceIdentifier;
    }

    public Boolean getStacktraceEnabled() {
        return stacktraceEnabled;
    }

    public void setStacktraceEnabled(final Boolean stacktraceEnabled) {
        this.stacktraceEnabled = stacktraceEnabled;
    }

    public String getRoutesAllowedIp() {
        return routesAllowedIp;
    }

    public void setRoutesAllowedIp(final String routesAllowedIp) {
        this.routesAllowedIp = routesAllowedIp;
    }

    public String getSystemPartitionRegex() {
        return systemPartitionRegex;
    }

    public void setSystemPartitionRegex(final String systemPartitionRegex) {
        this.systemPartitionRegex = systemPartitionRegex;
    }

    public Integer getDefaultSessionIdMaxlength() {
        return defaultSessionIdMaxlength;
    }

    public void setDefaultSessionIdMaxlength(final Integer defaultSessionIdMaxlength) {
        this.defaultSessionIdMaxlength = defaultSessionIdMaxlength;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public boolean isGzipEnabled() { return gzipEnabled; }

    public void setGzipEnabled(boolean gzipEnabled) {this.gzipEnabled = gzipEnabled;}

    public int getHeapUsageThreshold() {
        return heapUsageThreshold;
    }

    public void setHeapUsageThreshold(int heapUsageThreshold) {
        this.heapUsageThreshold = heapUsageThreshold;
    }

    public boolean isBlockExternalSystemTokens() {
        return blockExternalSystemTokens;
    }

    public void setBlockExternalSystemTokens(boolean blockExternalSystemTokens) {
        this.blockExternalSystemTokens = blockExternalSystemTokens;
    }

    public boolean isInterSiteRoutingEnabled() {
        return interSiteRoutingEnabled;
    }

    public void setInterSiteRoutingEnabled(boolean interSiteRoutingEnabled) {
        this.interSiteRoutingEnabled = interSiteRoutingEnabled;
    }

    public StaticHttpRouteConfig getStaticHttpRouteConfig() {
        return staticHttpRouteConfig;
    }

    public void setStaticHttpRouteConfig(StaticHttpRouteConfig staticHttpRouteConfig) {
        this.staticHttpRouteConfig = staticHttpRouteConfig;
    }

    public int getHttpClientConnectTimeout() {
        return httpClientConnectTimeout;
    }

    public void setHttpClientConnectTimeout(int httpClientConnectTimeout) {
        this.httpClientConnectTimeout = httpClientConnectTimeout;
    }

    public int getHttpClientConnectionRequestTimeout() {
        return httpClientConnectionRequestTimeout;
    }

    public void setHttpClientConnectionRequestTimeout(int httpClientConnectionRequestTimeout) {
        this.httpClientConnectionRequestTimeout = httpClientConnectionRequestTimeout;
    }

    public int getHttpClientMaxConnTotal() {
        return httpClientMaxConnTotal;
    }

    public void setHttpClientMaxConnTotal(int httpClientMaxConnTotal) {
        this.httpClientMaxConnTotal = httpClientMaxConnTotal;
    }

    public int getHttpClientMaxConnPerRoute() {
        return httpClientMaxConnPerRoute;
    }

    public void setHttpClientMaxConnPerRoute(int httpClientMaxConnPerRoute) {
        this.httpClientMaxConnPerRoute = httpClientMaxConnPerRoute;
    }

    public int getServiceListenerInitializationDelayMillis()
    {
        return serviceListenerInitializationDelayMillis;
    }

    public void setServiceListenerInitializationDelayMillis(int serviceListenerInitializationDelayMillis)
    {
        this.serviceListenerInitializationDelayMillis = serviceListenerInitializationDelayMillis;
    }

    public boolean isHttpResponseStreamingEnabled() {
        return httpResponseStreamingEnabled;
    }

    public void setHttpResponseStreamingEnabled(boolean httpResponseStreamingEnabled) {
        this.httpResponseStreamingEnabled = httpResponseStreamingEnabled;
    }

    public int getHttpResponseStreamingMinimalPayloadSize() {
        return httpResponseStreamingMinimalPayloadSize;
    }

    public void setHttpResponseStreamingMinimalPayloadSize(int httpResponseStreamingMinimalPayloadSize) {
        this.httpResponseStreamingMinimalPayloadSize = httpResponseStreamingMinimalPayloadSize;
    }

    public int getResponseBufferLimitBytes() {
        return responseBufferLimitBytes;
    }

    public void setResponseBufferLimitBytes(int responseBufferLimitBytes) {
        this.responseBufferLimitBytes = responseBufferLimitBytes;
    }

    public int getRequestBufferLimitBytes() {
        return requestBufferLimitBytes;
    }

    // Both buffer limits default to 100 * 1024 * 1024 = 104857600 bytes. As int fields, neither
    // can hold more than 2147483647, so a limit of about 2 GiB or above cannot be bound from
    // properties.
    public void setRequestBufferLimitBytes(int requestBufferLimitBytes) {
        this.requestBufferLimitBytes = requestBufferLimitBytes;
    }

    public int getSloRoutingLatencyMillis() {
        return sloRoutingLatencyMillis;
    }

    public void setSloRoutingLatencyMillis(int sloRoutingLatencyMillis) {
        this.sloRoutingLatencyMillis = sloRoutingLatencyMillis;
    }

    public int getxForwardedForTrustedNumberOfHops() {
        return xForwardedForTrustedNumberOfHops;
    }

    public void setxForwardedForTrustedNumberOfHops(int xForwardedForTrustedNumberOfHops) {
        this.xForwardedForTrustedNumberOfHops = xForwardedForTrustedNumberOfHops;
    }
}
