/*
 * Turns cloud malware-protection policies into HID policies on the local server reached through
 * SepmClientManager, then assigns and untargets them per group. createPolicy parses the cloud
 * JSON, skips policies that already exist, and builds the request body with getHidPolicyJson under
 * a de-duplicated name. It POSTs this body to the local REST endpoint and records the server's
 * policy id in the inherited policyIdMapping, keyed by the feature's Properties. assignPolicy
 * rebuilds that key from a moniker to find the server id, assigns it to the group and reports
 * success to the cloud. untargetPolicy untargets groups no longer covered, then passes the
 * remaining groups to deleteOrphanedCloudPolicies, using an instance set cleared after every call.
 */
package com.lanretro.platform.bridge.policy.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.policy.domain.CloudHidPolicy;
import com.lanretro.platform.bridge.policy.domain.HidFeature;
import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.domain.Properties;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicy;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicyMoniker;
import com.lanretro.platform.bridge.spoc.consumer.GroupId;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is HID PolicyType handler class used to create and apply
 * HIDPolicy PolicyType policies to sepm group.
 */
public class HidPolicyHandler extends BasePolicyHandler {
	/**
	 * JSON field names used by getHidPolicyJson to build the POST body.
	 */
	public static final String SEPM_HID_JSON_ENABLED = "enabled";
    public static final String SEPM_HID_JSON_REP_PREVALENCE_BAND = "rep_prevalence_band";
    public static final String SEPM_HID_JSON_REP_DISCOVERED_DAYS = "rep_discovered_days";
    public static final String SEPM_HID_JSON_SUSPICIOUS_RISK_ID_LIMIT = "suspicious_risk_id_limit";
    public static final String SEPM_HID_JSON_RISK_ID_LEVEL = "risk_id_level";
    public static final String SEPM_HID_JSON_TRUST_INTRANET = "trust_intranet";
    public static final String SEPM_HID_JSON_REP_PREVALENCE_RULE = "rep_prevalence_rule";
    public static final String SEPM_HID_JSON_REP_DISCOVERED_RULE = "rep_discovered_rule";
    public static final String SEPM_HID_JSON_ID = "id";
    public static final String SEPM_HID_JSON_NAME = "name";
    public static final String SEPM_HID_JSON_VERSION = "version";
    public static final String SEPM_HID_JSON_SOURCES = "sources";
    public static final String SEPM_HID_JSON_CONFIGURATION = "configuration";
    public static final String SEPM_HID_JSON_DESCRIPTION = "desc";
    public static final String SEPM_HID_JSON_AUDIT = "audit";
    private static final Logger logger = LoggerFactory.getLogger(HidPolicyHandler.class);
    /**
     * Scratch set filled and cleared by untargetPolicy. It belongs to the instance, and
     * HandlerFactory shares one instance.
     */
    private Set<String> sepmCloudGroupId = new HashSet<>();

    /**
     * Returns the feature ID of this handler.
     *
     * @return String Handler feature ID.
     */
    @Override
    public String getHandlerFeatureId() {
        return CloudPolicy.MALWARE_PROTECTION_ID;
    }

