/*
 * Turns the sender, To and CC addresses of a rea-step's email into EmailUserVO entries and drops
 * any that are blocked. The DAO overload loads the rea-step and its ticket's resource ID, then
 * hands off to the parameter overload. That overload links each address to a user account when one
 * is found and filters all three parts against one BlockedAddresses built per call. Blocking
 * combines wildcard patterns from the SPERRLIST config value with exact addresses: those of the
 * current user, the resource group and each mail account's From address.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.EmailUserVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used to create a {@link ReaStepEmailUsersVO} object with data from a given rea-step.
 */
public class ReaStepEmailUsersCreator
{
    /**
     * Semicolon-separated list of blocked-address patterns, where '*' is a wildcard. It is read
     * anew on each getBlockedAddresses call.
     */
    private static final ConfigValue<String> SPERRLIST = new ConfigValue<>(HDConfigKeys.SPERRLIST);

    /**
     * Collects and creates a {@link ReaStepEmailUsersVO} object for the given {@code stepID}.
     * <p>
     * Fills the object with users read from the rea-step: sender, recipients (to), and CC users.
     * <p>
     *
     * @param readDAO    Read only access to rea-steps and tickets. Must not be {@code null}.
     * @param stepID     The ID of the rea-step to collect data from.
     * @return a {@link ReaStepEmailUsersVO} object with the collected data, or {@code null} if there is no rea-step with the given ID.
     */
    public static ReaStepEmailUsersVO getReaStepEmailUsers( @Nonnull final TicketReadDAO readDAO, int stepID )
    {
        // A missing rea-step is the only case in which this overload returns null.
        ReaStepVO reaStep = readDAO.getReaStep( stepID );
        if( reaStep == null ) {
            return null;
        }

        GUID resourceID = null;
        // A missing ticket is logged but does not stop processing. resourceID stays null, so the
        // resource's own addresses are not blocked.
        final TicketVO ticket = TicketManager.getReaderForSystem().getTicket( reaStep.getBunID() );
        if( ticket != null ) {
            resourceID = ticket.getResourceID();
        } else {
            final String msg = String.format( "There is no ticket with ID=%d. This ticket is referenced by rea-step with ID=%d.", reaStep.getBunID(), reaStep.getID() );
            HDLogger.error( new IllegalStateException(msg) );
        }

        return getReaStepEmailUsers( resourceID, reaStep.getUserID(), reaStep.getDisplayName(), reaStep.getEmailSenderAddress(),
                                     reaStep.getEmailReceiverAddresses(), reaStep.getEmailCCAdresses() );
    }

    /**
     * Creates a {@link ReaStepEmailUsersVO} object with users created from the given parameters.
     * <p>
     * Fills the object with sender, recipients (to), and CC users. Blocked addresses are left out.
     */
    public static ReaStepEmailUsersVO getReaStepEmailUsers( @Nullable final GUID resourceID, @Nullable final GUID userAccountID, @Nullable final String userDisplayName,
                                                            @Nonnull final String emailSenderAddress, @Nonnull final String emailReceiverAddresses,
                                                            @Nonnull final String emailCCAdresses )
    {
        // Only the sender uses the step's account ID and display name. To and CC entries are
        // resolved from their address text alone.
        EmailUserVO sender = createEmailUserVOFrom( userAccountID, userDisplayName, emailSenderAddress );
        List<EmailUserVO> to = convertToEmailUsers( emailReceiverAddresses );
        List<EmailUserVO> cc = convertToEmailUsers( emailCCAdresses );

        UserGroupInfo resource = null;
        if( resourceID != null ) {
            // An unknown group is logged and resource stays null. Blocking then goes on without
            // the resource addresses.
            resource = UserGroupManager.getInstance().getGroup( resourceID );
            if( resource == null ) {
                final String msg = String.format( "There is no group for resource with ID=\"%s\".", resourceID.toString() );
                HDLogger.error( new IllegalStateException(msg) );
            }
        }

        // Built once and shared by the sender, To and CC filters, so config and account lookups
        // happen once per call.
        BlockedAddresses blockedAddresses = getBlockedAddresses( resource );

        // A blocked sender is replaced by null instead of being removed, so the result can carry a
        // null sender.
        if( sender != null && isBlocked( sender.getEmailAddress(), blockedAddresses ) ) {
            sender = null;
        }
        to.removeIf( e -> isBlocked( e.getEmailAddress(), blockedAddresses ) );
        cc.removeIf( e -> isBlocked( e.getEmailAddress(), blockedAddresses ) );

        return new ReaStepEmailUsersVO( sender, to, cc );
    }

