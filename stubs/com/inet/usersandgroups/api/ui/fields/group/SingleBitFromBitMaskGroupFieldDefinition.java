// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.SingleBitFromBitMaskGroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A check box for one bit of an integer group field that holds a bit mask.
 */
public abstract class SingleBitFromBitMaskGroupFieldDefinition extends GroupFieldDefinition<Boolean> {

    /** the value of the bit, for example 4 */
    protected final int bitValue;

    private final UserGroupField<Integer> bitMaskField;

    /**
     * @param fieldPanelKey the key of the panel
     * @param priority the place in the panel, lower first
     * @param bitMaskField the field holding the bit mask
     * @param bitValue the value of the bit
     */
    public SingleBitFromBitMaskGroupFieldDefinition( String fieldPanelKey, int priority, UserGroupField<Integer> bitMaskField, int bitValue ) {
        super( fieldPanelKey, bitMaskField.getKey() + bitValue, "fieldtype_checkbox", priority );
        this.bitMaskField = bitMaskField;
        this.bitValue = bitValue;
    }

    private Integer bitMaskOf( UserGroupInfo group ) {
        Integer bitMask = group == null ? bitMaskField.getDefaultValue() : group.getValue( bitMaskField );
        return bitMask == null ? Integer.valueOf( 0 ) : bitMask;
    }

    /**
     * @return whether the bit is set, as JSON
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        return new FieldValue( new Json().toJson( Boolean.valueOf( (bitMaskOf( group ).intValue() & bitValue) == bitValue ) ) );
    }

    @Override
    public Boolean convertFromString( String value ) {
        return Boolean.valueOf( value != null && Boolean.parseBoolean( value.trim() ) );
    }

    /**
     * A check box value needs no validation.
     */
    @Override
    public void validate( Object value ) {
    }

    /**
     * Sets or clears the bit in the bit mask to store (taken from the data to store, else from the group).
     */
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value ) {
        MutableUserGroupData data = userGroupUpdateData.getUserGroupData();
        int bitMask = data.containsField( bitMaskField ) && data.get( bitMaskField ) != null ? data.get( bitMaskField ).intValue() : bitMaskOf( group ).intValue();
        if( Boolean.TRUE.equals( value ) ) {
            bitMask |= bitValue;
        } else {
            bitMask &= ~bitValue;
        }
        data.put( bitMaskField, Integer.valueOf( bitMask ) );
    }
}
