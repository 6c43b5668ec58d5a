/*
 * Jackson-mapped summary of a license whose JSON uses snake_case keys. The annotations map those
 * keys onto camelCase fields, so renaming a Java field changes nothing on the wire. The type
 * arrives as one of four enum constants, and the rest are flags, dates and counts stored exactly
 * as read. The class derives no values of its own.
 */
package com.lanretro.platform.bridge.license.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped. This covers extra properties only, not an unexpected value inside
 * license_type.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LicenseSummary {

    /**
     * Under Jackson's default enum handling, license_type must match a constant name exactly, for
     * example "TRIAL". UNKNOWN is an ordinary constant here, not a fallback the mapper picks by
     * itself.
     */
    public enum LicenseType{PAID,TRIAL,UPGRADE,UNKNOWN }

    @JsonProperty("license_type")
    private LicenseType licenseType;

    /**
     * ended is a primitive boolean, so an absent key reads as false.
     */
    @JsonProperty("ended")
    private boolean ended;

    @JsonProperty("service_end_date")
    private long serviceEndDate;

    @JsonProperty("service_expiration_date")
    private long serviceExpirationDate;

    @JsonProperty("ordered_quantity")
    private int orderedQuantity;

    /**
     * unexpired_seats is stored independently of ordered_quantity. Nothing here keeps it at or
     * below the ordered count.
     */
    @JsonProperty("unexpired_seats")
    private int unexpiredSeats;

    public int getUnexpiredSeats() {
        return unexpiredSeats;
    }

    public void setUnexpiredSeats(int unexpiredSeats) {
        this.unexpiredSeats = unexpiredSeats;
    }

    public long getServiceEndDate() {
        return serviceEndDate;
    }

    public void setServiceEndDate(long serviceEndDate) {
        this.serviceEndDate = serviceEndDate;
    }

    public long getServiceExpirationDate() {
        return serviceExpirationDate;
    }

    public void setServiceExpirationDate(long serviceExpirationDate) {
        this.serviceExpirationDate = serviceExpirationDate;
    }

    public int getOrderedQuantity() {
        return orderedQuantity;
    }

    public void setOrderedQuantity(int orderedQuantity) {
        this.orderedQuantity = orderedQuantity;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

}
