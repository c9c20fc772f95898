package com.inet.helpdesk.shared.model.user;

import com.inet.helpdesk.shared.model.Field;

/**
 * getValue returns null for a missing field. User instead throws NullPointerException from the
 * three typed getters.
 */
public interface UserReadOnly
{

    /**
     * @return full name of the user
     */
    String getDisplayName();

    /**
     * @return unique name of the user
     */
    String getUserName();

    /**
     * @return intern database ID of the user
     */
    int getUserID();

    /**
     * @param <T> Type of the returned value
     * @param field the database field
     * @param dataClass Class instance of the returned value e.g. String.class
     * @return the value of the field or null
     */
    <T> T getValue( Field field, Class<T> dataClass );
}
