package com.inet.helpdesk.core.model.dataimport;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.data.DataImportConnector;

/**
 * A named entry of a connection type.
 */
@JsonData
public class ConnectionEntry {

    private DataImportConnector.ConnectionType connectionType;

    private String name;

    /**
     * Empty constructor.
     */
    public ConnectionEntry() {
    }

    /**
     * @param connectionType the type of the connection
     * @param name the name of the connection entry
     */
    public ConnectionEntry( DataImportConnector.ConnectionType connectionType, String name ) {
        // Both values are stored as given; neither is checked, so either may be null, as with the
        // empty constructor.
        this.connectionType = connectionType;
        this.name = name;
    }

    /**
     * Get the name of the connection entry.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Setters and the empty constructor let the JSON mapping fill the fields after construction.
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Get a connection type for a connection.
     * 
     * @return the connection type
     */
    public DataImportConnector.ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType( DataImportConnector.ConnectionType connectionType ) {
        this.connectionType = connectionType;
    }
}
