/*
 * Holds the proxy settings that SepmServerDaoImpl reads from SEPM, with the password already
 * decrypted. An unset port is 0, and the authentication scheme starts as NONE.
 */
package com.lanretro.platform.hub.common;

/**
 * The proxy configured in SEPM: host, port, credentials (plain) and authentication scheme.
 */
public class SepmProxy {

    /**
     * SepmServerDaoImpl picks a constant by the trimmed, upper-cased database text, so each stored
     * scheme name must match a constant's name exactly.
     */
    public enum AuthSchema { NONE, BASIC, NTLM }

    private String host;
    private int port;
    private String username;
    private String password;
    private AuthSchema auth = AuthSchema.NONE;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public AuthSchema getAuth() { return auth; }
    public void setAuth(AuthSchema auth) { this.auth = auth; }
}