    /**
     * It gerenates the json for POST and create the policy on the sepm
     *
     * @param cp Cloud policy.
     * @param policySummaryMap Existing policies summary map.
     * @return boolean
     */
    @Override
    public boolean createPolicy(CloudPolicy cp, Map<String, List<PolicySummary>> policySummaryMap)  {

        logger.debug("HidPolicyHandler:createPolicy(): Creating sepm policy for cloud (featureId): "
                + cp.moniker.featureId);
        try {

            // Only the first feature of the parsed policy is read in this method and in
            // getHidPolicyJson.
            CloudHidPolicy policy = new ObjectMapper().readValue(cp.policyData.get(), CloudHidPolicy.class);

            // The token is fetched before the existence check and is used only for the POST
            // headers. Its value is never logged; only whether it is non-null is.
            String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
            logger.debug("HidPolicyHandler:createPolicy(): SEPM token retrieval succeeded?:{}", (token != null));
            // A policy already present on the server is treated as created, and no request is
            // sent.
            if(isCloudPolicyExistsInSepm(policy.getFeatures().get(0).getProperties(), CloudPolicy.MALWARE_PROTECTION_ID,
                                      policySummaryMap)){
                logger.debug("HidPolicyHandler:createPolicy(): Policy already exists in SEPM.");
                return true;
            }

            // check for policy name duplicates and fix the name if one exists.
            String fixedSepmPolicyName = checkForDuplicateNameAndFixPolicyName(policy.getFeatures().get(0).getProperties(),
                    CloudPolicy.MALWARE_PROTECTION_ID, policySummaryMap);
            // The name chosen from the duplicate check replaces, at the put below, the name
            // getHidPolicyJson writes into the body.
            logger.debug("HidPolicyHandler:createPolicy(): Policy name : " + fixedSepmPolicyName);

            // Create SEPM policy json object
            JSONObject inputHidPolicy = getHidPolicyJson(policy);
            inputHidPolicy.put(SEPM_HID_JSON_NAME, fixedSepmPolicyName);
            // The endpoint is on localhost at the port read from BridgeConfigModule, and the body
            // is sent as application/json.
            HttpPost request = new HttpPost("https://localhost:"+ BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/policies/hid");
            HttpUtil.setRequestHeaders(request, token);
            request.setEntity(new StringEntity((inputHidPolicy).toString(), ContentType.APPLICATION_JSON));

            // try-with-resources closes the response on every path, including the early returns
            // inside.
            try ( CloseableHttpResponse httpResponse  = SepmClientManager.getInstance().getSepmHttpClient().execute(request, HttpClientContext.create()) ){
                // Only 201 Created counts as success; any other status is logged and returns
                // false, and nothing is recorded.
                if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED ){

                    logger.error("HidPolicyHandler:createPolicy(): Invalid Response: {}", httpResponse.getStatusLine().getReasonPhrase());
                    return false;

                } else {

                    // The new policy's id is taken from the Location header rather than from the
                    // response body.
                    String sepmPolicyId = httpResponse.getFirstHeader("Location").getValue();
                    logger.debug("HidPolicyHandler:createPolicy(): SEPM policy id from header: {}", sepmPolicyId);
                    if(StringUtils.isBlank(sepmPolicyId)){
                        logger.error("HidPolicyHandler:createPolicy(): SEPM policy id(raw-data) is null.");
                        return false;
                    }
                    // Keeps the text after the last slash. For example, a header ending in
                    // "/policies/hid/ABC123" yields "ABC123". A value with no slash gives
                    // lastIndexOf -1, so the substring starts at 0 and the whole value is kept.
                    sepmPolicyId = sepmPolicyId.substring((sepmPolicyId.lastIndexOf("/") + 1), sepmPolicyId.length());
                    logger.debug("HidPolicyHandler:createPolicy(): SEPM policy id: {}", sepmPolicyId);
                    // This mapping is what assignPolicy reads, so a policy must be created here
                    // before it can be assigned.
                    policyIdMapping.put(policy.getFeatures().get(0).getProperties(), sepmPolicyId);
                }
            }

            return true;

        }catch(IOException | SQLException ex) {

            logger.error("HidPolicyHandler:createPolicy(): Failed. Error: {}, stack: \n{}",
                    ex.getMessage(), ex);

        }

        return false;
    }

