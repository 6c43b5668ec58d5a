/*
 * Holds one signature fingerprint as an algorithm string and a value string, mapped to JSON by
 * Jackson, with equals, hashCode and toString built from those two fields. Null fields are left
 * out when written and unknown keys are ignored on reading.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Signature fingerprint payload mapper class
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignatureFingerprint{

    /**
     * The algorithm string.
     */
    @JsonProperty("algorithm")
    private String algorithm;
    /**
     * The value string.
     */
    @JsonProperty("value")
    private String value;
    
    /**
     * Fetches the algorithm string.
     * @return
     */
    public String getAlgorithm() {
        return algorithm;
    }
    
    /**
     * Configures the algorithm string
     * @param algorithm
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
    
    /**
     * Fetches the value.
     * @return
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Configures the value.
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * With both fields null the hash is 19 × 29 × 29 = 15979, since HashCodeBuilder multiplies by
     * 29 and adds 0 for each null. Otherwise each string's own hashCode is added, algorithm first
     * and then value.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(19, 29)
        .append(getAlgorithm())
        .append(getValue())
        .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SignatureFingerprint) {
            SignatureFingerprint signatureFingerprint  = (SignatureFingerprint) obj;
            // Both strings must match exactly, case included, with null matching only null.
            return new EqualsBuilder()
            .append(algorithm, signatureFingerprint.getAlgorithm())
            .append(value, signatureFingerprint.getValue())
            .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        return "SignatureFingerprint [algorithm=" + getAlgorithm() + ", value=" + getValue() + "]";
    }

}
