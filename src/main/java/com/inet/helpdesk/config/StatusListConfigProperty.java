/*
 * Builds the configuration list property for ticket statuses and converts its rows back into
 * status objects, in the same way as the priority list. Rows come from the changed "Statuses"
 * value in the settings when present, else from StatusManager, and are sorted by ascending id. In
 * the stored path internal statuses are marked "hide", so the delete-disabled condition blocks
 * their removal. createRowActions supplies one "add status" action whose form proposes the first
 * free id from 220 upwards.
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
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The special config property for the list of status
 *
 */
public class StatusListConfigProperty extends ItemListConfigProperty
{

    /**
     * @param connectionFactory the connectionFactory
     * @param settings the settings
     * @param translator the translator
     */
    public StatusListConfigProperty( ConnectionFactory connectionFactory,
                                     ConfigStructureSettings settings,
                                     Translator translator )
    {
        // Both static helpers read the same changed "Statuses" value, so the rows and the add
        // action agree on the existing ids.
        super( 0, "Statuses", "STATUSES", getObjectListValue( connectionFactory, settings ), null, createRowActions (settings, translator) );
        setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ) );
        setReloadAfterRowDeletion( true );
    }

    /**
     * Unlike priorities, rows are sorted by ascending id and no default entry is read from the
     * database.
     */
    static Object getObjectListValue( ConnectionFactory connectionFactory, ConfigStructureSettings settings )
    {

        // A non-null changed value replaces the stored statuses entirely.
        List<Map<String,String>> changedValueRaw = settings.getChangedValue( "Statuses", List.class );
        if (changedValueRaw != null) {
            // changedValueRaw is already a list of hashmaps, but one that gets serialized for use on the client
            // so if it exists here, it already was deserialized from json

            // fill allids param for every  row
            List<String> idList = changedValueRaw.stream()
                .map(map -> map.get("id"))
                .collect(Collectors.toList());
            // Each changed row gets allids without its own id; for example ids 200 and 210 give
            // row 200 the value ["210"].
            changedValueRaw.forEach(m -> {
                List<String> idListWithoutMyId = new ArrayList<>(idList);
                idListWithoutMyId.remove(m.get("id"));
                String idListJson = new Json().toJson(idListWithoutMyId);
                m.put("allids", idListJson);
            });

            // Integer.valueOf throws NumberFormatException for a missing or non-numeric id.
            return changedValueRaw.stream()
                                  .sorted(Comparator.comparing(e -> Integer.valueOf(e.get("id"))))
                                  .collect(Collectors.toList());
        }

        // Stored statuses are sorted by ascending id, so for example 300, 100, 200 become 100,
        // 200, 300.
        List<StatusVO> list = StatusManager.getInstance().getAll( true ).stream().sorted( Comparator.comparingInt( ( FieldVO o ) -> o.getId() ) ).collect( Collectors.toList() );
        List<String> idList = list.stream().map( s -> s.getId()+"").collect( Collectors.toList() );
        // One shared allids array, with the row's own id included, is put on every stored row.
        String allIds = new Json().toJson( idList );
        ArrayList<HashMap<String,String>> result = new ArrayList<>();
        for (StatusVO status : list) {
            final HashMap<String, String> entry = convertToHashmap( status );
            entry.put( "isNewlyCreated", "false" );
            // Hiding internal statuses makes the delete-disabled condition from the constructor
            // refuse their deletion.
            if( status.isInternal()) {
                entry.put( "hide", "true" );
            }
            entry.put( "allids", allIds );
            result.add( entry );
        }
        return result;
    }

    /**
     * Maps one status to the keys convertToEntry reads back; "intern" holds "true" or "false".
     */
    private static HashMap<String, String> convertToHashmap( StatusVO status )
    {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put( "StatusBezeichnung", status.getDisplayValue() );
        result.put( "StaImage", status.getImageName() );
        result.put( "intern", status.isInternal() + "" );
        result.put( "id", status.getId() + "" );
        result.put( "hide", "false" );
        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
        return result;
    }

    /**
     * Creates a List of Status from a array of rows of the config-property "Statuses"
     *
     * @param result of the property
     * @return List of Status
     */
    public static List<StatusVO> convertToList( HashMap<String, String>[] result )
    {
        // Rows are converted in array order; keys such as hide and allids are ignored.
        List<StatusVO> map = new ArrayList<>();
        for( HashMap<String, String> status : result )
        {
            StatusVO info = convertToEntry( status );
            map.add( info );
        }
        return map;
    }

    /**
     * A missing id becomes -1 and a non-numeric one makes parseInt throw; "intern" is true only
     * for the text "true" in any case, and the fourth constructor argument is always passed as
     * false.
     */
    private static StatusVO convertToEntry( HashMap<String, String> statusMap )
    {
        String id = statusMap.get( "id" );
        if (id == null) {
            id = "-1";
        }
        int idNum = Integer.parseInt( id );

        return new StatusVO( idNum, statusMap.get( "StatusBezeichnung" ), statusMap.get( "StaImage" ),
                             false, Boolean.parseBoolean( statusMap.get( "intern" ) ) );
    }

    private static ConfigRowAction[] createRowActions( ConfigStructureSettings settings, Translator translator )
    {
        List<String> allids = null;

        // The id set comes from the changed rows if present, else from the stored "Statuses" JSON,
        // else from StatusManager.
        List<Map<String,String>> changedValueRaw = settings.getChangedValue( "Statuses", List.class );
        if (changedValueRaw != null) {
            allids = changedValueRaw.stream()
                    .map(map -> map.get("id"))
                    .collect(Collectors.toList());
        } else {
            String statusesOrigValue = settings.getValue( "Statuses");
            if(statusesOrigValue != null) {
                StatusList statuses = new Json().fromJson( statusesOrigValue, StatusList.class );
                allids = statuses.stream().map( p -> p.getId() + "" ).collect( Collectors.toList() );
            } else {
                allids = StatusManager.getInstance().getAll(true).stream().map( s -> s.getId() + "" ).collect( Collectors.toList());
            }
        }

        // Proposes the lowest id at or above 220 not yet used; for example, with 220 and 221 taken
        // the proposal is 222.
        int defaultStatus = 220;
        while (allids.contains( defaultStatus + "" )) {
            defaultStatus++;
        }

        // remove own id from allids array
        String myId = settings.getValue( "id" );
        // When the settings carry an "id", that one entry is removed from the ids written into the
        // hidden allids field.
        if( myId != null ) {
            allids.remove( myId );
        }

        //create new rowaction "Add status"
        ConfigAction action = new ConfigAction( "status.new", translator.translate( "AddStatus" ) );

        ConfigCategory category = new ConfigCategory( 0, "status.new", translator.translate( "Status" ), "ticket.settings.statuses" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "status.new.group", "" ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        // The map key must equal the key of the ConfigPropertyGroup added above.
        properties.put( "status.new.group", propertyList );

        //Enable the "id" field only when a new status is created
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        ConditionGenerator conditionGenerator = new ConditionGenerator();
        // The id field is editable only while isNewlyCreated is "true", which holds for new rows
        // and not for loaded ones.
        conditions.add( conditionGenerator.enableActionFor(
                conditionGenerator.createCondition().property( "isNewlyCreated" ).equals().value( "true" )
                , "id" ) );

        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
        //Fill with displayfields and hiddenfields
        propertyList.add( propWith( "FixNumber", translator.translate( "StatusID" ), "id", defaultStatus+"" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "StatusBezeichnung" ), "StatusBezeichnung", "" ) );
        // icon type 0 = status
        ((List)propertyList).add( new TicketValueIconConfigProperty( 0, translator.translate( "StaImage" ), 0 ) );
        // Hidden defaults mark a new row as newly created and not internal, with the collected ids
        // in allids.
        propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );
        propertyList.add( propWith( "Hidden", "intern", "intern", "false" ) );
        propertyList.add( propWith( "Hidden", "allids", "allids", new Json().toJson( allids )));

        return new ConfigRowAction[] { rowAction };
    }

    /**
     * The parameter order differs from the ConfigProperty constructor, which takes the key before
     * the type and the label.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value)
    {
        return new ConfigProperty( 0,
                                   keyName,
                                   type,
                                   label,
                                   value, null, null);
    }
}
