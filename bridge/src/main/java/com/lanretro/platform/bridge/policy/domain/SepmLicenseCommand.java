package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of a SEPM license command: the signed payload and certificate (null for a reset) plus the
 * hardware ids and group ids it targets. Null members are left out.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SepmLicenseCommand {

    @JsonProperty("signed_payload")
    private final String signedPayload;
    @JsonProperty("certificate")
    private final String certificate;
    @JsonProperty("hardware_ids")
    private final List<String> hardwareIds;
    @JsonProperty("group_ids")
    private final List<String> groupIds;

    public SepmLicenseCommand(String signedPayload, String certificate, List<String> hardwareIds,
            List<String> groupIds) {
        this.signedPayload = signedPayload;
        this.certificate = certificate;
        this.hardwareIds = hardwareIds;
        this.groupIds = groupIds;
    }

    public String getSignedPayload() {
        return signedPayload;
    }

    public String getCertificate() {
        return certificate;
    }

    public List<String> getHardwareIds() {
        return hardwareIds;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }
}
