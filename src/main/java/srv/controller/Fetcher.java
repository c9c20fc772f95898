/*
 * Groups tickets into sorted rows keyed by a primary and an optional secondary attribute, and
 * serves them through Iterator or as a ResultSet. A constructor fills a singly linked list of Row
 * objects behind an empty head row, using appendOrderDataToRows, which keeps the list ordered and
 * merges equal attribute pairs into one row with counts. The order-based constructor then appends
 * workflow rows, unsorted, at the end. next and getNextRow move one shared cursor that starts at
 * the head row.
 */
package srv.controller;

import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.data.ActionDataProvider;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.LastEditorVO;
import srv.controller.ticket.attributes.UserDefinedVO;

/**
 * Die Klasse fasst Tickets nach primärem und sekundärem Attribut sortiert zu
 * Zeilen zusammen und liefert diese als Iterator bzw. als ResultSet.
 */
public class Fetcher implements Iterator<Object[]> {

	/**
	 * Die Reihenfolge der ColumnFormatTypes muss mit den Daten in dem
	 * ResultSet übereinstimmen.
	 */
    private static final int[] COLUMN_DATA_TYPS_TREE = new int[]{java.sql.Types.VARCHAR, java.sql.Types.VARCHAR,
            java.sql.Types.INTEGER, java.sql.Types.INTEGER, java.sql.Types.INTEGER, java.sql.Types.INTEGER, java.sql.Types.INTEGER, java.sql.Types.INTEGER};
    /**
     * Names in the same order as the eight values of Row.getData: primary and secondary name,
     * their IDs, order count, unread count, highest version, and highlight as 1 or 0.
     */
    private static final String[] COLUMN_NAMES_TREE = {"p", "s", "pID", "sID", "anzahl", "unseen", "version", "highlight"};

	/**
	 * Empty head row that is never returned or compared. Real rows start at firstRow.next, and an
	 * empty list means firstRow.next is null.
	 */
	private Row firstRow = new Row(null, null, 0, 0, 0, false);
    private Row currentRow;

    public Fetcher(OpenOrderController ctrl, TypespecificIntMap<WorkFlow> workflows, int[] resourcen, Auftrag.Field primae_typ, Auftrag.Field sekundaer_typ) {
        int[] unseen = ActionDataProvider.getUnseenStates();
        // getOrders is overridable, so subclasses can replace the order source. Null entries and
        // orders not available for the given resources are skipped.
        for (Auftrag auf : getOrders(ctrl)) {
            if (auf != null) {
                if (ServerUtilities.getOpenOrderController().orderAvailable(resourcen, auf)) {
                    Object primary = auf.getAttribut(primae_typ);
                    Object secondary = sekundaer_typ != null ? auf.getAttribut(sekundaer_typ) : null;
                    boolean unread = isUnseenState(auf.getStatus(), unseen);
                    // An order is highlighted only if it is unread and its priority ID is above
                    // 99. An unread order with priority 100 is highlighted; a read one with
                    // priority 100 is not.
                    boolean high = unread && auf.getPriority().getId() > 99;
                    appendOrderDataToRows((FieldVO) primary, (FieldVO) secondary, unread, high, auf.getVersion());
                }
            }
        }

        if (workflows != null) {
            // Workflow rows go after the last grouped row in ascending workflow ID order, without
            // being sorted or merged against the order rows. Only workflows whose canGet accepts
            // the resources are added.
            Row lastRow = firstRow;
            while (lastRow.next != null) lastRow = lastRow.next;
            int[] workFlowIDs = workflows.getSortetKeys();

            for (int workFlowID : workFlowIDs) {
                WorkFlow w = workflows.get(workFlowID);
                if (w.canGet(resourcen)) {
                    lastRow.next = new Row(w.getData(), primae_typ, sekundaer_typ);
                    lastRow = lastRow.next;
                }
            }
        }
        currentRow = firstRow;
    }

	/**
	 * Adds one row per field of the manager, merging fields that compare equal. For resources the
	 * version comes from the open order controller's resource, otherwise it is 0.
	 */
	public Fetcher(Auftrag.Field type, final GenericFieldsManager<? extends FieldVO> resourcen) {
		resourcen.getAll(false).forEach(f -> appendOrderDataToRows(f, null, false, false, type == Auftrag.Field.RESOURCE ? ServerUtilities.getOpenOrderController().getResource(f.getId()).getVersion() : 0));
		currentRow = firstRow;
	}

