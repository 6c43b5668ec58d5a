/*
 * Keeps a table of routes, keyed by priority and URI prefix, that records the exchange each route
 * sends to and the service instances that announced it. It also forwards additions and removals to
 * a RouteMapManager, which answers path lookups. onAddServiceRoutes and onRemoveServiceRoutes
 * first check the whole JSON array with the policy evaluator, then update each entry's instance
 * set and pass the affected JSON elements on. A route leaves the route map only when its last
 * instance is removed. removeOldMappings probes the broker for every exchange in the table and
 * drops routes whose exchange has been missing longer than the timeout. toJSONArray joins table
 * entries with route map data for reporting, and a hook registered beforehand runs once after the
 * next completed add.
 */
package com.lanretro.platform.r3.route;

import com.lanretro.platform.r3.partition.RabbitConnectionMonitor;
import com.lanretro.platform.r3.util.RoutingPolicyEvaluator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.DefaultMessagePropertiesConverter;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class ExchangeMap
{
    static final Logger logger = LoggerFactory.getLogger(ExchangeMap.class);
    static String URIPREFIX = "uriprefix";  // the URI prefix to match.  ex: "/cs"
    static String EXCHANGE = "exchange";    // the exchange name attached to this URI prefix
    static String PRIORITY = "priority";
    static String POLICIES = "policies";
    static String HTTPROUTABLE = "httproutable";
    static String TOKENREQUIRED = "tokenrequired";
    static String ASYNCROUTE = "async";
    static String GZIPENABLED = "gzipEnabled";
    static int DEFAULT_PRIORITY = 0;    // default priority for a route

    /**
     * Keys are the "<priority>:<uriPrefix>" strings built by ExchangeTableKey, so the same prefix
     * with two priorities gives two independent entries.
     */
    private final ConcurrentMap<String, ExchangeTableEntry> exchangeTable = new ConcurrentHashMap<>();
    private final RouteMapManager routeMapManager;
    private final ConnectionFactory connectionFactory;
    private final RabbitConnectionMonitor rabbitConnectionMonitor;
    /**
     * Used as the maximum attempt count of the retry policy in findMissingExchanges.
     */
    private Integer rabbitTemplateRetryCount;
    /**
     * Milliseconds added to an entry's lastSeen time before a missing exchange may cause its route
     * to be removed.
     */
    private Integer rabbitExchangeTimeoutInterval;
    private RoutingPolicyEvaluator policyEvaluator;
    /**
     * Holds at most one pending hook; onAddServiceRoutes takes it with getAndSet(null), so each
     * registered hook runs once at most.
     */
    private AtomicReference<Runnable> delayedInitializationHook = new AtomicReference<>();

    /**
     * Only the route map manager is built here, from the optional-token route set and the gzip
     * default; the other arguments are stored for the broker probe, the timeout check and JSON
     * validation.
     */
    public ExchangeMap(final ConnectionFactory connectionFactory, final RabbitConnectionMonitor rabbitConnectionMonitor,
                       final RoutingPolicyEvaluator routingPolicyEvaluator, final Set<String> routesWithOptionalToken,
                       final Integer rabbitTemplateRetryCount, final Integer rabbitExchangeTimeoutInterval,
                       final Boolean gzipEnabledDefault) throws Exception {
        this.connectionFactory = connectionFactory;
        this.rabbitConnectionMonitor = rabbitConnectionMonitor;
        this.rabbitTemplateRetryCount = rabbitTemplateRetryCount;
        this.rabbitExchangeTimeoutInterval = rabbitExchangeTimeoutInterval;
        this.policyEvaluator = routingPolicyEvaluator;
        routeMapManager = new RouteMapManager(routesWithOptionalToken, gzipEnabledDefault);
    }

    public void onAddServiceRoutes(final JSONArray routes, final String instanceid)
    {
        logger.info("Started adding routes for instanceId: [{}]", instanceid);
        // Validation covers the whole array before any change, so a rejected array leaves the
        // table and the route map untouched.
        if (!policyEvaluator.validateJson(routes.toString())) {
            logger.warn("JSON validation failed for instanceId: [{}]", instanceid);
            return;
        }
        try {
            List<JSONObject> addRoutes = new ArrayList<>();
            for (int i=0; i<routes.length(); i++) {
                JSONObject currentElement = routes.getJSONObject(i);
                String prefixPattern = currentElement.getString(URIPREFIX);
                String exchangeName = currentElement.getString(EXCHANGE);
                Integer priority = currentElement.optInt(PRIORITY, DEFAULT_PRIORITY);
                // A prefix of "/cs" with priority 5 gives the table key "5:/cs".
                ExchangeTableKey key = new ExchangeTableKey(prefixPattern, priority);

                ExchangeTableEntry entry = exchangeTable.get(key.getTableKey());
                if (null == entry) {
                    entry = new ExchangeTableEntry(exchangeName, priority);
                    // If another caller inserted the same key between get and putIfAbsent, that
                    // entry is kept and this instance is added to it instead.
                    ExchangeTableEntry existing = exchangeTable.putIfAbsent(key.getTableKey(), entry);
                    if (existing != null) {
                        entry = existing;
                    }
                    logger.info("NEW route: {}=>{}, priority: {} added by instanceId: {}",
                                new Object[] {prefixPattern, exchangeName, priority, instanceid});
                } else if (entry.getExchangeName().equals(exchangeName)) {
                    logger.info("Added service instanceId: {} to route: {}=>{}, priority: {}",
                                new Object[] {instanceid, prefixPattern, exchangeName, priority});
                } else {
                    // exchange exists but different name !!
                    logger.info("UPDATING route: {} to: {}, priority: {}  previously: {}",
                                new Object[] {prefixPattern, exchangeName, priority, entry.getExchangeName()});
                    // The old entry is dropped along with its instance set, so only the instance
                    // in this call is recorded for the new exchange, and lastSeen restarts.
                    exchangeTable.remove(key.getTableKey());
                    entry = new ExchangeTableEntry(exchangeName, priority);
                    exchangeTable.put(key.getTableKey(), entry);
                }
                // Every element is passed on, including ones whose entry already existed, so the
                // route map receives this element's current settings each time.
                addRoutes.add(currentElement);
                entry.addInstance(instanceid);
            }
            // Reached only if the loop finished; a JSONException partway through keeps the table
            // changes already made but forwards nothing to the route map manager.
            routeMapManager.AddRoutes(addRoutes);
            logger.info("Finished adding routes for instanceId: [{}]", instanceid);
            // The hook runs only after a completed add, and clearing it first means a second add
            // never runs it again.
            Runnable delayedHook = delayedInitializationHook.getAndSet(null);
            if(delayedHook != null) {
                delayedHook.run();
            }
        } catch (JSONException e) {
            logger.warn("JSON exception caught: ", e);
        }
    }

    public void onRemoveServiceRoutes(final JSONArray routes, final String instanceid)
    {
        if (!policyEvaluator.validateJson(routes.toString())) {
            logger.warn("JSON validation failed for instanceId: [{}]", instanceid);
            return;
        }
        try {
            List<JSONObject> vToBeRemoved = new ArrayList<>();
            for (int i=0; i<routes.length(); i++) {
                JSONObject element = routes.getJSONObject(i);
                String uriPrefix = element.getString(URIPREFIX);
                // A missing priority becomes 0, the same value as DEFAULT_PRIORITY, so the key
                // matches the one built when the route was added.
                Integer priority = element.optInt(PRIORITY, 0);
                ExchangeTableKey key = new ExchangeTableKey(uriPrefix, priority);
                ExchangeTableEntry entry = exchangeTable.get(key.getTableKey());
                // Routes that are not in the table are skipped without error.
                if (null != entry) {
                    logger.info("Service instance: {} no longer uses route: {}=>{}", instanceid, uriPrefix, entry.getExchangeName());
                    // removeInstance returns the number of instances left; an ID that was never
                    // added leaves the count unchanged, so the route stays while other instances
                    // use it.
                    if (entry.removeInstance(instanceid) == 0) {
                        exchangeTable.remove(key.getTableKey());
                        vToBeRemoved.add(element);
                        logger.info("Removed route: {}=>{}, priority: {} from route map.",
                                    new Object[] {uriPrefix, entry.getExchangeName(), priority});
                    }
                }
            }
            // Called even when the list is empty, because only routes with no remaining instances
            // are collected.
            routeMapManager.RemoveRoutes(vToBeRemoved);
        } catch (JSONException e) {
            logger.warn("JSON exception caught: ", e);
        }
   }

    /**
     * Returns the names among exchangeNames whose passive declare fails, i.e. exchanges the broker
     * reports as absent. Each probe runs in its own execute call, since a failed passive declare
     * closes its channel.
     */
    private Set<String> findMissingExchanges(final Collection<String> exchangeNames) {
        HashSet<String> result = new HashSet<>();
        RetryTemplate retryTemplate = new RetryTemplate();
        // Only IOException is marked retryable, for up to rabbitTemplateRetryCount attempts, with
        // exponential backoff between attempts.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(rabbitTemplateRetryCount, Collections.<Class<? extends Throwable>, Boolean>singletonMap(IOException.class, true)));
        retryTemplate.setBackOffPolicy(new ExponentialBackOffPolicy());

        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        DefaultMessagePropertiesConverter converter = new DefaultMessagePropertiesConverter();
        rabbitTemplate.setMessagePropertiesConverter(converter);
        rabbitTemplate.setRetryTemplate(retryTemplate);

        for (String i : exchangeNames) {
            // The callback catches IOException from the passive declare itself, so a missing
            // exchange comes back as true instead of reaching the retry template.
            Boolean missing = rabbitTemplate.execute(ch -> {
                try {
                    ch.exchangeDeclarePassive(i);
                    return false;
                } catch (IOException ex) {
                    return true;
                }
            });
            // Boolean.TRUE.equals treats a null result from execute as not missing.
            if (Boolean.TRUE.equals(missing)) {
                result.add(i);
            }
        }
        return result;
    }

    public void removeOldMappings() {
        // Without a connection no probe is made, and the table and lastSeen times are left as they
        // are.
        if(!rabbitConnectionMonitor.isConnected()) {
            logger.warn("AMQP broker is down - skipping. vhost = " + connectionFactory.getVirtualHost());
            return;
        }

        // A set, so an exchange shared by several routes is probed only once.
        HashSet<String> exchangeSet = new HashSet<>();

        for(Map.Entry<String, ExchangeTableEntry> i : exchangeTable.entrySet()) {
            exchangeSet.add(i.getValue().getExchangeName());
        }

        Set<String> deadExchanges = findMissingExchanges(exchangeSet);
        Iterator<Map.Entry<String, ExchangeTableEntry>> it = exchangeTable.entrySet().iterator();
        // One timestamp for the whole pass is used both for the timeout test and as the new
        // lastSeen value.
        Date now = new Date();
        while (it.hasNext()) {
            Map.Entry<String, ExchangeTableEntry> element = it.next();
            if(deadExchanges.contains(element.getValue().getExchangeName())) {
                // With lastSeen at 10:00:00.000 and an interval of 60000, the route is removed
                // only on a pass where now is after 10:01:00.000.
                if(now.after(new Date(element.getValue().lastSeen.getTime() + rabbitExchangeTimeoutInterval))) {
                    ExchangeTableKey key = new ExchangeTableKey(element.getKey());
                    logger.warn("Removed route: {} => {}, priority: {}.Exchange no longer exists.",
                        new Object[] {key.getUriPrefix(), element.getValue().getExchangeName(), key.getPriority()});
                    // The prefix and priority are parsed back out of the table key, because the
                    // entry does not store the prefix.
                    routeMapManager.RemoveRoute(key.getUriPrefix(), key.getPriority());
                    // Removing through the iterator deletes this entry from the table without
                    // disturbing the rest of the pass.
                    it.remove();
                } else {
                    logger.warn("Exchange not found, but not removing route: {} =>{}, priority: {} . Exchange no longer exists. LastSeen: {} Now: {}.",
                        new Object []{element.getKey(), element.getValue().getExchangeName(), element.getValue().getPriority(),
                        element.getValue().lastSeen.toString(), now.toString()}
                    );
                }
            } else {
                // A found exchange refreshes lastSeen, so the timeout counts from the last
                // successful probe or from entry creation.
                element.getValue().lastSeen = now;
            }
        }
    }

    /*ex: [ { route: string_to_match,
              exchangename: string,
              serviceinstances: ["string", ...]
            }, ...
       ]
     */
    public JSONArray toJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        // Created on each call because SimpleDateFormat keeps mutable state between format calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Formatting in GMT makes the literal 'Z' suffix accurate.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (Map.Entry<String, ExchangeTableEntry> i : exchangeTable.entrySet()) {
            ExchangeTableKey key = new ExchangeTableKey(i.getKey());
            // Table entries with no matching prefix, or no route at their priority, are left out
            // of the output.
            SortedMap<Integer, R3Route> routeMap = routeMapManager.FindRoute(key.getUriPrefix());
            if (routeMap != null) {
                R3Route route = routeMap.getOrDefault(key.getPriority(), null);
                if (route != null) {
                    JSONObject o = new JSONObject()
                            .put("route", key.getUriPrefix())
                            .put("exchangename", i.getValue().getExchangeName())
                            .put("serviceinstances", i.getValue().m_instances)
                            .put(ASYNCROUTE, route.isAsyncRoute())
                            .put(GZIPENABLED, route.isGzipEnabled())
                            .put("httpRoutable", route.getHttpRoutable())
                            .put("tokenRequired", route.getTokenRequired())
                            .put(PRIORITY, key.getPriority())
                            .put(POLICIES, route.getPolicies())
                            .put("lastSeen", sdf.format(i.getValue().lastSeen));

                    array.put(o);
                }
            }
        }
        return array;
    }

    @Nullable
    public final SortedMap<Integer, R3Route> getRouteForPath(final String input) throws JSONException {
        return routeMapManager.FindRoute(input);
    }

    /**
     * Utility for creating a unique key-string in the ExchangeTable
     */
    private static class ExchangeTableKey {
        private final String uriPrefix;
        private final Integer priority;

        /**
         * Builds the key-string that is the Map key
         * @param uriPrefix the route path
         * @param priority it's priority
         */
        public ExchangeTableKey(String uriPrefix, Integer priority) {
            this.uriPrefix = uriPrefix;
            // A null priority becomes 0, so every key string begins with a number that the parsing
            // constructor can read.
            this.priority = (priority == null) ? 0 : priority;
        }

        /**
         * Parses the map key-string so at to extract the route path and it's priority
         * @param tableKey the key-string that has both route path and priority
         */
        public ExchangeTableKey(String tableKey) {
            // A limit of 2 splits only at the first colon, so a prefix may contain colons:
            // "5:/a:b" gives priority 5 and prefix "/a:b"; a non-numeric first part makes parseInt
            // throw.
            String[] parts = tableKey.split(":", 2);
            this.priority = Integer.parseInt(parts[0]);
            this.uriPrefix = parts[1];
        }

        /**
         * Returns the unique key string in the form <priority>:<uripath>
         */
        public String getTableKey() {
            return this.priority.toString() + ":" + this.uriPrefix;
        }

        public Integer getPriority() {
            return this.priority;
        }

        public String getUriPrefix() {
            return this.uriPrefix;
        }
    }

    //Has a priority field too, used for the initial addition of routes
    //to the exchangeTable map
    private static class ExchangeTableEntry {
        private final String m_exchangeName;
        /**
         * Synchronized in addInstance and removeInstance, and read in toJSONArray for the reported
         * instance list.
         */
        private final HashSet<String> m_instances = new HashSet<>();    // service instance names that use this URI prefix:exchange mapping
        private final Integer m_priority;                               // the priority given to this entry
        /**
         * Set at creation and refreshed by removeOldMappings each time the exchange is found, and
         * compared against the timeout there.
         */
        private Date lastSeen;

        public ExchangeTableEntry(final String exchangeName, final Integer priority)
        {
            this.m_exchangeName = exchangeName;
            this.lastSeen = new Date();
            this.m_priority = priority;
        }

        public final String getExchangeName()
        {
            return m_exchangeName;
        }

        public synchronized void addInstance(final String instanceId)
        {
            m_instances.add(instanceId);
        }

        public synchronized int removeInstance(final String instanceId)
        {
            m_instances.remove(instanceId);
            return m_instances.size();
        }

        public Integer getPriority() {
            return this.m_priority;
        }
    }

    /**
     * Replaces any hook that has not yet run, so only the most recently registered hook runs after
     * the next add.
     */
    public void registerDelayedInitializationHook(Runnable hook) {
        this.delayedInitializationHook.set(hook);
    }
}
