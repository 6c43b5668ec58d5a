/*
 * Converts a cloud exception policy into a SEPM exception policy and keeps SEPM group assignments
 * in step with cloud targeting. createPolicy parses the cloud JSON, skips work if the policy is
 * already in SEPM, picks a unique name, builds the payload through getExceptionPolicyJson and its
 * rule helpers, posts it to the local SEPM REST API, and stores the returned id in the inherited
 * policyIdMapping. assignPolicy rebuilds a Properties key from a moniker to read that id back, so
 * it finds an id only when createPolicy has stored one under a matching key. untargetPolicy
 * removes the exception policy from SEPM groups that are no longer targeted and then deletes
 * orphaned policies.
 */
package com.lanretro.platform.bridge.policy.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.common.domain.Sources;
import com.lanretro.platform.bridge.policy.domain.ApplicationRule;
import com.lanretro.platform.bridge.policy.domain.CertificateRule;
import com.lanretro.platform.bridge.policy.domain.CloudPolicyData;
import com.lanretro.platform.bridge.policy.domain.DirectoryRule;
import com.lanretro.platform.bridge.policy.domain.ExceptionConfiguration;
import com.lanretro.platform.bridge.policy.domain.FileRule;
import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.domain.Properties;
import com.lanretro.platform.bridge.policy.domain.RuleState;
import com.lanretro.platform.bridge.policy.domain.SepmExceptionConfiguration;
import com.lanretro.platform.bridge.policy.domain.SepmExceptionPolicy;
import com.lanretro.platform.bridge.policy.domain.WebDomainRule;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicy;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicyMoniker;
import com.lanretro.platform.bridge.spoc.consumer.GroupId;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the exception feature; its only shared state is the inherited policyIdMapping, which
 * createPolicy writes and assignPolicy reads.
 */
public class ExceptionPolicyHandler extends BasePolicyHandler {
	/**
	 * A logger instance
	 */
	private static final Logger logger = LoggerFactory.getLogger(ExceptionPolicyHandler.class);

	/**
	 * Used as the key into policySummaryMap in untargetPolicy and, wrapped in braces, as the
	 * Properties id built in assignPolicy.
	 */
	@Override
	public String getHandlerFeatureId() {
		return CloudPolicy.EXCEPTION_ID;
	}

