/*
 * Enriches decoded collector messages and forwards them to the sink, as a pipeline stage between a
 * Source and a Sink. The constructor reads a sensor configuration file, opens the database
 * connector and builds the enrollment and policy helpers that consume() needs; if that fails,
 * every later message is skipped. consume() sorts each map into end-query markers, assets
 * (machine, opstate, policy) or events, rewrites it through applyAssetTransFormation() and
 * update(), and forwards it. Both consume() paths write collector running status through a
 * per-collector next-update-time map, so the database and status file are touched at most about
 * once per interval. A static flag and a static device list are shared by every instance in the
 * JVM.
 */
package com.lanretro.platform.hub.eventserviceplugin;

import com.mashape.unirest.http.exceptions.UnirestException;
import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.platform.bridge.license.domain.LicenseDetails;
import com.lanretro.platform.bridge.license.domain.LicenseSummary;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.common.EnvironmentUtil;
import com.lanretro.platform.common.SepmServerUtil;
import com.lanretro.platform.common.TimedTrigger;
import com.lanretro.platform.common.db.SepmDbConnector;
import com.lanretro.platform.hub.common.CasMaServerDaoImpl;
import com.lanretro.platform.hub.common.CasMaServerTo;
import com.lanretro.platform.hub.common.CloudEnrollmentInfo;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.common.HubInstallStatusDAOImpl;
import com.lanretro.platform.hub.common.HubRunningStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl;
import com.lanretro.platform.hub.common.PolicyFilter;
import com.lanretro.platform.hub.common.SensorConfig;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Receives decoded Message objects, changes their Map payload in place, and puts new SimpleMessage
 * objects with the original metadata onto the sink. Messages that are not maps, fail validation or
 * arrive before initialization are logged and not forwarded.
 */
public class SepMessageTransformerModule extends TransformerModule<Message, Message> {

	/**
	 * Key of the opstate field that applyAssetTransFormation turns from text into an Integer.
	 */
	private static final String					AV_CONTENTS_0_$SEQUENCE		= "av_contents[0]$sequence";
	private static final String					BLANK_STRING				= "";
	/**
	 * Character class, not a literal: it removes every '-', '.', ' ', 'r', 'e' and 'v' character
	 * wherever it appears in the text.
	 */
	private static final String					YYMMDDRRR_REGEX				= "[-. rev]";

	private static final String					OPSTATE						= "OPSTATE";
	private static final String					HUB_DEVICE_UID				= "hub_device_uid";
	private static final String					DOMAIN_UID					= "domain_uid";
	private static final String					ENROLLMENT_TIME				= "enrollment_time";
	private static final String					CUSTOMER_UID 				= "customer_uid";
	/**
	 * Paired by index with IPV4_PREFIX_ARR, so the prefix length computed from asset_subnet_3 is
	 * stored under ipv4_prefix_3.
	 */
	public static final String[]				ASSET_SUBNET_ARR			= { "asset_subnet_1", "asset_subnet_2", "asset_subnet_3", "asset_subnet_4" };
	public static final String[]				IPV4_PREFIX_ARR				= { "ipv4_prefix_1", "ipv4_prefix_2", "ipv4_prefix_3", "ipv4_prefix_4" };
	public static final String           		SEPM_DOMAIN_ID 			    = "domain_id";
	public static final String 					COLLECTOR_ENDQUERY_TYPE 	= "collector_endquery_type";
	public static final String 					ASSET_TYPE 	 				= "asset_type";
	public static final String 					POLICY_TYPE 	 			= "POLICY_";
	public static final String 					MACHINE 	 				= "Machine";
	public static final String 					MOVE 	 					= "move";
	private static final String 				NEWLY_CREATED 	 			= "newly_created";
	private static final String 				FALSE 	 					= "False";

	public static final String           		PRODUCT_UUID_SAEP			= "31B0C880-0229-49E8-94C5-48D56B1BD7B9"; 
	public static final String           		PRODUCT_UUID_SEP			= "C384F963-DD83-48B4-BB71-A1EB51F7950F";
	public static final String           		PRODUCT_UID_EVENTS_STR      = "product_uid";
	public static final String           		PRODUCT_UUID_ASSETS_STR     = "product_uuid";
	public static final String           		PRODUCT_NAME_SAEP 			= "Symantec Endpoint Security";
    public static final String           		PRODUCT_NAME_SEP 		    = "Endpoint Protection";
    public static final String           		FEATURE_NAME 		        = "feature_name";
    public static final String           		EVENT_TIMESTAMP 		    = "device_time";
    public static final String           		POLICY_TIMESTAMP 		    = "policy_timestamp";
    public static final int           			PAID_LICENSE_TYPE           = 2;
    public static final String           		IPS_URL_PATH				= "connection$url$path";
    public static final String           		IPS_URL_DOMAIN_NAME			= "connection$url$domain_name";
	private static final String                 PRODUCT_NAME_KEY            = "product_name";
    
	private static final String				HARDWARE_KEY				= "asset_product_hwkey";

	private static final String               	CASMA_ANALYZE_KEY        = "analyze";
	private static final String               	SEPM_CONTAIN_AD_GROUP  	 = "contain_ad_group";
    /**
     * With the default of 10 minutes, statusUpdateInterval is 600,000 ms and the grace period
     * below is 900,000 ms.
     */
    private long millisecondsPerMinute = 60*1000;
    private long defaultUpdateIntervalMinutes = 10;
    /*
     * Wait time before updating asset/event uploader status
     */
    private long statusUpdateInterval =  defaultUpdateIntervalMinutes * millisecondsPerMinute;
    /*
     * Grace period added to the next update time before a collector's running status is refreshed
     */
    private long fifteenMinutesInterval =  15 * millisecondsPerMinute;
	private static final Logger					logger						= LoggerFactory.getLogger(SepMessageTransformerModule.class);
	/**
	 * Static, so the install status is written by the first consumed message in the JVM, not once
	 * per module instance.
	 */
	private static boolean                   requireHubInstallStatusUpdate = true;

