/*
 * Provides the base server message texts: failures at startup and on the database connection,
 * search and indexing errors, refused logins, the outcome of saving properties, and a license
 * notification. ResourceBundle lookup uses it for locales without a closer bundle, and as the
 * parent that supplies keys missing from a language bundle. getContents exposes the static
 * key/value table to ListResourceBundle.
 */
package lang;

import java.util.ListResourceBundle;

public class HDSMsg extends ListResourceBundle {
   /**
    * Returns the shared static array, which the empty English subclass inherits unchanged, so
    * English lookups see this exact table.
    */
   public Object[][] getContents() {
      return contents;
   }

   /**
    * Values with {0} and {1} are MessageFormat patterns. For example, ErrParam formatted with
    * "limit" and "-1" reads "Search aborted: False value of the parameter limit : -1". Doubled
    * apostrophes, as in couldn''t or Can''t, print as a single one only when the text passes
    * through MessageFormat; a plain getString returns both. In WillBeDownloadedShortly, {0}
    * becomes the href of an HTML link. Keys containing dots, such as
    * LicenseProblemNotification.title, are ordinary string keys to ListResourceBundle.
    */
   static final Object[][] contents = {
      { "AufbauServerSocketMsg", "Can not create ServerSocket\n\n{0}\n TCP/IP port number: {1} is in use.\n\nPlease enter different TCP/IP port number in the i-net HelpDesk Management Console and restart the service \"i-net HelpDesk Server\"." },
      { "DB", "Database: " },
      { "DienstNotInitMsgHost", "i-net HelpDesk service couldn''t be initialized.\n\nNo HelpDesk Url available!" },
      { "DienstNotInitMsg", "i-net HelpDesk service couldn''t be initialized.\n\nCould not connect to the database." },
      { "DienstNotInitDBMsg", "i-net HelpDesk service couldn''t be initialized.\nWrong database version." },
      { "ErrBunIndex", "Indexing aborted: Can''t load bundle index" },
      { "ErrDelBunId", "Delete index {0} failed" },
      { "ErrDBTyp", "Indexing aborted: Can''t determine the database type" },
      { "ErrIndexTab", "Indexing aborted: Error deleting the index table" },
      { "ErrIndexW", "Search aborted: Error by loading the word index table" },
      { "ErrIndexWIndiz", "Indexing : Word index cannot be loaded" },
      { "ErrIndexWIndiz1", "Indexing aborted: Error loading the word index table" },
      { "ErrIndiz1", "Indexing aborted: No valid BunID from the client" },
      { "ErrIndiz2", "Indexing aborted: Empty bundle list from the client" },
      { "ErrNoOpenConnection", "No open connection to the HelpDesk database." },
      { "ErrNoSearchQuery", "No search query." },
      { "ErrParam", "Search aborted: False value of the parameter {0} : {1}" },
      { "ErrSearch", "Error during search" },
      { "FalscheDB", "Wrong i-net HelpDesk database version" },
      { "HDSgestartet", "HDS started" },
      { "IndizFehlerAnzahl", "Indexing aborted: Number of errors {0}" },
      { "IndizNotSetFalse", "Indexing-property could  not been set to false" },
      { "IndizSetFalse", "Indexing-property has been set to false" },
      { "InvalidAuthorization", "Invalid username/password - login denied" },
      { "InvalidAuthorizationDb", "Invalid database/password - login denied" },
      { "DatabaseTLSUpdateNeeded", "TLS1.2 is required for your SQL-Server. Please update your SQL-Server with an appropriate patch or update to the newest version." },
      { "LadenServerPropsMsg", "Can not load ServerProperties\n\nCan not open the file ServerProperties.\n Please check if the file exists in the directory Server and restart the service \"i-net HelpDesk Server\"." },
      { "NoSrvNameMsg", "Can not determine server name\n\n{0}\n Could not determine or save the name of the server where the i-net HelpDesk is installed." },
      { "NoConnYet", "Database Connection not initialized yet!" },
      { "ServerStopped", "Server has stopped. Please try again later." },
      { "NotSetPriorityName", "Could not set the priority or name of this thread" },
      { "PropSaved", "ServerProperties have been saved" },
      { "PropNotSaved", "ServerProperties have not been saved" },
      { "SearchClauseCountMsg", "The query is too general and would return too many results.\nPlease enter a more specific query!" },
      { "SearchTimeoutMsg", "The query seems to be taking very long.\nYou can try to enter a more specific query, or try again." },
      { "Starten", "Start" },
      { "TextLength", "The length of the text to search = 0" },
      { "Treib", "Driver: " },
      { "UnknownHost", "No connection possible - server/host could not be found." },
      { "VerbM", "Connected with:\n" },
      { "WenigParam", "Search aborted: Number of parameters {0}" },
      { "WillBeDownloadedShortly", "The i-net HelpDesk starter will be downloaded shortly. If it does not, <a href=\"{0}\">restart the download</a>." },
      { "LicenseProblemNotification.message", "License exceeded!\nLicensed users: {0} Number of active users: {1}." },
      { "LicenseProblemNotification.title", "License exceeded!" }
   };
}
