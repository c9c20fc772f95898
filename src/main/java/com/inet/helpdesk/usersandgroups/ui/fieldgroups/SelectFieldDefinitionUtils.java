/*
 * Builds one page of select options from a map of values to display names. Entries are filtered by
 * case-insensitive substring match, sorted, then sliced from currentSize for up to chunkSize
 * entries. The result carries the total match count, so the client can ask for further chunks.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SelectFieldDefinitionUtils
{
  /**
   * Sorts by label in case-insensitive order.
   */
  public static SelectOptionResult getOptions( String searchTerm,
                                               int currentSize,
                                               int chunkSize,
                                               Map<? extends Object, String> valuesToDisplayNames )
  {
    return getOptions( searchTerm, currentSize, chunkSize, valuesToDisplayNames,
                       ( o1, o2 ) -> String.CASE_INSENSITIVE_ORDER.compare( o1.getLabel(), o2.getLabel() ) );
  }

  public static SelectOptionResult getOptions( String searchTerm,
                                               int currentSize,
                                               int chunkSize,
                                               Map<? extends Object, String> valuesToDisplayNames,
                                               Comparator<SelectOption> comparator )
  {
    List<SelectOption> options = new ArrayList<>();
    // With an empty term no filtering happens and every entry is kept.
    if( !StringFunctions.isEmpty( searchTerm ) )
    {
      searchTerm = searchTerm.toLowerCase();
    }
    for( Map.Entry<? extends Object, String> entry : valuesToDisplayNames.entrySet() )
    {
      if( !StringFunctions.isEmpty( searchTerm ) )
      {
        // While a filter is active, entries without a display name are skipped, since they cannot
        // match.
        if( entry.getValue() == null )
        {
          continue;
        }
        String displayName = entry.getValue().toLowerCase();
        if( !displayName.contains( searchTerm ) )
        {
          continue;
        }
      }
      options.add( new SelectOption( entry.getKey().toString(), entry.getValue() ) );
    }
    options.sort( comparator );
    // Counted before slicing, so totalCount is the number of matches, not the page size.
    int totalCount = options.size();
    // Example: 25 matches, currentSize 20 and chunkSize 10 give subList(20, 25), five options.
    // With currentSize 25 or more the list is emptied and totalCount stays 25.
    if( currentSize >= totalCount )
    {
      options.clear();
    }
    else
    {
      options = options.subList( currentSize, Math.min( options.size(), currentSize + chunkSize ) );
    }
    return new SelectOptionResult( totalCount, options );
  }
}
