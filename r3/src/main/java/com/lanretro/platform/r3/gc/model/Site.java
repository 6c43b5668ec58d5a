/*
 * A Jackson-bound site record that holds its id, its region id and an r3_url string, with unknown
 * JSON properties ignored; it is a plain holder with getters and setters only.
 */
package com.lanretro.platform.r3.gc.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Site {

	private String _id;
    private String region_id;
    private String r3_url;

    public String get_id() {
        return _id;
    }
    public void set_id(String id) {
        this._id = id;
    }

    public String getRegion_id() {
        return region_id;
    }

    public void setRegion_id(String region_id) {
        this.region_id = region_id;
    }

    public String getR3_url() {
        return r3_url;
    }

    public void setR3_url(String r3_url) {
        this.r3_url = r3_url;
    }

}
