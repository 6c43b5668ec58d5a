/*
 * Models one Global Catalog broker resource read by Jackson, checks that it is usable and turns
 * its addresses into a single comma-separated string. toAddressesString relies on validate having
 * passed, since a null addresses list would throw.
 */
package com.lanretro.platform.r3.gc.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An "amqp_broker" row of the Global Catalog resources collection, e.g.
 * {"_id":"b1","site_id":"s1","resource_type":"amqp_broker","addresses":[{"host":"h1","port":5672}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Broker {

    private String _id;
    private List<HostPort> addresses;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<HostPort> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<HostPort> addresses) {
        this.addresses = addresses;
    }

    /**
     * A broker needs an id and at least one address with a host.
     */
    public boolean validate() {
        // An address list holding h1 and an empty host fails, and so does an empty list.
        return _id != null && addresses != null && !addresses.isEmpty()
                && addresses.stream().allMatch(a -> a.getHost() != null && !a.getHost().isEmpty());
    }

    /**
     * Gives "h1:5672,h2:5672", the form RabbitMQ's Address.parseAddresses reads.
     */
    public String toAddressesString() {
        // A port of 0, which is what an address without a port gets, drops the colon: h1 with 5672
        // and h2 without a port give h1:5672,h2.
        return addresses.stream().map(a -> a.getPort() > 0 ? a.getHost() + ":" + a.getPort() : a.getHost())
                .collect(Collectors.joining(","));
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostPort {
        private String host;
        /**
         * A primitive, so a missing port reads as 0.
         */
        private int port;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
}
