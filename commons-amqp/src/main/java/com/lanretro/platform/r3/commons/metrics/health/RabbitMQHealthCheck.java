/*
 * Reports RabbitMQ health from the last connection the factory announced. The constructor
 * registers this check as a listener on the factory, so onCreate stores each new connection and
 * onClose clears it only when the closed one is the one stored; check reads that shared reference.
 * Until a connection is created, check reports unhealthy.
 */
package com.lanretro.platform.r3.commons.metrics.health;

import com.codahale.metrics.health.HealthCheck;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionListener;

public class RabbitMQHealthCheck extends HealthCheck implements ConnectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQHealthCheck.class);
    /**
     * Holds the latest connection; the listener callbacks write it and check reads it.
     */
    private final AtomicReference<Connection> connection = new AtomicReference<Connection>();
    private final ConnectionFactory connectionFactory;

    public RabbitMQHealthCheck(final ConnectionFactory connectionFactory) {
        if (connectionFactory == null) {
            throw new IllegalArgumentException("connectionFactory cannot be null");
        }

        this.connectionFactory = connectionFactory;
        this.connectionFactory.addConnectionListener(this);
    }

    /**
     * Check service availability.
     *
     * @return HealthCheck Result
     * @throws Exception for all possible Exceptions in healthCheck
     */
    @Override
    protected Result check() throws Exception {
        Connection rabbitmqConnection = connection.get();
        // Null means no connection was created yet or onClose cleared it; a stored connection must
        // also still report open.
        if (rabbitmqConnection != null && rabbitmqConnection.isOpen()) {
            return Result.healthy("RabbitMQ connection is opened");
        } else {
            LOGGER.warn("Health Check Warning: RabbitMQ connection is unhealthy");
            return Result.unhealthy("RabbitMQ connection is closed");
        }
    }

    /**
     * When connection is created.
     *
     * @param connection connection
     */
    @Override
    public void onCreate(final Connection connection) {
        this.connection.set(connection);
        LOGGER.debug("Rabbitmq connection is created");
    }

    /**
     * When connection is closed.
     *
     * @param connection connection
     */
    @Override
    public void onClose(final Connection connection) {
        // Identity comparison keeps a late close of an older connection from clearing a newer one
        // that onCreate already stored.
        if (connection == this.connection.get()) {
            this.connection.set(null);
            LOGGER.debug("Rabbitmq connection is closed");
        }
    }
}
