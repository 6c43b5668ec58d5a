/*
 * Shared constant values for the hub. They cover HTTP status codes, REST path fragments for the
 * SEPM bridge, proxy property keys, Windows policy review field names and delimiters, service and
 * account names, and install locations. Most fields are compile-time constants, so other classes
 * get their values copied in when compiled. HUB_HOME, HUB_BIN and SENSOR_FILE are different: they
 * are computed once, when this class is initialised, from the process environment.
 */
package com.lanretro.platform.common;

import java.io.File;

public class HubConstant{
    /**
     * Standard HTTP status codes as plain ints, so response codes can be compared against them
     * directly without a library enum.
     */
    public static final int HTTP_200_OK = 200;
    public static final int HTTP_401_UNAUTHORIZED = 401;
    public static final int HTTP_207_MULTI_STATUS = 207;
    public static final int HTTP_204_NO_CONTENT = 204;
    public static final int HTTP_302_TEMP_REDIRECT = 302;
    public static final int HTTP_308_PERM_REDIRECT = 308;
    public static final String SEPM_RESPONSE_CODE_FIELD = "responseCode";
    public static final String SEPM_JSON_HARDWARE_KEY = "hardwareKey";

    
    // path, registry constants, bridge conf
    public static final String CLOUD_HUB_INSTALL_DIR_NAME = "Symantec Endpoint Protection Cloud Hub";
    /**
     * Fixed location under the usual Windows program folder. HUB_HOME below builds its location
     * from the ProgramFiles environment variable instead, so the two can differ on a machine with
     * a non-default program folder.
     */
    public static final String DEFAULT_CLOUD_HUB_INSTALL_PATH = "C:\\Program Files\\" + CLOUD_HUB_INSTALL_DIR_NAME;
    public static final String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
    /**
     * A key path relative to a registry hive. The hive name is kept separately in
     * HKEY_LOCAL_MACHINE so the two can be joined.
     */
    public static final String CLOUD_HUB_REG_BASE_PATH = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\sepbridgesrv\\Parameters\\Java";

    // SEPM bridge
    public static final String SEPM_HID_POLICY_TYPE = "hid";
    /**
     * Subtype codes paired with SEPM_HID_POLICY_TYPE, while SEPM_MEM_POLICY_TYPE stands as its own
     * type.
     */
    public static final String SEPM_BLACKLIST_POLICY_SUBTYPE = "bl";
    public static final String SEPM_WHITELIST_POLICY_SUBTYPE = "wl";
    public static final String SEPM_MEM_POLICY_TYPE = "mem";
    public static final String SEPM_CREATE_EXCEPTION_POLICY = "/sepm/api/v1/policies/exceptions";
    public static final String ENROLLED_SEPM_VERSION_DETAILS = "/sepm/api/v1/version";

    public static final String SEPM_CREATE_LICENSE_POLICY = "/sepm/api/v1/policies/licensing";
    public static final String SEPM_COMMAND_LICENSE_OVERRIDE = "/sepm/api/v1/command-queue/license/override";
    public static final String SEPM_COMMAND_LICENSE_RESET = "/sepm/api/v1/command-queue/license/resetoverride";
    /**
     * Ends with an open query parameter, so a caller appends the domain id directly. For example,
     * appending "D1" gives "/sepm/api/v1/cloud/epmp/enroll?domainid=D1".
     */
    public static final String SEPM_COMMAND_ENROLL = "/sepm/api/v1/cloud/epmp/enroll?domainid=";

    public static final String SEPM_EXCEPTION_POLICY_TYPE = "exceptions";
    public static final String SEPM_LICENSING_POLICY_TYPE = "licensing";

    public static final String SEPM_CREATE_HID_POLICY = "/sepm/api/v1/policies/hid";
    public static final String SEPM_CREATE_MEM_POLICY = "/sepm/api/v1/policies/mem";
    public static final String SEPM_QUARANTINE_CLIENTS = "/sepm/api/v1/command-queue/quarantine";
    public static final String SEPM_CASMA_ANALYZE_PATH = "/sepm/api/v1/command-queue/analyze";
    public static final String SOURCE_CLOUD = "SAEP";
    
    public static final String CLOUD_COMMAND_TARGET_ID_FOR_SEPCLIENTS = "devices";
    public static final String CLOUD_COMMAND_TARGET_ID_FOR_SEPMGROUP = "org_units";
    /**
     * Ends with a slash, so an id is concatenated straight on. For example, SEPM_ADMIN_SERVER_URI
     * + "42" gives "/sepm/api/v1/admin/servers/42".
     */
    public static final String SEPM_EXT_SAEP_GROUP_PATH = "/sepm/api/v1/ext/saep/groups/";
    public static final String SEPM_ADMIN_SERVER_URI = "/sepm/api/v1/admin/servers/";
    public static final String SEPM_BULK_DELETE_COMPUTERS = "/sepm/api/v1/computers";
    /**
     * Same string as SEPM_COMMAND_ENROLL. The two names separate the enroll command from the
     * status lookup, but the path is identical.
     */
    public static final String SEPM_GET_ENROLLMENT_STATUS = "/sepm/api/v1/cloud/epmp/enroll?domainid=";
    public static final String SEPM_GET_CLOUD_ENROLLMENT_STATUS = "/sepm/api/v1/cloud/epmp/cloud_enrollment";

