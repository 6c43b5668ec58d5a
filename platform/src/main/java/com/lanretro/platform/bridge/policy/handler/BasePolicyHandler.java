package com.lanretro.platform.bridge.policy.handler;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.lanretro.platform.bridge.common.EnrollmentUtil;
import com.lanretro.platform.bridge.common.OrganizationUnitUtil;
import com.lanretro.platform.bridge.common.domain.Sources;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.policy.domain.ExceptionLockedOptions;
import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.domain.Properties;
import com.lanretro.platform.bridge.policy.domain.SepmGroup;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicy;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicyMoniker;
import com.lanretro.platform.bridge.spoc.consumer.GroupId;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.bridge.tasks.TaskScheduler;
import com.lanretro.platform.common.ServiceManager;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This base class has common SEPM and EPMP methods for sub classes.
 *
 */
public abstract class BasePolicyHandler {

    public abstract String getHandlerFeatureId();

    public abstract boolean createPolicy(CloudPolicy cpolicy, Map<String, List<PolicySummary>> policySummaryMap);

    public abstract boolean assignPolicy(CloudPolicyMoniker cpm);

    public abstract boolean untargetPolicy(Set<GroupId> removedPolicyGroupIdSet, Map<String, List<PolicySummary>> policySummaryMap);

    public static final String SEPM_JSON_EXCLUSIVE_EDIT = "exclusiveedit";

    /**
     * isCloudPolicyExistsInSepm fills this map, from cloud policy properties to the matched SEPM
     * policy id.
     */
    public Map<Properties, String> policyIdMapping = new HashMap<>();
    
    /**
     * checkForDuplicateNameAndFixPolicyName appends this once per name clash.
     */
    public static final String DUPLICATE_NAME_RESOLVER_SUFFIX = "~";

    /**
     * This cache is static, so every handler subclass and thread shares it. Hashtable guards each
     * single call, but the check at the start of getSepmGroup and the later put are separate
     * calls, so two threads can both query SEPM for the same id.
     */
    private static Map <String, SepmGroup> groupMap = new Hashtable<>();
    /**
     * Logger for this class
     */
    private static final Logger logger = LoggerFactory.getLogger(BasePolicyHandler.class);

    /**
     * Get the SEPM group id from cloud profile moniker
     * 
     * @param cpm Cloud policy moniker
     * @return sepm group id
     */
    public String getSepmGroupId(CloudPolicyMoniker cpm) throws JsonParseException, JsonMappingException,
            IOException, SQLException, InterruptedException {
        String groupId = cpm.sepmGroupId;
        logger.debug("BasePolicyHandler> getSepmGroupId>> SEPM group ID: " + groupId);
        // When this bridge is cloud master, the moniker's sepmGroupId is always resolved again
        // from ouId. Otherwise it is resolved only when empty. If the lookup fails, the original
        // value is returned, and it may be empty.
        if ((AssetsSyncTask.isCloudMaster() || StringUtil.isEmpty(groupId))) {
            logger.debug("BasePolicyHandler> getSepmGroupId>> Get SEPM group ID by EPMP group ID: " + cpm.ouId);
            SepmGroup group = getSepmGroup(cpm.ouId);
            if (group != null && group.getId() != null) {
                groupId = group.getId();
            }
        }
        logger.debug("BasePolicyHandler> getSepmGroupId>> Result(groupId): " + groupId);
        return groupId;
    }

    /**
     * Get the TargetSepmGroup List from GroupId.
     * 
     * @param removedPolicyGroupIdSet List of Groups
     * @return list of SEPM Groups
     */
    public Set<String> getTargetSepmGroupSet(Set<GroupId> removedPolicyGroupIdSet) throws JsonParseException, JsonMappingException,
            IOException, SQLException, InterruptedException {
        // Each element is removed from the caller's set as it is read, so the input set must be
        // mutable and is empty on return.
        Iterator <GroupId> iter = removedPolicyGroupIdSet.iterator();
        Set<String> removedGroupSet = new HashSet<>();

        while (iter.hasNext()) {
            GroupId groupId = iter.next();
            String id = groupId.getGroupId();
            // Cloud ids are mapped to SEPM ids. If no SEPM group is found, the cloud id itself is
            // added unchanged. Ids that map to the same SEPM group collapse into one entry.
            if (!groupId.isSepmGroup()) {
                SepmGroup group = getSepmGroup(groupId.getGroupId());
                if (group != null && group.getId() != null) {
                    id = group.getId();
                }
            }
            iter.remove();
            removedGroupSet.add(id);
        }
        return removedGroupSet;
    }

