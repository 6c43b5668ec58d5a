package com.lanretro.platform.bridge.tasks;

import com.lanretro.platform.hub.common.HubInstallStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as a base object for bridge-related timer task and provides
 * some common functionality and metadata to subclasses.
 */
public abstract class BridgeTask  extends TimerTask{
	
	protected String taskName = null;
	protected Logger logger = null;
	
	private boolean executed = false;
	private boolean running = false;
	/**
	 * Static, so the flag is shared by every BridgeTask subclass: the install status is written
	 * once per class load, by whichever task runs first.
	 */
	private static boolean requireHubInstallStatusUpdate = true;
	
	/**
	 * Default Constructor
	 */
	public BridgeTask() {
		// The runtime subclass's fully qualified name, which TaskScheduler also uses as the key in
		// its task map.
		taskName = this.getClass().getName();
		logger  = LoggerFactory.getLogger(BridgeTask.class.getName());
	}
	
	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		this.running = true;
		
		// Renames the pool thread this run happens on, and the name stays after run() returns.
		Thread.currentThread().setName(this.taskName);
		
		// mark task to indicate the fact the we have now entered run() method
		// of this object; this may be relevant if task is cancelled
		if(executed)
			executed = false;
		
		// Throwable is caught so nothing escapes run(); a ScheduledExecutorService suppresses all
		// later runs of a periodic task once one run throws.
		try {
			executeTask();
		} catch (InterruptedException ex) {
			logger.error("BridgeTask::run() interrupted : " + ex);
			logger.debug("BridgeTask::run() stack: ", ex);
		} catch (Throwable th) {
			logger.error("BridgeTask::run() error : " + th);
			logger.debug("BridgeTask::run() stack: ", th);
		} finally
		{
			// Set in finally, so executed becomes true even when execute() throws.
			executed = true;
			this.running = false;
		}
	}
	
	/**
	 * Execute task. This method performs common pre-execution logic and then calls execute()
	 * method for subclasse to perform actual task work.
	 * @throws Throwable
	 */
	private void executeTask() throws InterruptedException, Throwable {
		if(requireHubInstallStatusUpdate){
		    logger.info("executeTask>> Hub bridge install status needs to be updated in DB.");
            // Cleared before the call; updateHubInstallStatus sets it again when the write fails, so
            // a failed write is retried on a later run.
            requireHubInstallStatusUpdate = false;
            updateHubInstallStatus();
		}
		execute();
	}
	
	/** 
	 * Updating hub bridge install status to success in DB.  
	 */
	private void updateHubInstallStatus() {
		try{
			logger.info("updateHubInstallStatus>> Updating Hub bridge install status to success in DB.");
			HubInstallStatusDAOImpl hubInstallStatusDao = new HubInstallStatusDAOImpl();
	        // Records INSTALLED under the INSTALL_BRIDGE agent name, timestamped with the current
	        // epoch milliseconds.
	        hubInstallStatusDao.setHubInstallStatusInfo(System.currentTimeMillis(), HubStatusDAOImpl.InstallStatusCode.INSTALLED.getValue(), HubStatusDAOImpl.AgentName.INSTALL_BRIDGE.name());
	        logger.info("updateHubInstallStatus>> Updated Hub bridge install status to success in DB.");
		} catch(Throwable th){
			logger.error("updateHubInstallStatus>> Hub bridge install status update failed. Error: {}", th.getMessage());
			requireHubInstallStatusUpdate = true;
            th.printStackTrace();
		}
	}
	
	/** 
	 * Main body of an extended bridge-related timer task. This method will be wrapped
	 * in an error-handling framework. Implementations must not
	 * call super.
	 */
	protected abstract void execute() throws Throwable;

	/**
	 * Returns string name of this task
	 * @return string task name
	 */
	public String getTaskName() {
		return  taskName;
	}
	
	/**
	 * Returns whether or not task has been executed
	 * @return true if task has been executed, otherwise false
	 */
	public boolean isExecuted() {
		return executed;
	}
	
	/**
	 * Returns whether or not task is in process of running execute().
	 * @return true if task is actively running execute(), otherwise false
	 */
	public boolean isRunning() {
		return running;
	}
}
