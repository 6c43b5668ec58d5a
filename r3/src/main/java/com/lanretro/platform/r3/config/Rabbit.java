/*
 * Binds the properties under the rabbit prefix into settings for reaching a RabbitMQ broker:
 * addresses, credentials, virtual host, a TLS switch with its protocol name, a message property
 * size limit, a template retry count and a publisher-confirms switch. The defaults point at a
 * broker on localhost:5672 using virtual host "/", with TLS and publisher confirms off. Like the
 * other config beans, it also reads the two optional override files, and the working-directory
 * copy wins over the classpath copy.
 */
package com.lanretro.platform.r3.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

/**
 * Rabbit configuration. Will be loaded from the application properties.
 */
@Component
@PropertySources({
        @PropertySource(value = "classpath:r3_epmp_i/application-override.properties",ignoreResourceNotFound = true),
        @PropertySource(value = "file:./r3_epmp_i/application-override.properties",ignoreResourceNotFound = true)
})
@ConfigurationProperties(prefix = "rabbit")
public class Rabbit {
    // 32768 is 32 * 1024.
    private int messagePropertyLimit = 32768;

    private Boolean sslEnabled = false;
    // Protocol name in standard JSSE naming, such as TLSv1.2 or TLSv1.3. It is stored as given,
    // with no check that the runtime supports it.
    private String sslContextalgorithm = "TLSv1.2";
    // A single host:port by default, kept as given with no parsing in this class.
    private String addresses = "localhost:5672";
    private String username = "epmp";
    private String password = "epmp";
    private String virtualHost = "/";

    private int templateRetryCount = 3;
    private boolean publisherConfirmsEnabled = false;

    public int getMessagePropertyLimit() {
        return messagePropertyLimit;
    }

    public void setMessagePropertyLimit(int messagePropertyLimit) {
        this.messagePropertyLimit = messagePropertyLimit;
    }

    public Boolean getSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(Boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getSslContextalgorithm() {
        return sslContextalgorithm;
    }

    public void setSslContextalgorithm(String sslContextalgorithm) {
        this.sslContextalgorithm = sslContextalgorithm;
    }

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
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

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public int getTemplateRetryCount() {
        return templateRetryCount;
    }

    public void setTemplateRetryCount(final int templateRetryCount) {
        this.templateRetryCount = templateRetryCount;
    }

    public boolean isPublisherConfirmsEnabled() {
        return publisherConfirmsEnabled;
    }

    public void setPublisherConfirmsEnabled(final boolean publisherConfirmsEnabled) {
        this.publisherConfirmsEnabled = publisherConfirmsEnabled;
    }
}
