/*
 * Applies a license to SEPM by creating a licensing policy through SEPM's local REST API and
 * assigning it to the SEPM groups named by the command's targets. consumeLicenseCommand drives the
 * flow: it reuses a policy id already recorded for the same signed payload or else calls
 * createLicensePolicy. It then hands the id to assignLicensePolicy, which resolves targets through
 * the base handler and assigns the policy to each group through the SEPM client manager. The
 * instance map from signed payload to policy id is the only state kept between calls, so a
 * repeated command skips creation and only retries assignment.
 */
package com.lanretro.platform.bridge.command.handler;

import com.lanretro.platform.bridge.command.domain.CloudCommandObject;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyLicenseCommandHandler extends BaseLicenseCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(ApplyLicenseCommandHandler.class);
    //a map to mark if the command has already executed or not so we dont create multiple create license policy command
    private Map<String, String> createdPolicyMap = new HashMap<>();

    public ApplyLicenseCommandHandler() {
        super();
    }

    /**
     * Consume 'Apply License' commands and create SEPM licensing policy.
     */
    @Override
    public boolean consumeLicenseCommand(CloudCommand command) {

        logger.info("consumeLicenseCommand>> Processing APPLY LICENSE command...");
        boolean commandProcessedSuccessfully = false;

        CloudCommandObject co = command.getCommandObject();

            // A missing command object or signed payload fails the command at once, since the
            // signed payload is the key for spotting repeats.
            if (co != null && co.getSignedPayload() != null) {
                
                String sepmLicensePolicyId = null;
                
                // On a repeat of the same signed payload the stored id is reused, so only the
                // group assignment runs again.
                if (createdPolicyMap.containsKey(co.getSignedPayload())) {
                    
                    sepmLicensePolicyId = createdPolicyMap.get(co.getSignedPayload());
                    logger.info("consumeLicenseCommand>> the command {} already exists, skip creation", sepmLicensePolicyId);
                    
                } else {
                    //create license policy
                    sepmLicensePolicyId = createLicensePolicy(command);
                    
                    //if policy id is blank, return false
                    if (StringUtils.isBlank(sepmLicensePolicyId)) {
                        return commandProcessedSuccessfully;
                    } else {
                        //store it to the map
                        createdPolicyMap.put(co.getSignedPayload(), sepmLicensePolicyId);
                    }

                }
                 
                 //assign the policy to groups
                 if(StringUtils.isBlank(sepmLicensePolicyId)){
                    logger.error("consumeLicenseCommand>> Could not create license policy. sepmLicensePolicyId: {}", sepmLicensePolicyId);
                }
                else {
                    
                    // The command succeeds only if assignment succeeds; a created but unassigned
                    // policy still leaves the command failed.
                    commandProcessedSuccessfully = assignLicensePolicy(command, sepmLicensePolicyId);
                    
                    logger.warn("consumeLicenseCommand>> License policy is created policyId: {}. Policy assignment succeeded?: {}", sepmLicensePolicyId, commandProcessedSuccessfully);
                }
            }
            else {
                return commandProcessedSuccessfully;
            }
        logger.info("consumeLicenseCommand>> Processing APPLY LICENSE command done!");
        return commandProcessedSuccessfully;
    }

    /**
     * Parse policy JSON, create it in SEPM.
     *
     * @return string
     */
    private String createLicensePolicy(CloudCommand cloudCommand) {
    	
        String sepmLicensePolicyId = null;

        // A blank token, blank policy JSON, a non-success HTTP status, or an SQL or IO failure all
        // end in a null return, which consumeLicenseCommand treats as failure.
        try{
	        String token = OAuthUtil.getInstance().getBridgeAccessToken(true);
	        logger.debug("createLicensePolicy>> SEPM token retrieval succeeded ?: {}", (token != null));
	
	        if (!StringUtils.isBlank(token)) {
	
	            // getLicensePolicyJson comes from the base license handler and supplies the
	            // request body sent to SEPM.
	            String sepmLicensePayload = getLicensePolicyJson(cloudCommand);
	
	            if (StringUtils.isBlank(sepmLicensePayload)) {
	                logger.error("createLicensePolicy>> Can't retrieve SEPM License policy from given policy JSON.");
	            } else {
	
	                // The policy is posted to the SEPM API on localhost, on the port taken from
	                // the bridge configuration, using the SEPM HTTP client held by the client
	                // manager.
	                HttpPost request = new HttpPost("https://localhost:" + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/policies/licensing");
	                HttpUtil.setRequestHeaders(request, token);
	                request.setEntity(new StringEntity(sepmLicensePayload, ContentType.APPLICATION_JSON));
	
	                try (CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request, HttpClientContext.create())) {
	                    int statusCode = httpResponse.getStatusLine().getStatusCode();
	                    logger.debug("createLicensePolicy>> Http response statusCode: {}", statusCode);
	                    // A 409 Conflict is handled like 201 Created: in both cases the policy id
	                    // is read from the Location header.
	                    if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_CONFLICT) {
	                        String sepmPolicyId = httpResponse.getFirstHeader("Location").getValue();
	                        if (StringUtils.isBlank(sepmPolicyId)) {
	                            logger.error("createLicensePolicy>> SEPM License policy Id is null or empty.");
	                        } else {
	                            // Keeps the text after the last slash of the Location value, e.g.
	                            // a value ending in /policies/licensing/ABC123 yields ABC123; with
	                            // no slash, lastIndexOf returns -1 and the whole value is kept.
	                            String policyId = sepmPolicyId.substring(sepmPolicyId.lastIndexOf("/") + 1, sepmPolicyId.length());
	                            logger.info("createLicensePolicy>> SEPM License policy Id(raw): {}, policy Id: {}", sepmPolicyId, policyId);
	                            sepmLicensePolicyId = policyId;
	                        }
	                    } else {
	                        logger.info("createLicensePolicy>> Invalid Response, reason phrase: {}", httpResponse.getStatusLine().getReasonPhrase());
	                    }
	                }
            }
        }
        }catch(SQLException| IOException ex) {
            logger.error("createLicensePolicy>> Create License command failed. Exception: {} \n Error: {}",ex.getMessage() , StringUtil.getFullStackTrace(ex));
        }
        return sepmLicensePolicyId;
    }

    /**
     * Assign SEPM licensing policy to SEPM Groups.
     *
     * @param cloudCommand
     * @param sepmLicensePolicyId
     * @return
     */
    private boolean assignLicensePolicy(CloudCommand cloudCommand, String sepmLicensePolicyId) {
        // Starts true and is only ever lowered, so any failing step below makes the whole
        // assignment fail.
        boolean assignPolicySuccess = true;
        if (StringUtils.isBlank(sepmLicensePolicyId)) {
            logger.error("assignLicensePolicy>> Provided license policy Id is invalid. sepmLicensePolicyId: {}", sepmLicensePolicyId);
            assignPolicySuccess = false;
        } else {
            List<String> hardwareKeys = null, sepmGroupIds = null;
	       try{	
	            Map<String, List<String>> targetIds = getAllTargetIds(cloudCommand);
	            hardwareKeys = targetIds.get("devices");
	            sepmGroupIds = targetIds.get("org_units");
	            logger.debug("assignLicensePolicy>> HardwareKeys: {}, \n sepmGroupIds: {}", hardwareKeys, sepmGroupIds);
	
	            // Device targets make the command fail, because licensing policies are only
	            // assigned to groups here; group targets present alongside devices are still
	            // assigned.
	            if (hardwareKeys != null) {
	                logger.error("assignLicensePolicy>> Assigning license policy [sepmLicensePolicyId: {}] to "
	                        + "device(s) [hardwareKeys: {}] is not supported."
	                        + " Marking this command [commandId: {}] as failed.",
	                        sepmLicensePolicyId, hardwareKeys, cloudCommand.getId());
	                assignPolicySuccess &= false;
	            }
	
	            // With neither devices nor groups the result stays true, so the command is
	            // reported successful without any assignment.
	            if (sepmGroupIds != null) {
	                boolean success = assignPolicyToGroups(sepmLicensePolicyId, sepmGroupIds);
	                logger.debug("assignLicensePolicy>>Status of assign policy to groups: {}", success);
	                assignPolicySuccess &= success;
	            } else {
	                logger.warn("assignLicensePolicy>> no target group found");
	            }
        	} catch (SQLException | IOException | IllegalStateException ex) {
            		logger.error("assignLicensePolicy>> Could not assign policy: {}, to \n sepmGroupIds: {}", sepmLicensePolicyId, sepmGroupIds);
            		assignPolicySuccess = false;
        	}
	
        }
        return assignPolicySuccess;
    }

    

    /**
     * Assign the licensing policy to each of the given SEPM groups.
     *
     * @param sepmLicensePolicyId
     * @param targetIds
     * @return
     */
    private boolean assignPolicyToGroups(String sepmLicensePolicyId, List<String> targetIds) {

        logger.debug("assignPolicyToGroups>> Assigning licensing policy [Id: {}] to sepm group(s)", sepmLicensePolicyId);
        boolean assignPolicyToAllGroupsSucceded = true;

        if (StringUtils.isBlank(sepmLicensePolicyId)) {
            logger.error("assignPolicyToGroups>> SEPM license policy Id is blank.");
            return false;
        }

        // A blank group id marks the result as failed, but the loop continues so every other group
        // is still tried.
        for (String groupId : targetIds) {
            if (StringUtils.isBlank(groupId)) {
                logger.error("assignPolicyToGroups>> Group Id is blank.");
                assignPolicyToAllGroupsSucceded = false;
                continue;

            }
            boolean success = assignPolicyToGroup(groupId, sepmLicensePolicyId, "licensing", null);

            logger.warn("assignPolicyToGroups>> Assigning SEPM policy [Id: {}] to SEPM group [Id: {}] is " + (success ? "succeeded." : "failed."), sepmLicensePolicyId, groupId);
            // The non-short-circuit AND keeps the loop going after a failure while remembering it;
            // e.g. results true, false, true give false.
            assignPolicyToAllGroupsSucceded = assignPolicyToAllGroupsSucceded & success;
        }

        return assignPolicyToAllGroupsSucceded;
    }
    
    /**
     * Called from assignPolicyToGroups with the policy type "licensing" and no subtype; the SEPM
     * client manager performs the assignment and returns whether it succeeded.
     */
    public boolean assignPolicyToGroup(String sepmGroupId, String sepmPolicyId, String policyType, String policySubType) {
		logger.debug("assignPolicyToGroup>> Assigning policyId:{} (type:{} subType:{}) to sepmGroup:{} " , sepmPolicyId, policyType, policySubType, sepmGroupId);
		return SepmClientManager.getInstance().assignPolicyToGroup(sepmGroupId, sepmPolicyId, policyType, policySubType);
	}
    
}
