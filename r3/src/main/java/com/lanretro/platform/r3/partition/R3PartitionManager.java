package com.lanretro.platform.r3.partition;

import com.lanretro.platform.r3.commons.core.metrics.Metrics;
import com.lanretro.platform.r3.gc.CustomerRepository;
import com.lanretro.platform.r3.gc.model.Site;
import com.lanretro.platform.r3.util.DomainInactiveException;
import com.lanretro.platform.r3.util.DomainUnderMaintenanceException;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Keeps partitions keyed by partitionId. Partitions whose broker partitions are equal share one
 * container, and that container is destroyed only when its last partition is removed.
 */
public class R3PartitionManager implements PartitionConfigChangeSubscriber, ApplicationContextAware  {
    private static final Logger logger = LoggerFactory.getLogger(R3PartitionManager.class);

    private final boolean usingGlobalCatalog;
    private final AbstractPartitionConfigProvider partitionConfigProvider;
    private final ConcurrentHashMap<String, R3Partition> partitionTable = new ConcurrentHashMap<>();
    private final CustomerRepository customerRepository;
    private final Metrics metrics;
    private ApplicationContext applicationContext = null;
    private R3Partition defaultPartition;
    private final MeterRegistry meterRegistry;

    public R3PartitionManager(
            final boolean usingGlobalCatalog,
            final AbstractPartitionConfigProvider partitionConfigProvider,
            final CustomerRepository customerRepository,
            final Metrics metrics,
            final MeterRegistry meterRegistry) {

        this.usingGlobalCatalog = usingGlobalCatalog;
        this.partitionConfigProvider = partitionConfigProvider;
        this.customerRepository = customerRepository;
        this.metrics = metrics;
        this.meterRegistry = meterRegistry;
    }

    public synchronized void addPartition(final R3Partition partition) {
        // The routing metadata of a partition might have changed or the partition could have been
        // moved to a different rabbitMQ vhost; in that case remove the old partition and create a new one.
        R3Partition existingPartition = partitionTable.get(partition.getPartitionId());
        if (existingPartition != null) {
            // If the partitions are identical, skip the update.
            if (existingPartition.equals(partition)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Partition already exists, skipping - {}", partition);
                }
                return;
            }

            if (logger.isInfoEnabled()) {
                logger.info("Partition has changed, removing partition before recreating {}", partition);
            }

            // Removal comes first so the old container is destroyed when no other partition still
            // uses it. Otherwise the lookup below would find it and reuse it.
            removePartition(partition.getPartitionId());
        }

        // Partitions with the same broker link info share a BrokerPartitionContainer,
        // so reuse an existing one if present.
        R3BrokerPartitionContainer brokerPartitionContainer = lookupBrokerContainer(partition.getBrokerPartition());
        if (brokerPartitionContainer == null) {
            // This is an entirely new broker partition, so start a corresponding context
            brokerPartitionContainer = new R3BrokerPartitionContainer(partition.getBrokerPartition(), applicationContext, metrics, meterRegistry);
        } else {
            logger.warn("Found existing BrokerContainer: [{}], it will be reused for the partition: [{}]",
                brokerPartitionContainer.getBrokerPartition(), partition);
        }

        partition.setBrokerPartitionContainer(brokerPartitionContainer);

        // Put into the table before init(), so later partitions on the same broker find this
        // container through lookupBrokerContainer.
        partitionTable.put(partition.getPartitionId(), partition);

        // Invoking init will create a @{BrokerPartitionContext} which provides a context in which broker
        // specific objects should be instantiated.
        final boolean initialized;
        try {
            initialized = brokerPartitionContainer.init();
        } catch (RuntimeException e) {
            // init() has already closed what it started, so only the table entry is dropped; the
            // partition is then neither routed to nor skipped as identical when it is added again.
            partitionTable.remove(partition.getPartitionId());
            throw e;
        }
        if (!initialized) {
            logger.error("Failed to create partition {}", partition);
            return;
        }

        // isDefault must be set before the call; it is recorded only after init().
        if (partition.isDefault()) {
            defaultPartition = partition;
        }