	private SensorConfig						dbConfig;

	private CloudEnrollmentInfo					enrollmentInfo;

	private PolicyFilter						policyFilter;
	
	/**
	 * Keyed by collector name and shared by isEndQueryMessage and updateLastRuntimeForCollectors;
	 * each value is the time after which that collector's status may be written again.
	 */
	private HashMap<String, Long> nextUpdateTimeValues = new HashMap<String, Long>();
	
    /**
     * Cumulative count of dropped messages; it is never reset, so each log line shows the total
     * since start.
     */
    private long droppedMsgCount = 0;

	/**
	 * Cached lazily by getUploaderStatusFilePath and shared across instances.
	 */
	private static String uploaderStatusFilePath = null;

    /**
     * Limits WARN logging of dropped messages, so a burst of drops does not flood the log at that
     * level.
     */
    private TimedTrigger droppedMsgLogTrigger = new TimedTrigger(5, TimeUnit.MINUTES, true);

	// Hardware keys of devices seen while the cloud was not ready
	private static final List<String> uploadedDevice = new ArrayList<>();

	/**
	 * The module is built in this order: the super constructor, then init, then the interval
	 * setting. init must run first because consume() checks the fields it sets.
	 */
	public SepMessageTransformerModule(Settings config, Source<Message> source, Sink<Message> sink) {
		super(config, source, sink);

		// Resolved relative to the working directory inside init.
		String fileRelPath = (String) config.get("SensorConfigFileName");

		init(fileRelPath);

		// Example: "30" gives 1,800,000 ms, while "0" or "-5" falls back to 10 minutes. "abc" logs
		// an error and also uses 10 minutes. If the value is missing or empty, the default stays
		// in effect.
		String updateIntervalMinutes = (String) config.get("StatusUpdateIntervalMinutes");
		if (StringUtils.isNotEmpty(updateIntervalMinutes)) {
			try {
			    long intervalMinutes = Long.parseLong(updateIntervalMinutes, 10);
			    if (intervalMinutes <= 0) {
			        intervalMinutes = defaultUpdateIntervalMinutes;
			    }
			    statusUpdateInterval = intervalMinutes * millisecondsPerMinute;
			} catch (NumberFormatException ex) {
			    logger.error("SepMessageTransformerModule>> Invalid config value: {}={}", "StatusUpdateIntervalMinutes", updateIntervalMinutes);
			    statusUpdateInterval = defaultUpdateIntervalMinutes * millisecondsPerMinute;
			}
		}
		
	}

