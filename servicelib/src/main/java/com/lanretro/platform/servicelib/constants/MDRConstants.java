package com.lanretro.platform.servicelib.constants;

/**
 * Constants for the MDR resources and JSON fields.
 */
public final class MDRConstants {

    /**
     * Every resource path below is built from this version, so changing it moves all of them. For
     * example, RESOURCEMDRBOOTSTRAPUSER resolves to "/v1/mdr/bootstrap/user".
     */
    public static final String MDRVERSION = "v1";
    /**
     * The prefix starts with a slash, and each resource appends segments that also start with one,
     * so joined paths never contain a double slash.
     */
    public static final String MDRVERSIONPREFIXPATH = "/" + MDRVERSION;

    // Root resource.
    public static final String RESOURCEMDR = MDRVERSIONPREFIXPATH + "/mdr";
    // MDR Bootstrap
    public static final String RESOURCEMDRBOOTSTRAP = RESOURCEMDR + "/bootstrap";
    // MDR managed products.
    public static final String RESOURCEMDRMANAGEDPRODUCTS = RESOURCEMDR + "/managed_products";
    // MDR org units.
    public static final String RESOURCEMDRORGUNITS = RESOURCEMDR + "/org_units";
    // MDR roles.
    public static final String RESOURCEMDRROLES = RESOURCEMDR + "/roles";
    // MDR users.
    public static final String RESOURCEMDRUSERS = RESOURCEMDR + "/users";
    // MDR status.
    public static final String RESOURCEMDRSTATUS = RESOURCEMDR + "/status";
    // MDR Bootstrap User
    public static final String RESOURCEMDRBOOTSTRAPUSER = RESOURCEMDRBOOTSTRAP + "/user";
    // MDR Get user by IDP account guid
    public static final String RESOURCEMDRUSERBYACCTGUID = RESOURCEMDR + "/user_by_idp_account_guid";
    // MDR get sp with privileges
    public static final String RESOURCEMDRSPWITHPRIVILEGES = RESOURCEMDR + "/sp_with_privileges";

    // Device.
    public static final String DEVICE = "device";
    // Name.
    public static final String NAME = "name";
    // Installed product.
    public static final String INSTALLEDPRODUCT = "installed_product";
    // MDR overall status.
    public static final String STATUS_KEY_MDR_OVERALL = "mdrOverall";

    // JSON field names.
    public static final String CUSTOMERID = "customer_id";
    public static final String DOMAINID = "domain_id";
    public static final String MDRPASSWORD = "mdr_password";
    public static final String ORGUNITNAME = "org_unit_name";
    public static final String USEREMAIL = "user_email";
    public static final String USERPASSWORD = "user_password";
    public static final String USER_NAME = "user_name";
    public static final String USERUSERID = "user_user_id";
    public static final String ROLENAME = "role_name";
    public static final String ROLEPRIVILEGES = "role_privileges";
    public static final String PERMISSION = "permission";
    /**
     * This is a query-string separator, not a JSON field name like the constants around it.
     */
    public static final String AND = "&";
    public static final String PRODUCTUUID = "product_uuid";

    // Constants.
    public static final String MDR = "mdr";

    // mdr org unit user attributes
    public static final String EMAIL = "email";
    public static final String URI = "uri";
    public static final String USER = "user";

    /**
     * Private constructor.
     */
    private MDRConstants()
    {
    }
}
