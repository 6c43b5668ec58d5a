/*
 * Sends StatsD lines as UDP datagrams without blocking callers: send queues each message for a
 * single daemon worker thread, which writes it to a connected DatagramChannel. start must open the
 * channel first, since messages handled before that are dropped. stop lets the queue drain for a
 * bounded time and then closes the channel; after that the executor rejects sends, and each
 * rejection is logged.
 */
package com.lanretro.platform.r3.commons.core.metrics.reporters.statsd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(UdpClient.class);
    private final String hostname;
    private final int port;
    private final ExecutorService executor;
    private DatagramChannel datagramChannel;

    public UdpClient(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
        // One worker keeps datagrams in send order; at most 100 messages wait, and when the queue
        // is full execute throws RejectedExecutionException, which send catches and logs, dropping
        // that message.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(100, true),
                new ThreadFactory() {
                    final ThreadFactory delegate = Executors.defaultThreadFactory();

                    @Override
                    public Thread newThread(final Runnable runnable) {
                        Thread result = delegate.newThread(runnable);
                        result.setName("statsd-" + result.getName());
                        // Daemon threads let the JVM exit even if stop is never called.
                        result.setDaemon(true);
                        return result;
                    }
                });
    }

    public void start() throws IOException {
        // Opening only when no channel exists makes repeated start calls harmless; connect fixes
        // the destination, so each write sends one datagram there without an address.
        if (datagramChannel == null) {
            datagramChannel = DatagramChannel.open();
            datagramChannel.connect(new InetSocketAddress(hostname, port));
        }
    }

    public void stop() {
        try {
            executor.shutdown();
            try {
                // Gives queued sends five seconds to finish, then interrupts them and waits five
                // more before logging an error.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        LOGGER.error("{}: ScheduledExecutorService did not terminate",
                                getClass().getSimpleName());
                    }
                }
            }
            catch (InterruptedException ie) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        catch (Exception e) {
            LOGGER.warn("executor shutdown failed", e);
        }
        // Closed after the executor wait so that queued messages can still be written during it.
        if (datagramChannel != null) {
            try {
                datagramChannel.close();
            }
            catch (Exception e) {
                LOGGER.warn("datagram channel failed to close", e);
            }
        }
    }

    public void send(final String message) {
        try {
            executor.execute(() -> blockingSend(message));
        }
        catch (Exception e) {
            LOGGER.warn("failed to send message", e);
        }
    }


    public void blockingSend(final String message) {
        // With no channel yet or a null message, nothing is sent and nothing is logged.
        if (datagramChannel != null && message != null) {
            try {
                final byte[] sendData = (message.getBytes(StandardCharsets.UTF_8));
                datagramChannel.write(ByteBuffer.wrap(sendData));
            }
            catch (AsynchronousCloseException e) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("connection is closed", e);
                }
            }
            catch (NotYetConnectedException | ClosedChannelException e) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("connection is not established", e);
                }
            }
            catch (PortUnreachableException ignored) { // NOPMD
                // no action
            }
            catch (Exception e) {
                LOGGER.warn("send failed", e);
            }
        }
    }
}
