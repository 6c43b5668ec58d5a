package com.lanretro.platform.bridge.spoc.consumer;

import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.handler.BasePolicyHandler;
import com.lanretro.platform.bridge.policy.handler.HandlerFactory;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.hub.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PolicyDownSyncProcessor is responsible for downsync policies to SEPM environment.
 * All functionalities are performed in this class with limited support from HandlerFactory so we can quickly see
 * the flow.
 * Algorithm to synchronize local policies to SEPM:
 * - From cloud, get the OU policies that changed, keeping only those with a valid SEPM group.
 * - From cloud, retrieve all OU policies for the changed features.
 * - From SEPM, retrieve all policy summaries matching the features.
 * - For each changed cloud OU policy, create the policy and assign it to its group. Handlers for the features
 *   have their own logics.
 * - Collect the group ids per feature, refresh the SEPM policy summaries and untarget the policies from groups
 *   through the feature handlers.
 */
public class PolicyDownSyncProcessor {

	private static final Logger logger = LoggerFactory.getLogger(PolicyDownSyncProcessor.class);

	private Map<String, Set<GroupId>> cloudOuIdMap = new HashMap<>(); // feature_id -> Set<GroupId>
	private final Map<String, List<PolicySummary>> policySummaryMap = new HashMap<>(); // feature_id -> List<PolicySummary>

	private String CLOUD_EXCEPTION_BLACK_POLICY = "blacklist";
	private String CLOUD_EXCEPTION_WHITELIST_POLICY = "whitelist";
	
	/**
	 * Locks on PolicyBumpConsumer.class, not on this instance, so every run holding that lock is
	 * serialized, whatever the instance. Any exception aborts the rest of the flow and returns
	 * false, and both maps are cleared in every case.
	 */
	public boolean processSync(boolean syncChangedPolicies) {
		// Only 1 thread is allowed to run this flow.

		synchronized (PolicyBumpConsumer.class) {
			try {
				// (policyId, policyVersion) pairs already created in this run
				Set<Pair<String,Integer>> createdPolicySet = new HashSet<>();

				// Get all ou policies from cloud that changed in our last sync with cloud.
				Map<CloudPolicyMoniker, CloudPolicy> changedCloudPolicies = getCloudPoliciesWithValidSepmGroup(getOuPoliciesFromCloud(syncChangedPolicies));
				logger.info("PolicyDownSyncProcessor> processSync>> Retrieved changed policies from cloud." + changedCloudPolicies.size());

				// Get all ou policies from cloud for changed features
				Map<String, List<CloudPolicyMoniker>> allCloudPolicyForChangedFeature = getAllOuPoliciesForChangedFeatureFromCloud();
				logger.info("PolicyDownSyncProcessor:processSync(): Retrieved all policies in changed features from cloud.");

				// get SEPM Policy Sync enabled status

				SepmClientManager sepmClientManager = SepmClientManager.getInstance();
				boolean isPolicyEnabled = sepmClientManager.isPolicySyncEnableInSepmDb();
				// Get all policy summary for features and all feature's group ids from SEPM.
				populatePolicySummaryFromSepm(CloudPolicy.SEPA_FEATURES.keySet());
				
				for (Map.Entry<CloudPolicyMoniker, CloudPolicy> entry : changedCloudPolicies.entrySet()) {
					CloudPolicyMoniker moniker = entry.getKey();
					CloudPolicy cp = entry.getValue();
					BasePolicyHandler handler = HandlerFactory.getHandler(cp.moniker.featureId);

					boolean skipdownSync = skipDownSycProcess(cp.moniker.featureId, isPolicyEnabled);

					// The same policyId/policyVersion pair can arrive under several monikers, for
					// example one per OU. It is created only once per run. The second loop still
					// assigns it once per moniker.
					if (skipdownSync || createdPolicySet.contains(new ImmutablePair<>(moniker.policyId,moniker.policyVersion))) {
						continue;
					} else {
						handler.createPolicy(cp, policySummaryMap);
						logger.debug("PolicyDownSyncProcessor:processSync(): create policyId: {}, policyV: {}", moniker.policyId, moniker.policyVersion);
						createdPolicySet.add(new ImmutablePair<>(moniker.policyId,moniker.policyVersion));
					}
				}

				logger.debug("PolicyDownSyncProcessor:processSync(): Created policies for all cloud policies.");

				// Assignment runs only after every creation, so a policy exists before any group
				// points to it. This holds even for monikers whose creation was skipped as a
				// duplicate.
				changedCloudPolicies.forEach((cloudPolicyMoniker, cloudPolicy) -> {
					BasePolicyHandler cloudHandler = HandlerFactory.getHandler(cloudPolicy.moniker.featureId);
					boolean skipSync = skipDownSycProcess(cloudPolicy.moniker.featureId, isPolicyEnabled);
					if(!skipSync) {
						cloudHandler.assignPolicy(cloudPolicyMoniker);
					}
				});

				logger.debug("PolicyDownSyncProcessor:processSync(): Assigned policies for all cloud policies.");

				// Just get cloud OU IDs for changed features.
				populateCloudOuIdPerFeatureId(allCloudPolicyForChangedFeature, isPolicyEnabled);

				logger.debug("PolicyDownSyncProcessor:processSync(): Populated group ids per featureId.");

				// After all activities, we refresh policy summary from SEPM before untargeting.
				populatePolicySummaryFromSepm(CloudPolicy.SEPA_FEATURES.keySet());

				logger.debug("PolicyDownSyncProcessor:processSync(): Re-populated SEPM policy summary list.");

				cloudOuIdMap.forEach((featureId, groups) -> {
						BasePolicyHandler handler = HandlerFactory.getHandler(featureId);
						boolean skipDownSync = skipDownSycProcess(featureId, isPolicyEnabled);
						if (!skipDownSync) {
							handler.untargetPolicy(groups, policySummaryMap);
						}
					}
				);
			}
			catch (Exception exc) {
				// No retries.
				logger.error("PolicyDownSyncProcessor:processSync(): failed. Exception: {}", exc.toString());
				return false;
			}
			finally {
				logger.debug("PolicyDownSyncProcessor:processSync(): Clear the InMemory Maps");
				// The next run starts with empty maps, so groups or summaries from a failed run
				// never leak into it. This also means getPolicySummaryMap sees an empty map once
				// processSync returns.
				cloudOuIdMap.clear();
				policySummaryMap.clear();
			}

			return true;
		}
	}
	
