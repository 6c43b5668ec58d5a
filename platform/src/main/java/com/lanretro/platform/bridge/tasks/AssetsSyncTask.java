/*
 * Keeps the local SEPM server's groups and computers in line with the cloud each time the bridge
 * task runs, and drives policy and command down sync. Each execute run reads hub settings from the
 * cloud, pushes version details, waits until the cloud's hub op state allows down sync, and aligns
 * the policy-sync flag on both sides. It then branches on which side is asset master. When SEPM is
 * master it refreshes a cached list and sends a DELETE to the groups synchronization endpoint.
 * Otherwise it turns the cloud OU hierarchy into a SEPM group tree, posts that tree and the
 * changed computers to SEPM, and deletes unenrolled devices. A single instance holds the HTTP
 * client and the flags carried between runs, while the static master flags and the public list are
 * shared across the process.
 */
package com.lanretro.platform.bridge.tasks;

import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.lanretro.lib.msg.Settings;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.common.TlsUtil;
import com.lanretro.platform.bridge.common.admin.EnrollmentStatus;
import com.lanretro.platform.bridge.common.admin.SepmDirectoryServerIntegrationConfig;
import com.lanretro.platform.bridge.common.admin.SepmServer;
import com.lanretro.platform.bridge.epmpclient.EpmpClientConstant;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CommandDownSyncProcessor;
import com.lanretro.platform.bridge.spoc.consumer.PolicyDownSyncProcessor;
import com.lanretro.platform.hub.common.HubRunningStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic bridge task, reached only through getInstance, whose execute body runs one full sync
 * pass per call.
 */
public class AssetsSyncTask extends BridgeTask {
    private static final Logger logger = LoggerFactory.getLogger(AssetsSyncTask.class);
    /**
     * Path appended to the local SEPM base URL when computers are patched in bulk.
     */
    private static final String SEPM_MACHINE_PATH = "/sepm/api/v1/computers";
    /**
     * Endpoint used with POST to push the group tree and with DELETE to undo synchronization when
     * SEPM becomes master.
     */
    private static final String SEPM_GROUPS_SYNCHRONIZATION_PATH = "/sepm/api/v1/ext/groups/synchronization";
    /**
     * Endpoint that receives the same group tree after computers are synced.
     */
    private static final String SEPM_GROUPS_DELETE_SYNC_PATH = "/sepm/api/v1/ext/groups/syncdelete";
    private static final String EPMP_JSON_ID = "id";
    private static final String EPMP_JSON_NAME = "name";
    private static final String EPMP_JSON_ASSETGROUPMEMBERS = "assetGroupMembers";
    private static final String EPMP_JSON_SOURCE_INFO = "source_info";
    private static final String EPMP_JSON_ROOT_SOURCE_INFO = "source_info";
    private static final String EPMP_JSON_INCLUDED_OU = "included_org_unit";
    private static final String EPMP_JSON_MODIFIED = "modified";
    private static final String EPMP_JSON_SOURCE_NAME = "name";
    private static final String EPMP_JSON_SOURCE_ID = "id";
    private static final String EPMP_JSON_SOURCE_SEP = "SEP";
    private static final String EPMP_IS_MASTER = "is_master";
    private static final String EPMP_PROPS = "props";
    private static final String EPMP_IS_POLICY_SYNC_ENABLED = "policySyncEnabled";
    /**
     * Number of computers asked for per cloud page. cloudComputerRequest advances its offset by
     * this amount until the offset reaches the reported count.
     */
    private static final int EPMP_COMPUTER_PAGE_SIZE = 25;
    private static final String EPMP_COMPUTER_COUNT = "count";
    private static final String EPMP_SORTED_FIELD = "modified";
    private static final String SEPM_JSON_ID = "id";
    private static final String SEPM_JSON_EXTERNAL_ID = "externalReferenceId";
    private static final String SEPM_JSON_SOURCE = "source";
    private static final String SEPM_JSON_NAME = "name";
    private static final String SEPM_JSON_CHILD_GROUP = "childGroups";
    private static final String SEPM_JSON_GROUP = "group";
    /**
     * Package-private, unlike its siblings, so code in this package can read the hardware key
     * field name used in computer payloads.
     */
    static final String SEPM_JSON_HARDWARE_KEY = "hardwareKey";
    private static final String SEPM_RESPONSE_CODE_FIELD = "responseCode";
    /**
     * Upper bound on recursion depth in getChildrenArray. A tree nested deeper than this is
     * rejected with a JSONException rather than risking stack exhaustion.
     */
    private static final int MAX_TREE_DEPTH = 1000;
    private static final String SEPM_JSON_RESULTS = "results";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AssetsSyncTask singletonAssetsSyncTask;

    /**
     * HTTP client for every request to the local SEPM endpoints. It is built once in the
     * constructor and reused for each run.
     */
    private CloseableHttpClient sepmHttpClient;

    /**
     * When true, the next master-site cloud-master run sends the request that disables
     * directory-integration sync on the SEPM servers.
     */
    private boolean sepmServerDiSyncflagNeedsUpdate = true;

    /**
     * Static, so it can be read without the instance. Each execute pass that reaches the master
     * check rewrites it from the cloud's is_master setting.
     */
    private static volatile boolean cloudMaster = true; // Initially assume that Cloud is master.
    /**
     * Gate for down sync. It is set to true the first time the cloud reports an op state that
     * allows down sync, and nothing in this class sets it back to false.
     */
    private volatile boolean isCloudReady = false;
    /**
     * Requests a policy and command down sync on the next run. It starts true so the first ready
     * run syncs, and the public method needToSyncPolicyAndCommand can raise it again at any time.
     */
    private volatile boolean needToSyncPolicyAndCommand = true;
    /**
     * Static, and refreshed from the SEPM enrollment status each run. It decides whether this site
     * may push groups, computers and policies.
     */
    private static volatile boolean isMasterSite = false;
    /**
     * Cleared only after a full policy sync succeeds, so later runs ask the policy processor for
     * changed policies only.
     */
    private volatile  boolean needToSyncAllPolicies = true; //Indicates the policy/rule which is needed be syncd is change for hub(false), or for all hubs(true).

