/*
 * Value object holding a domain's status, partition id and routing metadata strings. The
 * constructor copies any list it is given, and null metadata yields an empty list.
 */
package com.lanretro.platform.r3.gc;

import java.util.ArrayList;
import java.util.List;

public final class Domain {

    private final String domainStatus;
    private final String partitionId;
    private final List<String> routingMetadata = new ArrayList<>();

    public Domain(final String domainStatus, final String partitionId) {
        this(domainStatus, partitionId, null);
    }

    public Domain(final String domainStatus, final String partitionId, final List<String> routingMetadata) {
        this.domainStatus = domainStatus;
        this.partitionId = partitionId;
        if (routingMetadata != null) {
            this.routingMetadata.addAll(routingMetadata);
        }
    }

    public String getDomainStatus() {
        return domainStatus;
    }

    public String getPartitionId() {
        return partitionId;
    }

    /**
     * Returns the internal list itself, so anything a caller adds to it changes this Domain.
     */
    public List<String> getRoutingMetadata() {
        return this.routingMetadata;
    }
}
