package com.lanretro.platform.r3.commons.amqp.ssl;

/**
 * The default settings for AMQP connection
 */
public final class DefaultSettings implements ConnectionSettings {
    /**
     * Fields are final and copied once from the builder, so a built instance does not change if
     * the builder is later modified or reused.
     */
    private final String host;
    private final String virtualHost;
    private final int port;
    private final String username;
    private final String password;
    private final String uri;

    /**
     * Private so instances come only from Builder.build(); each value is read through the
     * builder's getter at construction time.
     */
    private DefaultSettings(Builder builder) {
        this.host = builder.host();
        this.virtualHost = builder.virtualHost();
        this.port = builder.port();
        this.username = builder.username();
        this.password = builder.password();
        this.uri = builder.uri();
    }

    /**
     * The builder class
     */
    public static class Builder implements ConnectionSettings {

        /**
         * The builder also implements ConnectionSettings, so values can be read back before
         * build(); unset strings read as null.
         */
        private String host;
        private String virtualHost;
        /**
         * A primitive int, so an unset port reads as 0, and port() never returns null even though
         * the interface returns Integer.
         */
        private int port;
        private String username;
        private String password;
        private String uri;

        /**
         * Get the host. If the host value is not loaded when the method is called, the value will be null
         *
         * @return
         */
        @Override
        public String host() {
            return host;
        }

        /**
         * Set the host
         *
         * @param host
         * @return
         */
        public Builder host(String host) {
            // Setters return this for chaining; setting a value twice keeps the last one, and
            // passing null clears it.
            this.host = host;
            return this;
        }

        /**
         * Get the virtual host. If the virtual host is not loaded when the method is called, the value will be null
         *
         * @return
         */
        @Override
        public String virtualHost() {
            return virtualHost;
        }

        /**
         * Set the virtual host
         *
         * @param virtualHost
         * @return
         */
        public Builder virtualHost(String virtualHost) {
            this.virtualHost = virtualHost;
            return this;
        }

        /**
         * Get the port. If the port is not loaded when the method is called, the value will be 0
         *
         * @return
         */
        @Override
        public Integer port() {
            return port;
        }

        /**
         * Set the port
         *
         * @param port
         * @return
         */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * Get the username. If the username is not loaded when the method is called, the value will be null
         *
         * @return
         */
        @Override
        public String username() {
            return username;
        }

        /**
         * Set the username
         *
         * @param username
         * @return
         */
        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Get the password. If the password is not loaded when the method is called, the value will be null
         *
         * @return
         */
        @Override
        public String password() {
            return password;
        }

        /**
         * Set password
         *
         * @param password
         * @return
         */
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Get the uri. If the uri line is not loaded when the method is called, the value will be null
         *
         * @return
         */
        @Override
        public String uri() {
            return uri;
        }

        /**
         * Set uri string
         *
         * @param uri
         * @return
         */
        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Build the connection settings
         *
         * @return
         */
        public DefaultSettings build() {
            // Nothing is validated here; null strings and port 0 are carried into the result
            // unchanged.
            return new DefaultSettings(this);
        }
    }

    /**
     * This returns a Builder for AMQP connection settings
     *
     * @return
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get the host
     * @return
     */
    @Override
    public String host() {
        return this.host;
    }

    /**
     * Get the virtual host
     * @return
     */
    @Override
    public String virtualHost() {
        return this.virtualHost;
    }

    /**
     * Get the port
     * @return
     */
    @Override
    public Integer port() {
        // Boxed from the int field, so this is never null; it is 0 when the builder never set a
        // port.
        return this.port;
    }

    /**
     * Get the username
     *
     * @return
     */
    @Override
    public String username() {
        return this.username;
    }

    /**
     * Get the password
     * @return
     */
    @Override
    public String password() {
        return this.password;
    }

    /**
     * Get the uri
     * @return
     */
    @Override
    public String uri() {
        return this.uri;
    }
}
