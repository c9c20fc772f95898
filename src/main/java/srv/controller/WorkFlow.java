/*
 * Holds an active workflow in memory: a main ticket with its status and resource, plus a growing
 * list of step tickets, each with up to two predecessor steps, a time, resource, priority and
 * status. The constructor and addRow register this object on AuftragsReferenz entries from
 * OpenOrderController, and destroy undoes that. setData and checkRowChanges feed in new values;
 * check then writes the results to the database, closing, holding back or authorizing steps and
 * finishing the main ticket. The inCheck flag stops setData and nested check calls while a check
 * runs.
 */
package srv.controller;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import srv.ServerUtilities;
import srv.controller.ticket.AuftragsReferenz;
import srv.controller.ticket.attributes.ResourceAdditionalData;
import srv.mail.AutoMailSender;

/**
 * Stellt ein In-Memory Objekt für einen aktiven Workflow dar.
 */
public class WorkFlow {
  /**
   * Boxed zero used as a filler value in several getData slots.
   */
  private static final Integer nichts = new Integer(0);
  private final static String wfName = "wf.-";
  private int hauptAuftrag;
  private int hauptStatus;
  private int hauptRes;
  private String bezeichnung;
  /**
   * Only the first stepCount slots are filled; addRow doubles the array as soon as it is full, so
   * a free slot is always there for the next add.
   */
  private WorkFlowStep[] mySteps;
  private int stepCount = 0;
  /**
   * Reported in getData slot 6; set by setData, checkRowChanges and, after each ticket update in
   * check, from OpenOrderController.getCurrentVersion.
   */
  private int version;
  /**
   * Built on the first getData call and then reused.
   */
  private Object[] data = null;
  /**
   * True while check runs; setData and check return at once while it is set.
   */
  private boolean inCheck = false;

  /**
   * One step ticket. prev1 and prev2 are ticket numbers of predecessor steps, where values below 1
   * mean none; latest is compared to System.currentTimeMillis in check; ref is the reference this
   * step is registered on.
   */
  class WorkFlowStep {
    private int aufNr;
    private int resID;
    private int priID;
    private int prev1;
    private int prev2;
    private int status;
    private long latest;
    private AuftragsReferenz ref;

    WorkFlowStep(int myID, int prev1, int prev2, long defaultAuth, int resID, int priID, int status) {
      this.aufNr = myID;
      this.prev1 = prev1;
      this.prev2 = prev2;
      this.latest = defaultAuth;
      this.status = status;
      this.resID = resID;
      this.priID = priID;
    }
  }

  /**
   * Erstellt eine Instanz der WorkFlow Klasse.
   */
  public WorkFlow(int id, String name, int statH, int resH, int vers) {
    this.bezeichnung = name;
    this.hauptAuftrag = id;
    hauptStatus = statH;
    this.hauptRes = resH;
    mySteps = new WorkFlowStep[2]; //Wird dynamisch erneuert / automatisch vergrößert
    version = vers;
    //Registrieren hier:
    AuftragsReferenz mainReferenz = OpenOrderController.getReferenzObject(hauptAuftrag, 2);
    mainReferenz.setWorkflow(this);
    mainReferenz.setRefObj(this);
  }

  /**
   * Löscht alle Referenzen
   */
  public void destroy() {
    // Each step's reference is pointed back at the main ticket number as a boxed Integer, which
    // getWfAufID still reads as the main ticket, before the reference is removed; with stepCount 0
    // afterwards, canGet and checkRowChanges return early.
    for (int i = 0; i < stepCount; i++) {
      mySteps[i].ref.setWorkflow(null);
      mySteps[i].ref.setRefObj(new Integer(hauptAuftrag));
      OpenOrderController.removeReferenz(mySteps[i].aufNr, 2);
    }
    final AuftragsReferenz mainReferenz = OpenOrderController.getReferenzObject(hauptAuftrag, 2);
    mainReferenz.setWorkflow(null);
    mainReferenz.setRefObj(new Integer(hauptAuftrag));
    OpenOrderController.removeReferenz(hauptAuftrag, 2);
    stepCount = 0;
    this.mySteps = null;

  }

