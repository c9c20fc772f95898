package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.plugin.ServerPluginManager;

import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Defines how to sort a given collection (List) of objects
 */
@JsonData
public class Sorting
{

    /**
     * The different fields which can be used for sorting.
     */
    @JsonData
    public enum SortField
    {
        /**
         * The flag says only whether the database can sort by this field directly. Fields marked
         * false still sort in memory through SortingComparator.
         */
        LASTMODIFIED( true ), //
        UNREAD( false ), //
        PRIOID( true ), //
        STATUSID( true ), //
        TICKETOWNER( false ), //
        TICKETID( true ), //
        SUBJECT( false ), //
        CONTACTNAME( false ), //
        CATEGORY( true ), //
        CLASSIFICATION( false ), //
        RESOURCE( false ), //
        LOCATION( false ), //
        TICKETFIELD1( false ), //
        TICKETFIELD2( false ), //
        TICKETFIELD3( false ), //
        TICKETFIELD4( false );

        private final boolean sortableOnDB;

        private SortField( boolean sortableOnDB )
        {
            this.sortableOnDB = sortableOnDB;
        }

        /**
         * Check if this {@link SortField} can be used for database sorting
         *
         * @return true if and only if the database system allows direct sorting
         */
        public boolean isSortableOnDB()
        {
            return this.sortableOnDB;
        }
    }

    public enum SortType
    {
        ASCENDING, DESCENDING, ORIGINAL;
    }

    private SortField sortField;

    /**
     * The default is ORIGINAL, so a Sorting built by the JSON constructor sorts in descending
     * direction unless the type is set. The comparator treats every non-ASCENDING type as
     * descending.
     */
    private SortType sortType = SortType.ORIGINAL;

    /**
     * Only the language comes from the client. getComparator takes the country from the JVM
     * default locale.
     */
    private String clientLanguage = "de";

    /**
     * Zero or less turns off the split between recently modified tickets and older ones, because
     * the comparator checks lastSync > 0.
     */
    private long groupByLastSync;


    private Sorting()
    {
        // this is needed to be a JsonData object
    }

    public Sorting( SortField sortField, SortType sortType, String clientLanguage )
    {
        this.sortField = sortField;
        this.sortType = sortType;
        this.clientLanguage = clientLanguage;
    }

    /**
     * The field which will be used for sorting.
     *
     * @return the field used for sorting
     */
    public SortField getSortField()
    {
        return sortField;
    }

    /**
     * the type of the sorting or ORIGINAL if there should be no sorting.
     */
    public SortType getSortType()
    {
        return sortType;
    }

    public String getClientLanguage()
    {
        return this.clientLanguage;
    }

    /**
     * the time when the last sync ended.
     *
     * @return the time
     */
    public long getGroupByLastSync()
    {
        return groupByLastSync;
    }

    /**
     * A time can be set to split between tickets modified since then and older ones. The newer tickets are sorted
     * first.
     * 
     * @param time the time when the last sync was ended
     */
    public void setGroupByLastSync( long time )
    {
        this.groupByLastSync = time;
    }

    /**
     * Create the comparator for the given sorting. It is valid to sort a list with different model classes.
     *
     * @param modelClass the class of the model
     * @return the comparator used for sorting.
     */
    public <T> Comparator<T> getComparator( Class<T> modelClass )
    {
        // A new comparator is built on each call, so later changes to groupByLastSync do not reach
        // comparators that already exist.
        return new SortingComparator<>( sortField, sortType,
                                        new Locale( clientLanguage, Locale.getDefault().getCountry() ), groupByLastSync );
    }

    @Override
    public boolean equals( Object rightObject )
    {

        if( rightObject instanceof Sorting )
        {
            Sorting rightSorting = (Sorting)rightObject;
            boolean result = true;

            // groupByLastSync is left out, so two sortings that differ only in sync time count as
            // equal. No hashCode override is shown.
            result &= clientLanguage == null ? rightSorting.clientLanguage == null
                            : clientLanguage.equals( rightSorting.clientLanguage );
            result &= sortField == null ? rightSorting.sortField == null : sortField.equals( rightSorting.sortField );
            result &= sortType == null ? rightSorting.sortType == null : sortType.equals( rightSorting.sortType );

            return result;
        }
        // For a non-Sorting argument this falls back to identity equality, which is false for
        // anything but this instance.
        return super.equals( rightObject );
    }

    /**
     * Contains a field which can be used for sorting and an associated translation
     */
    @JsonData
    public static class TranslatedSortField
    {

        private SortField sortField;

        private String display;

        public TranslatedSortField()
        {
            // default constructor for json
        }

        public TranslatedSortField( SortField sort, String display )
        {
            this.sortField = sort;
            this.display = display;
        }

        public String getDisplay()
        {
            return display;
        }

        public SortField getSortField()
        {
            return sortField;
        }
    }

