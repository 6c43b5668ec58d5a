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
  private long      lastTriggerTime;

  public TimedTrigger(long triggerInterval, TimeUnit timeUnit, boolean alwaysTriggerFirstTime)
  {
    this.triggerMilliseconds = timeUnit.toMillis(triggerInterval);

    // if alwaysTriggerFirstTime is set, initialize lastTriggerTime to 0
    long curTime = alwaysTriggerFirstTime ? 0 : Instant.now().toEpochMilli();
    this.lastTriggerTime = curTime;
  }

  /**
   * Returns true once the trigger interval has elapsed since the last run.
   */
  public boolean canRunNow()
  {
    long curTime = Instant.now().toEpochMilli();
    // The comparison is strict. With a 60000 ms interval, the trigger fires only once 60001 ms
    // have passed.
    boolean canRun = (curTime - this.lastTriggerTime) > this.triggerMilliseconds;
    if (canRun)
    {
      // update lastTriggerTime to current
      this.lastTriggerTime = curTime;
    }

    return canRun;
  }

}
