/*
 * Supplies a ticket-list column that marks whether a ticket belongs to a bundle, shown as an icon
 * rather than text. getValueAsStringForIcon turns a ticket into "true" or null, and
 * getIconForValue turns that string back into the bundle icon, so the two must agree on the
 * string. Sorting and grouping both key on the negated unbundled flag.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Comparator;

/**
 * The field definition for the bundle image
 *
 */
public class TicketFieldDefinitionBundleImage extends TicketFieldDefinition {

  /**
   * Create an new Definition for the bundle image.
   */
  public TicketFieldDefinitionBundleImage() {
    super(TicketFieldDefinition.FIELD_GROUPING.TICKET, "bundleImage", false, true);
  }

  @Override
  public String getDisplayName() {
    return Tickets.MSG.getMsg(ClientLocale.getThreadLocale(), "field.bundleimage");
  }

  @Override
  public URL getColumnIcon(Integer iconSize) {
    // Sizes up to 16 use the base image, sizes up to 32 use the @2x file and anything larger uses
    // the @3x file; a size of 24 picks @2x.
    if (iconSize <= 16) {
      return getClass().getResource("/com/inet/helpdesk/images/ticketfield/ticket_bunch_16.png");
    } else if (iconSize <= 32) {
      return getClass().getResource("/com/inet/helpdesk/images/ticketfield/ticket_bunch_16@2x.png");
    } else {
      return getClass().getResource("/com/inet/helpdesk/images/ticketfield/ticket_bunch_16@3x.png");
    }
  }

  @Override
  public String getValueAsStringForIcon(TicketVO ticket) {
    if(ticket.isUnbundled()) {
      return null;
    } else {
      return String.valueOf(true);
    }
  }

  @Override
  public URL getIconForValue(String value, int size) {
    if(!StringFunctions.isEmpty(value)) {
      // Only a string that Boolean.parseBoolean reads as true, such as the "true" from
      // getValueAsStringForIcon, yields an icon; null, empty or "false" give none.
      if(Boolean.parseBoolean(value)) {
        return getClass().getResource("/com/inet/helpdesk/images/ticket_bunch_16.gif");
      }
    }
    return null;
  }

  @Override
  public String getDisplayValue(TicketVO ticket) {
    // Returning null leaves the column without text, so only the icon shows.
    return null;
  }

  @Override
  public SortGroupInformation getSortGroupInformation() {
    return new ByIDSortGroupInformation("bundleImage",  sortGroupKey -> {
      String sortGroupName = Tickets.MSG.getMsg("field.bundleimage.nobundle");
      if ("true".equalsIgnoreCase(sortGroupKey)) {
        sortGroupName = Tickets.MSG.getMsg("field.bundleimage.bundled");
      }
      // Key "true" in any case names the bundled group; every other key, including "false", falls
      // into the not-bundled group.
      return new SortGroup(sortGroupName, "true".equalsIgnoreCase(sortGroupKey), sortGroupKey);
    }) {

      @Override
      public String getSortGroupKey(TicketVO ticket) {
        return String.valueOf(!ticket.isUnbundled());
      }
    };
  }


  @Override
  public Comparator<TicketVO> getComparator() {
    return (t1, t2) -> {
      Boolean ticket1 = !t1.isUnbundled();
      Boolean ticket2 = !t2.isUnbundled();
      // Boolean ordering puts false before true, so unbundled tickets sort ahead of bundled ones
      // in ascending order.
      return ticket1.compareTo(ticket2);
    };
  }
}
