package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;

/**
 * Base class for the {@link Field}
 *
 * @param <VALUE> the class which represents the type of the field
 */
@InternalApi
public abstract class ReaStepField<VALUE> extends Field<VALUE> {

    /**
     * Without a default value the field defaults to null.
     */
    public ReaStepField(String key) {
        this(key, null);
    }

    public ReaStepField(String key, VALUE defaultValue) {
        super(key, defaultValue);
    }

    public ReaStepField(SearchTag searchTag) {
        this(searchTag, null);
    }

    public ReaStepField(SearchTag searchTag, VALUE defaultValue) {
        super(searchTag, defaultValue);
    }

}
