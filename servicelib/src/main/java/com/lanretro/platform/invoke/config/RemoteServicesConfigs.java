/*
 * Parses a JSON object of service name to settings into a map with Jackson, and can overlay
 * another instance's entries onto it. Callers load defaults with loadDefaultServiceConfig, then
 * merge overrides with updateServiceConfig; both return this for chaining.
 */
package com.lanretro.platform.invoke.config;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class RemoteServicesConfigs {
    private Map<String, RemoteServiceConfig> serviceConfig;
    
    public Map<String, RemoteServiceConfig> getServiceConfig() {
        return serviceConfig;
    }
   
    
    private void setServiceConfig(String jsonString) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<Map<String, RemoteServiceConfig>> typeRef = new TypeReference<Map<String,RemoteServiceConfig>>() { };
        // Replaces the whole map on each call, and a JSON null literal leaves it null.
        serviceConfig = mapper.readValue(jsonString, typeRef);
    }
   
    private void updateFrom(RemoteServicesConfigs other) {
        // An override with no entries leaves this map unchanged.
        if (other.serviceConfig != null && other.serviceConfig.size() > 0) {
            other.serviceConfig.forEach((name, config) -> {
                // A same-named entry replaces the existing config whole, not field by field; an
                // override for "billing" with only httpProps drops the default's amqpProps.
                serviceConfig.put(name, config);
            });
        }
    }
   
    public RemoteServicesConfigs updateServiceConfig(RemoteServicesConfigs remoteServicesConfigs) throws JsonParseException, JsonMappingException, IOException {
        if (remoteServicesConfigs != null) {
            updateFrom(remoteServicesConfigs);
        }
        
        return this;
    }
    
    public RemoteServicesConfigs loadDefaultServiceConfig(String jsonString) throws IOException {
        this.setServiceConfig(jsonString);

        return this;
    }
   
}
