/*
 * Starts and stops the bridge side of the hub service. The constructor logs the runtime
 * environment, builds a TaskScheduler and publishes the instance as a static singleton. init exits
 * the process unless the hub is enrolled and chosen to run, then bootstraps against the remote
 * service to learn its root and spoc URLs. On a bridge instance, init then clears the work folder,
 * restores three collector marker files from the database, starts the scheduled tasks and marks
 * seven agent statuses active; shutdown stops the tasks, backs the markers up to the database and
 * deletes the marker files. The getters resolve ports, URLs and intervals from settings with fixed
 * fallbacks, and a static flag records whether the local site is the master site.
 */
package com.lanretro.platform.bridge.tasks;

import com.mashape.unirest.http.Headers;
import com.mashape.unirest.http.HttpMethod;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.lanretro.epmpclient.EPMPClient;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Settings;
import com.lanretro.platform.bridge.common.EnrollmentUtil;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.MarkerSnapshotHelper;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.SpocClientModule;
import com.lanretro.platform.common.EnvironmentUtil;
import com.lanretro.platform.common.ServiceManager;
import com.lanretro.platform.hub.ConfigureCollector;
import com.lanretro.platform.hub.common.CloudEnrollmentInfo;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.common.HubRunningStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl;
import com.lanretro.platform.hub.util.SepmProperties;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BridgeConfigModule is to read the settings (interval) and start the tasks via
 * timers.
 */
public class BridgeConfigModule extends SimpleModule {

    /**
     * Settings key for the port returned by getSepmRmmPort; DEFAULT_SEPM_RMM_PORT is used when the
     * key is missing or blank.
     */
    public static final String SEPM_RMM_PORT = "sepm.rmmwebservices.port";
    public static final String DEFAULT_SEPM_RMM_PORT = "8446";

    /**
     * Defaults for getAssetsTaskInterval and getAssetsTaskDelay, in minutes, used when the
     * matching key below is absent or not an integer.
     */
    private final int defaultOuSyncInterval = 10;
    private final int defaultOuSyncDelay = 1;
    private final String ouSyncIntervalKey = "assets.timer.interval.minutes";
    private final String ouSyncDelayKey = "assets.timer.delay.minutes";
    /**
     * Number of full passes over the timeout array in bootstrapBridgeServers; with five timeouts
     * the loop runs at most 24 * 5 = 120 attempts.
     */
    private final int maxRetryAttempts = 24;

    /**
     * Shared by shutdown, which backs up marker files, and updateAcEcAsBrStatusToActive, which
     * writes agent status rows.
     */
    private final HubRunningStatusDAOImpl hubRunningStatusDao = new HubRunningStatusDAOImpl();

    /**
     * Settings keys that override the cloud-environment defaults in getMicroservicesServerUrl and
     * getBootstrapUrl.
     */
    private static final String SAEP_MICROSERVICE_SERVER_URL = "saep.microservice.server.url";
    private static final String SAEP_MICROSERVICE_BOOTSTRAP_URL = "saep.microservice.bootstrap.url";

    // EPMP CLOUD environments
    public static final String CLOUD_ENVIRONMENT_DEV = "DEV";
    public static final String CLOUD_ENVIRONMENT_STAGE = "STAGE";
    public static final String CLOUD_ENVIRONMENT_LOAD = "LOAD";
    public static final String CLOUD_ENVIRONMENT_PROD = "PROD";
    public static final String CLOUD_ENVIRONMENT_GCP_DEV = "GCP_DEV";
    public static final String CLOUD_ENVIRONMENT_GCP_STAGE = "GCP_STAGE";
    public static final String CLOUD_ENVIRONMENT_GCP_LOAD = "GCP_LOAD";

    // default EPMP cloud environment, used when none is configured
    public static final String DEFAULT_CLOUD_ENVIRONMENT = CLOUD_ENVIRONMENT_PROD;

