/*
 * Builds the configuration list property for ticket priorities and converts its rows back into
 * priority objects. The constructor fills the list from getObjectListValue, which prefers rows
 * already changed in the settings and otherwise reads priorities from PriorityManager and the
 * default priority id from the database. createRowActions attaches the single "add priority"
 * action. Each row is a map of strings keyed by names such as "id", "PriBezeichnung", "EskaZeit"
 * and "DeadLine", and convertToList reads the same keys back into PriorityVO objects. Rows whose
 * "hide" value is "true" cannot be deleted, and the list reloads after a deletion.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.lib.json.Json;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The special config property for the list of priorities
 *
 */
public class PriorityListConfigProperty extends ItemListConfigProperty
{

    /**
     * @param connectionFactory the connectionFactory
     * @param settings the settings
     * @param translator the translator
     */
    public PriorityListConfigProperty( ConnectionFactory connectionFactory,
                                       ConfigStructureSettings settings,
                                       Translator translator )
    {
        // Both helpers are static because they are called inside the super constructor call, and
        // both read the same changed "Priorities" value so the rows and the add action see the
        // same id set.
        super( 0, "Priorities", "PRIORITIES", getObjectListValue( connectionFactory, settings ),
               null, createRowActions( settings, translator ) );
        // getObjectListValue sets "hide" to "true" on the default priority's row, so this
        // condition keeps that row from being deleted.
        setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ) );
        setReloadAfterRowDeletion(true);
    }

    /**
     * Returns the rows as string maps sorted by descending id. In the changed-value path each
     * row's "allids" lists only the other rows' ids; in the stored path every row gets the same
     * "allids" array, its own id included.
     */
    static Object getObjectListValue( ConnectionFactory connectionFactory, ConfigStructureSettings settings )
    {

        // A non-null changed value is used as the list and the stored priorities are not read at
        // all.
        List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Priorities", List.class );
        if( changedValueRaw != null ) {
            // changedValueRaw is already a list of hashmaps, but one that gets serialized for use on the client
            // so if it exists here, it already was deserialized from json

            //fill allids param for every row
            List<String> idList = changedValueRaw.stream().map( map -> map.get( "id" ) ).collect( Collectors.toList() );
            // For example with ids 1, 2 and 3 the row with id 2 gets allids ["1","3"];
            // remove(Object) drops only the first match, so a duplicated id still appears once.
            changedValueRaw.forEach( m -> {
                List<String> idListWithoutMyself = new ArrayList( idList );
                idListWithoutMyself.remove( m.get( "id" ) );
                String idListJson = new Json().toJson( idListWithoutMyself );
                m.put( "allids", idListJson );
            } );

            // Integer.valueOf throws NumberFormatException for a missing or non-numeric id, and
            // reversed() puts the highest id first, matching the order of the stored path.
            Comparator<Map<String, String>> comparator = Comparator.comparing( e -> Integer.valueOf( e.get( "id" ) ) );
            return changedValueRaw.stream()
                                  .sorted( comparator.reversed() )
                                  .collect( Collectors.toList() );
        }
        // Stays 0 when the query returns no row or fails, so then only a priority with id 0 would
        // be marked as default.
        int defaultPrio = 0;
        try( Connection con = connectionFactory.getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT PriID FROM tblOptionen" ) )
        {
            // Only the first row of tblOptionen is read.
            if( rs.next() )
            {
                defaultPrio = rs.getInt( "PriID" );
            }
        }
        catch( SQLException sqlex )
        {
            // A database error is only logged; the list is still built with defaultPrio left at 0.
            HDLogger.error( sqlex );
        }

        // Sorted by descending id, so for example ids 1, 5, 3 come out as 5, 3, 1.
        List<PriorityVO> list = PriorityManager.getInstance().getAll( true )
                                               .stream()
                                               .sorted( ( o1, o2 ) -> {
                                                   return Integer.compare( o2.getId(), o1.getId() );
                                               } )
                                               .collect( Collectors.toList() );
        PriorityList cList = new PriorityList();
        cList.addAll( list );
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // This single allids array holds every id, including the row's own, unlike the
        // changed-value path.
        List<String> idList = cList.stream().map( p -> p.getId() + "" ).collect( Collectors.toList() );
        String allIds = new Json().toJson( idList );
        for( PriorityVO priority : cList )
        {

            HashMap<String, String> entry = convertToHashmap( priority, defaultPrio );
            // Hiding the default priority is what makes the delete-disabled condition from the
            // constructor refuse its deletion.
            if( defaultPrio == priority.getId() )
            {
                entry.put( "hide", "true" );
            }
            // Loaded rows are not new, so the condition from createRowActions keeps their id field
            // disabled.
            entry.put( "isNewlyCreated", "false" );
            entry.put( "allids", allIds );
            result.add( entry );
        }

        return result;
    }

    /**
     * Maps one priority to the keys convertToEntry reads back; numbers become strings by
     * concatenation, and "IsDefault" is "true" only when the id equals defaultPrio.
     */
    private static HashMap<String, String> convertToHashmap( PriorityVO priority, int defaultPrio )
    {
        HashMap<String, String> result = new HashMap<>();
        result.put( "PriBezeichnung", priority.getDisplayValue() );
        result.put( "EskaZeit", priority.getEscalationTimeout() + "" );
        result.put( "DeadLine", priority.getDeadline() + "" );
        result.put( "PriImage", priority.getImageName() );
        result.put( "IsDefault", ( priority.getId() == defaultPrio ) + "" );
        result.put( "id", priority.getId() + "" );
        result.put( "hide", "false" );
        // Called after all keys are set, so the icon preparation sees the complete row.
        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
        return result;
    }

    /**
     * Creates a List of Prioritys from a array of rows of the config-property "PRIORITIES"
     *
     * @param result of the property
     * @return List of Prioritys
     */
    public static PriorityList convertToList( HashMap<String, String>[] result )
    {
        // Rows are converted in array order; keys other than id, PriBezeichnung, EskaZeit,
        // DeadLine and PriImage, such as hide or allids, are ignored.
        PriorityList map = new PriorityList();
        for( HashMap<String, String> priority : result )
        {
            PriorityVO info = convertToEntry( priority );
            map.add( info );
        }
        return map;
    }

    /**
     * Rebuilds a priority from one row; a missing id becomes -1, while a non-numeric id makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static PriorityVO convertToEntry( HashMap<String, String> priorityMap )
    {
        String id = priorityMap.get( "id" );
        if( id == null )
        {
            id = "-1";
        }
        int idNum = Integer.parseInt( id );
        String eskaZeitStr = priorityMap.get( "EskaZeit" );
        String deadLineStr = priorityMap.get( "DeadLine" );
        double eskaZeit = 0;
        // Non-numeric escalation text leaves the value at 0 instead of failing the whole
        // conversion.
        try
        {
            eskaZeit = Double.parseDouble( eskaZeitStr );
        }
        catch( NumberFormatException e )
        {
            // ignore
        }
        double deadLine = 0;
        // The deadline uses the same fallback to 0 for non-numeric text.
        try
        {
            deadLine = Double.parseDouble( deadLineStr );
        }
        catch( NumberFormatException e )
        {
            // ignore
        }

        return new PriorityVO( idNum, priorityMap.get( "PriBezeichnung" ), eskaZeit, deadLine, priorityMap.get( "PriImage" ) );
    }

    /**
     * Builds the single "add priority" action, whose form proposes a free id and carries the
     * existing ids in a hidden allids field.
     */
    private static ConfigRowAction[] createRowActions( ConfigStructureSettings settings, Translator translator )
    {
        List<String> allids = null;
        // The id set comes from the changed rows if present, else from the stored "Priorities"
        // JSON, else from PriorityManager.
        List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Priorities", List.class );
        if( changedValueRaw != null ) {
            allids = changedValueRaw.stream()
                    .map(map -> map.get("id"))
                    .collect(Collectors.toList());
        } else {
            String prioritiesOrigValue = settings.getValue( "Priorities" );
            if(prioritiesOrigValue != null) {
                PriorityList priorities = new Json().fromJson( prioritiesOrigValue, PriorityList.class );
                allids = priorities.stream().map( p -> p.getId() + "" ).collect( Collectors.toList() );
            } else {
                allids = PriorityManager.getInstance().getAll(true).stream().map( s -> s.getId() + "" ).collect( Collectors.toList());
            }
        }

        // Proposes the lowest id at or above 50 not yet used; for example, if 50 and 51 exist the
        // proposal is 52. The check compares ids as strings.
        int defaultPrio = 50;
        while( allids.contains( defaultPrio + "" ) )
        {
            defaultPrio++;
        }

        // remove own id from allids array
        String myId = settings.getValue( "id" );
        // When the settings carry an "id", that one entry is removed from the ids written into the
        // hidden allids field.
        if( myId != null ) {
            allids.remove( myId );
        }

        //create new rowaction "Add priority"
        ConfigAction action = new ConfigAction( "priority.new", translator.translate( "AddPriority" ) );

        ConfigCategory category = new ConfigCategory( 0, "priority.new", translator.translate( "Priority" ), "ticket.values.priorities" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<ConfigPropertyGroup>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "priority.new.group", "" ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<String, List<ConfigProperty>>();
        List<ConfigProperty> propertyList = new ArrayList<ConfigProperty>();
        // The map key must equal the key of the ConfigPropertyGroup added above so the fields are
        // placed in that group.
        properties.put( "priority.new.group", propertyList );

        //Enable the "id" field only when a new priority is created
        ArrayList<ConfigConditionAction> conditions = new ArrayList<ConfigConditionAction>();
        ConditionGenerator conditionGenerator = new ConditionGenerator();
        // Only rows whose isNewlyCreated is "true" get an editable id; new rows get "true" from
        // the hidden field below, and loaded rows carry "false".
        conditions.add( conditionGenerator.enableActionFor(
                conditionGenerator.createCondition().property( "isNewlyCreated" ).equals().value( "true" )
                , "id" ) );

        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
        //Fill with displayfields and hiddenfields
        propertyList.add( propWith( "FixNumber", translator.translate( "PriID" ), "id", defaultPrio + "" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "PriBezeichnung" ), "PriBezeichnung", "" ) );
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        units.add( new UnitConfigProperty.Unit( 60.0, translator.translate( "mail.timer.minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 1, translator.translate( "mail.timer.hours" ) ) );
        propertyList.add( new UnitConfigProperty( 0, "EskaZeit", "FloatNumber", translator.translate( "EskaZeit" ), "8.0", null, units, null ) );
        propertyList.add( new UnitConfigProperty( 0, "DeadLine", "FloatNumber", translator.translate( "DeadLine" ), "8.0", null, units, null ) );
        // icon type 2 = priority
        ((List)propertyList).add( new TicketValueIconConfigProperty( 0, translator.translate( "PriImage" ), 2 ) );
        // Hidden fields give a new row the same keys as loaded rows: isNewlyCreated "true",
        // IsDefault "false", and the collected ids in allids.
        propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );
        propertyList.add( propWith( "Hidden", "IsDefault", "IsDefault", "false" ) );
        propertyList.add( propWith( "Hidden", "allids", "allids", new Json().toJson( allids ) ) );

        return new ConfigRowAction[]{rowAction};
    }

    /**
     * The parameter order differs from the ConfigProperty constructor, which takes the key before
     * the type and the label.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return new ConfigProperty( 0,
                                   keyName,
                                   type,
                                   label,
                                   value, null, null );
    }
}
