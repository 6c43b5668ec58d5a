/*
 * Fetches the commands queued for this enrolled device from the microservices server and reports
 * each command's status back. getCloudCommands reads the enrollment info, builds a per-device URI
 * and issues a GET with the domain and customer ids. It hands the JSON body to processResponse,
 * which turns it into CloudCommandObject entries and drops any entry missing an id, name or state,
 * or a license entry missing its certificate or signed payload. updateCommandStatus puts a small
 * JSON status object, URL-encoded, into the query string of a POST. Each instance only pairs the
 * parsed object with copies of its id, name and state.
 */
package com.lanretro.platform.bridge.spoc.consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.command.domain.CloudCommandObject;
import com.lanretro.platform.bridge.common.EnrollmentUtil;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.common.ServiceManager;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudCommand {

    /**
     * Matched against a command object's name; APPLY_LICENSE and LICENSE_OVERRIDE are the two
     * whose entries must carry a certificate and signed payload (see
     * getCommandsWithSignedPayload).
     */
    public static final String APPLY_LICENSE_COMMAND_NAME = "APPLY_LICENSE";
    public static final String OVERRIDE_LICENSE_COMMAND_NAME = "LICENSE_OVERRIDE";
    public static final String RESET_LICENSE_COMMAND_NAME = "RESET_LICENSE_OVERRIDE";
    public static final String UNENROLL_HUB = "UNENROLL_HUB";
    public static final String CLOUD_MODE = "CLOUD_MODE";
    public static final String POLICY_MIGRATION = "SEPM_POLICY_MIGRATION";
    public static final String LOCATION_MIGRATION = "SEPM_LOCATION_MIGRATION";
    public static final String QUARANTINE_COMMAND_NAME = "FN_SUBMISSION";
    public static final String ANALYZE_COMMAND_NAME = "ANALYZE";

    /**
     * Status values passed to updateCommandStatus and sent as the "status" field of the status
     * JSON.
     */
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_FAILED_RETRY = "failed_retry";
    public static final String STATUS_NOT_SUPPORTED = "notsupported";

    private static final Logger logger = LoggerFactory.getLogger(CloudCommand.class);

    private String id;
    private String name;
    private String state;
    private CloudCommandObject commandObject;

    /**
     * Leaves id, name and state null but creates an empty command object, so getCommandObject on a
     * default instance does not return null.
     */
    public CloudCommand() {
        this.id = null;
        this.name = null;
        this.state = null;
        this.commandObject = new CloudCommandObject();
    }

    /**
     * processResponse fills id, name and state from commandObject itself, so they match it at
     * construction; the setters can later make them differ.
     */
    public CloudCommand(String id, String name, String state, CloudCommandObject commandObject) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.commandObject = commandObject;
    }

    /**
     * Returns an empty list, never null, when enrollment info is missing, the domain or customer
     * id is blank, the response is blank or the JSON cannot be parsed.
     */
    public static List<CloudCommand> getCloudCommands() {
        logger.info("getCloudCommands>> Getting all commands from cloud.");
        List<CloudCommand> commandList = new ArrayList<>();
        EpmpCloudEnrollmentTO enrollTo = EnrollmentUtil.getEnrollmentInfo();
        if(enrollTo == null) {
            logger.error("getCloudCommands>> Enrollment info is null.");
            return commandList;
        }

        // The device id becomes the last path segment, so device id "abc" gives
        // ".../v1/endpoint-console/commands/agents/abc".
        String uri = ServiceManager.get().getMicroServicesServerUri() +
            "/v1/endpoint-console/commands/agents/" +
            enrollTo.getDeviceId();

        logger.debug("getCloudCommands>> Get cloud commands URI: " + uri);

        String domainId = enrollTo.getEpmpDomainId();
        String customerId = enrollTo.getEpmpCustomerId();
        // Both ids are sent with the request; if either is blank no request is made and no sync is
        // flagged.
        if(!StringUtils.isBlank(domainId) && !StringUtils.isBlank(customerId)) {
            String response = EpmpClientManager.getRequest(uri, domainId, customerId);
            logger.debug("getCloudCommands>> Get cloud commands response: " + response);
            if(StringUtils.isNotBlank(response)) {
                commandList.addAll(processResponse(response));
            } else {
                	logger.error("getCloudCommands>> Unable to fetch commands. Response is empty.");
			logger.error("getCloudCommands>> Failed to get command. AssetsSyncTask.needToSyncPolicyAndCommand is callded");
		// A blank response counts as a failed fetch, so AssetsSyncTask is told that policies and
		// commands need syncing again.
		AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).needToSyncPolicyAndCommand();	
            }

            // Runs on an empty list too, in which case nothing is logged.
            commandList.forEach( cloudCommand -> logger.debug("getCloudCommands>> Command: {} \n Command data: {}", 
                                                        cloudCommand.getCommandObject().getName(), cloudCommand.getCommandObject().toString()));
        } else {
            logger.error("getCloudCommands>> Enrollment info is invalid. domainId: {}, customerId: {}", domainId, customerId);
        }
        return commandList;
    }

    /**
     * Every failure is only logged; the caller gets no result and no exception for a missing
     * enrollment, blank ids or an encoding error.
     */
    public static void updateCommandStatus(String id, String status) {
        logger.info("updateCommandStatus>> Updating command status id: {}, status: {}", id, status);
        try {
            // The id goes into the path as given, while the status JSON is percent-encoded into
            // the query, so its braces and quotes become %7B, %22 and so on.
            String	uri = ServiceManager.get().getMicroServicesServerUri() +
                "/v1/endpoint-console/commands/" +
                id +
                "/status?commandStatus=" +
                URLEncoder.encode(getCommandStatusJson(id, status), "UTF-8");
            logger.info("updateCommandStatus>> URI: {}", uri);

            // The URI is built before this check, so a null enrollment returns without sending
            // anything.
            EpmpCloudEnrollmentTO enrollTo = EnrollmentUtil.getEnrollmentInfo();
            if(enrollTo == null) {
                logger.error("updateCommandStatus>> Enrollment info is null for the given command Id: {}", id);
                return;
            }
            String domainId = enrollTo.getEpmpDomainId();
            String customerId = enrollTo.getEpmpCustomerId();
            if(!StringUtils.isBlank(domainId) && !StringUtils.isBlank(customerId)) {
                // The body is null and all data travels in the query string, even though the
                // content type is multipart/form-data.
                EpmpClientManager.postRequest(uri,
                                            domainId,
                                            customerId, null, "multipart/form-data");
            } else {
                logger.error("updateCommandStatus>> Enrollment info is invalid. domainId: {}, customerId: {}", domainId, customerId);
            }
        } catch (UnsupportedEncodingException e1) {
            logger.error("updateCommandStatus>> Update command status failed for the given command Id: {} Exception: {}", id, e1.getMessage());
        }
    }

    /**
     * Returns only entries that pass both checks; when readValue throws, the list is still empty
     * and an empty list is returned.
     */
    private static List<CloudCommand> processResponse(String commandJson) {
        logger.debug("processResponse>> Processing command json: {}", commandJson);
        List<CloudCommand> cloudCommandList = new ArrayList<>();

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Lets a single JSON object that is not wrapped in an array parse as a one-element
            // list.
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            // A command without data (UNENROLL_HUB) leaves data null instead of failing the list.
            mapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
            List<CloudCommandObject> cloudCommandObjectList = mapper.readValue(commandJson, new TypeReference<List<CloudCommandObject>>() {});

            // A JSON body of "[]" gives an empty list; a body of "null" gives null; both return
            // the empty result.
            if(cloudCommandObjectList == null || cloudCommandObjectList.size() == 0) {
                logger.error("processResponse>> Cloud command json array is empty.");
                return cloudCommandList;
            }

            // An iterator is used so rejected entries can be removed from the parsed list while
            // looping.
            Iterator<CloudCommandObject> iterator = cloudCommandObjectList.iterator();
            while(iterator.hasNext()) {
                CloudCommandObject commandObject = iterator.next();
                // An entry with any of the three fields blank is never turned into a CloudCommand.
                if (StringUtils.isBlank(commandObject.getId()) ||
                        StringUtils.isBlank(commandObject.getName()) ||
                        StringUtils.isBlank(commandObject.getState())) {
                    logger.error("processResponse>> Invalid command. Skip and delete command: \n Id: {}, name: {}, state: {}",
                                commandObject.getId(), commandObject.getName(), commandObject.getState());
                    iterator.remove();
                    continue;
                }
                // Only names in the signed-payload set need both certificate and signed payload;
                // any other command passes this check without them.
                if (getCommandsWithSignedPayload().contains(commandObject.getName()) && (StringUtils.isBlank(commandObject.getCertificate()) || StringUtils.isBlank(commandObject.getSignedPayload()))) {
                    logger.error("processResponse>> Invalid command Data.");
                    iterator.remove();
                    continue;
                }
                CloudCommand cloudCommand = new CloudCommand(commandObject.getId(), commandObject.getName(), commandObject.getState(), commandObject);
                cloudCommandList.add(cloudCommand);
            }
        } catch (IOException e1) {
            logger.error("processResponse>> Error while processing command, Exception: {}", e1.getMessage());
        }

        return cloudCommandList;
    }

    /**
     * Builds an object with "commandId" and "status" keys; org.json does not fix the key order in
     * the output.
     */
    private static String getCommandStatusJson(String id, String status) {
        JSONObject json = new JSONObject();
        json.put("commandId", id);
        json.put("status", status);
        return json.toString();
    }

    /**
     * A new set is built on each call, and processResponse calls it once per entry that passes the
     * first check.
     */
    private static Set<String> getCommandsWithSignedPayload() {
        Set<String> commands = new HashSet<>();
        commands.add(APPLY_LICENSE_COMMAND_NAME);
        commands.add(OVERRIDE_LICENSE_COMMAND_NAME);
        return commands;
    }


    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * @return the commandObject
     */
    public CloudCommandObject getCommandObject() {
        return commandObject;
    }

    /**
     * @param commandObject the commandObject to set
     */
    public void setCommandObject(CloudCommandObject commandObject) {
        this.commandObject = commandObject;
    }

    /**
     * Prints only the command object; id, name and state are left out.
     */
    @Override
    public String toString() {
        return "commandData=" + this.getCommandObject() + "]";
    }
}
