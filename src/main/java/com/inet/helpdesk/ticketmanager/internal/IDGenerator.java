package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation for generation of next new ticket storageValue.
 * The ticket ID is just counting up with every new ticket
 */
public class IDGenerator implements TicketManipulatorBackdoor.IDGeneratorBackdoor {

  private AtomicInteger ticketIDGen;
  private AtomicInteger reaIDGen;

  /**
   * Creates the generator starting from the highest IDs in the database
   * @param factory the connection factory
   */
  public IDGenerator(ConnectionFactory factory) {

    // get highest bunID, because that determines the location the new ticketID should grow from
    try(
      Connection con = factory.getConnection();
      Statement maxTicket = con.createStatement();
      ResultSet rs = maxTicket.executeQuery("SELECT max(BunID) from tblBuendel");
        ) {
      if (rs.next()) {
        // SQL max() over an empty table yields NULL, which getInt reads as 0, so an empty table
        // starts the counter at 0 and the first ID is 1.
        int max = rs.getInt(1);
        ticketIDGen = new AtomicInteger(max);
      } else {
        ticketIDGen = new AtomicInteger(0);
      }

      try(Statement maxReaStep = con.createStatement();
          ResultSet rs2 = maxReaStep.executeQuery("SELECT max(ReaID) from tblRealisierung");
      ){
        if(rs2.next()){
          int maxRea = rs2.getInt(1);
          reaIDGen = new AtomicInteger(maxRea);
        }else{
          reaIDGen = new AtomicInteger(0);
        }
      }


    } catch (SQLException e) {
      throw new PersistenceException(e);
    }

    // When the configured start ticket ID is set and greater than current maximum take this as next number
    new ConfigValue<Integer>(HDConfigKeys.TICKET_START_TICKET_ID){
      @Override
      protected void setValue(String strValue) throws IllegalArgumentException {
        super.setValue(strValue);
        Integer minTicketId = get();
        if(minTicketId !=null){
          // Locks the same monitor as generateNewTicketID and transactionFailed so a config change
          // cannot interleave with handing out or rolling back an ID.
          synchronized (IDGenerator.this) {
            // Stores one below the configured start because generation increments first; a start
            // of 1000 stores 999 so the next ID is 1000, and a higher existing maximum is kept.
            ticketIDGen.set(Math.max(ticketIDGen.get(), minTicketId - 1));
          }
        }
      }
    };

  }

  /**
   * Generates a new ticket storageValue
   * @return new ticket storageValue
   */
  @Override
  public synchronized int generateNewTicketID(){
    return ticketIDGen.incrementAndGet();
  }

  @Override
  public int generateNewReaStepID() {
    // Not synchronized, unlike ticket IDs; it relies only on the atomic increment and has no
    // rollback on failed storage.
    return reaIDGen.incrementAndGet();
  }

  //When storage failed we decrement the latest generated number. So the saved ID is the lowest number possible.
  public synchronized void transactionFailed(final int ticketID) {
    // Rolls back only if no newer ID was handed out since, otherwise decrementing would reissue an
    // ID already in use by another ticket.
    if (ticketIDGen.get() == ticketID) {
      ticketIDGen.decrementAndGet();
    }
  }
}
