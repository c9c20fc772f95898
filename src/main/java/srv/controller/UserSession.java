package srv.controller;

import com.inet.lib.util.IOFunctions;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 *  Diese Klasse verwaltet alle aktuellen Änderungen, die ein Client
 *  erfahren hat und noch nicht abgeholt hat.
 *  Dieser UserSession enthält dabei alle aktuellen Informationen zur Session und die
 *  Liste aller noch nicht abgeholten Nachrichten.
 */
public class UserSession extends ClientSession
{
  private static final String MESSAGE_TO_DELIVER = "MESSAGE_TO_DELIVER";
  private static final String AUTO_PROCESS_ERROR_MESSAGE = "AUTO_PROCESS_ERROR_MESSAGE";
  private static final String SESSION_CLOSE_COMMAND = "SESSION_CLOSE_COMMAND";
  private static final String IGNOREABLE_VERSION_CHANGE = "IGNOREABLE_VERSION_CHANGE";

  private boolean closed;

  /**
   * Flag, ob der Client ein Mobile Client ist.
   */
  private boolean hdMobile;

  /**
   * Flag, ob einem AutoProcessing-Task eine Fehlermeldung an den Client zugestellt werden soll.
   */
  private boolean deliverAutoProcessError;

  /**
   * Server hat ein close-Kommando bekommen.
   */
  private boolean clientClose;

  /**
   * Version, zu der diese Session schon ein vorläufiges Ok bekommen hat.
   */
  private int checkedVersion;

  /**
   * Getrennter Versionsstand für die Geräteinformationen
   */
  private int deviceInfoVersion = -1;

  /**
   * Letzte Kontaktzeit zum Client
   */
  private long lastContact;
  
  /*
   * Angeforderte Operation, die aktuell auf Bearbeitung wartet
   */
  private Integer lockedRequest;

  /*
   * Eine Liste, in der alle Systemmeldungen stehen, die an diesen Client gehen sollen
   */
  private ArrayList<UserMessage> messagesToDeliver;

  /**
   * Nachfolgende Session
   */
  private UserSession nextSession;

  /*
   * Backup der Verbindungsproperties zur schnelleren Kennzeichnung der Session
   */
  private Properties properties;

  /*
   * Verzeichnis, in dem alle temporären Files gelegt werden.
   * Nach Closed werden diese Dateien gelöscht.
   */
  private Path tempAttachmentsDir;

  /*
   * Ignorierbare Version als String, die durch Update von Clientseite mit angegeben wurden
   * Field, damit es bei einem Event zurückgesetzt werden kann. Format Ticket,VorherigeVersion,AktuelleVersion
   */
  private String ignoreVersions;

  /**
   * Konstruktur, der das Nutzerkonto übernimmt
   *
   * @param owner Eigentümer der neuen Session
   */
  public UserSession( @Nonnull UserAccount owner, int key)
  {
        // Every field not set here starts at its Java default; deviceInfoVersion starts at -1 from
        // its declaration.
        super(owner,key);
        checkedVersion = 0;
    nextSession = null;
    hdMobile = false;
    closed = false;
    deliverAutoProcessError = false;
    lastContact = System.currentTimeMillis();

  }

  /**
   * Bestimmt eine Gleichheit zwischen zwei Sessions. Dies ist gleich, wenn die Session-ID identisch ist.
   *
   * @param obj Objekt, mit dem diese UserSession verglichen werden soll
   * @return true, wenn das übergebene Objekt eine UserSession mit der gleichen Session-ID ist, ansonsten false
   */
  @Override
  public boolean equals( Object obj )
  {
        // Compares only session IDs; hashCode is not overridden here, which matters for hash-based
        // collections.
        if(obj instanceof UserSession)
            return ( this.getSessionID() == ((UserSession)obj).getSessionID() );
        else
            return false;
  }

  /*
   * Getter und Setter für Mobile Client.
   */
  public boolean isHdMobile()
  {
    return hdMobile;
  }

  public void setHdMobile(boolean hdMobile)
  {
    this.hdMobile = hdMobile;
  }

  /**
   * Trägt die für diese Session anstehenden Meldungen in die übergebenen Properties ein.
   * Zugestellte Nachrichten werden aus der Liste gelöscht.
   *
   * @param data Zusatzdaten dieser Session
   */
  public void checkForMessage( Properties data )
  {
    if( clientClose )
    {
      // A pending close command hides all other notices, and messages stay queued and are not
      // delivered.
      data.setProperty( SESSION_CLOSE_COMMAND, SESSION_CLOSE_COMMAND );
    }
    else
    {
      if( deliverAutoProcessError )
      {
        data.setProperty( AUTO_PROCESS_ERROR_MESSAGE, AUTO_PROCESS_ERROR_MESSAGE );
      }
      if( messagesToDeliver != null && messagesToDeliver.size() > 0 )
      {
        // Runs from the end so removing by index keeps the lower indices valid; each message's key
        // carries its queue position, for example MESSAGE_TO_DELIVER0 for the oldest.
        for( int n = messagesToDeliver.size() - 1; n >= 0; n-- )
        {
          UserMessage message = messagesToDeliver.remove( n );
          data.setProperty( MESSAGE_TO_DELIVER + n, message.toString() );
        }
      }
      if( ignoreVersions != null )
      {
        data.setProperty( IGNOREABLE_VERSION_CHANGE, ignoreVersions );
        // The ignore notice is delivered only once.
        ignoreVersions = null;
      }

    }
  }

