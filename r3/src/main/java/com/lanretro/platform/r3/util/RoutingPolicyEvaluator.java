/*
 * Loads the route-policy JSON schema from the classpath once at construction and uses it to
 * validate route registration strings, logging the first reported error. It also picks a route for
 * a request. The metadata of the partition and of the customer's domain are merged, and the first
 * route in ascending map-key order whose policies all pass is returned. Metadata policies require
 * their value to be present; percentage policies pass at random with the given probability.
 */
package com.lanretro.platform.r3.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.lanretro.platform.r3.gc.CustomerRepository;
import com.lanretro.platform.r3.gc.Domain;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.route.R3Route;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingPolicyEvaluator {
  private static final Logger logger = LoggerFactory.getLogger(RoutingPolicyEvaluator.class);
  private static String POLICY = "policy";
  private static String VALUE = "value";
  private static String R3_ROUTING_METADATA = "r3_routing_metadata";
  private static String PERCENTAGE = "percentage";
  private JsonSchema policySchema;
  private CustomerRepository gcCustomerRepository;

  public RoutingPolicyEvaluator(final CustomerRepository customerRepository) throws IOException, ProcessingException {
    final InputStream inputStream = getClass().getClassLoader().getResourceAsStream("r3routes-schema.json");

    final JsonNode policySchemaJson = new ObjectMapper().readTree(inputStream);
    final JsonSchemaFactory policySchemaFactory = JsonSchemaFactory.byDefault();
    this.policySchema = policySchemaFactory.getJsonSchema(policySchemaJson);
    this.gcCustomerRepository = customerRepository;
  }

  public boolean validateJson(final String routesJson) {
    ProcessingReport processingReport;
    try {
      final JsonNode json = new ObjectMapper().readTree(routesJson);
      processingReport = policySchema.validate(json);
    } catch(Exception e) { // malformed JSON or schema processing failure
      logger.error("Error processing client registration JSON: [{}]", e.getMessage());
      return false;
    }
    if (!processingReport.isSuccess()) {
      String errorMessage = "Unknown parsing error";
      String errorField = "???";
      try {
        // Keeps the latest message text until one carrying an instance pointer is found. That
        // pointer, with leading slashes removed, names the field: "/routes/0" becomes "routes/0".
        Iterator itr = processingReport.iterator();
        while (itr.hasNext()) {
          final ProcessingMessage message = (ProcessingMessage) itr.next();
          errorMessage = message.asJson().get("message").asText().replaceAll("\"", "");
          if (message.asJson().has("instance")) {
            errorField = message.asJson().get("instance").get("pointer").asText().replaceAll("^/+", "");
            break;
          }
        }
        logger.error("Invalid policy registration JSON key [{}]: [{}]", errorField, errorMessage);
        return false;
      } catch (Exception e) {
        logger.error("Failed to parse policy registration JSON [{}]", e.getMessage());
      }
      return false;
    }
    return true;
  }

  @Nullable
  public R3Route evaluate(R3Partition r3Partition, SortedMap<Integer, R3Route> routeSortedMap, String customerId, String domainId, String sessionId) {
    if ((routeSortedMap == null) || (r3Partition == null)) {
      return null;
    }
    // A new list is built here so that appending domain metadata leaves the partition's own list
    // untouched.
    List<String> routingMetaData = new ArrayList<>(r3Partition.getRoutingMetaData());

    // get routing metadata from gc customer repository
    if (gcCustomerRepository != null) {
      Domain domain = gcCustomerRepository.lookupDomain(customerId, domainId, sessionId);
      if (domain != null) {
        routingMetaData.addAll(domain.getRoutingMetadata());
      }
    }

    logger.debug("Routing Metadata for customerId: [{}], domainId: [{}], sessionId: [{}], Metadata: [{}]", customerId, domainId, sessionId, routingMetaData.toString());

    // The sorted map iterates in ascending key order, so lower keys win when several routes would
    // match.
    for (Map.Entry<Integer, R3Route> entry : routeSortedMap.entrySet()) {
      JSONArray policies = entry.getValue().getPolicies();
      // A route with no policies, or an empty policy array, matches unconditionally.
      boolean match = true;
      if (policies != null) {
        for (int i = 0; i < policies.length(); i++) {
          JSONObject policy = policies.getJSONObject(i);
          String type = policy.getString(POLICY);
          String value = policy.getString(VALUE);
          if (type.compareTo(R3_ROUTING_METADATA) == 0) {
            if (!routingMetaData.contains(value)) {
              match = false;
              break;
            }
          } else if (type.compareTo(PERCENTAGE) == 0) {
            try {
              // The draw is uniform over 1 to 100. A value of 30 passes when the draw is 30 or
              // less, about 30% of calls. Because a fresh draw is made per call, the same session
              // can land on different routes.
              if (ThreadLocalRandom.current().nextInt(1, 101) > Integer.parseInt(value)){
                match = false;
                break;
              }
            } catch (NumberFormatException nfe) {
              logger.warn("PolicyEvaluator: Cannot parse policy: [{}, {}] for exchange: [{}]", type, value, entry.getValue().getExchange());
              match = false;
              break;
            }
          } else {
            logger.warn("PolicyEvaluator: Unknown policy type: [{}] found for route: [{}]", type, entry.getValue().toString());
          }
        }
      }
      if (match) {
        logger.debug("Policy for route: [{}], matched for request, customerId:[{}], domainId:[{}], sessionId:[{}]",
                entry.getValue().toString(), customerId, domainId, sessionId);
        return entry.getValue();
      }
    }
    return null;
  }
}
