/*
 * Presents one ticket as a read-only map from search keys to values for indexing. A lookup tries
 * the ticket's fields first, then its attributes, then computed keys. The computed keys are the
 * bundle and workflow slave flags as 0/1, rea step texts from a supplier, the keys of matching
 * ticket tags, and the values of pluggable search tags. get and containsKey resolve on every call,
 * whereas entrySet builds a snapshot on its first call and reuses it afterwards.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A implementation of a Map which resolve all ticket fields from the ticket object.
 */
public class TicketMap extends AbstractMap<String, Object> {

  /**
   * Computed keys answered by getSpecial; entrySet walks this list to include them, while
   * pluggable keys are added separately.
   */
  static final List<String> SPECIAL_KEYS =
      Collections.unmodifiableList(Arrays.asList(SearchTagBundleSlave.KEY, SearchTagWorkflowSlave.KEY,
                                                 SearchTagReaStepText.KEY, "tickettags"));

  private final TicketVO ticket;

  /**
   * Invoked afresh on each lookup of the rea step text key; its result is returned as an
   * unmodifiable view.
   */
  private final Supplier<Set<ReaStepTextVO>> reaStepTextsProvider;

  private final Map<String, TicketField> fieldMap;

  private final Map<String, TicketAttribute> attributeMap;

  private final Map<String, PluggableTicketSearchTag> pluggableSearchTagMap;

  private final List<SearchTagTicketTags.TicketTag> ticketTags;

  /**
   * Lazily built snapshot of all entries; null until entrySet is first called.
   */
  private Set<Entry<String, Object>> entrySet;

  /**
   * @param ticket the ticket to wrap
   * @param reaStepTextsProvider a provider to resolve all resource step texts for a ticket
   * @param fieldMap the required fields
   * @param attributeMap the required attributes
   * @param pluggableSearchTags a list of {@link PluggableTicketSearchTag} to resolve
   * @param ticketTags the tags of the ticket
   */
  public TicketMap( @Nonnull TicketVO ticket, @Nonnull Supplier<Set<ReaStepTextVO>> reaStepTextsProvider,
      @Nonnull Map<String, TicketField> fieldMap, @Nonnull Map<String, TicketAttribute> attributeMap,
      @Nonnull List<PluggableTicketSearchTag> pluggableSearchTags, @Nonnull List<SearchTagTicketTags.TicketTag> ticketTags ) {
    this.ticket = ticket;
    this.reaStepTextsProvider = reaStepTextsProvider;
    this.fieldMap = fieldMap;
    this.attributeMap = attributeMap;
    // Keyed by each pluggable tag's tag key; two tags sharing a key make Collectors.toMap throw
    // IllegalStateException here.
    this.pluggableSearchTagMap =
        pluggableSearchTags.stream().collect( Collectors.toMap( pst -> pst.getSearchTag().getTag(), pst -> pst ) );
    this.ticketTags = ticketTags;
  }

  @Override
  @Nullable
  public Object get( Object key ) {
    TicketField field = fieldMap.get( key );
    // A field counts only when the ticket actually carries it, so a known field missing from the
    // ticket falls through to attributes and computed keys.
    if( field != null && ticket.hasFieldKey( field ) ) {
      return ticket.getValue( field );
    }
    TicketAttribute attribute = attributeMap.get( key );
    if( attribute != null && ticket.hasAttributeKey( attribute ) ) {
      return convertAttributeValueIfNeeded( attribute, ticket.getAttribute( attribute ) );
    }
    // Keys unknown to every source end with null from getSpecial.
    return getSpecial( (String)key );
  }

  @Nullable
  private Object getSpecial( String key ) {
    switch( key ) {
      case SearchTagBundleSlave.KEY:
        // The booleans are stored as the integers 1 and 0 through the tag helpers, so they index
        // as Integer data.
        return SearchTagBundleSlave.valueAsInt( ticket.isSlaveInBundle() );
      case SearchTagWorkflowSlave.KEY:
        return SearchTagWorkflowSlave.valueAsInt( ticket.isSubTicketInWorkflow() );
      case SearchTagReaStepText.KEY:
        return Collections.unmodifiableSet( reaStepTextsProvider.get() );
      case "tickettags":
        return getTicketTags();
      // Any key not listed above is looked up among the pluggable tags by ticket ID; an unknown
      // key gives null.
      default:
        if( pluggableSearchTagMap.containsKey( key ) ) {
          return pluggableSearchTagMap.get( key ).getValue( ticket.getID() );
        }
    }
    return null;
  }

  /**
   * Collects the integer keys of every configured tag whose check accepts this ticket; with no
   * match the result is an empty set, not null.
   */
  private Set<Integer> getTicketTags() {
    Set<Integer> tags = new HashSet<>();
    for( SearchTagTicketTags.TicketTag tag : ticketTags ) {
      if( tag.checkFor( ticket ) ) {
        tags.add( (Integer)tag.getKey() );
      }
    }
    return Collections.unmodifiableSet( tags );
  }

  @Override
  public boolean containsKey( Object key ) {
    TicketField<?> field = fieldMap.get( key );
    if( field != null && ticket.hasFieldKey( field ) ) {
      return true;
    }
    TicketAttribute<?> attribute = attributeMap.get( key );
    if( attribute != null && ticket.hasAttributeKey( attribute ) ) {
      return true;
    }
    // The bundle and workflow flags and the ticket tag set are never null, so those keys always
    // count as present; a pluggable tag whose value is null does not.
    Object val = getSpecial( (String)key );
    if( val != null ) {
      return true;
    }
    PluggableTicketSearchTag<?> pluggableTicketSearchTag = pluggableSearchTagMap.get( key );
    if( pluggableTicketSearchTag != null ) {
      return pluggableTicketSearchTag.getValue( ticket.getID() ) != null;
    }
    return false;
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    // Built only once, so later changes to the ticket or to the supplier's results do not show in
    // the returned set, though get still sees them.
    if( entrySet == null ) {
      HashMap<String, Object> map = new HashMap<>();
      for( TicketField field : fieldMap.values() ) {
        if( ticket.hasFieldKey( field ) ) {
          Object value = ticket.getValue( field );
          map.put( field.getKey(), value );
        }
      }
      for( TicketAttribute attribute : attributeMap.values() ) {
        if( ticket.hasAttributeKey( attribute ) ) {
          Object attValue = convertAttributeValueIfNeeded( attribute, ticket.getAttribute( attribute ) );
          map.put( attribute.getKey(), attValue );
        }
      }
      // Computed keys whose value is null are left out of the snapshot.
      for( String key : SPECIAL_KEYS ) {
        Object val = getSpecial( key );
        if( val != null ) {
          map.put( key, val );
        }
      }
      // Pluggable keys are not in SPECIAL_KEYS, so they are added here under the same null rule.
      for( Map.Entry<String, PluggableTicketSearchTag> entry : pluggableSearchTagMap.entrySet() ) {
        Object val = entry.getValue().getValue( ticket.getID() );
        if( val != null ) {
          map.put( entry.getKey(), val );
        }
      }
      entrySet = Collections.unmodifiableSet( map.entrySet() );
    }
    return entrySet;
  }

  private Object convertAttributeValueIfNeeded( TicketAttribute attribute, Object value ) {
    // The attachments attribute holds a Boolean that is turned into the integer form from
    // TicketAttributeHasAttachments; a null value and every other attribute pass through
    // unchanged.
    if( attribute == Tickets.ATTRIBUTE_ATTACHMENTS && value != null ) {
      return TicketAttributeHasAttachments.valueAsInt( (Boolean)value );
    }
    return value;
  }
}
