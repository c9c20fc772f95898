package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.JsonData;

/**
 * Container for a primitive data. This is only used for RPC data when no other container class is for the data exists.
 */
@JsonData
public class PrimitiveWrapper {

    /**
     * Typed as Object so any single value can be carried where the RPC needs an object as
     * container.
     */
    private Object o;

    private PrimitiveWrapper() {
        // only for Json
    }

    /**
     * Wrap a primitive data.
     *
     * @param primitive the data that should be transferd
     */
    public PrimitiveWrapper(Object primitive) {
        o = primitive;
    }

    /**
     * Unwrap the primitive date.
     *
     * @return the primitve data
     */
    public Object getWrappedPrimitive() {
        return o;
    }

}
