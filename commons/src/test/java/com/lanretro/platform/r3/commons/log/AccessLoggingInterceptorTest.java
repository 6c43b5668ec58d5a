/*
 * Tests AccessLoggingInterceptor woven as an aspect onto Api through a Spring AspectJ proxy. Each
 * test calls the proxy, then checks the MDC copy the target took inside the call, the lines
 * captured by a list appender on the "access-test" logger, and the counters and timers in the
 * metrics. Setup builds the interceptor, proxy and appender before each test; teardown detaches
 * the appender and clears the MDC so nothing carries into the next test.
 */
package com.lanretro.platform.r3.commons.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.codahale.metrics.MetricRegistry;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.tokens.TestTokenBuilder;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.r3.commons.core.metrics.DefaultMetrics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccessLoggingInterceptorTest {

    /**
     * Each method stores the MDC it sees while running, so a test can compare the context inside
     * the call with the context after it returns.
     */
    public static class Api {
        Map<String, String> mdc;
        String header;

        @AccessLogging(processSessionId = true)
        public String handle(final HttpServletRequest request) {
            mdc = MDC.getCopyOfContextMap();
            return "ok";
        }

        @AccessLogging(processSessionId = true)
        public void onMessage(final Message message) {
            mdc = MDC.getCopyOfContextMap();
        }

        /**
         * With the interceptor's additional entries, the test expects body's password and token
         * fields masked, pin masked whole, authHeader logged as its client id, and sessionId kept
         * out of the log line but put into the MDC.
         */
        @AccessLogging(piiName = "body;password", accessTokens = "authHeader")
        public String login(final String authHeader, final String body, final String pin, final String sessionId) {
            mdc = MDC.getCopyOfContextMap();
            header = authHeader;
            return "done";
        }

        /**
         * Throws a checked exception that the method declares, so the test can check the proxy
         * rethrows it unwrapped.
         */
        @AccessLogging
        public void fail() throws IOException {
            throw new IOException("down");
        }
    }

    /**
     * JUnit 5 makes a new test instance for each test by default, so every test starts with a
     * fresh registry and zero counts.
     */
    private final DefaultMetrics metrics = new DefaultMetrics(new MetricRegistry(), new HashMap<>(), false);
    private final ListAppender<ILoggingEvent> log = new ListAppender<>();
    private final Api target = new Api();
    private Api api;

    @BeforeEach
    void proxy() {
        AccessLoggingInterceptor interceptor = new AccessLoggingInterceptor("access-test", true, metrics);
        // Adds body's token field and the whole pin parameter to the masked entries, as the login
        // test's expected line shows.
        interceptor.setAdditionalPiiEntries("body;token#pin");
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.addAspect(interceptor);
        api = factory.getProxy();
        // Started before it is attached because a logback appender that is not started keeps no
        // events.
        log.start();
        ((Logger) LoggerFactory.getLogger("access-test")).addAppender(log);
    }

    /**
     * The logger is shared across tests, so leaving the appender attached would let later tests
     * write into this list.
     */
    @AfterEach
    void clear() {
        ((Logger) LoggerFactory.getLogger("access-test")).detachAppender(log);
        MDC.clear();
    }

    private String line(final int index) {
        return log.list.get(index).getFormattedMessage();
    }

    @Test
    void requestHeadersFillTheContextForTheCallOnly() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/r3/things");
        request.addHeader("x-epmp-session-id", "s1");
        request.addHeader("x-epmp-customer-id", "c1");
        request.addHeader("x-epmp-domain-id", "d1");
        request.addHeader("Authorization", OAuth2Tools.encodeBasicAuthorizationHeader("client-1", "pw"));

        api.handle(request);

        // Inside the call the MDC holds the three headers plus the client id taken from the Basic
        // Authorization header.
        assertEquals(Map.of("sessionId", "s1", "customerId", "c1", "domainId", "d1", "clientId", "client-1"), target.mdc);
        // The context is cleared again once the call returns.
        assertNull(MDC.get("sessionId"));
        assertTrue(line(0).startsWith("{op=in , CN=Api, MN=handle, uri=/r3/things, request="));
    }

    @Test
    void messageBearerTokenGivesJtiAndClientIdAndAMissingSessionIdIsMadeUp() throws Exception {
        Token token = new TestTokenBuilder("c1", "d1", "urn:svc").clientId("client-2").build();
        MessageProperties properties = new MessageProperties();
        properties.setHeader("Authorization", "Bearer " + token.getTokenId());

        api.onMessage(new Message(new byte[0], properties));

        assertEquals(token.getJti(), target.mdc.get("jti"));
        assertEquals("client-2", target.mdc.get("clientId"));
        // No session id header was sent, yet the MDC still gets a non-empty one.
        assertFalse(target.mdc.get("sessionId").isEmpty());
    }

    @Test
    void piiAndAccessTokensAreMaskedInTheLogButReachTheMethodUnchanged() {
        String header = OAuth2Tools.encodeBasicAuthorizationHeader("client-9", "topsecret");

        assertEquals("done", api.login(header, "{\"user\":\"bob\",\"password\":\"pw\",\"token\":\"t\"}", "1234", "s7"));

        // Masking touches only the log line: the method receives the raw header.
        assertEquals(header, target.header);
        assertEquals("s7", target.mdc.get("sessionId"));
        assertEquals("client-9", target.mdc.get("clientId"));
        assertEquals("{op=in , CN=Api, MN=login, authHeader=client-9, "
                + "body={\"user\":\"bob\",\"password\":\"****\",\"token\":\"****\"}, pin=****}", line(0));
        // Metric names are built as api-<method>-success-counter and api-<method>-timer.
        assertEquals(1, metrics.counter("api-login-success-counter").getCount());
        assertEquals(1, metrics.timer("api-login-timer").getCount());
    }

    @Test
    void failureIsLoggedCountedAndRethrownUnchanged() {
        IOException e = assertThrows(IOException.class, () -> api.fail());

        assertEquals("down", e.getMessage());
        // The second captured event is the error line, with a duration and the exception message;
        // the failure counter is named api-<method>-fail-counter.
        assertTrue(line(1).startsWith("{op=err , CN=Api, MN=fail, duration=") && line(1).endsWith(", error=down}"));
        assertEquals(1, metrics.counter("api-fail-fail-counter").getCount());
    }
}
