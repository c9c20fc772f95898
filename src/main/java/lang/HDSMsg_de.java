/*
 * Holds the German server message texts, which ResourceBundle lookup picks for German locales,
 * with the base server bundle as parent for any key not listed here. It carries every key of the
 * base table, plus indexing-progress and index-corruption messages that exist only in this bundle.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * Extends ListResourceBundle rather than the base server class. The fallback to the base texts
 * comes from the bundle candidate chain that ResourceBundle.getBundle builds, not from
 * inheritance, so the two tables never merge at the class level.
 */
public class HDSMsg_de extends ListResourceBundle {
   /**
    * Returns this class's own static table. ListResourceBundle reads its rows as key/value pairs
    * and rejects a row whose key or value is null.
    */
   public Object[][] getContents() {
      return contents;
   }

   /**
    * Eight keys here have no base entry, among them FullIndexStart, FullIndexEnd, ErrRunningIndex
    * and IndexCorruptedMsg. A lookup of these keys resolves only when this bundle is in the chain,
    * and otherwise throws MissingResourceException. Placeholders keep the base indices:
    * IndizFehlerAnzahl with "3" reads "Indizierung abgebrochen: 3 Bündel konnten nicht indiziert
    * werden.", and LicenseProblemNotification.message takes the licensed count as {0} and the used
    * count as {1}. No value here contains an apostrophe, so MessageFormat changes nothing beyond
    * the placeholders.
    */
   static final Object[][] contents = {
      { "AufbauServerSocketMsg", "Fehler bei Aufbau des ServerSocket\n\n{0}\n Port Nr.: {1} ist voraussichtlich belegt.\n\nBitte stellen Sie in der i-net HelpDesk Management-Konsole eine neue Portnummer ein und starten den Dienst \"i-net HelpDesk Server\" neu." },
      { "DB", "Datenbank: " },
      { "DienstNotInitMsgHost", "i-net HelpDesk Dienst konnte sich nicht initialisieren.\nKein HelpDesk Datenbank-URL verfügbar!" },
      { "DienstNotInitMsg", "i-net HelpDesk Dienst konnte sich nicht initialisieren.\nVerbindungsaufbau zur Datenbank fehlgeschlagen." },
      { "DienstNotInitDBMsg", "i-net HelpDesk Dienst konnte nicht gestartet werden.\nFalsche Datenbankversion." },
      { "ErrBunIndex", "Indizierung abgebrochen: BunIDs können nicht geladen werden" },
      { "ErrDelBunId", "Löschen BunIDs {0} fehlgeschlagen" },
      { "ErrDBTyp", "Indizierung abgebrochen: Der Datenbanktyp kann nicht ermittelt werden" },
      { "ErrDuringIndexing", "Fehler während Indizierung!" },
      { "ErrIndexAuftrag", "Fehler beim Ermitteln der Auftragsdaten." },
      { "ErrIndexRealisierung", "Fehler beim Ermitteln der Realisierungsdaten." },
      { "ErrIndiz1", "Indizierung abgebrochen: Es wurde keine gültige BunID übergeben." },
      { "ErrIndiz2", "Indizierung abgebrochen: Leere Bündelliste wurde übergeben." },
      { "ErrIndexTab", "Indizierung abgebrochen: Fehler beim Löschen  der Indextabelle" },
      { "ErrIndexW", "Suche abgebrochen: Indexwörter können nicht geladen werden" },
      { "ErrIndexWIndiz", "Indizierung : Indexwörter können nicht geladen werden" },
      { "ErrIndexWIndiz1", "Indizierung abgebrochen: Indexwörter können  nicht geladen werden" },
      { "ErrNoOpenConnection", "Keine offene Verbindung zur HelpDesk Datenbank." },
      { "ErrNoSearchQuery", "Keine Suchanfrage." },
      { "ErrParam", "Suche abgebrochen : Falscher Wert des Parameters {0} : {1}" },
      { "ErrRunningIndex", "Fehler während der Ausführung des Indexers" },
      { "ErrSearch", "Suche fehlgeschlagen!" },
      { "FalscheDB", "Falsche i-net HelpDesk Datenbank Version!" },
      { "FullIndexEnd", "Vollständige Indizierung beendet!" },
      { "FullIndexStart", "Start der vollständigen Indizierung" },
      { "HDSgestartet", "HDS gestartet" },
      { "IndexCorruptedCreateNew", "Der Index ist Corrupted. Ein neuer wird erstellt. Dies kann einige Minuten dauern." },
      { "IndexCorruptedMsg", "Der Index ist beschädigt und muss neu erstellt werden. Dies kann einige Minuten dauern. Bitte führen sie die Suche später erneut aus." },
      { "IndizFehlerAnzahl", "Indizierung abgebrochen: {0} Bündel konnten nicht indiziert werden." },
      { "IndizNotSetFalse", "Eigenschaft indizieren konnte nicht in false geändert werden" },
      { "IndizSetFalse", "Eigenschaft: indizieren in false geändert." },
      { "InvalidAuthorization", "Zugriff verweigert: Benutzername/Passwort inkorrekt" },
      { "InvalidAuthorizationDb", "Zugriff verweigert: Datenbank/Passwort inkorrekt" },
      { "DatabaseTLSUpdateNeeded", "Es ist minimal TLS1.2 erforderlich, was Ihr aktueller SQL-Server nicht unterstützt. Bitte aktualisieren Sie ihren SQL-Server mit einem entsprechenden Patch oder aktualisieren Sie auf eine aktuelle Version." },
      { "NoConnYet", "Datenbankverbindung noch nicht initialisiert!" },
      { "ServerStopped", "Server wurde angehalten. Versuchen Sie es später erneut." },
      { "LadenServerPropsMsg", "Laden der ServerProperties\n\nKonnte die Datei ServerProperties nicht öffnen.\n Prüfen Sie, ob die Datei im Verzeichnis Server vorhanden ist und starten Sie den Dienst \"i-net HelpDesk Server\" neu." },
      { "NoSrvNameMsg", "Fehler bei Ermittlung Servername\n\n{0}\n Der Computername des Servers, auf dem der i-net HelpDesk installiert wurde, konnte nicht ermittelt oder gespeichert werden." },
      { "NotSetPriorityName", "Name oder Priorität des Indexers konnten nicht gesetzt werden." },
      { "PropSaved", "ServerProperties gespeichert" },
      { "PropNotSaved", "ServerProperties nicht gespeichert" },
      { "SearchClauseCountMsg", "Der Suchtext ist zu allgemein und würde zu viele Ergebnisse liefern.\nBitte schränken Sie den Suchtext weiter ein!" },
      { "SearchTimeoutMsg", "Anscheinend hat die Suchanfrage zu lange gedauert.\nSchränken sie ihre Anfrage bitte stärker ein, oder versuchen sie es noch einmal." },
      { "Starten", "Starten" },
      { "TextLength", "Die Länge des gesuchten Textes = 0" },
      { "Treib", "Treiber: " },
      { "UnknownHost", "Konnte keine Verbindung mit dem Server herstellen." },
      { "VerbM", "Verbunden mit:\n" },
      { "WenigParam", "Suche abgebrochen : Anzahl der Parameter {0}" },
      { "WillBeDownloadedShortly", "Die i-net HelpDesk Startdatei wird gleich heruntergeladen. Falls der Download nicht automatisch startet, können Sie die JNLP Datei <a href=\"{0}\">erneut herunterladen</a>." },
      { "LicenseProblemNotification.message", "Lizenzüberschreitung bei der Benutzeranzahl!\nLizensierte Benutzer {0} genutzte Lizenzen {1}." },
      { "LicenseProblemNotification.title", "Lizenzüberschreitung!" }
    };
}
