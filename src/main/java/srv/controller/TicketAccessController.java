package srv.controller;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.server.tickets.SetTicketReadAfterAccess;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import srv.ServerUtilities;

/**
 * Diese Klasse verwaltet alle geöffneten Tickets.
 * Dabei werden IMMER die Ticketbundle-ID's verwendet. In irgendwelchen übergebenen
 * Aufnrs werden die Bundle-ID's ermittelt un für die Aufnr geliefert. So kann man
 * immer mit beiden Nummern arbeiten.
 */
public class TicketAccessController implements TicketAccessInformationsProvider
{
  private static final int REQUEST_READ = 1;
  private static final int REQUEST_WRITE = 2;
  private static final int REQUEST_WRITE_OR_READ = 3;

  /**
   * Speichert nachgehaltene Zugriffe auf die Tickets
   */
  private TypespecificIntMap<OpenedBuendel> theOpenedTickets;

  private final EventDispatcher<TicketAccessChangedListener> eventDispatcher = new EventDispatcher<>();

  private final Map<String, ClientSession> pureClientSessions = Collections.synchronizedMap(new HashMap<>());

  /**
   * Default-Konstruktor
   */
  public TicketAccessController()
  {
    theOpenedTickets = new TypespecificIntMap<OpenedBuendel>();
  }

  /**
   * Verwaltet den Zugriff auf ein Ticket bzw. die Statusänderungen innerhalb des
   * Benutzerverwaltung von Ticket-Bundles.<br>
   * Es wird immer nur ein Ticket des Bundles auf einmal verwaltet. Wenn ein weiteres Ticket
   * des Bunldes geöffnet wird, wird es dem ersten Angemeldeten gleichgestellt.
   * Jedes Ticket, das in der "openedOrders"-Liste nicht drin steht, wird aber deselektiert,
   * wenn es vorher diese Session als "aktuelles" Ticket besessen hatte.
   *
   * @param theSession  Benutzersession
   * @param openedOrders   Liste der Tickets, die der Client aktuell geöffnet hat.
   * @param daten Hier werden mögliche Rückgabewerte zurückgegeben.
   */
  public void handleOpenedOrders( UserSession theSession, int[] openedOrders, Properties daten )
  {
    // Anmeldestatus von allen, auch den nicht übersendeten Aufträgen, korrigieren
    if( theSession.getCountOfOpenOrders() > 0 || openedOrders != null ) // nur, wenn es offene Tickets gibt
    {
      synchronized( this ) // Der Zugriff wird hier mit allen anderen synchronisiert
      {
        // Runs before the access loop so that bundles this session has left, and sessions that
        // have closed, are cleared first; a bundle that becomes empty is dropped here and created
        // again below if it is still open.
        buendelRemoves( theSession, openedOrders );
        if( openedOrders != null )
        {
          for( int theGeoeffneterAuftrag : openedOrders )
          {
            // Every listed ticket is registered as write-or-read, so the session takes ownership
            // when no owner exists and it may write, and otherwise joins as a reader.
            buendelAccess( theSession, theGeoeffneterAuftrag, REQUEST_WRITE_OR_READ );
          }

          // Rückgabemeldungen zu den geöffneten Tickets erzeugen
          if( daten != null )
          {
            // The answers are built only after all accesses are registered, so each one reflects
            // the final owner and occupant state of its bundle.
            for( int theGeoeffneterAuftrag : openedOrders )
            {
              daten.setProperty( String.valueOf( theGeoeffneterAuftrag ),
                  getMessageInformation( theSession, theGeoeffneterAuftrag ) );
            }
          }
        }
        // Im ClientSession wird geführt, wieviele Tickets der Client offen hat.
        theSession.setCountOfOpenOrders( openedOrders != null ? openedOrders.length : 0 );
      }
    }
  }

