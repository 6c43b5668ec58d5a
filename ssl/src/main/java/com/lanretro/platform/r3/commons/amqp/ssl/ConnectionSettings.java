package com.lanretro.platform.r3.commons.amqp.ssl;

/**
 * The default settings to connect AMQP
 */
public interface ConnectionSettings {

    /**
     * Get the host
     *
     * @return
     */
    public String host();

    /**
     * Get the virtual host
     *
     * @return
     */
    public String virtualHost();

    /**
     * Get the port
     *
     * @return
     */
    public Integer port();

    /**
     * Get the username
     *
     * @return
     */
    public String username();

    /**
     * get the password
     *
     * @return
     */
    public String password();

    /**
     * get the uri
     *
     * @return
     */
    public String uri();
}
