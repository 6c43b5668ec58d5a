package com.lanretro.platform.bridge.command.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lanretro.platform.bridge.command.domain.CloudCommandData;

import org.apache.commons.lang3.StringUtils;

/**
 * TypeReferenceFactory class that returns TypeReference implementation based on
 * supplied commandName.
 *
 */
public class TypeReferenceFactory {

    /**
     * Only the three license command names, compared ignoring case, map to CloudCommandData. A
     * blank or any other name returns null, so callers must handle null.
     */
    public static TypeReference getCommandDataTypeReference(String commandName) {
        if (StringUtils.isBlank(commandName)) {
            return null;
        }

        if (("APPLY_LICENSE".equalsIgnoreCase(commandName)
                || "LICENSE_OVERRIDE".equalsIgnoreCase(commandName)
                || "RESET_LICENSE_OVERRIDE".equalsIgnoreCase(commandName))) {
            return new TypeReference<CloudCommandData>() {
            };
        }

        // Could not determine the TypeReference based on command name supplied.
        return null;
    }
}