    /**
     * Push SEPM policy to a SEPM group. First gets the corresponding SEPM
     * group from the given moniker. Then gets the mapped SEPM policy id, and assigns
     * the policy to the group.
     *
     * @param cpm Cloud policy moniker.
     * @return boolean
     */
    @Override
    public boolean assignPolicy(CloudPolicyMoniker cpm) {

        logger.debug("HidPolicyHandler:assignPolicy(): Assigning cloud policy (Id): "
                + cpm.policyId + " for a given epmpGroupId: " + cpm.ouId);

        // Returns true whenever no exception occurs, including when the group is missing or the
        // assignment fails; false comes only from the catch.
        try {
            String groupId = getSepmGroupId(cpm);
            if(!StringUtil.isEmpty(groupId)) {

                Properties pro = new Properties();
                // The key uses the braced feature id, the malware protection name and the
                // moniker's policy id and version. It must equal the Properties stored by
                // createPolicy for the lookup to find the server id.
                pro.setId("{" + getHandlerFeatureId() + "}");
                pro.setName(CloudPolicy.MALWARE_PROTECTION);
                pro.setPolicy(cpm.policyId);
                pro.setVersion(cpm.policyVersion);

                // Null when createPolicy did not record this policy and version. The value is
                // passed on unchanged.
                String sepmPolicyId = policyIdMapping.get(pro);
                boolean success = assignPolicyToGroup(groupId, sepmPolicyId, "hid", null);
                logger.debug("HidPolicyHandler:assignPolicy(): Assigning SEPM policy (Id): "
                             + sepmPolicyId + " to SEPM group Id {} is " + (success ? "succeeded." : "failed."),groupId);

                // The cloud applied flag is set only after a successful assignment.
                if(success) {
                    logger.debug("HidPolicyHandler:assignPolicy():Set is_applied flag on the cloud");
                    setPolicyAppliedStatusToCloud(cpm.ouId,cpm.policyId,
                                                  String.valueOf(cpm.policyVersion),true);
                }
            } else { //NOPMD
                logger.debug("HidPolicyHandler:assignPolicy(): SEPM group is not found for epmpGroupId:{}, so no need to assign this policy.",cpm.ouId);

            }

            return true;


        }catch(IOException | SQLException |InterruptedException ex) {

            logger.error("HidPolicyHandler:assignPolicy(): Failed. Error: {}, stack: \n{}", ex.getMessage(), ex);

        }

        return false;

    }

    /**
     * Undoes the effect of policy on the SEPM group based
     * on the updated policies and the list of groups on cloud. policies and groups based on cloud result
     *
     * @return boolean
     */
    @Override
    public boolean untargetPolicy(Set<GroupId> groupIds,  Map<String, List<PolicySummary>> policySummaryMap) {
        try {
            logger.debug("HidPolicyHandler:untargetPolicy(): Processing group ids {}", groupIds.toString());
            Set<String> removedGroupSet = getTargetSepmGroupSet(groupIds);
            // Every cloud group that any summary under the malware protection id lists as assigned
            // is collected. Null group lists are skipped, and a missing entry leaves the set
            // empty.
            List<PolicySummary> policyList = policySummaryMap.get(CloudPolicy.MALWARE_PROTECTION_ID);
            if(policyList != null) {
                for (PolicySummary list : policyList) {
                    if (list.getAssignedToCloudGroups() != null) {
                        sepmCloudGroupId.addAll(list.getAssignedToCloudGroups());
                        for(String s:list.getAssignedToCloudGroups()){
                            logger.debug("HidPolicyHandler:untargetPolicy: adding group"
                                         +s+" to sepmCloudGroupId set");
                        }
                    }
                }
            }
            // Groups in the set derived from groupIds are removed, so they keep their policy. For
            // example, summaries naming groups A and B with B in that set leave only A to
            // untarget.
            sepmCloudGroupId.removeAll(removedGroupSet);
            if(sepmCloudGroupId.size() > 0){
                for (String groupId : sepmCloudGroupId) {

                    // The policy type "hid" and an empty string go to the shared untarget helper.
                    // A failure for one group is only logged.
                    boolean success  =  unTargetPolicyToGroup(groupId, "hid", StringUtils.EMPTY);
                    logger.debug(
                            "HidPolicyHandler:untargetPolicy(): UnTargeting SEPM policyType : hid to SEPM group Id {} is "
                                    + (success ? "succeeded." : "failed."), groupId);

                }
            }

            // Runs after the untarget loop but before the finally clears the set, so it receives
            // the groups that were just untargeted and the summaries list, which may be null.
            deleteOrphanedCloudPolicies(policyList, sepmCloudGroupId, "hid");
        } catch (IOException | SQLException | InterruptedException ex) {
            logger.error("HidPolicyHandler:untargetPolicy(): Failed. Error: {}, stack: \n{}",
                    ex.getMessage(), ex);
            return false;
        } finally {
            // Cleared on both success and exception so a later call starts from an empty set.
            sepmCloudGroupId.clear();
            logger.debug("HidPolicyHandler:untargetPolicy(): Clear Untarget Set {}",sepmCloudGroupId.toString());
        }
        return true;
    }

