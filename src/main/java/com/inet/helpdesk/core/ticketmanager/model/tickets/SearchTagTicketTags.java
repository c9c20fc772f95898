package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.lib.i18n.DisplayableMapCache;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * SearchTag for Ticket tags
 */
public class SearchTagTicketTags extends SearchTag {
  /**
   * Tag for tickets that are bundled
   */
  public static final int TAG_BUNDLED = 0;
  /**
   * Tag for ticket that is a master in an ITIL hierarchy
   */
  public static final int TAG_ITIL_MASTER = 1;
  /**
   * Tag for a ticket whose deadline has passed
   */
  public static final int TAG_DEADLINE_FAILED = 2;

  /**
   * Tag for a ticket that has auto escalated.
   */
  public static final int TAG_AUTO_ESCALATED = 3;

  /**
   * Key of this field
   */
  public static final String KEY = "tickettags";

  /**
   * Returns all Ticket tags implemented by the core
   *
   * @return list of all core ticket tags
   */
  @Nonnull
  public static List<TicketTag> getTagsForRegistration() {
    // The keys 0 to 3 must stay unique across all registered tags, since the map built in
    // getMapData is keyed by them.
    List<TicketTag> ticketTags = new ArrayList<>();
    ticketTags.add(new CoreTicketTag(TAG_BUNDLED, ticket -> {
      return !ticket.isUnbundled();
    }));

    ticketTags.add(new CoreTicketTag(TAG_ITIL_MASTER, ticket -> {
      // A ticket whose ITIL ID resolves to nothing gets no master tag, rather than failing.
      ItilVO itilVO = ItilManager.getInstance().get(ticket.getItilID());
      return itilVO != null && itilVO.isMasterType();
    }));

    // Compared against the current clock on every check, so the tag can appear on a ticket over
    // time without the ticket itself changing.
    ticketTags.add(new CoreTicketTag(TAG_DEADLINE_FAILED, ticket -> {
      Long deadline = ticket.getDeadline();
      // A ticket without a deadline never gets this tag.
      return deadline != null && deadline < System.currentTimeMillis();
    }));

    ticketTags.add(new CoreTicketTag(TAG_AUTO_ESCALATED, ticket -> {
      return ticket.isAutoEscalated();
    }));
    return ticketTags;
  }

  /**
   * Creates a new instance
   */
  public SearchTagTicketTags() {
    // Searched as an integer map whose keys are the tag ids above.
    super(KEY, SearchDataType.IntegerMap, false, 100, "tickettags", true);
  }

  @Override
  public String getDisplayName() {
    return Tickets.getFieldDisplayName(KEY);
  }

  @Override
  public Map<Integer, String> getMapData() {
    // Takes every registered TicketTag, including those from plugins, not only the core ones from
    // getTagsForRegistration.
    List<TicketTag> ticketTags = ServerPluginManager.getInstance().get(TicketTag.class);
    return DisplayableMapCache.getMap(ticketTags, this, 0);
  }

  /**
   * Interface to add ticket tags to this Search tag. Tags can be displayed in search result table.
   */
  public interface TicketTag extends DisplayableKey<Integer> {
    /**
     * Check if the tag should show for the given ticket
     *
     * @param ticketVO the ticket
     * @return true if it should, false otherwise
     */
    boolean checkFor(TicketVO ticketVO);

  }

  /**
   * Ticket tag implemented by the core
   */
  private static class CoreTicketTag implements TicketTag {

    private Integer key;

    private Function<TicketVO, Boolean> tagChecker;

    /**
     * Creates new Ticket tag with given id and checkFunction
     *
     * @param key          the id of the tag
     * @param tagChecker for checking if the tag should be displayed for a ticket.
     */
    public CoreTicketTag(int key, Function<TicketVO, Boolean> tagChecker) {
      this.key = key;
      this.tagChecker = tagChecker;
    }

    @Override
    public Integer getKey() {
      return key;
    }

    /**
     * Looks up the text as "tickettags." plus the tag key, for example "tickettags.2" for the
     * failed deadline tag.
     */
    public String getDisplayName() {
      return Tickets.getFieldDisplayName(KEY + "." + getKey());
    }

    @Override
    public boolean checkFor(TicketVO ticketVO) {
      // A checker that returns null would fail here on unboxing, so checkers must always return
      // true or false.
      return tagChecker.apply(ticketVO);
    }

  }

}
