/*
 * Holds the connection factory, admin, broker addresses and virtual host that RabbitMQ reads
 * through its getters. The fields are filled either from ready-made objects or by init, which
 * builds a new factory from credentials. Calling init again swaps every field over to a new
 * broker. Each factory the connector installs gets a recovery listener that logs when recovery
 * starts and when it completes.
 */
package com.lanretro.platform.servicelib.rabbitmq;

import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.DefaultMessagePropertiesConverter;

public class RabbitMQConnector {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQConnector.class);

    protected CachingConnectionFactory connectionFactory;
    protected RabbitAdmin admin;
    /**
     * Both constructors overwrite these defaults.
     */
    protected String addresses = "";
    protected String virtualHost = "/";

    /**
     * The factory is used as given and no test connection is made. connectionFactory must be non-null, because a
     * recovery listener is set on it.
     */
    public RabbitMQConnector(final CachingConnectionFactory connectionFactory, final RabbitAdmin admin,
            final String addresses, final String virtualHost) {
        this.connectionFactory = connectionFactory;
        setRecoveryListener(connectionFactory);
        this.admin = admin;
        this.addresses = addresses;
        this.virtualHost = virtualHost;
    }

    /**
     * All setup goes through init, so an exception there means no connector is created.
     */
    public RabbitMQConnector(final String username, final String password,
            final String addresses, final String virtualHost, final int channelCacheSize)
            throws Exception {
        init(username, password, addresses, virtualHost, channelCacheSize);
    }

    public synchronized void init(final String username, final String password,
            final String addresses, final String virtualHost, final int channelCacheSize)
            throws Exception {
        CachingConnectionFactory newFactory = new CachingConnectionFactory();
        newFactory.setUsername(username);
        newFactory.setPassword(password);
        newFactory.setAddresses(addresses);
        newFactory.setVirtualHost(virtualHost);
        newFactory.setChannelCacheSize(channelCacheSize);
        // The test connection only checks that the broker can be reached. On failure the error is
        // logged and the new factory is still installed, along with its addresses and virtual
        // host.
        try {
            Connection testConnection = newFactory.createConnection();
            testConnection.close();
        } catch (AmqpException e) {
            // log and keep going
            logger.error("unable to set RabbitMQConnector to " + addresses, e);
        }

        // set new factory into place
        if (connectionFactory != null) {
            // The previous factory is destroyed before the replacement takes its place.
            connectionFactory.destroy();
        }
        connectionFactory = newFactory;
        setRecoveryListener(connectionFactory);
        // A new admin is built on the new factory, so admins obtained before this call stay bound
        // to the old factory.
        admin = new RabbitAdmin(connectionFactory);
        this.addresses = addresses;
        this.virtualHost = virtualHost;
    }

    public String getAddresses() {
        return addresses;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public RabbitAdmin getAdmin() {
        return admin;
    }

    /**
     * Like RabbitMQ.getTemplate, each call installs a fresh converter on the admin's template.
     */
    public RabbitTemplate getTemplate() {
        if (null == admin) {
            logger.warn("admin was null. returning null template.");
            return null;
        }
        RabbitTemplate template = admin.getRabbitTemplate();
        DefaultMessagePropertiesConverter messagePropertiesConverter = new DefaultMessagePropertiesConverter();
        template.setMessagePropertiesConverter(messagePropertiesConverter);
        return template;
    }

    public CachingConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * The callbacks call getConnectionFactory() when they fire, so they report the host and
     * virtual host of whichever factory this connector holds at that moment.
     */
    private void setRecoveryListener(CachingConnectionFactory factory) {
        factory.setRecoveryListener(new RecoveryListener() {

            @Override
            public void handleRecovery(Recoverable recoverable) {
                logger.warn("Spring AMQP recovery completed to [{}:{}]!", getConnectionFactory().getHost(), getConnectionFactory().getVirtualHost());
            }

            @Override
            public void handleRecoveryStarted(Recoverable recoverable) {
                logger.warn("Spring AMQP attempting recovery to [{}:{}]...", getConnectionFactory().getHost(), getConnectionFactory().getVirtualHost());
            }
        });
    }
}