	/**
	 * Returns true when the policy already exists in SEPM or was created with a 201 response;
	 * returns false on any other status or on an IO or SQL failure. Only the first feature's
	 * properties and configuration are read.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean createPolicy(CloudPolicy cp, Map<String, List<PolicySummary>> policySummaryMap) {
		try {
			logger.debug("ExceptionPolicyHandler:createPolicy(): Creating sepm policy for cloud (featureId): "+cp.moniker.featureId);
			
			CloudPolicyData<ExceptionConfiguration> policy = new ObjectMapper().readValue(cp.policyData.get(),
					new TypeReference<CloudPolicyData<ExceptionConfiguration>>() {
			});
			
			//get the sepm authentication token
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			logger.debug("ExceptionPolicyHandler:createPolicy(): SEPM token retrieval succeeded?:{}",(token != null));
			
			// The existence check runs before naming and building, so an already replicated policy
			// is neither renamed nor posted again.
			if(isCloudPolicyExistsInSepm(policy.getFeatures().get(0).getProperties(), CloudPolicy.EXCEPTION_ID, policySummaryMap)){			
				logger.debug("ExceptionPolicyHandler:createPolicy(): Policy already exists in SEPM.");
				return true;
			}		
			
			//get sepm policy name
			String fixedSepmPolicyName = checkForDuplicateNameAndFixPolicyName(policy.getFeatures().get(0).getProperties(), "exceptions", policySummaryMap);
			logger.debug("ExceptionPolicyHandler:createPolicy(): Policy name : " + fixedSepmPolicyName);

			// The payload built here already carries a name derived from policy name and version;
			// the next line overwrites it with the de-duplicated name.
			SepmExceptionPolicy inputWhiteListPolicy = getExceptionPolicyJson(policy);
			
			inputWhiteListPolicy.setName(fixedSepmPolicyName);
		
			//first we will create the sepm whitelist policy
			HttpPost request = new HttpPost("https://localhost:"+BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort()+"/sepm/api/v1/policies/exceptions");
			// The bridge access token fetched above is attached to the request headers.
			HttpUtil.setRequestHeaders(request,token);		
			request.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(inputWhiteListPolicy),ContentType.APPLICATION_JSON));					
			// Try-with-resources closes the response on every path, including the early return on
			// a bad status.
			try (CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create())) {
				//Read the response
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				logger.debug("ExceptionPolicyHandler:createPolicy(): http response statusCode: " + statusCode);
				// Only 201 Created counts as success; any other code, even 200, ends the call with
				// false.
				if (statusCode != HttpStatus.SC_CREATED) {
					logger.error("ExceptionPolicyHandler:createPolicy(): Invalid Response: {}",httpResponse.getStatusLine().getReasonPhrase());
					return false;
				} 
						
				//Parse and get SEPM policy id from the REST response header for further processing
				String sepmPolicyId = httpResponse.getFirstHeader("Location").getValue();
				// The id is the text after the last slash of the Location header, e.g.
				// ".../policies/exceptions/ABC123" gives "ABC123"; with no slash, lastIndexOf
				// returns -1 and the whole value is kept.
				sepmPolicyId  = sepmPolicyId.substring(sepmPolicyId .lastIndexOf("/") + 1, sepmPolicyId.length());	
				logger.debug("ExceptionPolicyHandler:createPolicy(): SEPM Policy ID {}",sepmPolicyId);
	
				//Update the in-memory map to associate SEPM policy id with cloud policy's Properties object
				policyIdMapping.put(policy.getFeatures().get(0).getProperties(), sepmPolicyId);						
			}		
		} catch (IOException | SQLException ex) {
			logger.error("ExceptionPolicyHandler:createPolicy(): Failed. Error: {}, stack: \n{}",ex.getMessage(),ex);
			 return false;
		} 
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean assignPolicy(CloudPolicyMoniker cpm) {
		try {
			logger.debug("ExceptionPolicyHandler:assignPolicy(): Assigning cloud policy (Id): "+cpm.policyId+" for a given epmpGroupId: "+cpm.ouId);
			String groupId = getSepmGroupId(cpm);
			if (!StringUtil.isEmpty(groupId)) {
				// The key mirrors the cloud policy's Properties (braced feature id, exception
				// name, policy id, version) so that it can match the entry createPolicy stored; a
				// mismatch makes the lookup below return null.
				Properties pro = new Properties();
				pro.setId("{" + getHandlerFeatureId() + "}");
				pro.setName(CloudPolicy.EXCEPTION);	
				pro.setPolicy(cpm.policyId);
				pro.setVersion(cpm.policyVersion);
				
				String sepmPolicyId = policyIdMapping.get(pro);							
				// The policy type "exceptions" and the "wl" argument are passed to the base class
				// unchanged.
				boolean success = assignPolicyToGroup(groupId,sepmPolicyId,"exceptions","wl");
				logger.debug("ExceptionPolicyHandler:assignPolicy(): Assigning SEPM policy (Id): "+ sepmPolicyId + " to SEPM group Id {} is " + (success ? "succeeded." : "failed."), groupId);				
				// The cloud is told the policy is applied only after a successful assignment.
				if (success) {
					logger.debug("ExceptionPolicyHandler:assignPolicy():Set is_applied flag on the cloud");
					setPolicyAppliedStatusToCloud(cpm.ouId, cpm.policyId, String.valueOf(cpm.policyVersion),true);
				}
				// True means the SEPM group was found; the assignment outcome is only logged and
				// reflected in the applied flag.
				return true;
			} else {
				logger.warn("ExceptionPolicyHandler:assignPolicy(): SEPM group not found for given epmpGroupId: "+cpm.ouId);
			}
		} catch (Exception ex) {
			// Any exception is caught here; only its message is logged and the method returns
			// false.
			logger.error("ExceptionPolicyHandler:assignPolicy(): Exception: {}", ex.getMessage());
		} 
		return false;
	}
	
	/**
	 * Returns false only on IO, SQL or interrupt failures; individual untarget failures are logged
	 * and do not change the result.
	 */
	@Override
	public boolean untargetPolicy(Set<GroupId> groupIds, Map<String, List<PolicySummary>> policySummaryMap) {
		// Declared outside the try so the finally block can clear it.
		Set<String> sepmCloudGroupId = new HashSet<String>(); 
		try {			
			logger.debug("ExceptionPolicyHandler:untargetPolicy(): Processing WhiteList policies group ids: {}",groupIds.toString());
			
			//get the all targeted group ids in cloud corresponding to sepm group ids
			Set<String> targetedSepmCloudGroupIdsInCloud =  getTargetSepmGroupSet(groupIds);
			logger.debug("ExceptionPolicyHandler:untargetPolicy(): Targeted SEPM groups Ids: {}",targetedSepmCloudGroupIdsInCloud);	
					
			// Summaries are keyed by feature id; with no exception summaries the list is null and
			// the assigned set stays empty.
			List<PolicySummary> whiteListPolicyList = policySummaryMap.get(CloudPolicy.EXCEPTION_ID);
			logger.debug("ExceptionPolicyHandler:untargetPolicy(): Processing exceptionPolicyList: {}",whiteListPolicyList);			
			//check all non-targeted groups
			if (whiteListPolicyList != null) {
				for (PolicySummary list : whiteListPolicyList) {	
					//collect all assigned groups for given policy type.
					if(list.getAssignedToCloudGroups() == null){
						// A summary with no cloud groups contributes nothing to the assigned set;
						// such policies are handled by the orphan cleanup below.
						logger.debug("ExceptionPolicyHandler:untargetPolicy(): Found orphaned policy. Policy(name): {}, PolicySubType: {}",list.getName(),list.getPolicySubType());
						continue;
					}
					
					// The set removes duplicates when several policies are assigned to the same
					// group.
					sepmCloudGroupId.addAll(list.getAssignedToCloudGroups());
				}
			}
			
			//remove all targeted group id from the SepmCloudGroupId. Remaining set will be the untargeted group ids.
			sepmCloudGroupId.removeAll(targetedSepmCloudGroupIdsInCloud);
			// Example: assigned {A, B, C} minus targeted {B} leaves {A, C}, and only A and C are
			// untargeted below.
			logger.debug("ExceptionPolicyHandler:untargetPolicy(): Un-targeted SEPM groups Ids: {}",sepmCloudGroupId);				
			
			//now untarget all untargetedSepmGroupIdsInCloud
			if(sepmCloudGroupId.size() > 0){
				for (String groupId : sepmCloudGroupId) {
					// Each untargeted group has its exceptions policy removed independently, so
					// one failure does not stop the rest.
					boolean success = unTargetPolicyToGroup(groupId,"exceptions","wl");
					logger.debug("ExceptionPolicyHandler:untargetPolicy(): UnTargeting SEPM policyType : exceptions to SEPM group Id {} is " + (success ? "succeeded." : "failed."), groupId);	
				}	
			}			
			
			//now processing orphaned policies		
			//delete the policy which has no group associated with it
			logger.debug("ExceptionPolicyHandler:untargetPolicy(): Deleting orphaned whitelist cloud policies from whiteListPolicyList: {}, sepmCloudGroupId: {}",whiteListPolicyList,sepmCloudGroupId);				
			// The list may be null here when no exception summaries exist; the untargeted group
			// set is passed so cleanup can consider those groups.
			deleteOrphanedCloudPolicies(whiteListPolicyList,sepmCloudGroupId,"exceptions");
			
			//delete selected policy which has some groups associated with it , but groups are not assigned in cloud or not assigned to anything
			//Eg. blackorwhitelist policy being ignored.   Hence passing null here.
			List<PolicySummary> suspectedBlackWhiteListPolicyList = getSuspectedBlackWhiteList(policySummaryMap);			
			logger.debug("ExceptionPolicyHandler:untargetPolicy(): Deleting orphaned blackAndWhiteList cloud policies from suspectedBlackWhiteListPolicyList: {}, sepmCloudGroupId: {}",suspectedBlackWhiteListPolicyList,sepmCloudGroupId);				
			// Null is passed instead of a group set for the suspected black/white list policies,
			// as the comment above describes.
			deleteOrphanedCloudPolicies(suspectedBlackWhiteListPolicyList,null,"exceptions");
		} catch (IOException | SQLException | InterruptedException ex) {						
			logger.error("ExceptionPolicyHandler:untargetPolicy(): Failed. Error: {}, stack: \n{}",ex.getMessage(),ex);			
			return false;				
		} finally {
			// Cleared on every exit path, including failures.
			sepmCloudGroupId.clear();
		}
		return true;
	}
	
