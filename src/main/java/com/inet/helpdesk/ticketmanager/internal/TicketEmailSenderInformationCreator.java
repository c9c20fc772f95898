/*
 * Builds the list of email senders offered for a ticket from the current user's addresses, the
 * resource's addresses, the sender set on the category or its nearest ancestor, and the configured
 * mailbox accounts, with the global mail sender as a fallback. A digit string from the
 * configuration picks one preferred sender, which is moved to index 0. The rest are grouped in the
 * order mailbox, category, resource, user, and the mailbox, resource and user groups are each
 * sorted by display name, ignoring case. One server option cuts this short and returns only the
 * user's own addresses.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation.SenderType;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.Mail;

/**
 * Collects the possible email senders for a ticket.
 */
public class TicketEmailSenderInformationCreator
{
	/**
	 * Read on every call; each digit names a sender source, and the first digit whose source has a
	 * sender decides the preferred sender.
	 */
	private static final ConfigValue<String> SENDER_ORDER = new ConfigValue<>( HDConfigKeys.MAIL_SENDER_ORDER );

	/**
	 * Global sender address, wrapped as the fallback sender when it is non-empty.
	 */
	private static final ConfigValue<String> MAIL_SENDER = new ConfigValue<>( ConfigKey.MAIL_SENDER );

