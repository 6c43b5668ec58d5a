/*
 * Gathers the SEPM policies assigned to each group in a migration request and fetches the XML of
 * every policy found. The constructor does all the work: for each group it resolves the SEPM group
 * id, walks the group's locations and records policy ids from normal, quarantine, cloud-replicated
 * and location-independent lookups. Policy ids go into policyIdTypeMap, and where each policy is
 * assigned goes into one of two assignment maps. Once every group is done, generatePolicyXMLData
 * fetches each distinct policy's XML on a small thread pool. Callers then read isStatus,
 * getPolicyXMLMap and createApiPayload, which merges both assignment maps into one entry per
 * policy.
 */
package com.lanretro.platform.bridge.command.handler;

import com.lanretro.platform.bridge.command.domain.ImportSepmPoliciesPayload;
import com.lanretro.platform.bridge.command.domain.MigrationSourceGroup;
import com.lanretro.platform.bridge.command.domain.PolicyMigrationPayload;
import com.lanretro.platform.bridge.command.domain.SepmLocation;
import com.lanretro.platform.bridge.command.domain.SepmLocationDetails;
import com.lanretro.platform.bridge.command.domain.SepmPolicyAssignment;
import com.lanretro.platform.bridge.policy.domain.SepmGroup;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PolicyDataCollector {

    private PolicyMigrationPayload request;
    private SepmClientManager sepmClientManager;
    /**
     * Policy id to every group and location where the policy is assigned in normal mode. A policy
     * found at several locations or in several groups gets one entry per find.
     */
    private final Map<String, List<SepmLocation>> policyAssignmentData = new HashMap<>();
    /**
     * Same shape as policyAssignmentData, but filled only from the quarantine location lookups.
     */
    private final Map<String, List<SepmLocation>> policyAssignmentDataQuarantine = new HashMap<>();
    // Filled concurrently by the policy XML worker threads
    private final Map<String, String> policyXMLMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Policy id to the type string returned by the SEPM client, gathered from every lookup. putAll
     * keeps one key per id, so a policy seen in several groups has its XML fetched only once.
     */
    private final Map<String, String> policyIdTypeMap = new HashMap<>();
    /**
     * Location name cache keyed by "groupId_locationId", so each location's details are requested
     * once per collector.
     */
    private final Map<String, String> locationIdNameMap = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(PolicyDataCollector.class);
    /**
     * Set to false when a group's SEPM id cannot be resolved. An exception while collecting a
     * group is logged and also sets this flag to false.
     */
    private boolean status = true;
    /**
     * Upper bound on the XML fetch pool. Fewer threads are used when there are fewer policies.
     */
    private final int MAX_THREADS = 5;

    /**
     * All SEPM calls run here, before the constructor returns. A failing group does not stop the
     * groups after it; it only clears status.
     */
    public PolicyDataCollector(PolicyMigrationPayload request) {

        this.request = request;
        sepmClientManager = SepmClientManager.getInstance();

        if (request.getGroupList() != null) {
            request.getGroupList().forEach(group -> {
                try {
                    // false only when the group's SEPM id cannot be resolved. Any exception is
                    // caught per group, so the loop goes on to the next group.
                    boolean result = collectPoliciesAssigedToGroup(group);
                    if (!result) {
                        status = false;
                    }
                } catch (Exception ex) {
                    logger.error("PolicyDataCollector >> Exception collecting policy data for group : " + group.getEpmpGroupId(), ex);
                    status = false;
                }
            });
        }

        // Runs after every group has been walked, so policyIdTypeMap is complete. It runs even
        // when some groups failed or the group list is null.
        generatePolicyXMLData();
    }

    /**
     * A SEPM group id given in the payload is used as is. Otherwise it is looked up from the EPMP
     * id, and a null lookup is the only case that returns false. Exceptions from the client calls
     * propagate to the constructor.
     */
    private boolean collectPoliciesAssigedToGroup(MigrationSourceGroup sourceGroup) throws Exception {
        String epmpGroupId = sourceGroup.getEpmpGroupId();
        String sepmGroupId = sourceGroup.getSepmGroupId();
        if (sepmGroupId == null) {
            SepmGroup sepmGroup = sepmClientManager.getSepmGroup(epmpGroupId);
            if (sepmGroup == null) {
                logger.error("PolicyDataCollector.collectDataForGroup >> Cannot get sepm group id for epmp group id ; " + epmpGroupId);
                return false;
            }
            sepmGroupId = sepmGroup.getId();
        }

        // A null flag counts as false.
        boolean getAllLocationPolicies = (request.isCollectAllLocationPolicies() != null && request.isCollectAllLocationPolicies());
        logger.warn("policyDataCollector.collectDataForGroup .. getAllLocationsPolicies flag is ON. Fetching locations for group  : " + sepmGroupId);

        String[] locations = sepmClientManager.getLocations(sepmGroupId);
        if (locations == null || locations.length == 0) {
            logger.warn("PolicyDataCollector.collectDataForGroup >> No locations associated with group : " + sepmGroupId);
        } else {
            for (String location : locations) {
                // The location id is the text after the last '/'. For example
                // "groups/G1/locations/L7" gives "L7". With no '/', lastIndexOf returns -1 and the
                // whole string is used.
                String locationId = location.substring(location.lastIndexOf('/') + 1);
                String locationName = getLocationNameById(sepmGroupId, locationId);
                // Without the all-locations flag, only a location named "Default" in any letter
                // case is collected. A failed name lookup returns "", so that location is skipped
                // unless the flag is set.
                if (getAllLocationPolicies || "Default".equalsIgnoreCase(locationName)) {
                    collectLocationPolicies(epmpGroupId, sepmGroupId, locationId, locationName, request.isCollectQuarantineLocationPolicies());
                }
            }

            // Cloud-replicated and location-independent policies are group-level, and they are
            // collected only when the group has at least one location.
            if (request.isCollectCloudReplicatedPolicies()) {
                collectCloudReplicatedPolicies(epmpGroupId, sepmGroupId);
            }

            collectLocationIndependentPolicies(epmpGroupId, sepmGroupId);
        }

        return true;
    }

    /**
     * A name is cached only on success. A failed lookup is not cached and returns "", so a later
     * call for the same location asks SEPM again.
     */
    private String getLocationNameById(String groupId, String locationId) {
        String cacheKey = groupId + "_" + locationId;
        if (locationIdNameMap.containsKey(cacheKey)) {
            return locationIdNameMap.get(cacheKey);
        }

        try {
            SepmLocationDetails sepmLocationDetails = sepmClientManager.getLocationDetails(groupId, locationId);
            locationIdNameMap.put(cacheKey, sepmLocationDetails.getLocationName());
            return sepmLocationDetails.getLocationName();
        } catch (Exception ex) {
            logger.error("getLocationNameById >> Failed to get location name. Exception : ", ex);
            return "";
        }
    }

    /**
     * A null getQuarantinePolicies counts as false. Quarantine policies are looked up only after
     * the normal lookup for the location returned a non-null map.
     */
    private void collectLocationPolicies(String epmpGroupId, String sepmGroupId, String locationId, String locationName, Boolean getQuarantinePolicies) {
        Map<String, String> policyDetails = sepmClientManager.getPolicyForGroupLocations(sepmGroupId, request.getPolicyTypeList(), locationId);
        if (policyDetails == null) {
            logger.debug("collectLocationPolicies>> Policy details are not available.");
            return;
        }
        policyIdTypeMap.putAll(policyDetails);
        collectAssignmentData(policyDetails, epmpGroupId, sepmGroupId, locationId, locationName, false);

        if (getQuarantinePolicies != null && getQuarantinePolicies) {
            collectQuarantineLocationPolicies(epmpGroupId, sepmGroupId, locationId, locationName);
        }
    }

    private void collectCloudReplicatedPolicies(String epmpGroupId, String sepmGroupId) {
        Map<String, String> policyDetails = sepmClientManager.getCloudReplicatedPolicies(sepmGroupId, request.getPolicyTypeList());
        if (policyDetails == null) {
            logger.debug("collectCloudReplicatedPolicies>> Policy details are not availble.");
            return;
        }
        policyIdTypeMap.putAll(policyDetails);
        // Location id and name are null because these policies belong to the group, not to one
        // location.
        collectAssignmentData(policyDetails, epmpGroupId, sepmGroupId, null, null, false);
    }

    private void collectLocationIndependentPolicies(String epmpGroupId, String sepmGroupId) {
        Map<String, String> policyDetails = sepmClientManager.getLocationIndependentPolicies(sepmGroupId, request.getPolicyTypeList());
        if (policyDetails == null) {
            logger.debug("collectLocationIndependentPolicies>> Policy details are not availble.");
            return;
        }
        policyIdTypeMap.putAll(policyDetails);
        collectAssignmentData(policyDetails, epmpGroupId, sepmGroupId, null, null, false);
    }

    private void collectQuarantineLocationPolicies(String epmpGroupId, String sepmGroupId, String locationId, String locationName) {
        Map<String, String> policyDetails = sepmClientManager.getQuarantinePolicyForGroupLocations(sepmGroupId, request.getPolicyTypeList(), locationId);
        if (policyDetails == null) {
            logger.debug("collectQuarantineLocationPolicies>> Policy details are not availble.");
            return;
        }

        policyIdTypeMap.putAll(policyDetails);
        collectAssignmentData(policyDetails, epmpGroupId, sepmGroupId, locationId, locationName, true);
    }

    /**
     * Adds one SepmLocation for each policy id in policyDetails; the type values are not used
     * here. For example, policy P found at Default in groups G1 and G2 ends with a list of two
     * entries under P.
     */
    private void collectAssignmentData(Map<String, String> policyDetails, String epmpGroupId, String sepmGroupId, String locationId, String locationName, boolean isQuarantine) {
        if (policyDetails == null) {
            logger.debug("collectAssignmentData>> policy details are not available");
            return;
        }

        // isQuarantine picks which of the two assignment maps receives the entries.
        Map<String, List<SepmLocation>> map = isQuarantine ? policyAssignmentDataQuarantine : policyAssignmentData;
        policyDetails.entrySet().forEach((entry) -> {
            String policyId = entry.getKey();
            SepmLocation sepmLocation = new SepmLocation();
            sepmLocation.setEpmpGroupId(epmpGroupId);
            sepmLocation.setSepmGroupId(sepmGroupId);
            sepmLocation.setSepmLocationId(locationId);
            sepmLocation.setSepmLocationName(locationName);

            if (map.containsKey(policyId)) {
                map.get(policyId).add(sepmLocation);
            } else {
                List<SepmLocation> locationList = new ArrayList<>();
                locationList.add(sepmLocation);
                map.put(policyId, locationList);
            }
        });
    }

    /**
     * Pool size is min(5, max(1, policy count)). For example 3 policies give 3 threads, 12 give 5,
     * and 0 give 1. A policy whose XML comes back null is logged and left out of policyXMLMap.
     */
    private void generatePolicyXMLData() {
        int threadPoolSize = policyIdTypeMap.size() > MAX_THREADS ? MAX_THREADS : Math.max(1, policyIdTypeMap.size());
        ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);

        List<CompletableFuture<String>> futureList = new ArrayList<>();
        for (Map.Entry<String, String> entry : policyIdTypeMap.entrySet()) {
            CompletableFuture cf = CompletableFuture.runAsync(() -> {
                String policyXML = sepmClientManager.getPolicyXML(entry.getKey(), entry.getValue());
                if (policyXML == null) {
                    logger.error("PolicyDataCollector.generatePolicyXMLData >> Failed to get policy xml for policy id : " + entry.getKey());
                } else {
                    // Several pool threads write here at once, which is why policyXMLMap is a
                    // synchronized map.
                    policyXMLMap.put(entry.getKey(), policyXML);
                }
            }, executor);
            futureList.add(cf);
        }

        CompletableFuture[] cfs = futureList.toArray(new CompletableFuture[futureList.size()]);
        try {
            // Blocks until every fetch ends. If a task threw, join throws a CompletionException
            // that leaves the constructor; the finally still shuts the pool down.
            CompletableFuture.allOf(cfs).join();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, List<SepmLocation>> getPolicyAssignmentData() {
        return policyAssignmentData;
    }

    public boolean isStatus() {
        return status;
    }

    public Map<String, String> getPolicyXMLMap() {
        return policyXMLMap;
    }

    /**
     * Builds one SepmPolicyAssignment per normal-mode policy, then attaches each quarantine list
     * to the entry with the same id, adding a new entry when none exists. For example, P in both
     * maps gives one entry with both lists, while Q only in quarantine gives an entry with just
     * assignedToQuarantine set.
     */
    public ImportSepmPoliciesPayload createApiPayload() {
        ImportSepmPoliciesPayload payload = new ImportSepmPoliciesPayload();
        payload.setMigrationId(request.getUniqueMigrationId());
        List<SepmPolicyAssignment> assignmentList = new ArrayList<>();
        payload.setPolicies(assignmentList);
        
        policyAssignmentData.forEach((key,value) -> {
            SepmPolicyAssignment sepmPolicyAssignment = new SepmPolicyAssignment();
            sepmPolicyAssignment.setSepmPolicyId(key);
            sepmPolicyAssignment.setAssignedTo(value);
            assignmentList.add(sepmPolicyAssignment);
        });

        policyAssignmentDataQuarantine.forEach((key, value) -> {
            // Linear search over the list built so far; the orElseGet branch adds a
            // quarantine-only policy to the list.
            SepmPolicyAssignment sepmPolicyAssignment = assignmentList.stream().filter(x -> x.getSepmPolicyId().equals(key)).findFirst().orElseGet(() -> {
                SepmPolicyAssignment obj = new SepmPolicyAssignment();
                obj.setSepmPolicyId(key);
                assignmentList.add(obj);
                return obj;
            });
            
            sepmPolicyAssignment.setAssignedToQuarantine(value);
        });
        
        return payload;
    }

}