  /**
   * Einzelnen Status setzen oder Hauptauftrag updaten
   */
  protected synchronized void setData(int step, int resID, int status, long defaultAuth, int vers) {
    if (inCheck) {
      return;
    }
    version = vers;

    // The main ticket only takes status and resource; an unknown step number is ignored.
    if (step == hauptAuftrag) {
      hauptStatus = status;
      hauptRes = resID;
      return;
    }
    //Teilauftrag somit
    WorkFlowStep row = getRow(step);
    if (row == null) {
      return;
    }
    row.latest = defaultAuth;
    row.status = status;
    row.resID = resID;

  }

  /**
   * Slots 0 to 5 are filled only on the first call, so slot 4 keeps the step count from that
   * moment; slots 6 and 7 are rewritten on every call, and the same array is returned each time.
   */
  protected Object[] getData() {
    if (data == null) {
      data = new Object[8];
      data[0] = wfName;
      data[1] = ("#" + hauptAuftrag) + "  " + bezeichnung;
      data[2] = nichts;
      data[3] = new Integer(hauptAuftrag);
      data[4] = new Integer(stepCount);
      data[5] = nichts;
    }
    data[6] = (long)version;
    data[7] = nichts;
    return data;
  }

  /**
   * Prüft ob ein Benutzer, welcher in den gegebenen Ressourcen enthalten ist, auf die Daten zugreifen darf,
   *
   * @param resourcen int[] ids
   * @return boolean
   */
  protected boolean canGet(int[] resourcen) {
    // No steps means no access. A null list, or one that holds the main resource, grants access;
    // otherwise a step below status 300 on a listed resource is needed, e.g. resources {3,7}, main
    // resource 5 and a step on 7 at status 100 gives true, at status 300 false.
    if (stepCount == 0) {
      return false;
    }
    if ((resourcen != null) && !this.checkID(resourcen, hauptRes)) {
      //Es wird geprüft ob irgendeine Ressource Sichtrecht hat
      for (int i = 0; i < stepCount; i++) {
        if ((mySteps[i].status < 300) && this.checkID(resourcen, mySteps[i].resID)) {
          return true;
        }
      }
      //Kein Sichtrecht auf den Haupt-Auftrag und/oder Teilaufträge
      return false;
    }
    return true;
  }