    public static class SortingComparator<T> implements Comparator<T>
    {
        private final SortField sortField;

        private final SortType sortType;

        private final Locale locale;

        private long lastSync;

        /**
         * Initialize a new comparator.
         *
         * @param sortField the sorting field
         * @param sortType the sorting type (asc/desc)
         * @param locale the locale to compare the strings
         * @param lastSync the timestamp of the last sync to split read and unread messages
         */
        public SortingComparator( SortField sortField, SortType sortType, Locale locale, long lastSync )
        {
            this.sortField = sortField;
            this.sortType = sortType;
            this.locale = locale;
            this.lastSync = lastSync;
        }

        @Override
        public int compare( T leftObject, T rightObject )
        {
            if( leftObject == null )
            {
                // A null element goes first when ascending and last otherwise, so ORIGINAL puts
                // nulls last like DESCENDING.
                return rightObject == null ? 0 : (sortType == SortType.ASCENDING ? -1 : 1);
            }
            else if( rightObject == null )
            {
                return (sortType == SortType.ASCENDING ? 1 : -1);
            }

            int firstClassCompare;
            /*
             * A list can contain objects of different classes, e.g. Ticket and User. Objects of different classes are
             * ordered by their class names first.
             */
            String leftClass = leftObject.getClass().getName();
            String rightClass = rightObject.getClass().getName();
            // The class-name order also flips with the sort direction. For example, with
            // DESCENDING, a class whose name sorts after "Ticket" comes before the Ticket entries.
            firstClassCompare = sortType == SortType.ASCENDING ? leftClass.compareToIgnoreCase( rightClass )
                            : rightClass.compareToIgnoreCase( leftClass );
            if( firstClassCompare != 0 )
            {
                return firstClassCompare;
            }

            // Tickets modified at or after lastSync always come before older ones, whatever the
            // direction. This only applies when both dates are present; otherwise the normal field
            // comparison decides.
            if( lastSync > 0 && (leftObject instanceof Ticket) && (rightObject instanceof Ticket) )
            {
                Date leftValue = ((Ticket)leftObject).getValue( Field.TICKETDATA_LASTMODIFIED, Date.class );
                Date rightValue = ((Ticket)rightObject).getValue( Field.TICKETDATA_LASTMODIFIED, Date.class );
                if( leftValue != null && rightValue != null )
                {
                    if( leftValue.getTime() >= lastSync )
                    {
                        if( rightValue.getTime() < lastSync )
                        {
                            return -1;
                        }
                    }
                    else if( rightValue.getTime() >= lastSync )
                    {
                        // This check is always true here, because the outer else already means the
                        // left date is older than lastSync.
                        if( leftValue.getTime() < lastSync )
                        {
                            return 1;
                        }
                    }
                }
            }

            Comparable leftField = getComparableField( leftObject );
            Comparable rightField = getComparableField( rightObject );

            if( leftField == null )
            {
                return rightField == null ? 0 : (sortType == SortType.ASCENDING ? -1 : 1);
            }
            else if( rightField == null )
            {
                return (sortType == SortType.ASCENDING ? 1 : -1);
            }

            int compareResult = 0;
            // Strings are compared with a locale collator rather than String.compareTo, so accents
            // and case follow the client language.
            RuleBasedCollator collator = UtilityFunctions.getRuleBasedCollator( locale );

            // ticket fields can also be Strings
            if( (leftField instanceof String) && (rightField instanceof String) )
            {

                compareResult = sortType == SortType.ASCENDING ? collator.compare( (String)leftField,
                                                                                   (String)rightField )
                                : collator.compare( ((String)rightField), (String)leftField );
            }
            else
            {

                // This cast is unchecked. Both values must be of the same comparable type, which
                // holds as long as both objects are the same class, as ensured above.
                compareResult = sortType == SortType.ASCENDING ? leftField.compareTo( rightField )
                                : rightField.compareTo( leftField );
            }

            // if equal, add a secondary sort order based on the ticket id or user name to get a stable order
            if( compareResult == 0 )
            {
                if( (leftObject instanceof Ticket) && (rightObject instanceof Ticket) )
                {
                    int left = ((Ticket)leftObject).getId();
                    int right = ((Ticket)rightObject).getId();
                    // The tie-break ignores the sort direction and always puts higher ids first,
                    // so ties are ordered descending even in ascending mode. Subtraction is used,
                    // which assumes the ids stay small enough not to overflow.
                    return right - left;
                }
                if( (leftObject instanceof User) && (rightObject instanceof User) )
                {
                    String left = ((User)leftObject).getUserName();
                    String right = ((User)rightObject).getUserName();
                    // Ties between users are always broken ascending by user name, whatever the
                    // sort direction.
                    return collator.compare( left, right );
                }
            }

            return compareResult;
        }

