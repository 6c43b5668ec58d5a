/*
 * Fetches a customer document from the global catalog over HTTP and turns it into a Domain for one
 * domain id. postConstruct must be called first, because it builds and starts the
 * HttpGlobalCatalogClient that every lookup uses. Each lookupPartition call creates a
 * LookupCustomerCommand, whose execute goes straight to getFallback. getFallback fetches the
 * "customers" document, turns a 404 into a blacklist marker and other HTTP or protocol errors into
 * null, then scans the document's domains. Routing metadata from the customer level and from the
 * matching domain is merged without duplicates.
 */
package com.lanretro.platform.r3.gc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.lanretro.platform.identity.util.IdentitySupportProperties;
import com.lanretro.platform.r3.commons.gc.HttpGlobalCatalogClient;
import com.lanretro.platform.r3.config.GlobalCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCCustomerRepository implements ICustomerRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(GCCustomerRepository.class);

    /**
     * Passed to every getDocument call; the static block fills it once with stale=true.
     */
    private static final Map<String, String> GC_PARAMETERS;

    private static String NAMESPACEPREFIX = "r3cc";

    private static String PARTITIONID = "partition_id";

    private static String STATUS = "status";
    
    private static String R3_ROUTING_METADATA = "r3_routing_metadata";
    
    static {
        final Map<String, String> parameters = new TreeMap<String, String>();
        parameters.put("stale", "true");
        GC_PARAMETERS = parameters;
    }

    private String scheme;
    private String host;
    private int port;
    private String path;
    private int cacheTTL;

    private Credentials credentials;

    private HttpGlobalCatalogClient gcClient;

    /**
     * Copies connection settings only; the HTTP client is created later, in postConstruct.
     */
    public GCCustomerRepository(GlobalCatalog properties, IdentitySupportProperties identitySupportProperties) {
        this.scheme = properties.getScheme();
        this.host = properties.getHost();
        this.port = properties.getPort();
        this.path = properties.getPath();
        this.credentials = new UsernamePasswordCredentials(properties.getUsername(), properties.getPassword());
        this.cacheTTL= properties.getDistributedCacheTTL();
    }

    /**
     * Because of the null check, a second call keeps the running client; the field is assigned
     * only after startup() returns.
     */
    public synchronized void postConstruct() {
        if (this.gcClient == null) {
            final HttpGlobalCatalogClient globalCatalogClient = new HttpGlobalCatalogClient();
            globalCatalogClient.setScheme(scheme);
            globalCatalogClient.setHost(host);
            globalCatalogClient.setPort(port);
            globalCatalogClient.setBasePath(path);
            globalCatalogClient.setCredentials(credentials);
            globalCatalogClient.startup();
            this.gcClient = globalCatalogClient;

            LOGGER.info("Initialized Global Catalog client with {}:{}", host, port);
        }
    }

    private class LookupCustomerCommand {

        private String customerId;
        private String domainId;
        private String sessionId;

        public LookupCustomerCommand(final String customerId, final String domainId,
                final String sessionId) {
            this.customerId = customerId;
            this.domainId = domainId;
            this.sessionId = sessionId;
        }

        /**
         * Delegates straight to getFallback, so each lookup makes one getDocument call.
         */
        protected Domain execute() throws Exception {
            return getFallback();
        }

        protected Domain getFallback() {

            JsonNode customerNode = null;
            try {
                // Only HttpResponseException and ClientProtocolException are caught here; any
                // other exception propagates out of execute to the caller.
                customerNode = gcClient.getDocument("customers", this.customerId, GC_PARAMETERS,
                        sessionId);
            } catch (HttpResponseException ex) {

                LOGGER.warn("HttpResponseException: Error fetching customer details from GC, customerId:{}, domainId:{}, sessionId:{}, Error: {}", customerId, domainId, sessionId, ex.getMessage());
                // A 404 yields a marker Domain with status "blacklist_domain", which
                // CustomerRepository caches. Any other status yields a plain null, which is not
                // cached.
                if (404 == ex.getStatusCode()) {
                    // No partition id, so an unknown customer is never routed by its domain id.
                    return new Domain("blacklist_domain", null);
                }
                return null;

            } catch (ClientProtocolException cpe) {
                LOGGER.warn("Error fetching customer details from GC, customerId:{}, domainId:{}, sessionId:{}, Error: {}", customerId, domainId, sessionId, cpe.getMessage());
                return null;
            }

            return lookupPartition(this.customerId, this.domainId, customerNode);

        }

        /**
         * Returns null for null inputs, for a document without a non-empty "domains" array, or
         * when no domain has both "partition_id" and an "id" equal to domainId. The first match
         * wins, and a missing "status" is reported as "active".
         */
        private Domain lookupPartition(final String customerId, final String domainId,
                final JsonNode customerNode) {
            List<String> routing_metadata = new ArrayList<String>();
            if (customerId == null || domainId == null || customerNode == null) {
                return null;
            }
            // Customer-level metadata is collected first, so it comes before domain-level entries.
            // A value here that is not an array is logged and ignored.
            if (customerNode.has(R3_ROUTING_METADATA)) {
                JsonNode routingMetadataNode = customerNode.get(R3_ROUTING_METADATA);
                if (!routingMetadataNode.isArray()) {
                    LOGGER.error("Error parsing {} from customer node", R3_ROUTING_METADATA);
                } else {
                    extractRoutingData(routing_metadata, (ArrayNode)routingMetadataNode);
                }
            }
            ArrayNode domainsNode = (ArrayNode) customerNode.get("domains");
            if (!customerNode.has("domains") || domainsNode.size() == 0) {
                LOGGER.warn("Customer does not have domains, customerId: {}", customerId);
                return null;
            }
            for (final JsonNode domain : domainsNode) {
                if (domain.has("id") && domain.has(PARTITIONID) && domain.get("id").asText()
                                .equals(domainId)) {
                    if (domain.has(R3_ROUTING_METADATA)) {
                        JsonNode routingMetadataNode = domain.get(R3_ROUTING_METADATA);
                        // Unlike the customer level, a domain-level value that is not an array is
                        // skipped without logging.
                        if (routingMetadataNode.isArray()) {
                            extractRoutingData(routing_metadata, (ArrayNode)routingMetadataNode);
                        }
                    }

                    if (!domain.has(STATUS)) {
                        LOGGER.warn("Domain does not have status field, customerId: {}, domainId: {}", customerId, domainId);
                        return new Domain("active", domain.get(PARTITIONID).asText(), routing_metadata);                    
                    }
                    else {
                        return new Domain(domain.get(STATUS).asText(), domain.get(PARTITIONID).asText(), routing_metadata);

                    }
           
                }
            }

            return null;

        }
    }

    /**
     * Appends each element's text in order unless it is already present; for example, existing [a,
     * b] plus [b, c] gives [a, b, c].
     */
    private void extractRoutingData(List<String> routing_metadata, ArrayNode routingMetadataNode) {
        for (JsonNode rm: routingMetadataNode) {
            if (!routing_metadata.contains(rm.asText())) {
                routing_metadata.add(rm.asText());
            }            
        }
    }

    @Override
    public Domain lookupPartition(final String customerId, final String domainId,
            final String sessionId) throws Exception {
        // A new command is built per call, so lookups share no per-request state, only gcClient.
        return new LookupCustomerCommand(customerId, domainId, sessionId).execute();
    }
}
