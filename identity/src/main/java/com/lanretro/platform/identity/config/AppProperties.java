/*
 * Holds the service's runtime settings as one shared Spring bean, with service.properties on the
 * classpath added as a property source. Each field is filled from its property key, or from the
 * default written after the first colon of its placeholder. Other beans read the settings through
 * the getters. Most getters log the value at trace level and most setters log the new value at
 * debug level, while the password accessors log only a fixed marker. The class neither validates
 * nor parses anything, so the map, address and cache strings reach callers as raw text.
 */
package com.lanretro.platform.identity.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties
@PropertySource("classpath:/service.properties")
public class AppProperties {

	/**
	 * Being static, this one logger, named after this class, serves every instance; being
	 * protected, subclasses can use it too.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(AppProperties.class);

	/**
	 * The text after the first colon in each placeholder is the default used when the key is
	 * absent; for example, rabbit.enabled falls back to true.
	 */
	@Value("${rabbit.enabled:true}")
	private boolean rabbitEnabled;

	@Value("${rabbit.ssl.enabled:true}")
	private boolean rabbitSslEnabled;

	/**
	 * The default TLSv1.2 is held as a plain string and handed to callers exactly as written.
	 */
	@Value("${rabbit.ssl.contextAlgorithm:TLSv1.2}")
	private String rabbitSslContextAlgorithm;

	@Value("${rabbit.requestedHeartbeat:40}")
	private int rabbitRequestedHeartbeat;

	/**
	 * Only the first colon splits key from default, so this resolves key rabbit.addresses with
	 * default localhost:5671. The value stays one string, and any splitting into several addresses
	 * is left to the caller.
	 */
	@Value("${rabbit.addresses:localhost:5671}")
	private String rabbitAddresses;

	@Value("${rabbit.virtual-host:/}")
	private String rabbitVirtualHost;

	@Value("${rabbit.username:epmp}")
	private String rabbitUsername;

	/**
	 * Both credential fields fall back to built-in defaults when their keys are unset, so a
	 * missing key never stops this bean from being created.
	 */
	@Value("${rabbit.password:epmp}")
	private String rabbitPassword;

	@Value("${rabbit.channelCacheSize:32}")
	private int rabbitChannelCacheSize;

	/**
	 * request-threads and max-request-threads are separate keys with defaults 8 and 20; this class
	 * does not compare them, so keeping the first at or below the second is up to whoever sets
	 * them.
	 */
	@Value("${rabbit.request-threads:8}")
	private int rabbitRequestThreads;

	@Value("${rabbit.max-request-threads:20}")
	private int rabbitMaxRequestThreads;

	@Value("${rabbit.prefetch-count:1}")
	private int rabbitPrefetchCount;

	@Value("${rabbit.replyTimeout:59000}")
	private int rabbitReplyTimeout;

	@Value("${accesslog.enabled:true}")
	private boolean accesslogEnabled;

	/**
	 * An empty default after the colon yields an empty string rather than null when the key is
	 * missing, so callers testing for an unset value must check for empty.
	 */
	@Value("${accesslog.logger.name:}")
	private String accesslogLoggerName;

	/**
	 * Kept as one raw string with an empty default; how entries inside it are separated is decided
	 * by the code that reads it.
	 */
	@Value("${accesslog.pii.additional.entries:}")
	private String accesslogPiiAdditionalEntries;

	/**
	 * Although the name ends in MaxLength, this value is a String, not a number; its format is set
	 * by whichever code consumes it.
	 */
	@Value("${accesslog.exclude.parametername.from.value.max.length:}")
	private String accesslogExcludeParameternameFromValueMaxLength;

	/**
	 * Falls back to 0 when unset; what 0 means is decided by the reader of this value, not here.
	 */
	@Value("${accesslog.parameter.value.max.length:0}")
	private int accesslogParameterValueMaxLength;

