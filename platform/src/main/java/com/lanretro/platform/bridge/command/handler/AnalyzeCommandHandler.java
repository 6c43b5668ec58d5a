/*
 * Handles an analyze command by decoding its JSON payload into file parameters, resolving the
 * command's device targets through the shared target lookup, and asking the SEPM client manager to
 * analyze that file on those devices. createCommand reports the outcome as the status string
 * "completed" or "failed", which processCommand in the base handler records as the command's
 * state.
 */
package com.lanretro.platform.bridge.command.handler;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.command.domain.AnalyzeCommandData;
import com.lanretro.platform.bridge.command.domain.AnalyzeCommandPayload;
import com.lanretro.platform.bridge.command.domain.FileCommandPayload;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler class for ANALYZE command
 *
 */
public class AnalyzeCommandHandler extends BaseCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(AnalyzeCommandHandler.class);

    @Override
    public String createCommand(CloudCommand cc) {
        logger.info("createCommand>> Processing Analyze command...");
        // Starts true but is overwritten either by the analyze call or by the catch block, so the
        // returned status reflects the last step reached.
        boolean success = true;
        try {
            //Parse command data
            AnalyzeCommandData commandData = (AnalyzeCommandData) cc.getCommandObject().getData();
            //Parse command payload
            AnalyzeCommandPayload payload = parsePayload(commandData);
            FileCommandPayload fileParams = payload.getFilePayload();
            //Get target device list
            Map<String, List<String>> targets = getAllTargetIds(cc);
            // Only device targets are passed on; any org_units entry in the map is ignored here,
            // and when there are no device targets this is null.
            List<String> hardwareKeys = targets.get("devices");
            logger.debug("createCommand>> hardwareKeys: {}", hardwareKeys);

            success = SepmClientManager.getInstance().analyzeClientFilesCasMa(hardwareKeys, fileParams.getFilePath(), fileParams.getSha256(), fileParams.getSearchLocation());
        } catch (Exception ex) {
            logger.error("createCommand>> Failure while creating Analyze command. Exception: {}", ex.getMessage());
            success = false;
        }
        logger.info("createCommand>> Analyze command creation " + (success ? "successful" : "failed"));
        return success ? "completed" : "failed";
    }

    /**
     * Parse command payload.
     *
     * @param data
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    private AnalyzeCommandPayload parsePayload(AnalyzeCommandData data) throws JsonParseException, JsonMappingException, IOException {
        // The payload arrives JSON-escaped inside the command data, so it is unescaped before the
        // blank check and before parsing.
        String payloadJson = StringEscapeUtils.unescapeJson(data.getPayload());
        if (StringUtils.isBlank(payloadJson)) {
            logger.error("parsePayload>> Payload is null.");
            throw new IOException("Payload is null in AnalyzeCommandData: " + data);
        }
        logger.debug("parsePayload>> Processing command json: {}", payloadJson);
        ObjectMapper mapper = new ObjectMapper();
        AnalyzeCommandPayload payload = mapper.readValue(payloadJson, new TypeReference<AnalyzeCommandPayload>() {
        });
        return payload;
    }
}