    /**
     * Retrieves SEPM group for given epmp group id
     * 
     * @param epmpGroupId epmp group id
     * @return SEPM group DTO
     */
    public SepmGroup getSepmGroup(String epmpGroupId) throws JsonParseException, JsonMappingException, IOException,
            SQLException, InterruptedException {
        logger.debug("BasePolicyHandler> getSepmGroup>> epmpGroupId: {}", epmpGroupId);        
        SepmGroup sepmGroup;

        // Only non-null groups are ever put, so a hit normally returns a group. A miss is never
        // cached, so the next call asks SEPM again and may trigger the sync wait below.
        if (groupMap.containsKey(epmpGroupId)) {
            sepmGroup = groupMap.get(epmpGroupId);
            logger.debug("BasePolicyHandler> getSepmGroup>> SEPM group " + (sepmGroup == null?
                    "is not":"groupId: " + sepmGroup.getId()) + " found in cache for epmpGroupId: {}", epmpGroupId);
            return sepmGroup;
        }

        sepmGroup = SepmClientManager.getInstance().getSepmGroup(epmpGroupId);

        // If the group is not synced, trigger assets sync once and recheck it
        if (sepmGroup == null && OrganizationUnitUtil.isSEPMGroup(epmpGroupId) && !AssetsSyncTask.isTaskRunning()) {
            TaskScheduler scheduler = BridgeConfigModule.getBridgeConfigModule().getTaskScheduler();
            AssetsSyncTask assetsSync = AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule()
                    .getSettings());
            // Any pending run under the same task name is cancelled first, then the task is
            // scheduled with delay 0 so the sync starts now rather than at its next regular time.
            scheduler.cancelTask(assetsSync.getTaskName());
            scheduler.scheduleTask(assetsSync.getTaskName(), 0);
            // This loop blocks the calling thread. It always sleeps at least once (30 000 ms),
            // even if the sync has already finished, and then polls every 30 seconds until
            // isExecuted() is true. An interrupt during the sleep escapes as InterruptedException.
            do {
                Thread.sleep(30 * 1000);
            } while (!assetsSync.isExecuted());
            sepmGroup = SepmClientManager.getInstance().getSepmGroup(epmpGroupId);

        }

