/*
 * Builds RabbitMQ ConnectionFactory instances that connect over TLS, in two forms: one that relies
 * on the JVM's default trust managers to verify the server, and one that loads a client key store
 * and a trust store from files so that both sides present certificates. Both public entry points
 * copy DefaultSettings onto a new factory through processDefaultSettings. That step either applies
 * an amqps URI and stops, or copies each non-null field and rejects port 5672. The mutual form
 * builds its SSLContext first, so store and passphrase problems fail before any factory exists.
 * Each caught checked exception is logged and rethrown as a package exception built from a message
 * only.
 */
package com.lanretro.platform.r3.commons.amqp.ssl;

import com.rabbitmq.client.ConnectionFactory;
import com.lanretro.platform.r3.commons.amqp.ssl.error.KeyManagerException;
import com.lanretro.platform.r3.commons.amqp.ssl.error.SSLConnectionException;
import com.lanretro.platform.r3.commons.amqp.ssl.error.TrustManagerException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The factory for a secured ConnectionFactory with TLS certificates.
 */
public final class SSLConnectionFactory {
    /**
     * Shared logger; each failure path logs its message at error level just before throwing, and
     * each success path logs at info level.
     */
    private static final Logger logger = LoggerFactory.getLogger(SSLConnectionFactory.class);

    /**
     * The private constructor leaves the class as a holder for static factory methods only.
     */
    private SSLConnectionFactory() {}

    /**
     * This creates a secured connection factory to connect to a AMQP server using server side certificate
     *
     * @param sslContextAlgorithm use protocol like TLS to create sslContext, null or empty string is not accepted.
     * @param defaultSettings connection settings like username/password/host/port. null values are accepted (with
     * exception if using uri)
     * @return ConnectionFactory
     * @throws SSLConnectionException if
     *             - with invalid sslContextAlgorithm name
     *             - cannot set the default settings due to invalid format, existing host or port
     */
    public static ConnectionFactory createSecuredConnection(final String sslContextAlgorithm,
            final DefaultSettings defaultSettings) throws SSLConnectionException {
        // A null or empty name is rejected here, before any factory is built; for example, ""
        // fails with this message instead of reaching SSLContext.getInstance.
        if (sslContextAlgorithm == null || sslContextAlgorithm.length() == 0) {
            final String message = "sslContextAlgorithm is not set";
            logger.error(message);
            throw new SSLConnectionException(message);
        }

        ConnectionFactory connectionFactory = new ConnectionFactory();

        // this will require only server side certificate. The client side certificate is not required
        processDefaultSettings(connectionFactory, defaultSettings);
        try {
            // The name is a protocol such as "TLS" or "TLSv1.2"; an unknown name raises
            // NoSuchAlgorithmException, which the first catch maps.
            SSLContext sslContext = SSLContext.getInstance(sslContextAlgorithm);
            // default trust managers verify the server certificate
            sslContext.init(null, null, null);
            // This runs after processDefaultSettings, so the context replaces any TLS setup that
            // setUri applied for an amqps URI.
            connectionFactory.useSslProtocol(sslContext);
            // The client checks that the server certificate matches the host it connects to, using
            // the TLS setup from the line above.
            connectionFactory.enableHostnameVerification();
            final String message = String
                    .format("Created connection factory using sslContextAlgorithm: [%s]", sslContextAlgorithm);
            logger.info(message);
        } catch (NoSuchAlgorithmException e) {
            final String message = "cryptographic algorithm not supported";
            logger.error(message);
            throw new SSLConnectionException(message);
        } catch (KeyManagementException e) {
            final String message = "caught KeyManagementException";
            logger.error(message);
            throw new SSLConnectionException(message);
        }
        return connectionFactory;
    }

