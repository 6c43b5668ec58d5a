/*
 * Collects the relative API paths, query templates, JSON field names, HTTP header names and
 * product status values used with the endpoint management service. Several paths are String.format
 * templates in which %% yields a literal percent sign, so URL-encoded characters survive
 * formatting.
 */
package com.lanretro.platform.bridge.epmpclient;

public class EpmpClientConstant
{
    public static final String ASSET_MASTER_EXTENSION = "/v1/assets/devices/";

    /**
     * Takes sort, offset, limit and a modified timestamp, in that order; for example
     * format(COMPUTER_EXTENSION, "modified", 0, 100, T) ends with (modified%3E%60T%60), the
     * encoded form of modified>`T`.
     */
    public static final String COMPUTER_EXTENSION= "/v1/assets/devices?include=org_unit&sort=%s&offset=%s&limit=%s&where=(source_info~'SEP')+and+(modified%%3E%%60%s%%60)";

    /**
     * Takes four values: the agent status, two product UUIDs for the in-list whose brackets come
     * out encoded as %5B and %5D, and the lower bound on agent_status_modified.
     */
    public static final String V1_DELETE_COMPUTERS = "/v1/assets/devices?include=installed_products&where=(" +
            "included_installed_products.agent_status='%s'" +
            "+and+included_installed_products.product_uuid+in+%%5B'%s','%s'%%5D" +
            "+and+included_installed_products.agent_status_modified%%3E'%s'" +
            ")";

    public static final String OU_ROOT_EXTENSION = "/v1/asset-groups/org_units?where=source_info~'SEP'&root_only=true";
    /**
     * Marks the group id with {} rather than %s, so String.format leaves it unchanged and the id
     * must be substituted some other way.
     */
    public static final String OU_HIERARCHY_EXTENSION = "/v1/asset-groups/{}/groups?resolution_mode=hierarchy";

    public static final String V1_OPSTATES_DEVICES = "/v1/opstates/devices/";

    public static final String COMMAND_EXTENSION = "/v1/endpoint-console/commands/";

    public static final String DOMAIN_ENROLLMENT_STATUS_EXTENSION = "/saep/v1/adminapp/aepcustomer/domains";
    public static final String MIGRATE_POLICIES_EXTENSION = "/saep/v1/upgrade/policy/import/sepm";

    public static final String SEP_UPGRADE_LOCATION_EXTENTION = "/saep/v1/upgrade/location/import/sepm";

    public static final String authServiceUrlExtension = "?response_type=token&refresh=true";

    public static final String EPMP_API_RESULT_STRING = "results";
    public static final String EPMP_API_DOMAIN_STATUS_STRING = "domainStatus";
    public static final String EPMP_API_HUB_SOURCE_ID_STRING = "hubSourceId";
    public static final String EPMP_JSON_SOURCE_INFO = "source_info";
    public static final String EPMP_JSON_SOURCE_NAME = "name";
    public static final String EPMP_JSON_SOURCE_ID = "id";
    public static final String EPMP_JSON_SOURCE_SEP = "SEP";
    public static final String HEADER_CHARSET = "charset";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String UTF8_CHARSET = "utf-8";
    public static final String ACCEPT_HEADER_APPLICATION_JSON = "application/json";
    public static final String CONTENT_TYPE_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String BASIC_PREFIX_STRING = "Basic ";
    public static final String BEARER_PREFIX_STRING = "Bearer ";

    public static final String EPMP_HEADER_CUSTOMER_ID = "x-epmp-customer-id";
    public static final String EPMP_HEADER_DOMAIN_ID = "x-epmp-domain-id";
    public static final String EPMP_HEADER_CLIENT_ID = "x-epmp-client-id";
    public static final String EPMP_HEADER_CLIENT_SECRET = "x-epmp-client-secret";

    /**
     * toString returns the text given to each constant, which matches the constant's name for
     * every value except ATRISK, whose text is AT_RISK; name() and toString() differ only there.
     */
    public enum PRODUCT_STATUS {

        ENROLLING("ENROLLING"),
        PENDING_ENROLL("PENDING_ENROLL"),
        ENROLLED("ENROLLED"),
        ONLINE("ONLINE"),
        UNENROLLED("UNENROLLED"),
        PENDING_UNENROLL("PENDING_UNENROLL"),
        INACTIVE("INACTIVE"),
        COMPROMISED("COMPROMISED"),
        ATRISK("AT_RISK"),
        SECURE("SECURE"),
        UNMANAGED("UNMANAGED"),
        UPGRADE_STARTED("UPGRADE_STARTED"),
        UPGRADE_IMPOSSIBLE("UPGRADE_IMPOSSIBLE"),
        NEW("NEW");

        private final String text;

        private PRODUCT_STATUS(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
