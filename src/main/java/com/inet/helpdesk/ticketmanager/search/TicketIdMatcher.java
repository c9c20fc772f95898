/*
 * Matches tickets by their numeric ID in an integer-keyed index. A search token is decoded to a
 * ticket ID and compared with the condition's operator against every indexed ID. Prefix iteration
 * treats the start value as the leading decimal digits of an ID rather than as a sort bound, so 12
 * finds 12, 123 and 1204 but not 112.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.ApiSearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.NoTokenTokenizer;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

public class TicketIdMatcher extends ApiSearchTag<Integer> {

  private static final String KEY = "ticketid";

  /*package*/ TicketIdMatcher(@Nonnull IndexSearchEngine<Integer> index) {
    super(KEY, new NoTokenTokenizer(), 200, "ticketid", index, index.getTag("statusid"));
  }

  @Override
  public String getDisplayName() {
    return Tickets.MSG.getMsg("field.ticketid");
  }

  protected void search(SearchCondition condition, SearchResultHolder<Integer, ?> map, String token) {
    try {
      // A negative decoded ID means the token is not a usable ticket number, and nothing is added.
      int id = Tickets.decodeTicketID(token, false);
      if (id < 0) {
        return;
      }
      Predicate<Integer> filter;
      switch (condition.getOperator()) {
        case GT:
          filter = v -> v > id;
          break;
        case GE:
          filter = v -> v >= id;
          break;
        case LT:
          filter = v -> v < id;
          break;
        case LE:
          filter = v -> v <= id;
          break;
        case Unequals:
          filter = v -> v != id;
          break;
        // Operators other than the five above, including Equals, fall back to an exact match.
        default:
          filter = v -> v == id;
          break;
      }
      // Walks all IDs in ID order through the predicate and adds each one that passes; an
      // exception anywhere ends the search quietly, keeping entries already added.
      Iterator<Integer> it = super.createIterator(true, TagIndex.IteratorType.ID, null, filter);
      while (it.hasNext()) {
        Integer next = it.next();
        map.add(next, true, getTag(), token, condition);
      }
    } catch (Exception e) {
      // if no search is possible, do not return something
    }
  }

  @Override
  protected Iterator<Object> createIterator( boolean forward, TagIndex.IteratorType itType, Comparable startsWith, Predicate filter ) {
    try {
      // A string start value is parsed as an integer; an empty string means no prefix, and a
      // non-numeric one yields an empty iterator.
      if( startsWith != null && startsWith.getClass() == String.class ) {
        if( StringFunctions.isEmpty( (String)startsWith ) ) {
          startsWith = null;
        } else {
          startsWith = Integer.valueOf( (String)startsWith );
        }
      }
    } catch( NumberFormatException e ) {
      return Collections.emptyIterator();
    }
    if( itType == TagIndex.IteratorType.VALUES ) {
      // it does not make sense to terminate when first number is found as this Index bases on ID but startWith makes only sense for first digit
      itType = TagIndex.IteratorType.ID;
    }
    // The prefix is not passed to the base iterator; it is applied afterwards as a digit filter on
    // the stream of IDs.
    Iterator it = super.createIterator( forward, itType, null, filter );
    if( startsWith instanceof Number ) {
      Iterator<Integer> allIds = (Iterator<Integer>)it;
      Iterable<Integer> iterable = () -> allIds;
      Stream<Integer> stream = StreamSupport.stream( iterable.spliterator(), false );
      it = stream.filter( filter( ( (Number)startsWith ).intValue() ) ).iterator();
    }
    return it;
  }

  /**
   * Drops trailing digits from the absolute ID until it equals the absolute prefix or falls below
   * it: prefix 12 with ID 1234 goes 1234, 123, 12 and matches, while ID 13 becomes 1, below 12,
   * and fails.
   */
  private static Predicate<? super Integer> filter( int startsWith ) {
    return id -> {
      int value = Math.abs( id );
      int starts = Math.abs( startsWith );
      while( value != starts ) {
        if( value < starts ) {
          return false;
        }
        value = value / 10;
      }
      return true;
    };
  }
}
