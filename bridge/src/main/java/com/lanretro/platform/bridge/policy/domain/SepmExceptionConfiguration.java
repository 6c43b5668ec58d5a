/*
 * Carries the six rule lists of an exception policy configuration between JSON and Java through
 * Jackson, which fills each list from the key named in its annotation. A key missing from the
 * input leaves its list null, unknown keys are dropped, and null lists are left out when the
 * object is written. equals, hashCode and toString read the same six lists, so two instances match
 * only when every list matches element by element.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Mapper class of Sep Exception Policy Configuration.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmExceptionConfiguration {

    /**
     * Keys are fixed by annotation rather than taken from field names, so keys such as webdomains
     * and blacklistrules stay all lowercase whatever the Java names are.
     */
    @JsonProperty("applications")
    private ArrayList<ApplicationRule> applications;
    @JsonProperty("files")
    private ArrayList<FileRule> files;
    @JsonProperty("directories")
    private ArrayList<DirectoryRule> directories;
    @JsonProperty("certificates")
    private ArrayList<CertificateRule> certificates;
    @JsonProperty("webdomains")
    private ArrayList<WebDomainRule> webdomains;
    @JsonProperty("blacklistrules")
    private ArrayList<BlackListRule> blacklistrules;

    /**
     * Fetches the applications rules
     * @return
     */
    public ArrayList<ApplicationRule> getApplications() {
        return applications;
    }
    
    /**
     * Configures the application rules.
     * @param applications
     */
    public void setApplications(ArrayList<ApplicationRule> applications) {
        // Stores the caller's list itself, not a copy, so later changes to that list show up in
        // this object, including in equals and hashCode.
        this.applications = applications;
    }
    
    /**
     * Fetches the file rules
     * @return
     */
    public ArrayList<FileRule> getFiles() {
        return files;
    }
    
    /**
     * Configures the file rules
     * @param files
     */
    public void setFiles(ArrayList<FileRule> files) {
        this.files = files;
    }
    
    /**
     * Fetches the directory rules
     * @return
     */
    public ArrayList<DirectoryRule> getDirectories() {
        return directories;
    }
    
    /**
     * Configures the directory rules
     * @param directories
     */
    public void setDirectories(ArrayList<DirectoryRule> directories) {
        this.directories = directories;
    }
    
    /**
     * Fetches the certificate rules
     * @return
     */
    public ArrayList<CertificateRule> getCertificates() {
        return certificates;
    }
    
    /**
     * Configures the certificate rules
     * @param certificates
     */
    public void setCertificates(ArrayList<CertificateRule> certificates) {
        this.certificates = certificates;
    }
    
    /**
     * Fetches the web domains
     * @return
     */
    public ArrayList<WebDomainRule> getWebdomains() {
        return webdomains;
    }
    
    /**
     * Configures the web domain rules
     * @param webdomains
     */
    public void setWebdomains(ArrayList<WebDomainRule> webdomains) {
        this.webdomains = webdomains;
    }
    
    /**
     * Fetches the list of blacklist rules
     * @return
     */
    public ArrayList<BlackListRule> getBlacklistrules() {
        return blacklistrules;
    }
    
    /**
     * Configures the list of blacklist rules
     * @param blacklistrules
     */
    public void setBlacklistrules(ArrayList<BlackListRule> blacklistrules) {
        this.blacklistrules = blacklistrules;
    }

    /**
     * HashCodeBuilder starts at 19 and, for each list in turn, multiplies by 29 and adds that
     * list's hash, or 0 for null. With every list null the result is 19 times 29 to the sixth
     * power, wrapped to int. The lists go in the same order as in equals, so equal objects get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(19, 29)
        .append(getApplications())
        .append(getFiles())
        .append(getDirectories())
        .append(getCertificates())
        .append(getWebdomains())
        .append(getBlacklistrules())
        .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check; it
        // is true for subclasses as well.
        if (obj instanceof SepmExceptionConfiguration) {
            SepmExceptionConfiguration primaryKey = (SepmExceptionConfiguration) obj;
            // EqualsBuilder treats two null lists as equal and one null as unequal; otherwise it
            // calls List.equals, which needs the same size and equal elements at each index, so
            // [a, b] and [b, a] differ.
            return new EqualsBuilder()
            .append(applications, primaryKey.getApplications())
            .append(files, primaryKey.getFiles())
            .append(directories, primaryKey.getDirectories())
            .append(certificates, primaryKey.getCertificates())
            .append(webdomains, primaryKey.getWebdomains())
            .append(blacklistrules, primaryKey.getBlacklistrules())
            .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        // Null lists print as null, and other lists use ArrayList's bracketed form, which calls
        // each rule's own toString.
        return "SepmExceptionConfiguration [applications=" + getApplications() + ", files=" + getFiles() + ", directories="
                + getDirectories() + ", certificates=" + getCertificates() + ", webdomains=" + getWebdomains()
                + ", blacklistrules=" + getBlacklistrules() + "]";
    }

}
