/*
 * Converts a cloud application-control blacklist policy into an SEPM "exceptions" policy, POSTs it
 * to the SEPM REST API on localhost, then assigns it to groups or removes it from them.
 * createPolicy parses the cloud JSON, builds the SEPM body with getBlacklistPolicyJson and records
 * the new SEPM id in the inherited policyIdMapping, keyed by the cloud Properties. assignPolicy
 * rebuilds an equivalent Properties key from a moniker to find that id, so it depends on
 * createPolicy having stored it first. untargetPolicy uses the policy summaries to find groups
 * that still hold this feature's policies but are no longer targeted, then deletes orphaned
 * policies.
 */
package com.lanretro.platform.bridge.policy.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.common.domain.Sources;
import com.lanretro.platform.bridge.policy.domain.BlackListFeature;
import com.lanretro.platform.bridge.policy.domain.BlackListRule;
import com.lanretro.platform.bridge.policy.domain.CloudBlackListPolicy;
import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.domain.Properties;
import com.lanretro.platform.bridge.policy.domain.RuleState;
import com.lanretro.platform.bridge.policy.domain.SepmExceptionConfiguration;
import com.lanretro.platform.bridge.policy.domain.SepmExceptionPolicy;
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
 * This class creates Application Control Policy
 * in SEPM
 *
 */
public class AppControlPolicyHandler extends BasePolicyHandler {

    private static final Logger logger = LoggerFactory.getLogger(AppControlPolicyHandler.class);

    /**
     * Serves as the key for this handler's entries in policySummaryMap and as the feature id
     * passed to the existence check and used in assignment keys.
     */
    @Override
    public String getHandlerFeatureId() {
        return CloudPolicy.APP_CONTROL_ID;
    }

