/*
 * Maps command names to handler instances that are built once when the class loads. getHandler
 * returns the shared instance for a name, or null for an unknown name. Any state a handler keeps
 * in fields is shared by every command of that name.
 */
package com.lanretro.platform.bridge.command.handler;

import java.util.HashMap;
import java.util.Map;

public class HandlerFactory {

    /**
     * Filled only by the static block; registering a name twice would replace the earlier handler.
     */
    private static Map<String,BaseCommandHandler> handlerMap = new HashMap<>();

    static {
        registerHandler("APPLY_LICENSE", new ApplyLicenseCommandHandler());
        registerHandler("LICENSE_OVERRIDE", new OverrideLicenseCommandHandler());
        registerHandler("RESET_LICENSE_OVERRIDE", new ResetLicenseCommandHandler());
        registerHandler("UNENROLL_HUB", new UnenrollHubCommandHandler());
        registerHandler("CLOUD_MODE", new CloudModeCommandHandler());
        registerHandler("FN_SUBMISSION", new QuarantineCommandHandler());
        registerHandler("ANALYZE", new AnalyzeCommandHandler());
        registerHandler("SEPM_POLICY_MIGRATION", new PolicyMigrationCommandHandler());
        registerHandler("SEPM_LOCATION_MIGRATION", new LocationMigrationCommandHandler());
    }

    private static void registerHandler(String commandName, BaseCommandHandler handler) {
        handlerMap.put(commandName, handler);
    }

    public static BaseCommandHandler getHandler(String commandName) {
        // The lookup is an exact, case-sensitive key match.
        return handlerMap.get(commandName);
    }

}