    /**
     * Hardware keys of cloud computers in the cloud default group. The list is rebuilt from
     * scratch by processMachinesUnderCloudDefaultGroup and is wrapped for synchronized access
     * because it is public and static.
     */
    public static final List<String> CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Private so that instances come only from getInstance.
     */
    private AssetsSyncTask() {
        try {
            // The trust material accepts self-signed certificates, which lets the client reach the
            // local SEPM endpoint over HTTPS.
            SSLContext sslcontext = SSLContexts.custom()
                    .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                    .build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    sslcontext,
                    new TlsUtil.LocalHostnameVerifier());
            this.sepmHttpClient = HttpClients.custom()
                    .setSSLSocketFactory(sslsf)
                    .build();
        }
        catch(KeyManagementException|KeyStoreException|NoSuchAlgorithmException ex) {
            // If building the SSL context fails, sepmHttpClient stays null and the instance is
            // still created.
            logger.error("AssetsSyncTask>> Certificate failed, exception is: {}", ex.getMessage());
        }
    }

    /**
     * Singleton pattern to return one instance of the AssetsSyncTask
     *
     * @return singletonAssetsSyncTask
     */
    public static AssetsSyncTask getInstance(Settings config) {
        // Double-checked locking. The unsynchronized check skips the lock once the instance
        // exists, and the second check inside the lock stops two threads from each creating one.
        if (singletonAssetsSyncTask == null) {
            synchronized (AssetsSyncTask.class) {
                if (singletonAssetsSyncTask == null) {
                    singletonAssetsSyncTask = new AssetsSyncTask();
                    logger.debug("getInstance>> Created new instance of AssetsSyncTask.");
                }
            }
        }
        return singletonAssetsSyncTask;
    }

    /**
     * Reports the asset-master side as last decided by execute, starting from true before the
     * first decision.
     */
    public static boolean isCloudMaster() {
        return AssetsSyncTask.cloudMaster;
    }

    /**
     * Written by execute after it reads the cloud's is_master flag. It is public, so other callers
     * can also override it until the next run.
     */
    public static void setCloudMaster(boolean cloudMaster) {
        AssetsSyncTask.cloudMaster = cloudMaster;
    }

    /**
     * Returns the value last copied from the SEPM enrollment status, or false if no status has
     * been read yet.
     */
    public static boolean isMasterSite() {
        return isMasterSite;
    }

    public static void setIsMasterSite(boolean isMasterSite) {
        AssetsSyncTask.isMasterSite = isMasterSite;
    }

    /**
     * Takes effect at the next execute run that gets past the readiness and policy-flag checks. A
     * call made while a sync is in progress is kept by the final OR in execute.
     */
    public void needToSyncPolicyAndCommand() {
        logger.warn("needToSyncPolicyAndCommand>> Setting needToSyncPolicyAndCommand to 'True'.");
        this.needToSyncPolicyAndCommand = true;
    }
    /**
     * Recursively turns an array of cloud OU objects into SEPM group nodes with id,
     * externalReferenceId, name and, where present, childGroups. A null input returns null, and so
     * does an empty array, because the output array is created only inside the loop.
     */
    private JSONArray getChildrenArray(JSONArray inputArray, int level) throws JSONException {
        JSONArray outArray = null;

        if ( inputArray == null ) {
            return outArray;
        }
        else {
            if ( level > MAX_TREE_DEPTH ) {
                logger.error("getChildrenArray>> Meet error when processing incoming tree, too much levels: {}", level);
                throw new JSONException("Incoming tree has too many levels: " + level);
            }
            for (int i = 0; i < inputArray.length(); i++) {
                if ( outArray == null ) {
                    outArray = new JSONArray();
                }
                JSONObject obj = (JSONObject) inputArray.get(i);
                JSONObject newObj = new JSONObject();
                if (obj.has(EPMP_JSON_SOURCE_INFO)) {
                    JSONArray sourceArray = obj.getJSONArray(EPMP_JSON_SOURCE_INFO);
                    // Scans source_info from the end, so when several entries are named SEP the
                    // last one supplies the SEPM group id.
                    for (int srcArrayIndex = sourceArray.length() - 1; srcArrayIndex >= 0; srcArrayIndex--) {
                        JSONObject jsnObj = sourceArray.getJSONObject(srcArrayIndex);
                        if (jsnObj.has(EPMP_JSON_NAME) && jsnObj.getString(EPMP_JSON_NAME).equalsIgnoreCase(EPMP_JSON_SOURCE_SEP)) {
                            newObj.put(SEPM_JSON_ID, jsnObj.getString(EPMP_JSON_ID));
                            break;
                        }
                    }
                } else {
                    // An OU without source_info gets an empty id, so every node carries the id
                    // key.
                    newObj.put(SEPM_JSON_ID, "");
                }
                // Covers the case where source_info exists but has no SEP entry. Example:
                // source_info [{name:"AD",id:"x"}] leaves no id from the loop, so the id becomes
                // "".
                if (!newObj.has(SEPM_JSON_ID))
                    newObj.put(SEPM_JSON_ID, "");
                // The cloud OU id becomes the external reference, which links the SEPM group back
                // to its cloud OU. getString throws JSONException if the OU has no id.
                newObj.put(SEPM_JSON_EXTERNAL_ID, obj.getString(EPMP_JSON_ID));
                // Example: cloud name "Sales/EU" with id "ou7" and SEP source id "g3" yields
                // {id:"g3", externalReferenceId:"ou7", name:"Sales-EU"}.
                String sepmGroupName = getSepmGroupName(obj.getString(EPMP_JSON_NAME));
                newObj.put(SEPM_JSON_NAME, sepmGroupName);
                if (obj.has(EPMP_JSON_ASSETGROUPMEMBERS)) {
                    // Recurses one level deeper. A null or empty child result leaves childGroups
                    // out, so leaf groups have no such key.
                    JSONArray childArray = getChildrenArray(obj.getJSONArray(EPMP_JSON_ASSETGROUPMEMBERS), level + 1);
                    if (childArray != null && childArray.length() > 0)
                        newObj.put(SEPM_JSON_CHILD_GROUP, childArray);
                }
                outArray.put(newObj);
            }
        }

        return outArray;
    }

    /**
     * Fetches the OU hierarchy beneath the given root id and converts it starting at depth 1. It
     * returns null when the root has no id or the response is missing or not an array.
     */
    private JSONArray getChildren(JSONObject rootNode) throws JSONException, UnirestException, InterruptedException {
        JSONArray outArray = null;

        if ( rootNode != null && rootNode.has(EPMP_JSON_ID)) {
            JsonNode responseJson = null;
            responseJson = EpmpClientManager.getOuInHierarchy(rootNode.getString(EPMP_JSON_ID));
            if (responseJson == null) {
                logger.error("getChildren>> HttpResponse is null.");
            }
            if (responseJson != null && responseJson.isArray()) {
                JSONArray array = responseJson.getArray();
                // Starting at level 1 means a chain of more than 1000 nested OU levels below the
                // root makes getChildrenArray throw.
                outArray = getChildrenArray(array,1);
            }
        }

        return outArray;
    }

    /**
     * Builds the whole SEPM group tree rooted at the cloud's root OU. It returns null only for a
     * null response. Otherwise it returns an empty JSONObject unless the single result has a SEP
     * source entry, in which case it returns the root node with its children.
     */
    private JSONObject processRoot(JsonNode rootOu) throws UnirestException, JSONException, InterruptedException {
        if (rootOu == null)
            return null;
        // Contains the final outObject
        JSONObject outObject = new JSONObject();
        JSONObject jo = rootOu.getObject();
        // getLong throws JSONException if the response lacks count, and cloudOuRequest turns that
        // into a null result.
        logger.debug("processRoot>> Count of the array: {}", jo.getLong("count"));
        JSONArray array = jo.getJSONArray("results");
        // We are only interested in the first element of the object, the root OU.
        if (array.length() == 1) {
            // Reached only when results holds exactly one element. With zero or several results an
            // error is logged and the empty object is returned.
            JSONObject obj = (JSONObject) array.get(0);
            JSONObject newObj = new JSONObject();
            if (obj.has(EPMP_JSON_SOURCE_INFO)) {
                JSONArray sourceArray = obj.getJSONArray(EPMP_JSON_SOURCE_INFO);
                for (int j = sourceArray.length() - 1; j >= 0; j--) {
                    JSONObject sourceObject = sourceArray.getJSONObject(j);
                    if (sourceObject.has(EPMP_JSON_NAME) && sourceObject.getString(EPMP_JSON_NAME).equalsIgnoreCase(EPMP_JSON_SOURCE_SEP)) {
                        newObj.put(SEPM_JSON_ID, sourceObject.getString(EPMP_JSON_ID));
                        newObj.put(SEPM_JSON_EXTERNAL_ID, obj.getString(EPMP_JSON_ID));
                        String sepmGroupName = getSepmGroupName(obj.getString(EPMP_JSON_NAME));
                        newObj.put(SEPM_JSON_NAME, sepmGroupName);
                        // Parsing children nodes under the given parentId. This will be recursive.
                        JSONArray childArray = getChildren(obj);
                        if (childArray != null && childArray.length() > 0)
                            newObj.put(SEPM_JSON_CHILD_GROUP, childArray);
                        // Only a root with a SEP source entry replaces the empty object. execute
                        // tests its length to decide whether to send the tree to SEPM.
                        outObject = newObj;
                        break;
                    }
                }
            }else {
                logger.error("processRoot>> Something wrong with root. rootOu: {}. It does not have source_info.", rootOu);
            }
        } else {
            logger.error("processRoot>> Something wrong with root. rootOu: {}. We are expecting length == 1 results.", rootOu);
        }

        logger.debug("processRoot>> Final process result: {}", outObject);
        // Example: one root {id:"r1", name:"Root", source_info:[{name:"SEP", id:"1"}]} with no
        // children yields {id:"1", externalReferenceId:"r1", name:"Root"}.
        return outObject;
    }

    /**
     * To form sepm group name from cloud group name. As SEPM group name has
     * restricted character set.
     * @param cloudGroupName
     * @return SEPM group name.
     */
    private String getSepmGroupName(String cloudGroupName)
    {
        // Each of the characters \ / * ? < > | : & and " is replaced with a hyphen. For example
        // "A&B: Ops" becomes "A-B- Ops". A null name yields null, which leaves the name key unset
        // when it is put into a JSONObject.
        String sepmGroupName = null;
        if(cloudGroupName != null) {
            // replace restricted character set from sepm groupName
            sepmGroupName = cloudGroupName.replaceAll("[\\\\/*?<>|:&\"]", "-");
        } else {
            logger.debug("getSepmGroupName>> Null cloud group name.");
        }
        return sepmGroupName;
    }

    /**
     * Gets the root OU from the cloud and builds the group tree. It returns null on a missing
     * response or on a JSON, HTTP-client or interrupt exception, and otherwise the possibly empty
     * result of processRoot.
     */
    private JSONObject cloudOuRequest()
    {
        try {
            logger.debug("cloudOuRequest>> Starts...");
            // A null response ends the request here, and execute then stops the run early.
            JsonNode responseJson = EpmpClientManager.getRootOu();
            if (responseJson == null) {
                return null;
            }
            logger.debug("cloudOuRequest>> Roots: {}", responseJson.toString());
            // processRoot returns null only for a null argument, which the check above rules out,
            // so an object is used from here on.
            JSONObject rootObject = processRoot(responseJson);
            logger.debug("cloudOuRequest>> Done! RootArray: {}", rootObject.toString());
            return rootObject;
        }
        catch(JSONException | UnirestException | InterruptedException ex) {
            logger.error("cloudOuRequest>> Failure, exception: {}" + ex.getMessage());
            return null;
        }
    }

    /**
     * Checks whether Sepm is master
     */
    private boolean isSepmMaster(JSONObject hubSettingsFromCloud) {
        // Falls back to false when settings are missing or is_master is absent. That makes the
        // cloud the asset master by default.
        boolean isMaster = false;
        try {
            logger.debug("isSepmMaster>> Starts...");

            if ( hubSettingsFromCloud == null ) {
                logger.debug("isSepmMaster>> EpmpClientManager.getAssetMaster() returns null, defaulting to isMaster as 'false'");
                return isMaster;
            }
            // get throws JSONException when is_master is missing, and the catch below keeps the
            // false default.
            isMaster = (Boolean) hubSettingsFromCloud.get(EPMP_IS_MASTER);
            logger.debug("isSepmMaster>> Done! Asset master is: {}", isMaster);
        }
        catch ( JSONException ex) {
            logger.error("isSepmMaster>> returning, false due to exception: {}" + ex.getMessage());
        }
        return isMaster;
    }

    /**
     * Enables policy sync on the side where it is off when only one of cloud and SEPM DB has it enabled.
     */
    private void updatePolicySyncFlag(boolean policySyncFlagOnCloud, boolean PolicySyncEnabledInSepmDb) {
        // Only ever turns the flag on. When exactly one side has policy sync enabled, the side
        // that has it off is enabled, and nothing is disabled.
        logger.debug("updatePolicySyncFlag>> policySyncFlagOnCloud {}" + policySyncFlagOnCloud);
        logger.debug("updatePolicySyncFlag>> PolicySyncEnabledInSepmDb {}" + PolicySyncEnabledInSepmDb);

        // Equal flags on both sides need no change.
        if ((policySyncFlagOnCloud && PolicySyncEnabledInSepmDb) || (!policySyncFlagOnCloud && !PolicySyncEnabledInSepmDb)) {
            logger.debug("updatePolicySyncFlag>> Both are true or false...Ignoring");
            return;
        }

        if (!policySyncFlagOnCloud && PolicySyncEnabledInSepmDb) {
            try {
                // A failure to enable it on the cloud is logged and the run continues. The next
                // run sees the same mismatch and tries again.
                EpmpClientManager.enablePolicySyncFlagOnCloud();
            } catch (Exception ex) {
                logger.error("updatePolicySyncFlag>> Failure, skip this round updatePolicySyncFlag exception: {}" + ex.getMessage());
            }
            logger.debug("updatePolicySyncFlag>> set true on Cloud");

        } else if (policySyncFlagOnCloud && !PolicySyncEnabledInSepmDb) {
             // Enables policy sync in the SEPM DB through the shared SEPM client. execute then
             // skips policy and command sync for this run because this case applies.
             SepmClientManager.enablePolicySync(sepmHttpClient);
             logger.debug("updatePolicySyncFlag>> set true on SEPM");
        }

    }

    /**
     * Writes the hub version and SEPM version details to the cloud when the cloud has none of
     * them, is missing either one, or differs in any of API_SEQUENCE, API_VERSION, version or hub
     * version. Any exception is logged as a warning and does not stop the run.
     */
    private void updateHubAndSepmVersionOnCloud(String hubVersion, JSONObject sepmVersionDetails, JSONObject hubSettingsFromCloud) {
        if ( sepmVersionDetails == null ) {
            logger.debug("updateHubAndSepmVersionOnCloud>> On prem sepm version details in null so not updating");
            return;
        }

        if ( hubSettingsFromCloud == null ) {
            logger.debug("updateHubAndSepmVersionOnCloud>> EpmpClientManager.getAssetMaster() returns null, so not updating");
            return;
        }

        try {
            // optJSONObject returns null rather than throwing when props is absent, which is
            // treated as a first upload.
            JSONObject props =  hubSettingsFromCloud.optJSONObject(EPMP_PROPS);
            if ( props == null ) {
                logger.debug("updateHubAndSepmVersionOnCloud>> props is null so adding props with with version details on cloud");
                EpmpClientManager.addOrUpdateSepmAndHubVersionOnCloud(hubVersion, sepmVersionDetails);
                logger.debug("updateHubAndSepmVersionOnCloud>> suucessfully added hub/sepm version on cloud");
                return;
            }

            JSONObject sepmVersionDetailsOnCloud = null;
            try {
                // A missing sepmVersionDetails or hubVersion in props is only logged here. The
                // null left behind forces an update below.
                sepmVersionDetailsOnCloud = props.getJSONObject("sepmVersionDetails");
            } catch (Exception ex) {
                logger.warn("updateHubAndSepmVersionOnCloud>> sepm version details are not availble on cloud");
            }

            String hubVersionOnCloud = null;
            try {
                hubVersionOnCloud = props.getString("hubVersion");
            } catch (Exception ex) {
                logger.warn("updateHubAndSepmVersionOnCloud>> hub version is not availble on cloud");
            }

            // Reaching the comparison needs both cloud values. A missing field inside either
            // version object makes getString throw, and the outer catch swallows it without
            // updating.
            if ( sepmVersionDetailsOnCloud == null || hubVersionOnCloud == null ) {
                logger.debug("updateHubAndSepmVersionOnCloud>> version details not available on cloud." +
                        "Update version require on cloud. on prem Sepm version details: " + sepmVersionDetails +
                        ",on cloud Sepm version details:" + sepmVersionDetailsOnCloud + ",on prem hub version: " + hubVersion +
                        ", on cloud hub version: " + hubVersionOnCloud);
                EpmpClientManager.addOrUpdateSepmAndHubVersionOnCloud(hubVersion, sepmVersionDetails);
            }
            else if (sepmVersionDetails.getString("API_SEQUENCE").equals(sepmVersionDetailsOnCloud.getString("API_SEQUENCE"))
                    && sepmVersionDetails.getString("API_VERSION").equals(sepmVersionDetailsOnCloud.getString("API_VERSION"))
                    && sepmVersionDetails.getString("version").equals(sepmVersionDetailsOnCloud.getString("version")) && hubVersion.equals(hubVersionOnCloud)) {
                // All four values match, so no call is made to the cloud.
                logger.debug("updateHubAndSepmVersionOnCloud>> same versions on prem and cloud. Update version not " +
                        "require. sepm version details: " + sepmVersionDetails + ",hub version: " + hubVersion);
                return;
            } else {
                logger.debug("updateHubAndSepmVersionOnCloud>> different versions on prem and cloud. Update version " +
                        "require on cloud.on prem sepm version details: " + sepmVersionDetails +
                        ",on cloud Sepm version details:" + sepmVersionDetailsOnCloud + ",on prem hub version: "+
                        hubVersion + ",on cloud hub version: " + hubVersionOnCloud);
                EpmpClientManager.addOrUpdateSepmAndHubVersionOnCloud(hubVersion, sepmVersionDetails);
            }
            logger.debug("updateHubAndSepmVersionOnCloud>> successfully added hub/sepm version on cloud");
        } catch (Exception ex) {
            logger.warn("updateHubAndSepmVersionOnCloud>> exception while updating version" + ex.getMessage());
        }
    }

    /**
     * Checks whether policy sync is enable on cloud
     */
    private boolean isPolicySyncEnableOnCloud(JSONObject hubSettingsFromCloud) {
        // Reads props.policySyncEnabled from the hub settings. Null settings, a missing props
        // object or a missing flag all give false.
        boolean isPolicySyncEnabled = false;
        try {
            logger.debug("isPolicySyncEnableOnCloud>> Starts...");

            if ( hubSettingsFromCloud == null ) {
                logger.debug("isPolicySyncEnableOnCloud>> EpmpClientManager.getAssetMaster() returns null, defaulting to isPolicySyncEnabled on cloud as 'false'");
                return isPolicySyncEnabled;
            }

            // Both getJSONObject and get throw JSONException on a missing key, and that exception
            // leads to the false default.
            isPolicySyncEnabled = (Boolean) hubSettingsFromCloud.getJSONObject(EPMP_PROPS).get(EPMP_IS_POLICY_SYNC_ENABLED);
            logger.debug("isPolicySyncEnableOnCloud>> Done! Policy Sync Enabled On Cloud: {}", isPolicySyncEnabled);
        }
        catch ( JSONException ex) {
            logger.error("isPolicySyncEnableOnCloud>> returning false due to exception: {}" + ex.getMessage());
        }
        return isPolicySyncEnabled;
    }

    private JSONObject getHubSettingsFromCloud() throws JSONException, InterruptedException {
        JSONObject jsonObject = null;
        try {
            logger.debug("getHubSettingsFromCloud>> Starts...");

            // The same asset-master response provides is_master, props and the version fields used
            // later in the run.
            JsonNode responseJson = EpmpClientManager.getAssetMaster();
            if (responseJson == null) {
                return null;
            }
            // A null response returns null, and the helpers that take these settings treat null as
            // not master, sync disabled or nothing to update.
            jsonObject = responseJson.getObject();
            logger.debug("getHubSettingsFromCloud>> Done! Hub Settings From Cloud: {}", jsonObject);
            return jsonObject;
        } catch (JSONException | InterruptedException ex) {
            logger.error("getHubSettingsFromCloud>> Failure, skip this round AssetsSyncTask exception: {}" + ex.getMessage());
            // Rethrown so that execute's outer catch ends the whole run when the settings cannot
            // be read.
            throw ex;
        }
    }

    /**
     * Posts the group tree to the local SEPM synchronization endpoint. It returns false when no
     * token is available, the response is null, or an I/O or SQL exception occurs. Any received
     * response counts as success whatever its status code.
     */
    private boolean sepmOuRequest(JSONObject ouTree)
    {
        HttpResponse sepmResponse = null;

        try {
            String token = null;
            // A null token ends the attempt with false before any request is built.
            token = OAuthUtil.getInstance().getBridgeAccessToken(false);
            if(token == null) {
                return false;
            }

            // The SEPM port comes from the bridge configuration, so each request builds its URL
            // against localhost at that port.
            HttpPost request = new HttpPost("https://localhost:" +
                    BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SEPM_GROUPS_SYNCHRONIZATION_PATH);
            HttpUtil.setRequestHeaders(request, token);

            // The whole tree is sent as a single JSON body. For a deep tree this body carries
            // every nested childGroups array.
            request.setEntity(new StringEntity(ouTree.toString(), ContentType.APPLICATION_JSON));
            CloseableHttpResponse response = sepmHttpClient.execute(request);
            if(response == null)
                return false;

            logger.debug("sepmOuRequest>> Response Status: {}", response.getStatusLine().getStatusCode());
            logger.debug("sepmOuRequest>> Response Text: {}", EntityUtils.toString(response.getEntity(), "utf-8"));
            // The status code is only logged. A rejected tree still returns true, so execute goes
            // on to the AD sync step.
            return true;
        }
        catch(IOException ex) {
            logger.error("sepmOuRequest>> IOException: {}", ex.toString());
            return false;
        }
        catch(SQLException ex) {
            logger.error("sepmOuRequest>> SQLException: {}", ex.toString());
            return false;
        }
    }
    
    /**
     * Posts the same group tree to the syncdelete endpoint after computers have been synced. Its
     * return rules are the same as sepmOuRequest: any response is success, and a missing token,
     * null response or exception is failure.
     */
    private boolean sepmOuDeleteRequest(JSONObject ouTree)
    {
        HttpResponse sepmResponse = null;
    	try {
    		String token = null;
            token = OAuthUtil.getInstance().getBridgeAccessToken(false);
            if (token == null) {
                return false;
            }

            // Same base URL as the synchronization request, with only the path differing.
            HttpPost request = new HttpPost("https://localhost:" +
                    BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SEPM_GROUPS_DELETE_SYNC_PATH);
            HttpUtil.setRequestHeaders(request, token);

            request.setEntity(new StringEntity(ouTree.toString(), ContentType.APPLICATION_JSON));
            CloseableHttpResponse response = sepmHttpClient.execute(request);
            if (response == null)
                return false;

            logger.debug("sepmOuDeleteRequest>> Response Status: {}", response.getStatusLine().getStatusCode());
            logger.debug("sepmOuDeleteRequest>> Response Text: {}", EntityUtils.toString(response.getEntity(), "utf-8"));

            // The response status is only logged, not checked.
            return true;
        } catch (IOException ex) {
            logger.error("sepmOuDeleteRequest>> IOException: {}", ex.toString());
            return false;
        } catch (SQLException ex) {
            logger.error("sepmOuDeleteRequest>> SQLException: {}", ex.toString());
            return false;
        }
    }

    /**
     * Sends DELETE to the groups synchronization endpoint, with at most two attempts. Only an HTTP
     * 200 counts as success. A missing token or null response ends it with false at once.
     */
    private boolean sepmUnsynchronizeRequest()
    {
        HttpResponse sepmResponse = null;
        try {
            // Example: the first attempt gets 401, so the loop runs again with a token requested
            // using true. If that attempt returns 200 the method returns true, and any other
            // status ends the loop with false.
            for(int retryTimes = 0; retryTimes < 2; retryTimes++) {
                String token = null;
                // The second attempt passes true to getBridgeAccessToken while the first passes
                // false. That difference is the only change between the two attempts.
                if(retryTimes == 1)
                    token = OAuthUtil.getInstance().getBridgeAccessToken(true);
                else
                    token = OAuthUtil.getInstance().getBridgeAccessToken(false);
                if(token == null) {
                    return false;
                }

                HttpDelete request = new HttpDelete("https://localhost:" +
                        BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SEPM_GROUPS_SYNCHRONIZATION_PATH);
                HttpUtil.setRequestHeaders(request, token);

                CloseableHttpResponse response = sepmHttpClient.execute(request);
                if(response == null)
                    return false;
                logger.debug("sepmUnsynchronizeRequest>> retryTimes: {}, Response Status: {}", retryTimes, response.getStatusLine().getStatusCode());
                logger.debug("sepmUnsynchronizeRequest>> Response Text: {}", EntityUtils.toString(response.getEntity(), "UTF-8"));
                // Status codes other than 200 fall through to the next attempt, or to the false
                // after the loop.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return true;
                }
            }
            return false;
        } catch(IOException | SQLException ex) {
            logger.error("sepmUnsynchronizeRequest>> Exception is: {}", ex.toString());
            return false;
        }

    }

    /**
     * Pages through computers changed on the cloud since the last recorded asset-sync time and
     * patches each page into SEPM. It then stores the modified time of the last device on the
     * final page as the new sync point. It returns false on a null page, a failed SEPM patch, an
     * interrupt or a JSON error, and in those cases the stored time is not moved forward.
     */
    private boolean cloudComputerRequest() throws UnirestException, JSONException {
        JsonNode roots = null;
        try{
            int offset = 0;
            int computerCount = 0;
            Long lastRunTime = HubRunningStatusDAOImpl.getLastRunTime(HubStatusDAOImpl.AgentName.ASSET_SYNC);
            // With no stored run time the epoch is used, so the first run asks for every computer.
            Date syncDate = lastRunTime == null ? new Date(0) : new Date(lastRunTime);
            String syncTime = EpmpClientManager.convertDateToEpmpTime(syncDate);
            logger.debug("cloudComputerRequest>> Starts... \n lastRunTime: {}, syncDate: {}, syncTime: {}",
                             new Object[]{lastRunTime, syncDate, syncTime});
            do {
                // The page is requested sorted by the modified field from the given offset. The
                // same syncTime filter is used for every page of this run.
                roots = EpmpClientManager.getComputers(EPMP_SORTED_FIELD, offset, EPMP_COMPUTER_PAGE_SIZE, syncTime);
                if (roots == null) {
                    return false;
                }
                logger.debug("cloudComputerRequest>> Roots: {}", roots.toString());
                // count is read again on each page, and the loop keeps going while it is larger
                // than the next offset. Example: count 60 gives pages at offsets 0, 25 and 50, and
                // the loop stops when the offset reaches 75.
                computerCount = roots.getObject().getInt(EPMP_COMPUTER_COUNT);
                logger.debug("cloudComputerRequest>> computerCount: {}, offset: {}", computerCount, offset);
                // A page with no usable SEP computers gives null, and sepmMachineRequest treats
                // null as nothing to send and returns true.
                JSONArray computerArray = processComputerJson(roots);
                if (computerArray != null)
                logger.debug("cloudComputerRequest>> ComputerArray: {}", computerArray.toString());
                // Sync to sepm
                if (!sepmMachineRequest(computerArray)) {
                    // Returning here skips the timestamp update, so the next run asks again from
                    // the same time.
                    return false;
                }
                offset = offset + EPMP_COMPUTER_PAGE_SIZE;
            } while (computerCount > offset);

            // roots now holds the last page fetched, and only that page's final result is used for
            // the new sync point.
            JSONObject jo = roots.getObject();

            JSONArray array = jo.getJSONArray(SEPM_JSON_RESULTS);
            if ( array.length() > 0) {
                JSONObject lastDevice = array.getJSONObject(array.length() - 1);
                if (lastDevice.has(EPMP_JSON_MODIFIED)) {
                    // The cloud's modified string is parsed back to a Date before being stored. If
                    // parsing fails, an error is logged and the old run time is kept.
                    syncTime = lastDevice.getString(EPMP_JSON_MODIFIED);
                    syncDate = EpmpClientManager.convertEpmpTimeToDate(syncTime);
                    if (syncDate == null) {
                        logger.error("cloudComputerRequest>> Parse error with timestamp: {}", syncTime);
                    } else {
                        // Records the new sync time with ACTIVE status for ASSET_SYNC.
                        // deleteDevicesOnSepmIfDevicesAreDeletedOnCloud and the next page run both
                        // read this value as their lower bound.
                        HubRunningStatusDAOImpl dao = new HubRunningStatusDAOImpl();
                        dao.setHubStatusInfo(syncDate.getTime(), HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue(),
                                HubStatusDAOImpl.AgentName.ASSET_SYNC.name());
                    }
                }
            }
            logger.debug("cloudComputerRequest>> Done! Most recent device retryTimes: {}", syncTime);
            return true;
        }
        catch(InterruptedException ex) {
            logger.error("cloudComputerRequest>> InterruptedException: {}", ex.toString());
            return false;
        }
        catch(JSONException ex) {
            logger.error("cloudComputerRequest>> JSONException: {}, data is: {}",
                                 new Object[]{ex.toString(), (roots == null ? "null" : roots.toString())});
            return false;
        }
    }

    /**
     * Rebuilds CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP from the cloud's default-group machines.
     * Interrupts and JSON errors are logged and swallowed, so the list may be left empty or partly
     * filled while the run continues.
     */
    private void updateDefaultCloudGroupList() throws UnirestException, JSONException {
        JsonNode roots = null;
        try{

            roots = EpmpClientManager.getMachinesUnderCloudDefaultGroup();
            // The list is cleared before parsing starts, so a parse error partway through leaves
            // only the keys added before it.
            processMachinesUnderCloudDefaultGroup(roots);
        }
        catch(InterruptedException ex) {
            logger.error("updateDefaultCloudGroupList>> InterruptedException: {}", ex.toString());
        }
        catch(JSONException ex) {
            logger.error("updateDefaultCloudGroupList>> JSONException: {}, data is: {}",
                         new Object[]{ex.toString(), (roots == null ? "null" : roots.toString())});
        }
    }

    private boolean deleteDevicesOnSepmIfDevicesAreDeletedOnCloud() throws InterruptedException {
        // Asks the cloud for computers whose agent status became UNENROLLED since the last
        // asset-sync time, and removes those hardware keys from SEPM. It returns true only when
        // the SEPM delete call reports success.
        String productStatus = EpmpClientConstant.PRODUCT_STATUS.UNENROLLED.toString();
        Long lastRunTime = HubRunningStatusDAOImpl.getLastRunTime(HubStatusDAOImpl.AgentName.ASSET_SYNC);
        Date syncDate = lastRunTime == null ? new Date(0) : new Date(lastRunTime);
        String statusChangedTime = EpmpClientManager.convertDateToEpmpTime(syncDate);

        // The status-change lower bound is the same stored ASSET_SYNC time that computer paging
        // uses, with the epoch as fallback.
        JsonNode response = EpmpClientManager.getComputersByAgentStatus(productStatus, statusChangedTime);

        if(response!=null) {
            // A count of zero skips the enrollment check and deletion and returns false.
            int computerCount = response.getObject().getInt(EPMP_COMPUTER_COUNT);
            if(computerCount>0) {
                logger.warn("deleteDevicesOnSepmIfDevicesAreDeletedOnCloud>> Devices are deleted in cloud. Initiating deletion in SEPM. Computers count: " + computerCount);
                String domainStatus = EpmpClientManager.getDomainEnrollmentStatus();
                // An empty, UNENROLLED or PENDING_ENROLL domain status blocks every deletion in
                // this run.
                if(StringUtils.isEmpty(domainStatus) || domainStatus.equals(EpmpClientConstant.PRODUCT_STATUS.UNENROLLED.toString()) || domainStatus.equals(EpmpClientConstant.PRODUCT_STATUS.PENDING_ENROLL.toString())) {
                    logger.error("deleteDevicesOnSepmIfDevicesAreDeletedOnCloud>> Cloud is under unenrollment or domain enrollment status cannot be detected. Ignoring client deletion in SEPM");
                    return false;
                }
                // Only results whose first source_info entry is named SEP are turned into delete
                // entries.
                JSONArray jsonArray = preprocessPayloadForDelete(response);
                if(jsonArray!=null&& jsonArray.length()>0) {
                    boolean isDeleteSuccess = SepmClientManager.deleteSepmComputers(jsonArray, sepmHttpClient);
                    logger.warn("deleteDevicesOnSepmIfDevicesAreDeletedOnCloud>> Delete Clients from SEPM successfully executed: " + isDeleteSuccess);
                    return isDeleteSuccess;
                } else {
                    logger.debug("deleteDevicesOnSepmIfDevicesAreDeletedOnCloud>> No computers found to delete from SEPM.");
                }
            }
            // Also reached when the payload is empty, so false means either nothing was deleted or
            // the deletion failed.
            return false;
        } else {
            logger.error("deleteDevicesOnSepmIfDevicesAreDeletedOnCloud>> Response from cloud API call is Null.");
            return false;
        }
    }

    private void processMachinesUnderCloudDefaultGroup(JsonNode roots) throws JSONException {
        // Clearing first makes the list reflect only the latest cloud response, so machines that
        // have left the default group drop out.
        CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP.clear();

        JSONObject jo = roots.getObject();
        logger.debug("processMachinesUnderCloudDefaultGroup>> Count of the array: {}", jo.getLong(EPMP_COMPUTER_COUNT));
        JSONArray array = jo.getJSONArray(SEPM_JSON_RESULTS);
        for (int i = 0; i < array.length(); i++){
            JSONObject obj = array.getJSONObject(i);
            if (obj.has(EPMP_JSON_SOURCE_INFO)) {
                JSONArray sourceInfoArray = obj.getJSONArray(EPMP_JSON_SOURCE_INFO);
                if(sourceInfoArray.length()>0) {
                    // Only the first source_info entry is read, and its id is taken as the
                    // machine's hardware key whatever the entry's name.
                    JSONObject sourceInfoObj = sourceInfoArray.getJSONObject(0);
                    if(sourceInfoObj!=null) {
                        String hwKey = sourceInfoObj.getString(EPMP_JSON_ID);
                        // Blank or empty keys are logged and not added. A missing id makes
                        // getString throw, which ends the parse of the remaining machines.
                        if(StringUtils.isNotBlank(hwKey)){
                            logger.debug("processMachinesUnderCloudDefaultGroup>> Adding a machine with hwKey: " + hwKey + " to the list");
                            CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP.add(hwKey);
                        } else {
                            logger.debug("processMachinesUnderCloudDefaultGroup>> hardwarekey is null or empty.");
                        }
                    }
                } else {
                    logger.error("processMachinesUnderCloudDefaultGroup>> source info array is empty.");
                }
            }
        }
    }
    
    /**
     * Turns one page of cloud computers into the SEPM patch payload. Each kept device becomes
     * {hardwareKey, group:{id, externalReferenceId, source}}. It returns null when roots is null
     * or no device qualifies.
     */
    private JSONArray processComputerJson(JsonNode roots) throws JSONException {
        JSONArray outArray = null;

        if ( roots == null ) {
            return null;
        }
        else {
            JSONObject jo = roots.getObject();
            logger.debug("processComputerJson>> Count of the array: {}, RootOu keySet: {}", jo.getLong(EPMP_COMPUTER_COUNT), jo.keySet());
            // results is read even if count is zero. A missing results key throws JSONException up
            // to cloudComputerRequest.
            JSONArray array = jo.getJSONArray(SEPM_JSON_RESULTS);
            for (int i = 0; i < array.length(); i++){
                JSONObject obj = array.getJSONObject(i);
                // Keeps a device only if its first source_info entry is named SEP
                // (case-insensitive) and it has a non-null included_org_unit. An empty source_info
                // array makes getJSONObject(0) throw here.
                if (obj.has(EPMP_JSON_SOURCE_INFO) && obj.getJSONArray(EPMP_JSON_SOURCE_INFO).getJSONObject(0).has(EPMP_JSON_NAME) && obj.getJSONArray(EPMP_JSON_SOURCE_INFO).getJSONObject(0).getString(EPMP_JSON_NAME).equalsIgnoreCase(EPMP_JSON_SOURCE_SEP)
                        && obj.has(EPMP_JSON_INCLUDED_OU) && !obj.get(EPMP_JSON_INCLUDED_OU).equals(JSONObject.NULL)) {
                    if ( outArray == null ) {
                        outArray = new JSONArray();
                    }
                    JSONObject newObj = new JSONObject();
                    // The hardware key comes from the first source_info entry, the same one that
                    // passed the SEP name test.
                    newObj.put(SEPM_JSON_HARDWARE_KEY, obj.getJSONArray(EPMP_JSON_SOURCE_INFO).getJSONObject(0).getString(EPMP_JSON_ID));

                    JSONObject groupObj = new JSONObject();
                    // As in the OU tree, the last SEP entry of the OU's source_info gives the
                    // group id. If source_info is present but has no SEP entry, the group carries
                    // no id key at all.
                    if (obj.getJSONObject(EPMP_JSON_INCLUDED_OU).has(EPMP_JSON_SOURCE_INFO)) {
                        JSONArray sourceArray = obj.getJSONObject(EPMP_JSON_INCLUDED_OU).getJSONArray(EPMP_JSON_SOURCE_INFO);
                        for (int srcArrayIndex = sourceArray.length()-1; srcArrayIndex >= 0; srcArrayIndex--) {
                            if (sourceArray.getJSONObject(srcArrayIndex).has(EPMP_JSON_NAME) && sourceArray.getJSONObject(srcArrayIndex).getString(EPMP_JSON_NAME).equalsIgnoreCase(EPMP_JSON_SOURCE_SEP)) {
                                groupObj.put(SEPM_JSON_ID, sourceArray.getJSONObject(srcArrayIndex).getString(EPMP_JSON_ID));
                                break;
                            }
                        }
                    }
                    else
                        groupObj.put(SEPM_JSON_ID, "");

                    // The OU id and OU name become externalReferenceId and source. Example:
                    // included_org_unit {id:"ou5", name:"Lab", source_info:[{name:"SEP",
                    // id:"g9"}]} gives group {id:"g9", externalReferenceId:"ou5", source:"Lab"}.
                    groupObj.put(SEPM_JSON_EXTERNAL_ID, obj.getJSONObject(EPMP_JSON_INCLUDED_OU).getString(EPMP_JSON_ID));
                    groupObj.put(SEPM_JSON_SOURCE, obj.getJSONObject(EPMP_JSON_INCLUDED_OU).getString(EPMP_JSON_NAME));

                    newObj.put(SEPM_JSON_GROUP,groupObj);
                    outArray.put(newObj);

                }
                else {
                    // Devices without SEP as first source or without an OU are logged and left
                    // out, so the payload can be shorter than the page.
                    logger.error("processComputerJson>> Invalid object: " + obj.toString());
                }
            }
        }

        return outArray;
    }
    
    /**
     * Builds the SEPM delete payload from unenrolled cloud devices. Each device whose first
     * source_info entry is named SEP gives {hardwareKey, group:{id, source}}, where id and source
     * come from the device's own source_info and not from an OU.
     */
    private static JSONArray preprocessPayloadForDelete(JsonNode roots) throws JSONException {
    	JSONArray outArray = null;
    	if(roots==null) {
    		logger.debug("root is null");
    		return null;
    	}
    	else {
    		JSONObject jo = roots.getObject();
    		JSONArray array = jo.getJSONArray(SEPM_JSON_RESULTS);
    		
    		for (int i = 0; i < array.length(); i++){
    			JSONObject obj = array.getJSONObject(i);
    			// Same first-entry SEP test as processComputerJson, without the OU requirement. An
    			// empty source_info array throws JSONException to the caller.
    			if (obj.has(EPMP_JSON_SOURCE_INFO) && obj.getJSONArray(EPMP_JSON_SOURCE_INFO).getJSONObject(0).has(EPMP_JSON_NAME) && obj.getJSONArray(EPMP_JSON_SOURCE_INFO).getJSONObject(0).getString(EPMP_JSON_NAME).equalsIgnoreCase(EPMP_JSON_SOURCE_SEP)) {
    				if ( outArray == null ) {
                        outArray = new JSONArray();
                    }
    				JSONObject newObj = new JSONObject();
    				// Example: source_info [{name:"SEP", id:"hw1"}] gives hardwareKey "hw1" and
    				// group {id:"hw1", source:"SEP"}.
    				newObj.put(SEPM_JSON_HARDWARE_KEY, obj.getJSONArray(EPMP_JSON_SOURCE_INFO).getJSONObject(0).getString(EPMP_JSON_ID));

                    JSONObject groupObj = new JSONObject();
                    if (obj.has(EPMP_JSON_SOURCE_INFO)) {
                        // The outer test already requires source_info, so this scan runs for every
                        // kept device and takes the id of the last SEP entry.
                        JSONArray sourceArray = obj.getJSONArray(EPMP_JSON_SOURCE_INFO);
                        for (int srcArrayIndex = sourceArray.length()-1; srcArrayIndex >= 0; srcArrayIndex--) {
                            if (sourceArray.getJSONObject(srcArrayIndex).has(EPMP_JSON_NAME) && sourceArray.getJSONObject(srcArrayIndex).getString(EPMP_JSON_NAME).equalsIgnoreCase(EPMP_JSON_SOURCE_SEP)) {
                                groupObj.put(SEPM_JSON_ID, sourceArray.getJSONObject(srcArrayIndex).getString(EPMP_JSON_ID));
                                logger.debug("preprocessPayloadForDelete>> Group Object : " + groupObj);
                                break;
                            }
                        }
                    }
                    else
                        groupObj.put(SEPM_JSON_ID, "");

                    // source is the name of the first source_info entry, which the filter has
                    // already matched to SEP case-insensitively.
                    groupObj.put(SEPM_JSON_SOURCE, obj.getJSONArray(EPMP_JSON_SOURCE_INFO).getJSONObject(0).getString(EPMP_JSON_NAME));

                    newObj.put(SEPM_JSON_GROUP,groupObj);
                    outArray.put(newObj);

    			}
    			else {
    				logger.error("preprocessPayloadForDelete>> Invalid object : " + obj.toString());
    			}
    		}
    		logger.debug("preprocessPayloadForDelete>> outArray: " + outArray);
    	}
    	
    	return outArray;
    }

    /**
     * The order matters: settings must be read before versions, the readiness gate comes before
     * any down sync, and the flag alignment has to run before the master branch and the policy
     * skip. Unirest, JSON and interrupt exceptions end the run through the outer catch, and the
     * early returns skip the later steps.
     */
    @Override
    protected void execute() {
        try {
            logger.debug("execute>> Starts...");
            //sync asset master
            JSONObject hubSettingsFromCloud =  getHubSettingsFromCloud();

            //update on prem sepm and hub version on cloud
            JSONObject sepmVersionDetails = null;
            try {
                // A failure reading the SEPM version leaves null, and the version update is then
                // skipped.
                sepmVersionDetails = SepmClientManager.getSepmVersion(sepmHttpClient);
            } catch ( Exception ex) {
                logger.debug("execute>> Sepm versionDetails exception " + ex);
            }

            // The hub version sent to the cloud is fixed in code, so the cloud's copy changes only
            // when this value or the SEPM details change.
            String hubVersion = "14.3.3521.1100";
            //Send the version if it differs from the cloud's or is missing there.
            updateHubAndSepmVersionOnCloud(hubVersion,sepmVersionDetails,hubSettingsFromCloud);

            //update the isMasterSite flag for the current site
            EnrollmentStatus status = SepmClientManager.getInstance().getEnrollmentStatus();
            // A null status leaves isMasterSite at whatever the previous run set, or false before
            // the first set.
            if ( status != null ) {
                logger.debug("execute>> Setting isMasterSite flag for the current site {}",status.isMasterSite());
                AssetsSyncTask.setIsMasterSite(status.isMasterSite());
            }
            /*
             * Down sync waits until the cloud reports that the hub's op state allows it.
             * Once it does, down sync stays enabled for the lifetime of this task.
             */
            if(!isCloudReady) {
                try {
                    // While the op state does not allow down sync, each run stops here after the
                    // version update and master-site refresh.
                    if (!EpmpClientManager.isHubOpStateAllowDownSync()) {
                        logger.debug("execute>> DownSync is skipped. upload_completion_time(Hub OpState)is not " +
                                             "available or zero.");
                        return;
                    } else {
                        // Set once and kept, so later runs no longer query the op state.
                        isCloudReady = true;
                    }
                } catch(UnirestException | JSONException ex) {
                    logger.error("execute>> DownSync is skipped. Getting error(UnirestException) while fetching hub " +
                                         "opstate. Exception: " + ex.getMessage());
                    return;
                }
            }

            // Both flags are read before alignment, and the pair is used again near the end to
            // decide whether to skip policy sync in this run.
            boolean isPolicySyncEnabledOnCloud = isPolicySyncEnableOnCloud(hubSettingsFromCloud);
            boolean isPolicySyncEnabledInSepmDb = SepmClientManager.isPolicySyncEnableInSepmDb();
            // align the policy sync flag between cloud and sepm DB
            updatePolicySyncFlag(isPolicySyncEnabledOnCloud, isPolicySyncEnabledInSepmDb);

            /*
                If SEPM is the asset master, call unsynchronize.
                Otherwise sync groups and computers from cloud.
             */

            if(isSepmMaster(hubSettingsFromCloud)) {
                // SEPM is master, so only master sites refresh the default-group cache, and the
                // unsynchronize call is made on every site.
                AssetsSyncTask.setCloudMaster(false);
                //If master site. Update the cache: CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP
                if(AssetsSyncTask.isMasterSite()){
                    logger.debug("execute>> Sepm is the master and this is the master site. Calling updateDefaultCloudGroupList.");
                    // Exceptions inside are swallowed, so a failed refresh does not stop the
                    // unsynchronize call.
                    updateDefaultCloudGroupList();
                }
                logger.debug("execute>> Sepm is the master, so calling UnSynchronize.");
                // Perform Un-synchronization
                if (!sepmUnsynchronizeRequest()) {
                    logger.error("execute>> Error occured in sepmUnsynchronizeRequest.");
                }
            }
            else {
                // Cloud is master, including when settings were missing, since isSepmMaster then
                // returns false.
                AssetsSyncTask.setCloudMaster(true);
                logger.debug("execute>> Cloud is the master, so calling Synchronize.");
                // Sync /ou
                JSONObject ouTree = cloudOuRequest();
                // A null tree comes from a cloud or parse failure and ends the run. An empty tree
                // continues with nothing to send.
                if (ouTree == null) {
                    logger.error("execute>> Error occured in cloudOuRequest.");
                    return;
                }

                // Sync to sepm for Master Site only
                if(AssetsSyncTask.isMasterSite()) {
                    // Only the master site posts groups, disables AD sync, syncs computers and
                    // posts the OU delete.
                    logger.debug("execute>> Master site allowed to do sepmOuRequest.");
                    // With no SEP root OU in the cloud the tree is empty, and it is not sent to SEPM.
                    if (ouTree.length() > 0 && !sepmOuRequest(ouTree)) {
                        // A failed group post stops the run before AD sync and computer sync.
                        logger.error("execute>> Error occured in sepmOuRequest.");
                        return;
                    }

                    //disable AD sync for Master Site only
                    logger.debug("execute>> Master site allowed to do sepmADSyncBlockRequest.");
                    // The flag goes back to true at the end of each run that gets that far, so the
                    // disable request is sent on each such run. It stays false only when the
                    // computer sync or OU delete returns early.
                    if (sepmServerDiSyncflagNeedsUpdate == true) {
                        // Passes false so that each SEPM server's directory integration sync is
                        // switched off.
                        if (!sepmAdSyncSetRequest(false)) {
                            logger.error("execute>> Error occured in sepmADSyncBlockRequest.");
                            return;
                        } else {
                            // Marks the request done so a later step in this same run does not
                            // repeat it.
                            sepmServerDiSyncflagNeedsUpdate = false;
                        }
                    }
                }

                // Delete computers in SEPM if it is removed in cloud.
                boolean deletedComputersOnSepm = deleteDevicesOnSepmIfDevicesAreDeletedOnCloud();
                // Deletion runs on every site while the cloud is master, and its result is only
                // logged.
                logger.debug("execute>> Did we delete any Computers from SEPM based on computers deleted on Cloud? " + (deletedComputersOnSepm ? "Yes." : "No."));

                // Sync /computers
                if(AssetsSyncTask.isMasterSite()) {
                    // Before any sync from cloud, refresh the cache, CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP
                    updateDefaultCloudGroupList();

                    // The default-group cache was refreshed just before this, so it reflects the
                    // cloud before computers are moved.
                    logger.debug("execute>> Master site allowed to do cloudComputerRequest.");
                    // A failed computer sync stops the run, which also skips the OU delete and the
                    // flag reset.
                    if (!cloudComputerRequest()) {
                        logger.error("execute>> Error occured in cloudComputerRequest.");
                        return;
                    }

        			//Delete Ou
                    logger.debug("execute>> Master site allowed to do sepmDeleteOuRequest.");
                    // Runs after the computers have been moved into their groups. An empty tree
                    // skips it.
                    if (ouTree.length() > 0 && !sepmOuDeleteRequest(ouTree)) {
                        logger.error("execute>> Error occured in sepmDeleteOuRequest.");
                        return;
                    }
                }
            }

            sepmServerDiSyncflagNeedsUpdate = true; //re-apply the AD sync setting on the next run

            // skip excute if policy sync recenlty enable and policy not sync
            boolean skipAssetsSyncTask = isPolicySyncEnabledOnCloud && !isPolicySyncEnabledInSepmDb;
            // When cloud has policy sync on and SEPM did not, this run has just enabled it in
            // SEPM, so policy and command sync waits for the next run.
            if (skipAssetsSyncTask) {
                logger.info("execute>> skipping asseetssync task due to just set true policy sync on SEPM");
                return;
            }

            // Policy and command sync
            if(needToSyncPolicyAndCommand) {
                // Cleared before syncing so a request made during the sync can be told apart, and
                // the final OR keeps it.
                needToSyncPolicyAndCommand = false;
                // The first sync syncs all policies; later ones sync only changed policies.
                logger.debug("execute>> needToSyncPolicyAndCommand is true. Syncing policy and command. Do we need to sync all policies ? " + needToSyncAllPolicies);
                // Example: on the first sync needToSyncAllPolicies is true, so syncChangedPolicies
                // is false and a full sync is asked for. After a full sync succeeds, later runs
                // pass true.
                boolean syncChangedPolicies = !needToSyncAllPolicies;
                // Left false on non-master sites. That makes the final line set the flag again, so
                // command sync repeats on every ready run there.
                boolean policyDownSyncDone = false;
                if(AssetsSyncTask.isMasterSite()) {
                    logger.debug("execute>> Master site allowed to do policyDownSync.");
                    // Whether this is a full sync or a changed-only sync is passed as a flag, and
                    // success is reported back as a boolean.
                    policyDownSyncDone = new PolicyDownSyncProcessor().processSync(syncChangedPolicies);
                    // A failed full sync keeps needToSyncAllPolicies true, so the next attempt is
                    // also a full sync.
                    if (policyDownSyncDone) {
                        needToSyncAllPolicies = false;
                    }
                    logger.debug("execute>> policyDownSyncDone ? " + policyDownSyncDone);
                }
                // Command down sync runs on every site, master or not.
                boolean commandDownSyncDone = new CommandDownSyncProcessor().processSync();
                // The flag is set again if either sync failed, or if needToSyncPolicyAndCommand()
                // raised it while the sync ran. Example: policy succeeds and command fails, so the
                // flag is true and both run again next time.
                needToSyncPolicyAndCommand = needToSyncPolicyAndCommand || !policyDownSyncDone || !commandDownSyncDone;
            }
        } catch (UnirestException | JSONException | InterruptedException ex) {
            logger.error("execute>> Failed. Exception: {}", ex.getMessage());
        }
        logger.debug("execute>> Done!");
    }

    /*
    Returns true even when SEPM rejects some clients, so the time stamp still moves.
    Returns false when no token is available or the request to SEPM fails.
     */
    private boolean sepmMachineRequest(JSONArray computerArray)
    {
        // Patches a page of computers into SEPM. An empty or null page returns true without
        // calling SEPM, so paging goes on.
        if (computerArray == null || computerArray.length() == 0) {
            logger.debug("sepmMachineRequest>> No computer in computerArray skip sync to sepm.");
            return true;
        }
        HttpResponse sepmResponse = null;
        try {
            String token = null;
            // A missing token returns false, which makes cloudComputerRequest stop without moving
            // the sync time.
            token = OAuthUtil.getInstance().getBridgeAccessToken(false);
            if (token == null) {
                return false;
            }

            logger.debug("sepmMachineRequest>> Auth token retrieved.");

            // PATCH sends the whole page as a JSON array to the local SEPM computers endpoint.
            HttpPatch request = new HttpPatch("https://localhost:" +
                    BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SEPM_MACHINE_PATH);
            HttpUtil.setRequestHeaders(request, token);

            request.setEntity(new StringEntity(computerArray.toString(), ContentType.APPLICATION_JSON));
            CloseableHttpResponse response = sepmHttpClient.execute(request);
            if(response == null) {
                return false;
            }

            logger.debug("sepmMachineRequest>> Response status: {}", response.getStatusLine().getStatusCode());
            String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
            logger.debug("sepmMachineRequest>> Response text: {}", responseText);
            //Based on SEPM APIs return code check if client sync to sepm is successfull or not
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MULTI_STATUS) {
                // A 207 body is read as an array with one result per computer.
                JsonNode machineReturn = new JsonNode(responseText);
                JSONArray returnArray = machineReturn.getArray();
                for (int i = 0; i < returnArray.length(); i++) {
                    JSONObject object = returnArray.getJSONObject(i);
                    // responseCode is read as a string and compared with 200. Each failing entry
                    // is logged using the computer at the same index in the request array.
                    if (object.has(SEPM_RESPONSE_CODE_FIELD) && Integer.valueOf(object.getString(SEPM_RESPONSE_CODE_FIELD)) != HttpStatus.SC_OK) {
                        logger.error("sepmMachineRequest>> SEPM can not process the client: {}",
                                     computerArray.getJSONObject(i).getString(SEPM_JSON_HARDWARE_KEY));
                    }
                }
            }
        }
        catch(JSONException ex) {
            // A malformed 207 body is logged and still ends in true, since the patch itself was
            // delivered.
            logger.error("sepmMachineRequest>> Error processing the sepm return result. Exception: {}", ex.toString());
        }
        catch(IOException ex) {
            logger.error("sepmMachineRequest>> IOException: {}", ex.toString());
            return false;
        }
        catch(SQLException ex) {
            logger.error("sepmMachineRequest>> SQLException: {}", ex.toString());
            return false;
        }

        // Any status other than 207 also reaches this line, so only token, null-response, I/O or
        // SQL failures give false.
        return true;
    }

    /**
     * Unenrolls the hub only if the SEPM license has ended. It returns true only when unenrollment
     * was attempted and reported success.
     */
    private boolean unenrollHubAfterSepmLicenseEnd() {
        logger.debug("unenrollHubAfterSepmLicenseEnd>> Starts...");

        boolean sepmLicenseExpired = SepmClientManager.getInstance().isSepmLicenseEnded();
        if ( sepmLicenseExpired ) {
            // The unenroll result is logged as a warning and returned as is.
            boolean unenrolled = SepmClientManager.getInstance().unenrollHub();
            logger.warn("unenrollHubAfterSepmLicenseEnd>> Hub un-enrolled: {}",unenrolled);

            return unenrolled;
        }

        logger.debug("unenrollHubAfterSepmLicenseEnd>> Done!");
        return false;
    }

    /**
     * Sets directory-integration sync to the given value on each SEPM server. Servers whose config
     * is already explicitly disabled are skipped without an update.
     */
    private boolean sepmAdSyncSetRequest(Boolean syncEnabled)
    {
        logger.debug("sepmAdSyncSetRequest>> Starts...");

        // Stays true unless an update fails, so a null or empty server list gives true.
        boolean success = true;

        // The server list comes from the shared SEPM client. A null list skips the loop.
        List<SepmServer> servers = SepmClientManager.getInstance().getServers();

        if ( servers != null ){
            for ( SepmServer sepmServer : servers ) {
                // The existing directory integration config, if any, decides whether this server
                // is skipped or updated.
                SepmDirectoryServerIntegrationConfig sepmDirectoryServerIntegrationConfig = sepmServer.getSepmDirectoryServerIntegrationConfig();
                //If there is no DI sync config in SEPM, create a new one and update the server DI config.
                if(sepmDirectoryServerIntegrationConfig != null) {
                    // Boolean.FALSE.equals is false for a null enable value, so servers whose
                    // config has no enable value are still updated.
                    if (Boolean.FALSE.equals(sepmDirectoryServerIntegrationConfig.getEnable())) {
                        logger.debug("sepmAdSyncSetRequest>> SEPM server = {} has already sync disabled.", sepmServer.getId());
                        continue;
                    }
                } else {
                    // A server without a config gets a new one attached before the flag is set, so
                    // every updated server carries a config.
                    sepmDirectoryServerIntegrationConfig = new SepmDirectoryServerIntegrationConfig();
                    sepmServer.setSepmDirectoryServerIntegrationConfig(sepmDirectoryServerIntegrationConfig);
                }

                // Reads the config back from the server, which is the same object whether it was
                // found or just attached.
                sepmServer.getSepmDirectoryServerIntegrationConfig().setEnable(syncEnabled);

                // The first failed update stops the loop, so later servers keep their old setting
                // and the result is false.
                if ( SepmClientManager.getInstance().updateServer(sepmServer) == false) {
                    logger.error("sepmAdSyncSetRequest>> Failed to update the sepm server (Id): {} ",sepmServer.getId());
                    success = false;
                    break;
                }
            }
        }

        logger.debug("sepmAdSyncSetRequest>> Done!");

        // The false from a failure sends execute out early, which leaves
        // sepmServerDiSyncflagNeedsUpdate true for the next run.
        return success;
    }

    public static boolean isCloudReady() {
        // Before any instance exists the cloud is reported as not ready. After that, the value
        // mirrors the instance's gate, which only goes from false to true.
        if(singletonAssetsSyncTask==null) {
            return false;
        } else {
            return singletonAssetsSyncTask.isCloudReady;
        }
    }

    public static boolean isTaskRunning() {
        if(singletonAssetsSyncTask==null) {
            return false;
        } else {
            // Delegates to the isRunning method inherited from BridgeTask, and gives false when no
            // instance has been created.
            return singletonAssetsSyncTask.isRunning();
        }
    }
}
