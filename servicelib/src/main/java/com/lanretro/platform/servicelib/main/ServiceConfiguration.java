/*
 * Holds service settings that Spring injects from properties: three required boolean flags, an
 * optional priority, two per-key boolean maps and a policy list. The constructor parses the maps
 * and the list once, from comma-separated key:value strings. All fields are final, so the getters
 * return what the constructor built, and a malformed policy entry makes bean creation fail.
 */
package com.lanretro.platform.servicelib.main;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServiceConfiguration {
    private final boolean stackTraceEnabled;
    private final boolean isHttpRoutable;
    private final boolean isTokenRequired;
    private final Map<String, Boolean> httpRoutableMap;
    private final Map<String, Boolean> tokenRequiredMap;
    private final Integer priority;
    private final List<Policy> policies;

    /**
     * One type/value pair from r3.policies; only toPolicyList creates these.
     */
    public static class Policy {
        public final String type;
        public final String value;

        Policy(final String type, final String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Parses "a:true,b:false" into {a=true, b=false} in input order. Entries without exactly one
     * colon are skipped, and keys are not trimmed. Boolean.valueOf makes any value other than a
     * case-insensitive "true" false. A null or empty property gives an empty map.
     */
    private static Map<String, Boolean> toBooleanMap(final String property) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        if (property != null) {
            final String[] entryList = property.split(",");
            for (String entryString : entryList) {
                final String[] entryArray = entryString.split(":");
                if (entryArray.length == 2) {
                    map.put(entryArray[0], Boolean.valueOf(entryArray[1]));
                }
            }
        }
        return map;
    }

    /**
     * Parses "role: admin , scope:read" into two trimmed policies, (role, admin) and (scope,
     * read); unlike toBooleanMap, a malformed entry throws instead of being skipped.
     */
    private static List<Policy> toPolicyList(final String property) {
        if (property != null && !property.isEmpty()) {
            List<Policy> policies = new ArrayList<>();
            final String[] policyList = property.split(",");
            for (String policyString : policyList) {
                final String[] keyValue = policyString.split(":");
                if (keyValue.length != 2) {
                    throw new RuntimeException("Bad r3.policies key / value pair: " + policyString);
                }
                policies.add(new Policy(keyValue[0].trim(), keyValue[1].trim()));
            }
            return policies;
        } else {
            // An absent or empty property yields null rather than an empty list, so callers of
            // getPolicies must handle null.
            return null;
        }
    }

    /**
     * stacktrace.enabled, r3.httpRoutable and r3.tokenRequired have no default and must be set;
     * the other four properties default to an empty string.
     */
    @Autowired
    public ServiceConfiguration(@Value("${stacktrace.enabled}") final boolean stackTraceEnabled,
                                @Value("${r3.httpRoutable}") final boolean isHttpRoutable,
                                @Value("${r3.tokenRequired}") final boolean isTokenRequired,
                                @Value("${r3.httpRoutableMap:}") final String httpRoutableMapProperty,
                                @Value("${r3.tokenRequiredMap:}") final String tokenRequiredMapProperty,
                                @Value("${r3.priority:}") final Integer priority,
                                @Value("${r3.policies:}") final String policiesProperty) {

        this.stackTraceEnabled = stackTraceEnabled;
        this.isHttpRoutable = isHttpRoutable;
        this.isTokenRequired = isTokenRequired;
        this.httpRoutableMap = toBooleanMap(httpRoutableMapProperty);
        this.tokenRequiredMap = toBooleanMap(tokenRequiredMapProperty);
        this.priority = priority;
        this.policies = toPolicyList(policiesProperty);
    }

    public boolean getStackTraceEnabled() {
        return stackTraceEnabled;
    }

    public boolean getHttpRoutable() {
        return isHttpRoutable;
    }

    public boolean getTokenRequired() {
        return isTokenRequired;
    }

    public Map<String, Boolean> getHttpRoutableMap() {
        return httpRoutableMap;
    }

    public Map<String, Boolean> getTokenRequiredMap() {
        return tokenRequiredMap;
    }

    public Integer getPriority() {
        return priority;
    }

    public List<Policy> getPolicies() {
        return policies;
    }
}