    /**
     * The same passphrase both opens the store and recovers the private key in init, so the store
     * and key passwords must match. The passphrase must be non-null because toCharArray is called
     * on it.
     */
    private static KeyManagerFactory createKeyManagerFactory(final String keyManagerStoreInstanceType,
            final String keyManagerStorePath, final String keyManagerStorePassphrase) throws KeyManagerException {

        // The default algorithm is read outside the try block so the NoSuchAlgorithmException
        // message can name it.
        String keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        try {

            KeyStore keyStore = KeyStore.getInstance(keyManagerStoreInstanceType);
            // Try-with-resources closes the file even when load throws.
            try (InputStream in = new FileInputStream(keyManagerStorePath)) {
                keyStore.load(in, keyManagerStorePassphrase.toCharArray());
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
            keyManagerFactory.init(keyStore, keyManagerStorePassphrase.toCharArray());
            logger.info("Created KeyManagerFactory");

            return keyManagerFactory;
        } catch (KeyStoreException e) {
            final String message = String.format("Not supported keystore type: [%s]", keyManagerStoreInstanceType);
            logger.error(message);
            throw new KeyManagerException(message);
        } catch (FileNotFoundException e) {
            final String message = String.format("Path of the keystore: [%s] not found", keyManagerStorePath);
            logger.error(message);
            throw new KeyManagerException(message);
        } catch (IOException e) {
            final String message = "Cannot load the keystore due to possibly the password";
            logger.error(message);
            throw new KeyManagerException(message);
        } catch (NoSuchAlgorithmException e) {
            final String message = String.format("Not supported keyManagerFactoryAlgorithm: [%s]",
                    keyManagerFactoryAlgorithm);
            logger.error(message);
            throw new KeyManagerException(message);
        } catch (CertificateException e) {
            final String message = "Cannot load the certificates";
            logger.error(message);
            throw new KeyManagerException(message);
        } catch (UnrecoverableKeyException e) {
            final String message = "Cannot init keyManagerFactory due to possibly the password";
            logger.error(message);
            throw new KeyManagerException(message);
        }
    }

    /**
     * The passphrase is used only to load and integrity-check the trust store; the factory's init
     * takes the store alone, because trust entries are certificates, not private keys.
     */
    private static TrustManagerFactory createTrustManagerFactory(final String trustManagerStoreInstanceType,
            final String trustManagerStorePath, final String trustManagerStorePassphrase) throws TrustManagerException {
        String trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            KeyStore keyStore = KeyStore.getInstance(trustManagerStoreInstanceType);
            try (InputStream in = new FileInputStream(trustManagerStorePath)) {
                keyStore.load(in, trustManagerStorePassphrase.toCharArray());
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
            // The certificates in the store become the trust anchors against which the server's
            // chain is verified.
            trustManagerFactory.init(keyStore);
            logger.info("Created TrustManagerFactory");
            return trustManagerFactory;
        } catch (KeyStoreException e) {
            final String message = String
                    .format("Not supported trust keystore type: [%s] or cannot init trustManager",
                            trustManagerStoreInstanceType);
            logger.error(message);
            throw new TrustManagerException(message);
        } catch (FileNotFoundException e) {
            final String message = String.format("Path of the trust keystore: [%s] not found", trustManagerStorePath);
            logger.error(message);
            throw new TrustManagerException(message);
        } catch (IOException e) {
            final String message = "Cannot load the trust keystore possibly due to the password";
            logger.error(message);
            throw new TrustManagerException(message);
        } catch (NoSuchAlgorithmException e) {
            final String message = String
                    .format("Not supported trustManagerFactoryAlgorithm: [%s]", trustManagerFactoryAlgorithm);
            logger.error(message);
            throw new TrustManagerException(message);
        } catch (CertificateException e) {
            final String message = "Cannot load the trust certificates";
            logger.error(message);
            throw new TrustManagerException(message);
        }
    }

    /**
     * Assembles a context that presents the client certificate and trusts only the given store.
     * The store arguments are passed through unchanged to the two helpers above.
     */
    private static SSLContext initializeSSLContext(final String keyManagerStoreInstanceType,
            final String keyManagerStorePath, final String keyManagerStorePassphrase,
            final String trustManagerStoreInstanceType, final String trustManagerStorePath,
            final String trustManagerStorePassphrase, final String sslContextAlgorithm)
            throws SSLConnectionException {

        // This path does not pass through the other entry point's check, so the name is validated
        // here, before any store file is opened.
        if (sslContextAlgorithm == null || sslContextAlgorithm.length() == 0) {
            final String message = "sslContextAlgorithm is not set";
            logger.error(message);
            throw new SSLConnectionException(message);
        }

        KeyManagerFactory keyManagerFactory = createKeyManagerFactory(keyManagerStoreInstanceType, keyManagerStorePath,
                keyManagerStorePassphrase);

        TrustManagerFactory trustManagerFactory = createTrustManagerFactory(trustManagerStoreInstanceType,
                trustManagerStorePath, trustManagerStorePassphrase);

        try {
            SSLContext sslContext = SSLContext.getInstance(sslContextAlgorithm);
            // Passing both arrays makes the context offer the client key and verify the server
            // against the loaded trust store rather than the JVM defaults.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

            logger.info("Initialized SSLContext");
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            final String message = String.format("Unknown ssl context algorithm [%s]", sslContextAlgorithm);
            logger.error(message);
            throw new SSLConnectionException(message);
        } catch (KeyManagementException e) {
            final String message = "sslContext initialization failed";
            logger.error(message);
            throw new SSLConnectionException(message);
        }
    }

    /**
     * defaultSettings itself must be non-null, since uri() is called on it straight away; only its
     * individual fields may be null.
     */
    private static void processDefaultSettings(ConnectionFactory connectionFactory, DefaultSettings defaultSettings)
            throws SSLConnectionException {
        try {
            // A non-null uri takes precedence, and host, virtual host, port, username and password
            // are then ignored entirely.
            if (defaultSettings.uri() != null) {
                // if uri is set, you should set the full uri in the format of
                // amqps://<username>:<password>@<server>:<port>/<virtual host>
                String uri = defaultSettings.uri();
                if (false == uri.toLowerCase().trim().startsWith("amqps:")) {
                    String message = "Invalid uri: must use amqps protocol";
                    logger.error(message);
                    throw new SSLConnectionException(message);
                }
                // setUri parses credentials, host, port and virtual host from the string and
                // throws URISyntaxException when it is malformed. For amqps it also sets up TLS,
                // which is why the two algorithm exceptions are caught below.
                connectionFactory.setUri(uri);
                String message = "Created default settings via the uri string";
                logger.info(message);
                // Returning here skips the field-by-field copy.
                return;
            }

            // Each field is copied only when non-null, so the factory keeps its own default for
            // any field left unset.
            if (defaultSettings.host() != null) {
                connectionFactory.setHost(defaultSettings.host());
            }
            if (defaultSettings.virtualHost() != null) {
                connectionFactory.setVirtualHost(defaultSettings.virtualHost());
            }
            // DefaultSettings boxes an int field, so port() is never null here; a port never set
            // on the builder arrives as 0 and is passed on.
            if (defaultSettings.port() != null) {
                // The Integer is unboxed for comparison with the int literal, so this compares
                // values; 5672 is the standard non-TLS AMQP port and is refused.
                if( defaultSettings.port() == 5672 ) {
                    final String message = "SSL connection shouldn't use port 5672";
                    logger.error(message);
                    throw new SSLConnectionException(message);
                }
                connectionFactory.setPort(defaultSettings.port());
            }
            if (defaultSettings.username() != null) {
                connectionFactory.setUsername(defaultSettings.username());
            }
            if (defaultSettings.password() != null) {
                connectionFactory.setPassword(defaultSettings.password());
            }
            String message = "Created default settings";
            logger.info(message);
        } catch (URISyntaxException e) {
            final String message = "Cannot set the uri due to syntax error";
            logger.error(message);
            throw new SSLConnectionException(message);
        } catch (NoSuchAlgorithmException e) {
            final String message = "cryptographic algorithm not supported";
            logger.error(message);
            throw new SSLConnectionException(message);
        } catch (KeyManagementException e) {
            final String message = "caught KeyManagementException";
            logger.error(message);
            throw new SSLConnectionException(message);
        }
    }

    /**
     * This creates a secured connection factory to connect to a AMQP server using client side certificate. The server
     * side certificate will be also verified
     *
     * @param keyManagerStoreInstanceType
     * @param keyManagerStorePath
     * @param keyManagerStorePassphrase
     * @param trustManagerStoreInstanceType
     * @param trustManagerStorePath
     * @param trustManagerStorePassphrase
     * @param sslContextAlgorithm
     * @param defaultSettings connection settings
     * @throws SSLConnectionException :
     *             - if cannot load certificate stores
     *             - with invalid cryptography algorithm name
     *             - cannot set the default settings due to invalid format, existing host or port
     */
    public static ConnectionFactory createSecuredConnection(
            final String keyManagerStoreInstanceType,
            final String keyManagerStorePath,
            final String keyManagerStorePassphrase,
            final String trustManagerStoreInstanceType,
            final String trustManagerStorePath,
            final String trustManagerStorePassphrase,
            final String sslContextAlgorithm,
            final DefaultSettings defaultSettings) throws SSLConnectionException {

        // The context is built first, so a missing store file or a wrong passphrase fails before
        // any factory is created.
        SSLContext sslContext = initializeSSLContext(keyManagerStoreInstanceType, keyManagerStorePath,
                keyManagerStorePassphrase, trustManagerStoreInstanceType, trustManagerStorePath,
                trustManagerStorePassphrase, sslContextAlgorithm);

        ConnectionFactory connectionFactory = new ConnectionFactory();
        // Settings are applied before the TLS context, so the client-certificate context below
        // replaces any TLS setup from an amqps URI.
        processDefaultSettings(connectionFactory, defaultSettings);

        connectionFactory.useSslProtocol(sslContext);
        // Hostname checking is added on top of the certificate checks done by the trust store.
        connectionFactory.enableHostnameVerification();
        logger.info("Created secured ConnectionFactory requiring both server and client certificates");
        return connectionFactory;
    }
}