        if (sepmGroup != null) {
            logger.debug("BasePolicyHandler> getSepmGroup>> Found SEPM group, groupId: {} for epmpGroupId: {} in SEPM.",
                    sepmGroup.getId(), epmpGroupId);
            // Entries stay until turnOffGroupInheritance removes those for its SEPM group. Nothing
            // else expires them.
            groupMap.put(epmpGroupId, sepmGroup);
        }
        return sepmGroup;
    }

    /**
     * Get the group external communication setting locations for SEPM Group ID.
     * 
     * @param sepmGroupId The group id in SEPM
     * @return array of locations
     */
    public String[] getLocations(String sepmGroupId) throws JsonParseException, JsonMappingException, IOException,
            SQLException {
        logger.debug("BasePolicyHandler> getLocations>> Getting locations for sepmGroupId: {}", sepmGroupId);
        return SepmClientManager.getInstance().getLocations(sepmGroupId);
    }

    /**
     * Turns off inheritance for the group in SEPM. On success the group is also removed from the SEPM group cache.
     * 
     * @param sepmGroupId The group id in SEPM
     * @return true if successful.
     */
    public boolean turnOffGroupInheritance(String sepmGroupId) {
        logger.debug("BasePolicyHandler> turnOffGroupInheritance>> Turning off inheritance for sepmGroupId: {}",
                sepmGroupId);
        if (SepmClientManager.getInstance().turnOffGroupInheritance(sepmGroupId)) {
            logger.debug("BasePolicyHandler> turnOffGroupInheritance>> Turning off inheritance for sepmGroupId: {}"
                    + " succeeded. This group is removed from cache as well.", sepmGroupId);
            // Removing the entries that map to this SEPM group makes the next getSepmGroup call
            // for it query SEPM again.
            groupMap.values().removeIf(g -> StringUtils.equals(sepmGroupId, g.getId()));
            return true;
        } else {
            logger.debug("BasePolicyHandler> turnOffGroupInheritance>> Turning off inheritance for sepmGroupId: {}"
                    + " failed.", sepmGroupId);
            return false;
        }
    }

    /**
     * Assign the policy to specified group
     * 
     * @param sepmGroupId SEPM group ID
     * @param sepmPolicyId SEPM policy ID
     * @param policyType Policy Type
     * @param policySubType Policy sub type
     * @return true if succeeded
     */
    public boolean assignPolicyToGroup(String sepmGroupId, String sepmPolicyId, String policyType, String policySubType) {
        logger.debug("BasePolicyHandler> assignPolicyToGroup>> Assigning policyId: {} (type:{} subType:{}) to sepmGroup:{} ",
                sepmPolicyId, policyType, policySubType, sepmGroupId);
        return SepmClientManager.getInstance().assignPolicyToGroup(sepmGroupId, sepmPolicyId, policyType, policySubType);
    }

    /**
     * UnTarget the policy from the specified group
     * 
     * @param sepmGroupId SEPM group ID
     * @param policyType Policy Type
     * @param policySubType Policy sub type
     * @return true if succeeded
     */
    public boolean unTargetPolicyToGroup(String sepmGroupId, String policyType, String policySubType) {
        logger.debug("BasePolicyHandler> unTargetPolicyToGroup>> Untargetting PolicyType: {}, PolicySubType: {} to sepmGroup: {} ", policyType, policySubType,
                sepmGroupId);
        return SepmClientManager.getInstance().unTargetPolicyToGroup(sepmGroupId, policyType, policySubType);
    }
    
    /**
     * Set applied status of a cloud policy
     * 
     * @param ouId EPMP OUID of cloud group
     * @param cloudPolicyId cloud policy id
     * @param policyVersion policy version
     * @param applied applied or not
     */
    public void setPolicyAppliedStatusToCloud(String ouId, String cloudPolicyId, String policyVersion, boolean applied) {
        // Each early return only logs. The method is void, so callers get no sign that the status
        // was not sent.
        if (cloudPolicyId == null) {
            logger.error("BasePolicyHandler> setPolicyAppliedStatusToCloud>> cloudPolicyId is null.");
            return;
        }
        //Get the domain Id and customer Id from enrollment info
        EpmpCloudEnrollmentTO enrollTo = EnrollmentUtil.getEnrollmentInfo();
        if (enrollTo == null) {
            logger.error("BasePolicyHandler> setPolicyAppliedStatusToCloud>> Enrollment info is null.");
            return;
        } 
        
        String domainId = enrollTo.getEpmpDomainId();
        String customerId = enrollTo.getEpmpCustomerId();
        
        if (StringUtils.isBlank(domainId) || StringUtils.isBlank(customerId)) {
            logger.error("CloudCommand> getCloudCommands>> Enrollment info is invalid. domainId: {}, customerId: {}", 
                    domainId, customerId);
            return;
        }
      
        // get policy applied -- POST /v1/policy/assignments/assetgroups/{ouId}/policies/{policyId}/versions/{version}/setapplied/{applied}
        String uri = ServiceManager.get().getMicroServicesServerUri();
        uri += "/v1/policy/assignments/assetgroups/{ouId}/policies/{policyId}/versions/{version}/setapplied/{applied}";
        // The placeholders are replaced as plain text with no URL encoding. ouId and policyVersion
        // must not be null, because String.replace throws NullPointerException on a null
        // replacement. For example, ouId "g1", policy "p1", version "3", applied true gives
        // ".../assetgroups/g1/policies/p1/versions/3/setapplied/true".
        uri = uri.replace("{ouId}", ouId).replace("{policyId}", cloudPolicyId).replace("{version}", policyVersion).replace("{applied}", String.valueOf(applied));
        logger.debug("BasePolicyHandler> setPolicyAppliedStatusToCloud>> set policy applied URI: " + uri);         
        EpmpClientManager.postRequest(uri, domainId, customerId, null, null);
    }

    /**
     * Assigns a SEPM policy to a location.
     *
     * @param sepmPolicyId The ID of the SEPM policy.
     * @param policyType The type of the SEPM policy.
     * @return true if successful.
     */
    public boolean assignPolicytoLocation(String sepmGroupId, String sepmLocationId, String sepmPolicyId, String policyType) {
        logger.debug("BasePolicyHandler> assignPolicytoLocation>> Assigning PolicyId:{} (Type:{}) to" +
                " sepmGroup:{} LocationId:{},", sepmPolicyId, policyType, sepmGroupId, sepmLocationId);
        return SepmClientManager.getInstance().assignPolicytoLocation(sepmGroupId, sepmLocationId, sepmPolicyId, policyType);
    }

    
    /**
     * Cloud side exception locked options.
     * 
     * @return ExceptionLockedOptions
     */
    public ExceptionLockedOptions getCloudExceptionLockedOptions() {
        // All six exception kinds are locked (TRUE) on the cloud side.
        ExceptionLockedOptions lockedOptions = new ExceptionLockedOptions();            
        lockedOptions.setApplication(Boolean.TRUE);
        lockedOptions.setFile(Boolean.TRUE);
        lockedOptions.setCertificate(Boolean.TRUE);
        lockedOptions.setDomain(Boolean.TRUE);   
        lockedOptions.setSecurityRisk(Boolean.TRUE);
        lockedOptions.setSonar(Boolean.TRUE);
        return lockedOptions;
    }

    /**
     * Checks if the policy exists in SEPM (has the same versions)
     * 
     * @param prop cloud policy properties
     * @param featureId Feature Id
     * @return true if policy exists in SEPM
     */
    public boolean isCloudPolicyExistsInSepm(Properties prop, String featureId, Map<String, List<PolicySummary>> policySummaryMap) { 
        List<PolicySummary> policyList = policySummaryMap.get(featureId);
        if (policyList != null) {
            logger.debug("BasePolicyHandler> isCloudPolicyExistsInSepm>> Policy list size from SEPM:  {} ", policyList.size());
            // A SEPM policy matches when any of its sources has the cloud policy id (ignoring
            // case) and the same version.
            List<PolicySummary> resultPolicy = policyList.stream().filter(s -> s.getSources().stream().anyMatch(id -> (id.getId().equalsIgnoreCase(prop.getPolicy())) 
                    && (id.getVersion() == prop.getVersion()))).collect(Collectors.toList());
            if (resultPolicy != null && resultPolicy.size() >= 1) {
                // Only the first match is recorded, keyed by the Properties object. This instance
                // map is filled here and never cleared in this class.
                policyIdMapping.put(prop, resultPolicy.get(0).getId());                        
                return true;
            } else  {
                logger.debug("BasePolicyHandler> isCloudPolicyExistsInSepm>> Could not find any matching SEPM policies for "
                        + "epmpPolicyId: {}, epmpPolicyVersion: {}", prop.getPolicy(), prop.getVersion());                        
            }
        } else {
            logger.debug("BasePolicyHandler> isCloudPolicyExistsInSepm>> Retrieved policy list from SEPM is null. Check REST-API logs.");
        }
        return false;
    }
    
    /**
     * Builds the SEPM policy name and appends a suffix until no policy with the same name exists in SEPM
     * 
     * @param prop cloud policy properties
     * @param featureId Feature Id
     * @return policy name that is not yet used in SEPM
     */
    public String checkForDuplicateNameAndFixPolicyName(Properties prop, String featureId, Map<String, List<PolicySummary>> policySummaryMap) { 
        String sepmPolicyName = getSepmPolicyName(prop.getPolicyName(), prop.getVersion());
        logger.debug("BasePolicyHandler> checkForDuplicateNameAndFixPolicyName>> Policy name " + sepmPolicyName + " feature Id: " + featureId);

        // Each pass appends "~" until the name is unused in this feature's list. For example, "Web
        // v3" is taken, so it becomes "Web v3~"; if that is also taken, it becomes "Web v3~~". The
        // list is finite, so the loop ends.
        while (isCloudPolicyNameExistsInSepm(sepmPolicyName, featureId, policySummaryMap)) {
            logger.debug("BasePolicyHandler> checkForDuplicateNameAndFixPolicyName>> Policy name already exists in SEPM" + sepmPolicyName);
            sepmPolicyName = sepmPolicyName + DUPLICATE_NAME_RESOLVER_SUFFIX;
            logger.debug("BasePolicyHandler> checkForDuplicateNameAndFixPolicyName>> Policy name already exists in SEPM. Renaming the policy" + 
                    " to: " + sepmPolicyName);
        } 
        return sepmPolicyName;
    }
    
    /**
     * Checks if a policy with the same name exists in SEPM
     * 
     * @param sepmPolicyName policy name in SEPM
     * @param featureId Feature Id
     * @return true if policy exists in SEPM
     */
    public boolean isCloudPolicyNameExistsInSepm(String sepmPolicyName, String featureId, Map<String, List<PolicySummary>> policySummaryMap) {       
        logger.debug("BasePolicyHandler> isCloudPolicyNameExistsInSepm>> Checking for name: "  + sepmPolicyName + " feature Id: " + featureId);
        List<PolicySummary> policyList = policySummaryMap.get(featureId);
        if (policyList != null) {
            logger.debug("BasePolicyHandler> isCloudPolicyNameExistsInSepm>> Policy list size from SEPM:  {} ", policyList.size());
            // Both sides are trimmed and compared ignoring case, so "Web v3 " and "web v3" count
            // as the same name.
            boolean anymatch = policyList.stream().anyMatch(name -> name.getName().trim().equalsIgnoreCase(sepmPolicyName.trim()));
            if (anymatch) {
                logger.debug("BasePolicyHandler> isCloudPolicyNameExistsInSepm>> Found matching SEPM policies for "
                        + "sepmPolicyName: {}, featureId: {}", sepmPolicyName, featureId);
                return true;
            } else  {
                logger.debug("BasePolicyHandler> isCloudPolicyNameExistsInSepm>> Could not find any matching SEPM policies "
                        + "sepmPolicyName: {}, featureId: {}", sepmPolicyName, featureId);            
            }
        } else {
            logger.debug("BasePolicyHandler> isCloudPolicyNameExistsInSepm>> Retrieved policy list from SEPM is null. Check REST-API logs.");
        }
        return false;
    }   

    /**
     * Untarget the external communication settings from the specified group.
     *
     * @param sepmGroupId Group ID in SEPM
     * @return true if successful
     */
    public boolean unTargetSettingsToGroup(String sepmGroupId) {
        logger.debug("BasePolicyHandler> unTargetSettingsToGroup>> Untargetting External Communication Settings to sepmGroup: {} ", sepmGroupId);
        return SepmClientManager.getInstance().unTargetSettingsToGroup(sepmGroupId);
    }

    /**
     * Get a SEPM policy name from cloud policy name and version.
     *
     * @param cloudPolicyName The policy name in EPMP
     * @param version The policy version in EPMP
     * @return The expected policy name in SEPM
     */ 
    public String getSepmPolicyName(String cloudPolicyName, Integer version) {
        String sepmPolicyName = null;
        if (cloudPolicyName == null) {
            logger.error("BasePolicyHandler> getSepmPolicyName>> Null cloud policy name.");
        } else {
            // Each of \ / * ? < > | : " becomes a hyphen, then " v" and the version are appended.
            // For example, "A:B" with version 2 gives "A-B v2". A null version gives "A-B vnull".
            sepmPolicyName = cloudPolicyName.replaceAll("[\\\\/*?<>|:\"]", "-") + " v" + version;
        }
        return sepmPolicyName;
    }

    /**
     * Get/Filter all policies without subTypes (as black and whitelist have policy type as "exceptions" only without sub types)
     * @param policySummaryMap
     * @return List of policies without any policy subtype (like white or blacklist)
     */
    protected List<PolicySummary> getSuspectedBlackWhiteList(Map<String, List<PolicySummary>> policySummaryMap) {
        List<PolicySummary> policyListResult = new ArrayList<>();
        // Only the "exceptions" feature is scanned. A missing key gives an empty list, not null.
        List<PolicySummary> policyList = policySummaryMap.get("exceptions");
        if (policyList !=  null) {
            for (PolicySummary summary : policyList) {
                // Summaries with an empty subtype are the ones kept.
                if (StringUtil.isEmpty(summary.getPolicySubType())) {
                    policyListResult.add(summary);
                    logger.debug("BasePolicyHandler> getSuspectedBlackWhiteList>> Policy " + summary.getName() + " does not have subtype. Could be a white or black list!");
                }
            }
        }
        return policyListResult;
    }
    
    /**
     * Delete orphaned cloud policies (which are neither present in EPMP nor any groups)
     * @param policyList Policy list
     * @param sepmCloudGroupId List of SepmCloudGroup IDs (to get old untargeted list)
     * @param policyType String type of Policy
     */

    protected void deleteOrphanedCloudPolicies(List<PolicySummary> policyList, Set<String> sepmCloudGroupId, String policyType) {
        logger.warn("BasePolicyHandler> deleteOrphanedPolicies>> Deleting orphaned policies for policyType: {}", policyType);
        if (policyList != null) {
            for (PolicySummary policy : policyList) {
                logger.debug("BasePolicyHandler> deleteOrphanedPolicies>> Checking policy: " + policy.getName()); 
                // Check if the policy has any cloud groups to which it is still assigned (old untargeted, new given)
                if ((policy.getAssignedToCloudGroups() == null || policy.getAssignedToCloudGroups().isEmpty()) 
                        || (sepmCloudGroupId != null && isPolicyRecentlyUntargeted(policy, sepmCloudGroupId))) {
                    List<Sources> sources = policy.getSources();
                    if (sources != null) {
                        for (Sources source : sources) { 
                            // Only policies with a source named "SAEP" are deleted. deletePolicy
                            // is called once for each such source.
                            if(null != source.getName() && source.getName().equals("SAEP")){
                                SepmClientManager.getInstance().deletePolicy(policy.getId(), policyType);  
                                logger.debug("BasePolicyHandler> deleteOrphanedPolicies>> Deleted policy [sepmCloudGroupId:{}, " +
                                        "name:{}, sepmPolicyId:{}] where source is cloud.", sepmCloudGroupId, policy.getName(), policy.getId());
                            } 
                        }
                    }
                } else {
                    logger.debug("BasePolicyHandler> deleteOrphanedPolicies>> Can't delete policy: " + policy.getName() + " because it is still assigned to groups: " + policy.getAssignedToCloudGroups());
                }
            }
        } 
    } 
    
    /**
     * [Utility method] Returns true if this same policy was untargeted from all groups which are currently listed in the untargeted list.
     * @param list List of policy where assignedToCloudGroupIds attribute has value
     * @param sepmCloudGroupId Set of sepmCloudGroupId current untargeted
     * @return true if every group the policy is assigned to is in the untargeted set
     */
    private boolean isPolicyRecentlyUntargeted(PolicySummary list, Set<String> sepmCloudGroupId) {

        List<String> listOfGroupsPolicyWasRecentlyAssignedTo = list.getAssignedToCloudGroups();

        // An empty assignment list returns true, meaning the policy counts as untargeted from
        // every group.
        for (String group : listOfGroupsPolicyWasRecentlyAssignedTo) {
            if (!sepmCloudGroupId.contains(group)) {
                logger.debug("BasePolicyHandler> isPolicyRecentlyUntargeted>> Returning 'false' because group: {} is not in the untargeted list.", group);
                return false; // This means, that policy was/is assigned to an active group which is not in the list of untargeted groups
            }               
        }
        return true;
    }    

}
