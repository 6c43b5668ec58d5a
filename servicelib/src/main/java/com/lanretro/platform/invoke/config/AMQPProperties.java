/*
 * Holds the exchange name and integer timeout that Jackson binds from the amqpProps object of one
 * remote service entry.
 */
package com.lanretro.platform.invoke.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON keys are skipped instead of failing the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AMQPProperties {
    private String exchange;
    private int timeout;

    public String getExchange() {
        return exchange;
    }
    
    public void setExchange(final String exchange) {
        this.exchange = exchange;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }
}