        /**
         * Get the comparable field from the given object. It uses the field from the {@link #sortField}.
         *
         * @param object the object to get the sort field value from
         * @return the field or null if the object does not have the desired field.
         */
        private Comparable<?> getComparableField( T object )
        {
            if( object instanceof Ticket )
            {
                Ticket ticket = (Ticket)object;
                switch( sortField )
                {
                    case TICKETID:
                        return ticket.getValue( Field.TICKETDATA_TICKETID, Integer.class );
                    case STATUSID:
                        return ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class );
                    case PRIOID:
                        return ticket.getValue( Field.TICKETDATA_PRIORITYID, Integer.class );
                    case SUBJECT:
                        return ticket.getValue( Field.TICKETDATA_SUBJECT, String.class );

                    case TICKETOWNER:

                        // A ticket without an owner has no value and sorts as null.
                        User ticketOwner = ticket.getValue( Field.TICKETDATA_OWNER, User.class );
                        if( ticketOwner == null )
                        {
                            return null;
                        }

                        String ref = ticketOwner.getValue( Field.USERDATA_LASTNAME, String.class );

                        if( ref != null && ref.length() > 0 )
                        {
                            return ref;
                        }
                        return ticketOwner.getDisplayName();

                    case LASTMODIFIED:
                        return ticket.getValue( Field.TICKETDATA_LASTMODIFIED, Date.class );
                    case UNREAD:
                        // This unboxes the status directly, so a ticket with no status fails here.
                        // Statuses 0, 100 and 101 count as unread, and Boolean order puts false
                        // before true.
                        int status = ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class ).intValue();
                        boolean isUnRead = status == 0 || status == 100 || status == 101;
                        return isUnRead;
                    case LOCATION:

                        ticketOwner = ticket.getValue( Field.TICKETDATA_OWNER, User.class );
                        if( ticketOwner == null )
                        {
                            return null;
                        }

                        ref = ticketOwner.getValue( Field.USERDATA_LOCATION_DISPLAYNAME, String.class );

                        if( ref != null && ref.length() > 0 )
                        {
                            return ref;
                        }
                        return ticketOwner.getDisplayName();
                    case CATEGORY:
                        return ticket.getValue( Field.TICKETDATA_CATEGORY, String.class );
                    case CLASSIFICATION:
                        // The classification id is unboxed, so a missing value fails. The
                        // classification data is loaded once for each comparison, which costs time
                        // on large lists.
                        int classificationId = ticket.getValue( Field.TICKETDATA_CLASSIFICATIONID, Integer.class );

                        // the ticket holds the classification id, not the name. We need to compare the names
                        ServerValuesConnector svc = getServerValuesConnector();
                        try
                        {
                            // The numeric argument 3 selects which data list the connector
                            // returns. The value is passed through as is.
                            for( Entry e : svc.getData( ContextType.supporter, 3, false ) )
                            {
                                if( e.getId() == classificationId )
                                {
                                    return e.getDisplayName();
                                }
                            }
                        }
                        catch( ServerDataException e )
                        {
                            // log it and return the id as string as default below
                            HDLogger.error( e );
                        }
                        HDLogger.debug( "unknown classification id " + classificationId );
                        // The fallback is the id as a string, so unresolved classifications sort
                        // by text among the names. For example, "10" sorts before "9".
                        return "" + classificationId;
                    case RESOURCE:
                        return ticket.getValue( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, String.class );
                    case TICKETFIELD1:
                        return ticket.getValue( Field.TICKETDATA_TICKETFIELD1, String.class );
                    case TICKETFIELD2:
                        return ticket.getValue( Field.TICKETDATA_TICKETFIELD2, String.class );
                    case TICKETFIELD3:
                        return ticket.getValue( Field.TICKETDATA_TICKETFIELD3, String.class );
                    case TICKETFIELD4:
                        return ticket.getValue( Field.TICKETDATA_TICKETFIELD4, String.class );

                    // Fields that do not apply return null, so those tickets sort as null values:
                    // first when ascending, last otherwise.
                    default:
                        return null;
                }

            }
            else if( object instanceof User )
            {
                User user = (User)object;
                // A user only has a value for CONTACTNAME. Any other field makes every user
                // compare as null.
                switch( sortField )
                {
                    case CONTACTNAME:
                        // This falls back from last name to display name to user name, skipping
                        // null or empty values at each step.
                        String value = user.getValue( Field.USERDATA_LASTNAME, String.class );
                        if( value == null || value.length() == 0 )
                        {
                            value = user.getDisplayName();
                        }
                        if( value == null || value.length() == 0 )
                        {
                            value = user.getUserName();
                        }
                        return value;

                    default:
                        return null;
                }
            }

            return null;
        }

        /**
         * Get the server values connector.
         *
         * @return the connector.
         */
        protected ServerValuesConnector getServerValuesConnector()
        {
            // This is protected so tests or subclasses can supply another connector. It is looked
            // up on each call.
            return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
        }
    }
}
