// Stand-in for the platform's com.inet.mail.api.EmailAddressUtils, written from its callers in this tree.
package com.inet.mail.api;

import java.util.function.Consumer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Parses mail addresses.
 */
public class EmailAddressUtils
{
    /**
     * @param address an address like "name@host" or "Name &lt;name@host&gt;"
     * @param onError gets the error if the address is not valid
     * @return the address or null if empty or not valid
     */
    public InternetAddress getEmailAddress( String address, Consumer<AddressException> onError )
    {
        if( address == null || address.trim().isEmpty() ) {
            return null;
        }
        try {
            InternetAddress result = new InternetAddress( address.trim(), true );
            result.validate();
            return result;
        } catch( AddressException e ) {
            if( onError != null ) {
                onError.accept( e );
            }
            return null;
        }
    }
}
