package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Special object for caching the sort comparison method
 *
 *
 */
public class CachedTicketSorter {

    /**
     * Never null after the public constructor; equals delegates to it.
     */
    private Sorting sorting;

    /**
     * Kept private so that no instance is created without a Sorting.
     */
    @SuppressWarnings("unused")
    private CachedTicketSorter() {
    }

    public CachedTicketSorter( Sorting sorting ) {
        super();
        if( sorting == null ) {
            throw new IllegalArgumentException( "Sorting is null" );
        }
        this.sorting = sorting;
    }

    /**
     * Get the sortfield
     *
     * @return the sortfield.
     */
    public Sorting.SortField getSortField() {
        return sorting.getSortField();
    }

    /**
     * Get the sorttype.
     *
     * @return the sorttype
     */
    public Sorting.SortType getSortType() {
        return sorting.getSortType();
    }

    /**
     * Get the language of the client. Format might be: (de-de, en-us, ...)
     * Language information may not available.
     *
     * @return the clientlanguage, can be null if the information is not
     *         accessible.
     */
    public String getClientLanguage() {
        return sorting.getClientLanguage();
    }

    /**
     * Get the last sync time. Tickets changed since then are sorted before all others.
     *
     * @return the last sync time in milliseconds.
     */
    public long getGroupByLastSync() {
        return sorting.getGroupByLastSync();
    }