	/**
	 * The whole default, commas and equals signs included, is a single string:
	 * maximumSize=1000000, expireAfterWrite=120m and recordStats. getBlacklistCacheConfig returns
	 * it unparsed.
	 */
	@Value("${asset.blacklist.cache.config:maximumSize=1000000,expireAfterWrite=120m,recordStats}")
	private String blacklistCacheConfig;

	@Value("${asset.blacklist.cache.enabled:true}")
	private boolean blacklistEnabled;


	/**
	 * The field name and its key differ: this flag reads metrics.health.report.enable, so search
	 * by key when tracing which setting turns it on.
	 */
	@Value("${metrics.health.report.enable:false}")
	private boolean metricsHealthNagiosEnable;

	@Value("${metrics.health.nagios.hostname:localhost}")
	private String metricsHealthNagiosHostname;

	@Value("${metrics.health.nagios.port:5667}")
	private int metricsHealthNagiosPort;

	@Value("${metrics.health.nagios.password:}")
	private String metricsHealthNagiosPassword;

	/**
	 * This interval defaults to 30000 while metrics.report.interval defaults to 5. The class
	 * attaches no unit to either, so each consumer decides how to read its number.
	 */
	@Value("${metrics.health.report.interval:30000}")
	private int metricsHealthReportInterval;

	@Value("${metrics.report.enable:false}")
	private boolean metricsReportEnable;

	@Value("${metrics.statsd.hostname:localhost}")
	private String metricsStatsdHostname;

	@Value("${metrics.statsd.port:8125}")
	private int metricsStatsdPort;

	@Value("${metrics.report.interval:5}")
	private int metricsReportInterval;

	@Value("${stacktrace.enabled:false}")
	private boolean stacktraceEnabled;

	@Value("${r3.httpRoutable:true}")
	private boolean r3HttpRoutable;

	@Value("${r3.tokenRequired:false}")
	private boolean r3TokenRequired;

	/**
	 * The default is one comma-separated string of path:flag pairs, eight entries all set to true,
	 * such as v1/tokens:true. Because the placeholder splits only at its first colon, the colons
	 * inside the pairs stay part of the value.
	 */
	@Value("${r3.httpRoutableMap:v1/authentication:true,v1/tokens:true,oauth2/authorizations:true,oauth2/authorize:true,oauth2/clients:true,oauth2/keys:true,oauth2/tokens:true,oauth2/userinfo:true}")
	private String r3HttpRoutableMap;
	
	/**
	 * The default is the four-letter text "null", not a Java null, so a caller checking
	 * getR3TokenRequiredMap() == null will not detect an unset key that way.
	 */
	@Value("${r3.tokenRequiredMap:null}")
	private String r3TokenRequiredMap;

	/**
	 * The boxed Integer with an empty default can end up holding null when the key is unset,
	 * unlike the int fields, which always carry a number.
	 */
	@Value("${r3.priority:}")
	private Integer r3Priority;

	@Value("${r3.policies:}")
	private String r3Policies;

	@Value("${http2.port:8080}")
	private Integer http2Port;

	/**
	 * Only a getter exists for this value, so after injection it can be changed only by writing
	 * the field directly, not through a setter call.
	 */
	@Value("${server.max-http-header-size:16384}")
	private Integer maxHttpHeaderSize;

	/**
	 * A few accessors skip logging: this pair, the blacklist pair, the http2Port pair and
	 * getMaxHttpHeaderSize. The rest log reads at trace and writes at debug.
	 */
	public boolean isRabbitEnabled() {
		return rabbitEnabled;
	}

	public void setRabbitEnabled(boolean rabbitEnabled) {
		this.rabbitEnabled = rabbitEnabled;
	}

	/**
	 * Getter logging is at trace level, so per-read output stays silent unless that level is
	 * enabled for this class. The {} placeholder defers formatting the value until the level is
	 * on.
	 */
	public boolean isRabbitSslEnabled() {
		LOGGER.trace("isRabbitSslEnabled: {}", rabbitSslEnabled);
		return rabbitSslEnabled;
	}

