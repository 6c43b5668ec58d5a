/*
 * Holds one Boolean lock flag per exception kind, each bound by Jackson to a lowercase JSON key,
 * with unknown keys ignored. Every flag starts false, so a payload that omits a key leaves that
 * flag false rather than null. An explicit JSON null still replaces the default with null, and the
 * setters accept null too, so callers that unbox a getter result into a boolean must handle null.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExceptionLockedOptions {

    @JsonProperty("knownrisk")
    private Boolean knownRisk = false;

    @JsonProperty("extension")
    private Boolean extension = false;

    @JsonProperty("file")
    private Boolean file = false;

    @JsonProperty("domain")
    private Boolean domain = false;

    @JsonProperty("securityrisk")
    private Boolean securityRisk = false;

    @JsonProperty("sonar")
    private Boolean sonar = false;

    @JsonProperty("application")
    private Boolean application = false;

    @JsonProperty("dnshostfile")
    private Boolean dnsHostfile = false;

    @JsonProperty("certificate")
    private Boolean certificate = false;

    /**
     * Returns the boxed Boolean, which is null after an explicit JSON null or after
     * setKnownRisk(null).
     */
    public Boolean getKnownRisk() {
        return knownRisk;
    }

    public void setKnownRisk(Boolean knownRisk) {
        this.knownRisk = knownRisk;
    }

    public Boolean getExtension() {
        return extension;
    }

    public void setExtension(Boolean extension) {
        this.extension = extension;
    }

    public Boolean getFile() {
        return file;
    }

    public void setFile(Boolean file) {
        this.file = file;
    }

    public Boolean getDomain() {
        return domain;
    }

    public void setDomain(Boolean domain) {
        this.domain = domain;
    }

    public Boolean getSecurityRisk() {
        return securityRisk;
    }

    public void setSecurityRisk(Boolean securityRisk) {
        this.securityRisk = securityRisk;
    }

    public Boolean getSonar() {
        return sonar;
    }

    public void setSonar(Boolean sonar) {
        this.sonar = sonar;
    }

    public Boolean getApplication() {
        return application;
    }

    public void setApplication(Boolean application) {
        this.application = application;
    }

    public Boolean getDnsHostfile() {
        return dnsHostfile;
    }

    public void setDnsHostfile(Boolean dnsHostfile) {
        this.dnsHostfile = dnsHostfile;
    }

    public Boolean getCertificate() {
        return certificate;
    }

    public void setCertificate(Boolean certificate) {
        this.certificate = certificate;
    }

}
