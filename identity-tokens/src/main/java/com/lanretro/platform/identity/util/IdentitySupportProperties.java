/*
 * Gathers configuration from layered properties files found on the classpath and in the working
 * directory, with later sources overriding earlier ones. Application files load into the defaults
 * table and identity-support files into this object, so a lookup prefers identity values and falls
 * back to application values. A process-wide map set through setAdditionalProperties is merged
 * last into both tables and wins over every file. getProperty also turns a value written as
 * ${NAME} into that environment variable's value, and getIntPropertyValue builds integer parsing
 * with a fallback on top of it.
 */
package com.lanretro.platform.identity.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentitySupportProperties extends Properties {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdentitySupportProperties.class);

    private static final String CONFIG_PROPERTIES_DIR = "config/";
    private static final String CONF_PROPERTIES_DIR = "conf/";
    private static final String APP_PROPERTIES_FILE = "application.properties";
    private static final String APP_PROPERTIES_OVERRIDE_FILE = "application-override.properties";
    private static final String IDENTITY_PROPERTIES_FILE = "id_epmp_i_support.properties";
    private static final String IDENTITY_PROPERTIES_OVERRIDE_FILE = "id_epmp_i_support-override.properties";

    /**
     * Static and shared by every instance; it is read only during construction, so it must be set
     * before an instance is created to have any effect on it.
     */
    private static Map<String, String> additionalProperties;

    public IdentitySupportProperties() {
        loadPropertiesFiles();
    }

    /**
     * The given defaults object is not copied: application properties and the additional map are
     * loaded into it, so the caller's object is changed.
     */
    public IdentitySupportProperties(final Properties defaults) {
        super(defaults);
        loadPropertiesFiles();
    }

    public static Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    public static void setAdditionalProperties(final Map<String, String> properties) {
        additionalProperties = properties;
    }

    private void loadPropertiesFiles() {
        // Defaults are created explicitly so application properties can be loaded into them, and so the
        // additional properties map can be merged into both the defaults and these properties.
        if (defaults == null) {
            defaults = new Properties();
        }

        // Each override file is loaded after its base file, so a key present in both takes the
        // override's value.
        loadPropertiesFile(APP_PROPERTIES_FILE, defaults);
        loadPropertiesFile(APP_PROPERTIES_OVERRIDE_FILE, defaults);

        loadPropertiesFile(IDENTITY_PROPERTIES_FILE, this);
        loadPropertiesFile(IDENTITY_PROPERTIES_OVERRIDE_FILE, this);

        Map<String, String> props = getAdditionalProperties();
        if (props != null) {
            // Written into both tables so these values win whether a lookup is answered by this
            // object or falls through to defaults.
            defaults.putAll(props);
            putAll(props);
        }
    }

    private void loadPropertiesFile(final String filename, final Properties properties) {
        // Classpath locations are tried in the order root, config/, conf/; each one found is
        // loaded into the same table, so a key in conf/ replaces the same key from the root.
        for(String prefix : new String[] {"", CONFIG_PROPERTIES_DIR, CONF_PROPERTIES_DIR}) {
            String propertiesFilename = prefix + filename;

            try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(propertiesFilename)) {
                if (is != null) {
                    LOGGER.debug("loadPropertiesFile - Loading properties from classpath resource: {}", propertiesFilename);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    properties.load(bis);
                    bis.close();
                }
            } catch (Exception e) {
                // Any failure, including a parse error, is logged and skipped so the remaining
                // locations are still tried.
                LOGGER.warn("loadPropertiesFile - Failed to read properties classpath resource: {}", propertiesFilename, e);
            }
        }

        // Working-directory files are read after all classpath resources, so ./conf/ has the final
        // say among files for a given name.
        for(String prefix : new String[] {"./", "./" + CONFIG_PROPERTIES_DIR, "./" + CONF_PROPERTIES_DIR}) {
            String propertiesFilename = prefix + filename;

            try (InputStream is = new BufferedInputStream(new FileInputStream(propertiesFilename))) {
                // Files relative to the working directory override values read from the classpath
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("loadPropertiesFile - Loading properties file: {}", propertiesFilename);
                }
                properties.load(is);
            } catch (FileNotFoundException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("loadPropertiesFile - Properties file not found: {}", propertiesFilename, e);
                }
            } catch (IOException e) {
                LOGGER.warn("loadPropertiesFile - Failed to read properties file: {}", propertiesFilename, e);
            }
        }
    }

    /**
     * Matches the whole value, allowing surrounding whitespace, with a name of capital letters and
     * underscores only; for example " ${KEYS_URL} " matches with group KEYS_URL, while
     * "${keys_url}" or "x${A}" does not.
     */
    private static final Pattern ENVIRONMENT_KEY_PATTERN = Pattern.compile("\\s*\\$\\{([A-Z_]+)}\\s*");

    private static String doubleQuote(final String s) {
        return s == null ? "null" : '"' + s + '"';
    }

    /**
     * Lookup order comes from Properties: this table first, then defaults; environment
     * substitution is applied only to the value found.
     */
    @Override
    public String getProperty(final String key) {
        String value = super.getProperty(key);
        if (value != null && !value.isEmpty()) {
            Matcher matcher = ENVIRONMENT_KEY_PATTERN.matcher(value);
            if (matcher.matches()) {
                String environmentKey = matcher.group(1);
                String environmentValue = System.getenv(environmentKey);

                if (LOGGER.isDebugEnabled()) {
                    String aboutEnvValue;
                    if (environmentValue == null) {
                        aboutEnvValue = "null";
                    } else if (environmentValue.isEmpty()) {
                        aboutEnvValue = "empty string";
                    } else {
                        aboutEnvValue = "non-empty string";
                    }

                    LOGGER.debug("getProperty - key {} with value {} treated as environment variable, returning {}",
                            doubleQuote(key), doubleQuote(value), aboutEnvValue
                    );
                }
                // Returns the environment value as is, which is null when the variable is unset,
                // so a property can resolve to null even though a value was configured.
                return environmentValue;
            }
        }
        return value;
    }

    /**
     * Gets the specified property value as an integer.
     * @param key Property name.
     * @param defaultValue Default value to return if the property value is not set or if the property value is not a valid integer.
     * @return Returns the specified property value as an integer.
     */
    public int getIntPropertyValue(final String key, final int defaultValue) {
        // Goes through getProperty, so ${NAME} indirection applies to integer properties as well.
        String value = getProperty(key);

        if (value == null || value.isEmpty()) {
            return defaultValue;
        }

        try {
            // No trimming is done: " 100" fails to parse and, like "abc", yields the default, for
            // example 15000 for the key-set timeouts.
            return Integer.parseInt(value);
        } catch(NumberFormatException e) {
            LOGGER.warn("getIntPropertyValue - Failed to parse value, key {} value {}, returning default {}: {}",
                doubleQuote(key), doubleQuote(value), defaultValue, e.getMessage()
            );
            return defaultValue;
        }
    }
}
