package com.lanretro.platform.common;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * Lets a recurring action run at most once per interval; each successful check restarts the
 * interval.
 */
public class TimedTrigger
{
  private final long triggerMilliseconds;
  private long      lastStatsLogTime;

  public TimedTrigger(long triggerInterval, TimeUnit timeUnit, boolean alwaysTriggerFirstTime)
  {
    this.triggerMilliseconds = timeUnit.toMillis(triggerInterval);

    // if alwaysTriggerFirstTime is set, initialize lastStatsLogTime to 0
    long curTime = alwaysTriggerFirstTime ? 0 : Instant.now().toEpochMilli();
    this.lastStatsLogTime = curTime;
  }

  /**
   * Returns true once the trigger interval has elapsed since the last run.
   */
  public boolean canRunNow()
  {
    long curTime = Instant.now().toEpochMilli();
    // The comparison is strict. With a 60000 ms interval, the trigger fires only once 60001 ms
    // have passed.
    boolean canRun = (curTime - this.lastStatsLogTime) > this.triggerMilliseconds;
    if (canRun)
    {
      // update lastStatsLogTime to current
      this.lastStatsLogTime = curTime;
    }

    return canRun;
  }

}
