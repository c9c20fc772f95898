package com.inet.helpdesk.ticketmanager.dao;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Stores all data and values of a reactionstep directly in a database text field as
 * string shortcut-value table.
 */
@JsonData
public class ReaStepPersistenceUnit
{

    /**
     * shortcut-value table
     */
    private HashMap<String,String> fields;

    /**
     * An empty object is created in extreme cases ( probably only JSON serialization issues ). The most
     * of the time a call to the constructor should be preferred to call this.
     */
    private ReaStepPersistenceUnit()
    {
    }

    /**
     * map of DAO-serializable objects
     */
    public ReaStepPersistenceUnit( HashMap<String,String> fields )
    {
        // The map is kept as given; a null map shows up as an empty one through getFields.
        this.fields = fields;
    }

    /**
     * For this DataObject it is maybe only important to not crash during de-serialization/creation
     * of the object.<br>
     * If something was corrupted it should be enough to restore a ReaStep with a empty field set,
     * since a complex field set ( example: FormManager ) is considered as implementation dependent
     * and should handle non-existing as "no fields".
     *
     * @return a fully functional data object without fields
     */
    public static ReaStepPersistenceUnit createReplacementForCorruptedData()
    {
        // The private constructor leaves fields null, which getFields turns into an empty map.
        return new ReaStepPersistenceUnit();
    }

    public HashMap<String, String> getFields()
    {
        // A null map gives a fresh empty map on each call, so anything put into it is lost; a
        // non-null map is returned as the live stored instance.
        return fields == null ? new HashMap<>() : fields;
    }
}