	/**
	 * Handles one message: end-query markers are enriched and, for the asset collector only,
	 * forwarded as a snapshot marker. Other maps are transformed and forwarded, except policy
	 * assets that fail isValidPolicyData. Decode, SQL and REST errors are logged and the message
	 * is dropped. InterruptedException from put() is passed to the caller.
	 */
	@Override
	protected void consume(Message message) throws InterruptedException {
		long startTime = System.currentTimeMillis();
		logger.trace("consume>> Consuming message..., start time: {}", startTime);
		try {
			// init leaves these null when the configuration, database connector or JDBC driver
			// fails, so nothing is processed until the module is rebuilt.
			if (enrollmentInfo == null || policyFilter == null) {
				logger.error("consume>> Module not initialized. Skipping message.");
				return;
			}
			/*
			 * update the hub uploader install status
			 */
			if(requireHubInstallStatusUpdate) {
				logger.warn("consume>> Hub uploader install status needs to be updated in DB.");
				updateHubInstallStatus();
				// Cleared even if updateHubInstallStatus failed, because that method swallows
				// every Throwable; the write is not retried.
				requireHubInstallStatusUpdate = false;
			}

			// decode() may throw IOException, which is handled by the catch below.
			Object data = message.decode();
			if (data instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>) data;
				boolean isAsset = false;
				// isEndQueryMessage returns false for unknown collector names, so such maps fall
				// through to normal asset/event handling. For the three known collectors it also
				// records running status.
				if (dataMap.containsKey(COLLECTOR_ENDQUERY_TYPE) && isEndQueryMessage(dataMap)) {
					putSepmLicenseDetails(message, dataMap);
					putCasMaOpstate(message, dataMap);
					putSepmAdGroupFlag(message,dataMap);
					putSnapShotMarker(message,dataMap);
					// End-query maps are never forwarded here. Only putSnapShotMarker forwards
					// one, and only for the asset collector. The three enrichments must run before
					// it, because it sends the map as it stands.
					return;
				} 
				boolean isEvent = false;
				boolean isOpstate = false;
                String assetType = null;
				
				// asset_type takes precedence over feature_name. A map with neither is forwarded
				// anyway, but it updates no collector status.
				if (dataMap.containsKey(ASSET_TYPE)) {
					isAsset = true;
					assetType = dataMap.get(ASSET_TYPE).toString();
					isOpstate = assetType.equals(OPSTATE);
                } else if (dataMap.containsKey(FEATURE_NAME)) {
					isEvent = true;
				}

				if (isAsset) {
					applyAssetTransFormation(message, dataMap, assetType);
				}

				// Policy assets are forwarded only if they pass isValidPolicyData. Every other
				// map, asset or not, is always forwarded after update().
				if(StringUtils.isNoneEmpty(assetType) && assetType.startsWith(POLICY_TYPE)){
					if(isValidPolicyData(dataMap)){
						put(SimpleMessage.message(update(dataMap,isAsset), message.metadata()));
					}
				}
				else {
					put(SimpleMessage.message(update(dataMap,isAsset), message.metadata()));
				}

				// Runs only after a successful put, so dropped policy messages still count as
				// asset activity.
				updateAssetEventStatusInfo(isAsset, isEvent, isOpstate);
			} else if (data != null) {
				logger.warn("consume>> Invalid message type: {}", data.getClass().getName());
			} else {
				logger.warn("consume>> Invalid message. Message is null.");
			}
		} catch (IOException ex) {
			logger.error("consume>> Unable to decode message. IO Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
		} catch (SQLException ex) {
			logger.error("consume>> SQL Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
		} catch (UnirestException ex) {
			logger.error("consume>> SQL Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
		} finally {
		    if (logger.isTraceEnabled()) {
		        logger.trace("consume>> Message consumed, time taken: {}", System.currentTimeMillis() - startTime);
		    }
		}
	}

	/**
	 * Returns the cached path and asks EnvironmentUtil again only while the cache is blank.
	 */
	private static String getUploaderStatusFilePath() {
		if (StringUtils.isBlank(uploaderStatusFilePath)) {
			uploaderStatusFilePath = EnvironmentUtil.getUploaderStatusFilePath();
		}
		return uploaderStatusFilePath;
	}
	
    /**
     * Opstate assets count only toward the opstate collector, not also toward the asset collector.
     * An event updates the event collector.
     */
    private void updateAssetEventStatusInfo(boolean isAsset, boolean isEvent, boolean isOpstate) {
    	long currentTime = System.currentTimeMillis();
    	if(isOpstate)
    		updateLastRuntimeForCollectors(currentTime,HubStatusDAOImpl.AgentName.OPSTATE_COLLECTOR.name());
    	else if(isAsset)
    		updateLastRuntimeForCollectors(currentTime,HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name());
    	if(isEvent)
    		updateLastRuntimeForCollectors(currentTime,HubStatusDAOImpl.AgentName.EVENT_COLLECTOR.name());
	}
	
	/**
	 * Writes ACTIVE status only when this collector has no entry yet, or when more than 15 minutes
	 * have passed since its next-update time. Example with the default interval: after a write at
	 * time T, the next time is T+10 min, so data messages write again only after T+25 min.
	 * End-query messages in isEndQueryMessage may write again after T+10 min.
	 */
	private void updateLastRuntimeForCollectors(long currentTime,String collectorType) {
		Long nextUpdateTime = nextUpdateTimeValues.get(collectorType);
		logger.debug("updateLastRuntimeForCollectors>> currentTime: {}, nextUpdateTime: {}, collectorType: {}", currentTime, nextUpdateTime,collectorType);
		
		if (nextUpdateTime == null || currentTime > (nextUpdateTime + fifteenMinutesInterval)) {
			HubRunningStatusDAOImpl agentStatus = new HubRunningStatusDAOImpl();
			agentStatus.setHubStatusInfo(currentTime, HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue(), collectorType);
			nextUpdateTimeValues.put(collectorType, currentTime + statusUpdateInterval);
		}
	}

	/**
	 * Changes dataMap in place for OPSTATE, Machine and POLICY_* asset types and leaves other
	 * types unchanged.
	 */
	private void applyAssetTransFormation(Message message, Map<String, Object> dataMap, String assetType) throws InterruptedException, SQLException, UnirestException {
		if (assetType == null) {
			return;
		}

		if (assetType.equals(OPSTATE)) {
			String avContentsSeq = (String) dataMap.get(AV_CONTENTS_0_$SEQUENCE);
			if (avContentsSeq != null) {
				// Example: "2023-05-12 rev. 003" becomes "20230512003" after the removal and
				// "230512003" after the first two characters are cut, which is then stored as an
				// Integer. The result must be a decimal that fits an int.
				String avContentSeq = convertToYyMmDdRrrFormat(avContentsSeq);
				dataMap.put(AV_CONTENTS_0_$SEQUENCE, Integer.valueOf(avContentSeq));
			} else {
				logger.debug("applyAssetTransFormation>> av_contents_Seq is null.");
			}
			applyEnrollmentTime(dataMap);
		} else if (assetType.equals(MACHINE)){
			logger.debug("applyAssetTransFormation>> Found machine asset type.");
			// The hardware key decides whether the device must be moved. Missing keys skip the
			// checks, so isDeviceUploaded stays true.
			String hwKey = (String) dataMap.get(HARDWARE_KEY);
			boolean isMoveRequired = false;
			boolean isDeviceUploaded = true;

			if (StringUtils.isNotBlank(hwKey)) {
				if (AssetsSyncTask.CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP != null &&
					AssetsSyncTask.CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP.contains(hwKey)) {
					// Removing the key means only the first machine message for a device found in
					// the cloud default group is forced to move.
					isMoveRequired = true;
					logger.info("applyAssetTransFormation>> Setting isMove to True for the client, with hardwareKey as " + hwKey);
					AssetsSyncTask.CLIENT_LIST_UNDER_CLOUD_DEFAULT_GROUP.remove(hwKey);
				} else if (!AssetsSyncTask.isCloudReady()) {
					//Check if this hwKey has been seen before
					if (uploadedDevice.contains(hwKey)) {
						//Already seen, treat it as uploaded
						isDeviceUploaded = true;
					} else {
						//Remember this device key
						uploadedDevice.add(hwKey);
						//First time seen while the cloud is not ready
						isDeviceUploaded = false;
					}
				} else if (!uploadedDevice.isEmpty()) {
					//Cloud is ready, clear the remembered keys
					uploadedDevice.clear();
				}
			} else {
				logger.debug("applyAssetTransFormation>> hwKey is null or empty");
			}

			// move is false only when the cloud is master, the device counts as uploaded, no move
			// was required, and newly_created is absent or equals exactly the String "False". Any
			// other value, including a Boolean, gives move true. Example: the first message for an
			// unseen key while the cloud is not ready sets move true, and a repeat of that key may
			// then get false.
			boolean newlyCreatedTagExists = dataMap.containsKey(NEWLY_CREATED);
			if (AssetsSyncTask.isCloudMaster() && isDeviceUploaded && !isMoveRequired
				&& (!newlyCreatedTagExists
					|| (newlyCreatedTagExists && dataMap.get(NEWLY_CREATED).equals(FALSE)))) {
				dataMap.put(MOVE, false);
			} else {
				logger.warn("applyAssetTransFormation>> Setting isMove to True for the client, with hardwareKey as " + hwKey +
					"\n - {isCloudMaster: " + AssetsSyncTask.isCloudMaster() +
					", isDeviceUploaded: " + isDeviceUploaded +
					", newly_created: " + (newlyCreatedTagExists ? dataMap.get(NEWLY_CREATED) : "newly_created tag does not exist") +
					", isMoveRequired: " + isMoveRequired + "}");
				dataMap.put(MOVE, true);
			}
			applyEnrollmentTime(dataMap);
		} else if(assetType.startsWith(POLICY_TYPE)){
			logger.debug("applyAssetTransFormation>> Found policy asset type.");
			policyFilter.mapPolicyToTargetGroups(dataMap);
		}
	}

	/**
	 * Copies the enrollment timestamp into the map when enrollment details exist; otherwise the
	 * map is left unchanged.
	 */
	private void applyEnrollmentTime(Map<String, Object> dataMap) throws SQLException {
		EpmpCloudEnrollmentTO enrollmentTo = enrollmentInfo.getEpmpCloudEnrollmentDetails();
		if (enrollmentTo != null) {
			dataMap.put(ENROLLMENT_TIME, enrollmentTo.getEnrollmentTimestamp());
		}
	}

	/**
	 * Removes the YYMMDDRRR_REGEX characters and the first two remaining characters. The input
	 * must keep at least two characters after removal, or substring throws.
	 */
	private String convertToYyMmDdRrrFormat(String avContentsSeq) {
		avContentsSeq = avContentsSeq.replaceAll(YYMMDDRRR_REGEX, BLANK_STRING);
		avContentsSeq = avContentsSeq.substring(2, avContentsSeq.length());
		return avContentsSeq;

	}

	/**
	 * Forwards the enriched end-query map as the snapshot marker, but only for the asset
	 * collector. Hub, customer and domain IDs come from the enrollment record.
	 */
	private void putSnapShotMarker(Message message,Map<String, Object> dataMap) throws InterruptedException {
		String collectorType = dataMap.get(COLLECTOR_ENDQUERY_TYPE).toString();

		/*
		 * Do not perform the below operations for event and opstate.
		 * This is specific for snapshot marker and is not needed for any other messages.
		 */
		if(!collectorType.equals(HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name())){
			return;
		}
		logger.debug("putSnapShotMarker>> Putting SNAPSHOT_MARKER");

		// An SQL failure is handled like missing enrollment: the marker is dropped and counted
		// instead of aborting consume().
		EpmpCloudEnrollmentTO epmpCloudEnrollmentTo = null;
		try {
			epmpCloudEnrollmentTo = enrollmentInfo.getEpmpCloudEnrollmentDetails();
		} catch (SQLException sqlException) {
			epmpCloudEnrollmentTo = null;
			logger.warn("Unable to get enrollment info: {}", sqlException.getMessage());
		}
		if (epmpCloudEnrollmentTo != null) {

			/*
			 * Add domain id and other info in EPMP
			 */

			if((String) dataMap.get(SEPM_DOMAIN_ID) == null || dataMap.get(SEPM_DOMAIN_ID).toString().equals("NULL")){
				// Filled in when domain_id is absent or holds the literal text "NULL". Otherwise
				// the collector's own value is kept.
				logger.debug("putSnapShotMarker>> Inserting Domain ID.");

				dataMap.put(SEPM_DOMAIN_ID,epmpCloudEnrollmentTo.getSepmDomainId());

			}
			// Each ID is copied only when it is non-null, so a null field keeps whatever the
			// collector sent under that key.
			if(epmpCloudEnrollmentTo.getDeviceId() != null){
				dataMap.put(HUB_DEVICE_UID,epmpCloudEnrollmentTo.getDeviceId());
			}

			if(epmpCloudEnrollmentTo.getEpmpCustomerId() != null){
				dataMap.put(CUSTOMER_UID,epmpCloudEnrollmentTo.getEpmpCustomerId());
			}

			if(epmpCloudEnrollmentTo.getEpmpDomainId() != null){
				dataMap.put(DOMAIN_UID,epmpCloudEnrollmentTo.getEpmpDomainId());
			}
			// This is the only place an end-query message reaches the sink, and it carries the
			// license, CASMA and AD-group values added by consume() just before.
			put(SimpleMessage.message(dataMap, message.metadata()));

		} else {
			logger.warn("consume>> Skipping the message since the enrollement information is not available : {}", dataMap.getClass().getName());
			logDroppedMsg(dataMap);
		}
	}

	/**
	 * Sets analyze for the asset collector only. It is true just when a CASMA server record exists
	 * and is enabled; lookup errors are logged and give false.
	 */
	private void putCasMaOpstate(Message message, Map<String, Object> dataMap){
		String collectorType = dataMap.get(COLLECTOR_ENDQUERY_TYPE).toString();

		/*
		 * Add CASMA analyze information in EPMP
		 */
		if(!collectorType.equals(HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name())){
			return;
		}

		logger.debug("putCasMaOpstate>> Adding CASMA analyze");
		CasMaServerTo casmaServer = null;
		try {
			casmaServer = CasMaServerDaoImpl.getCasMaServer();
		} catch (Exception ex) {
			logger.error("Unable to get CASMA server info!", ex);
		}

		if (casmaServer != null && casmaServer.isEnable()) {
			logger.debug("putCasMaOpstate>> CASMA analyze is enabled");
			dataMap.put(CASMA_ANALYZE_KEY, Boolean.valueOf(true));
		} else {
			logger.debug("putCasMaOpstate>> CASMA analyze is disabled");
			dataMap.put(CASMA_ANALYZE_KEY, Boolean.valueOf(false));
		}
	}


	/**
	 * Builds license_state from the license summary, with a licenses list of every license when
	 * that call returns non-null. If the summary is null, no license_state key is added at all.
	 */
	private void putSepmLicenseDetails(Message message, Map<String, Object> dataMap) throws InterruptedException {
		String collectorType = dataMap.get(COLLECTOR_ENDQUERY_TYPE).toString();

		/*
		 * Add Sepm License information in EPMP
		 */
		if(!collectorType.equals(HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name())){
			return;
		}
		logger.debug("putSepmLicenseDetails>> Putting license details");

		// These two calls are separate, so the summary can be present while the detail list is
		// null. In that case license_state is sent without "licenses".
		LicenseSummary summary = SepmClientManager.getInstance().getSepmLicenseSummary();
        List<LicenseDetails> allLicenses = SepmClientManager.getInstance().getAllSepmLicenses();

        if (summary != null) {
    		Map<String, Object> licenseState = new HashMap<String, Object>();
            licenseState.put("license_type", summary.getLicenseType().name());
            licenseState.put("service_end_date", summary.getServiceEndDate());
            licenseState.put("service_expiration_date",summary.getServiceExpirationDate());
            licenseState.put("ordered_quantity", summary.getOrderedQuantity());
            licenseState.put("unexpired_seats", summary.getUnexpiredSeats());
            if (allLicenses != null) {
                List<Map<String, Object>> licenses = new ArrayList<Map<String, Object>>();
            	for (LicenseDetails license: allLicenses) {
                    Map<String, Object> licenseObj = new HashMap<String, Object>();
                    licenseObj.put("service_start_date", license.getStartDate());
                    licenseObj.put("service_end_date", license.getEndDate());
                    licenseObj.put("service_expiration_date", license.getExpireDate());
                    licenseObj.put("ordered_quantity", license.getSeats());
                    // A license counts as paid only when its type equals PAID_LICENSE_TYPE (2);
                    // any other type gives false.
                    licenseObj.put("paid", (license.getLicenseType() == PAID_LICENSE_TYPE));
                    licenseObj.put("serial_number", license.getSerialNumber());
                    licenseObj.put("associated_licenses", license.getAssociatedLicenses());
                	licenses.add(licenseObj);
                }
            	licenseState.put("licenses", licenses);
            } else {
                logger.warn("putSepmLicenseDetails>> getAllSepmLicenses API call response is null");
            }
            dataMap.put("license_state",licenseState);
        } else {
            logger.warn("putSepmLicenseDetails>> getSepmLicenseSummary API call response is null");
        }
	}

	/**
	 * Adds contain_ad_group for the asset collector. If the check throws, the key is left out
	 * rather than set to false.
	 */
	private void putSepmAdGroupFlag(Message message, Map<String, Object> dataMap) {
		logger.debug("putSepmAdGroupFlag()");
		String collectorType = dataMap.get(COLLECTOR_ENDQUERY_TYPE).toString();

		/*
		 * Add the SEPM AD group flag in EPMP
		 */
		if(collectorType.equals(HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name())){
			try {
				boolean isSepmContainAdGroup = SepmServerUtil.isSepmContainAdGroup();
				dataMap.put(SEPM_CONTAIN_AD_GROUP,isSepmContainAdGroup);
				logger.debug("putSepmAdGroupFlag >> SEPM contains AD groups: "+ isSepmContainAdGroup);
			} catch (Exception ex) {
				logger.error("putSepmAdGroupFlag >> Unable to get EpmpCloudEnrollmentTO info!", ex);
			}
		}
	}

	/**
	 * Update the install status in the DB
	 */
	private void updateHubInstallStatus() {
		// Records the INSTALLED state with the current time for the install uploader. Any
		// Throwable is logged and ignored so that consume() continues.
		try {
			logger.debug("updateHubInstallStatus>> Updating Hub uploader install status to success.");
			HubInstallStatusDAOImpl hubInstallStatusDao = new HubInstallStatusDAOImpl();
			hubInstallStatusDao.setHubInstallStatusInfo(System.currentTimeMillis(),HubStatusDAOImpl.InstallStatusCode.INSTALLED.getValue(),HubStatusDAOImpl.AgentName.INSTALL_UPLOADER.name());
			logger.debug("updateHubInstallStatus>> Updated Hub uploader install status to success.");
		} catch (Throwable th) {
			logger.error("updateHubInstallStatus>> Hub install status update failed. Error: {}", th.getMessage());
			th.printStackTrace();
		}
	}

	/**
	 * Sets dbConfig, initializes the shared database connector, then creates enrollmentInfo and
	 * policyFilter. A failure at any step leaves the later fields null.
	 */
	private void init(String fileRelPath) {
		// Example: a working directory of /opt/app and "conf/sensor.xml" give
		// /opt/app/conf/sensor.xml on Unix.
		String filePath = System.getProperty("user.dir") + File.separatorChar + fileRelPath;
		logger.debug("init>> Initializing SepMessageTransformerModule. Configuration file path: {}", filePath);
		try {
			dbConfig = new SensorConfig(filePath);
			SepmDbConnector.initialize(dbConfig.getJdbcUrl(), dbConfig.getUsername(), dbConfig.getPassword());
			enrollmentInfo = new CloudEnrollmentInfo();
			policyFilter = new PolicyFilter();
		} catch (SQLException | ParserConfigurationException | SAXException | IOException ex) {
			logger.error("init>> SensorConfig: " + filePath + " parsing failed. Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
		} catch (ClassNotFoundException ex) {
			logger.error("init>> Loading JBDC Driver failed. Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
		} finally {
			logger.debug("init>> Initializing SepMessageTransformerModule done.");
		}
	}

	/**
	 * Adds enrollment identifiers, IPv4 prefixes, the service-pack number, product UUID and name,
	 * and the IPS domain name to the map. An SQL error skips only the enrollment part; the other
	 * steps still run on the same map.
	 */
	private Map<String, Object> update(Map<String, Object> map,boolean isAsset) {
		try {
			EpmpCloudEnrollmentTO enrollmentTo = enrollmentInfo.getEpmpCloudEnrollmentDetails();
			if (enrollmentTo != null) {
				map.put("customer_uid", enrollmentTo.getEpmpCustomerId());
				map.put("domain_uid", enrollmentTo.getEpmpDomainId());
				map.put("customer_registry_uid", enrollmentTo.getClientRegistryId());
				map.put("gateway_id", enrollmentTo.getDeviceId());
				applyEnrollmentTime(map);
			}
		} catch (SQLException ex) {
			logger.error("update>> Transforming message failed. Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
		}
		map = setIpv4Prefix(map);
		// temp_asset_os_servicepack is removed only when a positive number is parsed. Otherwise
		// the raw text stays in the map and asset_os_servicepack is not set.
		if (null != map.get("temp_asset_os_servicepack")) {
			int servicePackInt = getServicePackValue((String) map.get("temp_asset_os_servicepack"));
			if (servicePackInt > 0) {
				map.put("asset_os_servicepack", Integer.valueOf(servicePackInt));
				map.remove("temp_asset_os_servicepack");
			}
		}

		map = setProductUuidAndName(map,isAsset);
		map = setIPSUrlDomainName(map);
		return map;
	}

	private Map<String, Object> setIpv4Prefix(Map<String, Object> map) {
		int subnetMaskBitCount = -1;
		int subnetArrLength = ASSET_SUBNET_ARR.length;
		String subnetValue = null;

		for (int i = 0; i < subnetArrLength; i++) {
			subnetValue = (String) map.get(ASSET_SUBNET_ARR[i]);

			if (StringUtils.isBlank(subnetValue) ||
				"0".equals(subnetValue)) {
				continue;
			}

			subnetMaskBitCount = countBitsInIPv4SubnetMask(subnetValue);
			if (subnetMaskBitCount >= 0) {
				map.put(IPV4_PREFIX_ARR[i], Integer.valueOf(subnetMaskBitCount));
			}
		}
		return map;
	}

	/**
	 * Fills connection$url$domain_name from connection$url$path when a non-blank host part is
	 * found; otherwise the map is unchanged.
	 */
	private Map<String, Object> setIPSUrlDomainName(Map<String, Object> map) {
		if (null != map.get(IPS_URL_PATH)) {
			String ipsUrl = (String)map.get(IPS_URL_PATH);
			logger.debug("IPS URL : {}", ipsUrl);

			/*
			 * Group 2 captures the protocol, group 3 captures the domain name.
			 */
			String domainRegex = "^((http|https|ftp):\\/\\/)?([^:\\/?#]*)?";
			Pattern pattern = Pattern.compile(domainRegex);
			Matcher matcher = pattern.matcher(ipsUrl);

			// The pattern is anchored with ^ and has no MULTILINE flag, so find() can succeed only
			// at the start. The loop body runs at most once.
			while (matcher.find()) {
				String domainName = matcher.group(3);
				logger.debug("IPS DomainName : {}", domainName);
				if (StringUtils.isNotBlank(domainName)) {
					map.put(IPS_URL_DOMAIN_NAME, domainName);
				}
			}
		}
		return map;
	}

	public static int countBitsInIPv4SubnetMask(String subnetMask) {
		int subnetMaskBitCount = 0;

		if (StringUtils.isBlank(subnetMask)) {
			return -1;
		}

		String[] tokens = subnetMask.split("\\.");
	        System.out.println("subnetMask token length : "+tokens.length);
		if (tokens.length == 4) {
			for (String token : tokens) {
				try {
					int mask = Integer.parseInt(token);
					if (mask >= 0 && mask <= 255) {
						subnetMaskBitCount += Integer.bitCount(mask);
					} else {
						logger.error("countBitsInIPv4SubnetMask>> Invalid subnetmask. Octet value is invalid: " + subnetMask);
						return -1;
					}
				} catch (NumberFormatException ex) {
					logger.error("countBitsInIPv4SubnetMask>> Invalid octet: " + token + ", subnet mask: " + subnetMask + ", Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
					return -1;
				}
			}
			logger.debug("countBitsInIPv4SubnetMask>> Subnet mask bit count: " + subnetMaskBitCount);
			return subnetMaskBitCount;
		} else {
			logger.error("countBitsInIPv4SubnetMask>> Invalid subnetmask: " + subnetMask + " Invalid number of octets: " + tokens.length);
			return -1;
		}
	}

	/**
	 * Expects exactly three space-separated tokens and a positive number in the third. Example:
	 * "Service Pack 2" gives 2, while "Service Pack 0", "SP2" or "Service Pack x" give -1.
	 */
	public static int getServicePackValue(String servicePackString) {
		int spIntValue = -1;

		if (StringUtils.isBlank(servicePackString)) {
			return -1;
		}

		String tokens[] = servicePackString.split(" ");
		if (tokens.length == 3) {
			try {
				spIntValue = Integer.parseInt(tokens[2]);
			} catch (NumberFormatException ex) {
				logger.error("getServicePackValue>> Invalid servicePack. Input string: " + servicePackString + ", Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
				return -1;
			}

			if (spIntValue < 1) {
				logger.error("getServicePackValue>> Invalid servicePack value: " + servicePackString);
				return -1;
			}

			logger.debug("getServicePackValue>> servicePack: " + spIntValue);
			return spIntValue;

		} else {
			logger.error("getServicePackValue>> Invalid servicePack value: " + servicePackString);
			return -1;
		}
	}

	/**
	 * Following are the validation rules:
	 * a) if the policy timestamp or the enrollment timestamp is missing, drop this event.
	 * b) if target_groups is blank or an empty array, drop this event.
	 * c) if the policy timestamp is not after the enrollment time or the policy sync enabled time, keep this event.
	 */

	private boolean isValidPolicyData(Map<String, Object> map) throws SQLException{
       
        // Checks run in this order: missing or unparsable policy timestamp, then missing
        // enrollment timestamp, then empty target_groups, then time. Only the final time rejection
        // goes through logDroppedMsg. The earlier rejections only log a warning or error.
        String eventTimestampStr = (String) map.get(POLICY_TIMESTAMP);
        if(StringUtils.isBlank(eventTimestampStr)){
        	logger.warn("isValidPolicyData>> Event's policy time_stamp should not be null. Ignoring this event: {}", map);
        	return false;
        }

        Long eventTimestamp = convertStringToLong(eventTimestampStr);

        if (eventTimestamp == null) {
            return false;
        }

        // A missing enrollment record or a blank or non-numeric enrollment timestamp leaves
        // enrollmentTimestamp null, which rejects every policy.
        EpmpCloudEnrollmentTO enrollmentTo = enrollmentInfo.getEpmpCloudEnrollmentDetails();
        Long enrollmentTimestamp = null;
        Long policySyncEnabledTimestamp = null;
		if (enrollmentTo != null) {
			if (StringUtils.isNotBlank(enrollmentTo.getEnrollmentTimestamp())) {
				enrollmentTimestamp = convertStringToLong(enrollmentTo.getEnrollmentTimestamp());
			}

            if (StringUtils.isNotBlank(enrollmentTo.getPolicySyncEnabledTimestamp())) {
                policySyncEnabledTimestamp = convertStringToLong(enrollmentTo.getPolicySyncEnabledTimestamp());
            }
		}

		logger.debug("isValidPolicyData>> Event's timestamp: {}, Enrollment timestamp: {}", eventTimestampStr, enrollmentTimestamp);
		
		if(enrollmentTimestamp == null){
			logger.error("isValidPolicyData>> Enrollment timestamp should not be null!");
			return false;
		}

		// target_groups is compared as text, so only a blank value or the literal "[]" counts as
		// empty.
		String targetGroups = (String) map.get("target_groups");
		if(StringUtils.isBlank(targetGroups) || targetGroups.equals("[]")){
			logger.warn("isValidPolicyData>> Invalid Policy. Assigned groups are empty, should be dropped. map:{}",map);
			return false;
		}

		// Example: with enrollment at 1000 and policy sync enabled at 1500, policy timestamps of
		// 900 and 1200 are kept and 1600 is dropped. An equal timestamp counts as before.
		if(eventTimestamp <= enrollmentTimestamp){
			logger.debug("isValidPolicyData>> policy data is valid , collecting policy data before enrollment only");
			return true;
		}

        if((policySyncEnabledTimestamp != null) && (eventTimestamp <= policySyncEnabledTimestamp)) {
            logger.debug("isValidPolicyData>> policy data is valid , collecting policy data before policySyncEnabled flag turned ON.");
            return true;
        }

        logDroppedMsg(map);
        logger.warn("isValidPolicyData>> Invalid Policy. SEPM Policy data after Enrollment should be dropped");
		return false;
	}

	/**
	 * Returns null for blank or non-numeric text instead of throwing, so callers treat bad
	 * timestamps like missing ones.
	 */
	private Long convertStringToLong(String strValue) {
		Long longTimestamp = null;
		if(!StringUtils.isBlank(strValue)){
			try {
				longTimestamp = Long.parseLong(strValue);
			} catch (NumberFormatException ex) {
				//continue as null value string
				logger.debug("convertLongToString>> Error while parsing value: {} to long. Error: {}", strValue, ex.getMessage());
			}
		}
		
		return longTimestamp;
	}
	
	private Map<String, Object> setProductUuidAndName(Map<String, Object> map,boolean isAsset) {
		String productUuid = (String) map.get("temp_product_uuid");

		/*
		 * Assets carry product_uuid, events carry product_uid.
		 */
		if (StringUtils.isNotBlank(productUuid)) {
			// temp_product_uuid holds a version string, which getProductName maps to one of the
			// two product constants. The returned constant is compared by reference, which works
			// because getProductName returns only these constants.
			String productName = getProductName(productUuid);
			if (productName == PRODUCT_NAME_SAEP) {
				if(isAsset){
					map.put(PRODUCT_UUID_ASSETS_STR, PRODUCT_UUID_SAEP);
				}
				else{
					map.put(PRODUCT_UID_EVENTS_STR, PRODUCT_UUID_SAEP);
				}
				map.put(PRODUCT_NAME_KEY, PRODUCT_NAME_SAEP);
			} else {
				if(isAsset){
					map.put(PRODUCT_UUID_ASSETS_STR, PRODUCT_UUID_SEP);
				}
				else{
					map.put(PRODUCT_UID_EVENTS_STR, PRODUCT_UUID_SEP);
				}
				map.put(PRODUCT_NAME_KEY, PRODUCT_NAME_SEP);
			}
		} else {
			// A missing or blank version uses the PRODUCT_UUID_SEP and PRODUCT_NAME_SEP defaults.
			// Assets receive the UUID under product_uuid and events under product_uid.
			if(isAsset){
				map.put(PRODUCT_UUID_ASSETS_STR, PRODUCT_UUID_SEP);
			}
			else{
				map.put(PRODUCT_UID_EVENTS_STR, PRODUCT_UUID_SEP);
			}
			map.put(PRODUCT_NAME_KEY, PRODUCT_NAME_SEP);
		}

		/*
		 * Remove the temporary product version key added for internal processing
		 */
		map.remove("temp_product_uuid");

		// temp_product_uuid has been removed on every path, so it never reaches the sink.
		return map;
	}
	
	/**
	 * Reads the major version from the text before the second dot and the minor version from the
	 * text after the last dot. Examples: "14.0.1000" gives PRODUCT_NAME_SAEP because the major is
	 * 14 and the minor is at least 1000. "14.0.999" and "12.1.6" give PRODUCT_NAME_SEP. "14.3.2"
	 * gives PRODUCT_NAME_SAEP because 14.3 is at least 14.1.
	 */
	private String getProductName(String version) {
		try {
			int startIndex = version.lastIndexOf(".");
			float majorVersion = Float.parseFloat(version.substring(0, StringUtils.ordinalIndexOf(version, ".", 2)));
			int minorVersion = Integer.parseInt(version.substring(startIndex+1).trim());
			if (majorVersion == 14) {
				if (minorVersion >= 1000) {
					return PRODUCT_NAME_SAEP;
				}
				return PRODUCT_NAME_SEP;
			}
			else if (majorVersion >= 14.1) {
				// Every major version from 14.1 upward, including 15.x with at least two dots,
				// maps to PRODUCT_NAME_SAEP.
				return PRODUCT_NAME_SAEP;
			}
			return PRODUCT_NAME_SEP;
		} catch (Exception exception) {
			logger.warn("Version parsing failed for: "+ version);
			// Used when parsing throws, for example "15.0" with only one dot. A prefix match still
			// picks PRODUCT_NAME_SAEP, and anything else falls back to PRODUCT_NAME_SEP.
			if (version.startsWith("14.1") || version.startsWith("15.")) {
				return PRODUCT_NAME_SAEP;
			}
		}
		return PRODUCT_NAME_SEP;
	}
	
	/**
	 * Returns true for the asset, event and opstate collector names, and otherwise false. For a
	 * known collector it also writes ACTIVE status and the uploader status file once its
	 * next-update time has passed, with no grace period.
	 */
	private boolean isEndQueryMessage(Map<String, Object> dataMap) {
        String collectorType = dataMap.get(COLLECTOR_ENDQUERY_TYPE).toString();
        logger.debug("isEndQueryMessage>> collectorType: {}", collectorType);
        
        if(!collectorType.equals(HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name())
        		&& !collectorType.equals(HubStatusDAOImpl.AgentName.EVENT_COLLECTOR.name())
        		&& !collectorType.equals(HubStatusDAOImpl.AgentName.OPSTATE_COLLECTOR.name())){
        	return false;
        }
        
        long currentTime = System.currentTimeMillis();
        Long nextUpdateTime = nextUpdateTimeValues.get(collectorType);
        
        logger.debug("isEndQueryMessage>> currentTime: {}, nextUpdateTime: {}", currentTime, nextUpdateTime);
		if (nextUpdateTime == null || currentTime > nextUpdateTime) {
			HubRunningStatusDAOImpl agentStatus = new HubRunningStatusDAOImpl();
			agentStatus.setHubStatusInfo(currentTime, HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue(), collectorType);
			logger.debug("isEndQueryMessage>> Updating asset/event uploader last run time.");
			// The status-file path is resolved lazily on the first write and cached afterwards.
			agentStatus.updateUploaderAgentsLastRunTime(getUploaderStatusFilePath());
			// This sets the same entry that updateLastRuntimeForCollectors reads, so status writes
			// from both kinds of message are throttled together.
			nextUpdateTimeValues.put(collectorType, currentTime + statusUpdateInterval);
		}
		return true;
	}

	/**
	 * logDroppedMsg() :
	 * Logs the dropped message on WARN level when the trigger allows it,
	 * otherwise on DEBUG level.
	 */
    private void logDroppedMsg(Map<String, Object> data) {
        // Incremented before logging, so the first dropped message is logged with a count of 1.
        droppedMsgCount++;
        // Logs at WARN when canRunNow() allows it and at DEBUG otherwise. The count and message
        // content are logged either way.
        if (droppedMsgLogTrigger.canRunNow()) {
            logger.warn("logDroppedMsg>> Dropped Msg Count: {}, Msg: {}", droppedMsgCount, data);
        } else { 
            logger.debug("logDroppedMsg>> Dropped Msg Count: {}, Msg: {}", droppedMsgCount, data);
        }
    }

}