  /**
   * Setzt den temporären Anhangsverzeichnis für diese User-Session
   * @param tempAttachmentsDir Verzeichnis für die Anhänge
   */
  public void setTempAttachmentsDir( Path tempAttachmentsDir )
  {
    this.tempAttachmentsDir = tempAttachmentsDir;
  }

  /**
   * Setzt eine neue Nachricht
   *
   * @param orderReferenz Referenzauftragsnummer
   * @param senderSession Session, von der die Nachricht stammt
   * @param msgTyp Typ der Nachricht
   * @param activationTime Sendezeit
   * @param orginator Nachrichtenersteller
   * @param message Tatsächliche Nachricht
   */
  public void setMessage( int orderReferenz, int senderSession, int msgTyp, long activationTime,
                          String orginator, String message )
  {
    if( messagesToDeliver == null )
    {
      messagesToDeliver = new ArrayList<UserMessage>();
    }
    messagesToDeliver.add( new UserMessage( senderSession, orderReferenz, msgTyp, activationTime,
                                                  orginator, message ) );
  }

  /**
   * Hinzufügen einer fertigen {@link srv.controller.UserMessage} in die Wartereliste
   * @param userMsg UserMessage, die hinzufügt werden sollen.
   */
  public void addMessage(UserMessage userMsg)
  {
    if( messagesToDeliver == null )
    {
      messagesToDeliver = new ArrayList<>();
    }
    messagesToDeliver.add( userMsg );
  }

  /**
   * Liefert true, wenn diese Session geschossen wurde.
   *
   * @return true, wenn diese Session geschossen wurde.
   */
  @Override
  public boolean isClosed()
  {
    return closed;
  }

  /**
   * Markiert diese Session als geschlossen und löscht das temporäre Anhangsverzeichnis.
   */
  public void setClosed()
  {
    // The temporary directory is deleted before the session is marked closed; the session counts
    // as closed even when there is no directory.
    if(tempAttachmentsDir != null)
    {
      File file = tempAttachmentsDir.toFile();
      if(file.exists())
        IOFunctions.deleteDir( file );
    }

    closed = true;
  }

  /**
   * Setzt die User-Request-Properties dieser Verbindung
   * @param properties User-Request-Properties
   */
  public void setProperties( Properties properties )
  {
    this.properties = properties;
  }

  /**
   * Liefert die Properties dieser Verbindung.
   * @return Verbindungsdaten dieses Clients
   */
  public Properties getProperties()
  {
        return properties;
    }

  /**
   * Setzt einen Auto-Task-Fehler-Flag, der dem Client mit der nächsten Abfrage gemeldet wird.
   *
   * @param deliverServerErrorMessage Flag, ob eine Meldung zurückgesendet werden
   */
  public void setDeliverAutoProcessError( boolean deliverServerErrorMessage )
  {
    this.deliverAutoProcessError = deliverServerErrorMessage;
  }

  /**
   * Aktualisiert den Kontaktzeitpunkt zum Client.
   * @param lastContact Kontaktzeitpunkt des letzten Kontaktes zum Client.
   */
  protected void setLastContact(long lastContact)
  {
    this.lastContact = lastContact;
  }

  /**
   * Gibt den Verbindungszeitpunkt zurück, den letzten Kontakt zum Client.
   * @return Verbindungszeitpunkt zurück, den letzten Kontakt zum Client zurück.
   */
  public long getLastContact()
  {
        return lastContact;
    }
   
    /**
     * @return the nextSession
     */
    public UserSession getNextSession() {
        return nextSession;
    }

    /**
     * @param nextSession the nextSession to set
     */
    public void setNextSession(UserSession nextSession) {
        this.nextSession = nextSession;
    }
            public Integer getLockedRequest() {
                        return lockedRequest;
    }

            public void setLockedRequest(Integer lockedRequest) {
                        this.lockedRequest = lockedRequest;
            }

    protected int getDeviceInfoVersion()
    {
      return deviceInfoVersion;
    }

    protected void setDeviceInfoVersion(int deviceInfoVersion)
    {
      this.deviceInfoVersion = deviceInfoVersion;
    }

        public int getCheckedVersion() {
        return checkedVersion;
            }

        public void setCheckedVersion(int checkedVersion) {
            this.checkedVersion = checkedVersion;
        }

  protected void setClientClose(boolean clientClose)
  {
      this.clientClose = clientClose;
  }

  /**
   * Wenn an diesem Ticket eine Änderung stattgefunden hat, soll dieser Client dies nicht als solches
   * beachten. Wird bei der nächsten Abfrage der Meldungen gelöscht.
   * @param ticket Ticket-ID
   * @param priviousVersion vorherige Version
   * @param currentVersion aktuelle Version
   */
  protected void ignoreTicketChange(int ticket, int priviousVersion, int currentVersion)
  {
    // Only the last call is kept; for example ticket 42 from version 7 to 8 gives "42,7,8".
    ignoreVersions = ticket+","+priviousVersion+","+currentVersion;
  }
}
