/*
 * Converts selected LDAP and Active Directory attribute values into display text. A static table
 * maps attribute names to parsers. handleLdapFormat looks up the key, parses the raw string and
 * formats any resulting Date with a pattern chosen by locale. Timestamp attributes hold ticks of
 * 100 nanoseconds since the Windows epoch and are shifted to Java milliseconds, while
 * generalized-time attributes are read as GMT. The table is filled once during class
 * initialization by a private instance, because the parser classes are inner classes that need an
 * enclosing instance.
 */
package srv.automatic;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class LdapFormatHandler {

    /**
     * Keys are matched case-sensitively, and any attribute not listed here passes through
     * handleLdapFormat unchanged.
     */
    private static HashMap<String, LdapFormatParser> FORMATER = new HashMap<>();

    /**
     * The difference between the windows epoch (1601) and the original epoch (1970).
     */
    private static final long WIN_EPOC_MS = 11644473600000L;
    private static final String DATE_DEUTSCH = "EE, d.MMM.yy H:mm";
    private static final String DATE_ENGLISH = "EE, MMM.d.yy H:mm";

    /**
     * Only the yyyyMMddHHmmss prefix is parsed, so trailing text such as a fraction or a Z suffix
     * is left unread. The GMT zone set below makes the digits be read as UTC.
     */
    private static final SimpleDateFormat LDAP_DATE_PARSER = new SimpleDateFormat("yyyyMMddHHmmss");
    private static Format DATE_DISPLY_FORMATER;

    static {
        LDAP_DATE_PARSER.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The pattern is chosen once from the JVM default locale at class load. German output puts
        // the day before the month, and every other language puts the month first.
        if (Locale.getDefault().getLanguage().equals("de")) {
            DATE_DISPLY_FORMATER = new SimpleDateFormat(DATE_DEUTSCH);
        } else {
            DATE_DISPLY_FORMATER = new SimpleDateFormat(DATE_ENGLISH);
        }
    }

    private static long MAX_TIME;
    static {
        // The cutoff uses the default time zone and the current time of day, since only year,
        // month and day are set.
        Calendar cal = Calendar.getInstance();
        cal.set(2100, 1, 1);
        MAX_TIME = cal.getTimeInMillis();
    }

    static {
        // This runs after FORMATER exists, so the constructor can fill it. The logger is assigned
        // only later, which the constructor never needs.
        new LdapFormatHandler();
    }

    private static final Logger logger = LogManager.getLogger("Data Import");

    /**
     * Registriert die Parser fuer Zeitfelder aus dem AD: Ticks seit 1601 1 Jan werden auf 1970 1 Jan umgerechnet,
     * LDAP-Datumswerte werden im Format yyyyMMddHHmmss gelesen.
     */
    private LdapFormatHandler() {
        FORMATER.put("accountExpires", new LdapTimeStampFormatParser());
        FORMATER.put("badPasswordTime", new LdapTimeStampFormatParser());
        FORMATER.put("lastLogon", new LdapTimeStampFormatParser());
        FORMATER.put("lastLogonTimestamp", new LdapTimeStampFormatParser());
        FORMATER.put("lockoutTime", new LdapTimeStampFormatParser());
        FORMATER.put("pwdLastSet", new LdapTimeStampFormatParser());

        FORMATER.put("createTimeStamp", new LdapDateFormatParser());
        FORMATER.put("dsCorePropagationData", new LdapDateFormatParser());
        FORMATER.put("expirationTime", new LdapDateFormatParser());
        FORMATER.put("modifyTimeStamp", new LdapDateFormatParser());
        FORMATER.put("whenChanged", new LdapDateFormatParser());
        FORMATER.put("whenCreated", new LdapDateFormatParser());
    }

    /**
     * @param key Kanns sein das Key Umgewandelt werden muss
     * @param value der Wert aus dem LDAP
     * @return Umgewandelt
     */
    public static String handleLdapFormat(final String key, final String value) {
        LdapFormatParser format = FORMATER.get(key);
        if (format != null) {
            // A parser result of null, for example from a zero tick count or an unparseable date,
            // becomes an empty string instead of the raw value.
            Object result = format.parseLDAP(value);
            if(result instanceof Date) {
                return DATE_DISPLY_FORMATER.format(result);
            } else if(result != null) {
                return result.toString();
            }
            return "";
        }
        return value;
    }

    private interface LdapFormatParser {
        public Object parseLDAP(String value);
    }

    private class LdapTimeStampFormatParser implements LdapFormatParser {

        @Override
        public Object parseLDAP(String value) {
            // A non-numeric value throws NumberFormatException, which is caught neither here nor
            // in handleLdapFormat.
            long value2 = Long.parseLong(value);
            if (value2 <= 0) {
                return null;
            }
            // convert a time value from Windows epoch (1601) to original epoch (1970)
            value2 = (value2/10000) - WIN_EPOC_MS;
            // Example: 116444736000000000 ticks divided by 10000 gives 11644473600000 ms, and
            // subtracting WIN_EPOC_MS gives 0, the Java epoch. Values past MAX_TIME, such as very
            // large sentinel counts, yield null.
            if (value2 > MAX_TIME) {
                return null;
            }
            return new Date(value2);
        }

    }

    private class LdapDateFormatParser implements LdapFormatParser {

        @Override
        public Object parseLDAP(String value) {
            try {
                return LDAP_DATE_PARSER.parse(value);
            } catch (ParseException e) {
                // An unparseable date is logged and reported as null, so handleLdapFormat shows an
                // empty string.
                logger.error(e);
                return null;
            }
        }
    }

}