	public void setRabbitSslEnabled(boolean rabbitSslEnabled) {
		LOGGER.debug("setRabbitSslEnabled: {}", rabbitSslEnabled);
		this.rabbitSslEnabled = rabbitSslEnabled;
	}

	public String getRabbitSslContextAlgorithm() {
		LOGGER.trace("getRabbitSslContextAlgorithm: {}", rabbitSslContextAlgorithm);
		return rabbitSslContextAlgorithm;
	}

	public void setRabbitSslContextAlgorithm(String rabbitSslContextAlgorithm) {
		LOGGER.debug("setRabbitSslContextAlgorithm: {}", rabbitSslContextAlgorithm);
		this.rabbitSslContextAlgorithm = rabbitSslContextAlgorithm;
	}

	public int getRabbitRequestedHeartbeat() {
		LOGGER.trace("getRabbitRequestedHeartbeat: {}", rabbitRequestedHeartbeat);
		return rabbitRequestedHeartbeat;
	}

	public void setRabbitRequestedHeartbeat(int rabbitRequestedHeartbeat) {
		LOGGER.debug("setRabbitRequestedHeartbeat: {}", rabbitRequestedHeartbeat);
		this.rabbitRequestedHeartbeat = rabbitRequestedHeartbeat;
	}

	public String getRabbitAddresses() {
		LOGGER.trace("getRabbitAddresses: {}", rabbitAddresses);
		return rabbitAddresses;
	}

	public void setRabbitAddresses(String rabbitAddresses) {
		LOGGER.debug("setRabbitAddresses: {}", rabbitAddresses);
		this.rabbitAddresses = rabbitAddresses;
	}

	public String getRabbitVirtualHost() {
		LOGGER.trace("getRabbitVirtualHost: {}", rabbitVirtualHost);
		return rabbitVirtualHost;
	}

	public void setRabbitVirtualHost(String rabbitVirtualHost) {
		LOGGER.debug("setRabbitVirtualHost: {}", rabbitVirtualHost);
		this.rabbitVirtualHost = rabbitVirtualHost;
	}

	public String getRabbitUsername() {
		LOGGER.trace("getRabbitUsername: {}", rabbitUsername);
		return rabbitUsername;
	}

	public void setRabbitUsername(String rabbitUsername) {
		LOGGER.debug("setRabbitUsername: {}", rabbitUsername);
		this.rabbitUsername = rabbitUsername;
	}

	/**
	 * The log line prints a fixed marker instead of the value, so the password is not written to
	 * the log through this getter. Its setter and both metrics password accessors follow the same
	 * rule.
	 */
	public String getRabbitPassword() {
		LOGGER.trace("getRabbitPassword: [PROTECTED]");
		return rabbitPassword;
	}

	public void setRabbitPassword(String rabbitPassword) {
		LOGGER.debug("setRabbitPassword: [PROTECTED]");
		this.rabbitPassword = rabbitPassword;
	}

	public int getRabbitChannelCacheSize() {
		LOGGER.trace("getRabbitChannelCacheSize: {}", rabbitChannelCacheSize);
		return rabbitChannelCacheSize;
	}

	public void setRabbitChannelCacheSize(int rabbitChannelCacheSize) {
		LOGGER.debug("setRabbitChannelCacheSize: {}", rabbitChannelCacheSize);
		this.rabbitChannelCacheSize = rabbitChannelCacheSize;
	}

	public int getRabbitRequestThreads() {
		LOGGER.trace("getRabbitRequestThreads: {}", rabbitRequestThreads);
		return rabbitRequestThreads;
	}

	public void setRabbitRequestThreads(int rabbitRequestThreads) {
		LOGGER.debug("setRabbitRequestThreads: {}", rabbitRequestThreads);
		this.rabbitRequestThreads = rabbitRequestThreads;
	}

	public int getRabbitMaxRequestThreads() {
		LOGGER.trace("getRabbitMaxRequestThreads: {}", rabbitMaxRequestThreads);
		return rabbitMaxRequestThreads;
	}