    private static EmailUserVO createEmailUserVOFrom( @Nullable final GUID userAccountID, @Nullable final String userDisplayName, String emailAddress )
    {
        if( userAccountID != null ) {
            final UserAccount userAccount = UserManager.getInstance().getUserAccount( userAccountID );
            if( userAccount != null ) {
                String addressToUse;
                final List<String> emailsFromAccount = EmailAddressHelper.get().getValidEmailAddressesFrom( (String)userAccount.getValue( (UserField)UsersAndGroups.FIELD_EMAIL ) );

                if( emailsFromAccount.isEmpty() || emailsFromAccount.stream().anyMatch( e -> emailAddress.equalsIgnoreCase( e ) ) ) {
                    addressToUse = emailAddress;
                }
                else {
                    addressToUse = emailsFromAccount.get( 0 );
                }

                return new EmailUserVO( userAccountID, userAccount.getDisplayName(), addressToUse );
            }
        }

        return createEmailUserVOFrom( emailAddress, userDisplayName );
    }

    private static List<EmailUserVO> convertToEmailUsers( @Nonnull String emailAddresses )
    {
        // Entries that give null, such as blank or unparseable ones, are dropped, so the list
        // holds only usable users.
        return extractEmailAddresses( emailAddresses ).stream().map( e -> createEmailUserVOFrom( e, null ) ).filter( Objects::nonNull ).collect( Collectors.toList() );
    }

    /**
     * Returns null for blank input, or when neither an alias nor an address can be extracted.
     * Otherwise it returns a user linked to a matching account if the address search finds one.
     */
    private static EmailUserVO createEmailUserVOFrom( @Nonnull String emailAddress, @Nullable String userDisplayName )
    {
        if( emailAddress.trim().isEmpty() ) {
            return null;
        }

        String alias = EmailAddressHelper.get().extractAlias( emailAddress );
        String email = EmailAddressHelper.get().extractEmailAddress( emailAddress );
        if( alias == null && email == null ) {
            return null;
        }

        UserManager userManager = UserManager.getInstance();
        // Exact search on the account "email" field with the extracted address, not the raw text.
        Set<GUID> matchedUserAccIDs = userManager.getSearchEngine().simpleSearch( new SearchCommand( "email", SearchCondition.SearchTermOperator.Equals, email ) );
        UserAccount matchedAccount = null;

        // try finding the "best matching" account (prefer active accounts, but use disabled accounts if there are no active ones)
        for( GUID accID : matchedUserAccIDs ) {
            UserAccount userAccount = userManager.getUserAccount( accID );
            if( userAccount == null ) {
                continue;
            }
            // The first active account found ends the search. Otherwise the first existing
            // inactive account is kept. With several matches, which one wins depends on the set's
            // iteration order.
            if( userAccount.isActive() ) {
                matchedAccount = userAccount;
                break;
            }
            if( matchedAccount == null ) {
                matchedAccount = userAccount;
            }
        }

        if( matchedAccount != null ) {
            // The extracted address is kept rather than the account's own address.
            return new EmailUserVO( matchedAccount.getID(), matchedAccount.getDisplayName(), email );
        }

        // (account can not be found)
        // without a usable alias, use the given display name, or the address itself
        if( alias == null || alias.equals( email ) ) {
            if( userDisplayName == null || userDisplayName.equals( email ) ) {
                alias = email;
            }
            else {
                alias = userDisplayName;
            }
        }

        // A null account ID marks an address that has no matching account.
        return new EmailUserVO( null, alias, email );
    }

