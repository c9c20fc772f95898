// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.EmailAddressHelper, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldValidationException;

/**
 * Reads e-mail addresses from the text of an e-mail field, which may hold several addresses separated by comma or
 * semicolon, each optionally with an alias ("Name &lt;name@example.com&gt;"). Parsing is done by javax.mail.
 */
public class EmailAddressHelper {

    private static final EmailAddressHelper INSTANCE = new EmailAddressHelper();

    private EmailAddressHelper() {
    }

    /**
     * @return the helper
     */
    public static EmailAddressHelper get() {
        return INSTANCE;
    }

    /**
     * @param text one address, optionally with alias
     * @return the parsed address, null if the text holds no valid address
     */
    private static InternetAddress parse( String text ) {
        if( text == null || text.trim().isEmpty() ) {
            return null;
        }
        try {
            InternetAddress address = new InternetAddress( text.trim(), true );
            address.validate();
            return address;
        } catch( AddressException ex ) {
            return null;
        }
    }

    /**
     * @param text the text of an e-mail field
     * @return the parts between the separators, trimmed, empty ones left out
     */
    private static List<String> split( String text ) {
        List<String> parts = new ArrayList<>();
        if( text != null ) {
            for( String part : text.split( "[,;]" ) ) {
                if( !part.trim().isEmpty() ) {
                    parts.add( part.trim() );
                }
            }
        }
        return parts;
    }

    /**
     * @param emailAddress one address, optionally with alias
     * @return the bare address, null if there is no valid address
     */
    public String extractEmailAddress( String emailAddress ) {
        InternetAddress address = parse( emailAddress );
        return address == null ? null : address.getAddress();
    }

    /**
     * @param emailAddress one address, optionally with alias
     * @return the alias, null if there is none
     */
    public String extractAlias( String emailAddress ) {
        InternetAddress address = parse( emailAddress );
        if( address != null ) {
            String personal = address.getPersonal();
            return personal == null || personal.trim().isEmpty() ? null : personal.trim();
        }
        if( emailAddress != null ) {
            int start = emailAddress.indexOf( '<' );
            if( start > 0 ) {
                String alias = emailAddress.substring( 0, start ).trim().replaceAll( "^\"|\"$", "" ).trim();
                return alias.isEmpty() ? null : alias;
            }
        }
        return null;
    }

    /**
     * @param emailAddresses the text of an e-mail field
     * @return the valid bare addresses in their order
     */
    public List<String> getValidEmailAddressesFrom( String emailAddresses ) {
        List<String> result = new ArrayList<>();
        for( String part : split( emailAddresses ) ) {
            InternetAddress address = parse( part );
            if( address != null ) {
                result.add( address.getAddress() );
            }
        }
        return result;
    }

    /**
     * @param emailAddresses the text of an e-mail field
     * @return the first valid bare address, null if there is none
     */
    public String getFirstEmailAddress( String emailAddresses ) {
        List<String> addresses = getValidEmailAddressesFrom( emailAddresses );
        return addresses.isEmpty() ? null : addresses.get( 0 );
    }

    /**
     * @param emailAddresses the text of an e-mail field
     * @throws FieldValidationException if a part of the text is no valid address
     */
    public void throwIfContainsInvalidEmailAddresses( String emailAddresses ) {
        for( String part : split( emailAddresses ) ) {
            if( parse( part ) == null ) {
                throw new FieldValidationException( "invalid e-mail address: " + part );
            }
        }
    }

    /**
     * @param field the e-mail field
     * @param value the value to store
     * @param lengthLimit the most characters the field holds
     * @param entryID the user or group the value belongs to
     * @return the valid parts of the value joined by ", ", or the field's default value if none is valid or they do
     *         not fit the limit
     */
    public String getValidOrDefaultValue( Field<String> field, String value, int lengthLimit, GUID entryID ) {
        List<String> valid = new ArrayList<>();
        for( String part : split( value ) ) {
            if( parse( part ) != null ) {
                valid.add( part );
            }
        }
        String result = String.join( ", ", valid );
        if( valid.isEmpty() || result.length() > lengthLimit ) {
            return field.getDefaultValue();
        }
        return result;
    }
}
