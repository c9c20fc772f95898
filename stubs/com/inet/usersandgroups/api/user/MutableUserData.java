// Stand-in for the platform's com.inet.usersandgroups.api.user.MutableUserData, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;

/**
 * Values of user fields, e.g. the data to create or update an account with.
 */
public class MutableUserData {

    private final Map<UserField<Object>, Object> values = new LinkedHashMap<>();

    /**
     * Empty data.
     */
    public MutableUserData() {
    }

    /**
     * Data with a valid value for each field: the given value if it is valid, else the field's default.
     * @param accountID the id of the account the values belong to
     * @param fields the fields
     * @param values the values by field
     * @return the data
     */
    public static MutableUserData createAndFillWithValidValues( GUID accountID, List<UserField<Object>> fields, Map<UserField<Object>, Object> values ) {
        MutableUserData data = new MutableUserData();
        for( UserField<Object> field : fields ) {
            data.values.put( field, field.getValidOrDefaultValue( values.get( field ), accountID ) );
        }
        return data;
    }

    /**
     * Sets the value of a field after validating it.
     * @param <VALUE> the type of the value
     * @param field the field
     * @param value the value
     * @throws com.inet.usersandgroups.api.FieldValidationException if the value is not valid
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( UserField<VALUE> field, VALUE value ) {
        field.validate( value );
        values.put( (UserField<Object>)field, value );
    }

    /**
     * @param <VALUE> the type of the value
     * @param field the field
     * @return the value or null if the field is not included
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( UserField<VALUE> field ) {
        return (VALUE)values.get( field );
    }

    /**
     * @param field the field
     * @return true if the data has a value for the field (null included)
     */
    public boolean containsField( UserField<?> field ) {
        return values.containsKey( field );
    }

    /**
     * @param field the field to leave out
     */
    public void remove( UserField<?> field ) {
        values.remove( field );
    }

    /**
     * @return true if no field is included
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * @return the included fields, in a new set
     */
    public Set<UserField<Object>> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }

    /**
     * A copy with the given fields only.
     * @param fields the fields to copy
     * @param withDefaults true: fields without a value get their default value; false: they are left out
     * @return the copy
     */
    @SuppressWarnings( "unchecked" )
    public MutableUserData copyWithSpecifiedFieldsOnly( Collection<? extends UserField<?>> fields, boolean withDefaults ) {
        MutableUserData copy = new MutableUserData();
        for( UserField<?> f : fields ) {
            UserField<Object> field = (UserField<Object>)f;
            if( values.containsKey( field ) ) {
                copy.values.put( field, field.copyValue( values.get( field ) ) );
            } else if( withDefaults ) {
                copy.values.put( field, field.getDefaultValue() );
            }
        }
        return copy;
    }
}
