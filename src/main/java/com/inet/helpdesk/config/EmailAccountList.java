package com.inet.helpdesk.config;

/**
 * A list of e-mail accounts
 */
public class EmailAccountList extends ConfigList<EmailAccount> {
    /**
     * Parses the string representation of the config list and creates a java object
     * @param value the string with the config list
     * @return the list of accounts
     */
    @SuppressWarnings("unused")
    public static EmailAccountList valueOf(String value) {
        // Delegates parsing to the generic ConfigList parser, typed to this list class.
        return valueOf( value, EmailAccountList.class);
    }

    /**
     * Returns the account by name
     * @param account the name of the account
     * @return the mail account or null if no such mail account exists
     */
    public EmailAccount get(String account) {
        // Returns the first account whose name matches and skips null entries. The account
        // argument must not be null.
        for (EmailAccount emailAccount : this) {
            if(emailAccount != null && account.equals( emailAccount.getAccount() )) {
                return emailAccount;
            }
        }
        return null;
    }
}