  /**
   * Liefert die Textinformation bezüglich des aktuellen Zugriffs auf das aktuelle Ticket zurück.
   * Vorangestellt sind, jeweils durch ; getrennt, Version, Schreibzugriff, Anzahl der Zugreifenden und
   * die ID des letzten Bearbeiters. Danach folgen die User-DisplayNames, durch Zeilenumbrüche getrennt,
   * wobei der der userSession fett markiert wird.
   * @param userSession User, für den der Call ausgeführt wird oder null
   * @param orderID Ticket-ID für die Information.
   * @return Die Textinformation bezüglich des aktuellen Zugriffs auf das aktuelle Ticket
   */
  private String getMessageInformation( ClientSession userSession, int orderID )
  {
    boolean writeAccess = false;
    int aufVersion = -1;
    StringBuffer buf = new StringBuffer();

    // Entsprechenden Bundlesatz aufsuchen
    OpenedBuendel ob = theOpenedTickets.get( aufIdToBunId( orderID ) );
    if( ob != null )
    {
      // Schreibzugriff hat der Owner bzw. ohne Owner die erste Session im Bundle
      boolean firstInTheRow = userSession != null && ( userSession.equals( ob.ownerSession ) || ob.ownerSession == null && ob.existsInBundle( userSession ) == 1 );
      // Without a reference ticket no write access is reported, even to the owner.
      writeAccess = firstInTheRow && ob.referenz != null;
      for( int i = 0; i < ob.occupantsCount(); i++ )
      {
        if( i > 0 )
        {
          buf.append( '\n' );
        }
        ClientSession someSession = ob.getSession( i );
        if( someSession != null )
        {
          if( userSession != null && userSession.equals( someSession ) ) {
            // Referenz kann null sein
            aufVersion = ob.referenz != null ? (int)( ob.referenz.getLastChanged() / 1000 ) : 0;
            buf.append( "<b>" ).append( someSession.getOwner().getDisplayName() ).append( "</b>" );
          } else {
            buf.append( someSession.getOwner().getDisplayName() );
          }
        }
      }
    }

    // Long.MIN_VALUE as the start means any bundle ticket with a change time wins when there is no
    // reference.
    long latestChange = ob != null && ob.referenz != null ? ob.referenz.getLastChanged() : Long.MIN_VALUE;
    TicketVO ticketWithLatestChange = ob != null ? ob.referenz : null;
    // Every ticket of the bundle is checked, so the last editor is taken from whichever ticket
    // changed most recently, not only from the reference.
    List<TicketVOSingle> slaves = TicketManager.getReaderForSystem().getTicketsInBundle( orderID, false );
    for( TicketVOSingle slave : slaves )
    {
      if(slave.getLastChanged() > latestChange)
      {
        latestChange = slave.getLastChanged();
        ticketWithLatestChange = slave;
      }
    }

    GUID lastChangedByID = ticketWithLatestChange == null ? null : ticketWithLatestChange.getLastChangedByID();
    int userID = lastChangedByID == null ? 0 : HDUsersAndGroups.getUserID( lastChangedByID );
    // Prefixes are inserted at position 0 in reverse order, so the result reads
    // "version;writeAccess;count;userID;names", for example "1700000000;true;2;17;<b>A</b>\nB".
    buf.insert( 0, userID + ";" );

    buf.insert( 0, ( ob != null ? ob.occupantsCount() : 0 ) + ";" );

    buf.insert( 0, writeAccess + ";" );

    buf.insert( 0, aufVersion+";" );
    return buf.toString();
  }

  /**
   * Ermittelt alle User, die ein bestimmtes Bundle geöffnet haben.
   * @param orderID Ticket, für das die User ermittelt werden sollen
   * @return Userliste des Tickets, nur ggf. leer, aber nicht null.
   */
  public ArrayList<UserAccount> getUsersInTicket(int orderID) {
    ArrayList<UserAccount> result = new ArrayList<UserAccount>();
    // Entsprechenden Bundelssatz aufsuchen
    OpenedBuendel ob = theOpenedTickets.get( aufIdToBunId( orderID ) );
    if( ob != null )
    {
      for( int i = 0; i < ob.occupantsCount(); i++ )
      {
        ClientSession someSession = ob.getSession( i );
        if( someSession != null )
        {
          result.add(someSession.getOwner());
        }
      }
    }
    return result;
  }

