/*
 * Copies cloud exploit-protection policies into SEPM through its local REST API and links them to
 * SEPM groups. createPolicy turns the cloud JSON into a SepmMemPolicy and posts it. It then
 * records the new SEPM id in the inherited policyIdMapping, keyed by the first feature's
 * Properties. assignPolicy rebuilds an equal Properties key from a CloudPolicyMoniker to find that
 * id and assign it to a group, so createPolicy must run first for the same policy and version.
 * untargetPolicy gathers groups from the policy summaries into an instance set, untargets them,
 * deletes orphaned policies and then empties the set.
 */
package com.lanretro.platform.bridge.policy.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.common.domain.Sources;
import com.lanretro.platform.bridge.policy.domain.CloudMemPolicy;
import com.lanretro.platform.bridge.policy.domain.MemFeature;
import com.lanretro.platform.bridge.policy.domain.MemLockedOptions;
import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.domain.Properties;
import com.lanretro.platform.bridge.policy.domain.SepmMemPolicy;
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

public class MemPolicyHandler extends BasePolicyHandler {
    private static final Logger logger = LoggerFactory.getLogger(MemPolicyHandler.class);
    /**
     * Groups gathered during one untargetPolicy call; the finally block of that method empties
     * this shared instance state, so it holds nothing between calls.
     */
    private Set<String> sepmCloudGroupId = new HashSet<>();

    @Override
    public String getHandlerFeatureId() {
        return CloudPolicy.EXPLOIT_PROTECTION_ID;
    }

