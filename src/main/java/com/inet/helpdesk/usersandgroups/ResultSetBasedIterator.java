package com.inet.helpdesk.usersandgroups;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * An iterator that reads data from a {@link ResultSet}.
 *
 * @param <DATA_UNIT> The type of data that objects being iterated
 */
public class ResultSetBasedIterator<DATA_UNIT> implements Iterator<DATA_UNIT>
{

  private final ResultSet resultSet;

  private final Function<ResultSet, DATA_UNIT> readFromRS;

  private final Runnable execOnFinish;

  /**
   * UNKNOWN means the next row has not been read yet. Each row is read at most once, so repeated
   * hasNext calls do not advance the result set.
   */
  private State state = State.UNKNOWN;

  private DATA_UNIT next;

  /**
   * Creates an iterator iterating over data read from the given result set.
   *
   * @param resultSet the result set to read the next object from
   * @param readFromRS converts a result set into an object; returns null if there is no further object
   * @param execOnFinish Runnable that is executed once the result set has no further contents
   */
  public ResultSetBasedIterator( @Nonnull ResultSet resultSet, @Nonnull Function<ResultSet, DATA_UNIT> readFromRS,
      @Nonnull Runnable execOnFinish )
  {
    this.resultSet = resultSet;
    this.readFromRS = readFromRS;
    this.execOnFinish = execOnFinish;
  }

  @Override
  public boolean hasNext()
  {
    prepareNextIfNeeded();
    return state == State.HAS_NEXT;
  }

  @Override
  public DATA_UNIT next()
  {
    prepareNextIfNeeded();
    if( state == State.HAS_NEXT )
    {
      // Resetting to UNKNOWN makes the following call read the next row.
      state = State.UNKNOWN;
      return next;
    }
    throw new NoSuchElementException();
  }

  private void prepareNextIfNeeded()
  {
    if( state != State.UNKNOWN )
    {
      return;
    }

    DATA_UNIT dataUnit = null;
    try
    {
      dataUnit = readFromRS.apply( resultSet );
    }
    finally
    {
      // This runs in finally, so an exception from readFromRS also runs execOnFinish and ends the
      // iteration with HAS_NOT_NEXT before the exception propagates.
      if( dataUnit == null )
      {
        execOnFinish.run();
      }
      next = dataUnit;
      state = next != null ? State.HAS_NEXT : State.HAS_NOT_NEXT;
    }
  }

  private enum State
  {
    HAS_NEXT, HAS_NOT_NEXT, UNKNOWN;
  }

}