	/**
	 * Tests whether the handler methods must be skipped for a feature.
	 * When policy sync is not enabled on SEPM, the blacklist, whitelist and MEM features are skipped.
	 * @param featureId ID of the feature to test for.
	 * @param isPolicySyncEnabled true if policy sync is enabled in the SEPM database.
	 * @return true if the downsync of this feature must be skipped.
	 */
	private boolean skipDownSycProcess(String featureId,boolean isPolicySyncEnabled)
	{
		if(!isPolicySyncEnabled){
			logger.info("Policy Sync Not enabled hence checking the the policy type.");
			// Feature ids are compared exactly and are case-sensitive, unlike the policy types
			// below, which ignore case. A null featureId throws here only when sync is disabled.
			if(featureId.equals(CloudPolicy.APP_CONTROL_ID)||featureId.equals(CloudPolicy.EXCEPTION_ID)
					||featureId.equals(CloudPolicy.EXPLOIT_PROTECTION_ID)){
				logger.info("Policy Sync Not enabled for MEM OR Exception OR AppControl. Hence skipping the downsync.");
				return true;
			}
		}else {
			logger.info("Policy Sync  enabled continue to downsync.");
		}
		return false;
	}

	// Keeps only the policies which resolve to a valid SEPM group Id.
	private Map<CloudPolicyMoniker, CloudPolicy> getCloudPoliciesWithValidSepmGroup(Map<CloudPolicyMoniker, CloudPolicy> cloudPolicies) {
		Map<CloudPolicyMoniker, CloudPolicy> resultCloudPolicies = new HashMap<>();

		cloudPolicies.forEach((cloudPolicyMoniker, cloudPolicy) -> {
			BasePolicyHandler handler = HandlerFactory.getHandler(cloudPolicy.moniker.featureId);
			String groupId = null;
			// A lookup failure is treated like a missing group. The policy is dropped and logged,
			// and the rest of the run carries on.
			try {
				groupId = handler.getSepmGroupId(cloudPolicyMoniker);
			} catch (Exception exc) {
				logger.debug("PolicyDownSyncProcessor> getCloudPoliciesWithValidSepmGroup>> Error while processing \n cloudPolicyMoniker.ouId: {}, sepmGroupId: {}, error: {}", cloudPolicyMoniker.ouId, cloudPolicyMoniker.sepmGroupId, exc);
			}
			// A null or empty group id drops the policy, so no later step sees it.
			if (StringUtil.isEmpty(groupId)) {
				logger.debug("PolicyDownSyncProcessor> getCloudPoliciesWithValidSepmGroup>> Warning: Cannot find valid SEPM group for policy: {}", cloudPolicy.policyData.toString());
			}
			else {
				resultCloudPolicies.put(cloudPolicyMoniker, cloudPolicy);
			}
		});

		return resultCloudPolicies;
	}

