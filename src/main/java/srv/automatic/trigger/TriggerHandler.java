/*
 * Keeps one loaded Trigger per trigger type in a static six-slot array indexed by the type
 * constants, so every instance shares it and any readTriggers call replaces the triggers for all
 * callers. readTriggers empties every slot, maps each key of the given map to a type, and loads
 * the script file named by its value. A trigger is stored only if its script loads and, in
 * validation mode, if a trial checkData run on a blank row raises no exception. Unknown keys and
 * failed scripts come back as message strings, and getTrigger reads a slot directly.
 */
package srv.automatic.trigger;

import com.inet.helpdesk.core.HDLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Allgemeiner Handler fuer alle Trigger
 *
 *
 */
public class TriggerHandler {

    /**
     * Allgemeine Trigger mit den jeweilsigen Werten die im Script zur
     * Verfuegung stehen
     */
    private static final List<String[]> TRIGGER_FIELDS  = new ArrayList<>();

    /**
     * Neue E-mail des Anwenders wird erzeugt
     */
    final public static int             MAIL_NEW_IN_TRIGGER      = 0;

    /**
     * E-mail des Dispatchers wird erzeugt
     */
    final public static int             MAIL_IN_TRIGGER          = 1;

    /**
     * E-mail an den Anwender -> letzte Rückmeldung
     */
    final public static int             MAIL_OUT_TRIGGER         = 2;

    /**
     * Der Status des Vorgangs wird geändert
     */
    final public static int             STATUS_CHANGE_TRIGGER    = 3;

    /**
     * Für einen neuen ANwender wird ein neuer Vorgang angelegt
     */
    final public static int             NEW_USER_TICKET_TRIGGER  = 4;

    /**
     * ITIL-Zuordnung wird geändert
     */
    final public static int             ITIL_CHANGE_TRIGGER      = 5;

    /**
     * Vektor mit allen Triggern
     */
    private static Trigger[]            allTriggers;

    static {
        // The order of these adds is the index lookup: entry 0 belongs to MAIL_NEW_IN_TRIGGER, 1
        // to MAIL_IN, 2 to MAIL_OUT, 3 to STATUS_CHANGE, 4 to NEW_USER_TICKET and 5 to
        // ITIL_CHANGE, so a new type must be appended in constant order.
        TRIGGER_FIELDS.add(new String[] { "auftrag", "betreff", "derbetreff", "emaileingang", "newuser", "priid", "resbezeichnung", "sender", "subject" });

        TRIGGER_FIELDS.add(new String[] { "abteilung", "auftrag", "auftragfrei1", "auftragfrei2", "auftragfrei3", "auftragfrei4", "auftragfrei5", "auftragfrei6", "auftragfrei7", "benutzerfrei1", "benutzerfrei2", "benutzerfrei3", "benutzerfrei4",

                "benutzerfrei5", "betreff", "computername", "current_status", "derbetreff", "emaileingang", "gebbezeichnung", "itilbezeichnung", "klassifizierung", "kostenstelle", "letzterbearbeiter", "locale", "nachname", "priid", "resanwesend", "resbezeichnung",

                "sender", "status", "statusbezeichnung", "subject", "telefon", "useremail", "username", "vorname", "zimmer" });

        TRIGGER_FIELDS.add(new String[] { "abteilung", "adresse", "anfragedatum", "anfragedatumgmt", "aufid", "aufidxxx", "auftrag", "auftragfrei1", "auftragfrei2", "auftragfrei3", "auftragfrei4", "auftragfrei5", "auftragfrei6", "auftragfrei7", "bearbeitungsdatum",

                "benutzerfrei1", "benutzerfrei2", "benutzerfrei3", "benutzerfrei4", "benutzerfrei5", "benutzergruppe", "betreff", "computername", "date", "deadlinezeit", "derbetreff", "dispatcher", "dispatcherusr", "email", "e-mail absender", "e-mail bcc",

                "e-mail cc", "e-mail disp", "e-mail empfaenger", "emaileingang", "firma", "gebbezeichnung", "info", "itilbezeichnung", "kennung", "klassifizierung", "klassifizierunginfo", "kostenstelle", "letzterbearbeiter", "locale", "logo", "mailtodispatcher",

                "nachname", "name absender", "pribezeichnung", "priid", "producer", "resanwesend", "resbezeichnung", "resmsgtext", "sendattachments", "status", "statusbezeichnung", "subtemplatesortorder", "telefon", "templatename", "time", "totyp", "useremail",

                "username", "vorname", "wvzeit", "zimmer" });

        // Fields offered to STATUS_CHANGE scripts; the ITIL_CHANGE list at index 5 holds the same
        // names.
        TRIGGER_FIELDS.add(new String[] { "aufid", "benutzergruppe", "betreff", "e-mail empfaenger", "itilbezeichnung", "klassifizierung", "parent_resbezeichnung", "priid", "pribezeichnung", "stepproducer", "resbezeichnung", "sprid", "status", "useremail", "username" });

        TRIGGER_FIELDS.add(new String[] { "auftrag", "betreff", "derbetreff", "bunfeld1", "bunfeld2", "bunfeld3", "bunfeld4", "bunfeld5", "computername", "frei1", "frei2", "frei3", "frei4", "frei5", "itiid", "klaid", "kostenstelle", "nachname", "resid",

                "priid", "spezFeld", "telefon", "email", "username", "vorname", "zimmer" });

        TRIGGER_FIELDS.add(new String[] { "aufid", "benutzergruppe", "betreff", "e-mail empfaenger", "itilbezeichnung", "klassifizierung", "parent_resbezeichnung", "priid", "pribezeichnung", "stepproducer", "resbezeichnung", "sprid", "status", "useremail", "username" });

        // One slot per type constant 0 to 5; a slot stays null until readTriggers stores a usable
        // trigger for it.
        allTriggers = new Trigger[6];
    }

