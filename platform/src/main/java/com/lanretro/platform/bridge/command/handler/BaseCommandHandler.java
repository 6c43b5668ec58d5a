/*
 * Provides the shared flow for cloud commands sent to SEPM: processCommand checks the command, its
 * object and its data, calls the subclass's createCommand, and records the returned status on the
 * command. getAllTargetIds turns the command's JSON target list into a map of SEPM hardware keys
 * under "devices" and SEPM group ids under "org_units". It takes ids straight from a target's
 * source info when present, and otherwise looks up the SEPM group mapped to the target id. That
 * lookup may trigger an immediate asset sync and block until it finishes. parseCommandTarget does
 * the JSON decoding used by both processCommand and getAllTargetIds.
 */
package com.lanretro.platform.bridge.command.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.command.domain.CloudCommandData;
import com.lanretro.platform.bridge.command.domain.CloudCommandObject;
import com.lanretro.platform.bridge.command.domain.CloudCommandTarget;
import com.lanretro.platform.bridge.common.domain.Sources;
import com.lanretro.platform.bridge.policy.domain.Properties;
import com.lanretro.platform.bridge.policy.domain.SepmGroup;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.bridge.tasks.TaskScheduler;
import com.lanretro.platform.common.HubConstant;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply createCommand, which must return "completed" for processCommand to report
 * success; any other string, including null, counts as failure.
 */
