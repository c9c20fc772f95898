/*
 * Holds the German texts for mail handling under the same keys as the base mail bundle.
 * ResourceBundle lookup picks it for German locales, with the base bundle as its parent, so any
 * key missing here would fall back to the English value.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * Extends ListResourceBundle directly, not the base mail class. The fallback to the base texts
 * comes from the candidate chain that ResourceBundle.getBundle builds, not from Java inheritance.
 */
public class EMailMsg_de extends ListResourceBundle {
   /**
    * Returns this class's own static table, which is independent of the base class's field of the
    * same name. ListResourceBundle builds its key lookup from it and rejects rows whose key or
    * value is null.
    */
   public Object[][] getContents() {
      return contents;
   }

   /**
    * Placeholders keep the same indices as the base texts, so one argument list serves both
    * languages: err3 formatted with "Ticket-ID" ends "ohne Ticket-ID im Betreff". No value in this
    * table contains an apostrophe, so MessageFormat changes nothing here beyond the {0}
    * substitution. The LOKALE entry holds "de" here and "en" in the base table, which lets a
    * caller tell which bundle answered.
    */
   static final Object[][] contents = {
      { "Abs", "Absender: " },
      { "AttachmentSee", "Vollständige Nachricht siehe Anlage " },
      { "Auto0", "Automatische Eskalation Dispatcher" },
      { "Auto1", "Automatische Eskalation Ressource" },
      { "Auto2", "Autorisieren Ressource" },
      { "Auto3", "Autorisieren Benutzer" },
      { "Auto4", "Weiterleitung an Dispatcher" },
      { "Auto5", "Weiterleitung an Ressource" },
      { "Auto6", "Beenden Benutzer" },
      { "Auto7", "Wiedervorlage Ressource" },
      { "Auto8", "Anfrage Dispatcher" },
      { "Auto9", "Client Mail" },
      { "Auto10", "Deadline Dispatcher" },
      { "Auto11", "Email Eingang Ressource" },
      { "Auto12", "Deadline Überschreitung Ressource" },
      { "AutoTemp", "Anfragetemplate Benutzer" },
      { "Betreff", "Betreff: " },
      { "err0", "Betreff enthält den reservierten Begriff \"{0}\" ohne eine anschließende gültige Zahlen- und Buchstabenkombination.\n" },
      { "err1", "Die {0} im Betreff Ihrer Email konnte keinem gültigen Auftrag zugeordnet werden!" },
      { "err3", "Ihr Auftrag ist nicht mehr in Bearbeitung!\nBitte senden Sie eine neue Email ohne {0} im Betreff" },
      { "err4", "Ihr Auftrag wurde gelöscht!\nBitte senden Sie eine neue Email ohne {0} im Betreff" },
      { "IMAPtitel1", "Angaben können nicht abgespeichert werden!" },
      { "IMAPtitel2", "Speichern?" },
      { "IMAP_F1", "Bitte geben Sie ein IMAP-Konto an!" },
      { "IMAP_F2", "Es wurde noch kein IMAP Server eingetragen\n" },
      { "IMAP_F3", "Der Default Absender ist dieses IMAP Konto ein Email Rückläufer \n"
            + "mit dem Default Absender wird vom Helpdesk als neuer Auftrag eingelesen!\n" },
      { "IMAP_F4", "Es konnte keine Verbindung zu diesem IMAP-Konto aufgebaut werden!\n" },
      { "IMAP_F5", "Möchten Sie trotzdem speichern?" },
      { "IMAP_F6", "Die Absenderangabe ist fehlerhaft!" },
      { "IMAP_F7", "Für den Client-Absender ist kein Email angegeben!" },
      { "IMAP_F8", "Testen sie die Verbindung ohne \"{0}\" im Account-Namen.\n" },
      { "IMAP_F9", "Das Postfach ist nicht verfügbar!\n" },
      { "MAILtitel1", "Angaben können nicht gespeichert werden!" },
      { "MAILtitel2", "Speichern?" },
      { "MAIL_F1", "Der Default Absenders ist fehlerhaft!" },
      { "MAIL_F2", "Sie haben eine E-Mail Aktion gewählt.\nGeben Sie den Namen des SMTP Servers an!" },
      { "MAIL_F3", "Da der Default Absender einem IMAP-Konto entspricht werden Email Rückläufer\n"
            + "mit diesem Absender vom Helpdesk als neue Aufträge eingelesen!\n" },
      { "MAIL_F4", "Es konnte keine Verbindung zum SMTP Server aufgebaut werden!\n" },
      { "MAIL_F5", "Es konnte keine Verbindung zum {0} Server aufgebaut werden!\n" },
      { "MAIL_F6", "Möchten Sie trotzdem speichern?" },
      { "MAIL_F7", "Fehlendes Konto oder Passwort!" },
      { "MAILerr1", "Die folgende Adresse kann nicht als Empfänger einer Email akzeptiert werden: " },
      { "MAILerr2", "Technischer Fehler bei Versendung einer E-Mail!" },
      { "NewUser", "Der Benutzer wurde mit Username \"{0}\" neu angelegt." },
      { "NoBodyText", "<kein Text angegeben>" },
      { "LOKALE", "de" },
      { "Esca_Gelb", "Gelb für Eskalation" },
      { "Esca_Rot", "Rot für Eskalation" },
      { "Dead_Gelb", "Gelb für Deadline" },
      { "Dead_Rot", "Rot für Deadline" }
   };
}
