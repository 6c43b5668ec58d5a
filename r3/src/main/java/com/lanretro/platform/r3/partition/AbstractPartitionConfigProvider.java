/*
 * Base class for sources of an app's local partition configuration: subclasses supply the
 * partitions and a site lookup by partition id, while this class keeps the set of change
 * subscribers. Subscribing and unsubscribing lock on the provider instance.
 */
package com.lanretro.platform.r3.partition;

import com.lanretro.platform.r3.gc.model.Site;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPartitionConfigProvider {

    /**
     * A HashSet, so subscribing the same object twice keeps one entry, and removing an absent one
     * does nothing.
     */
    protected Set<PartitionConfigChangeSubscriber> subscribers = new HashSet<PartitionConfigChangeSubscriber>();

    public synchronized void subscribe(final PartitionConfigChangeSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public synchronized void unsubscribe(final PartitionConfigChangeSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * @return a collection of {@link R3Partition} available for this app's topology (rabbit cluster)
     */
    public abstract Collection<R3Partition> getAllLocalPartitions();

    public abstract Site getSitebyPartitionId(String partitionId);

    /**
     * By default this returns a new empty map on each call, so callers can change it without
     * touching shared state.
     */
    public Map<String, String> getPartitionSiblingCache() {
        return new HashMap<>();
    }
}
