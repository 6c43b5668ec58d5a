/*
 * Maps cloud policy feature ids to the single handler instance that processes each feature. The
 * static block fills the map once when the class loads, and getHandler is the lookup callers use
 * afterwards.
 */
package com.lanretro.platform.bridge.policy.handler;

import com.lanretro.platform.bridge.spoc.consumer.CloudPolicy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerFactory {
	
	// Map of cloud policy feature id and policy handler.
	// Note: New policy Handlers should be registered in this map.
	private static Map<String, BasePolicyHandler> handlerMap = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(HandlerFactory.class);
	static{
		// Each feature id gets one shared handler object, so per-instance state such as a
		// handler's scratch sets is shared by every caller. Registering an id twice would replace
		// the earlier handler.
		registerHandler(CloudPolicy.AGENT_FRAMEWORK_ID, new ExternalCommunicationHandler());
		registerHandler(CloudPolicy.MALWARE_PROTECTION_ID, new HidPolicyHandler());
        registerHandler(CloudPolicy.APP_CONTROL_ID, new AppControlPolicyHandler());
        registerHandler(CloudPolicy.EXCEPTION_ID, new ExceptionPolicyHandler());
        registerHandler(CloudPolicy.EXPLOIT_PROTECTION_ID, new MemPolicyHandler());
	}
	
	private static void registerHandler(String featureId, BasePolicyHandler handler){
		handlerMap.put(featureId, handler);
	}
	
	/**
	 * Returns null for a feature id that has no registered handler.
	 */
	public static BasePolicyHandler getHandler(String featureId){
		return handlerMap.get(featureId);
	}
	
}