    protected List<Auftrag> getOrders(OpenOrderController ctrl) {
        List<Integer> result = OpenOrderController.getAllOpenOrderIDs();
        return result.stream().map(id -> ctrl.getAuftrag(id)).collect(Collectors.toList());
    }

    /**
     * Keeps the list sorted. It walks from the head and compares the new attributes with the row
     * after the cursor: on equality it merges, while the new key is greater it moves on, and it
     * inserts in front of the first greater row or at the end. Example: with rows 2 and 5, adding
     * 3 compares positive against 2, so the cursor advances, then negative against 5, so 3 goes
     * between them.
     */
    protected void appendOrderDataToRows(FieldVO primary, FieldVO secondary, boolean unread, boolean highlight, int version) {
		if (firstRow.next != null) { // Liste enthält bereits Zeilen
			Row aRow = firstRow;
			while (aRow.next != null) {
				int z = checkVals(aRow.next, primary, secondary);
				if (z == 0) { // exakt diese attribute
					aRow = aRow.next;
					// A merge adds one order, ORs the highlight, keeps the highest version and
					// adds one unread only if this order is unread.
					aRow.datacount++;
					aRow.highlight |= highlight;
					if (aRow.version < version)
						aRow.version = version;
					if (unread)
						aRow.unread++;
					return;
				} else if (z > 0) {
					if (aRow.next.next != null)
						aRow = aRow.next;
					else {
						aRow.next.next = new Row(primary, secondary, version, unread ? 1 : 0, 1, highlight); // EOL
						// reihe
						// anfügen
						aRow = aRow.next.next;
						return;
					} // einfügen nach next
				} else { // irgendein System in next sieht besser aus...
					Row newRow = new Row(primary, secondary, version, unread ? 1 : 0, 1, highlight);
					newRow.next = aRow.next;
					aRow.next = newRow;
					aRow = newRow;
					return;
				} // einfügen vor next
			}
		} else { // die ersten Zugriffe auf die Existenz einer Liste
			Row aRow = new Row(primary, secondary, version, unread ? 1 : 0, 1, highlight);
			firstRow.next = aRow;
		}
	}

	/**
	 * Orders by primary first. For equal primaries, the same secondary reference matches, two
	 * non-null secondaries go through compareTo, and two nulls count as equal.
	 */
	private int checkVals(Row row, FieldVO primary, FieldVO secondary) {
        int compare = compareTo(primary, row.primary);
        if (compare == 0) {
            if (row.secondary == secondary) {
                return 0;
            }
            // A null secondary sorts after any non-null one.
            return secondary != null ? (row.secondary != null ? compareTo(secondary, row.secondary) : -1) : row.secondary == null ? 0 : 1;
        }
        return compare;
    }

    /**
     * Fields of different classes, and classes without a rule below, compare by ID.
     */
    private int compareTo(FieldVO f1, FieldVO f2) {
        if (f1.getClass() != f2.getClass()) {
            return Long.compare(f1.getId(), f2.getId());
        }
        if (f1.getClass() == ResourceVO.class) {
            ResourceVO r1 = (ResourceVO) f1;
            ResourceVO r2 = (ResourceVO) f2;
            // Suche nach Hauptorganisationseinheit nicht nach sich selbst
            int thisPrimID = r1.getParentID() > 0 ? r1.getParentID() : r1.getId();
            int otherPrimID = r2.getParentID() > 0 ? r2.getParentID() : r2.getId();

            if (thisPrimID != (otherPrimID)) {
                return thisPrimID > otherPrimID ? 1 : -1;
            }
            // bei gleicher Bereichszugehörigkeit nach Ressourcennummer sortieren
            return Integer.compare(r1.getId(), r2.getId());
        } else if (f1.getClass() == ItilVO.class) {
            ItilVO i1 = (ItilVO) f1;
            ItilVO i2 = (ItilVO) f2;
            // Boolean.compare puts true after false, so negating it moves master types first. Ties
            // then sort by display name, compared in lower case.
            int zm = Boolean.compare(i1.isMasterType(), i2.isMasterType());
            if (zm != 0) {
                return -zm; // die master Types sollen nach vorne
            }
            return f1.getDisplayValue().toLowerCase().compareTo(f2.getDisplayValue().toLowerCase());
        } else if (f1.getClass() == LastEditorVO.class || f1.getClass() == UserDefinedVO.class) {
            return f1.getDisplayValue().toLowerCase().compareTo(f2.getDisplayValue().toLowerCase());
        } else {
            return Long.compare(f1.getId(), f2.getId());
        }
    }