  /**
   * Entfernt die Session aus allen geöffneten Bundles, die nicht mehr in der Liste aufnrs enthalten sind.
   * Geschlossene Sessions werden dabei aus allen Bundles entfernt, leere Bundles werden gelöscht.
   *
   * @param session Die Session, der diese Liste gehört
   * @param aufnrs die Liste der aktuell geöffneten Aufnrs
   */
  private void buendelRemoves( ClientSession session, int[] aufnrs )
  {
    // The keys are copied first because entries may be removed from the map inside the loop.
    int[] allTickets = theOpenedTickets.getAllKeys();
    for( int ticketBunId : allTickets )
    {
      OpenedBuendel ob = theOpenedTickets.get( ticketBunId );
      if( ob != null )
      {
        // Wenn sich der Client (z.B. abgestürzt) schlecht verhält, kann es sein, daß er zwar
        // ein Bundle geöffnet hatte, aber beim Weiterschalten keine Meldung schickt.
        ob.checkSessions(); // Diese Methode soll dann alles Verlassene aus dem Bundle entfernen.

        boolean found = false;
        // Wenn das Bundle weiterhin geöffnet ist, bleibt die Session im Bundle
        if( aufnrs != null )
        {
          for( int aufnr : aufnrs )
          {
            // Tickets are compared by bundle ID, so an open ticket keeps the session in every
            // bundle that ticket belongs to.
            if( ob.bunId == aufIdToBunId( aufnr ) )
            {
              found = true;

              break;
            }
          }
        }

        boolean removed = false;

        if( !found )
        {
          removed = ob.removeSession( session );

        }

        // Checked even when nothing was removed, because checkSessions may already have emptied
        // the bundle.
        if( ob.occupantsCount() == 0 )
        {
          theOpenedTickets.remove( ticketBunId );
               }
        if(removed)
            sendTicketAccessChangedEvent(ticketBunId);
      }
    }
  }

  /**
   * Liefert die Ticketlist zurück, die die Session gerade geöffnet hat.
   * @param session Session, die abzufragen ist.
   * @return Gefundene ID's
   */
  public int[] getOpenedTicketsOfSession(UserSession session) {
    ArrayList<OpenedBuendel> tickets = new ArrayList<OpenedBuendel>();
    int[] allTickets = theOpenedTickets.getAllKeys();
    for( int allTicket : allTickets )
    {
      OpenedBuendel ob = theOpenedTickets.get( allTicket );
      // Assumes every key still maps to an entry; a key removed between getAllKeys and get would
      // give null here.
      if(ob.existsInBundle(session) > -1)
        tickets.add(ob);
    }
    int[] ids = new int[tickets.size()];
    for(int i=0; i<tickets.size(); i++)
      ids[i] = tickets.get(i).bunId;
    return ids;
  }

  /**
   * Öffnet ein Ticket mit bestimmter Session und Lese- oder Schreibanfrage
   * @param session User-Session, die den Lesezugriff hat.
   * @param orderID ID eines Aufnr, die sich im Bundle befindet, das gesperrt werden soll.
   * @param request Anfrage, ob LeseZugriff oder Schreibzugriff gewünscht ist.
   * @return Wenn ein Schreibzugriff erteilt worden ist, wird true zurückgegeben, ansonsten false.
   */
  private synchronized boolean buendelAccess( ClientSession session, int orderID, int request )
  {
    // Ticketbundle ermitteln
    TicketVO t = TicketManager.getReaderForSystem().getTicket(orderID);
    if(t == null) {
      HDLogger.error("Ticket not found: "+orderID);
      return false;
    }
    // Entries are always keyed by bundle ID, never by the ticket ID that was passed in.
    int bunId = t.getBundleID();

    // Bestehenden Bundle-Eintrag ermitteln/anlegen
    OpenedBuendel ob = theOpenedTickets.get( bunId );
    if( ob == null )
    {
      ob = new OpenedBuendel( bunId );
      theOpenedTickets.put( bunId, ob );
    }

    // The most recently accessed ticket replaces the reference, and later write-permission checks
    // run against it.
    ob.referenz = t; // Für Schreibrechteabfrage notwendig

    try
    {
      return ob.addSession( session, request );
    }
    finally
    {
      // Wenn kein Owner und kein otherOwners exitiereiert, Eintrag löschen
      if( ob.occupantsCount() == 0 )
      {
        theOpenedTickets.remove( bunId );
      }
    }
  }

