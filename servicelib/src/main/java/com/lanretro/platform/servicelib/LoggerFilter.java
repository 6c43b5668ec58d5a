/*
 * Servlet filter that copies three request headers into the SLF4J MDC, so log lines written while
 * the request is handled carry session, customer and domain ids, then clears them once the chain
 * returns.
 */
package com.lanretro.platform.servicelib;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;

/**
 * Sets MDC attributes from incoming request headers.
 *
 */
public class LoggerFilter implements Filter {
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        // Nothing to do here.
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // The cast assumes an HTTP request; an absent header makes getHeader return null.
        HttpServletRequest req = (HttpServletRequest) request;
        String sessionId = req.getHeader("x-epmp-session-id");
        String customerId = req.getHeader("x-epmp-customer-id");
        String domainId = req.getHeader("x-epmp-domain-id");

        MDC.put("sessionId", sessionId);
        MDC.put("customerId", customerId);
        MDC.put("domainId", domainId);

        try {
          chain.doFilter(request, response);
        } finally {
          // MDC is per thread and servlet threads are reused, so removing in finally, even when
          // the chain throws, keeps ids out of the next request; jti and clientId are cleared too,
          // though this filter never sets them.
          MDC.remove("sessionId");
          MDC.remove("customerId");
          MDC.remove("domainId");
          MDC.remove("jti");
          MDC.remove("clientId");
        }
    }

    @Override
    public void destroy() {
        // Nothing to do here.
    }
}