    /**
     * Gives a ListResultSet the tree column names and types, with this object as the iterator that
     * supplies its values.
     */
    public ResultSet getResultSet() {
        ListResultSet theRS = new ListResultSet();
        theRS.setColumns(COLUMN_NAMES_TREE);
        theRS.setColumnTypes(COLUMN_DATA_TYPS_TREE);
        theRS.setValues(this);
        return theRS;
    }

    /*
     * Methoden der Schnittstelle Iterator
     */

    @Override
    public boolean hasNext() {
        return currentRow.next != null;
    }

    @Override
    public Object[] next() {
        // At the end it returns null instead of throwing, and the cursor stays on the last row.
        if (currentRow.next == null)
            return null;
        currentRow = currentRow.next;
        return currentRow.getData();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("The method 'remove' is not support by " + this.getClass());
    }

    /**
     * Moves the same cursor as next but returns the Row itself. Past the end it sets the cursor to
     * null and returns null, and later calls keep returning null.
     */
    public Row getNextRow() {
        if (currentRow != null) {
            currentRow = currentRow.next;
            return currentRow;
        }
        return null;
    }

    /**
     * One group of orders with the same attribute pair, and also the list node; next links to the
     * following row in sort order.
     */
    public class Row {
        private Row next;
        private Object[] data;
        private FieldVO primary;
        private FieldVO secondary;
        private int datacount;
        private int unread;
        private int version;
        private boolean highlight;

        private Row(FieldVO primary, FieldVO secondary, int version, int unread, int datacount, boolean highlight) {
            this.primary = primary;
            this.secondary = secondary;
            this.version = version;
            this.unread = unread;
            this.datacount = datacount;
            this.highlight = highlight;
        }

        /**
         * Rebuilds a row from workflow data in the getData column layout. A name and ID become a
         * WorkflowVO only when both are present. Numeric columns are parsed from their text, with
         * 0 for null, and highlight is true only for the value 1.
         */
        private Row(Object[] data, Auftrag.Field primae_typ, Auftrag.Field sekundaer_typ) {
            primary = data[2] != null && data[0] != null ? new WorkflowVO(Integer.valueOf(data[2].toString()), data[0].toString()) : null;
            secondary = data[3] != null && data[1] != null ? new WorkflowVO(Integer.valueOf(data[3].toString()), data[1].toString()) : null;

            datacount = data[4] != null ? Integer.valueOf(data[4].toString()) : 0;
            unread = data[5] != null ? Integer.valueOf(data[5].toString()) : 0;
			version = data[6] != null ? Integer.valueOf(data[6].toString()) : 0;
			highlight = data[7] != null ? Integer.valueOf(data[7].toString()) == 1 : false;

        }

        public FieldVO getPrimaryAttribute() {
            return primary;
        }

        public FieldVO getSecondaryAttribute() {
            return secondary;
        }

        public int getOrderCount() {
            return datacount;
        }

        public int getUnreadCount() {
            return unread;
        }

		public int getVersion() {
			return version;
		}

		/**
		 * Built on the first call and then cached, so later merges into this row do not show in
		 * the returned array. A missing secondary gets ID -1 and a null name.
		 */
		public Object[] getData() {
            if (data == null) {
				data = new Object[8];
                data[0] = getWholeName(primary);
                data[1] = getWholeName(secondary);
				data[2] = new Integer(primary.getId());
				data[3] = secondary != null ? new Integer(secondary.getId()) : Integer.valueOf(-1);
				data[4] = new Integer(datacount);
				data[5] = new Integer(unread);
				data[6] = new Integer(version);
				data[7] = new Integer(highlight ? 1 : 0);
			}

            return data;
        }
    }

    /**
     * Minimal field holding only an ID and a display name, used for attributes that come from
     * workflow data.
     */
    private static class WorkflowVO extends FieldVO {
        private String name;

        public WorkflowVO(int id, String name) {
            super(id);
            this.name = name;
        }

        @Override
        public String getDisplayValue() {
            return name;
        }
    }

    /**
     * A category uses its full path when one is set; other fields use their display value, and
     * null stays null.
     */
    private static String getWholeName(FieldVO attr) {
        if (attr != null) {
            if (attr instanceof CategoryVO && ((CategoryVO) attr).getPath() != null) {
                return ((CategoryVO) attr).getPath();
            }
            return attr.getDisplayValue();
        }
        return null;
    }


    private static boolean isUnseenState(int state, int[] unseen) {
        for (int compare : unseen) {
            if (state == compare) {
                return true;
            }
        }
        return false;
    }
}
