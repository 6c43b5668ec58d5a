/*
 * Handles command bump messages by running one command down sync through its own
 * CommandDownSyncProcessor, whose runs are kept to one at a time by a lock shared with every other
 * processor. Messages are dropped while the cloud is not ready, and their content is only logged,
 * never decoded.
 */
package com.lanretro.platform.bridge.spoc.consumer;

import com.lanretro.lib.app.ConsumerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes command bump messages and triggers a command down sync.
 */
public class CommandBumpConsumer extends ConsumerModule<Message> {
	private static final Logger logger = LoggerFactory.getLogger(CommandBumpConsumer.class);
	private CommandDownSyncProcessor commandDownSyncProcessor = new CommandDownSyncProcessor();

	public CommandBumpConsumer(Settings config, Source<Message> source) {
		super(config, source);
	}
	
	@Override
	protected void consume(Message message) throws InterruptedException {
		logger.warn("CommandBumpConsumer> consume>> New command spoc bump message has arrived.");

		if (!AssetsSyncTask.isCloudReady()) {
			logger.debug("CommandBumpConsumer:consume(): New bump message is dropped, as upload_completion_time(Hub OpState)is not available or zero.");
			return;
		}
		
		try {
			// A false result comes from a failed run or from another thread already holding the
			// sync lock. Either way a later policy-and-command sync is requested from
			// AssetsSyncTask, so the commands can still be picked up.
			boolean isSuccess = commandDownSyncProcessor.processSync();
			if (!isSuccess) {
				AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).needToSyncPolicyAndCommand();
				logger.error("CommandBumpConsumer> consume>> Command bump processing failed for message: {}. Next Asset sync task will try later", message);
			}
		} catch (Exception ex) {
			// Exceptions are logged and swallowed, so consume returns normally.
			logger.error("CommandBumpConsumer> consume>> Command bump processing failed for message: {}, \n Exception: {}", 
					message, ex.toString());
		}
	}
}