    /**
     * Input without ';' is returned whole as one untrimmed element. With semicolons, each token is
     * trimmed and empty ones are dropped. Example: "a@x; ;b@x" gives [a@x, b@x]. Blank input gives
     * an empty list.
     */
    private static List<String> extractEmailAddresses( @Nonnull String emailAddresses )
    {
        if( emailAddresses.trim().isEmpty() ) {
            return Collections.emptyList();
        }
        if( emailAddresses.indexOf( ';' ) == -1 ) {
            return Collections.singletonList( emailAddresses );
        }

        List<String> result = new ArrayList<>();
        StringTokenizer emailTokens = new StringTokenizer( emailAddresses, ";" );
        while( emailTokens.hasMoreTokens() ) {
            String nextToken = emailTokens.nextToken().trim();
            if( !nextToken.isEmpty() ) {
                result.add( nextToken );
            }
        }

        return result;
    }

    private static BlockedAddresses getBlockedAddresses( @Nullable UserGroupInfo resource )
    {
        List<String> blockedAddressPatterns = new ArrayList<>();
        final String blockedMails = SPERRLIST.get();
        if( blockedMails != null && blockedMails.length() > 0 ) {
            // Patterns are stored trimmed and lower-cased; isBlocked lower-cases them again before
            // use.
            final String[] parts = blockedMails.split( ";" );
            for( String part : parts ) {
                part = part.trim();
                if( part.length() > 0 ) {
                    blockedAddressPatterns.add( part.trim().toLowerCase() );
                }
            }
        }

        List<String> blockedAddresses = new ArrayList<>();

        // The current user's own addresses are blocked. If no user is logged in, this is logged
        // and blocking continues without them.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account != null ) {
            final List<String> currentUserEmailAddresses = EmailAddressHelper.get().getValidEmailAddressesFrom( (String)account.getValue( (UserField)UsersAndGroups.FIELD_EMAIL ) );
            blockedAddresses.addAll( currentUserEmailAddresses );
        }
        else {
            HDLogger.error( new IllegalStateException( "No user is logged in." ) );
        }

        if( resource != null ) {
            // The resource email field may hold several ';'-separated addresses, and each one is
            // blocked.
            final List<String> resourceAddresses = extractEmailAddresses( resource.getValue( HDUsersAndGroups.RES_FIELD_EMAIL ) );
            blockedAddresses.addAll( resourceAddresses );
        }

        ArrayList<EmailAccount> mailAccounts = (ArrayList<EmailAccount>)EmailReader_Main.MAIL_ACCOUNTS.get();
        if( mailAccounts != null ) {
            for( EmailAccount mAccount : mailAccounts ) {
                String from = mAccount.getFrom();
                // Only non-blank From addresses are added, and they are trimmed first.
                if( from != null && !from.trim().isEmpty() ) {
                    blockedAddresses.add( from.trim() );
                }
            }
        }

        return new BlockedAddresses( blockedAddressPatterns, blockedAddresses );
    }

    /**
     * A null address is never blocked. Patterns are tested before exact addresses, and the first
     * match returns true.
     */
    private static boolean isBlocked( @Nullable String emailAddressToCheck, @Nonnull BlockedAddresses blocked )
    {
        if( emailAddressToCheck == null ) {
            return false;
        }
        for( String blockedPart : blocked.patterns ) {
            String quotedPattern = Pattern.quote( blockedPart.toLowerCase() );
            quotedPattern = quotedPattern.replace( "*", "\\E.*\\Q" );

            if( emailAddressToCheck.toLowerCase().matches( "^" + quotedPattern + "$" ) ) {
                return true;
            }
        }

        for( String blockedAddress : blocked.addresses ) {
            // Exact entries match ignoring case, but the checked address itself is not trimmed.
            if( emailAddressToCheck.equalsIgnoreCase( blockedAddress ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pairs the wildcard patterns with the exact blocked addresses so isBlocked gets both from one
     * argument.
     */
    private static class BlockedAddresses
    {
        /**
         * Lower-cased wildcard patterns from the SPERRLIST config value.
         */
        final List<String> patterns;
        /**
         * Exact addresses compared case-insensitively: current user, resource group and
         * mail-account From addresses.
         */
        final List<String> addresses;

        public BlockedAddresses( @Nonnull List<String> blockedAddressPatterns, @Nonnull List<String> blockedAddresses )
        {
            this.patterns = blockedAddressPatterns;
            this.addresses = blockedAddresses;
        }
    }
}
