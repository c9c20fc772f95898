/*
 * Helpers for reading an LDAP directory through JNDI. getDirContext opens a simple-bind context
 * from a stored connection's host, port, credentials, domain and SSL flag, and getSearchControls
 * builds settings for a subtree search. getSearchContext yields the search bases, taken either
 * from a semicolon-separated filter or from naming attributes the server reports.
 * convertToLdapName rewrites dotted or backslash-separated names into comma-joined attribute=value
 * lists and supplies the second login form when the first bind fails. enumerationHasMore lets
 * loops end quietly when the connection breaks.
 */
package srv.automatic;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;


import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

public class LdapUtilities {
    private static final Logger logger = LogManager.getLogger("Data Import");

    public static SearchControls getSearchControls(String[] attrs) {
        SearchControls sc = new SearchControls();
        // Subtree scope searches the base entry and every level below it. With null attrs, the
        // JNDI default of returning all attributes remains.
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        if (attrs != null) {
            sc.setReturningAttributes(attrs);
        }
        return sc;
    }

    public static InitialLdapContext getDirContext(LdapConnectionInfo ldapConn) throws NamingException {
        final String host = ldapConn.getHost();
        String user = ldapConn.getUser();
        final int port = ldapConn.getPort();
        final String pwd = ldapConn.getDecodedPassword();
        final String domaene = ldapConn.getDomaene();
        boolean useSsl = ldapConn.isSsl();

        InitialLdapContext ctx = null;

        // VORTEILHAFTER IST ABER JNDI FUER LDAP ANZUWENDEN ...
        final Properties envLdap = ConfigurationManager.getInstance().getCurrent().getProperties();
        // The URL always uses the ldap scheme; SSL is requested only through SECURITY_PROTOCOL
        // below, on the same configured port.
        envLdap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        envLdap.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
        envLdap.put(Context.SECURITY_AUTHENTICATION, "simple");
        // With a domain set, the principal is prefixed with the domain and a backslash. For domain
        // CORP and user cn=admin this gives CORP\admin, which convertToLdapName turns into
        // cn=admin,cn=CORP. A user without cn= stays as CORP\admin.
        if(domaene.length() != 0) {
            if(user.startsWith("cn=")) {
                user = user.substring(3);
                user = domaene+"\\"+user;
                user = convertToLdapName("cn", user);
            } else {
                user = domaene+"\\"+user;
            }
        }
        envLdap.put(Context.SECURITY_PRINCIPAL, user);
        envLdap.put(Context.SECURITY_CREDENTIALS, pwd);
        // The read timeout is in milliseconds, so reads from a server that stops answering fail
        // after five seconds instead of blocking.
        envLdap.put("com.sun.jndi.ldap.read.timeout", "5000"); // = 5s
        if (useSsl) {
            envLdap.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        try {
            // If the first bind throws anything, it is retried once with the principal rewritten
            // as a cn= name. A failure of that retry propagates to the caller.
            ctx = new InitialLdapContext(envLdap, null);
        } catch (Throwable t) {
            envLdap.put(Context.SECURITY_PRINCIPAL, convertToLdapName("cn", user));
            ctx = new InitialLdapContext(envLdap, null);
        }
        return ctx;
    }

    public static String[] getSearchContext(DirContext ctx, String filter) throws NamingException {
        String[] result = {""};
        // A non-empty filter is taken as semicolon-separated search bases, and the server is not
        // queried.
        if(filter != null && filter.length() > 0) {
            result = filter.split(";");
        } else {
            logger.debug("Generelle Attribute:");
            Attributes gAttrs = ctx.getAttributes("");
            NamingEnumeration<String> gEnum = gAttrs.getIDs();
            while(LdapUtilities.enumerationHasMore(gEnum)) {
                String str = gEnum.next();
                logger.debug(str);
                // Any of these three attributes sets the result, and a later match overwrites an
                // earlier one. A value containing ';' replaces the whole array, while other values
                // replace only the first entry. If nothing matches, the single empty base remains.
                if(str.equalsIgnoreCase("defaultNamingContext") ||
                   str.equalsIgnoreCase("dn") ||
                   str.equalsIgnoreCase("distinguishedName"))
                {
                    String attrValue = ctx.getAttributes("").get(str).get().toString();
                    if(attrValue.indexOf(';') > -1) {
                        result = attrValue.split(";");
                    } else {
                        result[0] = attrValue;
                    }
                }
            }
            gEnum.close();
        }
        // Every base is trimmed, so ' a ; b' yields 'a' and 'b'.
        for(int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
            logger.debug((i+1)+". SearchContext: " + result[i]);
        }
        return result;
    }

    /**
     * Wrapper around hasMore. To get rid of the NamingException.
     *
     * @param enumeration the enumeration to check
     * @return the result of hasMore. False, if ldap connection broke
     */
    public static boolean enumerationHasMore(NamingEnumeration enumeration) {
        try {
            return enumeration.hasMore();
        } catch (NamingException ex) {
            return false;
        }
    }

    /**
     * Wandelt um<br>
     * a.b.c -> [attribut]=a,[attribut]=b,[attribut]=c<br>
     * Test -> [attribut]=Test
     *
     * @param name name
     * @param attribut Naming value
     * @return the converted name
     */
    @SuppressWarnings("all")
    private static String convertToLdapName(String attribut, String name) {
        if (name == null) {
            name = "";
        }
        int idx1 = 0;
        int idx2 = name.indexOf('.', idx1);

        // Dots take precedence: a name with any dot is split only on dots, even if it also has
        // backslashes, so corp.local\admin gives cn=corp,cn=local\admin.
        if (idx2 >= 0) {
            StringBuffer sb = new StringBuffer();
            do {
                sb.append(attribut).append( '=').append(
                    name.substring(idx1, idx2)).append(',');
                idx1 = idx2 + 1;
                idx2 = name.indexOf('.', idx1);
            } while (idx2 >= 0);
            sb.append(attribut).append('=').append(name.substring(idx1));
            return sb.toString();
        }
        idx1 = name.length();
        // Backslash parts are taken from the end, so the last part comes first and A\B\C becomes
        // cn=C,cn=B,cn=A. A null or empty name ends as cn= with no value.
        idx2 = name.lastIndexOf('\\', idx1 - 1);
        if (idx2 >= 0) {
            StringBuffer sb = new StringBuffer();
            do {
                sb.append(attribut).append('=').append(
                    name.substring(idx2 + 1, idx1)).append(',');
                idx1 = idx2;
                idx2 = name.lastIndexOf('\\', idx1 - 1);
            } while (idx2 >= 0);
            sb.append(attribut).append('=').append(name.substring(0, idx1));
            return sb.toString();
        }
        return attribut+"="+name;
    }

}
