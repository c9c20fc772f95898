/*
 * Builds the grouped, name-sorted list of helpdesk actions for an allowed-actions field and keeps
 * the selected action ids as the field's JSON value. createModelList creates each group and fills
 * it through item. item looks each id up in ActionManager and marks it as selected, inherited or
 * not restrictable. sort then orders each group by display name. The constructor splits the result
 * into the first, general group and the remaining groups. The supporter-related groups exist only
 * when showSupporterActions is true.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Container of allowed actions
 */
@JsonData
public class AllowedActionsFieldValue extends FieldValue
{
    /**
     * Groups after the general one, in the order createModelList adds them: supporter, supporter
     * organization, fields. It is empty when supporter actions are hidden.
     */
    private List<AllowedActionsItemGroup> actionGroups;

    /**
     * The first group built by createModelList, holding the general actions. createModelList adds
     * it in every case, so it is never missing.
     */
    private AllowedActionsItemGroup generalGroup;

    /**
     * @param selectedActions
     * @param inheritActions
     */
    public AllowedActionsFieldValue( Set<Integer> selectedActions, Set<Integer> inheritActions, boolean showSupporterActions )
    {
        // The raw field value is the JSON of the selected ids only. Inherited ids show up only as
        // flags on the items inside the groups.
        super( new Json().toJson( selectedActions ) );
        List<AllowedActionsItemGroup> model = createModelList( selectedActions, inheritActions, showSupporterActions );
        generalGroup = model.get( 0 );
        // subList returns a view backed by the model list, not a copy. With showSupporterActions
        // false the model has one entry, so this is subList(1, 1) and the view is empty.
        actionGroups = model.subList( 1, model.size() );
    }

    /**
     * create a sort model list for the allowed actions
     *
     * @param selectedActions
     * @param inheritActions
     * @return
     */
    public static List<AllowedActionsItemGroup> createModelList( Set<Integer> selectedActions, Set<Integer> inheritActions, boolean showSupporterActions )
    {
        List<AllowedActionsItemGroup> result = new ArrayList<>();
        List<AllowedActionsItem> allgemein = new ArrayList<>();
        // The group is added to the result before it is filled. This works because the group
        // stores the same list reference that the following lines add to.
        result.add( new AllowedActionsItemGroup( allgemein, HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.general" ) ) );
        allgemein.add( item( 4, selectedActions, inheritActions ) );
        allgemein.add( item( -12, selectedActions, inheritActions ) );
        allgemein.add( item( 2, selectedActions, inheritActions ) );
        allgemein.add( item( 7, selectedActions, inheritActions ) );
        allgemein.add( item( -2, selectedActions, inheritActions ) );
        allgemein.add( item( -21, selectedActions, inheritActions ) );
        allgemein.add( item( -6, selectedActions, inheritActions ) );
        // Sorting after all adds puts the items in name order, so the insertion order of the lines
        // above does not reach the output.
        sort( allgemein );

        if( showSupporterActions )
        {
            List<AllowedActionsItem> supporter = new ArrayList<>();
            result.add( new AllowedActionsItemGroup( supporter, HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.supporter" ) ) );
            supporter.add( item( 1, selectedActions, inheritActions ) );
            supporter.add( item( -7, selectedActions, inheritActions ) );
            supporter.add( item( -3, selectedActions, inheritActions ) );
            supporter.add( item( 10, selectedActions, inheritActions ) );
            supporter.add( item( -25, selectedActions, inheritActions ) );
            supporter.add( item( 5, selectedActions, inheritActions ) );
            supporter.add( item( 8, selectedActions, inheritActions ) );
            supporter.add( item( -22, selectedActions, inheritActions ) );

            // add the remaining actions outside the id range -33..10, and action 9
            final List<ActionVO> all = ActionManager.getInstance().getAll( true );
            for( ActionVO actionVO : all )
            {
                // Example: ids 11 and 9 are appended, while -5 and -33 are not. Every hard-coded
                // id in all four groups lies inside -33..10 and none is 9, so this loop never
                // repeats an id that a group already lists.
                if( actionVO.getId() < -33 || actionVO.getId() > 10 || actionVO.getId() == 9 )
                {
                    supporter.add( item( actionVO.getId(), selectedActions, inheritActions ) );
                }
            }
            // Sorting comes after the loop, so the appended actions are ordered together with the
            // hard-coded supporter actions.
            sort( supporter );

            List<AllowedActionsItem> supporter_organisation = new ArrayList<>();
            result.add( new AllowedActionsItemGroup( supporter_organisation, HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.supporter_organization" ) ) );
            supporter_organisation.add( item( -1, selectedActions, inheritActions ) );
            supporter_organisation.add( item( -13, selectedActions, inheritActions ) );
            supporter_organisation.add( item( -19, selectedActions, inheritActions ) );
            supporter_organisation.add( item( -33, selectedActions, inheritActions ) );
            supporter_organisation.add( item( -20, selectedActions, inheritActions ) );
            sort( supporter_organisation );

            List<AllowedActionsItem> felder = new ArrayList<>();
            result.add( new AllowedActionsItemGroup( felder, HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.fields" ) ) );
            felder.add( item( -31, selectedActions, inheritActions ) );
            felder.add( item( -30, selectedActions, inheritActions ) );
            felder.add( item( -29, selectedActions, inheritActions ) );
            felder.add( item( -26, selectedActions, inheritActions ) );
            felder.add( item( -28, selectedActions, inheritActions ) );
            felder.add( item( -27, selectedActions, inheritActions ) );
            felder.add( item( 3, selectedActions, inheritActions ) );
            felder.add( item( -10, selectedActions, inheritActions ) );
            felder.add( item( -17, selectedActions, inheritActions ) );
            felder.add( item( -15, selectedActions, inheritActions ) );
            sort( felder );
        }

        return result;
    }

    /**
     * Builds one item from the ActionManager entry plus two independent flags. It is selected when
     * the id is in selectedActions and inherited when the id is in inheritActions, so an id can
     * carry both.
     */
    private static AllowedActionsItem item( int actionId, Set<Integer> selectedActions, Set<Integer> inheritActions )
    {
        ActionManager actionManager = ActionManager.getInstance();
        AllowedActionsItem allowedActionsItem = new AllowedActionsItem( actionManager.get( actionId ), selectedActions.contains( actionId ), inheritActions.contains( actionId ) );
        // The star is appended here, before the group is sorted, so the starred name is the one
        // used for ordering. The disabled flag also marks the item as not changeable.
        if( Actions.ACTIONS_WHICH_CANNOT_BE_RESTRICTED_YET.contains( Integer.valueOf( actionId ) ) )
        {
            allowedActionsItem.setName( allowedActionsItem.getName() + '*' );
            allowedActionsItem.setDisabled( true );
        }
        return allowedActionsItem;
    }

    private static void sort( List<AllowedActionsItem> group )
    {
        // Plain String.compareTo is case-sensitive: uppercase letters sort before lowercase, so
        // "Zone" comes before "alpha".
        Collections.sort( group, ( item1, item2 ) -> item1.getName().compareTo( item2.getName() ) );
    }
}