    // default EPMP microservice server urls for correspond environment
    public static final String DEFAULT_SAEP_MICROSERVICE_SERVER_URL_STAGE = "https://stage-east.cloud-api.example/r3_epmp_i";
    public static final String DEFAULT_SAEP_MICROSERVICE_SERVER_URL_DEV = "https://dev-east.cloud-api.example/r3_epmp_i";
    public static final String DEFAULT_SAEP_MICROSERVICE_SERVER_URL_LOAD = "https://load-east.cloud-api.example/r3_epmp_i";
    public static final String DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_DEV = "https://gcp-dev.cloud-api.example/r3_epmp_i";
    public static final String DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_STAGE = "https://gcp-stage.cloud-api.example/r3_epmp_i";
    public static final String DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_LOAD = "https://gcp-load.cloud-api.example/r3_epmp_i";
    public static final String DEFAULT_SAEP_MICROSERVICE_SERVER_URL_PROD = "https://prod.cloud-api.example/r3_epmp_i";

    // default EPMP bootstrap server urls for correspond environment
    private static final String DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_DEV = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_DEV + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";
    /**
     * Each bootstrap default is its environment's server URL with the same configuration path and
     * query appended, so changing a server URL also moves its bootstrap URL.
     */
    private static final String DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_STAGE = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_STAGE + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";
    private static final String DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_LOAD = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_LOAD + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";
    private static final String DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_PROD = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_PROD + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";
    private static final String DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_GCP_DEV = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_DEV + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";
    private static final String DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_GCP_STAGE = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_STAGE + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";
    private static final String DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_GCP_LOAD = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_LOAD + "/v2/bootstrap/configuration?server-api-version=1&server-api-revision=2";

    /**
     * The same query as in the defaults above; bootstrapBridgeServers appends it to a redirect
     * Location that carries no query of its own.
     */
    private static final String DEFAULT_SAEP_BOOTSTRAP_QUERYPARAM="?server-api-version=1&server-api-revision=2";

    // used to indicate whether where hub instance belong to asset/event collector, uploader or bridge
    public static final String HUB_INSTANCE_TOOL_PROP = "hub.instance.tool";

    private static final Logger logger = LoggerFactory.getLogger(BridgeConfigModule.class);
    /**
     * Set by the constructor and read through getBridgeConfigModule; a later construction replaces
     * the earlier instance.
     */
    private static BridgeConfigModule singleton = null;
    /**
     * Built in the constructor from the same settings; init starts its tasks and shutdown stops
     * them.
     */
    final TaskScheduler taskScheduler;
    private Settings settings;

    /**
     * Static, so the static isMasterSite() can read it without an instance; it stays false until
     * bootstrapBridgeServers finishes with enrollment info present.
     */
    private static boolean isMasterSite = false;

    /**
     * Constructor for BridgeConfigModule class.
     *
     * @param config Settings
     */
    public BridgeConfigModule(final Settings config) throws Exception {
        super(config);
        // The environment header is logged before any field is assigned, so it appears even if
        // TaskScheduler construction throws.
        writeLogHeader();
        this.settings = config;
        this.taskScheduler = new TaskScheduler(config);
        // Assigned last, so getBridgeConfigModule keeps throwing until the scheduler has been
        // built; if the constructor throws, singleton keeps its previous value.
        singleton = this;
    }

    /**
     * @return access to the shared BridgeConfigModule instance.
     */
    public static BridgeConfigModule getBridgeConfigModule() {
        if (singleton == null) {
            throw new IllegalStateException(
                    "BridgeConfigModule is not started yet, avoid invoking "
                            + "this method from static initializers.");
        }
        return singleton;
    }