        if (logger.isInfoEnabled()) {
            logger.info("Added {}", partition);
        }
    }

    public synchronized void removePartition(final String partitionId) {
        R3Partition partition = partitionTable.get(partitionId);
        if (partition == null) {
            return;
        }
        // Removed before the lookup, so the lookup sees only other partitions; null means this
        // partition was the container's last user.
        partitionTable.remove(partitionId);

        // Don't call destroy on a BrokerPartitionContainer if it is currently in use by other partitions.
        R3BrokerPartitionContainer partitionContainer = lookupBrokerContainer(partition.getBrokerPartition());
        if (partitionContainer == null) {
            partition.getBrokerPartitionContainer().destroy();
        } else {
            logger.warn("Skipping destroy on BrokerContainer: [{}], it is currently in use.", partitionContainer.getBrokerPartition());
        }

        if (logger.isInfoEnabled()) {
            logger.info("Removed {}", partitionId);
        }
    }

    public R3Partition getPartition(final String partitionId) {
        return partitionTable.get(partitionId);
    }

    /**
     * Subscribes before loading so changes during the initial load are not lost. A partition both
     * loaded and notified is skipped by the equality check in addPartition.
     */
    private void postConstruct() {
        partitionConfigProvider.subscribe(this);
        Collection<R3Partition> partitions = partitionConfigProvider.getAllLocalPartitions();
        for (R3Partition p : partitions) {
            addPartition(p);
        }
    }

    /**
     * ConcurrentHashMap iteration tolerates the removals made inside the loop.
     */
    public void preDestroy() {
        partitionConfigProvider.unsubscribe(this);
        for (Map.Entry<String, R3Partition> entry : partitionTable.entrySet()) {
            removePartition(entry.getKey());
        }
    }

    public synchronized JSONArray toJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, R3Partition> entry : partitionTable.entrySet()) {
            JSONObject partitionMap = entry.getValue().getBrokerPartitionContainer().toJSONObject();
            partitionMap.put("partitionId", entry.getKey());
            array.put(partitionMap);
        }
        return array;
    }

    /**
     * Defaults to a 30000 ms scan interval when the property is absent.
     */
    @Scheduled(fixedRateString="${r3-epmp-i.exchangemap-scan-interval:30000}")
    private synchronized void removeOldMappings() {
        for (Map.Entry<String, R3Partition> entry : partitionTable.entrySet()) {
            entry.getValue().getBrokerPartitionContainer().removeOldMappings();
        }
    }

    /**
     * Receive a callback when partitions are added/removed/updated and update our cache accordingly.
     *
     * @param type NEW/DELETE/UPDATE
     * @param p The partition being added, removed or updated
     */
    @Override
    public void changeNotification(ChangeType type, R3Partition p) {
        // The method is not synchronized. For UPDATE, the partition is absent from the table
        // between the two calls, and because it was just removed the add always rebuilds it.
        switch (type) {
            case NEW:
                addPartition(p);
                break;
            case DELETE:
                removePartition(p.getPartitionId());
                break;
            case UPDATE:
                removePartition(p.getPartitionId());
                addPartition(p);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for a null customerId, an unknown partition id or a missing sibling. A sibling
     * id that is not in the table also yields null.
     */
    public R3Partition getPartition(final String customerId, final String domainId, final String sessionId)
        throws DomainInactiveException, DomainUnderMaintenanceException {

        if (usingGlobalCatalog) {
            if (customerId == null) {
                return null;
            }

            // Look up the partition id for the customer
            String partitionId = customerRepository.lookupPartition(customerId, domainId, sessionId);
            if (partitionId == null) {
                return null;
            }

            R3Partition partition = partitionTable.get(partitionId);
            if (partition != null) {
                return partition;
            }

            // The partition is not in the list of local partitions;
            // fall back to its sibling partition.
            String siblingPartitionId = partitionConfigProvider.getPartitionSiblingCache().get(partitionId);
            if(siblingPartitionId == null) {
                metrics.incrementCounter("sibling-request-fail-counter");
                meterRegistry.counter("r3.in_rq_route_sibling_partition_fail").increment();
                logger.warn("No sibling partition found for customerId: {}, domainId: {}, partitionId: {}, sessionId: {}", customerId, domainId, partitionId, sessionId);
                return null;
            }

            metrics.incrementCounter("sibling-request-success-counter");
            meterRegistry.counter("r3.in_rq_route_sibling_partition_success").increment();
            return partitionTable.get(siblingPartitionId);
        } else {
            // Not multi-site.
            // If it's not multi-site, then there can only be one locally connected partition.
            return partitionTable.get(defaultPartition.getPartitionId());
        }
    }

    public Site getSite(final String customerId, final String domainId, final String sessionId)
        throws DomainInactiveException, DomainUnderMaintenanceException {
        // Without Global Catalog, or without a customer, there is no site to look up.
        if (!usingGlobalCatalog || customerId == null) {
            return null;
        }
        String partitionId = customerRepository.lookupPartition(customerId, domainId, sessionId);
        if (partitionId != null) {
            return partitionConfigProvider.getSitebyPartitionId(partitionId);
        }

        return null;
    }

    public void invalidateCustomerDomain(final String customerId, final String domainId, final String sessionId){
        if (usingGlobalCatalog) {
            customerRepository.invalidateCustomerDomain(customerId, domainId, sessionId);
        }
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * A live, weakly consistent view of the table, not a snapshot.
     */
    public Enumeration<R3Partition> getPartitions() {
        return partitionTable.elements();
    }

    /**
     * Linear scan matching by R3BrokerPartition.equals; the first match wins.
     */
    private R3BrokerPartitionContainer lookupBrokerContainer(final R3BrokerPartition brokerPartition) {
        for (R3Partition partition : partitionTable.values()) {
            if (partition.getBrokerPartition().equals(brokerPartition)) {
                return partition.getBrokerPartitionContainer();
            }
        }
        return null;
    }

    public CustomerRepository getCustomerRepository() {
        return customerRepository;
    }
}
