/*
 * Binds the properties under the accesslog prefix onto a Spring bean, and each field initializer
 * is the default when its property is absent. Besides the regular Spring environment, two override
 * files are read, and either may be missing without error. Where both files set a key, the
 * working-directory file wins over the classpath one because it is declared last.
 */
package com.lanretro.platform.r3.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

/**
 * R3 accesslog configuration. Will be loaded from the application properties.
 */
@Component
@PropertySources({
        @PropertySource(value = "classpath:r3_epmp_i/application-override.properties",ignoreResourceNotFound = true),
        @PropertySource(value = "file:./r3_epmp_i/application-override.properties",ignoreResourceNotFound = true)
})
@ConfigurationProperties(prefix = "accesslog")
public class Accesslog {
    // Default limit of 100. The setter stores any int, including zero or negative values, because
    // nothing in this class checks the range.
    private int parameterValueMaxLength = 100;
    private String excludeParameternameFromValueMaxLength = "";
    // Kept as one raw String, with no splitting or trimming done in this class.
    private String piiAdditionalEntries = "requestMessage";

    /**
     * Name of the logger the access log is written to.
     */
    private String loggerName = "";

    // Boxed Boolean defaulting to true, so getEnabled reports true unless a property turns it off.
    private Boolean enabled = true;

    public int getParameterValueMaxLength() {
        return parameterValueMaxLength;
    }

    public void setParameterValueMaxLength(final int parameterValueMaxLength) {
        this.parameterValueMaxLength = parameterValueMaxLength;
    }

    public String getExcludeParameternameFromValueMaxLength() {
        return excludeParameternameFromValueMaxLength;
    }

    public void setExcludeParameternameFromValueMaxLength(
            final String excludeParameternameFromValueMaxLength) {
        this.excludeParameternameFromValueMaxLength = excludeParameternameFromValueMaxLength;
    }

    public String getPiiAdditionalEntries() {
        return piiAdditionalEntries;
    }

    public void setPiiAdditionalEntries(String piiAdditionalEntries) {
        this.piiAdditionalEntries = piiAdditionalEntries;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(final String loggerName) {
        this.loggerName = loggerName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }
}
