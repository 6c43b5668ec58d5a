/*
 * Converts cloud agent-framework policies into external communication (low-bandwidth) settings and
 * pushes them to groups through SepmClientManager. createPolicy parses the cloud policy JSON and
 * maps the first feature's configuration into a settings object. It caches that object in a static
 * map keyed by the feature's Properties. assignPolicy rebuilds the same key from a moniker, looks
 * the settings up, sends them as JSON and, on success, reports the policy as applied to the cloud,
 * so createPolicy must run for a policy and version before assignPolicy can find it.
 * untargetPolicy gathers the groups named in the policy summaries, drops those in the set derived
 * from the given group ids and untargets the rest, using an instance set that is emptied after
 * every call.
 */
package com.lanretro.platform.bridge.policy.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.policy.domain.CloudExternalCommunicationSettings;
import com.lanretro.platform.bridge.policy.domain.ExternalCommunicationSettingsFeature;
import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.domain.Properties;
import com.lanretro.platform.bridge.policy.domain.SepmExternalCommunicationSettings;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicy;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicyMoniker;
import com.lanretro.platform.bridge.spoc.consumer.GroupId;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is basic framework handler class used to create and apply SEPM external
 * communication PolicyType policies.
 */
public class ExternalCommunicationHandler extends BasePolicyHandler {

    private static final Logger logger = LoggerFactory.getLogger(ExternalCommunicationHandler.class);
    /**
     * Static, so one cache serves every instance of this handler. createPolicy writes it and
     * assignPolicy reads it. As a HashMap it matches keys by Properties equals/hashCode, so the
     * key built in assignPolicy must be equal to the one parsed in createPolicy. Nothing in this
     * class removes entries.
     */
    private static final Map<Properties, SepmExternalCommunicationSettings> policyMap = new HashMap<>();
    public static final String SEPM_EXTERNAL_COMMUNICATION_POLICY_TYPE = "external-communication";
    /**
     * Scratch set that untargetPolicy fills and then clears in its finally block. It lives on the
     * instance, so all callers of the same handler object share it.
     */
    private Set<String> sepmCloudGroupId = new HashSet<>();

    /**
     * Returns the feature ID of this handler.
     *
     * @return String Handler feature ID.
     */
    @Override
    public String getHandlerFeatureId(){
        // The same id is the key HandlerFactory registers this handler under, and assignPolicy
        // wraps it in braces to rebuild the cache key.
        return CloudPolicy.AGENT_FRAMEWORK_ID; //NOPMD
    }

    /**
     * Populate policy data to policy map to be used in assignPolicy method.
     *
     * @param cp Cloud policy.
     * @param policySummaryMap Existing policies summary map.
     * @return boolean flag to indicate success or failure.
     */
    @Override
    public boolean createPolicy(CloudPolicy cp, Map<String, List<PolicySummary>> policySummaryMap)  {

        logger.debug("ExternalCommunicationHandler:createPolicy(): Creating sepm policy for cloud (featureId): "
                             + cp.moniker.featureId);
        try {

            // Only the first feature of the parsed policy is used below. An empty feature list
            // makes get(0) throw IndexOutOfBoundsException, which the IOException catch does not
            // handle.
            CloudExternalCommunicationSettings policy = new ObjectMapper().readValue(
                    cp.policyData.get(), CloudExternalCommunicationSettings.class);

            // A policy whose Properties are already cached counts as created, so repeated calls
            // for the same policy and version keep the first settings and return true.
            if(policyMap.containsKey(policy.getFeatures().get(0).getProperties())){

                logger.debug("ExternalCommunicationHandler:createPolicy(): Policy map contains {}",
                             policy.getFeatures().get(0).getProperties().getPolicy());
                return true;

            } else {

                logger.debug("ExternalCommunicationHandler:createPolicy(): Policy map does not contain {}, creating a new one.",
                             policy.getFeatures().get(0).getProperties());
            }

            SepmExternalCommunicationSettings sepmPolicy = populateCloudToSepm(policy);
            policyMap.put(policy.getFeatures().get(0).getProperties(), sepmPolicy);

            return true;

        }catch(IOException ex) {

            // Only parse and mapping IOExceptions land here; the method then falls through to
            // return false.
            logger.error("ExternalCommunicationHandler:createPolicy(): failed {}",  ex.getMessage());

        }

        return false;
    }


    /**
     * Copies the five low-bandwidth flags and limits of the first feature into a
     * LowBandwidthConfiguration, nests it in a Configuration and wraps that in a settings object.
     * Nothing else from the cloud policy is carried over.
     */
    private SepmExternalCommunicationSettings populateCloudToSepm(CloudExternalCommunicationSettings policy){

        SepmExternalCommunicationSettings.Configuration.LowBandwidthConfiguration lowBandwidth=
                new SepmExternalCommunicationSettings.Configuration.LowBandwidthConfiguration();

        ExternalCommunicationSettingsFeature.ExternalCommunicationSettingsConfiguration cloudConfig =
                policy.getFeatures().get(0).getConfiguration();

        lowBandwidth.setAllowExceptionRequests(cloudConfig.isAllowExceptionRequests());
        lowBandwidth.setEnableLowBandwidth(cloudConfig.isEnablelowbandwidth());
        lowBandwidth.setEnableLowConnectivity(cloudConfig.isEnablelowconnectivity());
        lowBandwidth.setEnableLowConnectivityClient(cloudConfig.isEnablelowconnectivityclient());
        lowBandwidth.setNetworkWeeklyBandwidthLimitKb(cloudConfig.getNetworkweeklybandwidthlimitKB());

        SepmExternalCommunicationSettings.Configuration configuration = new SepmExternalCommunicationSettings.Configuration();
        configuration.setLowbandwidth(lowBandwidth);

        SepmExternalCommunicationSettings sepmPolicy = new SepmExternalCommunicationSettings();
        sepmPolicy.setConfiguration(configuration);

        return sepmPolicy;

    }

