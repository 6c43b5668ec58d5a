/*
 * Holds one license record read from JSON by Jackson. Each field is bound to a JSON key of the
 * same spelling through its annotation. A key missing from the input leaves its field at the Java
 * default: null for the strings and 0 for the numbers and dates. The accessors only copy values in
 * and out and do no checks.
 */
package com.lanretro.platform.bridge.license.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * ignoreUnknown lets the input carry keys beyond the eight declared here without failing the read;
 * any extra keys are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LicenseDetails {

    @JsonProperty("serialNumber")
    private String serialNumber;

    @JsonProperty("licenseType")
    private int licenseType;

    /**
     * seats is a primitive int, so a record with no seats key cannot be told apart from one that
     * reports zero seats.
     */
    @JsonProperty("seats")
    private int seats;

    /**
     * The three dates are raw long values with no unit or time-zone conversion in this class;
     * callers must read startDate, expireDate and endDate the same way the source writes them.
     */
    @JsonProperty("startDate")
    private long startDate;

    @JsonProperty("expireDate")
    private long expireDate;

    @JsonProperty("endDate")
    private long endDate;

    /**
     * associatedLicenses is a single String rather than a list, so any structure inside it is left
     * to callers to split.
     */
    @JsonProperty("associatedLicenses")
    private String associatedLicenses;

    @JsonProperty("productName")
    private String productName;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public String getAssociatedLicenses() {
        return associatedLicenses;
    }

    public void setAssociatedLicenses(String associatedLicenses) {
        this.associatedLicenses = associatedLicenses;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
