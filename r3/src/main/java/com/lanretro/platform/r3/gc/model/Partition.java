/*
 * A Jackson-bound model of a partition record: its id, AMQP virtual host, site id, a list of typed
 * resource references and routing metadata strings, with unknown JSON properties ignored. The
 * nested ResourceReference pairs a resource id with a type string, and getBrokerId scans the
 * partition's resources to pick out its broker.
 */
package com.lanretro.platform.r3.gc.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Partition {

    private String _id;
    private String amqp_vhost;
    private String site_id;
    private List<ResourceReference> resources;
    private List<String> r3_routing_metadata;

    public Partition() {
    }

    /**
     * Leaves site_id null, so callers that need it must also call setSite_id. Both lists are
     * stored by reference as passed.
     */
    public Partition(String _id, String amqp_vhost, List<ResourceReference> resources, List<String> r3_routing_metadata) {
        this._id = _id;
        this.amqp_vhost = amqp_vhost;
        this.resources = resources;
        this.r3_routing_metadata = r3_routing_metadata;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getAmqp_vhost() {
        return amqp_vhost;
    }

    public void setAmqp_vhost(String amqp_vhost) {
        this.amqp_vhost = amqp_vhost;
    }

    public String getSite_id() {
        return site_id;
    }

    public void setSite_id(String site_id) {
        this.site_id = site_id;
    }

    public List<ResourceReference> getResources() {
        return resources;
    }

    public void setResources(List<ResourceReference> resources) {
        this.resources = resources;
    }

    /**
     * Collects the ids of every resource whose type is exactly "amqp_broker", in list order, and
     * returns the first, or null when none match. For example, resources [(a, queue), (b,
     * amqp_broker), (c, amqp_broker)] yield "b". The resources list must be set and each entry
     * needs a non-null type, because the loop dereferences both.
     */
    public String getBrokerId() {
        List<String> brokerResourceIds = new ArrayList<>();

        for(ResourceReference r : getResources()){
            if ((r.getResource_type()).equals("amqp_broker")){
                brokerResourceIds.add(r.getResource_id());
            }
        }

        if (brokerResourceIds.size()==0)
            return null;
        else
            return brokerResourceIds.get(0);
    }


    public List<String> getR3_routing_metadata() {
        return r3_routing_metadata;
    }

    public void setR3_routing_metadata(List<String> r3_routing_metadata) {
        this.r3_routing_metadata = r3_routing_metadata;
    }

    @Override
    public String toString() {
        // Only the id and vhost are printed, so site, resources and metadata stay out of log lines
        // that use this.
        return String.format("_id:%s, amqp_Vhost:%s", this._id,
                this.amqp_vhost);
    }

    public boolean validate(){
        return true;
    }

    public static class ResourceReference{

        private String resource_id;
        private String resource_type;

        public ResourceReference() {
        }

        public ResourceReference(String resource_id, String resource_type) {
            this.resource_id = resource_id;
            this.resource_type = resource_type;
        }

        public String getResource_id() {
            return resource_id;
        }

        public void setResource_id(String resource_id) {
            this.resource_id = resource_id;
        }

        public String getResource_type() {
            return resource_type;
        }

        public void setResource_type(String resource_type) {
            this.resource_type = resource_type;
        }
    }

}
