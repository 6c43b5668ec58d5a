package com.lanretro.platform.r3.util;

/**
 * The <code>Constants</code> is a class that holds constants used through
 * out the web service project.
 */
public interface Constants {

    /** Configuration property name for the global catalog admin username */
    static final String PROPERTY_GC_USERNAME = "global-catalog.cc_admin.username";

    /** Configuration property name for the global catalog admin password */
    static final String PROPERTY_GC_PASSWORD = "global-catalog.cc_admin.password";

    /** Configuration property name for the RabbitMQ service username */
    static final String PROPERTY_RABBIT_USERNAME = "rabbitmq.epmpi_svc.username";

    /** Configuration property name for the RabbitMQ service password */
    static final String PROPERTY_RABBIT_PASSWORD = "rabbitmq.epmpi_svc.password";

    
    /** Configuration property name for the rabbit MQ retry max recycle limit */
    static final String RETRY_MAX_RETRIES = "max-retries";

    /** Configuration property name for the rabbit MQ retry interval */
    static final String RETRY_INTERVAL = "interval";

    /** Configuration property name for the Blacklisted domains */
    static final String BLACKLIST_DOMAIN = "blacklist_domain";
    

}
