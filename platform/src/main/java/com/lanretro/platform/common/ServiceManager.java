package com.lanretro.platform.common;

import com.lanretro.platform.bridge.tasks.BridgeConfigModule;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For finding out service uris during bootstrap
 */

public class ServiceManager {
    
    private static volatile ServiceManager singleton;

    /**
     * Lazy loading for singleton will need lock, use double check locking
     */
    public static ServiceManager get() {
        if(singleton == null) {
            synchronized(ServiceManager.class) {
                if(singleton == null) {
                    singleton = new ServiceManager();
                }
            }
        }

        return singleton;
    }
    
    //****************** 
    //Service helper
    //******************
    private static final Logger logger = LoggerFactory.getLogger(ServiceManager.class);
    private final String authServicePostFix = "/v1/authentication";
    /**
     * Null until bootstrap sets it. Package-private, so classes in this package can also write it.
     */
    String bsMicroServiceUri = null;
    /**
     * Get auth service uri
     */
	public String getAuthService() {
        //get from micro service server uri
        String authServiceUrl = getMicroServicesServerUri()+authServicePostFix;
        logger.debug("getAuthService() > Auth Service URI from bridge config: {}", authServiceUrl);
        return authServiceUrl;
	}

    /**
     * Get micro services server uri, falling back to the bridge config when bootstrap gave none
     */
    public String getMicroServicesServerUri() {
        logger.debug("getMicroServicesServerUri() > Micro Service server URI received from bootstrap: {}", bsMicroServiceUri);
        // A null or empty value falls back to the bridge config. The result is cached here, so
        // later calls skip the config unless the cached value is empty again.
        if(StringUtils.isEmpty(bsMicroServiceUri)) {
            bsMicroServiceUri = BridgeConfigModule.getBridgeConfigModule().getMicroservicesServerUrl();
            logger.debug("Using micro server Url received from Server settings"+bsMicroServiceUri);
        }
        return bsMicroServiceUri;
    }

    /**
     * Passing null or empty makes the next getMicroServicesServerUri read the bridge config.
     */
    public void setMicroServicesServerUri( String microServiceUri ) {
        this.bsMicroServiceUri = microServiceUri;
    }

    /**
     * Lazy loading singleton
     */
    private ServiceManager() {
    }
}
