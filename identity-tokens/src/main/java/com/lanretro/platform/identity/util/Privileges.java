/*
 * Lists the named privileges, each pairing the string used to identify it with a human-readable
 * description. The constants are independent: nothing here links one privilege to another, so a
 * description that mentions including another privilege is not enforced by this type.
 */
package com.lanretro.platform.identity.util;

public enum Privileges {
    MANAGE_DOMAIN("manage_domain","Allows any possible operation on any object within a Domain (Org Units, Products, Groups, Events)."),
    VIEW_DOMAIN("view_domain","Allows read operations on any object within a Domain (Org Units, Products, Groups, Events)."),
    MANAGE_ORG_UNITS("manage_org_units", "Allows CRUD operations on any OrgUnit, User or Device. Allows OrgUnit membership operations."),
    VIEW_ORG_UNITS("view_org_units", "Allows read operations on any OrgUnit, User or Device."),
    MANAGE_GROUPS("manage_groups", "Allows CRUD operations on Users and Devices in Static and Dynamic Groups."),
    VIEW_GROUPS("view_groups", "Allows read operations on Users and Devices in Static and Dynamic Groups."),
    MANAGE_PRODUCTS("manage_products", "Allows CRUD operations on all Product and Feature-related objects."),
    VIEW_PRODUCTS("view_products", "Allows read operations on all Product and Feature-related objects."),
    MANAGE_DOMAIN_REPORTS("manage_domain_reports", "Allows CRUD operations on Domain level Reports."),
    VIEW_DOMAIN_REPORTS("view_domain_reports", "Allows read operations on Domain level Reports."),
    VIEW_EVENTS("view_events", "Allows read operations on Events."),
    SEND_USER_MESSAGE("send_user_message", "Allows sending User Messages."),
    CREATE_DEVICES("create_devices", "Allows creating and managing Devices."),
    WRITE_DEVICES("write_devices","Allows R/W operations on Devices and CRUD operations on Products and Features."),
    WRITE_USERS("write_users","Allows R/W operations on Users."),
    WRITE_INSTALLED_PRODUCTS("write_installed_products","Allows R/W operations on installed products and related objects."),
    CREATE_SYSTEM_TOKEN("create_system_token","Allows creating system-scoped, partner-scoped, or customer-scoped Access Tokens."),
    CREATE_PARTNER_TOKEN("create_partner_token","Allows creating partner-scoped or customer-scoped Access Tokens."),
    CREATE_CUSTOMER_TOKEN("create_customer_token", "Allows creating customer-scoped Access Tokens."),
    SCAN_ALL_USERS("scan_all_users","Allows search operations on Users by Email, User ID, and OLP ID."),
    IMPERSONATE("impersonate","Allows getting a standard Access Token for any user/device in the Domain."),
    PROVISION_CUSTOMER("provision_customer","Allows provisioning a new customer in the Global Catalog and MDR. Includes manage_domain."),
    /**
     * The identifying string differs from the constant name here, so code must compare against
     * value(), not name().
     */
    INTERNAL_ACCESS("epmp_internal_access", "Allows internal API calls in EPMP."),
    /**
     * Constant names are singular but the strings are plural ("manage_services", "view_services").
     */
    MANAGE_SERVICE("manage_services", "Allows CRUD operations on configurable services related objects."),
    VIEW_SERVICE("view_services", "Allows read operations on configurable services related objects."),
    FILE_UPLOAD("file_upload", "Allows uploading files"),
    MANAGE_USER_PROFILES("manage_user_profiles", "Allows CRUD operations on user profiles in user directory"),
    VIEW_USER_PROFILES("view_user_profiles", "Allows read operations on user profiles in user directory")
    ;

    /**
     * The identifying string; valueOf works on constant names, so looking up a constant from this
     * string needs a search over values().
     */
    private final String value;
    private final String description;

    Privileges(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String value() { return value; }
    public String getDescription() {return description;}

    /**
     * Returns the identifying string rather than the constant name, so string concatenation and
     * logging yield for example "manage_domain" instead of MANAGE_DOMAIN.
     */
    @Override
    public String toString() {
        return value;
    }
}
