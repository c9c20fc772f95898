/*
 * A job with a due time in epoch milliseconds, a validity check and an action, as run by
 * TimelineJobExecuter.
 */
package srv.controller.ticket.timeline;

public interface TimelineJob {

  public boolean stillValid( boolean informIfInvalid );

  public long getExecutionTime();

  public void execute();

}
