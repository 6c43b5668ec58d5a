/*
 * Describes one remote service as Jackson binds it: a type string plus optional HTTP and AMQP
 * property blocks, held by service name in RemoteServicesConfigs.
 */
package com.lanretro.platform.invoke.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteServiceConfig {
    /**
     * Kept as a free string; nothing here checks it against InvokerType, so any value
     * deserializes.
     */
    private String type;
    private HttpProperties httpProps;
    private AMQPProperties amqpProps;
    
    public HttpProperties getHttpProps() {
        return httpProps;
    }
    
    public void setHttpProps(final HttpProperties httpProps) {
        this.httpProps = httpProps;
    }

    public AMQPProperties getAmqpProps() {
        return amqpProps;
    }

    public void setAmqpProps(final AMQPProperties amqpProps) {
        this.amqpProps = amqpProps;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }
    
    //Supported transport types.
    public static enum InvokerType {
        HTTP,
        AMQP
    };
   
}
