/*
 * Holds a ticket sort order (field, direction, client language and a sync time) and builds a
 * Comparator for Auftrag objects from it. The comparator first places tickets changed at or after
 * the sync time ahead of older ones, then compares the chosen field value, using a locale collator
 * for strings, and finally breaks ties by ticket id. Any sort type other than ASCENDING, including
 * ORIGINAL, orders in reverse, and a null field value goes first when ascending and last
 * otherwise.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Timestamp;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

import srv.controller.ticket.Auftrag;

/**
 * AuftragsSorter class contains a field to be sorted by, a sort type(dsc or asc), a language rule, and a method to do the sorting.
 *
 */

public class AuftragsSorter {

    private Sorting.SortField sortField;
    /**
     * These defaults only survive the private no-argument constructor; the public constructor
     * overwrites all four fields.
     */
    private Sorting.SortType sortType = Sorting.SortType.ORIGINAL;
    private String clientLanguage = "de";
    /**
     * Zero turns grouping off in the comparator; only a positive value splits tickets by change
     * time.
     */
    private long groupByLastSync = 0;

    /**
     * Constructor of AuftragsSorter.
     *
     * @param sortField the field to be shorted by
     * @param sortType the sort type: asc, desc
     * @param clientLanguage the language to be shorted by
     * @param groupByLastSync grouping of all Tickets with lastChange < groupByLastSync
     */
    public AuftragsSorter(Sorting.SortField sortField, Sorting.SortType sortType, String clientLanguage, long groupByLastSync) {
        this.sortField = sortField;
        this.sortType = sortType;
        this.clientLanguage = clientLanguage;
        this.groupByLastSync = groupByLastSync;
    }

    private AuftragsSorter() {
    }

    public Sorting.SortField getSortField() {
        return sortField;
    }

    public Sorting.SortType getSortType() {
        return sortType;
    }

    public String getClientLanguage() {
        return clientLanguage;
    }

    public long getGroupByLastSync() {
        return groupByLastSync;
    }

