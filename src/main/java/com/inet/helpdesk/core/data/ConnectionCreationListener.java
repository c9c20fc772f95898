/*
 * Declares one callback with no arguments and no return value, so implementers receive no
 * connection or other data.
 */
package com.inet.helpdesk.core.data;

@SuppressWarnings( "javadoc" )
public interface ConnectionCreationListener
{

    void connectionCreated();
}
