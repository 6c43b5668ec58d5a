package com.lanretro.platform.bridge.common;

import com.lanretro.platform.bridge.tasks.BridgeConfigModule;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets TLS settings on one HttpsURLConnection that skip certificate validation for loopback peers
 * only.
 */
public class TlsUtil
{
    private static Logger logger = LoggerFactory.getLogger(TlsUtil.class.getName());

    private static final String LOCAL_HOST_NAME = "localhost";
    private static final String LOCAL_HOST_IP = "127.0.0.1";

    /**
     * to ignore ssl certificate error of the local host on the given connection
     */
    public static void ignoreSSLcertificate(HttpsURLConnection connection){
        //========================== code to ignore the invalid ssl cert of local host ==============
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            // Every check other than the loopback server check delegates to this default manager.
            final X509TrustManager defaultTrustManager = findX509TrustManager(tmf.getTrustManagers());
            // Create a trust manager that does not validate certificate chains of the local host;
            // connections to any other host are validated by the default trust manager
            TrustManager[] localHostCerts = new TrustManager[] {new X509ExtendedTrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(certs, authType);
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager.checkServerTrusted(certs, authType);
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(certs, authType);
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
                    // JSSE calls this socket overload for socket connections; validation is
                    // skipped only when the peer address is loopback, and every other peer is
                    // checked normally.
                    if (socket != null && socket.getInetAddress() != null && socket.getInetAddress().isLoopbackAddress()) {
                        return;
                    }
                    defaultTrustManager.checkServerTrusted(certs, authType);
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(certs, authType);
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
                    defaultTrustManager.checkServerTrusted(certs, authType);
                }
            }
            };

            // Install the trust manager that accepts the local host certificate
            SSLContext ssl = SSLContext.getInstance("SSL");
            // No key managers, so no client certificate is presented.
            ssl.init(null, localHostCerts, new SecureRandom());
            // Only this connection uses the factory; the JVM's defaults stay as they are.
            connection.setSSLSocketFactory(ssl.getSocketFactory());
            // Create a host name verifier that only accepts localhost
            HostnameVerifier allHostsValid = new LocalHostnameVerifier();
            // Install the host verifier
            connection.setHostnameVerifier(allHostsValid);
        }catch (NoSuchAlgorithmException|KeyManagementException|KeyStoreException ex){
            // On failure the connection keeps the JVM's defaults.
            logger.error("ignoreSSLcertificate() exception encountered: {}", ex);
        }
    }

    /**
     * Throws NoSuchAlgorithmException so a missing manager is handled by the same catch as the
     * other setup failures.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] managers) throws NoSuchAlgorithmException {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new NoSuchAlgorithmException("No X509TrustManager available");
    }


    public static class LocalHostnameVerifier implements HostnameVerifier {

        public boolean verify(String urlHostname, SSLSession sslSession) {
            if ( urlHostname.equalsIgnoreCase(LOCAL_HOST_NAME) || urlHostname.equalsIgnoreCase(LOCAL_HOST_IP) ){
                if ( urlHostname.equalsIgnoreCase(LOCAL_HOST_NAME) ) {
                    if ((sslSession.getPeerHost().equalsIgnoreCase(LOCAL_HOST_IP)
                            || sslSession.getPeerHost().equalsIgnoreCase(LOCAL_HOST_NAME))
                            && sslSession.getPeerPort() == Integer.parseInt(BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort())) {
                        return true;
                    }else{
                        return false;
                    }
                }
                else{
                    // only the host name localhost is accepted, not the IP address
                    return false;
                }
            } else{
                logger.debug("LocalHostnameVerifier is verifying a non localhost certificate, return false");
                return false;
            }
        }

    }
}