    public static final String URL_SEPM_MYCOMPANY_GROUP = "mycompany";
    public static final int CLOUD_LICENSE_POLICY_VERSION = 1;

    //common protocol strings
    public static final String PROTOCOL_HTTP = "http";
    public static final String PROTOCOL_HTTPS = "https";
    
    /**
     * The host and port keys match the standard JDK networking system property names for HTTP and
     * HTTPS proxies.
     */
    public static final String PROP_HTTP_HOST = "http.proxyHost";
    public static final String PROP_HTTP_PORT = "http.proxyPort";
    
    public static final String PROP_HTTPS_HOST = "https.proxyHost";
    public static final String PROP_HTTPS_PORT = "https.proxyPort";
    
    public static final String PROP_PROXY_USER = "http.proxyUser";
    public static final String PROP_PROXY_PASSWORD = "http.proxyPassword";


    /**
     * Held as strings rather than ints, so they can be joined into URLs or used as property values
     * without conversion.
     */
    public static final String HTTP_PORT = "80";
    public static final String HTTPS_PORT = "443";

    public static final long ASSET_SYNC_TASK_WAIT_TIME = 30000L;

    // windows policy review delimiters and field names
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_START = "WPRRSTART:";
    /**
     * Start and end markers that frame a policy review result. Inside the frame, the separator and
     * equals strings below produce text such as "a=1;b=2".
     */
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_END  = ":WPRREND";
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_STATUS = "winPolicyStatus";
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_PRODUCT_TYPE_NAME = "productTypeName";
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_BRIDGE_PRODUCT_TYPE_NAME = "SEP_BRIDGE";
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_PRODUCT_VERSION = "productVersion";    
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_MISSING_ACCOUNT = "missingAccount";
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_USER_RIGHTS_TO_BE_UPDATED  = "userRightsTobeUpdated";

    // property keys and default values  
    // default dir. to hold the windows policy review result files
    // default windows policy review result file-name   
    public static final String PROP_HUB_INSTALL_STATUS_RESULT_DIRECTORY  = "HubInstallStatusResultDir";
    public static final String PROP_HUB_INSTALL_STATUS_RESULT_DIRECTORY_DEFAULT = "WinPolicyReviewResultDir";
    public static final String DEFAULT_HUB_INSTALL_STATUS_RESULT_FILENAME = "WindowsPolicyReview";
    public static final String PROP_HUB_INSTALL_STATUS_RESULT_FILENAME = "HubInstallStatusResult";
    public static final String PROP_HUB_INSTALL_STATUS_RESULT_FILENAME_DEFAULT = "WinPolicyReviewResult";
    public static final String PROP_HUB_UPLOADER_STATUS_RESULT_FILENAME = "uploader-status";
    public static final String ASSET_UPLOADER_LASTRUNTIME = "lastRuntimeAssets";
    public static final String EVENT_UPLOADER_LASTRUNTIME = "lastRuntimeEvents";
    public static final String OPSTATE_UPLOADER_LASTRUNTIME = "lastRuntimeOpstates";
    public static final long PROP_HUB_UPLOADER_STATUS_RESULT_MAX_FILE_SIZE  = 1024000L;
  
    
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_DATA_SEPARATOR = ";";
    public static final String WINDOWS_DOMAIN_POLICY_REVIEW_DATA_EQUALS = "=";
    
    public static final String SEPBRIDGESRV_SERVICE_NAME = "SepBridgeSrv";
    public static final String BRIDGEUPLOADERSRV_SERVICE_NAME = "SepBridgeUploaderSrv";
    /**
     * Windows virtual service account names, formed as "NT SERVICE\" followed by the matching
     * service name above.
     */
    public static final String SEPBRIDGESRV_ACCOUNT_NAME = "NT SERVICE\\SepBridgeSrv";
    public static final String BRIDGEUPLOADERSRV_ACCOUNT_NAME = "NT SERVICE\\SepBridgeUploaderSrv";
    
    /**
     * Three distinct int codes, with zero reserved for the unknown state.
     */
    public static final int UNKNOWN = 0;
    public static final int FAVORABLE = 1;
    public static final int NOT_FAVORABLE = 2;

    public static final String CLOUD_POLICY_DESCRIPTION = "Created automatically by Cloud replication.";
    /**
     * Read from the environment once, during class initialisation. If ProgramFiles is unset,
     * getenv returns null and string concatenation puts the text "null" at the front of the path.
     */
    public static final String HUB_HOME = System.getenv("ProgramFiles") + File.separator + CLOUD_HUB_INSTALL_DIR_NAME;
    /**
     * Derived from HUB_HOME at the same initialisation. For example, with ProgramFiles "C:\Program
     * Files", the result is that folder, then the install directory name, then "\bin".
     */
    public static final String HUB_BIN = HUB_HOME + File.separator + "bin";
    public static final String SENSOR_FILE = HUB_HOME + File.separator + "etc" + File.separator + "sensor.xml";
    
}
