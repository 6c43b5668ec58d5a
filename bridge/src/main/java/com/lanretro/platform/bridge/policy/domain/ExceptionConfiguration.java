/*
 * Groups the exception lists by kind: applications, files, directories, certificates and web
 * domains, each read by Jackson from its own JSON key. A kind that is absent stays null and is
 * left out when written, whereas an empty list is written as []. The getters return the stored
 * lists directly, so adding to one changes this configuration.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExceptionConfiguration {

	/**
	 * ApplicationRule, DirectoryRule and CertificateRule compare by field values, so contains and
	 * remove on those lists match rules by content rather than by identity.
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

	public ArrayList<ApplicationRule> getApplications() {
		return applications;
	}

	public void setApplications(ArrayList<ApplicationRule> applications) {
		this.applications = applications;
	}

	public ArrayList<FileRule> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileRule> files) {
		this.files = files;
	}

	public ArrayList<DirectoryRule> getDirectories() {
		return directories;
	}

	public void setDirectories(ArrayList<DirectoryRule> directories) {
		this.directories = directories;
	}

	public ArrayList<CertificateRule> getCertificates() {
		return certificates;
	}

	public void setCertificates(ArrayList<CertificateRule> certificates) {
		this.certificates = certificates;
	}

	public ArrayList<WebDomainRule> getWebdomains() {
		return webdomains;
	}

	public void setWebdomains(ArrayList<WebDomainRule> webdomains) {
		this.webdomains = webdomains;
	}

	/**
	 * Prints all five lists in the order they are declared, with "null" for any kind that was
	 * never set.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExceptionConfiguration [applications=");
		builder.append(getApplications());
		builder.append(", files=");
		builder.append(getFiles());
		builder.append(", directories=");
		builder.append(getDirectories());
		builder.append(", certificates=");
		builder.append(getCertificates());
		builder.append(", webdomains=");
		builder.append(getWebdomains());
		builder.append("]");
		return builder.toString();
	}


}
