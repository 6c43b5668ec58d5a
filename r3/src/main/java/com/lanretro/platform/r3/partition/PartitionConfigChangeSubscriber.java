package com.lanretro.platform.r3.partition;

/**
 * Objects that are interested in any changes being made to the app's local partition configuration can subscribe to
 * {@link AbstractPartitionConfigProvider}.
 *
 */
public interface PartitionConfigChangeSubscriber {
    /**
     * The kind of change made to a local partition.
     */
    static enum ChangeType {
        NEW, UPDATE, DELETE
    }

    /**
     * Called with the kind of change and the partition it affects.
     */
    void changeNotification(final ChangeType changeType, R3Partition partition);
}