    @Override
    public boolean createPolicy(CloudPolicy cp, Map<String, List<PolicySummary>> policySummaryMap) {
        logger.debug("MemPolicyHandler:createPolicy(): Creating sepm policy for cloud (featureId): " + cp.moniker.featureId);
        try {
            // Only the first feature of the parsed policy is read here and below; an empty feature
            // list throws IndexOutOfBoundsException, which the catch clause does not handle.
            CloudMemPolicy policy = new ObjectMapper().readValue(cp.policyData.get(), CloudMemPolicy.class);
            String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
            logger.debug("MemPolicyHandler:createPolicy(): SEPM token retrieval succeeded?:{}", (token != null));
            // When the summaries show this cloud policy and version already in SEPM, nothing is
            // posted and true is returned, so a repeat call for the same policy creates nothing.
            if (isCloudPolicyExistsInSepm(policy.getFeatures().get(0).getProperties(), CloudPolicy.EXPLOIT_PROTECTION_ID, policySummaryMap)) {
                logger.debug("MemPolicyHandler:createPolicy(): Policy already exists in SEPM.");
                return true;
            }
            // This checked name replaces the one set inside getMemPolicyJson, so setName must come
            // after that call; in the other order the unchecked name would be posted.
            String fixedSepmPolicyName = checkForDuplicateNameAndFixPolicyName(policy.getFeatures().get(0).getProperties(), CloudPolicy.EXPLOIT_PROTECTION_ID, policySummaryMap);
            logger.debug("MemPolicyHandler:createPolicy(): Policy name : " + fixedSepmPolicyName);
            SepmMemPolicy inputMemPolicy = getMemPolicyJson(policy);
            inputMemPolicy.setName(fixedSepmPolicyName);
            // The body goes to the SEPM endpoint on localhost at the configured port; only 201
            // Created counts as success, and any other status returns false without recording an
            // id.
            HttpPost request = new HttpPost("https://localhost:" + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/policies/mem");
            HttpUtil.setRequestHeaders(request, token);
            request.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(inputMemPolicy), ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request, HttpClientContext.create())) {
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    logger.error("MemPolicyHandler:createPolicy(): Invalid Response: {}", httpResponse.getStatusLine().getReasonPhrase());
                    return false;
                }
                // SEPM reports where the new policy lives in the Location header, not in the body.
                String sepmPolicyId = httpResponse.getFirstHeader("Location").getValue();
                logger.debug("MemPolicyHandler:createPolicy(): SEPM policy id from header: {}", sepmPolicyId);
                if (StringUtils.isBlank(sepmPolicyId)) {
                    logger.error("MemPolicyHandler:createPolicy(): SEPM policy id(raw-data) is null.");
                    return false;
                }
                // Keeps the text after the last slash, so a value ending in "/mem/ABC123" yields
                // "ABC123"; a value with no slash is kept whole, because lastIndexOf returns -1
                // and the substring starts at 0.
                sepmPolicyId = sepmPolicyId.substring(sepmPolicyId.lastIndexOf("/") + 1, sepmPolicyId.length());
                logger.debug("MemPolicyHandler:createPolicy(): SEPM policy id: {}", sepmPolicyId);
                // The key is the first feature's Properties; assignPolicy finds this id only when
                // the Properties it rebuilds compares equal to this one.
                policyIdMapping.put(policy.getFeatures().get(0).getProperties(), sepmPolicyId);
            }
        } catch (IOException | SQLException ex) {
            logger.error("MemPolicyHandler:createPolicy(): Failed. Error: {}, stack: \n{}", ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Builds the SEPM request body: enabled, a fixed description, the cloud feature's
     * configuration passed through unchanged, basic options locked, and one Sources entry with the
     * cloud policy id and version and exclusive edit set. The name set here is replaced by
     * createPolicy.
     */
    private SepmMemPolicy getMemPolicyJson(CloudMemPolicy policy) {
        SepmMemPolicy sepmMemPolicy = new SepmMemPolicy();
        sepmMemPolicy.setEnabled("true");
        sepmMemPolicy.setName(getSepmPolicyName(policy.getFeatures().get(0).getProperties().getPolicyName(), policy.getFeatures().get(0).getProperties().getVersion()));
        sepmMemPolicy.setDesc("Created automatically by Cloud replication.");
        sepmMemPolicy.setConfiguration(policy.getFeatures().get(0).getConfiguration());
        MemLockedOptions lockedOptions = new MemLockedOptions();
        lockedOptions.setEnableBasic(Boolean.TRUE);
        sepmMemPolicy.setLockedOptions(lockedOptions);
        Sources sourceList = new Sources();
        sourceList.setId(policy.getFeatures().get(0).getProperties().getPolicy());
        sourceList.setName("SAEP");
        sourceList.setVersion(policy.getFeatures().get(0).getProperties().getVersion());
        sourceList.setExclusiveEdit(true);
        ArrayList<Sources> sourceInfo = new ArrayList<>();
        sourceInfo.add(sourceList);
        sepmMemPolicy.setSources(sourceInfo);
        logger.debug("MemPolicyHandler:getMemPolicyJson(): SEPM policy json object: \n{}", sepmMemPolicy.toString());
        return sepmMemPolicy;
    }

    @Override
    public boolean assignPolicy(CloudPolicyMoniker cpm) {
        logger.debug("MemPolicyHandler:assignPolicy(): Assigning cloud policy (Id): " + cpm.policyId + " for a given epmpGroupId: " + cpm.ouId);
        try {
            String groupId = getSepmGroupId(cpm);
            if (!StringUtil.isEmpty(groupId)) {
                Properties pro = new Properties();
                // The key mirrors what createPolicy stored: the feature id in braces, the feature
                // name, and the moniker's policy id and version; if no equal key was stored,
                // sepmPolicyId is null.
                pro.setId("{" + getHandlerFeatureId() + "}");
                pro.setName(CloudPolicy.EXPLOIT_PROTECTION);
                pro.setPolicy(cpm.policyId);
                pro.setVersion(cpm.policyVersion);
                String sepmPolicyId = policyIdMapping.get(pro);
                boolean success = assignPolicyToGroup(groupId, sepmPolicyId, "mem", null);
                logger.debug("MemPolicyHandler:assignPolicy(): Assigning SEPM policy (Id): " + sepmPolicyId + " to SEPM group Id {} is " + (success ? "succeeded." : "failed."), groupId);
                // Only a successful assignment sets the applied flag on the cloud; a failed one is
                // only logged and the method still returns true, because false is returned only
                // for a caught exception.
                if (success) {
                    logger.debug("MemPolicyHandler:assignPolicy():Set is_applied flag on the cloud");
                    setPolicyAppliedStatusToCloud(cpm.ouId, cpm.policyId, String.valueOf(cpm.policyVersion), true);
                }
            } else {
                logger.debug("MemPolicyHandler:assignPolicy(): SEPM group is not found for epmpGroupId:{}, so no need to assign this policy.", cpm.ouId);
            }
        } catch (IOException | SQLException | InterruptedException ex) {
            logger.error("MemPolicyHandler:assignPolicy(): Failed. Error: {}, stack: \n{}", ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean untargetPolicy(Set<GroupId> groupIds, Map<String, List<PolicySummary>> policySummaryMap) {
        try {
            logger.debug("MemPolicyHandler:untargetPolicy(): Processing group ids {}", groupIds.toString());
            // Groups derived from the incoming ids; they are taken out of the gathered set below,
            // so only SEPM groups not among them are untargeted.
            Set<String> removedGroupSet = getTargetSepmGroupSet(groupIds);
            List<PolicySummary> policyList = policySummaryMap.get(CloudPolicy.EXPLOIT_PROTECTION_ID);
            if (policyList != null) {
                // Adds every cloud group that any exploit-protection summary lists as assigned; a
                // missing summary list leaves the set unchanged.
                for (PolicySummary list : policyList) {
                    if (list.getAssignedToCloudGroups() != null) {
                        sepmCloudGroupId.addAll(list.getAssignedToCloudGroups());
                    }
                }
            }
            sepmCloudGroupId.removeAll(removedGroupSet);
            if (sepmCloudGroupId.size() > 0) {
                for (String groupId : sepmCloudGroupId) {
                    // A failed untarget is only logged, and the loop goes on with the remaining
                    // groups.
                    boolean success = unTargetPolicyToGroup(groupId, "mem", "");
                    logger.debug("MemPolicyHandler:untargetPolicy(): UnTargeting SEPM policyType : mem to SEPM group Id {} is " + (success ? "succeeded." : "failed."), groupId);
                }
            }
            // Runs even when policyList is null or no groups remain.
            deleteOrphanedCloudPolicies(policyList, sepmCloudGroupId, "mem");
        } catch (IOException | SQLException | InterruptedException ex) {
            logger.error("MemPolicyHandler:untargetPolicy(): Failed. Error: {}, stack: \n{}", ex.getMessage(), ex);
            return false;
        } finally {
            // Runs on success and on failure, so the next call never starts with groups left over
            // from this one.
            sepmCloudGroupId.clear();
            logger.debug("MemPolicyHandler:untargetPolicy(): Clear Untarget Set {}", sepmCloudGroupId.toString());
        }
        return true;
    }

}
