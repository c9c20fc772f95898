package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * The settings of one free field: the query (and its database connection) that gives the selectable
 * values, and how values are chosen. Stored as an entry of {@link FreifeldSettingList}.
 */
@JsonData
public class FreifeldSetting
{
    private Freifeld     freifeld;

    /** the name of the database connection, null for the helpdesk database */
    private String       database;

    private String       queryName;

    private FreifeldType freifeldType = FreifeldType.Single;

    /**
     * For JSON.
     */
    @SuppressWarnings( "unused" )
    private FreifeldSetting()
    {
    }

    /**
     * Creates the settings of a free field with single selection and no query.
     *
     * @param freifeld the free field
     */
    public FreifeldSetting( Freifeld freifeld )
    {
        this.freifeld = freifeld;
    }

    /**
     * @return the free field
     */
    public Freifeld getFreifeld()
    {
        return freifeld;
    }

    /**
     * @return the name of the database connection of the query
     */
    public String getDatabase()
    {
        return database;
    }

    /**
     * @param database the name of the database connection of the query
     */
    public void setDatabase( String database )
    {
        this.database = database;
    }

    /**
     * @return the query that gives the values
     */
    public String getQueryName()
    {
        return queryName;
    }

    /**
     * @param queryName the query that gives the values
     */
    public void setQueryName( String queryName )
    {
        this.queryName = queryName;
    }

    /**
     * @return how values are chosen
     */
    public FreifeldType getFreifeldType()
    {
        return freifeldType;
    }

    /**
     * @param freifeldType how values are chosen
     */
    public void setFreifeldType( FreifeldType freifeldType )
    {
        this.freifeldType = freifeldType;
    }
}
