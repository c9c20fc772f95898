/*
 * Queues TimelineJobs and runs them on one background thread that the first addJob starts. addJob
 * and the worker share the job list under the object's monitor. The worker waits until the
 * earliest job is due or a new job arrives, removes it, drops it if it is no longer valid, and
 * executes it outside the lock so jobs can be added meanwhile.
 */
package srv.controller.ticket.timeline;

import static srv.controller.ticket.timeline.TimelineDataHandlerImpl.LOGGER;

import java.util.ArrayList;

/**
 * Ausführer von {@link TimelineJob}
 */
public class TimelineJobExecuter implements Runnable {

  private static final TimelineJobExecuter INSTANCE = new TimelineJobExecuter();

  public static TimelineJobExecuter getInstance(){
    return INSTANCE;
  }

  private ArrayList<TimelineJob> jobs = new ArrayList<TimelineJob>();

  private boolean isRunning;

  /**
   * How long the worker waits. getMostUrgentJob sets it to the delay until the earliest job, or to
   * a long default when the queue is empty.
   */
  private long wait_time_until_next_job;

  private TimelineJobExecuter(){
  }

  /**
   * An equal job already queued is removed and the new one is added in its place.
   */
  public synchronized void addJob(TimelineJob job){
    for( TimelineJob compare : jobs){
      if(job.equals( compare )){
        jobs.remove( compare );
        LOGGER.debug( "Job already in queue " + job );
        break;
      }
    }
    jobs.add(job);
    LOGGER.debug( "New job for execution " + job );
    // isRunning is set only after start succeeds, so a failed start leaves it false and the next
    // addJob tries again.
    if(!isRunning){
      try{
        Thread th = new Thread( this, "Timeline executer" );
        LOGGER.debug( "New Timeline executer Thread" );
        th.start();
        isRunning = true;
      }catch( Exception e ){
        LOGGER.error( e );
      }
    }
    // Wakes the worker so it recomputes its wait, since the new job may be due earlier than the
    // one it was waiting for.
    notify(); // notify threads waiting on this object's monitor
  }

  @Override
  public void run(){
    TimelineJob job;
    for(;;){
      synchronized( this ){ // exclusive access to calling wait( milliSec )
        // Checked again after every wakeup, since wait returns on notify, on timeout or
        // spuriously.
        while( ( job = getMostUrgentJob() ) == null ){
          try{
            this.wait( wait_time_until_next_job );
            // wait until a new job was added or the next job is due
          }catch( Exception e ){
            LOGGER.error( e );
          }
        }
      }
      // now, the next execution job is detected
      try{
        // Exceptions are logged so one failing job does not end the worker thread.
        job.execute();
      }catch( Exception e ){
        LOGGER.error( e );
      }
    }
  }

  private synchronized TimelineJob getMostUrgentJob() {
    while( jobs.size() > 0 ) {
      TimelineJob mostUrgent = null;
      for( int i = 0; i < jobs.size(); i++ ) {
        TimelineJob aJob = jobs.get( i );
        // The strict comparison keeps the earlier list entry when two jobs share an execution
        // time.
        if( mostUrgent == null || mostUrgent.getExecutionTime() > aJob.getExecutionTime() ) {
          mostUrgent = aJob;
        }
      }
      long timeToExecute = mostUrgent.getExecutionTime() - System.currentTimeMillis();
      if( timeToExecute <= 0 ) {
        jobs.remove( mostUrgent );
        // The job leaves the queue before the validity check, so an invalid job is discarded and
        // the search continues.
        if( !mostUrgent.stillValid( true ) ) {
          LOGGER.debug( "Invalid job removed from queue " + mostUrgent );
          continue;
        }
        LOGGER.debug( "Job execution " + mostUrgent );
        return mostUrgent;
      }
      wait_time_until_next_job = timeToExecute;
      LOGGER.debug( "Wait until next job:" + timeToExecute );
      return null;
    }
    LOGGER.debug( "sleep until next job" );
    // 100000000 ms is about 27.8 hours. The notify in addJob ends the wait early.
    wait_time_until_next_job = 100000000;
    return null;
  }

}
