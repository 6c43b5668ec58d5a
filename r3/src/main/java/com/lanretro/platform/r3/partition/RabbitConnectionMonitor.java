/*
 * Watches the connections of one Spring AMQP connection factory. The constructor registers the
 * monitor as a connection listener, so each connection the factory creates gets a listener that
 * logs blocked and unblocked events, and closes and shutdowns are logged too. isConnected() checks
 * the broker by asking the factory for a connection and testing whether it is open.
 */
package com.lanretro.platform.r3.partition;

import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionListener;

public class RabbitConnectionMonitor implements ConnectionListener {
    private static final Logger logger = LoggerFactory.getLogger(RabbitConnectionMonitor.class);

    private final ConnectionFactory connectionFactory;

    /**
     * A null factory is rejected up front, because the listener registration below would otherwise
     * fail.
     */
    public RabbitConnectionMonitor(final ConnectionFactory connectionFactory) {
        if (connectionFactory == null) {
            throw new IllegalArgumentException("connectionFactory cannot be null");
        }
        this.connectionFactory = connectionFactory;
        this.connectionFactory.addConnectionListener(this);
    }

    /**
     * A failure to get a connection is logged with the vhost and port and reported as false
     * instead of being thrown.
     */
    public boolean isConnected() {
        try {
            Connection connection = connectionFactory.createConnection();
            return ((connection != null) && connection.isOpen());
        } catch (AmqpException e) {
            logger.warn("Failed to connect to RabbitMQ vhost: {}, port: {}",
                       connectionFactory.getVirtualHost(), connectionFactory.getPort());
            return false;
        }
    }

    @Override
    public void onCreate(Connection connection) {
        // The label is captured once so that both blocked callbacks log the same connection name.
        final String name = connection.toString();
        connection.addBlockedListener(new BlockedListener() {
            @Override
            public void handleUnblocked() throws IOException {
                logger.warn("RabbitMQ connection has been unblocked on {}", name);
            }

            @Override
            public void handleBlocked(String reason) throws IOException {
                logger.warn("RabbitMQ connection has been blocked on {}: {}", name, reason);
            }
        });
        logger.info("Added RabbitMQ blocked listener to connection {}", name);
    }

    @Override
    public void onClose(Connection connection) {
        logger.warn("RabbitMQ connection {} has been closed", connection);
    }

    @Override
    public void onShutDown(ShutdownSignalException signal) {
        // The signal is passed as the last argument with no matching placeholder, so SLF4J logs it
        // as a throwable with its stack trace.
        logger.warn("Received ShutdownSignalException", signal);
    }
}
