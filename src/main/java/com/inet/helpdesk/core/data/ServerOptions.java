package com.inet.helpdesk.core.data;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;

/**
 * Constants for the Server Options
 */
public class ServerOptions
{

    /**
     * Option flags are single bits of the client start option value, so several can be combined
     * with bitwise or.
     */
    public static final int OPTION_DISPATCHER_START = 16;

    public static final int OPTION_TEXTBEARBEITUNG_IMMER = 32;

    public static final int OPTION_USERDATA_SAVE = 64;

    public static final int OPTION_REAKT_DEADLINE_RESET = 128;

    public static final int OPTION_PRIO_DEADLINE_RESET = 256;

    /**
     * The flags skip values between these bits, so a new option must take a bit that no other
     * constant here uses.
     */
    public static final int OPTION_NOAUTOMATIC_USERS = 2048;

    public static final int OPTION_FILLED_USERS_KB = 4096;

    /**
     * Im Ressourcen-KB k&ouml;nnen nur Ressourcen gew&auml;hlt werden, die &uuml;ber <code>OPTION_EXPERT_DISPATCHER</code> bzw.
     * <code>OPTION_EXPERT_PROBLEM</code> auch nicht ausgeblendet sind.
     */
    public static final int OPTION_KB_RESOURCE_EXPERTS = 8192;;

    /**
     * Beim Versand von E-Mail's wird anstelle des Computernamens immer der Servername in die E-Mail geschrieben.
     */
    public static final int OPTION_NO_COMPINAME = 16384;

    /**
     * Mit dieser Option werden die Daten eines Benutzer auf den Kontext zur&uuml;ck gesetzt, in welchem der Benutzer angelegt bzw. sein Typ auf Enduser gewechselt wurde.
     * Daten f&uuml;r andere Kontexte werden nicht ver&auml;ndert.
     * Das Flag @see Benutzer#FLAG_ENDUSER_KONTEXT ist dabei zu beachten.
     * Es geht hier nur um die Zentrale Benutzerverwaltung, f&uuml;r Endusereditoren sind die Einstellungen f&uuml;r deren Kontext entscheidend.
     */
    public static final int OPTION_RESTRICTED_USERDATA_CHANGE = 32768;

    /**
     * Setzt HD3 in den Zustand, dass in der Datenbank keine Ressourcennamen mehr gespeichert werden. Z.B. bei Tickets mit
     * Supporterzuweisung wird stattdessen die ID abgespeichert.
     */
    public static final int OPTION_NO_RESOURCENAMES = 65536;

    /**
     * Beim Anlegen eines Tickets wird der Text aus dem Aktions-Element als Betreff eingef&uuml;gt. ACHTUNG funktioniert
     * nur bei "OPTION_DISPATCHER_START".
     *
     * @deprecated not supported anymore, never really was
     */
    @Deprecated
    public static final int OPTION_SUBJECT_AUTOTEXT = 131072;

    /**
     * Im Kategoriebaum werden die Kategorien im Vorhinein so expandiert, dass die aktuelle Kategorie im aktuellen Ticket
     * sichtbar ist. ABER: Es werden MAXIMAL so viele Knoten expandiert, wie diese in das Bild passen, auch wenn die
     * aktuelle Kategorie gar nicht zu sehen ist!
     *
     * @deprecated always true (before no change, now category tree is different)
     */
    @Deprecated
    public static final int OPTION_CATEGORY_EXPAND = 262144;

    /**
     * User ohne Emailadresse sind f&uuml;r die Auswahl als allgemeiner Adressat nicht geeignet.
     */
    public static final int OPTION_OHNE_EMAILADRESSE = 524288;

    /**
     * In den Supportersichten ist der Timer sichtbar und es kann die Gesp&auml;chs-Text-Eingabe benutzt werden.
     */
    public static final int OPTION_BEARBEITUNGSZEITEN_IMMER = 8388608;

    /**
     * Berichte, welche mit Benutzerberechtigung gespeichert wurde, sind f&uuml;r alle sichtbar
     */
    public static final int OPTION_BERICHTE_BERECHTIGUNG = 33554432;

    /**
     * Als Absenderaddresse wird die Emailadresse des Supporters verwendet, welcher die Mail verschickt. Ansonsten wird
     * in den Benutzereinstellungen der Emailserver gesucht, universell wie bei der Emailerinnerung.
     */
    public static final int OPTION_SENDERADDRESS_IS_SUPPORTERADDRESS = 268435456;

    /**
     * Tickets auf Wiedervorlage sind im Enduserbereich nicht sichtbar!
     */
    public static final int OPTION_WIEDERVORLAGE_HIDE = 536870912;

    /**
     * Client Start Optionen
     */
    private static final ConfigValue<Integer> CLIENT_START_OPTION = new ConfigValue<Integer>( HDConfigKeys.CLIENT_START_OPTION );

    /**
     * Überprüft ob die übergebene Option gesetzt ist.
     * 
     * @param option option
     * @return Ist die übergebene Option gesetzt?
     */
    public static boolean isOptionSet( int option )
    {
        // A mask is set only when all of its bits are present, so a combined mask such as 16 | 32
        // returns true only if both flags are on. A value of 0 is always reported as set.
        return ( option & CLIENT_START_OPTION.get().intValue() ) == option;
    }

}
