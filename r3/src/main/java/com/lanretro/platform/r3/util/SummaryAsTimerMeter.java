/*
 * Forwards each recorded value to the timer as a number of seconds.
 */
package com.lanretro.platform.r3.util;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

public class SummaryAsTimerMeter {
  private DistributionSummary summary;
  private Timer timer;

  SummaryAsTimerMeter(DistributionSummary summary, Timer timer) {
    this.summary = summary;
    this.timer = timer;
  }

  public void record(long value) {
    this.timer.record(value, TimeUnit.SECONDS);
  }
}
