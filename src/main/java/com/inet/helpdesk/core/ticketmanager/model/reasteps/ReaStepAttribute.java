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
public abstract class ReaStepAttribute<VALUE> extends Field<VALUE> {

    /**
     * Without a default value the attribute defaults to null.
     */
    public ReaStepAttribute(String key) {
        this(key, null);
    }

    public ReaStepAttribute(String key, VALUE defaultValue) {
        super(key, defaultValue);
    }

    public ReaStepAttribute(SearchTag searchTag) {
        this(searchTag, null);
    }

    public ReaStepAttribute(SearchTag searchTag, VALUE defaultValue) {
        super(searchTag, defaultValue);
    }

}