    /**
     * Parse the CloudHidPolicy and convert it into json
     *
     * @param policy The object of CloudHidPolicy.
     * @return sepmPolicyJson The format is readable by sepm
     */
    private JSONObject getHidPolicyJson(CloudHidPolicy policy) {
        // REP_PREVALENCE_RULE
        JSONObject repPrevalenceRule = new JSONObject();
        // Every value comes from the first feature's configuration or properties; rule and
        // configuration objects are built before the outer object that nests them.
        repPrevalenceRule.put(SEPM_HID_JSON_ENABLED,
                policy.getFeatures().get(0).getConfiguration().getRepPrevalenceRule().getEnabled());
        repPrevalenceRule.put(SEPM_HID_JSON_REP_PREVALENCE_BAND,
                policy.getFeatures().get(0).getConfiguration().getRepPrevalenceRule().getRepPrevalenceBand());

        // REP_DISCOVERED_RULE
        JSONObject repDiscoveredRule = new JSONObject();
        repDiscoveredRule.put(SEPM_HID_JSON_ENABLED,
                policy.getFeatures().get(0).getConfiguration().getRepDiscoveredRule().getEnabled());
        repDiscoveredRule.put(SEPM_HID_JSON_REP_DISCOVERED_DAYS,
                policy.getFeatures().get(0).getConfiguration().getRepDiscoveredRule().getRepDiscoveredDays());

        // CONFIGURATION
        JSONObject configuration = new JSONObject();
        // The same enabled value is written both inside configuration and at the top level of the
        // policy object.
        configuration.put(SEPM_HID_JSON_ENABLED,
                policy.getFeatures().get(0).getConfiguration().getEnabled());
        configuration.put(SEPM_HID_JSON_SUSPICIOUS_RISK_ID_LIMIT,
                policy.getFeatures().get(0).getConfiguration().getRiskLimit());
        configuration.put(SEPM_HID_JSON_RISK_ID_LEVEL,
                policy.getFeatures().get(0).getConfiguration().getRiskLevel());
        configuration.put(SEPM_HID_JSON_TRUST_INTRANET,
                policy.getFeatures().get(0).getConfiguration().getTrustIntranet());

        configuration.put(SEPM_HID_JSON_AUDIT,
                           policy.getFeatures().get(0).getConfiguration().getAudit());

        configuration.put(SEPM_HID_JSON_REP_PREVALENCE_RULE, repPrevalenceRule);
        configuration.put(SEPM_HID_JSON_REP_DISCOVERED_RULE, repDiscoveredRule);

        // SOURCES
        JSONObject source = new JSONObject();
        // The single source entry ties the server policy to the cloud policy id and version, with
        // exclusiveedit set to true.
        source.put(SEPM_HID_JSON_ID,
                policy.getFeatures().get(0).getProperties().getPolicy());
        source.put(SEPM_HID_JSON_NAME, "SAEP");
        source.put(SEPM_HID_JSON_VERSION,
                policy.getFeatures().get(0).getProperties().getVersion());
        source.put("exclusiveedit", true);

        JSONArray sources = new JSONArray();
        sources.put(source);

        // SEPM HID POLICY
        JSONObject sepmPolicyJson = new JSONObject();
        sepmPolicyJson.put(SEPM_HID_JSON_SOURCES, sources);
        sepmPolicyJson.put(SEPM_HID_JSON_CONFIGURATION, configuration);
        // Name from getSepmPolicyName built from policy name and version; createPolicy overwrites
        // it with the de-duplicated name after this method returns.
        sepmPolicyJson.put(SEPM_HID_JSON_NAME, getSepmPolicyName(policy.getFeatures().get(0).getProperties().getPolicyName(),
                policy.getFeatures().get(0).getProperties().getVersion()));
        sepmPolicyJson.put(SEPM_HID_JSON_DESCRIPTION, "Created automatically by Cloud replication.");
        sepmPolicyJson.put(SEPM_HID_JSON_ENABLED,
                policy.getFeatures().get(0).getConfiguration().getEnabled());

        logger.debug("HidPolicyHandler:getHidPolicyJson(): SEPM policy json object: \n{}", sepmPolicyJson);

        return sepmPolicyJson;
    }

}
