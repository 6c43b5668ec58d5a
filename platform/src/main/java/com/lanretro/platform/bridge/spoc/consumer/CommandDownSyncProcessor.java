/*
 * Runs one pass over the cloud commands. It fetches them, marks each as pending, dispatches each
 * to the handler chosen by its name, then writes each command's resulting state back. One static
 * lock is shared by all instances, so only one pass runs at a time. A caller that finds the lock
 * held returns false at once instead of waiting.
 */
package com.lanretro.platform.bridge.spoc.consumer;

import com.lanretro.platform.bridge.command.handler.BaseCommandHandler;
import com.lanretro.platform.bridge.command.handler.HandlerFactory;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandDownSyncProcessor {
	private static final Logger logger = LoggerFactory.getLogger(CommandDownSyncProcessor.class);
	private List<CloudCommand> cloudCommands = null;
    /**
     * Static so that processors owned by separate consumers still exclude each other.
     */
    private static Lock runLock = new ReentrantLock();

    
    public boolean processSync() {
    	if (runLock.tryLock()) {
    		try {
    			cloudCommands = CloudCommand.getCloudCommands();
    			
    			// Every command is marked pending before any handler runs. An exception in any
    			// pass skips the later passes and makes the method return false.
    			cloudCommands.forEach(cloudCommand -> {
					CloudCommand.updateCommandStatus(cloudCommand.getId(), "pending");
	    		});
    			
	    		cloudCommands.forEach(cloudCommand -> {
	    			BaseCommandHandler handlerFactory = HandlerFactory.getHandler(cloudCommand.getName());
					if (handlerFactory != null) {
						handlerFactory.processCommand(cloudCommand);
					} else {
						logger.warn("CommandDownSyncProcessor> processSync>> No handler for command: "+cloudCommand.getName()+" so skipping with not supported state.");
						// A command with an unknown name gets the notsupported state, which the
						// last pass reports back like any handler result.
						cloudCommand.setState("notsupported");
					}
	    		});
	    		
	    		logger.debug("CommandDownSyncProcessor> processSync>> Processed all commands. Total commands processed: {}", cloudCommands.size());
	    		
	    		// Pushes the state each handler left on its command, only after every command has
	    		// been dispatched.
	    		cloudCommands.forEach(cloudCommand -> {
	    			CloudCommand.updateCommandStatus(cloudCommand.getId(), cloudCommand.getState());
	    		});
				
	    		return true;
    		} catch (Exception ex) {
    			logger.error("CommandDownSyncProcessor> processSync>> Command bump processing failed , Exception: {}", ex.toString());
    			ex.printStackTrace();
    		} finally {
    			// Released in finally so that an exception cannot lock out later syncs.
    			runLock.unlock();
    		}
    	} else {
    		logger.info("CommandDownSyncProcessor> another thread is processing commands, skiping");
    	}
    	logger.info("CommandDownSyncProcessor> command could not be processed");

    	return false;
    }
}
