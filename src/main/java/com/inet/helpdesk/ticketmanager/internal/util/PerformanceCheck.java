/*
 * Times a run of named phases and logs one combined report, but only when the whole run goes over
 * a threshold. Each finishPhase measures from the last beginPhase (or from construction), restarts
 * the phase clock and appends one line to the shared buffer. printIfTookLongerThan instead
 * measures from construction. The per-thread GETTICKETS instance overrides all three methods with
 * empty bodies, so calls through it record and log nothing.
 */
package com.inet.helpdesk.ticketmanager.internal.util;

import com.inet.helpdesk.core.HDLogger;

public class PerformanceCheck
{
  private StringBuilder result = new StringBuilder();

  private long         start  = System.currentTimeMillis();

  private long         last;

  public static ThreadLocal<PerformanceCheck> GETTICKETS = new ThreadLocal<PerformanceCheck>()
  {
    @Override
    protected PerformanceCheck initialValue()
    {
      return new PerformanceCheck()
      {
        @Override
        public void beginPhase()
        {
        }

        @Override
        public void finishPhase(String sectionDesc)
        {
        }

        @Override
        public void printIfTookLongerThan(long timeInMs, String name)
        {
        }
      };
    }
  };

  public PerformanceCheck()
  {
    beginPhase();
  }

  public void beginPhase()
  {
    last = System.currentTimeMillis();
  }

  public void finishPhase(String sectionDesc)
  {
    long time = System.currentTimeMillis() - last;
    beginPhase();
    result.append(sectionDesc).append("\t took ").append(time).append("ms").append("\n");
  }

  public void printIfTookLongerThan(long timeInMs, String name)
  {
    long time = System.currentTimeMillis() - start;
    if (time > timeInMs)
    {
      // The total goes in at the front, so it heads the phase lines. For example, a 1500 ms run
      // with a threshold of 1000 logs "Total X took 1500ms" first.
      result.insert(0, "Total " + name + "\t took " + time + "ms \n");
      result.append("-------------------");
      HDLogger.warn(result.toString());
    }
  }
}