  /**
   * Sucht nach dem OpenedBuendel für die übergebene Aufnr und liefert die Zugriffsinformation zurück.
   * @param aufnr Aufnr, zu der das Bundel ermittelt werden soll.
   * @return ResultSet mit der Zugriffsinformation, wenn eine offene Owner-Session existiert, ansonsten
   * ein ResultSet ohne Wert.
   */
  public ResultSet getBuendelOccupant(int aufnr)
  {
    ListResultSet theRS = ServerUtilities.getSingleStringResultSet();
    OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(aufnr));
    // A closed owner is not reported even before checkSessions has removed it.
    if( ob != null && ob.ownerSession != null && !ob.ownerSession.isClosed()) // Muss natürlich auch noch nicht geschlossen sein
    {
      return theRS.setSingleValue( getMessageInformation( null, aufnr ), true );
    }
    return theRS.setSingleValue( null, false );
  }

  /**
   * Liefert die Bundle-ID's für eine AufnrId.
   * @param aufId                 Aufnr, die ermittelt werden soll
   * @return Bundle-ID's für eine AufnrId.
   */
  private int aufIdToBunId( int aufId )
  {
    // Ticketbundle ermitteln
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(aufId);
    if(ticket == null)
    {
      // An unknown ticket is treated as its own bundle ID, so lookups still work after the ticket
      // is gone.
      return aufId;
    }
    return ticket.getBundleID();
  }

  /**
   * Liefert die SessionID des ersten "besitzenden" User zurück.
   * Wenn kein Owner existiert, aber eventuelle otherOwner, wird deren erstes gemeldet.
   *
   * @param aufNr Ticket, das ermitelt werden soll.
   * @return SessionID, wo das Ticket gerade geöffnet ist oder -1, wenn es gerade von niemandem geöffnet ist.
   */
  public int isOrderOpened(int aufNr)
  {
    OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(aufNr));
    if(ob != null)
    {
      if(ob.ownerSession != null)
      {
        return ob.ownerSession.getSessionID();
      }
      else
      {
        if(ob.otherSessions != null && ob.otherSessions.size()>0)
        {
          return ob.otherSessions.get(0).getSessionID();
        }
      }
    }
    return -1;
  }

  @Override
  public TicketAccessInformations getTicketAccessInformations( int ticketId )
  {
    // Returns null when nobody has the ticket's bundle open.
    return theOpenedTickets.get( aufIdToBunId( ticketId ) );
  }

    /**
   * Diese Klasse beinhaltet eine Ticket-ID für die Ticket-ReferenzID und eine Liste der
   * zugreifenden Sessions.
   */
  private class OpenedBuendel implements TicketAccessInformations
  {
    /**
     * Bundle-ID, die diese Klasse beschreibt
     */
    private final int bunId;

    /**
     * Clientsession, die den Lese/Schreibzugriff realisiert hat, ansonsten null.
     */
    private ClientSession ownerSession;

    /**
     * Hier werden alle User eingetragen, die das Ticket nur öffnen, also anzeigen.
     */
    private ArrayList<ClientSession> otherSessions = new ArrayList<ClientSession>();

    /**
     * Beim ersten zugriff wird eine Beispielreferenz gehalten, so daß die Rechte für einen
     * neuen Owner leicht ermittelt werden können.
     */
    private TicketVO referenz;

    /**
     * Default-Konstruktor.
     */
    private OpenedBuendel( int bunId )
    {
      this.bunId = bunId;
    }

    /**
     * Setzt den OwnerSession eines Bundles.
     * Wenn die Session schon in otherSessions steht, wird sie dort entfernt.
     *
     * @param userSession Session, die als Owner gekennzeichnet werden soll, oder null.
     */
    private void setOwnerSession( ClientSession userSession )
    {
      if( userSession != null )
      {
        // Uses "> 0" because 0 means the session is already the owner and is not in the reader
        // list.
        boolean exists = existsInBundle( userSession ) > 0;
        if( exists )
        { // Wenn beim Abspeichern der userSession an die Stelle ownerSession integriert werden soll, musss sie in otherOwners raus!
          otherSessions.remove( userSession );
        }
      }
      ownerSession = userSession;
    }

    /**
     * Fügt eine Session zum Bundle hinzu. Dabei gibt es zwei Möglichkeiten.
     * Es wird ein Schreibzugriff angefragt:
     * Wenn kein Owner vorhanden ist und Schreibrechte bestehen, wird die Session als Owner angemeldet.
     * Es wird nur Lesezugriff gewünscht:
     * Der User wird zu otherSessions hinzugefügt. Wenn die Session als Owner drin stand,
     * wird der Owner zurückgesetzt.
     * @param userSession ClientSession, die hinzugefügt werden soll
     * @param request     Gewünscher Zugriff: Lese- oder Schreibzugriff
     * @return Wenn ein Schreibzugriff erteilt worden ist, wird true zurückgegeben, ansonsten false.
     */
    private boolean addSession( ClientSession userSession, int request )
    {
      boolean isOwner = ownerSession == userSession;
      boolean changed = false;

      // Any request with the write bit (WRITE or WRITE_OR_READ) can take ownership, but only of an
      // ownerless bundle and only when the user may write the reference ticket.
      if( (request & REQUEST_WRITE) > 0 && ownerSession == null && checkWriteAccess(userSession.getOwner(), referenz) )
      {
        // Owner steht gar nicht drin, also muss Owner aktualisiert werden
        isOwner = true;
        changed = true;
        setOwnerSession( userSession );
      }// Wenn keinen Writeaccess gewünscht wird, exisitiert die Session auch nicht
      else if( request == REQUEST_READ && existsInBundle( userSession ) < 1 )
      { // Nur Lesezugriff hinzufügen
        otherSessions.add( userSession );
        if( isOwner )
        {
          setOwnerSession( null );
        }
        changed = true;
      }// Wenn Lese/Schreibgezugriff gewünscht wird, wird userSession immer hinzugefügt
      else if( request == REQUEST_WRITE_OR_READ && existsInBundle( userSession ) == -1 )
      {
        otherSessions.add( userSession );
        changed = true;
      }

      // Promotes the first reader with write permission; this can be the calling session itself,
      // in which case the returned isOwner stays false.
      if( request == REQUEST_WRITE_OR_READ && ownerSession == null && otherSessions != null ) { // Kein Owner vorhanden: erste Session aus otherSessions mit Schreibzugriff wird Owner
        for( int i = 0; i < otherSessions.size(); i++ ) {
          ClientSession session = otherSessions.get( i );
          if( checkWriteAccess(session.getOwner(), referenz ) ) {
            changed = true;
            setOwnerSession( session );
            break;
          }
        }
      }

      if( changed ) {
        // The read-marking call is made only when the caller did not become owner; it receives the
        // user IDs of all readers.
        if( ! isOwner ) {
          // Die lesenden Sessions werden als Liste der User-IDs übergeben
          SetTicketReadAfterAccess.setTicketReadIfReadAccessedBySupporter( bunId,
            otherSessions.stream().map(cs->cs.getOwner().getID()).collect(Collectors.toList()));
        }
        sendTicketAccessChangedEvent( bunId );
      }

      return isOwner;
    }

    /**
     * Testet ob ein Session in den beiden Listen ownerSession/otherSessions existiert.
     *
     * @param userSession  Session, die gesucht wird.
     * @return 0 wenn ownerSession, > 0 == Position in otherSessions, -1 wenn nicht gefunden.
     */
    private int existsInBundle( ClientSession userSession )
    {
      // Depends on the session's equals; UserSession compares by session ID.
      if( userSession.equals( ownerSession ) )
      {
        return 0;
      }
      else if( otherSessions != null )
      {
        int index = otherSessions.indexOf( userSession );
        if( index > -1 )
        {
          // Shifted by one so that 0 stays reserved for the owner; for example reader index 0
          // returns 1.
          index++;
        }
        return index;
      }
      return -1;
    }

    /**
     * Entfernt eine Session von der Liste der Zugreifenden.
     *
     * @param sessionToRemove Session, die entfernt werden soll.
     * @return true, wenn mindestens ein Eintrag entfernt werden konnte, ansonsten false
     */
    private boolean removeSession( ClientSession sessionToRemove )
    {
      boolean changed = false;
      // Owner and reader list are both checked, so the session is removed from whichever slot it
      // holds.
      if( sessionToRemove.equals( ownerSession ) )
      {
        setOwnerSession( null );
        changed = true;
      }
      if( otherSessions != null )
      {
        if( otherSessions.remove( sessionToRemove ) )
        {
          changed = true;
        }
      }
      return changed;
    }

    /**
     * Eine sehr einfache Methode, um Ghostmember zu entfernen und ggf. korrigieren.
     */
    private void checkSessions()
    {
      boolean changed = false;
      if( ownerSession != null && ownerSession.isClosed() )
      {
        setOwnerSession( null );
        changed = true;
      }
      if( otherSessions != null )
      {
        // Iterates backwards so that removing by index does not skip the next element.
        for( int i = otherSessions.size() - 1; i >= 0; i-- )
        {
          if( otherSessions.get( i ).isClosed() )
          {
            otherSessions.remove( i );
            changed = true;
          }
        }
      }
      if(changed) {
                sendTicketAccessChangedEvent(bunId);
      }
          }

    /**
     * Liefert die Session zu einem Index.
     * @param index 0 == ownerSession, 1..Occupant.Size()+1
     * @return OwnerSession oder OtherSession in Abhängigkeit der anfrage index
     * oder null, wenn exakt dieser eine Index nicht belegt ist.
     */
    private ClientSession getSession( int index )
    {
      if( index == 0 )
      {
        if( ownerSession != null )
          return ownerSession;
        // Wenn nicht drin, normal weiterverarbeiten
      }
      else if( ownerSession != null )
      {
        index--;
      }
      if( otherSessions != null && otherSessions.size() > index )
      {
        return otherSessions.get( index );
      }
      return null;
    }

    /**
     * Liefert die Anzahl der Sessions im Bundle (Owner und otherSessions).
     * @return Anzahl der zugreifenden Sessions
     */
    private int occupantsCount()
    {
      int count = ownerSession != null ? 1:0;
      if( otherSessions != null )
      {
        count += otherSessions.size();
      }
      return count;
    }

    @Override
    public boolean isInTicket( int sessionId ) {
      if( ownerSession != null && ownerSession.getSessionID() == sessionId ) {
        return true;
      }
      if( otherSessions != null ) {
        for( int i = 0; i < otherSessions.size(); i++ ) {
          if( otherSessions.get( i ).getSessionID() == sessionId ) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public String getTicketOwnerName() {
      if( ownerSession != null ) {
        return ownerSession.getOwner().getDisplayName();
      }
      // An empty string, not null, when there is no owner.
      return "";
    }

    @Override
    public int getTicketOwnerSessionId() {
      // A closed owner is reported as 0, like no owner at all.
      if( ownerSession != null && !ownerSession.isClosed() ) {
        return ownerSession.getSessionID();
      }
      return 0;
    }
  }

    @Override
    public void accessTicketRead(String clientID, int ticket)
    {
        // Creates a session for the current user on first contact with this client ID.
        ClientSession session = findOrCreateClientSessionForCurrentUser( clientID );
        buendelAccess(session, ticket, REQUEST_READ);
        // Drops the session from the map when it is no longer in any bundle, for example when the
        // access was rejected or the bundle was removed.
        updateSessionOpenedTicketsCountAndDropIfZero( clientID, session );
    }

    @Override
    public boolean accessTicketWrite(String clientID, int ticket)
    {
        ClientSession session = findOrCreateClientSessionForCurrentUser( clientID );
        boolean writeAccess = buendelAccess(session, ticket, REQUEST_WRITE);
        updateSessionOpenedTicketsCountAndDropIfZero( clientID, session );
        return writeAccess;
    }

    @Override
    public synchronized void leaveTickets(String clientID, int... tickets)
    {
        // An unknown client ID has nothing open, so there is nothing to leave.
        ClientSession session = pureClientSessions.get( clientID );
        if(session == null)
            return;

        for( int ticket : tickets )
        {
            // Several ticket IDs of one bundle resolve to the same entry; after the first removal
            // the later ones find nothing to remove and send no event.
            int bunId = aufIdToBunId(ticket);
            OpenedBuendel ob = theOpenedTickets.get(bunId);
            if(ob != null)
            {
                ob.checkSessions();
                boolean changed = ob.removeSession( session );
                if( ob.occupantsCount() == 0 )
                {
                    theOpenedTickets.remove( bunId );
                }
                if(changed)
                    sendTicketAccessChangedEvent(bunId);
            }
        }
        updateSessionOpenedTicketsCountAndDropIfZero( clientID, session );
    }

    private synchronized void updateSessionOpenedTicketsCountAndDropIfZero(String clientID, ClientSession session)
    {
        // Recounted from all bundles instead of adjusted step by step, so the count always matches
        // the map.
        session.setCountOfOpenOrders( (int)theOpenedTickets.getValueList().stream().filter( ob->ob.existsInBundle( session ) != -1).count() );
        if(session.getCountOfOpenOrders() == 0)
        {
            pureClientSessions.remove( clientID );
        }
    }

    @Override
    public void leaveAllTickets(String clientID)
    {
        // The keys are bundle IDs; aufIdToBunId resolves them as ticket IDs, and an ID without a
        // ticket falls through unchanged.
        leaveTickets( clientID, theOpenedTickets.getAllKeys() );
    }

    @Override
    public TicketAccessInfo getTicketAccessInfo(int ticketID)
    {
        return getTicketAccessInfo_BunID(aufIdToBunId(ticketID));
    }

    private TicketAccessInfo getTicketAccessInfo_BunID(int bunId)
    {
        OpenedBuendel cache = theOpenedTickets.get(bunId);
        if(cache == null)
            return null;
        TicketAccessInfo.TicketAccessor writeSession = cache.ownerSession == null? null : createTicketAccessor(cache.ownerSession);
        // Copies the reader list so the stream does not run over the live list.
        ArrayList<ClientSession> otherSessions = new ArrayList<ClientSession>( cache.otherSessions );
        List<TicketAccessInfo.TicketAccessor> readSessions = otherSessions.stream().map( b->createTicketAccessor(b) ).collect( Collectors.toList());
        return new TicketAccessInfo(writeSession, readSessions);
    }

    @Override
    public void addTicketAccessChangedListener(TicketAccessChangedListener listener)
  {
    eventDispatcher.registerListener(listener);
  }

  @Override
  public void removeTicketAccessChangedListener(TicketAccessChangedListener listener)
  {
    eventDispatcher.unregisterListener(listener);
  }

    /**
     * Returns the ClientSession object corresponding to the given ClientID.
     * If none exists, a new one for the current user is created and saved in pureClientSessions.
     * @param clientID the ID of the client
     * @return the ClientSession, never null, found for/corresponding to the given ClientID.
     */
    @Nonnull
    private ClientSession findOrCreateClientSessionForCurrentUser(@Nonnull String clientID)
    {
        ClientSession session = pureClientSessions.get( clientID );
        if(session == null)
        {
            session = ClientSession.create( UserManager.getInstance().getCurrentUserAccount(), clientID);
            pureClientSessions.put( clientID, session );
        }
        return session;
    }

    private TicketAccessInfo.TicketAccessor createTicketAccessor(ClientSession session)
    {
        return new TicketAccessInfo.TicketAccessor(
                session.getOwner().getID(),
                session.getSessionID(),
                session.getOwner().getDisplayName(),
                session.getClientID());
    }

    private void sendTicketAccessChangedEvent(int bunId)
    {
        // The event carries a snapshot taken now; it is null when the bundle has already been
        // removed.
        TicketAccessChangedEvent event = new TicketAccessChangedEvent(bunId, getTicketAccessInfo_BunID(bunId));
        eventDispatcher.dispatchEvent(listener ->
        {
            try
            {
                        listener.ticketAccessChanged(event);
            }
            catch(Exception ex)
            {
                // An exception from one listener is logged and does not stop delivery to the other
                // listeners.
                HDLogger.error(ex);
                    }
        });
    }

    private boolean checkWriteAccess(UserAccount user, TicketVO ticket)
    {
        if(ticket != null) {
            // The permission check runs inside a scope for the given user and uses that user as
            // the current user; the scope is closed again afterwards.
            try (UserAccountScope scope = UserAccountScope.create( user.getID() )) {
                return TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( ticket.getID() );
            }
        }
        // Without a reference ticket write access is always refused.
        return false;
    }
}
