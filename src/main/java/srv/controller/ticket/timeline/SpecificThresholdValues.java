/*
 * Holds a target date with optional critical and attention dates. Each getter falls back to the
 * next later date when its own is null, so getRelevantThreshold returns attention, else critical,
 * else target.
 */
package srv.controller.ticket.timeline;

import java.util.Date;

public class SpecificThresholdValues {

  private Date target;

  private Date critical;

  private Date attention;

  protected SpecificThresholdValues( Date target, Date critical, Date attention ) {
    this.target = target;
    this.critical = critical;
    this.attention = attention;
  }

  public Date getTarget() {
    return target;
  }

  public Date getCriticalThreshold() {
    return critical != null ? critical : target;
  }

  public Date getRelevantThreshold() {
    return attention != null ? attention : getCriticalThreshold();
  }
}
