package com.inet.helpdesk.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.LdapConnectionInfo;

import org.junit.jupiter.api.Test;

/**
 * The stored passwords of the configuration are read back as they were set.
 */
public class SecurityUtilsTest
{
    @Test
    public void emailAndLdapAccountsReadTheEncodedPassword()
    {
        EmailAccount account = new EmailAccount();
        account.setPasswordDecoded( "mail-Pässword" );
        assertEquals( "mail-Pässword", account.getPasswordDecoded() );

        LdapConnectionInfo ldap = new LdapConnectionInfo( "ldap" );
        ldap.setDecodedPassword( "ldap-secret" );
        assertEquals( "ldap-secret", ldap.getDecodedPassword() );
    }
}
