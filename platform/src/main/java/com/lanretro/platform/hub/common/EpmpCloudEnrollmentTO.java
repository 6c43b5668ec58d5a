/*
 * Holds one SEPM enrollment in the EPMP cloud, filled in column by column by
 * EpmpCloudEnrollmentDAOImpl. Every text field starts as "" and every text setter passes its
 * argument through text, so no getter returns null and callers can compare or concatenate without
 * checks.
 */
package com.lanretro.platform.hub.common;

/**
 * The SEPM's enrollment in the EPMP cloud. Text values are never null ("" when absent).
 */
public class EpmpCloudEnrollmentTO {

    private String epmpCustomerId = "";
    private String epmpDomainId = "";
    private String clientRegistryId = "";
    private String deviceId = "";
    private String enrollmentTimestamp = "";
    private String policySyncEnabledTimestamp = "";
    private String sepmDomainId = "";
    private String productId = "";
    private String encryptedPassword = "";
    private String masterSiteId = "";
    /**
     * A primitive, so it defaults to false and cannot hold null.
     */
    private boolean policySyncEnabled;

    /**
     * Maps null to ""; any other value, blank ones included, is kept unchanged, so "  " stays "
     * ".
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String getEpmpCustomerId() { return epmpCustomerId; }
    /**
     * The setters accept null, but a cleared value reads back as "", so null and empty cannot be
     * told apart afterwards.
     */
    public void setEpmpCustomerId(String epmpCustomerId) { this.epmpCustomerId = text(epmpCustomerId); }
    public String getEpmpDomainId() { return epmpDomainId; }
    public void setEpmpDomainId(String epmpDomainId) { this.epmpDomainId = text(epmpDomainId); }
    public String getClientRegistryId() { return clientRegistryId; }
    public void setClientRegistryId(String clientRegistryId) { this.clientRegistryId = text(clientRegistryId); }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = text(deviceId); }
    /** Milliseconds since the epoch, as text. */
    public String getEnrollmentTimestamp() { return enrollmentTimestamp; }
    public void setEnrollmentTimestamp(String enrollmentTimestamp) { this.enrollmentTimestamp = text(enrollmentTimestamp); }
    /** Milliseconds since the epoch, as text. */
    public String getPolicySyncEnabledTimestamp() { return policySyncEnabledTimestamp; }
    public void setPolicySyncEnabledTimestamp(String policySyncEnabledTimestamp) { this.policySyncEnabledTimestamp = text(policySyncEnabledTimestamp); }
    public String getSepmDomainId() { return sepmDomainId; }
    public void setSepmDomainId(String sepmDomainId) { this.sepmDomainId = text(sepmDomainId); }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = text(productId); }
    public String getEncryptedPassword() { return encryptedPassword; }
    /**
     * Kept as read from the database; nothing in this class decrypts it.
     */
    public void setEncryptedPassword(String encryptedPassword) { this.encryptedPassword = text(encryptedPassword); }
    public String getMasterSiteId() { return masterSiteId; }
    public void setMasterSiteId(String masterSiteId) { this.masterSiteId = text(masterSiteId); }
    public boolean isPolicySyncEnabled() { return policySyncEnabled; }
    public void setPolicySyncEnabled(boolean policySyncEnabled) { this.policySyncEnabled = policySyncEnabled; }

    @Override
    public String toString() {
        // Leaves out the encrypted password, the client registry id, the SEPM domain id and both
        // timestamps, so printing the object never shows the encrypted password.
        return "EpmpCloudEnrollmentTO{customer=" + epmpCustomerId + ", domain=" + epmpDomainId + ", device=" + deviceId
                + ", product=" + productId + ", masterSite=" + masterSiteId + ", policySync=" + policySyncEnabled + "}";
    }
}