    /**
     * Push SEPM External communication settings to a SEPM group. First gets the corresponding SEPM
     * group from the given moniker. Then gets the stored SEPM settings, and serializes them to JSON to
     * assign them to the group.
     *
     * @param cpm Cloud policy moniker.
     * @return boolean
     */
    @Override
    public boolean assignPolicy(CloudPolicyMoniker cpm) {

        logger.debug("ExternalCommunicationHandler:assignPolicy(): Assigning cloud policy (Id): "
                + cpm.policyId + " for a given epmpGroupId: " + cpm.ouId);

        try {

            // A group that cannot be resolved is not an error: the method returns false without
            // touching the cache or the cloud.
            String groupId = getSepmGroupId(cpm);
            if (StringUtil.isEmpty(groupId)) {
                logger.debug("ExternalCommunicationHandler:assignPolicy(): SEPM group is not found for a given epmpGroupId:{}, so no need to assign this policy.",cpm.ouId);
                return false;
            }

            Properties pro = new Properties();
            // The key is rebuilt from the moniker with the feature id in braces plus name, policy
            // id and version. It finds cached settings only when these equal the Properties read
            // from the cloud JSON in createPolicy, for example the same policy id at the same
            // version.
            pro.setId("{"+ getHandlerFeatureId() + "}");
            pro.setName(CloudPolicy.AGENT_FRAMEWORK);
            pro.setPolicy(cpm.policyId);
            pro.setVersion(cpm.policyVersion);

            SepmExternalCommunicationSettings settings = policyMap.get(pro);

            // Null means createPolicy never cached this policy and version, so nothing is sent.
            if(settings == null){

                logger.error("ExternalCommunicationHandler:assignPolicy(): Failed to retrieve settings from policy map \n{} for properties \n{}",
                        policyMap.toString(), pro);
                return false;
            }

            logger.debug("ExternalCommunicationHandler:assignPolicy(): Found settings \n{} for properties \n{}", settings, pro);

            // Jackson serializes the cached settings to a JSON string, and that string is what is
            // sent for the group.
            boolean success = SepmClientManager.getInstance().assignExternalCommunicationSettingsToGroup(groupId, new ObjectMapper().writeValueAsString(settings));
            logger.debug("ExternalCommunicationHandler:assignPolicy(): Assigning SEPM external communication settings to SEPM group Id {} is "
                    + (success?"succeeded.":"failed."), groupId);
            // The cloud is told the policy is applied only when the group assignment reports
            // success. The method still returns true after a failed assignment; false is kept for
            // a missing group, a cache miss or an exception.
            if(success) {
                logger.debug("ExternalCommunicationHandler:assignPolicy():Set is_applied flag on the cloud");
                setPolicyAppliedStatusToCloud(cpm.ouId, cpm.policyId,
                        String.valueOf(cpm.policyVersion), true);
            }
            return true;
        }
        catch (IOException | SQLException | InterruptedException ex) {
            logger.error("ExternalCommunicationHandler:assignPolicy(): Failed. Error: {}, stack: \n{}",
                    ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Undoes the effect of policy on the SEPM group based
     * on the updated policies and the list of groups on cloud. policies and groups based on cloud result
     *
     * @return boolean
     */
    @Override
    public boolean untargetPolicy(Set<GroupId> groupIds, Map<String, List<PolicySummary>> policySummaryMap) {
        try {
            logger.debug("ExternalCommunicationHandler:untargetPolicy(): Processing group ids {}",groupIds.toString());
            // Groups in this set are subtracted below and so are left alone.
            Set<String> removedGroupSet = getTargetSepmGroupSet(groupIds);

            // Collects every cloud group that any summary under this feature id lists as assigned.
            // Summaries with a null group list are skipped, and a missing entry leaves the set
            // empty.
            List<PolicySummary> policyList = policySummaryMap.get(CloudPolicy.AGENT_FRAMEWORK_ID);
            if(policyList != null) {
                for (PolicySummary list : policyList) {
                    if (list.getAssignedToCloudGroups() != null) {
                        sepmCloudGroupId.addAll(list.getAssignedToCloudGroups());
                    }
                }
            }
            // Example: summaries list groups A, B and C and the derived set holds B, so only A and
            // C are untargeted. A group named by several summaries is visited once because the
            // collection is a Set.
            sepmCloudGroupId.removeAll(removedGroupSet);
            if(sepmCloudGroupId.size() > 0){
                for (String groupId : sepmCloudGroupId) {
                    // A failure for one group is only logged and does not stop the loop or change
                    // the return value.
                    boolean success  =  unTargetSettingsToGroup(groupId);
                    logger.debug("ExternalCommunicationHandler:untargetPolicy(): UnTargeting SEPM policyType : " + SEPM_EXTERNAL_COMMUNICATION_POLICY_TYPE + " to SEPM group Id {} is "
                            + (success?"succeeded.":"failed."), groupId);
                }
            }
        } catch (IOException | SQLException | InterruptedException ex) {
            logger.error("ExternalCommunicationHandler:untargetPolicy(): Failed. Error: {}, stack: \n{}",
                    ex.getMessage(), ex);
            return false;
        } finally{
            // Runs after both success and exceptions, so the next call starts from an empty set.
            sepmCloudGroupId.clear();
            logger.debug("ExternalCommunicationHandler:untargetPolicy(): Clear Untarget Set {}",sepmCloudGroupId.toString());
        }
        return true;
    }
}
