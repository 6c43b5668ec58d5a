/*
 * A Jackson-bound record that links one partition id to a sibling partition id under its own _id,
 * with unknown JSON properties ignored. It holds only strings and has no behaviour beyond getters
 * and setters, so any meaning of the link lives in the code that reads it.
 */
package com.lanretro.platform.r3.gc.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartitionSibling {

    private String _id;
    private String partition_id;
    private String sibling_partition_id;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPartition_id() {
        return partition_id;
    }

    public void setPartition_id(String partition_id) {
        this.partition_id = partition_id;
    }

    public String getSibling_partition_id() {
        return sibling_partition_id;
    }

    public void setSibling_partition_id(String sibling_partition_id) {
        this.sibling_partition_id = sibling_partition_id;
    }
}
