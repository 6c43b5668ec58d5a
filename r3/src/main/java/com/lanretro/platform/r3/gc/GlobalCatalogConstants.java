/*
 * Catalog field names and one query parameter key, kept as interface constants for other classes
 * to use.
 */
package com.lanretro.platform.r3.gc;

public interface GlobalCatalogConstants {
    public static final String FIELD_SITE = "site_id";
    public static final String FIELD_RESOURCE_TYPE = "resource_type";
    public static final String FIELD_RESOURCE_ENUM_AMQP_BROKER = "amqp_broker";
    public static final String GLOBAL_CATALOG_PARAMETER_KEY = "key";
}