  /**
   * Liefert True wenn das Element in der Liste enhalten ist
   */
  private boolean checkID(int[] resourcen, int idx) {
    for (int element : resourcen) {
      if (element == idx) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fügt einen Teilauftrag hinzu und vergrößert das Array bei Bedarf.
   */
  protected void addRow(int idx, int v1path, int v2path, long defaultAuth, int resID, int priID, int status) {
    // Fills the free slot at stepCount; the step's reference points at the step object and this
    // workflow. With length 2, the second add brings stepCount to 2 and the array grows to 4.
    mySteps[stepCount] = new WorkFlowStep(idx, v1path, v2path, defaultAuth, resID, priID, status);
    mySteps[stepCount].ref = OpenOrderController.getReferenzObject(idx, 2);
    mySteps[stepCount].ref.setRefObj(mySteps[stepCount]);
    mySteps[stepCount].ref.setWorkflow(this);
    stepCount++;
    if (stepCount == mySteps.length) {
      WorkFlowStep[] newSteps = new WorkFlowStep[mySteps.length * 2];
      System.arraycopy(mySteps, 0, newSteps, 0, mySteps.length);
      mySteps = newSteps;
    }
  }

  /**
   * Prüft den Workflow: autorisiert oder setzt Teilaufträge zurück und beendet den Workflow,
   * wenn der Hauptauftrag oder alle Teilaufträge abgeschlossen sind.
   */
  protected void check(Connection con) {

    if (inCheck) {
      return;
    }

    inCheck = true;
    Statement st = null;
    ResultSet rs = null;
    PreparedStatement pst = null;
    Timestamp zeitpunkt = null;
    try {
      boolean theEnd = false;

      if (hauptStatus > 299) { //Hauptauftrag beenden und alle automatischen ebenso

        theEnd = true;
        for (int i = 0; i < stepCount; i++) {
          final WorkFlowStep workFlowStep = mySteps[i];
          if (workFlowStep.status < 300) {

            // Statements are created once, on the first step that must be closed; one timestamp
            // serves every step, and rs is an empty updatable result set over tblRealisierung
            // created only to be handed to addRealisierung.
            if (pst == null) {
              pst = con.prepareStatement("UPDATE tblBuendel SET Status = 300, BearbeitungsDatum = ? WHERE BunID = ?");
              pst.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
              st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
              rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
              zeitpunkt = new Timestamp(System.currentTimeMillis());
            }

            // The lambda needs effectively final copies of these locals.
            final PreparedStatement pstX = pst;
            final ResultSet rsX = rs;
            final Timestamp zeitpunktX = zeitpunkt;
            // The callback closes the step's bundle, sets the resource buffer version for steps
            // above status 99, and records a realization with action 2.
            TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(workFlowStep.aufNr, true, () ->
            {
              pstX.setInt(2, workFlowStep.aufNr);
              pstX.execute();
              if (workFlowStep.status > 99) {
                final ResourceAdditionalData resource = ServerUtilities.getOpenOrderController().getResource(workFlowStep.resID);
                if (resource != null) {
                  resource.setBufferVersion(version);
                }
              }
              addRealisierung(con, rsX, workFlowStep.aufNr, 2, "Beendet da Workflow-Hauptauftrag abgeschlossen.", zeitpunktX);
              return null;
            });

            version = OpenOrderController.getCurrentVersion();
          }
        }
      } else { //Einzelne Teilaufträge zurücknehmen / autorisiern oder Gesamt-Auftrag beenden (automatischer Tasks)
        // Counts steps still below 300 after this pass; zero ends the workflow.
        int openOrderCount = 0;
        for (int i = 0; i < stepCount; i++) {
          int testStatus = 0; //Status nicht verändern
          final WorkFlowStep workFlowStep = mySteps[i];
          final WorkFlowStep step1 = getRow(workFlowStep.prev1);
          final WorkFlowStep step2 = getRow(workFlowStep.prev2);

          // Only a step with a predecessor in this workflow, or one already at -217, is evaluated;
          // any other step keeps testStatus 0 and is never rewritten.
          if ((step1 != null) || (step2 != null) || (workFlowStep.status == -217)) {
            // Once latest has passed, and latest is positive or no predecessor exists, a -217 step
            // becomes 100 and others stay unchanged. Otherwise predecessors decide: any
            // predecessor below 300 gives -217, all at 300 or above give 100; prev1 at 200 and
            // prev2 at 300 gives -217.
            if ((workFlowStep.latest < System.currentTimeMillis()) && ((workFlowStep.latest > 0L) || ((step1 == null) && (step2 == null)))) {
              //Zeitpunkt erreicht: wartenden Teilauftrag autorisieren
              if (workFlowStep.status == -217) {
                testStatus = 100;
              }
            } else {
              if ((step1 != null) || (step2 != null)) {
                if (((step1 != null) && (step1.status < 300)) || ((step2 != null) && (step2.status < 300))) {
                  testStatus = -217;
                } else {
                  testStatus = 100;
                }
              }
            }
          }

          // Only changes are written: 100 for a step currently below zero, -217 for one currently
          // above zero; status 0 is never changed here.
          if (((testStatus == 100) && (workFlowStep.status < 0)) || ((testStatus == -217) && (workFlowStep.status > 0))) {
            //Neue Situation, Status setzen und gegebenenfalls Realisierung/Mail ausführen
            if (pst == null) {
              // Unlike the closing statement, the status is parameter 1, and the bundle is found
              // through tblAuftraege from the ticket number in parameter 3.
              pst = con.prepareStatement("UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = ? WHERE BunID = (Select BunID From tblAuftraege Where AufID = ?)");
              pst.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
              st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
              rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
              zeitpunkt = new Timestamp(System.currentTimeMillis());
            }

            final PreparedStatement pstX = pst;
            final ResultSet rsX = rs;
            final Timestamp zeitpunktX = zeitpunkt;
            final int testStatusX = testStatus;
            TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(workFlowStep.aufNr, () ->
            {
              pstX.setInt(1, testStatusX);
              pstX.setInt(3, workFlowStep.aufNr);
              pstX.execute();
              // Authorizing records action 5 and sets the deadline from resource and priority;
              // holding back records action -8 and clears AutorisierenReaID.
              if (testStatusX == 100) {
                addRealisierung(con, rsX, workFlowStep.aufNr, 5, "Workflow-Teilauftrag autorisiert.", zeitpunktX);
                String id = String.valueOf(workFlowStep.aufNr);
                ServerUtilities.setDeadline(con, String.valueOf(workFlowStep.resID), id, id, String.valueOf(workFlowStep.priID), false);
              } else {
                addRealisierung(con, rsX, workFlowStep.aufNr, -8, "Workflow-Teilauftrag zurück gesetzt.", zeitpunktX);
                final String sql = "UPDATE tblAuftraege SET AutorisierenReaID = ? WHERE AufID = ?";
                try (PreparedStatement pstm = con.prepareStatement(sql)) {
                  pstm.setObject(1, null);
                  pstm.setInt(2, workFlowStep.aufNr);
                  pstm.executeUpdate();
                }
              }

              final int producerID = -1;
              // Mail type 9 and the resource notification go out only when a step is authorized.
              if (testStatusX == 100) {
                final int mailType = 9;
                AutoMailSender.sendIfNeeded(workFlowStep.aufNr, mailType, (String)null);
                ServerUtilities.getOpenOrderController().notifyResourceIfNeeded(workFlowStep.aufNr, mailType, producerID);
              }
              final ResourceAdditionalData resource = ServerUtilities.getOpenOrderController().getResource(workFlowStep.resID);
              if (resource != null) {
                resource.setBufferVersion(version);
              }
              return null;
            });
            version = OpenOrderController.getCurrentVersion();
            workFlowStep.status = testStatus; //Damit im nächsten Durchgang mit aktuellem Status weitergearbeitet wird (und wegen openOrderCount)
          }
          if (workFlowStep.status < 300) {
            openOrderCount++;
          }
        }

        // Also true when there are no steps, since nothing is counted.
        theEnd = openOrderCount == 0;
        if (theEnd) { //Alle Teilaufträge beendet -> Hauptauftrag beenden
          // st is still null only when no step changed in this pass; then the main bundle is
          // closed here. If a statement already exists, this block is skipped and only the
          // realization and mail below run for the main ticket.
          if (st == null) {
            if (pst != null) {
              try {
                pst.close();
              } catch (Throwable t) {}
            }
            pst = con.prepareStatement("UPDATE tblBuendel SET Status = 300, BearbeitungsDatum = ? WHERE BunID = "
              + hauptAuftrag);
            pst.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            final PreparedStatement pstFinal = pst;
            TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(hauptAuftrag, () ->
            {
              pstFinal.execute();
              return null;
            });
            st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
            zeitpunkt = new Timestamp(System.currentTimeMillis());
          }
          final ResultSet rsX = rs;
          final Timestamp zeitpunktX = zeitpunkt;
          // Records action 2 on the main ticket and sends mail type 4 with its resource
          // notification.
          TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(hauptAuftrag, () ->
          {
            addRealisierung(con, rsX, hauptAuftrag, 2, "Beendet da Workflow-Teilaufträge abgeschlossen.", zeitpunktX);
            final int mailType = 4;
            final int producerID = -1;
            final String producerEmail = null;
            AutoMailSender.sendIfNeeded(hauptAuftrag, mailType, producerEmail);
            ServerUtilities.getOpenOrderController().notifyResourceIfNeeded(hauptAuftrag, mailType, producerID);
            return null;
          });
          version = OpenOrderController.getCurrentVersion();
        }
      }


      if (theEnd) { //Letzte Verbindungen abbrechen + Aus DB löschen
        if (st == null) {
          st = con.createStatement();
        }
        // The tblWFaktiv row goes first, then destroy drops every reference, leaving stepCount at
        // 0.
        st.execute("DELETE FROM tblWFaktiv WHERE HauptAuftrag = " + hauptAuftrag);
        destroy();
      }
    } catch (Throwable er) {
      // Any failure is logged and not rethrown, so the statements are still closed,
      // realizeAllChanges still runs and inCheck is still reset.
      HDLogger.error(er);
    } finally {
      if (pst != null) {
        try {
          pst.close();
        } catch (Throwable t) {}
      }
      if (rs != null) {
        try {
          rs.close();
        } catch (Throwable t) {}
      }
      if (st != null) {
        try {
          st.close();
        } catch (Throwable t) {}
      }
    }

    ServerUtilities.getOpenOrderController().realizeAllChanges();

    inCheck = false;
  }

  /**
   * Get Row
   *
   * @param idx int
   * @return WorkFlowStep
   */
  private WorkFlowStep getRow(int idx) {
    // Numbers below 1 stand for no predecessor and return null at once; otherwise only the filled
    // slots are searched in order.
    if (idx < 1) {
      return null;
    }
    for (int i = 0; i < stepCount; i++) {
      if (mySteps[i].aufNr == idx) {
        return mySteps[i];
      }
    }
    return null;
  }

  /**
   * Liefert die Auftragsnummer des Workflow-Hauptauftrags zu der Referenz oder -1.
   *
   * @param ref AuftragsReferenz
   * @return int
   */
  public static int getWfAufID(AuftragsReferenz ref) {
    // Gives the main ticket while the reference is registered, the boxed number destroy leaves
    // behind afterwards, or -1 otherwise.
    if (ref.getWorkflow() != null) {
      return ref.getWorkflow().hauptAuftrag;
    }
    if (ref.getRefObj() instanceof Number) {
      return((Number)ref.getRefObj()).intValue();
    }
    return -1;
  }

  /**
   * Diese Methode wird aufgerufen wenn sich eines der Zeileneinträge verändert hat.
   * Hier muss in den allermeisten Fällen eine Überprüfung der Werte statt finden und dann
   * ggf. eine Veränderung an die DB geschickt werden
   *
   * @param changedAufId int
   * @param newVersion int
   */
  public void checkRowChanges(int changedAufId, int newVersion) {
    // Loads the changed ticket, maps its resource group to the numeric ID, updates the main ticket
    // or the step, and runs check on its own connection only when the change matters.
    if (stepCount == 0) {
      return;
    }
    Connection con = null;
    boolean significantChange = false; //Status über/unter 300 Grenze
    final TicketVO ticket = TicketManager.getReaderForSystem().getTicket(changedAufId);
    final UserGroupInfo res = UserGroupManager.getInstance().getGroup(ticket.getResourceID());
    if (res == null) {
      HDLogger.error(new Throwable("User Group representing resource with ID =\"" + ticket.getResourceID() + "\" could not be found."));
      return;
    }
    int resID = (Integer)res.getValue(HDUsersAndGroups.RES_FIELD_ID);

    if (changedAufId == hauptAuftrag) { //Hauptauftrag
      hauptRes = resID;
      hauptStatus = ticket.getStatusID();
      significantChange = hauptStatus > 299;
    } else { //Teilauftrag
      WorkFlowStep row = this.getRow(changedAufId);
      row.resID = resID;
      // A step change matters when its status crosses 300 either way, e.g. 200 to 300 or 300 to
      // 100; for the main ticket only a status of 300 or above counts.
      significantChange = ((row.status < 300) && (ticket.getStatusID() > 299)) || ((row.status > 299) && (ticket.getStatusID() < 300));
      row.status = ticket.getStatusID();
    }
    if (significantChange) {
      try {
        con = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).getConnection();
        this.check(con);
      } catch (Throwable er) {
        HDLogger.error(er);
      } finally {
        try {
          con.close();
        } catch (Throwable t) {}
      }
    }
    // Set after check, so newVersion replaces any value check took from OpenOrderController.
    version = newVersion;
  }

  /**
   * Für vereinfachtes Hinzufügen einer Realisierung
   */
  private void addRealisierung(Connection con, ResultSet rs, int id, int aktion, String wasText, Timestamp zeitpunkt) throws SQLException {
    int reaID = ServerUtilities.addRealisierung(con, rs, id, id, aktion, zeitpunkt,
      ServerUtilities.NULL_AS_USER_ID, "HelpDesk", null, null, null, null, 0, null, 0, wasText);
    // Only action 5 writes the new realization ID back into AutorisierenReaID of the ticket.
    if (aktion == 5) {
      final String sql = "UPDATE tblAuftraege SET AutorisierenReaID = ? WHERE AufID = ?";
      try (PreparedStatement pstm = con.prepareStatement(sql)) {
        pstm.setInt(1, reaID);
        pstm.setInt(2, id);
        pstm.executeUpdate();
      }
    }
  }

  /**
   * Nur für Synchronisierung mit DB
   */
  public void setStepCount(int stepCount) {
    // Only the count changes and mySteps stays as it is, so the value must not exceed the filled
    // slots, or getRow and check reach empty entries.
    this.stepCount = stepCount;
  }
}
