/*
 * Fetches a feature's policy assignments from the cloud policy service and turns each assignment
 * into a value object naming the product, feature, asset group, policy and policy version. The two
 * public fetchers build a feature URI and call EpmpClientManager.getPolicy. A blank body with any
 * status other than 204 counts as a failure, which asks AssetsSyncTask to resync policies and
 * commands. Otherwise the JSON goes to processJson, and each parsed group goes to
 * processAssetGroupPolicy. Monikers compare and hash on all six fields, so equal assignments
 * collapse in hash-based collections.
 */
package com.lanretro.platform.bridge.spoc.consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.policy.domain.AssetGroupPolicy;
import com.lanretro.platform.bridge.policy.domain.SourceInfo;
import com.lanretro.platform.bridge.policy.domain.TargetPolicyList;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.common.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudPolicyMoniker {

    public static final String CHANGED_FILTER = "changed";
    public static final String ALL_FILTER = "all";
    
    private static final Logger logger = LoggerFactory.getLogger(CloudPolicyMoniker.class);

    /**
     * Identifying fields, set once by the constructor. sepmGroupId is null when the asset group
     * has no source info, and ouId may be blank when only the source id is present.
     */
    public final String productId;
    public final String featureId;
    public final String ouId;
    public final String sepmGroupId;
    public final String policyId;
    public final int policyVersion;
    
    /**
     * The parameter order differs from the field order: sepmGroupId comes last, after
     * policyVersion.
     */
    public CloudPolicyMoniker(final String productId, final String featureId, final String ouId, final String policyId, final int policyVersion, final String sepmGroupId) {
        this.productId = productId;        
        this.featureId = featureId;
        this.ouId = ouId;
        this.policyId = policyId;
        this.policyVersion = policyVersion;
        this.sepmGroupId = sepmGroupId;
    }
    
    /**
     * Fetches one feature's assignments and flattens them into monikers in response order;
     * syncChangedPolicies picks the changed filter over the all filter. Both a fetch failure and a
     * 204 reply return an empty list, and only the failure flags AssetsSyncTask for a resync, so
     * callers cannot tell the two apart from the result.
     */
    public static ArrayList<CloudPolicyMoniker> getOuPolicyIdsFromCloud(final String productId, final String featureName, final String featureId, final boolean syncChangedPolicies) {
        ArrayList<CloudPolicyMoniker> monikers = new ArrayList<>();
        final String changedFilterUri = getPolicyByFeatureUriForWithFilter(syncChangedPolicies, featureId);
        final Pair<Integer, String> changedReturnPolicy = EpmpClientManager.getPolicy(changedFilterUri);
        final String changedPolicyJson = changedReturnPolicy.getRight();
        // 204 (No Content) means the request succeeded but there is nothing to sync
        if (StringUtils.isBlank(changedPolicyJson) && changedReturnPolicy.getLeft() != EpmpClientManager.HTTP_204_NO_CONTENT) {
            // A blank body without a 204 is treated as a failed fetch, and a full
            // policy-and-command sync is requested from AssetsSyncTask instead of retrying here.
            logger.error("CloudPolicyMoniker:getOuPolicyIdsFromCloud(): Unable to fetch policy for {}:{}, AssetsSyncTask.needToSyncPolicyAndCommand is callded",featureName,featureId);
            AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).needToSyncPolicyAndCommand();
        } else if (StringUtils.isNotBlank(changedPolicyJson)) {
            logger.info("CloudPolicyMoniker:getOuPolicyIdsFromCloud(): Policy request for {}:\n{}",featureName,changedPolicyJson);
            logger.info("CloudPolicyMoniker:getOuPolicyIdsFromCloud(): New policy has been assignedin feature {}",featureName);
            // Unparseable JSON makes processJson return an empty list, so this path returns no
            // monikers and flags no resync.
            ArrayList<AssetGroupPolicy> ouPolicies = processJson(changedPolicyJson);
            ouPolicies.forEach(assetGroupPolicy -> {
                monikers.addAll(processAssetGroupPolicy(productId, featureId, assetGroupPolicy));
            });
        }
        
        return monikers;
    }
    
    /**
     * Fetches both the changed and the all views of a feature. When the changed view is non-empty,
     * the all view is parsed into the caller's list, so the list gets every current assignment
     * rather than only the changed ones. Returns false on any fetch failure, or when nothing
     * changed but assignments exist. Returns true with nothing added when both replies are blank
     * 204s.
     */
    public static boolean getAllOuPoliciesForChangedFeatureFromCloud(final String productId, final String featureName, final String featureId, final List<CloudPolicyMoniker> monikers) {
        final String changedFilterUri = getPolicyByFeatureUriForWithFilter(true, featureId);
        final String allFilterUri = getPolicyByFeatureUriForWithFilter(false, featureId);

        final Pair<Integer, String> changedReturnPolicy = EpmpClientManager.getPolicy(changedFilterUri);
        // Both requests are issued before either is checked, so the second runs even when the
        // first has already failed.
        final Pair<Integer, String> allReturnPolicy = EpmpClientManager.getPolicy(allFilterUri);
        final String changedPolicyJson = changedReturnPolicy.getRight();
        final String allPolicyJson = allReturnPolicy.getRight();
        // A failure of either request, meaning a blank body without a 204, fails the whole call,
        // so a partial view never fills monikers.
        if ((StringUtils.isBlank(changedPolicyJson) && changedReturnPolicy.getLeft() != EpmpClientManager.HTTP_204_NO_CONTENT)
                || (StringUtils.isBlank(allPolicyJson) && allReturnPolicy.getLeft() != EpmpClientManager.HTTP_204_NO_CONTENT)) {
            logger.error("CloudPolicyMoniker:getAllOuPoliciesForChangedFeatureFromCloud(): Unable to fetch policy for {}:{}, AssetsSyncTask.needToSyncPolicyAndCommand is callded",featureName,featureId);
            AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).needToSyncPolicyAndCommand();
            return false;
        } else {
            // The changed view acts only as a trigger and the monikers come from allPolicyJson.
            // Example: changed lists group A and all lists A and B, so monikers for both A and B
            // are appended.
            if (StringUtils.isNotBlank(changedPolicyJson)) {
                ArrayList<AssetGroupPolicy> ouPolicies = processJson(allPolicyJson);
                ouPolicies.forEach(assetGroupPolicy -> {
                    monikers.addAll(processAssetGroupPolicy(productId, featureId, assetGroupPolicy));
                });
            } else if (StringUtils.isNotBlank(allPolicyJson)) {
                // Nothing changed but assignments exist: report that no monikers were collected
                return false;
           }
        }
        // Reached after the list is filled, or when both replies are blank, or when changed is
        // non-empty but all is a blank 204, which appends nothing.
        return true;
    }
    
   

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((featureId == null) ? 0 : featureId.hashCode());
        result = prime * result + ((ouId == null) ? 0 : ouId.hashCode());
        result = prime * result + ((sepmGroupId == null) ? 0 : sepmGroupId.hashCode());
        result = prime * result + ((policyId == null) ? 0 : policyId.hashCode());
        result = prime * result + policyVersion;
        result = prime * result + ((productId == null) ? 0 : productId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass means an instance of a subclass never equals a CloudPolicyMoniker.
        if (getClass() != obj.getClass())
            return false;
        CloudPolicyMoniker other = (CloudPolicyMoniker) obj;
        if (featureId == null) {
            if (other.featureId != null)
                return false;
        } else if (!featureId.equals(other.featureId))
            return false;
        if (ouId == null) {
            if (other.ouId != null)
                return false;
        } else if (!ouId.equals(other.ouId))
            return false;
        if (sepmGroupId == null) {
            if (other.sepmGroupId != null)
                return false;
        } else if (!sepmGroupId.equals(other.sepmGroupId))
            return false;
        if (policyId == null) {
            if (other.policyId != null)
                return false;
        } else if (!policyId.equals(other.policyId))
            return false;
        if (policyVersion != other.policyVersion)
            return false;
        if (productId == null) {
            if (other.productId != null)
                return false;
        } else if (!productId.equals(other.productId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CloudPolicyMoniker [productId=" + productId + ", featureId=" + featureId + ", ouId=" + ouId
                + ", sepmGroupId=" + sepmGroupId + ", policyId=" + policyId + ", policyVersion=" + policyVersion + "]";
    }

  
    /**
     * Parses a top-level JSON array of AssetGroupPolicy with a new ObjectMapper per call. Blank
     * input and any IOException both return an empty list with an error logged, so callers handle
     * unparseable data the same way as having no assignments.
     */
    protected static ArrayList<AssetGroupPolicy> processJson(final String json) {
        final ArrayList<AssetGroupPolicy> ouPolicies = new ArrayList<>();
        if (StringUtils.isBlank(json)) {
            logger.error("CloudPolicyMoniker:processJson(): json argument is null");
            return ouPolicies;
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            AssetGroupPolicy[] policyArray = mapper.readValue(json, AssetGroupPolicy[].class);
            ouPolicies.addAll(Arrays.asList(policyArray));
        } catch (IOException ex) {
            logger.error("CloudPolicyMoniker:processJson(): error processing json {}",ex.getMessage());
        }
        return ouPolicies;
    }
    
    /**
     * Builds one moniker per policy in the group's target policy list, using the group id as ouId
     * and the source info id, if any, as sepmGroupId. Example: group "ou1" with no source info and
     * policies p1 v3 and p2 v1 gives two monikers, both with sepmGroupId null.
     */
    protected static ArrayList<CloudPolicyMoniker> processAssetGroupPolicy(final String productId, final String featureId, final AssetGroupPolicy assetGroupPolicy) {
        final ArrayList<CloudPolicyMoniker> monikers = new ArrayList<>();
        final String ouId = assetGroupPolicy.getTargetAssetGroup().getId();
        final SourceInfo sourceInfo = assetGroupPolicy.getTargetAssetGroup().getSEPSourceInfo();
        // A group is used when either id is present, so a group with only a source id still yields
        // monikers with a blank ouId.
        if (StringUtils.isNotBlank(ouId) || (sourceInfo != null && StringUtils.isNotBlank(sourceInfo.getId()))) {
            final TargetPolicyList policies = assetGroupPolicy.getTargetPolicyList();
            // The declared count, not the list size, gates the loop, so a count of zero skips the
            // group even if the list has entries.
            if (policies != null && policies.getCount() > 0) {
                policies.getPolicies().forEach(policy -> {
                    CloudPolicyMoniker moniker = new CloudPolicyMoniker(productId, featureId, ouId, policy.getId(), policy.getVersion(),
                            sourceInfo == null ? null : sourceInfo.getId());
                    monikers.add(moniker);
                });
            }
        }
        return monikers;
    }
    
    /**
     * Builds the assignments URI from the microservices server base, puts featureId in place of
     * each {featureId} placeholder and appends the duration filter. Example: feature F1 with
     * changed true gives <base>/v1/policy/managedfeatures/F1/assignments?duration=changed. A null
     * featureId makes String.replace throw a NullPointerException.
     */
    private static String getPolicyByFeatureUriForWithFilter(boolean changed, String featureId) {
        String filterUri = ServiceManager.get().getMicroServicesServerUri();
        filterUri += "/v1/policy/managedfeatures/{featureId}/assignments?duration=";
        filterUri = filterUri.replace("{featureId}", featureId);
        if (changed) {
            filterUri += CHANGED_FILTER; 
        } else {
            filterUri += ALL_FILTER;
        }
        return filterUri;
    }
    
    
}
