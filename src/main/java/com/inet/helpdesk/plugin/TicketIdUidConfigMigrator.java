/*
 * Assigns a random three-character server uid for ticket ids when the configuration has none; an
 * existing uid is never changed. Each character is drawn uniformly from 62 values that map to A-Z,
 * a-z and 0-9. Draws that match a fixed set of rejected strings are repeated until one is
 * accepted, then the result is stored in the configuration.
 */
package com.inet.helpdesk.plugin;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Creates a random three character server uid (A-Z, a-z, 0-9) for ticket ids if none is set
 */
public class TicketIdUidConfigMigrator implements ConfigurationMigrator {

    /**
     * Holds three-character strings that are never accepted as a uid. All entries are lowercase or
     * digits, and the check is case-sensitive.
     */
    private static final Set<String> BLACKLIST = new HashSet<>() {{
        add("ass");
        add("afd");
        add("cum");
        add("ddr");
        add("dic");
        add("dik");
        add("fag");
        add("fuk");
        add("fuc");
        add("gay");
        add("fap");
        add("jap");
        add("jew");
        add("jiz");
        add("jud");
        add("lsd");
        add("lic");
        add("lik");
        add("liq");
        add("lol");
        add("nig");
        add("ngr");
        add("nzi");
        add("mlf");
        add("pis");
        add("prn");
        add("psp");
        add("sex");
        add("sxx");
        add("sxy");
        add("tit");
        add("vag");
        add("wtf");
        add("xxx");
        add("69x");
        add("x69");
    }};

    /**
     * {@inheritDoc}
     */
    @Override
    public void migrate( Configuration configuration ) {
        if( configuration.get( HDConfigKeys.TICKET_ID_SERVER_UID.getKey() ) == null ) {
            String result;
            boolean isNaughty;
            do {
                char[] uid = new char[]{'A', 'A', 'A'};
                Random rand = new SecureRandom();
                for (int i = 0; i < 3; i++) {
                    // Values 0-25 become 'A'+r, so 3 gives 'D'. Values 26-51 count down from 'z',
                    // so 30 gives 'v'. Values 52-61 count down from '9', so 55 gives '6'. Each of
                    // the 62 values yields a distinct character.
                    int r = rand.nextInt(62);
                    if (r > 51) {
                        uid[i] = (char) ('9' + (52 - r));
                    } else if (r > 25) {
                        uid[i] = (char) ('z' + (26 - r));
                    } else {
                        uid[i] += r;
                    }
                }
                result = new String(uid);
                // A match discards the whole uid and draws all three characters again.
                isNaughty = BLACKLIST.contains(result);
            } while (isNaughty);
            configuration.put( HDConfigKeys.TICKET_ID_SERVER_UID, result );
        }
    }

}
