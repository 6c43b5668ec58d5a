package com.lanretro.platform.hub.util;

import com.lanretro.platform.common.EnvironmentUtil;
import com.lanretro.platform.common.HubConstant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class loads and provides access to the values in the SEPM parameter properties file.
 *
 */
public class SepmProperties {

    public static final String SERVER_ID = "scm.server.id";
    public static final String SERVER_NAME = "scm.server.name";
    public static final String RMM_PORT = "scm.rmmwebservices.port";
    public static final String EPMP_CLOUD_ENV = "scm.epmp.cloud.env";
    public static final String HUB_DATABASE_ACCESS_TIME_MINUTES = "scm.server.hub.database.access.time.minutes";

    // Registry Constants
    public static final String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
    public static final String REG_KEY_BASE_PATH = "SOFTWARE\\Symantec\\Symantec Endpoint Protection\\SEPM";
    public static final String REG_KEY = "TargetDir";

    // Files and Directory Constants
    public static final String PROPERTIES_FILE_DIRECTORY = "etc";
    public static final String TOMCAT_DIRECTORY = "tomcat";
    public static final String PROPERTIES_FILE_NAME = "conf.properties";

    // Server Config Constants
    private static String SEM_DB_CLIENT_BIN = "scm.db.client.bin";

    private static Properties prop;

    private static final Logger logger = LoggerFactory.getLogger(SepmProperties.class);

    static {
        // Runs once, when the class is first initialised. A failed load is only logged, so
        // initialisation still succeeds.
        try {
            load();
        } catch (Exception ex) {
            logger.error("static>> Exception while loading " + PROPERTIES_FILE_NAME + " file. Error: "
                    + ex.getMessage() + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
            ex.printStackTrace();
        }
    }

    /**
     * Load the parameters from SEPM server conf.properties.
     *
     * @Exception If properties loading failed
     */
    public static void load() throws Exception {

        try {
            // prop is replaced before the file is opened, so after a failed load get() returns
            // null for every key instead of throwing.
            prop = new Properties();
            logger.error("load>> conf path: " + getConfigFilePath());
            try (InputStream is = new BufferedInputStream(new FileInputStream(getConfigFilePath()))) {
                prop.load(is);
            }


        } catch (FileNotFoundException fnfe) {
            throw new Exception("Scm property file does not exist.");
        } catch (IOException ioe) {
            throw new Exception("Failed to load Scm properties from property file.");
        }
    }

    /**
     * Getter method for getting the SepmProperty from the conf.properties.
     *
     * @param key
     * @return
     */
    public static String get(String key) {
        String value = prop.getProperty(key);
        // A missing key gives null. Present values are trimmed, so "  8443 " returns "8443".
        return value == null ? null : value.trim();
    }

    /**
     * Return the 'scm.server.id' value from config file.
     *
     * @return
     */
    public static String getServerId() {
        return get(SERVER_ID);
    }

    /**
     * Return the 'scm.server.name' value from config file.
     *
     * @return
     */
    public static String getServerName() {
        return get(SERVER_NAME);
    }

    /**
     * Return the HUB_DATABASE_ACCESS_TIME_MINUTES value from config file, or 0 if missing or invalid.
     *
     * @return
     */
    public static long getHubDatabaseAccessTime() {
        // 0 covers missing, blank and non-numeric values. Negative numbers are returned as parsed.
        long value = 0;
        try {
            String valueFromConfigFile = get(HUB_DATABASE_ACCESS_TIME_MINUTES);
            if (!StringUtils.isBlank(valueFromConfigFile)) {
                value = Long.parseLong(valueFromConfigFile);
            }
        } catch (NumberFormatException ex) {
            logger.warn("getHubDatabaseAccessTime>> Exception parsing value from the config file. Exception: {}", ex.getMessage());
        }

        return value;
    }

    /**
     * Builds the path of conf.properties from the SEPM install directory read from the registry.
     *
     * @return
     */
    public static String getConfigFilePath() {
        // The install directory is used as a direct prefix, so it must end with a separator:
        // "C:\SEPM\" gives "C:\SEPM\tomcat\etc\conf.properties". If the registry read fails, the
        // path starts with "null" and load() reports the file as missing.
        String serverHome = readRegistry(HKEY_LOCAL_MACHINE, REG_KEY_BASE_PATH, REG_KEY, true);
        String confPropertyFile = serverHome + TOMCAT_DIRECTORY + File.separator + PROPERTIES_FILE_DIRECTORY +
                File.separator + PROPERTIES_FILE_NAME;

        return confPropertyFile;
    }

    public static String getRmmPort() {
        return get(RMM_PORT);
    }

    public static String getCloudenv() {
        return get(EPMP_CLOUD_ENV);
    }

    /**
     * Reads the registry entry using the SystemProxyUtil.dll.<br/>
     * If the hive is HKEY_LOCAL_MACHINE and the computer is 64 bit then the Wow6432 value determines which
     * hive (32 or 64) is used.<br/>
     *
     * @param rootKey HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CLASSES_ROOT
     * @param subKey
     * @param valueName
     * @param wow6432Hive If required to switch Wow, set true
     * @return
     */
    public static String readRegistry(String rootKey, String subKey, String valueName, boolean wow6432Hive) {
        String value = null;
        // Returns null on any Exception, including a null result from the native call, because
        // replaceAll then throws inside this try.
        try {
            // First need to load the JNI DLL library(SystemProxyUtil.dll)
            String jniDllPath = HubConstant.HUB_BIN + File.separator + "SystemProxyUtil.dll";
            // System.load needs an absolute path and runs on every call. Its failure is an
            // UnsatisfiedLinkError, which the catch below does not handle, so it reaches the
            // caller.
            System.load(jniDllPath);

            // Create an instance of the EnvironmentUtil wrapper class for the JNI dll which invokes the native API
            value = new EnvironmentUtil().readWindowsRegistry(rootKey, subKey, valueName, wow6432Hive);

            // Process the return value
            value = value.replaceAll("\\\\0", "\0").replaceAll("\\\\\\\\", "\\\\");
        } catch (Exception ex) {
            System.err.println("readRegistry>> Error. Exception: " + ex.getMessage());
            logger.error("readRegistry>> Error. Exception stacktrace: " + StringUtil.getFullStackTrace(ex));
        }

        // Before this point, each backslash followed by '0' in the native result has become a NUL
        // character, and each doubled backslash a single one.
        return value;
    }

    /**
     * Reads the path to DBClient from the config file.
     *
     * @return
     */
    public static String getDbClientBin() {
        return get(SEM_DB_CLIENT_BIN);
    }

}
