/*
 * Holds an enrollment record that Jackson reads from and writes to JSON, mapping each snake_case
 * key to a private field through @JsonProperty. Callers read and change it only through the
 * getters and setters, and the only logic is the constructor's defaults.
 */
package com.lanretro.platform.bridge.common.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped rather than failing deserialization, so extra fields in a payload
 * do not break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentStatus {

    @JsonProperty("enrollment_state")
    private int enrollmentState;

    @JsonProperty("epmp_customer_id")
    private String epmpCustomerId;

    @JsonProperty("epmp_domain_id")
    private String epmpDomainId;

    @JsonProperty("enrollment_time")
    private long enrollmentTime;

    @JsonProperty("is_master")
    private boolean masterStatus;

    @JsonProperty("is_master_site")
    private boolean isMasterSite;

    @JsonProperty("master_site_id")
    private String masterSiteId;

    /**
     * The two id strings start empty, so an object read without those keys returns "" rather than
     * null from their getters. The time starts at zero, and masterSiteId gets no default and stays
     * null until set.
     */
    public EnrollmentStatus() {
        epmpDomainId = "";
        epmpCustomerId = "";
        enrollmentTime = 0;
    }

    public void setEnrollmentState(int enrollmentState) {
        this.enrollmentState = enrollmentState;
    }

    public int getEnrollmentState() {
        return this.enrollmentState;
    }

    public void setEpmpCustomerId(String epmpServerId) {
        this.epmpCustomerId = epmpServerId;
    }

    public String getEpmpCustomerId() {
        return this.epmpCustomerId;
    }

    public void setEpmpDomainId(String epmpDomainId) {
        this.epmpDomainId = epmpDomainId;
    }

    public String getEpmpDomainId() {
        return this.epmpDomainId;
    }

    public void setEnrollmentTime(long enrollmentTime) {
        this.enrollmentTime = enrollmentTime;
    }

    public long getEnrollmentTime() {
        return this.enrollmentTime;
    }

    public void setMasterStatus(boolean isMaster) {
        this.masterStatus = isMaster;
    }

    public boolean getMasterStatus() {
        return this.masterStatus;
    }

    public boolean isMasterSite() {
        return isMasterSite;
    }

    public void setMasterSite(boolean isMasterSite) {
        this.isMasterSite = isMasterSite;
    }

    public void setMasterSiteId(String masterSiteId) {
        this.masterSiteId = masterSiteId;
    }

    public String getMasterSiteId() {
        return masterSiteId;
    }
}
