/*
 * Handles policy bump messages by running a policy down sync, but only when the cloud is ready and
 * this site is the master site; any other message is dropped with a debug log. The message is
 * decoded to a map only so its entity can be logged before the sync runs.
 */
package com.lanretro.platform.bridge.spoc.consumer;

import com.lanretro.lib.app.ConsumerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes policy bump messages and triggers a policy down sync.
 */
public class PolicyBumpConsumer extends ConsumerModule<Message> {
	private static final Logger logger = LoggerFactory.getLogger(PolicyBumpConsumer.class);
	private PolicyDownSyncProcessor policyDownSyncProcessor = new PolicyDownSyncProcessor();

	public PolicyBumpConsumer(Settings config, Source<Message> source) {
		super(config, source);
	}
	
	@Override
	protected void consume(Message message) throws InterruptedException {
		logger.debug("PolicyBumpConsumer:consume(): New bump message has arrived.");
		if (!AssetsSyncTask.isCloudReady()) {
			logger.debug("PolicyBumpConsumer:consume(): New bump message is dropped, as upload_completion_time(Hub OpState)is not available or zero.");
			return;
		}
		
		if (!AssetsSyncTask.isMasterSite()) {
			logger.debug("PolicyBumpConsumer:consume(): New Policy bump message is dropped, as this site is not the master site.");
			return;
		}
		
		try {
			Object data = message.decode();
			if (data instanceof Map) {
				// The cast is unchecked. A non-string entity value throws ClassCastException on
				// the next line, which skips the sync and is logged by the catch below.
				Map<String, Object> event = (Map<String, Object>) data;
				String entity = (String) event.get("entity");
				logger.info("PolicyBumpConsumer:consume(): Entity: " + entity);
				boolean isSuccess = policyDownSyncProcessor.processSync(true);
				// Unlike the command consumer, a failed sync here is only logged and does not
				// request a resync from AssetsSyncTask.
				if (!isSuccess) {
					logger.error("PolicyBumpConsumer:consume>> Policy bump processing failed for message: {}", message);
				}
			} else {
				logger.error("PolicyBumpConsumer:consume(): Invalid message.");
			}
		} catch (Exception ex) {
			logger.error("PolicyBumpConsumer:consume(): failed. Exception: {}",ex.toString());
		}
	}
}
