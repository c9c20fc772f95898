package srv.controller.ticket;

import srv.controller.WorkFlow;

/**
 * Die Klasse Referenz wird von der Klasse AuftragWithReferences benutzt.  Diese C-Funktions
 * Struktur ist dazu gedacht, den Auftr√§gen Referenzen zu setzen, welche auf Workflows oder
 * Subauftr√§ge verweisen.  Die Referenzen selber sind in einer nach einander haengenden Liste
 * gespeichert.
 * Das Prinzip um sich die Referenzen anzeigen zu lassen, k√∂nnte folgenderma√üen aussehen:
 * <p/>
 * <code>
 * <br>Referenz referenz = ticket.getFirstReferenz ();
 * <br>while (referenz != null) {
 * <br> //...
 * <br>referenz = referenz.getNextRef ();
 * <br>}
 * </code>
 */
public class AuftragsReferenz {
    /**
     * Der Auftrag, dem die Referenz zugewiesen ist.
     */
    private AuftragWithReferences auf;
    /**
     * Nächste Referenz in der Liste.
     */
    private AuftragsReferenz      nextRef;
    /**
     * Wenn das Objekt, worauf die Referenz verweiset, ein Worlflowobjket ist.
     */
    private WorkFlow              workflow;
    /**
     * Wenn es sich um ein Subticket handelt.
     */
    private Object                refObj;
    /**
     * Speichert die ID des referenzierten Auftrags, auf die diese Referenzobjekt verweisen soll.
     */
    private int                   referenzierterAuftrag;
    /**
     * Speichert die Information des Typs der Referenz.
     */
    private int                   typ;

    /**
     * Speichert die Information <b>auf,</b> welchen Auftrag die Referenz zeigt.
     *
     * @param id ID des referenzierten Auftrags
     * @param typ Referenztyp
     */
    public AuftragsReferenz(int id, int typ) {
        // The ID and type are fixed at construction, while the owner, successor, workflow and
        // object are set later.
        this.setReferencedTicketId(id);
        this.setType(typ);
    }

    /**
     * Es wird der Auftrag zur√ºckgegeben.
     *
     * @return Auftrag
     */
    public AuftragWithReferences getAuf() {
        return auf;
    }

    /**
     * Setzt ein neues Auftragobjekt
     *
     * @param auf Auftrag
     */
    public void setAuf(AuftragWithReferences auf) {
        // Only the owner side is changed. The owner's chain is not updated here.
        this.auf = auf;
    }

    /**
     * Gibt das n√§chste Referenz Objekt zur√ºck. Aufruf der Methode getNextRef() mit
     * while Schleife gibt alle Referenzen zur√ºck.
     *
     * @return das n√§chste Referenz Objekt
     */
    public AuftragsReferenz getNextRef() {
        return nextRef;
    }

    /**
     * √úbernimeret das n√§chste Referenz Objekt.
     *
     * @param nextRef N√§chste Referenz
     */
    public void setNextRef(AuftragsReferenz nextRef) {
        // Setting this directly bypasses the ownership and cycle checks of addReferenz.
        this.nextRef = nextRef;
    }

    /**
     * Es wird by Refernezobjekt eine √úbergabe eines WorkFlows definiert, damit ein Workflow-Process √ºber w√§hrend des Prozesses erzeugten Referenzen die neuen Auftr√§ge findet.
     *
     * @return WorkFlow
     */
    public WorkFlow getWorkflow() {
        return workflow;
    }

    /**
     * Es wird workflow definiert, damit ein Workflow-Process √ºber w√§hrend des Prozesses erzeugten Referenzen die neuen Auftr√§ge findet.
     *
     * @param workflow WorkFlow
     */
    public void setWorkflow(WorkFlow workflow) {
        this.workflow = workflow;
    }

    /**
     * Es wird das Referenzobjekt zur√ºckgegeben
     *
     * @return Referenzobjekt
     */
    public Object getRefObj() {
        return refObj;
    }

    /**
     * √úbernimmt ein Referenzobjekt
     *
     * @param refObj Referenzobjekt
     */
    public void setRefObj(Object refObj) {
        this.refObj = refObj;
    }

    public int getReferencedTicketId() {
        return referenzierterAuftrag;
    }

    private void setReferencedTicketId(int subAuftrag) {
        this.referenzierterAuftrag = subAuftrag;
    }

    /**
     * Es wird der Typ der Referenz zur√ºckgegeben
     *
     * @return Typ
     */
    public int getType() {
        return typ;
    }

    /**
     * The type is a bit mask that is tested with SUBAUFTRAG_REFERENZ and WORKFLOW_REFERENZ, so one
     * reference can carry both bits.
     */
    public void setType(int typ) {
        this.typ = typ;
    }
}
