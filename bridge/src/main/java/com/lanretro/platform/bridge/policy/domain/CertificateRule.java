/*
 * Describes one certificate-based exception by signature fingerprint, signer company name, issuer
 * and rule state, bound to snake_case JSON keys by Jackson. Nulls are dropped on output, and
 * unknown keys are ignored on input. equals and hashCode use all four fields, so one rule matches
 * another only when fingerprint, company, issuer and state all agree. The fingerprint is a nested
 * object, so comparing it relies on SignatureFingerprint's own equals.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateRule {
    
    @JsonProperty("signature_fingerprint")
    private SignatureFingerprint signatureFingerprint;

    /**
     * The company name and the issuer are plain strings, compared case-sensitively by equals.
     */
    @JsonProperty("signature_company_name")
    private String signatureCompanyName;

    @JsonProperty("signature_issuer")
    private String signatureIssuer;

    @JsonProperty("rulestate")
    private RuleState rulestate;
    
    public SignatureFingerprint getSignatureFingerprint() {
        return signatureFingerprint;
    }

    public void setSignatureFingerprint(SignatureFingerprint signatureFingerprint) {
        this.signatureFingerprint = signatureFingerprint;
    }

    public String getSignatureCompanyName() {
        return signatureCompanyName;
    }

    public void setSignatureCompanyName(String signatureCompanyName) {
        this.signatureCompanyName = signatureCompanyName;
    }

    public String getSignatureIssuer() {
        return signatureIssuer;
    }

    public void setSignatureIssuer(String signatureIssuer) {
        this.signatureIssuer = signatureIssuer;
    }

    public RuleState getRulestate() {
        return rulestate;
    }

    public void setRulestate(RuleState rulestate) {
        this.rulestate = rulestate;
    }

    /**
     * Hashes the same four fields that equals compares, seeded with 19 and 29. A null field is
     * folded in without throwing.
     */
    @Override
    public int hashCode(){
        return new HashCodeBuilder(19, 29)
		.append(getSignatureFingerprint())
		.append(getSignatureCompanyName())
		.append(getRulestate())
		.append(getSignatureIssuer())
		.toHashCode();
    }

    @Override
    public boolean equals(Object obj){
        // Anything that is not a CertificateRule, including null, is unequal.
        if (obj instanceof CertificateRule){
            CertificateRule other = (CertificateRule)obj;
	    	// EqualsBuilder stops comparing after the first field that differs, so the order of
	    	// the appends changes the work done but not the result.
	    	return new EqualsBuilder()
	    	.append(signatureFingerprint, other.getSignatureFingerprint())
	    	.append(signatureCompanyName, other.getSignatureCompanyName())
			.append(rulestate, other.getRulestate())
			.append(signatureIssuer, other.getSignatureIssuer())
	    	.isEquals();
        }
        return false;
    }

    /**
     * Prints the fields in the order fingerprint, company, rule state, issuer, with the nested
     * objects rendered by their own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CertificateRule [signatureFingerprint=");
        builder.append(getSignatureFingerprint());
        builder.append(", signatureCompanyName=");
        builder.append(getSignatureCompanyName());
        builder.append(", rulestate=");
        builder.append(getRulestate());
        builder.append(", signatureIssuer=");
        builder.append(getSignatureIssuer());
        builder.append("]");
        return builder.toString();
    }
}
