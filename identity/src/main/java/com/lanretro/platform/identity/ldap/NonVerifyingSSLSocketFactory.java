/*
 * SSLSocketFactory whose TLS context has a trust manager with check methods that return without
 * throwing, so a handshake goes ahead whatever certificate chain the server shows. Every socket
 * and cipher-suite method forwards to that context's own factory. The static getDefault hands out
 * one shared instance.
 */
package com.lanretro.platform.identity.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that accepts any server certificate. JNDI's LDAP provider creates it through
 * the static getDefault() named by "java.naming.ldap.factory.socket" when ldap.insecure is set.
 */
public class NonVerifyingSSLSocketFactory extends SSLSocketFactory {
    /** JNDI asks for the factory on every connection; one is enough. */
    private static final NonVerifyingSSLSocketFactory DEFAULT = new NonVerifyingSSLSocketFactory();

    /**
     * The socket factory of the custom context. Every override forwards to it.
     */
    private final SSLSocketFactory delegate;

    public NonVerifyingSSLSocketFactory() {
        try {
            // Null key managers mean no client certificate is offered. A null SecureRandom leaves
            // the provider's default in place.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked because the constructor also runs in the static DEFAULT
            // initializer, where a checked exception can't escape. A failure there stops the class
            // from loading.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hides SocketFactory.getDefault rather than overriding it. JNDI finds it by calling
     * getDefault on the class named in the environment.
     */
    public static SocketFactory getDefault() {
        return DEFAULT;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