    public Comparator<Auftrag> getComparator() {
        // The locale joins the client language with the JVM's default country, e.g. "en" on a
        // machine defaulting to Germany gives en_DE; a new comparator is built on each call.
        return new SortingComparator(this.sortField, this.sortType, new Locale(this.clientLanguage, Locale.getDefault().getCountry()), groupByLastSync);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AuftragsSorter) {
            AuftragsSorter sorting = (AuftragsSorter)obj;
            boolean equals = true;
            // The sync time is not compared, so two sorters that differ only in groupByLastSync
            // are equal.
            equals &= (this.clientLanguage == null) ? (sorting.clientLanguage == null) : this.clientLanguage.equals(sorting.clientLanguage);
            equals &= (this.sortField == null) ? (sorting.sortField == null) : this.sortField.equals(sorting.sortField);
            equals &= (this.sortType == null) ? (sorting.sortType == null) : this.sortType.equals(sorting.sortType);
            return equals;
        }
        // For any object that is not an AuftragsSorter this falls back to identity and yields
        // false.
        return super.equals(obj);
    }

    private static class SortingComparator implements Comparator<Auftrag> {

        private final Sorting.SortField sortField;
        private final Sorting.SortType sortType;
        private final Locale locale;
        private long lastSync;

        public SortingComparator(Sorting.SortField sortField, Sorting.SortType sortType, Locale locale, long lastSync) {
            this.sortField = sortField;
            this.sortType = sortType;
            this.locale = locale;
            this.lastSync = lastSync;
        }

        @Override
        public int compare(Auftrag o1, Auftrag o2) {
            // With lastSync 1000, a ticket changed at 1500 sorts before one changed at 900
            // whatever the field says; when both lie on the same side of the sync time, or either
            // timestamp is null, the field comparison decides.
            if (lastSync > 0) {
                Timestamp d1 = o1.getLastChanged();
                Timestamp d2 = o2.getLastChanged();
                if (d1 != null && d2 != null) {
                    if (d1.getTime() >= lastSync) {
                        if (d2.getTime() < lastSync) {
                            return -1;
                        }
                    } else {
                        if (d2.getTime() >= lastSync) {
                            if (d1.getTime() < lastSync) {
                                return 1;
                            }
                        }
                    }
                }
            }

            Comparable comp1 = (o1 != null) ? getComparableField(o1) : null;
            Comparable comp2 = (o2 != null) ? getComparableField(o2) : null;

            if (comp1 == null) {
                return (comp2 == null) ? 0 : (sortType == Sorting.SortType.ASCENDING ? -1 : 1);
            }
            if (comp2 == null) {
                return (sortType == Sorting.SortType.ASCENDING ? 1 : -1);
            }
            int compareResult = 0;
            // Strings are ordered by the locale's rule-based collator rather than by character
            // code.
            if (comp1 instanceof String && comp2 instanceof String) {
                RuleBasedCollator collator = UtilityFunctions.getRuleBasedCollator(locale);
                compareResult = sortType == Sorting.SortType.ASCENDING ? collator.compare((String)comp1, (String)comp2) : collator.compare((String)comp2, (String)comp1);
            } else {
                // Descending order swaps the operands instead of negating the result.
                compareResult = sortType == Sorting.SortType.ASCENDING ? comp1.compareTo(comp2) : comp2.compareTo(comp1);
            }
            if (compareResult == 0) {
                // Equal field values fall back to the higher ticket id first in every direction:
                // ids 5 and 9 give 9 - 5 = 4, so ticket 9 comes before ticket 5.
                return o2.getOrderID() - o1.getOrderID();
            }
            return compareResult;
        }

        /**
         * Maps the sort field to a comparable value; CONTACTNAME and fields not handled here give
         * null for every ticket, so compare returns 0 for each pair and no tiebreak by id applies.
         */
        private Comparable<?> getComparableField(Auftrag auf) {
            if (sortField == Sorting.SortField.TICKETID) {
                return auf.getOrderID();
            } else if (sortField == Sorting.SortField.STATUSID) {
                return auf.getStatus();
            } else if (sortField == Sorting.SortField.PRIOID) {
                return new Long(auf.getPriority().getId());
            } else if (sortField == Sorting.SortField.SUBJECT) {
                return auf.getSubject();
            } else if (sortField == Sorting.SortField.LASTMODIFIED) {
                return auf.getLastChanged();
            } else if (sortField == Sorting.SortField.UNREAD) {
                // UNREAD yields a Boolean that is true for status 0, 100 or 101, and false sorts
                // before true when ascending.
                return auf.getStatus() == 0 || auf.getStatus() == 100 || auf.getStatus() == 101;
            } else if (sortField == Sorting.SortField.CATEGORY) {
                // Category, classification, resource and location are lowercased so that case does
                // not change their order, while the predefined ticket fields keep their case.
                return auf.getCategory().getPath().toLowerCase();
            } else if (sortField == Sorting.SortField.CLASSIFICATION) {
                ClassificationVO classification = auf.getClassification();
                return classification.getDisplayValue().toLowerCase();
            } else if (sortField == Sorting.SortField.RESOURCE) {
                return auf.getResource().getDisplayValue().toLowerCase();
            } else if (sortField == Sorting.SortField.TICKETFIELD1) {
                return auf.getAttribut(Auftrag.Field.PREDEFINED_TICKETFIELD1).getDisplayValue();
            } else if (sortField == Sorting.SortField.TICKETFIELD2) {
                return auf.getAttribut(Auftrag.Field.PREDEFINED_TICKETFIELD2).getDisplayValue();
            } else if (sortField == Sorting.SortField.TICKETFIELD3) {
                return auf.getAttribut(Auftrag.Field.PREDEFINED_TICKETFIELD3).getDisplayValue();
            } else if (sortField == Sorting.SortField.TICKETFIELD4) {
                return auf.getAttribut(Auftrag.Field.PREDEFINED_TICKETFIELD4).getDisplayValue();
            }
            // The owner is read once here and shared by the owner and location fields below.
            final UserAccount owner = auf.getUser();
            if (sortField == Sorting.SortField.TICKETOWNER) {
                // A missing owner sorts as the empty string, and an empty or missing last name
                // falls back to the display name.
                if (owner == null) {
                    return "";
                }
                String lastname = (String)owner.getValue((UserField)UsersAndGroups.FIELD_LASTNAME);
                if (lastname != null && lastname.length() > 0) {
                    return lastname;
                }
                return owner.getDisplayName();
            } else if (sortField == Sorting.SortField.CONTACTNAME) {
                // contact isn't listed in the Auftrag
                return null;
            } else if (sortField == Sorting.SortField.LOCATION) {
                // A missing owner or a missing location id sorts as an empty string.
                Integer locationId = owner != null ? (Integer)owner.getValue(HDUsersAndGroups.FIELD_LOCATION_ID) : null;
                return locationId != null ? LocationManager.getInstance().get(locationId.intValue()).getDisplayValue().toLowerCase() : "";
            }
            return null;
        }
    }
}
