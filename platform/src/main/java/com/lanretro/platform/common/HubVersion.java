/*
 * Fixed version numbers for the hub, and the dotted product version string assembled from them.
 */
package com.lanretro.platform.common;

public class HubVersion {

    //bridge version
    public final static int HUB_VERSION_MAJOR = 14;
    public final static int HUB_VERSION_MINOR = 3;
    public final static int HUB_VERSION_MAINTENANCE = 1100;
    public final static int HUB_BUILD_NUMBER = 3521;
    
    /**
     * The order is major, minor, build, maintenance, so this evaluates to "14.3.3521.1100".
     */
    public final static String HUB_PRODUCT_VERSION =
        HUB_VERSION_MAJOR + "." + HUB_VERSION_MINOR + "." + HUB_BUILD_NUMBER + "." + HUB_VERSION_MAINTENANCE;
    
}
