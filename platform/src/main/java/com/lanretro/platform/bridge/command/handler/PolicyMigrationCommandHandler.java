/*
 * Handles the SEPM policy migration cloud command. It parses the command's JSON payload into a
 * PolicyMigrationPayload and builds a PolicyDataCollector, which does all SEPM collection in its
 * constructor. It then turns the collected assignments into an import payload and zips the policy
 * XMLs. Both are uploaded through EpmpClientManager, and the method returns "completed" or
 * "failed".
 */
package com.lanretro.platform.bridge.command.handler;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.command.domain.ImportSepmPoliciesPayload;
import com.lanretro.platform.bridge.command.domain.PolicyMigrationCommandData;
import com.lanretro.platform.bridge.command.domain.PolicyMigrationPayload;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyMigrationCommandHandler extends BaseCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(PolicyMigrationCommandHandler.class);
    /**
     * One mapper is reused for every payload this handler parses.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String createCommand(CloudCommand cc) {
        boolean success = false;
        try {
            logger.debug("SEPM_POLICY_MIGRATION command received.", cc);
            PolicyMigrationPayload payload = getCommandData(cc);
            logger.debug("SEPM_POLICY_MIGRATION payload:{}", payload);

            // A null payload means the command carried no data or the JSON could not be read.
            success = payload != null;
            logger.debug("SEPM_POLICY_MIGRATION command response: ", success);
            if (!success) {
                return "failed";
            }

            PolicyDataCollector policyDataCollector = new PolicyDataCollector(payload);
            ImportSepmPoliciesPayload apiPayload = policyDataCollector.createApiPayload();
            boolean apiResult = uploadPoliciesToUpgradeMicroservice(apiPayload, policyDataCollector.getPolicyXMLMap());
            logger.debug("SEPM_POLICY_MIGRATION api call result : " + apiResult);
            // Success needs both a successful upload and a collector status that stayed true.
            success = apiResult && policyDataCollector.isStatus();
        } catch (Exception exception) {
            logger.error("createCommand>> Exception ", exception);
            success = false;
        }

        // Returns "completed" only when every group was collected and the upload reports success.
        // An exception during parsing, collection or upload gives "failed".
        return (success ? "completed" : "failed");
    }

    /**
     * Returns null when the command, its command object or its data is missing, or when parsing
     * fails. The cast expects PolicyMigrationCommandData; any other type throws, and the general
     * catch turns that into null.
     */
    private PolicyMigrationPayload getCommandData(CloudCommand cc) {
        try {
            if (cc != null && cc.getCommandObject() != null && cc.getCommandObject().getData() != null) {
                logger.debug("PolicyMigrationPayload.getCommandData");
                PolicyMigrationCommandData data = (PolicyMigrationCommandData) cc.getCommandObject().getData();
                logger.debug("data : " + data);
                if (data == null) {
                    return null;
                }
                return mapper.readValue(data.getPayload(), PolicyMigrationPayload.class);
            }
            return null;
        } catch (JsonParseException jsonException) {
            logger.error("getCommandData >> failed to parse data payload>> ", jsonException);
        } catch (Exception e) {
            logger.error("getCommandData >> failed to parse data payload>> ", e);
        }
        return null;
    }

    /**
     * Writes one zip entry per map entry, named by the key plus ".xml" and holding the value as
     * UTF-8. For example, policy id "abc" becomes "abc.xml". finish() writes the zip's end records
     * before the bytes are read. Returns null on an IOException.
     */
    private byte[] createZipFile(Map<String, String> data) {
        try {
            try (ByteArrayOutputStream os = new ByteArrayOutputStream(); ZipOutputStream zos = new ZipOutputStream(os)) {
                for (Map.Entry<String, String> record : data.entrySet()) {
                    zos.putNextEntry(new ZipEntry(record.getKey() + ".xml"));
                    byte[] bytes = record.getValue().getBytes("UTF-8");
                    zos.write(bytes, 0, bytes.length);
                    zos.closeEntry();
                }
                zos.finish();
                return os.toByteArray();
            }
        } catch (IOException ex) {
            logger.error("createZipFile >> Exception creating zip file.", ex);
            return null;
        }
    }

    private boolean uploadPoliciesToUpgradeMicroservice(ImportSepmPoliciesPayload payload, Map<String, String> policyXmlFilesData) {
        logger.debug("uploadPoliciesToUpgradeMicroservice >> Starting to upload.");

        try {
            // The zip bytes are passed as returned, including null when zipping failed.
            return EpmpClientManager.uploadPolicyDataToCloud(payload, createZipFile(policyXmlFilesData));
        } catch (Exception ex) {
            logger.error("uploadPoliciesToUpgradeMicroservice >> Exception : ", ex);
        }

        return false;
    }
}
