/*
 * Helpers for the bridge environment: proxy setup for the Epmp client and SpocClientModule, and
 * the location of the uploader status file under the hub install directory. setSystemProxy uses
 * the proxy stored through SepmServerDaoImpl when there is one. Otherwise it asks the native
 * getSystemProxyHostPort for a colon-separated string and passes the result to both
 * EpmpClientManager and setSpocProxy. The two native methods need their library loaded before they
 * are called, and any Exception during proxy setup ends the process.
 */
package com.lanretro.platform.common;

import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.spoc.SpocClientModule;
import com.lanretro.platform.hub.common.SepmProxy;
import com.lanretro.platform.hub.common.SepmServerDaoImpl;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentUtil {

    private static final Logger logger = LoggerFactory.getLogger(EnvironmentUtil.class);

    public native String getSystemProxyHostPort(String url, String username, String password, String domain);

    public native String readWindowsRegistry(String hiveName, String keyPath, String valueName, boolean is64Bit);

    /**
     * Method to fetch and set the proxy, using the SEPM proxy if configured, otherwise the system proxy
     *
     * @param bootStrapUrl
     * @param setSpocProxy not used; the spoc proxy is always set with the same params
     */

    public static void setSystemProxy(String bootStrapUrl, boolean setSpocProxy) {
        logger.debug("Setting system proxy");
        try {
            SepmProxy proxy = new SepmServerDaoImpl().getSepmProxy();
            if (proxy != null) {
                EpmpClientManager.setupProxy(proxy);
                setSpocProxy(proxy.getHost(), proxy.getPort(), proxy.getUsername(), proxy.getPassword(), proxy.getAuth());
            } else {
                // No credentials are passed to the native lookup.
                String hostPort = new EnvironmentUtil().getSystemProxyHostPort(bootStrapUrl, "", "", "");
                logger.debug("Windows proxy setup: {}", hostPort);
                if (!StringUtils.isEmpty(hostPort)) {
                    String[] sysHostPort = hostPort.split(":");
                    // The reply must split into at least three colon-separated parts with a
                    // non-empty host and port. For example, "proxy:8080:x" gives host "proxy" and
                    // port 8080, while "proxy:8080" is ignored. A non-numeric port throws
                    // NumberFormatException, which exits the process.
                    if (sysHostPort.length >= 3 && !StringUtils.isEmpty(sysHostPort[0]) && !StringUtils.isEmpty(sysHostPort[1])) {
                        proxy = new SepmProxy();
                        proxy.setHost(sysHostPort[0]);
                        proxy.setPort(Integer.parseInt(sysHostPort[1]));
                        EpmpClientManager.setupProxy(proxy);
                        // No credentials are known here, and the null auth schema makes
                        // setSpocProxy set only host and port.
                        setSpocProxy(proxy.getHost(), proxy.getPort(), "", "", null);
                    } else {
                        logger.debug("System proxy host and/or port is not set");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("BridgeConfigModule >> setSystemProxy Issue while setting system proxy, {}", ex.getMessage());
            // Proxy failure is fatal: the JVM exits with status -1 instead of continuing without a
            // proxy.
            System.exit(-1);
        }
        logger.debug("Done setting system proxy");

    }


    /**
     * Returns absolute path of `uploader-status.result` present in ./etc directory of cloud hub.
     *
     * @return
     */
    public static String getUploaderStatusFilePath() {
        String currentDir;
        String hubServerHomeDir;
        String uploaderStatusFilePathStr = null;
        try {
            // The hub home is found by searching the canonical working directory for the install
            // directory name, so the process must run from inside that install tree.
            currentDir = new File(".").getCanonicalPath();
            if (!StringUtils.isBlank(currentDir) && currentDir.contains("Symantec Endpoint Protection Cloud Hub")) {
                currentDir = currentDir.trim();
                // Keeps the path up to the first occurrence of the install directory name and
                // appends the name again; getCanonicalPath below normalizes the joined path to the
                // etc file.
                hubServerHomeDir = currentDir.substring(0,
                        currentDir.indexOf("Symantec Endpoint Protection Cloud Hub")) + File.separator
                                + "Symantec Endpoint Protection Cloud Hub";
                File uploaderStatusFile = new File(hubServerHomeDir + File.separator + "etc" + File.separator
                        + "uploader-status.result");
                uploaderStatusFilePathStr = uploaderStatusFile.getCanonicalPath();
            } else {
                logger.error("getUploaderStatusFilePath>> Error, Couldn't find cloud Hub install directory from current directory. currentDir: " + currentDir);
            }
        } catch (IOException ioe) {
            logger.error("getUploaderStatusFilePath>> Error while trying to get uploader status file directory. IOException: " + ioe.getMessage());
            ioe.printStackTrace();
        }
        // Returns null both when the install directory is not in the working path and when
        // canonicalization fails.
        return uploaderStatusFilePathStr;
    }

    private static void setSpocProxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, SepmProxy.AuthSchema authSchema) {

        logger.debug("Setting spoc proxy");
        SpocClientModule.setSpocProxyHost(proxyHost);
        SpocClientModule.setSpocProxyPort(proxyPort);
        // Without an auth schema, only host and port are set and any username or password is
        // ignored.
        if (authSchema != null) {
            if (authSchema == SepmProxy.AuthSchema.NTLM) {
                String tempName = proxyUsername;
                // NTLM user names may come as DOMAIN\\user
                int separatorIndex = tempName.indexOf("\\");
                if (separatorIndex >= 0) {
                    String proxyDomain = tempName.substring(0, separatorIndex);
                    proxyUsername = tempName.substring(separatorIndex + 1);
                    SpocClientModule.setSpocProxyDomain(proxyDomain);
                }
            }
            SpocClientModule.setSpocProxyUsername(proxyUsername);
            SpocClientModule.setSpocProxyPassword(proxyPassword);
            SpocClientModule.setSpocProxyAuth(authSchema);

        }
        logger.debug("Completed setting spoc proxy");
    }
}