    /**
     * Overridden method to handle create operation for the Application Control
     * policies.
     */
    @Override
    public boolean createPolicy(CloudPolicy cp, Map<String, List<PolicySummary>> policySummaryMap) {
        logger.debug("AppControlPolicyHandler> createPolicy>> Creating sepm policy for cloud (featureId): " + cp.moniker.featureId);
        CloudBlackListPolicy policy = null;
        // One mapper both reads the cloud policy JSON and writes the SEPM request body.
        ObjectMapper mapper = new ObjectMapper();

        try {

            // Jackson parse errors are IOExceptions, so malformed policy data ends in the catch
            // below and returns false. Only the first feature is read here and everywhere below,
            // so features must hold at least one entry.
            policy = mapper.readValue(cp.policyData.get(), CloudBlackListPolicy.class);
            String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
            logger.debug("AppControlPolicyHandler> createPolicy>> SEPM token retrieval succeeded?:{}", (token != null));

            // A policy already present in SEPM counts as success: nothing is posted and
            // policyIdMapping is left unchanged.
            if (this.isCloudPolicyExistsInSepm(policy.getFeatures().get(0).getProperties(), getHandlerFeatureId(),
                    policySummaryMap)) {
                logger.debug("AppControlPolicyHandler> createPolicy>> Policy already exists in SEPM.");
                return true;
            } else {
                // The de-duplicated name is applied after the body is built and replaces the
                // versioned name that getBlacklistPolicyJson sets.
                String fixedSepmPolicyName = checkForDuplicateNameAndFixPolicyName(
                        policy.getFeatures().get(0).getProperties(),
                        "exceptions", policySummaryMap);
                logger.debug("AppControlPolicyHandler> createPolicy>> Policy name : " + fixedSepmPolicyName);

                SepmExceptionPolicy inputBlacklistPolicy = getBlacklistPolicyJson(policy);
                inputBlacklistPolicy.setName(fixedSepmPolicyName);

                // The path segment "exceptions" is the same policy type string passed to the
                // assign and untarget helpers below.
                HttpPost request = new HttpPost("https://localhost:"
                        + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/policies/exceptions");
                HttpUtil.setRequestHeaders(request, token);
                request.setEntity(new StringEntity(mapper.writeValueAsString(inputBlacklistPolicy),
                        ContentType.APPLICATION_JSON));
                // try-with-resources closes only the response. The HTTP client comes from the
                // shared manager and stays open.
                try (CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,
                        HttpClientContext.create());) {
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    logger.debug("AppControlPolicyHandler> createPolicy>> Http response statusCode: " + statusCode);

                    // Only 201 Created counts as success, so even a 200 reply returns false and
                    // records no mapping.
                    if (statusCode != HttpStatus.SC_CREATED) {
                        logger.error("AppControlPolicyHandler> createPolicy>> Invalid Response: {}",
                                httpResponse.getStatusLine().getReasonPhrase());
                        return false;
                    }

                    // The id is the text after the last slash of the Location header:
                    // ".../policies/exceptions/ABC123" yields "ABC123". With no slash, lastIndexOf
                    // gives -1, so the whole value is kept.
                    String sepmPolicyId = httpResponse.getFirstHeader("Location").getValue();
                    sepmPolicyId = sepmPolicyId.substring(sepmPolicyId.lastIndexOf("/") + 1, sepmPolicyId.length());
                    logger.debug("AppControlPolicyHandler> createPolicy>> SEPM Policy ID {}", sepmPolicyId);
                    // This entry is what assignPolicy later finds by rebuilding a matching
                    // Properties from the moniker.
                    policyIdMapping.put(policy.getFeatures().get(0).getProperties(), sepmPolicyId);
                }

                return true;
            }

        } catch (IOException | SQLException ex) {
            logger.error("AppControlPolicyHandler> createPolicy>> Failed. Exception: {}, stack: \n{}", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Overridden method to handle assign operation for the Application Control
     * policies.
     */
    @Override
    public boolean assignPolicy(CloudPolicyMoniker cpm) {
        try {
            logger.debug("AppControlPolicyHandler> assignPolicy>> Assigning cloud policy(Id): " + cpm.policyId
                    + " for a given epmpGroupId: " + cpm.ouId);
            // An empty or null group id means the cloud group has no SEPM counterpart, and the
            // method returns false without assigning anything.
            String groupId = getSepmGroupId(cpm);

            if (!StringUtil.isEmpty(groupId)) {
                Properties pro = new Properties();
                // The key mirrors the cloud feature properties: the feature id wrapped in braces
                // (id X becomes "{X}"), the app-control name, and the policy id and version from
                // the moniker.
                pro.setId("{" + getHandlerFeatureId() + "}");
                pro.setName(CloudPolicy.APP_CONTROL);
                pro.setPolicy(cpm.policyId);
                pro.setVersion(cpm.policyVersion);
                // This is null unless a matching key was stored earlier through this handler's
                // policyIdMapping.
                String sepmPolicyId = policyIdMapping.get(pro);

                boolean success = assignPolicyToGroup(groupId, sepmPolicyId, "exceptions",
                        "bl");
                logger.debug("AppControlPolicyHandler> assignPolicy>> Assigning SEPM policy(Id): " + sepmPolicyId
                        + " to SEPM group Id {} is " + (success ? "succeeded." : "failed."), groupId);

                // The applied flag is sent to the cloud only when assignment succeeds. A failed
                // assignment still reaches the final return true.
                if (success) {
                    logger.debug("AppControlPolicyHandler> assignPolicy>> Set is_applied flag on the cloud");
                    setPolicyAppliedStatusToCloud(cpm.ouId, cpm.policyId,
                            String.valueOf(cpm.policyVersion), true);
                }

            } else {
                logger.error("AppControlPolicyHandler> assignPolicy>> SEPM group not found for given epmpGroupId: "
                        + cpm.ouId);
                return false;
            }
        } catch (Exception ex) {
            logger.error("AppControlPolicyHandler> assignPolicy>> Failed. Exception: {}, stack: \n{}", ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Overridden method to handle un-target operation for the application
     * control policies.
     */
    @Override
    public boolean untargetPolicy(Set<GroupId> groupIds, Map<String, List<PolicySummary>> policySummaryMap) {
        Set<String> sepmCloudGroupIds = new HashSet<>();
        try {
            logger.debug("AppControlPolicyHandler> untargetPolicy>> Processing BlackList policies. group Ids: {}",
                    groupIds.toString());

            // These are the SEPM groups the cloud currently targets. Any group not in this set
            // loses the policy.
            Set<String> targetedSepmCloudGroupIdsInCloud = getTargetSepmGroupSet(groupIds);
            logger.debug("AppControlPolicyHandler> untargetPolicy>> Targeted SEPM groups Ids: {}", targetedSepmCloudGroupIdsInCloud);

            // If there are no summaries for this feature, the group set stays empty and nothing is
            // untargeted, but the orphan deletions below still run.
            List<PolicySummary> blackListPolicyList = policySummaryMap.get(getHandlerFeatureId());
            if (blackListPolicyList != null) {
                for (PolicySummary list : blackListPolicyList) {
                    // Summaries with no assigned groups are only logged. They add nothing to the
                    // set.
                    if (list.getAssignedToCloudGroups() != null) {
                        sepmCloudGroupIds.addAll(list.getAssignedToCloudGroups());
                    } else {
                        logger.debug(
                                "AppControlPolicyHandler> untargetPolicy>> Found orphaned policy. Policy(name): {}, PolicySubType: {}",
                                list.getName(), list.getPolicySubType());
                    }
                }
            }

            // Assigned minus targeted: assigned {g1, g2, g3} with targeted {g2} leaves {g1, g3} to
            // untarget.
            sepmCloudGroupIds.removeAll(targetedSepmCloudGroupIdsInCloud);
            logger.debug("AppControlPolicyHandler> untargetPolicy>> Un-targeted SEPM groups Ids: {}", sepmCloudGroupIds);

            if (sepmCloudGroupIds.size() > 0) {
                for (String groupId : sepmCloudGroupIds) {
                    // A failed untarget is only logged. The loop goes on and the method can still
                    // return true.
                    boolean success = unTargetPolicyToGroup(groupId, "exceptions", "bl");
                    logger.debug(
                            "AppControlPolicyHandler> untargetPolicy>> UnTargeting SEPM policyType: exceptions to SEPM group Id {} is "
                                    + (success ? "succeeded." : "failed."), groupId);
                }
            }

            logger.debug("AppControlPolicyHandler> untargetPolicy>> Deleting orphaned blacklist cloud policies from blackListPolicyList: {}, sepmCloudGroupId: {}", blackListPolicyList, sepmCloudGroupIds);
            // The first call checks this feature's summaries against the untargeted groups. The
            // second checks the suspected black/white list summaries with no group set.
            deleteOrphanedCloudPolicies(blackListPolicyList, sepmCloudGroupIds, "exceptions");
            deleteOrphanedCloudPolicies(getSuspectedBlackWhiteList(policySummaryMap), null, "exceptions");
        } catch (IOException | SQLException | InterruptedException ex) {
            logger.error("AppControlPolicyHandler> untargetPolicy>> Failed. Exception: {}, stack: \n{}", ex.getMessage(), ex);
            return false;
        } finally {
            // The local set is emptied on every exit path, including the error return.
            sepmCloudGroupIds.clear();
        }

        return true;
    }

    /**
     * This private method builds the json object for SEPM BlacklistPolicy.
     *
     * @param policy
     * @return SepmExceptionPolicy
     */
    private SepmExceptionPolicy getBlacklistPolicyJson(CloudBlackListPolicy policy) {
        SepmExceptionPolicy sepmPolicy = new SepmExceptionPolicy();
        // Enabled is sent as the string "true", not as a boolean.
        sepmPolicy.setEnabled("true");
        // The name is built from the cloud policy name and version. createPolicy overwrites it
        // before posting.
        sepmPolicy.setName(getSepmPolicyName(policy.getFeatures().get(0).getProperties().getPolicyName(),
                policy.getFeatures().get(0).getProperties().getVersion()));
        sepmPolicy.setDesc("Created automatically by Cloud replication.");

        SepmExceptionConfiguration config = new SepmExceptionConfiguration();
        // Without a configuration or rule list, the configuration is sent with no blacklist rules
        // set.
        if (policy.getFeatures().get(0).getConfiguration() != null
                && policy.getFeatures().get(0).getConfiguration().getBlacklistrules() != null) {
            // This is the parsed policy's own list, so the edits below change the cloud policy
            // object in place.
            ArrayList<BlackListRule> rules = policy.getFeatures().get(0).getConfiguration().getBlacklistrules();
            for (int i = 0; i < rules.size(); i++) {
                // A blank process-file name, such as "  ", is replaced by "None".
                if (StringUtils.isBlank(rules.get(i).getProcessfile().getName())) {
                    rules.get(i).getProcessfile().setName("None");
                }

                // Every rule's action is forced to QUARANTINE, whatever the cloud rule specified.
                rules.get(i).setAction("QUARANTINE");
                // This reaches the same element as rules.get(i), because rules is the same list,
                // so the source is set on the rule's own state object.
                RuleState rulestate = policy.getFeatures().get(0).getConfiguration().getBlacklistrules().get(i)
                        .getRulestate();
                rulestate.setSource("SAEP");
                rules.get(i).setRulestate(rulestate);
            }

            config.setBlacklistrules(rules);
        }

        Sources sourceBlackList = new Sources();
        // The source entry ties the SEPM policy to the cloud policy id and version under the name
        // "SAEP", with exclusive edit enabled.
        sourceBlackList.setId(policy.getFeatures().get(0).getProperties().getPolicy());
        sourceBlackList.setName("SAEP");
        sourceBlackList.setVersion(policy.getFeatures().get(0).getProperties().getVersion());

        sourceBlackList.setExclusiveEdit(true);
        // The locked options come from the base handler's cloud exception settings.
        sepmPolicy.setLockedOptions(getCloudExceptionLockedOptions());
        sepmPolicy.setConfiguration(config);

        ArrayList<Sources> sourceInfo = new ArrayList<>();
        sourceInfo.add(sourceBlackList);
        sepmPolicy.setSources(sourceInfo);

        logger.debug("AppControlPolicyHandler> getBlacklistPolicyJson>> sepmPolicy final object: {}", sepmPolicy.toString());

        return sepmPolicy;

    }
}
