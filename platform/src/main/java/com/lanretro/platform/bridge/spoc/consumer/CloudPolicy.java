/*
 * Fetches agent policies from the microservices server, one per CloudPolicyMoniker. PRODUCT_IDS
 * holds one product id and SEPA_FEATURES five feature ids, and both bulk methods query every
 * feature under each product. getOuPoliciesFromCloud gathers monikers through CloudPolicyMoniker,
 * then downloads each policy body by product id, policy id and version through getPolicy, keyed by
 * moniker. A fetch that fails is left out of the result and flags AssetsSyncTask to sync policies
 * and commands again. Each instance pairs its moniker with the policy JSON wrapped in an Optional.
 */
package com.lanretro.platform.bridge.spoc.consumer;

import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.common.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudPolicy {
	public static final String SEPA_PRODUCT = "SEPA_PRODUCT";
	public static final String SEP_PRODUCT = "SEP_PRODUCT";
	public static final String EXCEPTION = "EXCEPTION";
	public static final String AGENT_FRAMEWORK = "AGENT_FRAMEWORK";
	public static final String MALWARE_PROTECTION = "MALWARE_PROTECTION";
	public static final String EXPLOIT_PROTECTION = "EXPLOIT_PROTECTION";
	public static final String APP_CONTROL = "APP_CONTROL";
	public static final String SEP_PRODUCT_ID = "C384F963-DD83-48B4-BB71-A1EB51F7950F";
	public static final String SEPA_PRODUCT_ID = "31B0C880-0229-49E8-94C5-48D56B1BD7B9";
	public static final String APP_CONTROL_ID = "8CAC5E54-5F43-4BAB-962F-5D956D1821E2";
	public static final String MALWARE_PROTECTION_ID = "A36D2836-4F03-42DE-B55F-3957FC1489C8";
	public static final String EXPLOIT_PROTECTION_ID = "225EB6FA-6404-4086-A45F-3C9AB5C21D36";
	public static final String AGENT_FRAMEWORK_ID = "8CAC5E54-5F43-4BAB-962F-5D956D1821E4";
	public static final String EXCEPTION_ID = "D8E810C9-4F31-4EA4-B386-686D01F4B4D8";
	private static final Logger logger = LoggerFactory.getLogger(CloudPolicy.class);
		
	/**
	 * Maps a product id to its name; only SEP_PRODUCT_ID is added, so SEPA_PRODUCT_ID is never
	 * queried by the loops.
	 */
	static final Map<String,String> PRODUCT_IDS;
	static { 
		PRODUCT_IDS = new HashMap<>();
		PRODUCT_IDS.put(SEP_PRODUCT_ID, SEP_PRODUCT);
	}
	
	/**
	 * Maps a feature id to its feature name; each entry means one moniker query per product in
	 * both bulk methods.
	 */
	static final Map<String,String> SEPA_FEATURES;
	static { 
		SEPA_FEATURES = new HashMap<>();
		SEPA_FEATURES.put(APP_CONTROL_ID, APP_CONTROL);
		SEPA_FEATURES.put(MALWARE_PROTECTION_ID, MALWARE_PROTECTION);
		SEPA_FEATURES.put(EXPLOIT_PROTECTION_ID, EXPLOIT_PROTECTION);
		SEPA_FEATURES.put(AGENT_FRAMEWORK_ID, AGENT_FRAMEWORK);
		SEPA_FEATURES.put(EXCEPTION_ID, EXCEPTION);
	}
	
	public final CloudPolicyMoniker moniker;
	/**
	 * Empty only when the constructor gets null; getPolicy always passes a non-blank string.
	 */
	public final Optional<String> policyData;

	public CloudPolicy(CloudPolicyMoniker moniker, String policyData ) {
		this.moniker = moniker;
		this.policyData = Optional.ofNullable(policyData); 
	}
	
	/**
	 * With one product and five features, the moniker lookup runs five times and its results are
	 * joined into one list; syncChangedPolicies goes to CloudPolicyMoniker unchanged.
	 */
	public static Map<CloudPolicyMoniker, CloudPolicy> getOuPoliciesFromCloud(boolean syncChangedPolicies) {
		logger.info("CloudPolicy:getOuPoliciesFromCloud(): Fetching  OU policy list");
		ArrayList<CloudPolicyMoniker> monikers = new ArrayList<>();
		PRODUCT_IDS.forEach((productId,productName) -> SEPA_FEATURES.forEach((featureId,featureName) -> monikers.addAll(CloudPolicyMoniker.getOuPolicyIdsFromCloud(productId, featureName, featureId, syncChangedPolicies))));
		
		Map<CloudPolicyMoniker, CloudPolicy> policies = new HashMap<>();
		monikers.forEach(moniker -> {
			CloudPolicy policy = getPolicy(moniker);
			if(policy != null) {
				policies.put(policy.moniker, policy);
			} else {
				logger.error("getOuPoliciesFromCloud-> fail to get policy. AssetsSyncTask.needToSyncPolicyAndCommand is callded");
				AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).needToSyncPolicyAndCommand();
			}
		});
		logger.info("CloudPolicy:getOuPoliciesFromCloud(): Done.");
		return policies;
	
	}
	
	/**
	 * A feature gets an entry, keyed by its feature id, only when the moniker call returns true;
	 * the filled list is copied into a new ArrayList before being stored.
	 */
	public static Map<String,List<CloudPolicyMoniker> > getAllOuPoliciesForChangedFeatureFromCloud(){
		Map<String,List<CloudPolicyMoniker>> map = new HashMap<>(); 
		PRODUCT_IDS.forEach((productId,productName) -> SEPA_FEATURES.forEach((featureId,featureName) -> {
			List<CloudPolicyMoniker> monikers = new ArrayList<>();
			if(CloudPolicyMoniker.getAllOuPoliciesForChangedFeatureFromCloud(productId, featureName, featureId,monikers )) {
				map.put(featureId, new ArrayList<>(monikers));
			}
		}));
		return map;
	}
	
	/**
	 * A null moniker throws IllegalArgumentException; a blank or missing body returns null instead
	 * of throwing.
	 */
	public static CloudPolicy getPolicy(CloudPolicyMoniker moniker) {
		CloudPolicy policy;
		if(moniker == null) {
			throw new IllegalArgumentException("CloudPolicy:getPolicy(): moniker argument is null");
		}
		policy = null;
		String uri= ServiceManager.get().getMicroServicesServerUri();
		// For productId "P", policyId "X" and version "3" the path ends in
		// "/v1/policy/managedproducts/P/agentpolicies/X/versions/3".
		uri = uri + "/v1/policy/managedproducts/" + moniker.productId + "/agentpolicies/" + moniker.policyId + "/versions/" + moniker.policyVersion;
		logger.info("CloudPolicy:getPolicy(): Policy request for ProductId:{} policyId:{} policyVersion:{} epmpGroupId:{}", moniker.productId, moniker.policyId,moniker.policyVersion,moniker.ouId);
		// Only the right value of the returned pair is used, as the policy JSON; the left value is
		// ignored.
		String json = EpmpClientManager.getPolicy(uri).getRight();
		if (StringUtils.isNotBlank(json)) {
			logger.debug("CloudPolicy:getPolicy(): Retrieved Policy json object {}", json);
			policy = new CloudPolicy(moniker, json);
		} else {
			logger.error("CloudPolicy:getPolicy(): Unable to fetch policy for ProductId:{} policyId:{} policyVersion:{} epmpGroupId:{}", moniker.productId, moniker.policyId,moniker.policyVersion,moniker.ouId);
		}
		return policy;
	}


	@Override
	public String toString() {
		return "CloudPolicy [moniker=" + moniker + ", policyData=" + policyData + "]";
	}

	public Optional<String> getPolicyData() {
		return policyData;
	}
	
}