	/**
	 * Builds the SEPM payload from the first feature; the rule helpers change the parsed rule
	 * lists in place and return the same lists. Source details are filled only when a
	 * configuration exists, yet a Sources entry is added either way.
	 */
	private SepmExceptionPolicy getExceptionPolicyJson(CloudPolicyData<ExceptionConfiguration> policy) {

		SepmExceptionPolicy sepmPolicy = new SepmExceptionPolicy();
		Sources sourceWhiteList = new Sources();
		
		// Enabled is sent as the string "true", not a boolean.
		sepmPolicy.setEnabled("true");
		sepmPolicy.setName(getSepmPolicyName(policy.getFeatures().get(0).getProperties().getPolicyName(), policy.getFeatures().get(0).getProperties().getVersion()));
		sepmPolicy.setDesc("Created automatically by Cloud replication.");
		
		SepmExceptionConfiguration config = new SepmExceptionConfiguration();

		if (policy.getFeatures().get(0).getConfiguration() != null) {
			if (policy.getFeatures().get(0).getConfiguration().getFiles() != null) {
				config.setFiles(getExceptionFileRules(policy.getFeatures().get(0).getConfiguration().getFiles()));
			}
			if (policy.getFeatures().get(0).getConfiguration().getApplications() != null) {
				config.setApplications(
						getExceptionApplicationRules(policy.getFeatures().get(0).getConfiguration().getApplications()));
			}
			if (policy.getFeatures().get(0).getConfiguration().getDirectories() != null) {
				config.setDirectories(
						getExceptionDirectoryRule(policy.getFeatures().get(0).getConfiguration().getDirectories()));
			}
			if (policy.getFeatures().get(0).getConfiguration().getCertificates() != null) {
				config.setCertificates(
						getExceptionCertificateRule(policy.getFeatures().get(0).getConfiguration().getCertificates()));
			}
			if (policy.getFeatures().get(0).getConfiguration().getWebdomains() != null) {
				config.setWebdomains(
						getExceptionWebDomainRule(policy.getFeatures().get(0).getConfiguration().getWebdomains()));
			}
			
			// The source entry records the cloud policy id and version under the name "SAEP", with
			// exclusive edit set.
			sourceWhiteList.setId(policy.getFeatures().get(0).getProperties().getPolicy());
			sourceWhiteList.setName("SAEP");
			sourceWhiteList.setVersion(policy.getFeatures().get(0).getProperties().getVersion());
			sourceWhiteList.setExclusiveEdit(true);
		}
		
		// Locked options come from the base class and are applied whether or not a configuration
		// is present.
		sepmPolicy.setLockedOptions(getCloudExceptionLockedOptions());
		sepmPolicy.setConfiguration(config);
		
		ArrayList<Sources> sourceInfo = new ArrayList<Sources>();
		sourceInfo.add(sourceWhiteList);
		sepmPolicy.setSources(sourceInfo);
		logger.debug("ExceptionPolicyHandler:getExceptionPolicyJson(): SepmExceptionPolicy final object {}",sepmPolicy.toString());
		return sepmPolicy;
	}

