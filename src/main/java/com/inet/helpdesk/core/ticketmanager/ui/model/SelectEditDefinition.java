package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.List;

/**
 * Definition if we show a select on editing this value.
 *
 */
public abstract class SelectEditDefinition extends FieldEditDefinition
{

    /**
     * {@inheritDoc}
     */
   @Override
   public String getDisplayType() {
       // Subclasses inherit the select display type unless they override it.
       return SELECT;
   }

    /**
     * Returns the list of select options in the search value (match filter) starting at the given position sorted by
     * the provided comparator. The filter provides results that start or contain the given search string.
     * 
     * @param tickets the tickets to get the available options for
     * @param searchString the string to search for - may be null
     * @param startIndex the start index of the list
     * @param maxCount maximum number of items to be returned
     * @return the select options
     */
    public abstract SelectOptions getSelectOptions( List<TicketVO> tickets, String searchString, int startIndex,
            int maxCount );
}