    /**
     * Einlesen aller Trigger-Informationen.
     *
     * @param triggers Map mit allen Triggerinformationen
     * @return String Array mit unbenutzten Tiggerschluesseln
     */
    public String[] readTriggers(Map<String, String> triggers) {
        // Normal loading without a trial run, so a script that loads is stored even if checkData
        // would fail on real data.
        return readTriggers(triggers, false);
    }

    /**
     * Einlesen aller Trigger-Informationen.
     *
     * @return String Array mit unbenutzten Tiggerschluesseln
     */
    public String[] readTriggers(Map<String, String> triggers, boolean validationTest) {
        // aller triggers werden erstmal zurueck gesetzt
        for (int i = 0; i < allTriggers.length; i++) {
            // Clearing first means a type absent from the new map ends up with no trigger instead
            // of keeping the previous one.
            allTriggers[i] = null;
        }

        // Counts keys with a non-empty file name, whether or not their script turns out valid.
        int count = 0;
        List<String> result = new ArrayList<>();
        for (String key : triggers.keySet()) {

            Integer keyValue = keyValueForTriggerKeyName(key);
            // Unknown keys are reported back by name only and never loaded.
            if (keyValue == null) {
                HDLogger.info("Trigger invalid key: " + key + " - " + triggers.get(key)); //$NON-NLS-1$ //$NON-NLS-2$
                result.add(key);
                continue;
            }

            String fileName = triggers.get(key);
            // A known key with a null or empty file name is skipped silently: not counted, not
            // reported, slot left null.
            if (fileName != null && fileName.length() > 0) {
                count++;
                Trigger trig = new Trigger(fileName, keyValue);

                if (trig.isValid()) {
                    if (validationTest) {
                        // Builds a test row with every field of this type set to an empty string,
                        // so the script runs against all names it may read.
                        Hashtable<String, String> table = new Hashtable<>();
                        table.put("typdescription", "test");
                        for (String scriptKey : TRIGGER_FIELDS.get(keyValue)) {
                            table.put(scriptKey, "");
                        }

                        // checkMail is false so the trial run never sends a mail; the Hashtable is
                        // passed as is, so any values the script writes stay in this throwaway
                        // table.
                        Exception ex = trig.checkData(table, false);
                        if (ex != null) {
                            // A failing trial reports the map key with the exception message and
                            // leaves the slot null.
                            result.add(key + " " + ex.getMessage());
                            HDLogger.info(ex);
                        } else {
                            allTriggers[keyValue] = trig;
                            HDLogger.info(fileName + " test valid");
                        }
                    } else {
                        allTriggers[keyValue] = trig;
                        HDLogger.info(fileName + " is valid");
                    }
                } else {

                    // The problem is a message string or the Throwable caught while loading, as
                    // set by the Trigger constructor.
                    HDLogger.info(fileName + " is invalid " + trig.getProblem());
                    result.add(fileName + " " + trig.getProblem());

                    if (!validationTest) {
                        allTriggers[keyValue] = null;
                    }
                }
            }
        }

        // For example three keys with file names give "Tested: 3 triggers." in validation mode,
        // even if some failed.
        HDLogger.info((validationTest ? "Tested" : "Validated") + ": " + count + " triggers.");
        return result.toArray(new String[0]);
    }

    /**
     * Looks up the exact, case-sensitive key name in a freshly built map; for example
     * "STATUS_CHANGE" gives 3, while "status_change" or any other name gives null.
     */
    @SuppressWarnings("serial")
    private Integer keyValueForTriggerKeyName(String triggerKey) {
        /** Schluessel beginn aller Trigger */
        return new HashMap<String, Integer>() {
            {
                put("MAIL_NEW_IN", MAIL_NEW_IN_TRIGGER); //$NON-NLS-1$

                put("MAIL_IN", MAIL_IN_TRIGGER); //$NON-NLS-1$

                put("MAIL_OUT", MAIL_OUT_TRIGGER); //$NON-NLS-1$

                put("STATUS_CHANGE", STATUS_CHANGE_TRIGGER); //$NON-NLS-1$

                put("NEW_USER_TICKET", NEW_USER_TICKET_TRIGGER); //$NON-NLS-1$

                put("ITIL_CHANGE", ITIL_CHANGE_TRIGGER); //$NON-NLS-1$
            }
        }.get(triggerKey);
    }

    public static Trigger getTrigger(int type) {
        // Returns null for a type with no usable trigger; a type outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        return allTriggers[type];
    }
}