	/**
	 * Each file rule is marked with sonar and security risk true, gets "[COMMON_APPDATA]" only
	 * when its path variable is null, and has its rule state source set to "SAEP".
	 */
	private ArrayList<FileRule> getExceptionFileRules(ArrayList<FileRule> fileRule) {

		for (int i = 0; i < fileRule.size(); i++) {
			fileRule.get(i).setSonar(true);
			fileRule.get(i).setSecurityRisk(true);
			if (fileRule.get(i).getPathvariable() == null) {
				fileRule.get(i).setPathvariable("[COMMON_APPDATA]");
			}
			
			RuleState rulestate = fileRule.get(i).getRulestate();
			rulestate.setSource("SAEP");
			fileRule.get(i).setRulestate(rulestate);
		}
		return fileRule;
	}

	/**
	 * A process file name that is null, empty or whitespace, as judged by StringUtils.isBlank,
	 * becomes "None"; every rule state source is set to "SAEP".
	 */
	private ArrayList<ApplicationRule> getExceptionApplicationRules(ArrayList<ApplicationRule> applicationRule) {

		for (int i = 0; i < applicationRule.size(); i++) {
			if (StringUtils.isBlank(applicationRule.get(i).getProcessfile().getName())) {
				applicationRule.get(i).getProcessfile().setName("None");
			}
			RuleState rulestate = applicationRule.get(i).getRulestate();
			rulestate.setSource("SAEP");
			applicationRule.get(i).setRulestate(rulestate);
		}
		return applicationRule;
	}

	/**
	 * A null path variable becomes "[NONE]"; an existing value, even an empty one, is kept.
	 */
	private ArrayList<DirectoryRule> getExceptionDirectoryRule(ArrayList<DirectoryRule> directoryRule) {

		for (int i = 0; i < directoryRule.size(); i++) {
			if (directoryRule.get(i).getPathvariable() == null) {
				directoryRule.get(i).setPathvariable("[NONE]");
			}
			
			RuleState rulestate = directoryRule.get(i).getRulestate();
			rulestate.setSource("SAEP");
			directoryRule.get(i).setRulestate(rulestate);
		}
		return directoryRule;
	}

	/**
	 * Certificate rules are changed only by tagging their rule state source as "SAEP".
	 */
	private ArrayList<CertificateRule> getExceptionCertificateRule(ArrayList<CertificateRule> certificateRule) {

		for (int i = 0; i < certificateRule.size(); i++) {
			RuleState rulestate = certificateRule.get(i).getRulestate();
			rulestate.setSource("SAEP");
			certificateRule.get(i).setRulestate(rulestate);
		}
		return certificateRule;
	}

	/**
	 * Web domain rules get the same "SAEP" source tag and no other change.
	 */
	private ArrayList<WebDomainRule> getExceptionWebDomainRule(ArrayList<WebDomainRule> webDomainRule) {

		for (int i = 0; i < webDomainRule.size(); i++) {
			RuleState rulestate = webDomainRule.get(i).getRulestate();
			rulestate.setSource("SAEP");
			webDomainRule.get(i).setRulestate(rulestate);
		}
		return webDomainRule;
	}
	
}
