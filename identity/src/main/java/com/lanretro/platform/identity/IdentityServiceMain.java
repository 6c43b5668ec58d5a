/*
 * Starts the identity service as a Spring Boot application, either through main or, through
 * SpringBootServletInitializer, when deployed into an external servlet container. It also listens
 * for two container events and logs startup, with the bound port, and shutdown. Each is logged
 * both to the class logger and to a separate "lifecycle" logger tagged with start and stop
 * markers.
 */
package com.lanretro.platform.identity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

/**
 *
 * Identity Service main class. <br>
 *
 */
@SpringBootApplication
public class IdentityServiceMain extends SpringBootServletInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityServiceMain.class);
    /**
     * Separate logger, so lifecycle messages can be routed apart from ordinary class output.
     */
    private static final Logger LIFECYCLE = LoggerFactory.getLogger("lifecycle");

    private static final Marker Started = MarkerFactory.getMarker("app/start");
    private static final Marker Stopped = MarkerFactory.getMarker("app/stop");

    @Override
    protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
        // Used when deployed as a WAR; registers this class as the configuration source, just as
        // main does.
        return application.sources(IdentityServiceMain.class);
    }

    /**
     * entry point for IdentityService application.
     *
     * @param args
     *            command line arguments for identity service
     */
    public static void main(final String[] args) {
        SpringApplication.run(IdentityServiceMain.class, args);
    }


    /**
     * onApplicationEvent.
     * @param event web server initialized event
     */
    @EventListener
    public void onApplicationEvent(final ServletWebServerInitializedEvent event) {
        // status_id is set only around the two log calls and removed right after, so it doesn't
        // leak into later log lines on the same thread.
        MDC.put("status_id", "1");
        // The port actually bound, which differs from the configured one when port 0 asks for a
        // random port.
        final int port = event.getWebServer().getPort();
        LOGGER.info("Identity Service startup completed; using local port {}", port);
        LIFECYCLE.info(Started, "Identity Service startup completed; using local port {}", port);
        MDC.remove("status_id");
    }

    /**
     * onShutdown.
     * @param event app shutdown event
     */
    @EventListener
    public void onShutdown(final ContextClosedEvent event) {
        MDC.put("status_id", "1");
        LOGGER.info("Identity Service application shutdown completed");
        LIFECYCLE.info(Stopped, "Identity Service application shutdown completed");
        MDC.remove("status_id");
    }
}