	public void setRabbitMaxRequestThreads(int rabbitMaxRequestThreads) {
		LOGGER.debug("setRabbitMaxRequestThreads: {}", rabbitMaxRequestThreads);
		this.rabbitMaxRequestThreads = rabbitMaxRequestThreads;
	}

	public int getRabbitPrefetchCount() {
		LOGGER.trace("getRabbitPrefetchCount: {}", rabbitPrefetchCount);
		return rabbitPrefetchCount;
	}

	public void setRabbitPrefetchCount(int rabbitPrefetchCount) {
		LOGGER.debug("setRabbitPrefetchCount: {}", rabbitPrefetchCount);
		this.rabbitPrefetchCount = rabbitPrefetchCount;
	}

	public int getRabbitReplyTimeout() {
		LOGGER.trace("getRabbitReplyTimeout: {}", rabbitReplyTimeout);
		return rabbitReplyTimeout;
	}

	public void setRabbitReplyTimeout(int rabbitReplyTimeout) {
		LOGGER.debug("setRabbitReplyTimeout: {}", rabbitReplyTimeout);
		this.rabbitReplyTimeout = rabbitReplyTimeout;
	}

	public boolean isAccesslogEnabled() {
		LOGGER.trace("isAccesslogEnabled: {}", accesslogEnabled);
		return accesslogEnabled;
	}

	public void setAccesslogEnabled(boolean accesslogEnabled) {
		LOGGER.debug("setAccesslogEnabled: {}", accesslogEnabled);
		this.accesslogEnabled = accesslogEnabled;
	}

	public String getAccesslogLoggerName() {
		LOGGER.trace("getAccesslogLoggerName: {}", accesslogLoggerName);
		return accesslogLoggerName;
	}

	public void setAccesslogLoggerName(String accesslogLoggerName) {
		LOGGER.debug("setAccesslogLoggerName: {}", accesslogLoggerName);
		this.accesslogLoggerName = accesslogLoggerName;
	}

	public String getAccesslogPiiAdditionalEntries() {
		LOGGER.trace("getAccesslogPiiAdditionalEntries: {}", accesslogPiiAdditionalEntries);
		return accesslogPiiAdditionalEntries;
	}

	public void setAccesslogPiiAdditionalEntries(String accesslogPiiAdditionalEntries) {
		LOGGER.debug("setAccesslogPiiAdditionalEntries: {}", accesslogPiiAdditionalEntries);
		this.accesslogPiiAdditionalEntries = accesslogPiiAdditionalEntries;
	}

	public String getAccesslogExcludeParameternameFromValueMaxLength() {
		LOGGER.trace("getAccesslogExcludeParameternameFromValueMaxLength: {}",
				accesslogExcludeParameternameFromValueMaxLength);
		return accesslogExcludeParameternameFromValueMaxLength;
	}

	public void setAccesslogExcludeParameternameFromValueMaxLength(
			String accesslogExcludeParameternameFromValueMaxLength) {
		LOGGER.debug("setAccesslogExcludeParameternameFromValueMaxLength: {}",
				accesslogExcludeParameternameFromValueMaxLength);
		this.accesslogExcludeParameternameFromValueMaxLength = accesslogExcludeParameternameFromValueMaxLength;
	}

	public int getAccesslogParameterValueMaxLength() {
		LOGGER.trace("getAccesslogParameterValueMaxLength: {}", accesslogParameterValueMaxLength);
		return accesslogParameterValueMaxLength;
	}

	public void setAccesslogParameterValueMaxLength(int accesslogParameterValueMaxLength) {
		LOGGER.debug("setAccesslogParameterValueMaxLength: {}", accesslogParameterValueMaxLength);
		this.accesslogParameterValueMaxLength = accesslogParameterValueMaxLength;
	}

