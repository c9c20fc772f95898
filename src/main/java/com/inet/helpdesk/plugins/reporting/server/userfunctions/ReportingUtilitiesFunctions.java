package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.model.ticket.TableColumnDatabaseFieldModificationProvider;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.lib.util.LocaleUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import srv.controller.ticket.timeline.ResourceTimelineManager;
import srv.controller.ticket.timeline.ResultCalculator;

/**
 *
 * This class contains user defined functions for reports. This class is usable only on server side.
 */
public class ReportingUtilitiesFunctions implements UserDefinedFunction
{

    private LocalizationBundle localization;
    private TranslationTextConnector connectionFactory;

    /**
     * Types of ticket processing periods. 
     */
    public enum TicketPeriodTypes
    {
        workFlowWaiting,
        dispatchWaitingForAnswer,
        processWaitingForAnswer,
        processInternal,
        processStopwatch,
        processWaitingForFinish,
        dispatchReactionNeeded,
        processReactionNeeded,
        processFollowup,
        finished,
    }

    /**
     * UDF for converting byte array to string. If the data is damaged, it will return an emty String.
     * 
     * @param data byte array
     * @return string with data in UTF-8 encoding 
     */
    public String getUtf8String( byte[] data )
    {
        String result = "";
        try
        {
            // A null array throws here too and gives the empty string.
            result = new String( data, "UTF-8" );
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
        return result;
    }

    /**
     * Returns the name of a import instead of the key, it it is known.
     * 
     * @param key the user db of a import
     * @return the name of the import or the key, if unknown.
     */
    public String getUserImportName( String key )
    {
        DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
        UserImportConfigInfoMap uicim = dataImportConnector.getUserImports();
        if( uicim != null )
        {
            for( Map.Entry<String, UserImportConfigInfo> entry : uicim.entrySet() )
            {
                // key must not be null; the key is compared with the uid of each import.
                if( key.equals( entry.getValue().getUid() ) )
                {
                    return entry.getValue().getName();
                }
            }
        }
        return key;
    }

    /**
     * 
     * @param fieldKey The field key must contain the full key incl. "helpdesk"
     * example: "helpdesk.field.instructionstep"
     * @param languageKey the key of the language
     * @return returns the translation for a given field and a given language
     */
    public String getTranslation( String fieldKey, String languageKey )
    {
        init();
        Localization instance = localization.getInstance( LocaleUtils.valueOf( languageKey ), connectionFactory );
        return instance.getTranslation( "helpdesk", fieldKey );
    }

    /**
     * Returns the modifies value of specified field. <br>
     * TableColumnDatabaseFieldModificationProvider-extension will be searched via *
     * ServerPluginManager#get(Class). If a provider is found it will be used to modify the value.
     * 
     * @param fieldKey the field key of the field to be modified
     * @param value the original value, which shall be transformed
     * @return the generated modified value to be used in reporting
     */
    public String getValueModification( String fieldKey, String value )
    {
        List<TableColumnDatabaseFieldModificationProvider> extensions = ServerPluginManager.getInstance().get( TableColumnDatabaseFieldModificationProvider.class );
        for( TableColumnDatabaseFieldModificationProvider extension : extensions )
        {
            // A null row is passed; only the field key decides. The first provider that claims the
            // field wins.
            if( extension.providesFor( null, fieldKey ) )
            {
                return extension.getDisplayStringFor( value );
            }
        }
        return value;
    }

    /**
     * Checks if the attachment plug-in is loaded. 
     * 
     * @return true only if the attachment plug-in is loaded.
     */
    public boolean isAttachmentPluginAvailable()
    {
        return ServerPluginManager.getInstance().isPluginLoaded( "attachments" );
    }

    /**
     * Returns the category path from the catagory identifier
     * @param categoryID the identifier of a category
     * @return The path of the category form root to the category. The names of the categories are separated by "\".
     */
    public String getCategoryPath( final int categoryID )
    {
        try
        {
            return CategoryManager.getInstance().findCategoryPathOrThrow( categoryID );
        }
        catch( ServerDataException e )
        {
            HDLogger.error( e );
            // The error text is returned as the path, so reports show it instead of failing.
            return e.toString();
        }
    }

    /**
     * Returns the ids of the categories matching a search path with optional wildcards.
     * @param searchPath For the search path in a category we can use wildcards like "*" or "?". Ex.: "h?llo"
     * @param includeSubcategories if true searches the searchPath and the subcategories
     * @return A array with ids for categories
     */
    public Integer[] getIdsForSearchPath( final String searchPath, final boolean includeSubcategories )
    {
        // in all paths no Upper or Lower case
        String searchValue = searchPath.toUpperCase();

        // Paths are compared in upper case on both sides, making the match case-insensitive.
        List<CategoryVO> categories = CategoryManager.getInstance().getAll( false );

        List<CategoryVO> result = categories.stream().filter(
            c -> wildcardEqualsWithSubs( /* we use the categories without translation */ searchValue, c.getPath().toUpperCase(), includeSubcategories ) ).collect(
                Collectors.toList() );

        int[] ids = result.stream().mapToInt( c -> c.getId() ).toArray();

        Integer[] values = new Integer[ids.length];

        for( int i = 0; i < ids.length; i++ )
        {
            values[i] = ids[i];
        }
        return values;
    }

    /**
     * helper function wo searches for the path or the path plus sub categories
     * @param searchPath the search path, may contain wildcards
     * @param categoryPath the path of the category to check
     * @param includeSubcategories if true searches the searchPath and the subcategories
     * @return true if the category path matches the search path
     */
    protected boolean wildcardEqualsWithSubs( final String searchPath, final String categoryPath, final boolean includeSubcategories )
    {

        if( containsWildcards( searchPath ) )
        {
            // The split pattern matches one literal backslash, the path separator.
            String[] categoryParts = categoryPath.split( "\\\\" ); // Backslash is a special char
            String[] searchParts = searchPath.split( "\\\\" ); // again
            // With wildcards, parts are compared position by position; a shorter search path
            // matches only when subcategories are included.
            if( searchParts.length <= categoryParts.length
                && (includeSubcategories || searchParts.length == categoryParts.length) )
            {
                for( int i = 0; i < searchParts.length; i++ )
                {
                    if( !comparePathPart( searchParts[i], categoryParts[i] ) )
                    {
                        return false; // path not the same
                    }
                }
                // no difference found
                return true;
            }

            return false; // no allowed result
        }

        // without any wildcards it is easy
        if( searchPath.equals( categoryPath ) )
        {
            return true; // we found the path
        }

        if( includeSubcategories )
        {
            // we want to find the subcategories, too. Here we must take care to add the last backslash
            return categoryPath.startsWith( searchPath + "\\" );
        }
        return false;
    }

    private boolean comparePathPart( String searchPart, String categoryPart )
    {
        if( containsWildcards( searchPart ) )
        {
            // we have a comparison with the wildcards question mark (?) oder asterisk (*)
            // the wildcards are converted to a case insensitive regex
            searchPart = searchPart.replace( "?", "." ); // any character
            //allows nonvisible characters like CR, TAB
            searchPart = searchPart.replace( "*", ".*" ); // any number of characters
            Pattern pattern = Pattern.compile( searchPart, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
            Matcher matcher = pattern.matcher( categoryPart );
            // matches() accepts only a match of the whole part.
            boolean find = matcher.matches();
            return find;
        }

        // no wildcards, we can compare directly.
        return searchPart.equals( categoryPart );
    }

    private boolean containsWildcards( String text )
    {
        return text.indexOf( '*' ) > -1 || text.indexOf( '?' ) > -1;
    }

    /**
     * Calculates the working hours of some userId for some time.
     * @param resource The number of the user for which we want to count the working hours
     * @param startOfPeriod The datetime when the period starts
     * @param endOfPeriod The datetime when the period ends
     * @return The number of working seconds
     */
    public int calcWorkingHours( int resource, Object startOfPeriod, Object endOfPeriod )
    {
        ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();

        SecondCalculater sc = new SecondCalculater();

        rtm.calculateWorkingTime( resource, (Timestamp)startOfPeriod, (Timestamp)endOfPeriod, sc );
        return sc.getResult();
    }

    /**
     * Calculates the working days of some userId for some time. 
     * @param resource The number of the user for which we want to count the working hours
     * @param startOfPeriod The datetime when the period starts
     * @param endOfPeriod The datetime when the period ends
     * @return The working days
     */
    public double calcWorkingDays( int resource, Object startOfPeriod, Object endOfPeriod )
    {
        ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();

        DayCalculater dc = new DayCalculater();

        rtm.calculateWorkingTime( resource, (Timestamp)startOfPeriod, (Timestamp)endOfPeriod, dc );
        return dc.getResult();
    }

    /**
     * Calculates processing times in seconds of a ticket for a given period and a given ressource. 
     * The working hours of the resource are used after the first authorization, before that the working hours of replacementForDispatch.
     * @return an Integer array with the results, or null if the ticket is not part of the period or an error occurs:<br>
     *   index 0: number of steps of the ticket within this period<br>
     *   index 1: time of the steps until the first authorization<br>
     *   index 2: time of all steps within the period<br>
     *   index 3: working time in workFlowWaiting<br>
     *   index 4: working time in dispatchWaitingForAnswer<br>
     *   index 5: working time in processWaitingForAnswer<br>
     *   index 6: working time in dispatchReactionNeeded<br>
     *   index 7: working time in processReactionNeeded<br>
     *   index 8: working time in processFollowup<br>
     *   index 9: working time in finished<br>
     *  index 10: working time in processWaitingForFinish<br>
     *  index 11: working time in processInternal<br>
     *  index 12: working time in processStopwatch<br>
     */
    public Integer[] calculateTicketTimes( int ticketID, int resource, int replacementForDispatch, Timestamp startPeriod, Timestamp endPeriod )
    {
        // An end in the future is cut to now, so time not yet elapsed is never counted as working
        // time.
        if( endPeriod != null && endPeriod.getTime() > System.currentTimeMillis() )
        {
            // the end is in the future
            endPeriod = new Timestamp( System.currentTimeMillis() );
        }

        ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();

        ProcessingPeriod currentPeriod = null;

        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );

        try (Connection con = connectionFactory.getConnection();)
        {
            try (PreparedStatement pst = con.prepareStatement( "SELECT tblRealisierung.OrgBunID, tblRealisierung.UserID, tblRealisierung.StartZeit,"
                + " tblRealisierung.EndZeit, tblRealisierung.RessID, tblAktionen.AktID, tblAktionen.Status, tblAktionen.AktBezeichnung"
                + " FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID"
                + " WHERE ((tblAktionen.Status > -1 AND NOT tblRealisierung.AktID IN (-25, -5) ) OR tblRealisierung.AktID IN (-16,-8,-1))"

                + " AND tblRealisierung.BunID = ? ORDER BY tblRealisierung.ReaID"); )
            {
                pst.setInt( 1, ticketID );

                try (ResultSet rs = pst.executeQuery())
                {
                    // actions processed in the period 
                    int periodStepCount = 0;
                    // all processed actions
                    int totalStepCount = 0;
                    // sum of processed time in the period
                    long expenditure = 0;
                    // time until the first authorization
                    long expenditureDispatcher = 0;

                    TicketProcessingData tpd = new TicketProcessingData();
                    TicketPeriodTypes state = null;
                    TicketPeriodTypes previousState = null;
                    TicketPeriodTypes lastStateBeforePeriod = null;

                    boolean bundleAction = false;

                    while( rs.next() )
                    {
                        boolean inPeriod = true;

                        int actionStatus = rs.getInt( "Status" );
                        int actionId = rs.getInt( "AktID" );
                        int originalBunID = rs.getInt( "OrgBunID" );

                        // Rows of other tickets are skipped unless a group action (-1) is open;
                        // they count while bundling, until the -13 row of this ticket closes it.
                        if( originalBunID != ticketID && !bundleAction )
                        {
                            // we ignore all actions in bundling actions
                            continue;
                        }

                        // totalStepCount counts only rows not skipped above, so the first counted
                        // row is taken as the creation step.
                        totalStepCount++;

                        Timestamp stepBegin = rs.getTimestamp( "StartZeit" );
                        Timestamp stepEnd = rs.getTimestamp( "EndZeit" );

                        // The first counted row sets both startTime and inquiryTime; later rows
                        // can only move startTime earlier.
                        if( tpd.inquiryTime == null )
                        {
                            // this is the creation time, which is the first action (create)
                            tpd.startTime = stepBegin;
                            tpd.inquiryTime = stepBegin;
                        }
                        else
                        {
                            if( stepBegin.before( tpd.startTime ) )
                            {
                                tpd.startTime = stepBegin;
                            }
                        }

                        // The step is clipped to the period. Example: a step from 9:00 to 11:00
                        // with a period from 10:00 to 12:00 becomes 10:00 to 11:00; a step ending
                        // before the period start or starting after its end is out of the period.
                        // Without both bounds every step counts in full.
                        if( startPeriod != null && endPeriod != null )
                        {
                            // intersection es the start and end of the period with the start and end of the action
                            if( startPeriod.before( stepBegin ) )
                            {
                                if( endPeriod.before( stepBegin ) )
                                {
                                    inPeriod = false;
                                }
                                else
                                {
                                    if( stepEnd.after( endPeriod ) )
                                    {
                                        stepEnd = endPeriod;
                                    }
                                }
                            }
                            else
                            {
                                if( startPeriod.before( stepEnd ) )
                                {
                                    stepBegin = startPeriod;
                                    if( stepEnd.after( endPeriod ) )
                                    {
                                        stepEnd = endPeriod;
                                    }
                                }
                                else
                                {
                                    // the action ended before the period
                                    inPeriod = false;
                                }
                            }
                        }

                        // calculate the new state and limit the period
                        if( actionId == 4 /*release*/ )
                        {
                            state = TicketPeriodTypes.dispatchReactionNeeded;
                        }
                        else if( actionId == -8 /* workFlowWaiting fromWorkFlow, wait for Release*/ )
                        {
                            state = TicketPeriodTypes.workFlowWaiting;
                        }
                        else if( actionId == 5 /*start edit*/ )
                        {
                            state = TicketPeriodTypes.processReactionNeeded;
                            // The end of the last start-edit step is the switch point: working
                            // time after it uses the resource's hours, before it those of
                            // replacementForDispatch.
                            tpd.authorization = stepEnd;
                        }
                        else if( actionId == -2 /* EditC */ )
                        {
                            state = tpd.authorization == null
                                ? TicketPeriodTypes.dispatchReactionNeeded
                                : TicketPeriodTypes.processReactionNeeded;
                            // Editing again reopens the ticket, so an earlier finish no longer
                            // limits the period search below.
                            tpd.finished = null;
                        }
                        else if( actionId == -7 /* WaitForAnswer */ )
                        {
                            // we calc a special waiting time for waiting for the customer
                            state = tpd.authorization == null
                                ? TicketPeriodTypes.dispatchWaitingForAnswer
                                : TicketPeriodTypes.processWaitingForAnswer;
                        }
                        else if( actionId == -3 /* EditF, finished */ )
                        {
                            // we calc a special fixing/follow-up time
                            state = TicketPeriodTypes.processFollowup;
                        }
                        else if( actionId == -1 /*group action*/ )
                        {
                            // we are bundling, just pay attention when leaving the group action
                            bundleAction = true;
                        }
                        else if( actionId == -13 && originalBunID == ticketID)
                        {
                            // we left the group action, everything is calculated
                            if( currentPeriod != null )
                            {
                                currentPeriod.start = stepBegin;
                            }
                            bundleAction = false;
                        }
                        else if( actionId == -16 /* stopWatch */ && actionStatus < 0)
                        {
                            if( inPeriod )
                            {
                                if( currentPeriod != null )
                                {
                                    currentPeriod.end = stepBegin; // the stopwatch starts, we end our last menu action time.
                                }
                                tpd.addPeriod(new ProcessingPeriod( TicketPeriodTypes.processStopwatch, stepBegin, stepEnd ) );
                                currentPeriod = tpd.addPeriod(new ProcessingPeriod( state, stepEnd, null ));
                                periodStepCount++;
                            }
                            // The expenditure and state-change handling below is skipped for
                            // stopwatch rows.
                            continue;
                        }
                        else
                        {
                            // Order matters: 293 must be tested before the >= 300 and > 109
                            // ranges.
                            if( actionStatus == 293 /* AskApprove, wait for approval */ )
                            {
                                state = TicketPeriodTypes.processWaitingForFinish;
                            }
                            else if( actionStatus >= 300 /* finished */ )
                            {
                                tpd.finished = stepEnd;
                                state = TicketPeriodTypes.finished;
                            }
                            else if( actionStatus > 109 /* inEdit  internal */ )
                            {
                                state = TicketPeriodTypes.processInternal;
                            }
                            else
                            {
                                state = tpd.authorization == null
                                    ? TicketPeriodTypes.dispatchReactionNeeded
                                    : TicketPeriodTypes.processReactionNeeded;
                            }
                        }
                        if( inPeriod )
                        {
                            // add expenditure :-)
                            expenditure = expenditure + stepEnd.getTime() - stepBegin.getTime();
                            periodStepCount++;

                            // For the first step in the period, the time from the period start to
                            // this step is given the state before the period, unless the state is
                            // unchanged or this is the ticket's first step.
                            if( currentPeriod == null )
                            {
                                if( totalStepCount > 1 )
                                {
                                    if( state != previousState )
                                    {
                                        tpd.addPeriod(new ProcessingPeriod( previousState, startPeriod, stepBegin ));
                                        currentPeriod = tpd.addPeriod(new ProcessingPeriod( state, stepEnd, null ));
                                    }
                                    else
                                    {
                                        currentPeriod = tpd.addPeriod(new ProcessingPeriod( state, stepEnd, null ));
                                    }
                                }
                                else
                                {
                                    currentPeriod = tpd.addPeriod(new ProcessingPeriod( state, stepEnd, null ));
                                }
                            }
                            else
                            {
                                // A new period opens only when the state changes; consecutive
                                // steps in the same state extend one period.
                                if( state != previousState )
                                {
                                    currentPeriod.end = stepBegin; // now we can end the last period
                                    currentPeriod = tpd.addPeriod(new ProcessingPeriod( state, stepEnd, null ));
                                }
                            }
                            // expenditureDispatcher holds the time in the period up to and
                            // including the start-edit step.
                            if( actionId == 5 /* first query*/ )
                            {
                                expenditureDispatcher = expenditure;
                            }
                            else if( actionStatus >= 300 /* finished */ )
                            {
                                // A finishing step closes its period at its own end, so the time
                                // after a finish is not added later.
                                currentPeriod.end = stepEnd; // the finishing action ends the current period
                            }
                        }
                        else if( stepEnd.before( startPeriod ) )
                        {
                            lastStateBeforePeriod = state;
                        }
                        previousState = state;
                    }

                    // With no step in the period the ticket is left out (null) if it has no steps,
                    // begins after the period, or finished before it; otherwise the whole period
                    // gets the last state seen before it.
                    if( periodStepCount == 0 )
                    {
                        if( totalStepCount == 0 || tpd.startTime.after( endPeriod )
                            || tpd.finished != null && tpd.finished.before( startPeriod ) )
                        {
                            // suche nicht nach, der Vorgang ist gar nicht in der Zeit enthalten
                            return null;
                        }

                        // Es sind keine Aktionen in dem angegebenen Zeitraum. Evtl. Status-Zeit aufteilen. 
                        tpd.addPeriod(new ProcessingPeriod( lastStateBeforePeriod, startPeriod, endPeriod ));
                    }
                    else
                    {
                        // An open last period runs to the period end, or to now when no end was
                        // given.
                        if( currentPeriod.end == null )
                        {
                            // now we can end the last period
                            if( endPeriod != null )
                            {
                                currentPeriod.end = endPeriod;
                            }
                            else
                            {
                                currentPeriod.end = new Timestamp( System.currentTimeMillis() );
                            }
                        }
                    }

                    // Without a start-edit step all time counts as dispatcher time.
                    if( tpd.authorization == null )
                    {
                        // everything for the dispatcher response
                        expenditureDispatcher = expenditure;
                    }

                    // Thirteen slots as listed in the method documentation; slots 1 and 2 are
                    // converted from milliseconds to seconds below.
                    Integer[] result = new Integer[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                    for( ProcessingPeriod pp : tpd.calculationPeriods)
                    {
                        SecondCalculater sc = new SecondCalculater();
                        // Periods ending after authorization are computed completely with the
                        // resource's hours, even when they began before it.
                        int keyWorkingHoursToUse = tpd.authorization != null && pp.end.getTime() > tpd.authorization.getTime()
                            ? resource
                            : replacementForDispatch; // after the authorization the working hours of the resource are used
                        rtm.calculateWorkingTime( keyWorkingHoursToUse, pp.start, pp.end, sc );

                        switch( pp.periodType )
                        {
                            case workFlowWaiting:
                                result[3] += sc.getResult();
                                break;
                            case dispatchWaitingForAnswer:
                                result[4] += sc.getResult();
                                break;
                            case processWaitingForAnswer:
                                result[5] += sc.getResult();
                                break;
                            case dispatchReactionNeeded:
                                result[6] += sc.getResult();
                                break;
                            case processReactionNeeded:
                                result[7] += sc.getResult();
                                break;
                            case processFollowup:
                                result[8] += sc.getResult();
                                break;
                            case finished:
                                result[9] += sc.getResult();
                                break;
                            case processWaitingForFinish:
                                result[10] += sc.getResult();
                                break;
                            case processInternal:
                                result[11] += sc.getResult();
                                break;
                            case processStopwatch:
                                result[12] += sc.getResult();
                                break;
                        }
                    }
                    result[0] = periodStepCount;
                    result[1] = (int)(expenditureDispatcher / 1000);
                    result[2] = (int)(expenditure / 1000);
                    return result;
                }
            }
        }
        catch( Exception e )
        {
            HDLogger.error( e );
        }
        // we have some problems
        return null;
    }

    /**
     * Collects the state periods of one ticket; period ends may stay null until the loop has
     * finished.
     */
    private class TicketProcessingData
    {
        // Start-time
        private Timestamp startTime;
        // begin of the first action
        private Timestamp inquiryTime;
        // end of the authorization action (ActionID == 5), afterwards we calculate with the supporters calendar
        private Timestamp authorization;
        // end of the last finishing action
        private Timestamp finished;

        private ArrayList<ProcessingPeriod> calculationPeriods = new ArrayList<ProcessingPeriod>();

        private ProcessingPeriod addPeriod( ProcessingPeriod processingPeriod )
        {
            calculationPeriods.add( processingPeriod );
            return processingPeriod;
        }
    }

    /**
     * periodType may be null when no state was known before the period.
     */
    private class ProcessingPeriod
    {
        TicketPeriodTypes periodType;
        private Timestamp start;
        private Timestamp end;

        private ProcessingPeriod( TicketPeriodTypes periodType, Timestamp start, Timestamp end )
        {
            this.periodType = periodType;
            this.start = start;
            this.end = end;
        }
    }

    /* Sums up the working seconds of the days and day parts. */
    private class SecondCalculater implements ResultCalculator
    {
        private long periodSeconds = 0;

        @Override
        public void addDayPart( ResourceFieldWorkingHours.HourRange dayRange, LocalDateTime ldtStart, LocalDateTime ldtEnd )
        {
            periodSeconds += calcDayParts( dayRange, ldtStart, ldtEnd );

        }

        @Override
        public void addDay( ResourceFieldWorkingHours.HourRange dayRange )
        {
            periodSeconds += Duration.between( dayRange.getStart(), dayRange.getEnd() ).getSeconds();
        }

        private int getResult()
        {
            return (int)periodSeconds;
        }

        /**
         * ldtStart null means the part runs from midnight to ldtEnd. Example: hours 8:00 to 16:00,
         * a part from 10:30 the same day to 12:00 gives 5400 seconds; starting at 17:00 gives 0.
         */
        private long calcDayParts( ResourceFieldWorkingHours.HourRange dayRange, LocalDateTime ldtStart, LocalDateTime ldtEnd )
        {
            if( ldtStart != null )
            {
                LocalTime ltStart = ldtStart.toLocalTime();
                if( ltStart.isBefore( dayRange.getEnd() ) )
                {
                    if( ltStart.isBefore( dayRange.getStart() ) )
                    {
                        ltStart = dayRange.getStart();
                    }
                    LocalTime ltEnd = dayRange.getEnd();
                    // Only on the same date is ldtEnd used as an upper limit; otherwise the part
                    // runs to the end of the working hours.
                    if( ldtStart.toLocalDate().equals( ldtEnd.toLocalDate() ) )
                    {
                        // if the tecket is ended at the begin of another day we can not go to the bottom
                        LocalTime ltTicketEnd = ldtEnd.toLocalTime();
                        if( ltTicketEnd.isBefore( ltStart ) )
                        {
                            return 0;
                        }
                        if( ltTicketEnd.isBefore( ltEnd ) )
                        {
                            ltEnd = ltTicketEnd;
                        }
                    }
                    return Duration.between( ltStart, ltEnd ).getSeconds();
                }
            }
            else
            {
                // we have a dayRange between midnight and ticket-end
                LocalTime ltTicketEnd = ldtEnd.toLocalTime();

                // we have finished so long as we want
                if( ltTicketEnd.isAfter( dayRange.getEnd() ) )
                {
                    return Duration.between( dayRange.getStart(), dayRange.getEnd() ).getSeconds();
                }
                if( ltTicketEnd.isAfter( dayRange.getStart() ) )
                {
                    return Duration.between( dayRange.getStart(), ltTicketEnd ).getSeconds();
                }
            }
            return 0; // Ticketende vor dem Arbeitsanfang
        }
    }

    /**
     * Counts a full working day as 1 and day parts as a fraction of that day's working hours.
     */
    private class DayCalculater implements ResultCalculator
    {
        private double periodDays = 0;

        @Override
        public void addDayPart( ResourceFieldWorkingHours.HourRange dayRange, LocalDateTime ldtStart, LocalDateTime ldtEnd )
        {
            periodDays += calcDayParts( dayRange, ldtStart, ldtEnd );
        }

        @Override
        public void addDay( ResourceFieldWorkingHours.HourRange dayRange )
        {
            periodDays++;
        }

        private double getResult()
        {
            return periodDays;
        }

        private double calcDayParts( ResourceFieldWorkingHours.HourRange dayRange, LocalDateTime ldtStart, LocalDateTime ldtEnd )
        {
            // A working range of zero length gives a division by zero below (NaN or Infinity as a
            // double).
            long minutesOfWorkingDay = Duration.between( dayRange.getStart(), dayRange.getEnd() ).toMinutes();
            long minutesForTicket = 0;

            if( ldtStart != null )
            {
                LocalTime ltStart = ldtStart.toLocalTime();
                if( ltStart.isBefore( dayRange.getEnd() ) )
                {
                    if( ltStart.isBefore( dayRange.getStart() ) )
                    {
                        ltStart = dayRange.getStart();
                    }
                    LocalTime ltEnd = dayRange.getEnd();
                    if( ldtStart.toLocalDate().equals( ldtEnd.toLocalDate() ) )
                    {
                        // if the ticket ended at the begin of another day we can not go to the bottom
                        LocalTime ltTicketEnd = ldtEnd.toLocalTime();
                        if( ltTicketEnd.isBefore( ltStart ) )
                        {
                            return 0;
                        }
                        if( ltTicketEnd.isBefore( ltEnd ) )
                        {
                            ltEnd = ltTicketEnd;
                        }
                    }
                    minutesForTicket = Duration.between( ltStart, ltEnd ).toMinutes();
                }
            }
            else
            {
                // we have a dayRange between midnight and ticket-end
                LocalTime ltTicketEnd = ldtEnd.toLocalTime();

                // we have finished so long as we want
                if( ltTicketEnd.isAfter( dayRange.getEnd() ) )
                {
                    return 1.0D;
                }
                if( ltTicketEnd.isAfter( dayRange.getStart() ) )
                {
                    minutesForTicket = Duration.between( dayRange.getStart(), ltTicketEnd ).toMinutes();
                }
            }
            // Example: 8:00 to 16:00 is 480 minutes; 120 worked minutes give 0.25 days.
            return (double)minutesForTicket / minutesOfWorkingDay;
        }
    }

    /**
     * Both services are fetched together only once, when localization is still null.
     */
    private void init()
    {
        if( localization == null )
        {
            connectionFactory = ServerPluginManager.getInstance().getSingleInstance( TranslationTextConnector.class );
            localization = ServerPluginManager.getInstance().getSingleInstance( LocalizationBundle.class );
        }

    }

}
