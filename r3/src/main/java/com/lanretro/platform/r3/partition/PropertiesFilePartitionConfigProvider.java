/*
 * Provides exactly one partition, built at construction from a partition id, vhost and address
 * list and marked as the default. The list is fixed after the constructor, so subscribers never
 * receive changes from this provider. Site lookup yields null for every id.
 */
package com.lanretro.platform.r3.partition;

import com.lanretro.platform.r3.gc.model.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * {@link AbstractPartitionConfigProvider} implementation holding a single default partition built from the given
 * properties.
 */
public class PropertiesFilePartitionConfigProvider extends AbstractPartitionConfigProvider {

    private Collection<R3Partition> partitions = new ArrayList<>();

    public PropertiesFilePartitionConfigProvider(String partitionId, String amqpVhost, String amqpAddresses) {
        // No third value is given, so the partition is created with null there.
        final R3Partition r3Partition = new R3Partition(partitionId, new R3BrokerPartition(amqpVhost, amqpAddresses), null);
        r3Partition.setDefault(true);
        partitions.add(r3Partition);
    }

    @Override
    public Collection<R3Partition> getAllLocalPartitions() {
        // A read-only view: callers can't add or remove partitions, but they see the same list.
        return Collections.unmodifiableCollection(partitions);
    }

    @Override
    public Site getSitebyPartitionId(final String partitionId) {
        return null;
    }
}
