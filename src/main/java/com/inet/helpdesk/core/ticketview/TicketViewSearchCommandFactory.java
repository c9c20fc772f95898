package com.inet.helpdesk.core.ticketview;

import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This search command factory creates a command with a fixed search condition included.
 */
public interface TicketViewSearchCommandFactory
{
	/**
	 * Get the ID of the view.
	 * @return the ID
	 */
	@Nonnull
	String getID();


	/**
	 * Create a new SearchCommand object depending on pre-defined conditions.
	 * The index is used by a rating algorithm for its creation.
	 * 
	 * @param accountID the current account
	 * @param locale the current locale
	 * @param index to create the metadata
	 * @return the created SearchCommand
	 */
	@Nullable
	public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, @Nonnull IndexSearchEngine<Integer> index );
}
