package com.inet.helpdesk.data.userfilter;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import srv.mail.Mail;

/**
 * Filters users with an email-address or without an email-address.
 */
public class HasMailFilter implements UserFilter
{

    private boolean needsEmail;

    /**
     * Create the HasMailFilter from the value of the filter.
     * tagValue "1" or "true" or "yes" or empty = has any E-Mail-Address assigned ;
     * other values="has not a E-Mail-Address assigned".
     *
     * @param tagValue value of the filter that was typed.
     */
    public HasMailFilter( String tagValue )
    {
        // An empty value counts as "needs e-mail", so a bare filter tag matches users with an
        // address. A null tagValue throws a NullPointerException here.
        needsEmail = tagValue.equalsIgnoreCase( "1" ) || tagValue.equalsIgnoreCase( "true" ) ||
            tagValue.equalsIgnoreCase( "yes" ) || tagValue.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        String emailValue = (String)userAccount.getValue( UsersAndGroups.FIELD_EMAIL );
        String[] adds = Mail.convertToAddressArray( emailValue );
        // An e-mail field that parses to no addresses, or to null, counts as "no e-mail".
        boolean hasEmail = adds != null && adds.length > 0;
        // Scores 1 when the user's state equals the requested state, so the same method serves
        // both the "has" and the "has not" variants.
        return this.needsEmail == hasEmail ? 1 : 0;
    }

}
