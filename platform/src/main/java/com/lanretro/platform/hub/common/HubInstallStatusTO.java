/*
 * Holds one install status record as eleven string fields with plain getters and setters and no
 * checks on the values. HubInstallStatusInfo.load gathers these records into its static map, keyed
 * by getId.
 */
package com.lanretro.platform.hub.common;

public class HubInstallStatusTO {
	/**
	 * Used as the key in HubInstallStatusInfo.load, where two records with the same id make the
	 * whole load fail and leave the previous map in place.
	 */
	private String id;
	private String agentType;
	private String agentName;
	private String buildVersion;
	private String sepmDomainId;
	private String serverId;
	private String productTypeName;
	private String productVersion;
	/**
	 * Shares its name with the missingAccount and userRightsTobeUpdated entries
	 * HubInstallStatusInfo parses from the result file, though that parser keeps those pairs in a
	 * map of its own.
	 */
	private String missingAccount;
	private String userRightsTobeUpdated;
	private String lastRunData;

	/**
	 * Lists all eleven fields in declaration order; unset fields appear as "null".
	 */
	@Override
	public String toString() {
		return "HubInstallStatusTO [id=" + id + ", agentType=" + agentType + ", agentName=" + agentName
				+ ", buildVersion=" + buildVersion + ", sepmDomainId=" + sepmDomainId + ", serverId=" + serverId
				+ ", productTypeName=" + productTypeName + ", productVersion=" + productVersion + ", missingAccount="
				+ missingAccount + ", userRightsTobeUpdated=" + userRightsTobeUpdated + ", lastRunData=" + lastRunData
				+ "]";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	public String getSepmDomainId() {
		return sepmDomainId;
	}

	public void setSepmDomainId(String sepmDomainId) {
		this.sepmDomainId = sepmDomainId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getProductTypeName() {
		return productTypeName;
	}

	public void setProductTypeName(String productTypeName) {
		this.productTypeName = productTypeName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getMissingAccount() {
		return missingAccount;
	}

	public void setMissingAccount(String missingAccount) {
		this.missingAccount = missingAccount;
	}

	public String getUserRightsTobeUpdated() {
		return userRightsTobeUpdated;
	}

	public void setUserRightsTobeUpdated(String userRightsTobeUpdated) {
		this.userRightsTobeUpdated = userRightsTobeUpdated;
	}

	public String getLastRunData() {
		return lastRunData;
	}

	public void setLastRunData(String lastRunData) {
		this.lastRunData = lastRunData;
	}

}
