package com.lanretro.platform.bridge.policy.handler;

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
		// Each key must equal the value the handler's getHandlerFeatureId returns, as it does for
		// the external communication and HID handlers. One instance per feature is shared by every
		// caller.
		registerHandler("8CAC5E54-5F43-4BAB-962F-5D956D1821E4", new ExternalCommunicationHandler());
		registerHandler("A36D2836-4F03-42DE-B55F-3957FC1489C8", new HidPolicyHandler());
        registerHandler("8CAC5E54-5F43-4BAB-962F-5D956D1821E2", new AppControlPolicyHandler());
        registerHandler("D8E810C9-4F31-4EA4-B386-686D01F4B4D8", new ExceptionPolicyHandler());
        registerHandler("225EB6FA-6404-4086-A45F-3C9AB5C21D36", new MemPolicyHandler());
	}
	
	private static void registerHandler(String featureId, BasePolicyHandler handler){
		handlerMap.put(featureId, handler);
	}
	
	public static BasePolicyHandler getHandler(String featureId){
		// Returns null for an unregistered feature id.
		return handlerMap.get(featureId);
	}
	
}