	/**
	 * Retrieves the OU policies from cloud and logs each of them.
	 */

	private Map<CloudPolicyMoniker, CloudPolicy> getOuPoliciesFromCloud(boolean syncChangedPolicies) {
		Map<CloudPolicyMoniker, CloudPolicy> cloudPolicies = CloudPolicy.getOuPoliciesFromCloud(syncChangedPolicies);
		logger.debug("PolicyDownSyncProcessor> getOuPoliciesFromCloud>> Retrieved all ou policies from cloud. cloudPolicies size: " + cloudPolicies.size());
		cloudPolicies.forEach((moniker, policy) -> logger.debug("PolicyDownSyncProcessor> getOuPoliciesFromCloud>> \n policyData: {}", policy.policyData.toString()));

		return cloudPolicies;
	}

	private Map<String, List<CloudPolicyMoniker>> getAllOuPoliciesForChangedFeatureFromCloud() {
		Map<String, List<CloudPolicyMoniker>> monikers = CloudPolicy.getAllOuPoliciesForChangedFeatureFromCloud();

		monikers.forEach((featureId, monikerList) -> {
			monikerList.forEach(policyMoniker -> logger.debug("PolicyDownSyncProcessor> getAllOuPoliciesForChangedFeatureFromCloud>> featureId: {} = policyId: {}", featureId, policyMoniker.policyId));
		});
		return monikers;
	}

	private GroupId createGroupId(CloudPolicyMoniker policyMoniker) {

		// If SEPM mapping does not exist, we use ouId for GroupId. The flag will tell if we treat such GroupId as SEPM one.

		String sepmId = policyMoniker.sepmGroupId;
		logger.debug("PolicyDownSyncProcessor> createGroupId>> policyMoniker: {}", "policyMoniker.policyId:" + policyMoniker.policyId + ", policyMoniker.policyVersion:" + policyMoniker.policyVersion + ", policyMoniker.ouId:" + policyMoniker.ouId + ", policyMoniker.productId:" + policyMoniker.productId + ", policyMoniker.sepmGroupId:" + policyMoniker.sepmGroupId);
		// For example, sepmGroupId "" with ouId "ou1" gives GroupId("ou1", false). With
		// sepmGroupId "g7" it gives GroupId("g7", true).
		String id = StringUtil.isEmpty(sepmId) ? policyMoniker.ouId : sepmId;
		return new GroupId(id, !StringUtil.isEmpty(policyMoniker.sepmGroupId));
	}

	private void populateCloudOuIdPerFeatureId(Map<String, List<CloudPolicyMoniker>> changedPolicies, boolean isPolicyEnabled) {
		changedPolicies.forEach((featureId, policyMonikerList) -> {
			boolean skipdownSync = skipDownSycProcess(featureId, isPolicyEnabled);

			if (!skipdownSync) {
				// A Set collapses monikers that yield equal GroupIds. A feature with an empty
				// moniker list still gets an entry with an empty set, so untargetPolicy is called
				// with no groups.
				Set<GroupId> groupSet = new HashSet<>();
				for (CloudPolicyMoniker moniker :
				policyMonikerList) {
					groupSet.add(createGroupId(moniker));
				}
				cloudOuIdMap.put(featureId, groupSet);
			}
		});

		cloudOuIdMap.forEach((featureId, groups) -> logger.debug("PolicyDownSyncProcessor> populateCloudOuIdPerFeatureId>> Cloud group list: {}" ,groups.toString()));
	}