public abstract class BaseCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(BaseCommandHandler.class);

    public boolean processCommand(CloudCommand command) {
        logger.info("processCommand>> Processing command...");
        // Defaults to failed so every early validation failure is recorded as a failed state.
        String commandStatus = "failed";
        if (command == null || StringUtils.isBlank(command.getId())) {
            logger.error("processCommand>> Invalid command. " + (command == null ? "Command is null." : ("Command Id is null.")));
        } else {
            //Get cloud command object
            CloudCommandObject commandObject = command.getCommandObject();
            if (commandObject == null) {
                logger.error("processCommand>> Command object is null.");
            } else {
                // UNENROLL_HUB, matched ignoring case, is the only command allowed to carry no
                // data, and target parsing is skipped for it.
                boolean isUnenrollHubCommand = StringUtils.equalsIgnoreCase("UNENROLL_HUB", commandObject.getName());
                
                CloudCommandData commandData = commandObject.getData();
	                if (commandData == null && !isUnenrollHubCommand) {
	                    logger.error("processCommand>> Command data is null.");
	                } else {
	                    //Get command targets
	                    if(!isUnenrollHubCommand) {
		                    // Targets are parsed here only to warn when none are present; the
		                    // command goes ahead either way, and subclasses resolve the targets
		                    // themselves.
		                    List<CloudCommandTarget> targets = parseCommandTarget(commandData);
		                    if (targets == null || targets.size() == 0) {
		                        logger.warn("processCommand>> Command targets are null or empty. Default target is My company");
		                    }
	                    }
	
	                    commandStatus = createCommand(command);
	                }
	            }
        	}
	        // The state is set even when validation failed, so a non-null command with a blank id
	        // or a missing object ends up in the failed state.
	        if (command == null) {
	            logger.error("processCommand>> Processing command is null.");
	        } else {
	            command.setState(commandStatus);
	        }

        logger.info("processCommand>> Processing command done!");

        // Whitespace and case are ignored, so " Completed " also counts as success.
        return !StringUtils.isEmpty(commandStatus) && commandStatus.trim().equalsIgnoreCase("completed") ? true : false;
    }

    /**
     * Override in sub classes.
     *
     * @param command
     * @return
     */
    public abstract String createCommand(CloudCommand command);

    /**
     * Extract all target ids from command targets
     *
     * @param cloudCommand cloud command holding the targets
     * @return target id map, containing device and ou ids.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalStateException
     */
    public Map<String, List<String>> getAllTargetIds(CloudCommand cloudCommand) throws SQLException, IOException, IllegalStateException {
        // The map is returned empty when the command, its object or its data is null, and a key is
        // added only when its list is non-empty, so callers get null for a target type with no
        // ids.
        Map<String, List<String>> targetIdMapping = new HashMap<>();

        //Get targets from cloud command
        if (cloudCommand != null && cloudCommand.getCommandObject() != null && cloudCommand.getCommandObject().getData() != null) {
        
        CloudCommandData commandData = cloudCommand.getCommandObject().getData();
        List<CloudCommandTarget> cloudCommandTargets = parseCommandTarget(commandData);
        // A null result with a non-blank target string means the JSON failed to parse, which is an
        // error; a blank target string instead falls through to the no-target handling below.
        if (cloudCommandTargets == null && StringUtils.isNotBlank(StringEscapeUtils.unescapeJson(commandData.getTargets()))) {
            throw new IllegalStateException("Couldn't parse command targets.");
        }
        List<String> hardwareKeys = new ArrayList<>();
        List<String> sepmGroupIds = new ArrayList<>();
        SepmClientManager sepmClientManager = SepmClientManager.getInstance();
        SepmGroup sepmGroup = null;

        if (cloudCommandTargets != null && cloudCommandTargets.size() != 0) {

            logger.info("getAllTargetIds>> Retrieving command targets..");
            for (CloudCommandTarget cloudCommandTarget : cloudCommandTargets) {
                String targetId = cloudCommandTarget.getId();
                String targetType = cloudCommandTarget.getType();
                Sources source = cloudCommandTarget.getSourceInfo();

                // A source id on the target means the id comes from SEPM itself, so it is used
                // directly instead of being looked up.
                if (source != null && !StringUtils.isBlank(source.getId())) {
                    //Source info is available in cloud command. This means master is SEPM.
                    logger.info("getAllTargetIds>> Master is SEPM. targetId: {}, targetType: {}, source: {}", targetId, targetType, source);

                    // A blank or unknown target type aborts the whole lookup with an exception,
                    // while an unmapped cloud group below is only skipped.
                    if (StringUtils.isBlank(targetType)) {
                        logger.error("getAllTargetIds>> Master is SEPM. targetType" + "cannot be null or empty in this case. Skipping this targetId: {}", targetId);
                        throw new IllegalStateException("Invalid targetType for targetId: " + targetId + "." + " TargetType cannot be null or empty.");
                    }

                    if (targetType.equalsIgnoreCase("devices")) {

                        String hardwareKey = source.getId();
                        if (StringUtils.isBlank(hardwareKey)) {
                            logger.error("getAllTargetIds>> Master is SEPM. Target type is devices. Source Id cannot be null or empty in this case. Skipping this targetType: {}", targetType);
                            continue;
                        }
                        hardwareKeys.add(hardwareKey);

                    } else if (targetType.equalsIgnoreCase("org_units")) {
                        if (StringUtils.isNotBlank(source.getId())) {
                            sepmGroupIds.add(source.getId());
                        } else {
                            logger.error("getAllTargetIds>> Master is SEPM. Target type is OU. Still source id is null. Skipping this targetId: {}", targetId);
                        }
                    } else {
                        logger.error("getAllTargetIds>> Master is SEPM. Unknown targetType {}. Skipping this targetId: {}", targetType, targetId);
                        throw new IllegalStateException("Invalid targetType: " + targetType + " for targetId: " + targetId);
                    }

                } else {
                    //Source info is NOT available in cloud command. This means master is CLOUD.
                    //In this case targetId is the epmp group id.
                    logger.info("getAllTargetIds>> Master is CLOUD. targetId: {}, targetType: {}", targetId, targetType);
                    //Look up the sepm group mapped to the epmp group id
                    sepmGroup = getSepmGroup(sepmClientManager, targetId);

                    // A target with no mapped SEPM group, even after the sync retry in
                    // getSepmGroup, is skipped with a warning, so the map may hold fewer groups
                    // than the command named.
                    if (sepmGroup == null) {
                        logger.warn("getAllTargetIds>> Couldn't find SEPM group, for epmpGroupId: {} "
                                + "in SEPM. skip it.", targetId);
                        continue;
                    }
                    logger.debug("getAllTargetIds>> Found SEPM group, groupId: {} for epmpGroupId: {} in SEPM.", sepmGroup.getId(), targetId);
                    validateAndAddGroupId(sepmGroupIds, sepmGroup);
                }
            }
        } else if (cloudCommand.getName().equalsIgnoreCase("APPLY_LICENSE")) {

            // With no targets, an APPLY_LICENSE command defaults to the My Company group, and a
            // missing My Company group is an error; other commands get no ids.
            logger.info("getAllTargetIds>> Processing APPLY_LICENSE, No targets detected, retrieving My Company id.");
            sepmGroup = sepmClientManager.getSepmGroupForMyCompany();
            if (sepmGroup == null) {
                logger.error("getAllTargetIds>> Couldn't find 'My Company' group.");
                throw new IllegalStateException("Couldn't find 'My Company' group.");
            }
            validateAndAddGroupId(sepmGroupIds, sepmGroup);

        } else {
            logger.error("getAllTargetIds>> The payload does not contain the targets, payload:{}", cloudCommand);
        }

        if (hardwareKeys.size() > 0) {
            targetIdMapping.put("devices", hardwareKeys);
        }
        if (sepmGroupIds.size() > 0) {
            targetIdMapping.put("org_units", sepmGroupIds);
        }
        }
        return targetIdMapping;
    }

    /**
     * Returns null when the data is null, the unescaped targets are blank, or the JSON cannot be
     * parsed, so a null result alone does not tell these cases apart.
     */
    public List<CloudCommandTarget> parseCommandTarget(CloudCommandData commandData) {
        if (commandData == null) {
            logger.error("parseCommandTarget>> commandData is null.");
            return null;
        }

        //Parse command targets
        String commandTargetJson = StringEscapeUtils.unescapeJson(commandData.getTargets());
        if (StringUtils.isBlank(commandTargetJson)) {
            logger.error("parseCommandTarget>> commandTargetJson is null. commandData: {}", commandData);
            return null;
        }
        logger.debug("getAllTargetIds>> Processing command json: {}", commandTargetJson);

        ObjectMapper mapper = new ObjectMapper();
        // Lets a single target object stand for a one-element list, so both {...} and [{...}]
        // decode to a list.
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        List<CloudCommandTarget> cloudCommandTargets = null;
        try {
            cloudCommandTargets = mapper.readValue(commandTargetJson, new TypeReference<List<CloudCommandTarget>>() {
            });
        } catch (IOException ex) {
            // Parse errors are logged and swallowed; getAllTargetIds detects them by comparing the
            // null result with the raw target string.
            logger.error("parseCommandTarget>> cloudCommandTargets parsing. Exception: {}" , ex.getMessage());
        }

        return cloudCommandTargets;
    }

    protected String getPolicyName(Properties cloudProperties, String commandId) {
        if (cloudProperties != null) {
            // E.g. a policy name of Default and a version of 3 give "Default v3"; null properties
            // give an empty string.
            return cloudProperties.getPolicyName() + " v" + cloudProperties.getVersion();
        }
        return "";
    }
    
    /**
     * Looks up the SEPM group mapped to a cloud group id. On a miss, when the asset sync task
     * reports it has executed, it reruns the sync straight away and waits for it, so that a newly
     * created group can be found.
     */
    private SepmGroup getSepmGroup(SepmClientManager sepmClientManager, String epmpGroupId) throws SQLException, IOException {
        SepmGroup sepmGroup = sepmClientManager.getSepmGroup(epmpGroupId);
        AssetsSyncTask assetsSync = AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings());
        try {
            if (sepmGroup == null && assetsSync.isExecuted()) {
                //create the task to be run at current time in case of immediate sepm group sync
                TaskScheduler scheduler = BridgeConfigModule.getBridgeConfigModule().getTaskScheduler();
                // The pending run is cancelled before scheduling with zero delay, so the sync
                // starts now instead of at its next planned time.
                scheduler.cancelTask(assetsSync.getTaskName());
                scheduler.scheduleTask(assetsSync.getTaskName(), 0);

                //wait in 30 second steps until assets sync is complete
                do {
                    // Sleeps at least once, then keeps polling until the sync task reports it has
                    // executed; this blocks the calling command thread for the whole sync.
                    Thread.sleep(HubConstant.ASSET_SYNC_TASK_WAIT_TIME);
                } while (!assetsSync.isExecuted());
                // Looked up again after the sync; it may still be null, which the caller treats as
                // a target to skip.
                sepmGroup = sepmClientManager.getSepmGroup(epmpGroupId);
            }
        } catch (InterruptedException ie) {
            logger.error("getSepmGroup>> Couldn't find SEPM group for epmpGroupId: {} "
                    + "in SEPM. Error: {}", epmpGroupId, ie.getMessage());
            // Restores the interrupt flag before turning the interruption into an
            // IllegalStateException, which callers of getAllTargetIds catch as a target lookup
            // failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for assets sync.", ie);
        }
        return sepmGroup;
    }

    /**
     * Validate the group and add the group id to the list 
     * 
     * @param sepmGroupIds list of sepm group ids
     * @param sepmGroup    sepm group object to be validated and added 
     */
	private void validateAndAddGroupId(List<String> sepmGroupIds, SepmGroup sepmGroup) {
		
		String groupId = sepmGroup.getId();
		// A group without an id aborts the whole target lookup instead of being skipped, unlike an
		// unmapped group.
		if (StringUtils.isBlank(groupId)) {
		    logger.error("validateAndAddGroupId>> Group Id is null or empty.");
		    throw new IllegalStateException("Couldn't find group Id.");
		}
		
		sepmGroupIds.add(groupId);
	}
}
