package com.lanretro.platform.r3.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hashing uses only partitionId, while equality also needs the same broker partition and routing
 * metadata. Equal partitions therefore always hash alike.
 */
public class R3Partition {
    private String partitionId;
    private R3BrokerPartition brokerPartition;

    // routingMetaData can hold multiple values.
    private List<String> routingMetaData;
    private R3BrokerPartitionContainer brokerPartitionContainer;
    private boolean isDefault;

    public R3Partition(final String partitionId,
                       final R3BrokerPartition brokerPartition,
                       final List<String> routingMetaData) {
        this.partitionId = partitionId;
        this.brokerPartition = brokerPartition;
        // A null list becomes empty, so equality never meets null metadata. A non-null list is
        // kept as passed, not copied.
        if (routingMetaData == null) {
            this.routingMetaData = new ArrayList<>();
        } else {
            this.routingMetaData = routingMetaData;
        }
        this.isDefault = false;
    }

    /**
     * Copies only id, broker partition and metadata; isDefault and the container are not carried
     * over.
     */
    public R3Partition(R3Partition partition) {
        this(partition.getPartitionId(), partition.getBrokerPartition(), partition.getRoutingMetaData());
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getPartitionId() {
        return this.partitionId;
    }

    public R3BrokerPartition getBrokerPartition() {
        return this.brokerPartition;
    }

    public List<String> getRoutingMetaData() {
        return Collections.unmodifiableList(this.routingMetaData);
    }

    public R3BrokerPartitionContainer getBrokerPartitionContainer() {
        return brokerPartitionContainer;
    }

    public void setBrokerPartitionContainer(R3BrokerPartitionContainer brokerPartitionContainer) {
        this.brokerPartitionContainer = brokerPartitionContainer;
    }

    @Override
    public int hashCode() {
        return partitionId.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof R3Partition)) {
            return false;
        }

        // For two R3Partitions to be equal, they needs to have the same partition Id, rabbitMQ broker partition and
        // routing metadata
        return partitionId.equals(((R3Partition) other).getPartitionId()) &&
                brokerPartition.equals(((R3Partition) other).getBrokerPartition()) &&
                equalsStringArrays(routingMetaData, ((R3Partition) other).routingMetaData);
    }

    @Override
    public String toString(){
        return String.format("Partition [ID=%s, Broker: %s])", partitionId, brokerPartition.toString());
    }

   /**
    * Equal when both lists hold the same elements with the same counts, in any order. For example,
    * [a, b] matches [b, a], but [a, a, b] does not match [a, b, b].
    */
   private boolean equalsStringArrays(List<String> lhs, List<String> rhs) {

        if (lhs.size() == rhs.size()) {
            // Order is irrelevant, so match each element once, counting duplicates
            List<String> remaining = new ArrayList<>(lhs);
            for (String element : rhs) {
                if (!remaining.remove(element)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
