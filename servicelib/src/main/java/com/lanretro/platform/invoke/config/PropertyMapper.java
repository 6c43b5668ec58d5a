package com.lanretro.platform.invoke.config;

import com.lanretro.platform.r3.commons.core.utils.Strings;

import java.io.IOException;

import org.springframework.stereotype.Component;

//Component referenced from the SpEL expressions in ServiceProperties to map JSON property strings
//to RemoteServicesConfigs instances.
@Component
public class PropertyMapper {
    /**
     * Blank input returns null, not an empty config, so an unset property leaves the target field
     * null. Malformed JSON propagates as IOException.
     */
    public RemoteServicesConfigs loadServiceConfig(final String jsonString) throws IOException {
        if (Strings.isBlank(jsonString)) {
            return null;
        }
        
        RemoteServicesConfigs remoteServicesConfigs = new RemoteServicesConfigs();
        remoteServicesConfigs.loadDefaultServiceConfig(jsonString);
        return remoteServicesConfigs;
    }
}
