/*
 * Binds the properties under the metrics prefix into settings for two separate reports, one to a
 * statsd host and one to a Nagios host. Values come from the Spring environment and the same two
 * optional override files. Each report has its own boolean switch, both off by default, plus host,
 * port and interval values. The setters store what they receive, and no field is validated.
 */
package com.lanretro.platform.r3.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

/**
 * R3 metrics configuration.
 */
@Component
@PropertySources({
        @PropertySource(value = "classpath:r3_epmp_i/application-override.properties",ignoreResourceNotFound = true),
        @PropertySource(value = "file:./r3_epmp_i/application-override.properties",ignoreResourceNotFound = true)
})
@ConfigurationProperties(prefix = "metrics")
public class MetricsConfig {
    private Boolean enableReport = false;
    private String statsdHostname = "localhost";
    // 8125 is the usual statsd port, paired here with localhost.
    private int statsdPort = 8125;
    // The two interval defaults differ in scale: 5 here against 30000 for healthReportInterval.
    // Confirm the unit the reading code expects before copying a value from one field to the
    // other.
    private int reportInterval = 5;
    private Boolean healthReportEnable = false;
    private String healthNagiosHostname = "localhost";
    // 5667 is the port commonly used by the Nagios NSCA daemon.
    private int healthNagiosPort = 5667;
    private String healthNagiosPassword = "";
    private int healthReportInterval = 30000;

    public Boolean getEnableReport() {
        return enableReport;
    }

    public void setEnableReport(Boolean enableReport) {
        this.enableReport = enableReport;
    }

    public String getStatsdHostname() {
        return statsdHostname;
    }

    public void setStatsdHostname(String statsdHostname) {
        this.statsdHostname = statsdHostname;
    }

    public int getStatsdPort() {
        return statsdPort;
    }

    public void setStatsdPort(int statsdPort) {
        this.statsdPort = statsdPort;
    }

    public int getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    public Boolean getHealthReportEnable() {
        return healthReportEnable;
    }

    public void setHealthReportEnable(Boolean healthReportEnable) {
        this.healthReportEnable = healthReportEnable;
    }

    public String getHealthNagiosHostname() {
        return healthNagiosHostname;
    }

    public void setHealthNagiosHostname(String healthNagiosHostname) {
        this.healthNagiosHostname = healthNagiosHostname;
    }

    public int getHealthNagiosPort() {
        return healthNagiosPort;
    }

    public void setHealthNagiosPort(int healthNagiosPort) {
        this.healthNagiosPort = healthNagiosPort;
    }

    public String getHealthNagiosPassword() {
        return healthNagiosPassword;
    }

    public void setHealthNagiosPassword(String healthNagiosPassword) {
        this.healthNagiosPassword = healthNagiosPassword;
    }

    public int getHealthReportInterval() {
        return healthReportInterval;
    }

    public void setHealthReportInterval(int healthReportInterval) {
        this.healthReportInterval = healthReportInterval;
    }

}