    /**
     * Get the comparator for tickets.
     *
     * @return a ticket comparator.
     */
    public Comparator<TicketVO> getComparator() {
        // Builds a new comparator on each call. The locale combines the client language with the
        // country of the server default.
        String language = getClientLanguage();
        Locale locale = language == null ? Locale.getDefault() : new Locale( language.split( "[-_]" )[0], Locale.getDefault().getCountry() );
        return new SortingComparator( getSortField(), getSortType(), locale, getGroupByLastSync() );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof CachedTicketSorter ) {
            CachedTicketSorter sorting = (CachedTicketSorter)obj;
            return this.sorting.equals( sorting.sorting );
        }
        // Falls back to identity for other types. hashCode is not overridden to match equals.
        return super.equals( obj );
    }

    private static class SortingComparator implements Comparator<TicketVO> {

        private final Sorting.SortField sortField;

        private final Sorting.SortType sortType;

        private final Locale locale;

        private long lastSync;

        public SortingComparator( final Sorting.SortField sortField, final Sorting.SortType sortType, Locale locale, long lastSync ) {
            this.sortField = sortField;
            this.sortType = sortType;
            this.locale = locale;
            this.lastSync = lastSync;
        }

        /**
         * Compares its two arguments for order. Returns a negative integer,
         * zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second. In the foregoing description, the
         * notation <tt>sgn(</tt><i>expression</i><tt>)</tt> designates the
         * mathematical <i>signum</i> function, which is defined to return one
         * of <tt>-1</tt>, <tt>0</tt>, or <tt>1</tt> according to whether the
         * value of <i>expression</i> is negative, zero or positive.
         * <p>
         * The implementor must ensure that <tt>sgn(compare(x, y)) ==
         * -sgn(compare(y, x))</tt> for all <tt>x</tt> and <tt>y</tt>. (This
         * implies that <tt>compare(x, y)</tt> must throw an exception if and
         * only if <tt>compare(y, x)</tt> throws an exception.)
         * <p>
         * The implementor must also ensure that the relation is transitive:
         * <tt>((compare(x, y)&gt;0) &amp;&amp; (compare(y, z)&gt;0))</tt>
         * implies <tt>compare(x, z)&gt;0</tt>.
         * <p>
         * Finally, the implementor must ensure that <tt>compare(x, y)==0</tt>
         * implies that <tt>sgn(compare(x, z))==sgn(compare(y, z))</tt> for all
         * <tt>z</tt>.
         * <p>
         * It is generally the case, but <i>not</i> strictly required that
         * <tt>(compare(x, y)==0) == (x.equals(y))</tt>. Generally speaking, any
         * comparator that violates this condition should clearly indicate this
         * fact. The recommended language is "Note: this comparator imposes
         * orderings that are inconsistent with equals."
         * 
         * @param o1 the first object to be compared.
         * @param o2 the second object to be compared.
         * @return a negative integer, zero, or a positive integer as the first
         *         argument is less than, equal to, or greater than the second.
         * @throws NullPointerException if an argument is null and this
         *             comparator does not permit null arguments
         * @throws ClassCastException if the arguments' types prevent them from
         *             being compared by this comparator.
         */
        @Override
        public int compare( TicketVO o1, TicketVO o2 ) {
            // With a last sync time set, tickets changed at or after it sort before older ones,
            // whatever the sort field and direction. A null change date skips this grouping for
            // that pair.
            if( this.lastSync > 0 ) {
                Long d1 = o1.getLastChanged();
                Long d2 = o2.getLastChanged();
                if( d1 != null && d2 != null ) {
                    if( d1 >= this.lastSync ) {
                        if( d2 < this.lastSync )
                            return -1;
                    } else {
                        if( d2 >= this.lastSync && d1 < this.lastSync )
                            return 1;
                    }
                }
            }
            // The null checks on o1 and o2 come after o1 and o2 have already been dereferenced
            // when lastSync is above 0.
            Comparable comp1 = o1 != null ? getComparableField( o1 ) : null;
            Comparable comp2 = o2 != null ? getComparableField( o2 ) : null;
            // A null field value sorts first in ascending order and last in descending order.
            if( comp1 == null ) {
                if( comp2 == null ) {
                    return 0;
                }
                return this.sortType == Sorting.SortType.ASCENDING ? -1 : 1;
            }
            if( comp2 == null ) {
                return this.sortType == Sorting.SortType.ASCENDING ? 1 : -1;
            }
            int compareResult = 0;
            if( comp1 instanceof String && comp2 instanceof String ) {
                // Strings are compared with a locale collator instead of compareTo, so the order
                // follows the client language.
                RuleBasedCollator collator = UtilityFunctions.getRuleBasedCollator( locale );
                compareResult = this.sortType == Sorting.SortType.ASCENDING ? collator.compare( (String)comp1, (String)comp2 ) : collator.compare( (String)comp2, (String)comp1 );

            } else {
                compareResult = this.sortType == Sorting.SortType.ASCENDING ? comp1.compareTo( comp2 ) : comp2.compareTo( comp1 );
            }
            if( compareResult == 0 ) {
                // Ties put the higher ticket ID first, in either direction; the subtraction could
                // overflow only for IDs far apart in sign.
                return o2.getID() - o1.getID();// default
            }
            return compareResult;
        }

        /**
         * gibt ein Feld das verglichen werden kann zurück.
         */
        private Comparable<?> getComparableField( TicketVO auf ) {
            switch( this.sortField ) {
                case TICKETID:
                    return auf.getID();
                case STATUSID:
                    return auf.getStatusID();
                case PRIOID:
                    return auf.getPriorityID();
                case SUBJECT:
                    return auf.getSubject();
                case TICKETOWNER:

                    // Sorting by owner uses the last name when there is one, otherwise the display
                    // name; a missing owner gives "", which sorts with the empty strings, not with
                    // nulls.
                    UserAccount owner =
                        auf.getOwnerID() == null ? null : UserManager.getInstance().getUserAccount( auf.getOwnerID() );

                    if( owner == null ) {
                        return "";
                    } else {
                        String lastname = (String)owner.getValue( (UserField)UsersAndGroups.FIELD_LASTNAME );
                        if( lastname != null && lastname.length() > 0 )
                            return lastname;
                        return owner.getDisplayName();
                    }
                case LASTMODIFIED:
                    return auf.getLastChanged();
                case UNREAD:
                    // True for status IDs 0, 100 and 101; false sorts before true in ascending
                    // order.
                    return auf.getStatusID() == 0 || auf.getStatusID() == 100
                        || auf.getStatusID() == 101;
                case CONTACTNAME:
                    // Contact name always yields null, so with that field the order comes only
                    // from the sync grouping and the ID tiebreak.
                    return null;
                case CATEGORY:
                    CategoryVO categ = CategoryManager.getInstance().get( auf.getCategoryID() );

                    // Paths and display names are lowercased before collation.
                    return categ == null ? "" : categ.getPath().toLowerCase();
                case LOCATION:

                    owner =
                        auf.getOwnerID() == null ? null : UserManager.getInstance().getUserAccount( auf.getOwnerID() );

                    // A missing owner, location ID or location gives "".
                    Integer locationID = owner == null ? null : (Integer)owner.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                    LocationVO location = locationID == null ? null : LocationManager.getInstance().get( locationID.intValue() );
                    return location == null ? "" : location.getDisplayValue().toLowerCase();
                case CLASSIFICATION:

                    ClassificationVO classi = ClassificationManager.getInstance().get( auf.getClassificationID() );

                    return classi == null ? "" : classi.getDisplayValue().toLowerCase();
                case RESOURCE:

                    GUID resourceID = auf.getResourceID();

                    if( resourceID == null ) {
                        return "";
                    }

                    UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resourceID );
                    return resource == null ? "" : resource.getDisplayName().toLowerCase();
                case TICKETFIELD1:
                    return auf.getCustom1();
                case TICKETFIELD2:
                    return auf.getCustom2();
                case TICKETFIELD3:
                    return auf.getCustom3();
                case TICKETFIELD4:
                    return auf.getCustom4();
            }

            return null;
        }

    }
}
