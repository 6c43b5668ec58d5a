/*
 * Schedules the bridge's periodic tasks on a one-thread ScheduledExecutorService and keeps each
 * returned future in a map keyed by task name, which BridgeTask sets to the class name. The
 * constructor fetches the PeriodicItemsTask and AssetsSyncTask singletons, and startTasks
 * schedules both at a fixed rate in minutes. scheduleTask reschedules the assets task with a new
 * delay, cancelTask stops one task by name, and shutdownTasks stops the executor at framework
 * shutdown.
 */
package com.lanretro.platform.bridge.tasks;

import com.lanretro.lib.msg.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for creating and servicing timer tasks.
 */
public class TaskScheduler {
    private static final int MAX_THREADS = 1;
    private static final int DEFAULT_TIMEOUT_SECONDS = 3;
    
    private static Logger logger = LoggerFactory.getLogger(TaskScheduler.class.getName());
    
    Map<String, ScheduledFuture<?>> taskMap = new HashMap<String, ScheduledFuture<?>>();
    
    /**
     * With one thread the tasks never overlap. A long assets sync delays the periodic items run,
     * and a fixed-rate run that overruns its period starts late rather than concurrently.
     * BridgeTask.run catches every Throwable, so a failing run does not stop later executions.
     */
    final ScheduledExecutorService taskService = Executors.newScheduledThreadPool(MAX_THREADS);
    private PeriodicItemsTask periodicItemsTask;
    private AssetsSyncTask ouSyncTask;
    
    
    public TaskScheduler(Settings config)
    {
        logger.info("TaskScheduler> TaskScheduler>> Timer task for the bridge is initiated.");
        periodicItemsTask = PeriodicItemsTask.getInstance(config);
        ouSyncTask = AssetsSyncTask.getInstance(config);
    }
    
    public void startTasks() {
        logger.info("TaskScheduler> startTasks>> Start tTasks has started.");
        if (periodicItemsTask != null)
        {
            // With the defaults, the first run comes ten minutes after start and then every ten
            // minutes.
            taskMap.put(periodicItemsTask.getTaskName(), taskService.scheduleAtFixedRate(
                                        periodicItemsTask, 
                                        periodicItemsTask.getDelayMinutes(), 
                                        periodicItemsTask.getIntervalPeriod(),
                                        TimeUnit.MINUTES));
        }
        if(ouSyncTask != null) 
        {
            logger.debug("TaskScheduler> startTasks>> AssetsSyncTask delay: {}", BridgeConfigModule.getBridgeConfigModule().getAssetsTaskDelay());
            logger.debug("TaskScheduler> startTasks>> AssetsSyncTask interval: {}", BridgeConfigModule.getBridgeConfigModule().getAssetsTaskInterval());
            // Delay and interval for the assets task come from BridgeConfigModule rather than from
            // the task itself.
            taskMap.put(ouSyncTask.getTaskName(), taskService.scheduleAtFixedRate(
                    ouSyncTask, 
                    BridgeConfigModule.getBridgeConfigModule().getAssetsTaskDelay(), 
                    BridgeConfigModule.getBridgeConfigModule().getAssetsTaskInterval(),
                    TimeUnit.MINUTES));
        }
        if (logger.isInfoEnabled())	logger.info("TaskScheduler> startTasks>> Start tasks shas completed.");
    }
    
    /**
     * Schedule new tasks
     * @param taskName
     * @param delay
     */
    public void scheduleTask(String taskName, int delay)
    {
        logger.info("TaskScheduler> scheduleTask>> Schedule task started.");
        // Only the assets task can be rescheduled. The new future overwrites its map entry, so a
        // later cancelTask reaches only the newest one.
        if (taskName.equals(ouSyncTask.getTaskName())) {
            taskMap.put(ouSyncTask.getTaskName(), taskService.scheduleAtFixedRate(
                    ouSyncTask, 
                    delay, 
                    BridgeConfigModule.getBridgeConfigModule().getAssetsTaskInterval(),
                    TimeUnit.MINUTES));
        } else {
            logger.debug("TaskScheduler> scheduleTask>> Schedule task {} is not scheduled.",taskName);
        }
        logger.info("TaskScheduler> scheduleTask>> Schedule task completed.");
    }
    
    public void cancelTask(String taskName)  throws InterruptedException
    {
        if (logger.isInfoEnabled()) logger.info("TaskScheduler> cancelTask>> Cancel task has started.");
        // The task name is matched case-insensitively, but the map lookup uses the exact string
        // passed in.
        if (periodicItemsTask.getTaskName().equalsIgnoreCase(taskName) &&
                taskMap.containsKey(taskName))
        {
            // The periodic task is cancelled through TimerTask.cancel on the task object, not
            // through its stored future.
            periodicItemsTask.cancel();
        }
        if (ouSyncTask.getTaskName().equalsIgnoreCase(taskName) &&
                taskMap.containsKey(taskName))
        {
            logger.info("TaskScheduler> cancelTask:{}.",taskName);
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            taskMap.get(taskName).cancel(false);
        }
        if (logger.isInfoEnabled()) logger.info("TaskScheduler> cancelTask>> Cancel task has completed.");
    }
    
    /**
     * Centrally shutdown task service. This method must be called during overall framework shutdown.
     */
    public void shutdownTasks() throws InterruptedException {
        if (logger.isInfoEnabled()) logger.info("TaskScheduler> shutdownTasks>> Shutdown tasks initiated.");
        taskService.shutdown();
        // Gives queued work up to three seconds, then shutdownNow interrupts whatever is still
        // running, whether or not the wait timed out.
        taskService.awaitTermination(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        taskService.shutdownNow();
        if (logger.isInfoEnabled()) logger.info("TaskScheduler> shutdownTasks>> Shutdown tasks completed.");
    }
}