	/**
	 * Gets all possible senders; the preferred sender, chosen according to the SENDER_ORDER setting, is placed first.
	 *
	 * @param currentUserAccount          current user whose email addresses are offered as senders
	 * @return all possible senders
	 */
	public static List<TicketEmailSenderInformation> getSenderInformation( @Nonnull UserAccount currentUserAccount,  @Nullable GUID resourceID, @Nullable Integer categoryID, @Nullable String requestMailAccount )
	{
		//Create modifiable list
		List<TicketEmailSenderInformation> senders = new ArrayList<>();

		//Get email from Supporter
		ArrayList<TicketEmailSenderInformation> sendersSupporter = new ArrayList<>();

		User currentUser = UserModelConverter.convertUserAccount( currentUserAccount );
			String[] userEmails = currentUser.getValue( Field.USERDATA_EMAIL, String[].class );
		if(userEmails != null && userEmails.length > 0)
		{
			// If the first address is empty the whole array is skipped, even when later entries
			// are filled; after that, blank entries are skipped one by one.
			if( userEmails[0].length() > 0 )
			{
				for(String userEmail : userEmails)
				{
					if( userEmail != null && userEmail.trim().length()>0)
					{
						sendersSupporter.add( new TicketEmailSenderInformation( currentUserAccount.getID().toString(), currentUser.getUserName(),
								currentUserAccount.getDisplayName(), SenderType.owner, userEmail ) );
					}
				}
			}
		}

			// with this server option set, only the supporter's own addresses are offered
			if( ServerOptions.isOptionSet( 268435456 ) )
			{
				// Returned before the resource, category, mailbox and ordering steps run, so no
				// preferred sender is chosen and the addresses keep their stored, unsorted order.
				return sendersSupporter;
			}

		ArrayList<TicketEmailSenderInformation> sendersResource = new ArrayList<>();
		if( resourceID != null )
		{
			UserGroupInfo res = UserGroupManager.getRecoveryEnabledInstance().getGroup( resourceID );
			if( res != null )
			{
				String email = res.getValue(  HDUsersAndGroups.RES_FIELD_EMAIL );
				if( email != null && email.length()>0 )
				{
					// The resource field may hold several addresses separated by semicolons; for
					// example "a@x; b@y" gives two resource senders, both with the resource's id
					// and display name.
					String[] mails = convertMailsToAddressArray( email );
					if(mails.length > 0 )
					{
						if( mails[0] != null && mails[0].length() > 0 )
						{
							for(String mail : mails)
							{
								sendersResource.add( new TicketEmailSenderInformation( HDUsersAndGroups.getResourceId( res.getID() ) + "",
									res.getDisplayName(), res.getDisplayName(), SenderType.resource, mail ) );
							}
						}
					}
				}
			}
		}

		//Get all mails
		ArrayList<TicketEmailSenderInformation> sendersMail = new ArrayList<>();
		//Get all "normal" mail accounts
		@SuppressWarnings( "unchecked" )
		ArrayList<EmailAccount> mailAccounts = (ArrayList<EmailAccount>) EmailReader_Main.MAIL_ACCOUNTS.get();

		// A null category id leaves the loop below with nothing to do, so there is no category
		// sender.
		CategoryVO categoryVO = categoryID == null ? null : CategoryManager.getInstance().get( categoryID );

		ArrayList<TicketEmailSenderInformation> senderCategory = new ArrayList<>();
		// Walks up the parent chain until a category with a non-blank sender is found, so only the
		// nearest one is used; its entry still carries the categoryID that was passed in. The walk
		// stops when there is no parent, or when the parent id equals the category's own id.
		while( categoryVO != null )
		{
			String absender = categoryVO.getAbsender();
			if( absender != null && !absender.trim().isEmpty() )
			{
				senderCategory.add( new TicketEmailSenderInformation( categoryID + "",
						absender, absender, SenderType.category, absender ) );
				break;
			}
			Integer parentCategoryID = categoryVO.getParentCategoryID();
			if( parentCategoryID != null && parentCategoryID != categoryVO.getId() )
			{
				categoryVO = CategoryManager.getInstance().get( parentCategoryID );
			}
			else
			{
				break;
			}
		}

		TicketEmailSenderInformation fallBackSender = null; //Sender used if none of the other senders is defined
		String fallbackFallbackSender = MAIL_SENDER.get(); //Sender used in FallBackSender
		if( fallbackFallbackSender != null && fallbackFallbackSender.length() > 0 )
		{
			fallBackSender = new TicketEmailSenderInformation( fallbackFallbackSender, fallbackFallbackSender,
				fallbackFallbackSender, SenderType.fallback, fallbackFallbackSender );
		}

		//A possible pre selected email address
		TicketEmailSenderInformation preferredSender = null;
		TicketEmailSenderInformation mailboxSender = null;

		//######################################################
		//####                                              ####
		//####   Try to find the prefered email sender(s)   ####
		//####                                              ####
		//######################################################

			for( EmailAccount account : mailAccounts )
			{
				String userName = account.getAccount();
				String alias = account.getFromName();
				if( alias == null || alias.isEmpty() )
				{
					alias = account.getAccount();
				}
				String displayName = alias;

				// The account's From value may list several addresses; each one becomes a separate
				// mailbox sender.
				String[] mails = Mail.convertToAddressArray( account.getFrom() );
				if( mails.length > 0 && mails[0] != null && mails[0].length() > 0 )
				{
					for( String mail : mails )
					{
						TicketEmailSenderInformation senderInfo = new TicketEmailSenderInformation( account.getAccount(), userName,
							displayName, SenderType.mailbox, mail );
						sendersMail.add( senderInfo );

						// The request's mail account is matched as "er_" plus the account name,
						// ignoring case. If several addresses belong to that account, the last one
						// is kept.
						if( requestMailAccount != null && requestMailAccount.equalsIgnoreCase( "er_" + account.getAccount() ) )
						{
							mailboxSender = senderInfo;
						}
					}
				}
			}

		//Now additionally sort the sender-list and add the prefered sender at index 0
		String order = SENDER_ORDER.get() + "4444"; //4444: 0=MITarbeiter, 1=Mailbox, 2=Category, 3=Resource, 4= Default fallbackMailAdress
		for(int i = 0; i < order.length(); i++)
		{
			String senderType = order.substring( i, i+1 );
			switch( senderType )
			{
				case "0":
					if( sendersSupporter.size() > 0 )
					{
						preferredSender = sendersSupporter.get( 0 );
						// Setting i to the string length ends the loop after this iteration, so
						// the first match wins.
						i = order.length();
					}
					break;
				case "1":
					if( mailboxSender != null )
					{
						preferredSender = mailboxSender;
						i = order.length();
					}
					break;
				case "2":
					if( senderCategory.size() > 0 )
					{
						preferredSender = senderCategory.get( 0 );
						i = order.length();
					}
					break;
				case "3":
					if( sendersResource.size() > 0 )
					{
						preferredSender = sendersResource.get( 0 );
						i = order.length();
					}
					break;
				case "4":
					// Chosen even when fallBackSender is null; the null is then ignored at the
					// end.
					preferredSender = fallBackSender;
					i = order.length();
					break;
				default: //just ignore other keys
					break;
			}
		}

		// The category group is not sorted, but it holds at most one entry.
		Comparator<TicketEmailSenderInformation> userComparator = ( o1, o2 ) -> o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
		Collections.sort( sendersMail, userComparator );
		Collections.sort( sendersResource, userComparator );
		Collections.sort( sendersSupporter, userComparator );

		//Add all senders to one list
		senders.addAll( sendersMail );
		senders.addAll( senderCategory );
		senders.addAll( sendersResource );
		senders.addAll( sendersSupporter );

		//Add fallBackSender and preferredSender if needed
		if( preferredSender != null && senders.size() > 0 )
		{
			// The preferred sender is the same object as one of the list entries, so removing it
			// and inserting it at index 0 leaves it listed once. A fallback preferred sender is
			// not in the list, so it is only inserted.
			senders.remove( preferredSender );
			senders.add( 0, preferredSender );
		}

		// The fallback is added only when no source produced a sender, for example when there are
		// no accounts, no user addresses, no resource and no category.
		if(senders.size() == 0 && fallBackSender != null)
		{
			senders.add( fallBackSender );
		}
		return senders;
	}

	@Nonnull
	private static String[] convertMailsToAddressArray( String mailString )
	{
		// A null or empty string gives an empty array.
		if( mailString != null && mailString.length() > 0 )
		{
			// Tokens are trimmed. StringTokenizer drops empty tokens between repeated semicolons,
			// so ";" alone gives no tokens and falls through to the empty array, while a token
			// made only of spaces becomes an empty string.
			if( mailString.indexOf( ';' ) > -1 )
			{
				final StringTokenizer emailTokens = new StringTokenizer( mailString, ";" );
				Vector<String> allAdresses = new Vector<>();
				while( emailTokens.hasMoreTokens() )
				{
					final String str = emailTokens.nextToken().trim();
					allAdresses.addElement( str );
				}
				if( allAdresses.size() > 0 )
				{
					return allAdresses.toArray( new String[allAdresses.size()] );
				}
			}
			else
			{
				mailString = mailString.trim();
				return new String[]{mailString};
			}
		}
		return new String[0];
	}
}