	private void updatePolicySummaryMap(String featureId, PolicySummary summary) {
		List<PolicySummary> summaries = policySummaryMap.get(featureId);
		if (summaries == null) {
			summaries = new ArrayList<>();
			policySummaryMap.put(featureId, summaries);
		}

		summaries.add(summary);
	}

	private void populatePolicySummaryFromSepm(Set<String> changedFeatures) throws Exception {
		// An empty or null feature set returns early, before the clear. Whatever the map held
		// before is then left as it was.
		if (changedFeatures == null || changedFeatures.isEmpty()) {
			logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> No policy changes from cloud. Skip populating.");
			return;
		}

		List<PolicySummary> summaries = SepmClientManager.getInstance().getPolicySummary();
		// A null list fails the whole sync, and processSync returns false. An empty list is
		// accepted and just leaves the map empty.
		if (summaries == null) {
			logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> No policy summary found from SEPM. Raising an exception.");
			throw new Exception("Returned PolicySummary is null, failed the policy down sync!");
		}

		// Group list for each feature
		policySummaryMap.clear();
		// The map was cleared just before, so a second call replaces the summaries rather than
		// appending to them.
		for (PolicySummary summary : summaries) {
			logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> Found " + summary.getName() + ", {type: " + summary.getPolicyType() + ", subtype: " + summary.getPolicySubType() + "} assigned to SEPM groups: " + summary.getAssignedToCloudGroups());
			// Each summary lands in at most one branch, chosen by policy type. A type that matches
			// no changed feature is ignored.
			if (changedFeatures.contains(CloudPolicy.MALWARE_PROTECTION_ID) && "hid".equalsIgnoreCase(summary.getPolicyType())) {
				updatePolicySummaryMap(CloudPolicy.MALWARE_PROTECTION_ID, summary);
				logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> Added HID policy!");
			}
			else if (changedFeatures.contains(CloudPolicy.EXPLOIT_PROTECTION_ID) && "mem".equalsIgnoreCase(summary.getPolicyType())) {
				// Only add MEM policy to list when MEM feature has changes from cloud.

				updatePolicySummaryMap(CloudPolicy.EXPLOIT_PROTECTION_ID, summary);
				logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> Added MEM policy!");
			}
			else if (changedFeatures.contains(CloudPolicy.AGENT_FRAMEWORK_ID) && "external-communication".equalsIgnoreCase(summary.getPolicyType())) {
				updatePolicySummaryMap(CloudPolicy.AGENT_FRAMEWORK_ID, summary);
				logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> Added communication!");
			}
			else if ((changedFeatures.contains(CloudPolicy.APP_CONTROL_ID) || changedFeatures.contains(CloudPolicy.EXCEPTION_ID)) && "exceptions".equalsIgnoreCase(summary.getPolicyType())) {

				// We need to figure out if the returned exception policy is a
				// blacklist policy or a whitelist policy.

				updatePolicySummaryMap("exceptions", summary);
				logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> Added exceptions!");

				// Every exceptions summary has already been filed under the "exceptions" key. It
				// is also filed under the blacklist or whitelist feature only when its subtype
				// matches, ignoring case, and that feature is in the set. Any other subtype stays
				// only under "exceptions".
				String policySubType = summary.getPolicySubType();

				if (CLOUD_EXCEPTION_BLACK_POLICY.equalsIgnoreCase(policySubType)) {
					if (changedFeatures.contains(CloudPolicy.APP_CONTROL_ID)) {
						updatePolicySummaryMap(CloudPolicy.APP_CONTROL_ID, summary);
						logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> Added blacklist!");
					}
				}
				else if (CLOUD_EXCEPTION_WHITELIST_POLICY.equalsIgnoreCase(policySubType)) {
					if (changedFeatures.contains(CloudPolicy.EXCEPTION_ID)) {
						updatePolicySummaryMap(CloudPolicy.EXCEPTION_ID, summary);
						logger.debug("PolicyDownSyncProcessor> populatePolicySummaryFromSepm>> Added whitelist!");
					}
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy. It holds data only while processSync is running.
	 */
	public Map<String, List<PolicySummary>> getPolicySummaryMap() {
		return policySummaryMap;
	}
}
