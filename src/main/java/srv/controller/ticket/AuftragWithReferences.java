package srv.controller.ticket;

import java.sql.SQLException;
import java.util.ArrayList;

import srv.controller.OpenOrderController;

public class AuftragWithReferences extends Auftrag {
    /**
     * Erste Referenz der verketteten Referenzliste des Auftrags.
     */
    private AuftragsReferenz    firstReferenz;

    /**
     * Erzeugt einen neuen Auftrag (Orignial) und setzt den theChef. Wenn controlleti != null dann wird die Version f√ºr einen Auftrag abgegeben
     *
     * @param controlleti OpenOrderController
     * @param id          Auftragsnummer
     */
    public AuftragWithReferences(OpenOrderController controlleti, int id) {
        super(controlleti, id);
        if (controlleti != null) {
            this.updateVersionToLastChanged(true);
        }
    }

    /**
     * Es wird die erste Referenz des Auftrages zurückgegeben.
     *
     */
    public AuftragsReferenz getFirstReferenz() {
        return firstReferenz;
    }

    /**
     * Es wird die erste Referenz des Auftrages entfernt.
     */
    public void removeReferenz() {
        if (firstReferenz != null) {
            AuftragsReferenz ref = firstReferenz;
            firstReferenz = ref.getNextRef();
            ref.setAuf(null);
            ref.setNextRef(null);
        }
    }

    /**
     * Gibt alle Subauftrags-Referenzen zurück.
     * @return Liste der Subauftrags-Referenzen, null wenn der Auftrag keine Referenzen hat
     */
    public ArrayList<AuftragsReferenz> getSubOrderReferences() {
        ArrayList<AuftragsReferenz> referenzenArray = null;
        for (AuftragsReferenz reference = firstReferenz; reference != null; reference = reference.getNextRef()) {
            if (referenzenArray == null) {
                referenzenArray = new ArrayList<>();
            }
            // The list is created as soon as any reference exists, so a non-null but empty list
            // means there are references but none of them is a sub-order reference.
            if ((reference.getType() & Auftrag.SUBAUFTRAG_REFERENZ) > 0){
                referenzenArray.add(reference);
            }
        }
        return referenzenArray;
    }

    @Override
    protected void onCheck(){
        // A resource change re-notifies every workflow in the chain, because following is true.
        if (firstReferenz != null){
            this.postWfChangeMessage(firstReferenz, this.getVersion(), true);
        }
    }

    @Override
    protected void onSetStatus(){
        if (firstReferenz != null) {
            this.postWfChangeMessage(firstReferenz, this.getVersion(), true);
        }
    }

    /**
     * Entfernt die Referenz aus der Referenzliste dieses Auftrags. Handelt es sich um eine
     * Workflow-Referenz, wird der Workflow vorher benachrichtigt.
     *
     * @param ref Referenz
     * @param currentVersion aktuelle Version
     */
    public void removeReferenz(AuftragsReferenz ref, int currentVersion) {
        // The workflow is notified before the reference is unlinked, while the reference still
        // belongs to this order.
        if ((ref.getType() & WORKFLOW_REFERENZ) > 0) {
            this.postWfChangeMessage(ref, currentVersion, false);
        }
        // The reference is detached from its owner first. If it is not found in the chain, only
        // this detachment takes effect.
        ref.setAuf(null);
        if (ref == firstReferenz) {
            // When the head is removed, its nextRef is cleared, as in the middle case below.
            firstReferenz = firstReferenz.getNextRef();
            ref.setNextRef(null);
        } else {
            AuftragsReferenz start = firstReferenz;
            while (start != null && start.getNextRef() != ref) {
                start = start.getNextRef();
            }
            if (start != null && start.getNextRef() == ref) {
                start.setNextRef(ref.getNextRef());
                ref.setNextRef(null);
            }
        }
    }

    /**
     * Hängt die Referenz (samt ihren Folgereferenzen) an die Referenzliste dieses Auftrags an.
     * Die Workflows der Workflow-Referenzen werden benachrichtigt.
     *
     * @param ref Referenz
     * @param currentVersion aktuelle Version
     * @throws SQLException bei einer zirkulären Referenz
     */
    public void addReferenz(AuftragsReferenz ref, int currentVersion) throws SQLException {
        // Adding a reference that already belongs to this order does nothing. A reference owned by
        // another order is removed from that order first.
        if (ref.getAuf() != this) {
            if (ref.getAuf() != null) {
                ref.getAuf().removeReferenz(ref, currentVersion);
            }
            if (firstReferenz == null) {
                // The chain is empty here, so this comparison against null never matches and no
                // cycle is detected on the first add.
                for (AuftragsReferenz start = ref; start != null; start = start.getNextRef()) {
                    if (start == firstReferenz) {
                        throw new SQLException("Zikular Referenz " + this.getOrderID() + " <-> " + ref.getRefObj());
                    }
                }
                firstReferenz = ref;
            } else {
                AuftragsReferenz start = firstReferenz;
                while (start != null) {
                    // The reference is already linked somewhere in this order's chain, so
                    // appending it again would create a cycle.
                    if (start == ref) {
                        /* Referenz schon vorhanden */
                        return;
                    }
                    AuftragsReferenz testRef = start.getNextRef();
                    // This rescans the rest of the chain for the current node. It only terminates
                    // if the chain has no cycle other than one back to start.
                    while (testRef != null) {
                        if (testRef == start) {
                            throw new SQLException("Zikular Referenz " + this.getOrderID() + " <-> " + ref.getRefObj());
                        }
                        testRef = testRef.getNextRef();
                    }
                    start = start.getNextRef();
                }
                start = firstReferenz;
                while (start.getNextRef() != null) {
                    start = start.getNextRef();
                }
                // The whole tail that follows ref is appended too, so every node reached from ref
                // is claimed by this order in the loop below.
                start.setNextRef(ref);
            }
            AuftragsReferenz someRef = ref;
            while (someRef != null) {
                someRef.setAuf(this);
                if ((someRef.getType() & WORKFLOW_REFERENZ) > 0) {
                    this.postWfChangeMessage(someRef, currentVersion, false);
                }
                someRef = someRef.getNextRef();
            }
        }
    }

    private void postWfChangeMessage(AuftragsReferenz start, int currentVersion, boolean following){
        while (start != null) {
            if ((start.getType() & WORKFLOW_REFERENZ) > 0 && start.getWorkflow() != null) {
                start.getWorkflow().checkRowChanges(start.getReferencedTicketId(), currentVersion);
            }
            // With following false, only the given reference is checked. It still has to be a
            // workflow reference with a workflow.
            if (!following) {
                return;
            }
            start = start.getNextRef();
        }
    }
}