	/**
	 * Returns the cache spec string unparsed; its key=value syntax is interpreted by the caller.
	 */
	public String getBlacklistCacheConfig() {
		return blacklistCacheConfig;
	}

	public void setBlacklistCacheConfig(String blacklistCacheConfig) {
		this.blacklistCacheConfig = blacklistCacheConfig;
	}

	public boolean isBlacklistEnabled() {
		return blacklistEnabled;
	}

	public void setBlacklistEnabled(boolean blacklistEnabled) {
		this.blacklistEnabled = blacklistEnabled;
	}


	public boolean isMetricsHealthNagiosEnable() {
		LOGGER.trace("isMetricsHealthNagiosEnable: {}", metricsHealthNagiosEnable);
		return metricsHealthNagiosEnable;
	}

	public void setMetricsHealthNagiosEnable(boolean metricsHealthNagiosEnable) {
		LOGGER.debug("setMetricsHealthNagiosEnable: {}", metricsHealthNagiosEnable);
		this.metricsHealthNagiosEnable = metricsHealthNagiosEnable;
	}

	public String getMetricsHealthNagiosHostname() {
		LOGGER.trace("getMetricsHealthNagiosHostname: {}", metricsHealthNagiosHostname);
		return metricsHealthNagiosHostname;
	}

	public void setMetricsHealthNagiosHostname(String metricsHealthNagiosHostname) {
		LOGGER.debug("setMetricsHealthNagiosHostname: {}", metricsHealthNagiosHostname);
		this.metricsHealthNagiosHostname = metricsHealthNagiosHostname;
	}

	public int getMetricsHealthNagiosPort() {
		LOGGER.trace("getMetricsHealthNagiosPort: {}", metricsHealthNagiosPort);
		return metricsHealthNagiosPort;
	}

	public void setMetricsHealthNagiosPort(int metricsHealthNagiosPort) {
		LOGGER.debug("setMetricsHealthNagiosPort: {}", metricsHealthNagiosPort);
		this.metricsHealthNagiosPort = metricsHealthNagiosPort;
	}

	/**
	 * Masked like the rabbit password. The default is empty, so an unset key yields an empty
	 * string here.
	 */
	public String getMetricsHealthNagiosPassword() {
		LOGGER.trace("getMetricsHealthNagiosPassword: [PROTECTED]");
		return metricsHealthNagiosPassword;
	}

	public void setMetricsHealthNagiosPassword(String metricsHealthNagiosPassword) {
		LOGGER.debug("setMetricsHealthNagiosPassword: [PROTECTED]");
		this.metricsHealthNagiosPassword = metricsHealthNagiosPassword;
	}

	public int getMetricsHealthReportInterval() {
		LOGGER.trace("getMetricsHealthReportInterval: {}", metricsHealthReportInterval);
		return metricsHealthReportInterval;
	}

	public void setMetricsHealthReportInterval(int metricsHealthReportInterval) {
		LOGGER.debug("setMetricsHealthReportInterval: {}", metricsHealthReportInterval);
		this.metricsHealthReportInterval = metricsHealthReportInterval;
	}

	public boolean isMetricsReportEnable() {
		LOGGER.trace("isMetricsReportEnable: {}", metricsReportEnable);
		return metricsReportEnable;
	}

	public void setMetricsReportEnable(boolean metricsReportEnable) {
		LOGGER.debug("setMetricsReportEnable: {}", metricsReportEnable);
		this.metricsReportEnable = metricsReportEnable;
	}

	public String getMetricsStatsdHostname() {
		LOGGER.trace("getMetricsStatsdHostname: {}", metricsStatsdHostname);
		return metricsStatsdHostname;
	}

	public void setMetricsStatsdHostname(String metricsStatsdHostname) {
		LOGGER.debug("setMetricsStatsdHostname: {}", metricsStatsdHostname);
		this.metricsStatsdHostname = metricsStatsdHostname;
	}

	public int getMetricsStatsdPort() {
		LOGGER.trace("getMetricsStatsdPort: {}", metricsStatsdPort);
		return metricsStatsdPort;
	}

