package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeEscalationLight extends GeneratedTicketAttribute<TicketAttributeEscalationLight.Value> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "escalationlight";

  private static TimelineDataHandler dataHandler = null;

  /**
   * Creates a new instance
   */
  public TicketAttributeEscalationLight() {
    super(KEY);
  }

  @Override
  public Value getValueFor(int ticketId) {
    TicketTimelineInformations escalationData = getEscalationData(ticketId);
    if (escalationData == null) {
      // No escalation data means no light at all, not green.
      return null;
    }
    long targetTime = escalationData.getTargetTime();

    TicketTimelineInformations deadlineData = getHandler().getDeadlineData(ticketId);
    // A deadline earlier than the escalation target overrides the traffic light entirely, even
    // when the thresholds would give green.
    if (deadlineData != null && deadlineData.getTargetTime() < targetTime) {
      return Value.attention;
    }

    long firstTreshold = escalationData.getFirstThreshold();
    long secondTreshold = escalationData.getSecondThreshold();
    long now = System.currentTimeMillis();
    if (now < firstTreshold) {
      return Value.green;
    }
    // Both bounds are inclusive, so exactly hitting either threshold counts as yellow. For
    // example, with thresholds 100 and 200, now=100 and now=200 are both yellow.
    if (now >= firstTreshold && now <= secondTreshold) {
      return Value.yellow;
    }
    if (now > secondTreshold) {
      return Value.red;
    }
    // Only reached if the comparisons above fail, so it is null in practice.
    return null;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return master;
  }

  private TicketTimelineInformations getEscalationData(int ticketId) {
    return getHandler().getEscalationData(ticketId);
  }

  @Override
  public Value copyValue(Value value) {
    // Enum values are immutable, so the same instance is returned.
    return value;
  }

  /**
   * @return the data handler for the escalations
   */
  public static TimelineDataHandler getHandler() {
    // Looked up lazily and cached on first use; unsynchronized, so parallel first calls may each
    // look it up.
    if (dataHandler == null) {
      ServerPluginManager spm = ServerPluginManager.getInstance();
      dataHandler = spm.getSingleInstance(TimelineDataHandler.class);
    }
    return dataHandler;
  }

  /**
   * Possible values for this attribute
   */
  public enum Value {
    /**
     * The deadline lies before the escalation target time
     */
    attention,
    /**
     * The first threshold has not been reached yet
     */
    green,
    /**
     * The first threshold has been reached, the second not passed yet
     */
    yellow,
    /**
     * The second threshold has passed
     */
    red;
  }

}