    /**
     * Bring up the Module.
     *
     * @throws Exception if something went wrong.
     */
    @Override
    public void init() throws Exception {
        super.init();

        if (logger.isInfoEnabled()) {
            logger.info("init>> Initialization has started.");
        }

        // Exit status 0 stops the whole JVM, not just this module, so no later step of init runs
        // on an unenrolled hub.
        if (!EnrollmentUtil.isHubEnrolled()) {
            logger.warn("init>> SEPM not currently enrolled for any domain. Stopping the service");
            System.exit(0);
        }

        // IOException and SQLException from the reporting-hub lookup propagate out of init instead
        // of exiting.
        if (isReportingHub()) {
            logger.warn("init>> This is the reporting hub.");
        } else {
            logger.warn("init>> This is not the reporting hub. Stopping the service.");
            //Stop this hub service
            System.exit(0);
        }

        // The proxy is configured from the bootstrap URL before bootstrapBridgeServers sends its
        // first request to that same URL.
        EnvironmentUtil.setSystemProxy(getBootstrapUrl(), true);

        // bootstrapping should happen first to get the urls of the
        // micro-service and to retrieve the new SPOC url for the corresponding domain
        final JSONObject jsonObject = bootstrapBridgeServers();
        // Bootstrapping can block for a long time: if every attempt fails it sleeps through the
        // timeout array 24 times, 24 * 4295 s = 103080 s, about 28.6 hours, before returning null.
        logger.debug("received bootstrap object: " + jsonObject);

        // Only bridge instances restore markers, start tasks and write status rows; when the
        // system property is "1", init ends after bootstrapping.
        if(this.isBridgeService()) {

            //clean the workfolder
            cleanWorkFolder();

            //populate marker files details in db to marker file in the filesystem.
            logger.info("get the marker files from db and write to disk");

            // Each collector follows the same sequence: the database copy is written to disk, then
            // validated, and a failed validation deletes that marker file instead of leaving it on
            // disk.
            MarkerSnapshotHelper.UpdateMarkerResult result = MarkerSnapshotHelper.UpdateMarkerResult.NO_NEED;

            ConfigureCollector.getMarkerFileFromDbAndWriteToDisk(HubStatusDAOImpl.AgentName.ASSET_COLLECTOR);
            result = MarkerSnapshotHelper.validateMarkerFile("assets", HubStatusDAOImpl.AgentName.ASSET_COLLECTOR);

            if (result == MarkerSnapshotHelper.UpdateMarkerResult.FAILURE) {
                logger.error("BridgeConfigModule>> init>> Failed to upgrade assets marker in DB.");
                MarkerSnapshotHelper.deleteMarkerFile("assets");
            }

            ConfigureCollector.getMarkerFileFromDbAndWriteToDisk(HubStatusDAOImpl.AgentName.EVENT_COLLECTOR);
            result = MarkerSnapshotHelper.validateMarkerFile("events", HubStatusDAOImpl.AgentName.EVENT_COLLECTOR);

            if (result == MarkerSnapshotHelper.UpdateMarkerResult.FAILURE) {
                logger.error("BridgeConfigModule>> init>> Failed to upgrade events marker in DB.");
                MarkerSnapshotHelper.deleteMarkerFile("events");
            }

            ConfigureCollector.getMarkerFileFromDbAndWriteToDisk(HubStatusDAOImpl.AgentName.OPSTATE_COLLECTOR);
            result = MarkerSnapshotHelper.validateMarkerFile("opstates", HubStatusDAOImpl.AgentName.OPSTATE_COLLECTOR);

            if (result == MarkerSnapshotHelper.UpdateMarkerResult.FAILURE) {
                logger.error("BridgeConfigModule>> init>> Failed to upgrade opstates marker in DB.");
                MarkerSnapshotHelper.deleteMarkerFile("opstates");
            }

            // With a null bootstrap result (no enrollment, all attempts failed, or an interrupt)
            // no tasks are scheduled, yet the status update below still runs.
            if (jsonObject != null) {
                // start the scheduler tasks, as we got a valid bootstrap response
                taskScheduler.startTasks();
            }

            // this is a bridge service initialisation, so assuming for now that all other AC/EC and Bridge
            // tool are running
            updateAcEcAsBrStatusToActive();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanretro.lib.app.SimpleModule#shutdown()
     */
    @Override
    public void shutdown() {
        logger.info("shutdown>> Shutdown has initiated.");

        // Non-bridge instances skip task shutdown and marker handling and only run the superclass
        // shutdown.
        if(this.isBridgeService()) {
            // shutdown all the tasks
            try {
                // The tasks are stopped before the markers are backed up to the DB. The DB backup
                // still runs if the stop is interrupted, before the marker files are deleted.
                try {
                    taskScheduler.shutdownTasks();
                } finally {
                    hubRunningStatusDao.backupMarkerFileToDbAtShutdown();
                }
            } catch (InterruptedException ite) {
                // An interruption is only logged, and shutdown carries on to delete the marker
                // files.
                logger.error("shutdown>> Error in shutting down taskScheduler service: "
                    + ite.getMessage());
            }
            logger.warn("shutdown>> Delete marker files on shutdown.");
            // Runs after the database backup, so the marker contents survive in the database for
            // init to write back to disk on the next start.
            MarkerSnapshotHelper.deleteMarkerFiles();
        }

        super.shutdown();
        logger.error("=========================================================");
    }

    public final TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public final Settings getSettings() {
        return settings;
    }

    public final String getSepmRmmPort() {
        // Blank covers null, empty and whitespace-only values; for example a value of " " yields
        // the default port.
        String rmmPort = settings.getString(SEPM_RMM_PORT);
        if (StringUtils.isBlank(rmmPort)) {
            rmmPort = DEFAULT_SEPM_RMM_PORT;
        }

        return rmmPort;
    }

    /**
     * Accesses the SAEP micro-service URI from the service manager or the settings.
     * @return SAEP micro-services URI, or the default for the EPMP cloud environment.
     */
    public final String getMicroservicesServerUrl() {
        // Resolution order: the URI stored in ServiceManager (set from root_url by
        // bootstrapBridgeServers), then the settings key, then the environment default below.
        String microservicesServerUrl = ServiceManager.get().getMicroServicesServerUri();

        if (!StringUtils.isBlank(microservicesServerUrl)) {
            logger.debug("BridgeConfigModule>> Got micro service url: {}", microservicesServerUrl);
        } else {
            microservicesServerUrl = settings.getString(SAEP_MICROSERVICE_SERVER_URL);
            if (StringUtils.isBlank(microservicesServerUrl)) {
                logger.debug("getMicroservicesServerUrl>> SAEP microservice uri in settings is null.");
                String epmpCloudEnv = getEpmpCloudEnv();
                // return micro service url corresponding to the EPMP cloud environment
                switch (epmpCloudEnv) {
                    // getEpmpCloudEnv never returns null or blank, so this switch cannot fail on
                    // null; "DEV" and any unknown value such as "QA" fall to the default branch
                    // and get the DEV URL, while a blank environment has already become PROD.
                    case CLOUD_ENVIRONMENT_STAGE:
                        microservicesServerUrl = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_STAGE;
                        break;
                    case CLOUD_ENVIRONMENT_LOAD:
                        microservicesServerUrl = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_LOAD;
                        break;
                    case CLOUD_ENVIRONMENT_PROD:
                        microservicesServerUrl = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_PROD;
                        break;
                    case CLOUD_ENVIRONMENT_GCP_STAGE:
                        microservicesServerUrl = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_STAGE;
                        break;
                    case CLOUD_ENVIRONMENT_GCP_LOAD:
                        microservicesServerUrl = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_LOAD;
                        break;
                    case CLOUD_ENVIRONMENT_GCP_DEV:
                        microservicesServerUrl = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_GCP_DEV;
                        break;
                    default:
                        microservicesServerUrl = DEFAULT_SAEP_MICROSERVICE_SERVER_URL_DEV;
                        break;
                }
            } else {
                logger.debug("getMicroservicesServerUrl>> Using SAEP microservice uri in settings.");
            }
        }
        return microservicesServerUrl;
    }

    /**
     * Accesses the EPMP cloud environment from the SEPM properties.
     * @return EPMP cloud environment, or the default one if none is set
     */
    public final String getEpmpCloudEnv() {
        String epmpCloudEnv = SepmProperties.getCloudenv();
        // A missing or blank cloudenv property maps to PROD, not to DEV.
        if (StringUtils.isBlank(epmpCloudEnv)) {
            epmpCloudEnv = DEFAULT_CLOUD_ENVIRONMENT;
        }
        return epmpCloudEnv;
    }

    /**
     * Accesses the SAEP bootstrap URI from the settings.
     * @return SAEP bootstrap URI, or the default for the EPMP cloud environment.
     */
    public final String getBootstrapUrl() {
        // Unlike getMicroservicesServerUrl, this does not consult the ServiceManager value: only
        // the settings key, then the environment default.
        String bootstrapUrl = settings.getString(SAEP_MICROSERVICE_BOOTSTRAP_URL);
        if( StringUtils.isBlank(bootstrapUrl)) {
            // return bootstrap url corresponding to the EPMP cloud environment
            String epmpCloudEnv = getEpmpCloudEnv();
            // Same mapping as getMicroservicesServerUrl, so when no URL setting and no stored URI
            // are present both URLs point at the same environment.
            switch (epmpCloudEnv) {
                case CLOUD_ENVIRONMENT_STAGE:
                    bootstrapUrl = DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_STAGE;
                    break;
                case CLOUD_ENVIRONMENT_LOAD:
                    bootstrapUrl = DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_LOAD;
                    break;
                case CLOUD_ENVIRONMENT_PROD:
                    bootstrapUrl = DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_PROD;
                    break;
                case CLOUD_ENVIRONMENT_GCP_STAGE:
                    bootstrapUrl = DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_GCP_STAGE;
                    break;
                case CLOUD_ENVIRONMENT_GCP_LOAD:
                    bootstrapUrl = DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_GCP_LOAD;
                    break;
                case CLOUD_ENVIRONMENT_GCP_DEV:
                    bootstrapUrl = DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_GCP_DEV;
                    break;
                default:
                    bootstrapUrl = DEFAULT_SAEP_BOOTSTRAP_SERVER_URL_DEV;
            }
        }
        logger.debug("getBootstrapUrl>> bootstrapUrl is " + bootstrapUrl);

        return bootstrapUrl;
    }

    /**
     * @return Interval to run assets collection task in minutes
     */
    public final int getAssetsTaskInterval() {
        // Missing or non-integer values give 10; the parsed value is not range-checked, so "0" or
        // "-5" come back as-is.
        return getIntSetting(ouSyncIntervalKey, defaultOuSyncInterval);
    }

    /**
     * @return Delay to start collection task in minutes
     */
    public final int getAssetsTaskDelay() {
        // Missing or non-integer values give 1; any parsed integer is returned unchanged.
        return getIntSetting(ouSyncDelayKey, defaultOuSyncDelay);
    }

    public boolean isBridgeService(){
        boolean result = false;

        String bridgeToolInstance = System.getProperty(HUB_INSTANCE_TOOL_PROP);
        // Only the exact string "1" marks a non-bridge instance; an unset property or any other
        // value, such as "2" or "true", is treated as a bridge.
        if("1".equals(bridgeToolInstance)){
            logger.debug("isBridgeService>> This is not a bridge server.");
        }else{
            logger.debug("isBridgeService>> This is bridge server.");
            result = true;
        }

        return result;
    }

    /**
     * Builds a GET EPMP client request for the given URL, customer and domain.
     */
    public static EPMPClient constructEpmpClientRequest(String requestUrl, String customerId, String domainId) {
        // Creates a new client on each call; bootstrapBridgeServers calls this again for each
        // redirect so the customer, domain and content type carry over.
        EPMPClient epmpClient = new EPMPClient(HttpMethod.GET, requestUrl);
        epmpClient.setCustomerId(customerId);
        epmpClient.setDomainId(domainId);
        epmpClient.setContentType("application/json;charset=utf-8");
        return epmpClient;
    }

    /**
     * Function to bootstrap the endpoint agent to retrieve a default micro-service urls from EPMP.
     * This function handles the retries and redirection from responses.
     *
     * @return the bootstrap response, or null if it could not be retrieved
     */
    @SuppressWarnings({ "PMD.CyclomaticComplexity" })
    public JSONObject bootstrapBridgeServers() {

        // Stays null unless a 200 response arrives; init relies on this to tell a successful
        // bootstrap from a failed one.
        JSONObject responseJson = null;
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();

        // retry the bootstrap request with growing intervals
        logger.debug("bootstrapBridgeServers>> enroll: {}", enroll);
        int retryCount = 0;
        int retryLoop = 0;
        // Sleep in seconds after each unsuccessful attempt, chosen by retryCount modulo 5:
        // attempts 1 to 5 wait 5, 30, 60, 600 and 3600 s, and attempt 6 waits 5 s again.
        int[] timeoutArray = new int[] { 5, 30, 60, 600, 3600 };

        if ( enroll != null) {
            String bootstrapUrl = getBootstrapUrl();
            String customerId = enroll.getEpmpCustomerId();
            String domainId = enroll.getEpmpDomainId();
            logger.debug("bootstrapBridgeServers>> getBootstrapUrl: {}", bootstrapUrl);
            // Customer and domain ids come from the enrollment record and are reused for any
            // redirect target.
            EPMPClient epmpClient = constructEpmpClientRequest(bootstrapUrl, customerId, domainId);

            // there is a maximum retry count to stop the loop
            while (retryLoop < maxRetryAttempts * timeoutArray.length && !Thread.currentThread().isInterrupted()) {
                // The loop ends on a 200 response, after 120 attempts, or once the thread's
                // interrupt flag is set, including by the sleep handler below.
                boolean successfulResponse = false;

                try {
                    // send the bootstrap request
                    final HttpResponse<JsonNode> httpResponse = epmpClient.asJson();

                    // get status and process
                    final int httpStatus = httpResponse.getStatus();
                    logger.debug("bootstrapBridgeServers >> StatusCode : {}, message: {} ", httpStatus,
                            httpResponse.getStatusText());

                    if (httpStatus == HttpURLConnection.HTTP_OK) {

                        responseJson = httpResponse.getBody().getObject();
                        logger.debug("bootstrapBridgeServers>> JSON Response: {}", responseJson.toString());

                        // optString yields an empty string for a missing key, so a missing field
                        // goes to the else branch below, which logs it while the response still
                        // counts as successful.
                        String rootUrl = responseJson.optString("root_url");
                        String spocUrl = responseJson.optString("spoc_url");

                        if (!StringUtils.isBlank(rootUrl)) {
                            logger.debug("bootstrapBridgeServers>> Setting root Url: {}", rootUrl);
                            // getMicroservicesServerUrl checks this stored URI before the settings
                            // key and the environment default.
                            ServiceManager.get().setMicroServicesServerUri(rootUrl);
                        } else {
                            logger.error("bootstrapBridgeServers>> root_url not found in response");
                        }
                        if (!StringUtils.isBlank(spocUrl)) {
                            logger.debug("bootstrapBridgeServers>> Setting spoc Url: {}", spocUrl);
                            SpocClientModule.setSpocHost(spocUrl);
                        } else {
                            logger.error("bootstrapBridgeServers>> spoc_url not found in response");
                        }
                        successfulResponse = true;
                        // break leaves the loop, but finally still runs first; the counters are
                        // incremented and no sleep happens because successfulResponse is true.
                        break;
                    } else if (HttpUtil.is3xxRedirection(httpStatus)) {
                        // response object has the redirected url from where we obtain the micro-services server url
                        Headers headers = httpResponse.getHeaders();
                        String location = headers.getFirst("location");
                        logger.debug("bootstrapBridgeServers >> location :" + location);

                        // A redirect is not counted as success, so finally sleeps for the current
                        // timeout before the next iteration sends the request to the new location;
                        // for example a first 302 waits 5 s, then the redirect target is tried.
                        if (location != null && !location.isEmpty()) {

                            // The query parameters are appended to the Location value unless it
                            // already carries a query. The redirected request keeps the same
                            // customer, domain and content type as the first one.
                            String resLocation = location.contains("?") ? location : location + DEFAULT_SAEP_BOOTSTRAP_QUERYPARAM;
                            logger.debug("bootstrapBridgeServers >> redirect URL : {}", resLocation);
                            // second attempt paramters are same as initial request
                            epmpClient = constructEpmpClientRequest(resLocation, customerId, domainId);
                        } else {
                            // Without a usable Location the previous client is kept, so the next
                            // attempt repeats the previous URL.
                            logger.error("bootstrapBridgeServers >> 'location' header is either missing or Null ");
                        }
                    } else {
                        // Any other status, for example 404 or 503, is retried with the same URL
                        // after the sleep.
                        logger.error("bootstrapBridgeServers>> Cannot get Bootstrap response. Response status: {}" + httpStatus);
                    }
                } catch (final UnirestException e) {
                    // Transport and parse failures are handled like a bad status: logged, then
                    // retried after the sleep.
                    logger.error("bootstrapBridgeServers>> Exception: {} \n Error:", e.getMessage(), StringUtil.getFullStackTrace(e));
                } finally {
                    if (!successfulResponse) {
                        final int timeoutSeconds = timeoutArray[retryCount % timeoutArray.length];
                        logger.error("bootstrapBridgeServers>> Retrying in (Seconds): {}", timeoutSeconds);

                        try {
                            Thread.sleep(timeoutSeconds * 1000);
                        } catch (final InterruptedException e1) {
                            logger.error("bootstrapBridgeServers>> Thread sleep interrupted. Exception: {} \n Error:", e1.getMessage(),
                                    StringUtil.getFullStackTrace(e1));
                            // Restoring the interrupt flag makes the loop condition false, so an
                            // interrupted sleep ends the retries once the counters are
                            // incremented.
                            Thread.currentThread().interrupt();
                        }
                    }
                    // increment all the loop counters
                    retryCount++;
                    retryLoop++;
                }
            }
            // Runs after the loop whether bootstrap succeeded or not, so the master-site flag is
            // refreshed even when null is returned; it is left unchanged when enrollment info is
            // missing.
            setIsMasterSite(isMasterSite(enroll));
        } else {
            logger.error("bootstrapBridgeServers>> Enrollment Info not found.");
        }
        return responseJson;
    }
    private void updateAcEcAsBrStatusToActive() {
        logger.info("updateAcEcAsBrStatusToActive>> Updating Asset-C/Event-C/Asset-S/Bridge-C status.");
        // One timestamp is shared by all seven rows, so they record the same update time.
        long currentTime = System.currentTimeMillis();
        int statusCode = HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue();
        this.hubRunningStatusDao.setHubStatusInfo(currentTime, statusCode, HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name());
        this.hubRunningStatusDao.setHubStatusInfo(currentTime, statusCode, HubStatusDAOImpl.AgentName.EVENT_COLLECTOR.name());
        this.hubRunningStatusDao.setHubStatusInfo(currentTime, statusCode, HubStatusDAOImpl.AgentName.OPSTATE_COLLECTOR.name());
        this.hubRunningStatusDao.setHubStatusInfo(currentTime, statusCode, HubStatusDAOImpl.AgentName.ASSET_UPLOADER.name());
        this.hubRunningStatusDao.setHubStatusInfo(currentTime, statusCode, HubStatusDAOImpl.AgentName.EVENT_UPLOADER.name());
        this.hubRunningStatusDao.setHubStatusInfo(currentTime, statusCode, HubStatusDAOImpl.AgentName.OPSTATE_UPLOADER.name());
        this.hubRunningStatusDao.setHubStatusInfo(currentTime, statusCode, HubStatusDAOImpl.AgentName.BRIDGE.name());
        logger.info("updateAcEcAsBrStatusToActive>> Updating Asset-C/Event-C/Asset-S/Bridge-C status done!");
    }

    /**
     *
     * @return whether current hub should be run.
     * @throws IOException
     * @throws SQLException
     */
    private boolean isReportingHub() throws IOException, SQLException {
        final String serverId = SepmProperties.getServerId();
        logger.info("isReportingHub>> Checking if {} is the reporting server...", serverId);
        // The decision is delegated to SepmClientManager with this server's id; its exceptions
        // reach init unhandled.
        return SepmClientManager.getInstance().getShouldHubRun(serverId);
    }

    private final int getIntSetting(final String key, final int defaultValue) {
        try {
            // A present key whose value is not an integer, for example "ten", or is null, makes
            // parseInt throw NumberFormatException, and the default is returned; "15" returns 15.
            if (!settings.contains(key)) {
                return defaultValue;
            }

            return Integer.parseInt(settings.getString(key));
        } catch (final NumberFormatException nfe) {
            logger.warn(
                "getIntSetting>> Found issue when parse the setting: {}, default Value {} is returned.",
                key, defaultValue);
            return defaultValue;
        }
    }

    private void cleanWorkFolder(){
        logger.info("clean the json files in work folder");

        try {
            File workFolder = new File(ConfigureCollector.getWorkFolder());

            FilenameFilter fileNameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {

                    // The dot must come after position 0, so a name such as ".json" is skipped,
                    // and the extension match is case-sensitive: "a.json" matches, "a.JSON" does
                    // not.
                    if (name.lastIndexOf('.') > 0) {
                        int lastIndex = name.lastIndexOf('.');
                        String str = name.substring(lastIndex);
                        if(str.equals(".json")) {
                            return true;
                        }
                    }
                    return false;
                }
            };

            // listFiles returns null when the folder is missing, is not a directory or cannot be
            // read, and the null check below turns that into a no-op.
            File[] paths = workFolder.listFiles(fileNameFilter);
            if(null != paths) {
                for (File path : paths) {

                    // Non-empty JSON files are moved into the upload folder under the same name,
                    // and empty ones are deleted; a failed move or delete is only logged and the
                    // file stays where it was.
                    if (path.length() > 0) {
                        File targetFile = new File(ConfigureCollector.getUploadFolder() + File.separator + path.getName());
                        logger.info("cleanWorkFolder: move {} to {}", path.getAbsolutePath(), targetFile.getAbsolutePath());
                        if (path.renameTo(targetFile)) {
                            logger.info("cleanWorkFolder: file is moved successfully!");
                        } else {
                            logger.error("cleanWorkFolder: file failed to move!");
                        }
                    } else {
                        logger.info("cleanWorkFolder: delete {}", path.getAbsolutePath());
                        if (path.delete()) {
                            logger.info("cleanWorkFolder: file is deleted successfully!");
                        } else {
                            logger.error("cleanWorkFolder: file failed to delete!");
                        }
                    }
                }
            }
        } catch (Exception ioe) {
            // Any exception, for example while resolving the folders, is logged, and init
            // continues with the marker restore.
            logger.error("cleanWorkFolder>> Error during clean work folder: " + ioe.getMessage());
        }
    }

    private boolean isMasterSite(EpmpCloudEnrollmentTO enroll) {
        // The enrollment's master site id is compared with the local site id read through
        // CloudEnrollmentInfo; a database error counts as not master.
        String masterSiteId = enroll.getMasterSiteId();

        try {
            CloudEnrollmentInfo enrollmentInfo = new CloudEnrollmentInfo();
            String localSiteId = enrollmentInfo.getSepmSiteId();
            return masterSiteId.equals(localSiteId);
        } catch (SQLException se) {
            logger.error("isMasterSite>> SQLException: " + se.getMessage());
            return false;
        }
    }

    /**
     * Returns the flag set by bootstrapBridgeServers, or false before bootstrap has run.
     */
    public static boolean isMasterSite(){
        return isMasterSite;
    }

    /**
     * Called from the constructor before any field is assigned; it uses only the static logger and
     * system properties and environment.
     */
    public static void writeLogHeader( ) {
        logger.error("================== Server Environment ===================");
        String[] envProps = {"os.name", "os.version", "os.arch", "java.version", "java.vendor", "java.vm.name", "java.vm.version",
                "java.home", "catalina.home", "java.user", "user.language", "user.country"
        };

        // The presence of the ProgramFiles(x86) environment variable serves as the 64-bit test,
        // and then "x64" replaces the os.arch property in the output.
        boolean is64bit = (System.getenv("ProgramFiles(x86)") != null);
        for (String envProp : envProps) {
            String envValue = null;
            if (envProp.equalsIgnoreCase("os.arch")) {
                envValue =  (is64bit) ? "x64" : System.getProperty(envProp);
            } else {
                envValue = System.getProperty(envProp);
            }
            // Each line is logged at error level, so the header appears whenever error logging is
            // enabled, whatever the configured threshold.
            logger.error(envProp + " = " +envValue);
        }

        logger.error("hub.version = 14.3.3521.1100");
    }

    /**
     * Within this class it is called only from bootstrapBridgeServers; the static field is shared
     * by every instance.
     */
    public static void setIsMasterSite(boolean isMasterSite) {
        BridgeConfigModule.isMasterSite = isMasterSite;
    }
}