	public void setMetricsStatsdPort(int metricsStatsdPort) {
		LOGGER.debug("setMetricsStatsdPort: {}", metricsStatsdPort);
		this.metricsStatsdPort = metricsStatsdPort;
	}

	public int getMetricsReportInterval() {
		LOGGER.trace("getMetricsReportInterval: {}", metricsReportInterval);
		return metricsReportInterval;
	}

	public void setMetricsReportInterval(int metricsReportInterval) {
		LOGGER.debug("setMetricsReportInterval: {}", metricsReportInterval);
		this.metricsReportInterval = metricsReportInterval;
	}

	public boolean isStacktraceEnabled() {
		LOGGER.trace("isStacktraceEnabled: {}", stacktraceEnabled);
		return stacktraceEnabled;
	}

	public void setStacktraceEnabled(boolean stacktraceEnabled) {
		LOGGER.debug("setStacktraceEnabled: {}", stacktraceEnabled);
		this.stacktraceEnabled = stacktraceEnabled;
	}

	public boolean isR3HttpRoutable() {
		LOGGER.trace("isR3HttpRoutable: {}", r3HttpRoutable);
		return r3HttpRoutable;
	}

	public void setR3HttpRoutable(boolean r3HttpRoutable) {
		LOGGER.debug("setR3HttpRoutable: {}", r3HttpRoutable);
		this.r3HttpRoutable = r3HttpRoutable;
	}

	public boolean isR3TokenRequired() {
		LOGGER.trace("isR3TokenRequired: {}", r3TokenRequired);
		return r3TokenRequired;
	}

	public void setR3TokenRequired(boolean r3TokenRequired) {
		LOGGER.debug("setR3TokenRequired: {}", r3TokenRequired);
		this.r3TokenRequired = r3TokenRequired;
	}

	public String getR3HttpRoutableMap() {
		LOGGER.trace("getR3HttpRoutableMap: {}", r3HttpRoutableMap);
		return r3HttpRoutableMap;
	}

	public void setR3HttpRoutableMap(String r3HttpRoutableMap) {
		LOGGER.debug("setR3HttpRoutableMap: {}", r3HttpRoutableMap);
		this.r3HttpRoutableMap = r3HttpRoutableMap;
	}

	public String getR3TokenRequiredMap() {
		LOGGER.trace("getR3TokenRequiredMap: {}", r3TokenRequiredMap);
		return r3TokenRequiredMap;
	}

	public void setR3TokenRequiredMap(String r3TokenRequiredMap) {
		LOGGER.debug("setR3TokenRequiredMap: {}", r3TokenRequiredMap);
		this.r3TokenRequiredMap = r3TokenRequiredMap;
	}

	/**
	 * May return null when the key is unset, so callers that unbox the result to int need a null
	 * check first.
	 */
	public Integer getR3Priority() {
		LOGGER.trace("getR3Priority: {}", r3Priority);
		return r3Priority;
	}

	public void setR3Priority(Integer r3Priority) {
		LOGGER.debug("setR3Priority: {}", r3Priority);
		this.r3Priority = r3Priority;
	}

	public String getR3Policies() {
		LOGGER.trace("getR3Policies: {}", r3Policies);
		return r3Policies;
	}

	public void setR3Policies(String r3Policies) {
		LOGGER.debug("setR3Policies: {}", r3Policies);
		this.r3Policies = r3Policies;
	}

	/**
	 * Unlike most setters, this one does not log, so changes to the port leave no debug line.
	 */
	public void setHttp2Port(Integer http2Port) {
		this.http2Port = http2Port;
	}

	public Integer getHttp2Port() {
		return http2Port;
	}

	/**
	 * Defaults to 16384 when server.max-http-header-size is unset; no setter pairs with this
	 * getter.
	 */
	public Integer getMaxHttpHeaderSize() {
		return maxHttpHeaderSize;
	}
}
