package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;

import java.util.Arrays;
import java.util.List;

/**
 * Contains all information of a import configuration.
 *
 */
@JsonData
public class UserImportConfigInfo
{

    private String uid;

    private DataImportSchedule schedule;

    private boolean alle;

    private boolean reaktivieren;

    private boolean loeschen;

    private boolean supporterLoeschen;

    private boolean useUserSyntax;

    private String userSyntax;

    private String tabelle;

    private String selectionColumns;

    private String defaultSnColumn;

    private String supervisorColumn;

    private String ldapAndSyntax;

    private String name;

    private boolean ldap;

    private String connectionName;

    /**
     * Create new user import configuration.
     */
    public UserImportConfigInfo()
    {
        // Defaults are empty strings rather than null, so the getters return "" until a value is
        // set. The schedule also starts out non-null.
        schedule = new DataImportSchedule();
        selectionColumns = "";
        defaultSnColumn = "";
        supervisorColumn = "";
        ldapAndSyntax = "";
        connectionName = "";
    }

    /**
     * @return A schedule for user import execution.
     */
    public DataImportSchedule getSchedule()
    {
        return schedule;
    }

    /**
     * Set the schedule for execution of user import configuration.
     * @param schedule the schedule
     */
    public void setSchedule( DataImportSchedule schedule )
    {
        this.schedule = schedule;
    }

    /**
     * @see #setAlle(boolean)
     * @return true means all available entries in the table are import, its still possible to select entries, if the
     *         table is shown in dialog.
     */
    public boolean isAlle()
    {
        return alle;
    }

    /**
     * Set to true to import all data from the source, use false to select the entries that wants to be imported.
     * @param alle import state
     */
    public void setAlle( boolean alle )
    {
        this.alle = alle;
    }

    /**
     * Set whether beside account creation also account activation should be done.
     * @return true to active the account, use false to just create the account depending on the state in the data
     *         source.
     * @see #setReaktivieren(boolean)
     */
    public boolean isReaktivieren()
    {
        return reaktivieren;
    }

    /**
     * Activate a disabled account. If this option is used, existing account will get active
     * if the data source shows that this account is active.
     * @param reaktivieren the new state
     */
    public void setReaktivieren( boolean reaktivieren )
    {
        this.reaktivieren = reaktivieren;
    }

    /**
     * @see #setLoeschen(boolean)
     * @return true means disable the user account
     */
    public boolean isLoeschen()
    {
        return loeschen;
    }

    /**
     * Disable the import account if the option to delete also account is selected.
     * @param loeschen the new state
     */
    public void setLoeschen( boolean loeschen )
    {
        this.loeschen = loeschen;
    }

    /**
     * @see #setSupporterLoeschen(boolean)
     * @return true means that available supporter rights are removed for these accounts.
     */
    public boolean isSupporterLoeschen()
    {
        return supporterLoeschen;
    }

    /**
     * If user is disabled remove the supporter rights.
     * @param supporterLoeschen the new state
     */
    public void setSupporterLoeschen( boolean supporterLoeschen )
    {
        this.supporterLoeschen = supporterLoeschen;
    }

    /**
     * @see #setUseUserSyntax(boolean)
     * @return true means use the syntax convert method.
     */
    public boolean isUseUserSyntax()
    {
        return useUserSyntax;
    }

    /**
     * Set to true, to use the syntax conversion syntax processing.
     * @param useUserSyntax true or false
     * @see #setUserSyntax(String) for the syntax used.
     */
    public void setUseUserSyntax( boolean useUserSyntax )
    {
        this.useUserSyntax = useUserSyntax;
    }

    /**
     * @see #setUserSyntax(String)
     * @return the current syntax defined.
     */
    public String getUserSyntax()
    {
        return userSyntax;
    }

    /**
     * Set the syntax to should be used to as the user name if the option to user syntax conversion is used.
     * @param userSyntax the syntax to use
     * @see #setUseUserSyntax(boolean)
     */
    public void setUserSyntax( String userSyntax )
    {
        this.userSyntax = userSyntax;
    }

    /**
     * @see #setTable(String)
     * @return the current table choosen.
     */
    public String getTable()
    {
        return tabelle;
    }

    /**
     * Set the table to use in the datan source. Table means any type of selection possible of the underlying repository.
     * @param table the name of table, the column names will be read with #getSelectionColumns().
     */
    public void setTable( String table )
    {
        this.tabelle = table;
    }

    /**
     * Read the selected entries.
     * @return the list of entries stored.
     */
    public String getSelektionList()
    {
        return selectionColumns;
    }

    /**
     * Set the list of entries to select.
     * @param selektionList ensure that this property is not called directly, but generated from list of entries.
     */
    public void setSelektionList( String selektionList )
    {
        this.selectionColumns = selektionList;
    }

    /**
     * Read the selected list.
     * @return the selected columns.
     */
    public List<String> getSelectionColumns()
    {
        if( selectionColumns == null )
        {
            return null;
        }
        // The columns are joined with "<>", so "a<>b" gives ["a", "b"]. An empty string gives [""]
        // rather than an empty list. The returned list is fixed-size, so adding to it throws.
        String[] parts = selectionColumns.split( "<>" );
        return Arrays.asList( parts );
    }

    /**
     * Set the list of selected entries. If a entry is not in the current table, then the selection of this column
     * will be ignored.
     * @param columns new column names to select.
     */
    public void setSelectionColumns( List<String> columns )
    {
        // This is the inverse of getSelectionColumns: ["a", "b"] becomes "a<>b" and an empty list
        // becomes "". A column name containing "<>" would be split apart when read back. A null
        // list throws.
        StringBuilder b = new StringBuilder();
        for( int i = 0; i < columns.size(); i++ )
        {
            String col = columns.get( i );
            if( i > 0 )
            {
                b.append( "<>" );
            }
            b.append( col );
        }
        this.selectionColumns = b.toString();
    }

    /**
     * @see #setDefaultSnColumn(String)
     * @return get the current name of the column (accoding to locale) or null.
     */
    public String getDefaultSnColumn()
    {
        return defaultSnColumn;
    }

    /**
     * Set the column name that contains the default service node selection.
     * @param defaultSnColumn one of the imported columns
     */
    public void setDefaultSnColumn( String defaultSnColumn )
    {
        this.defaultSnColumn = defaultSnColumn;
    }

    /**
     * @see #setSupervisorColumn(String)
     * @return this is null or the choosen column that is the supervisor.
     */
    public String getSupervisorColumn()
    {
        return supervisorColumn;
    }

    /**
     * Set the supervisor column if a column provides the supervisor info
     * as a user name or user account number.
     * @param supervisorColumn null or the column that contains the supervisor
     */
    public void setSupervisorColumn( String supervisorColumn )
    {
        this.supervisorColumn = supervisorColumn;
    }

    /**
     * @see #setLdapAndSyntax(String)
     * @return the search expression. The ldap search is "(finalSyntax&(ldapAndSyntax=user-Name))"
     */
    @Deprecated
    public String getLdapAndSyntax()
    {
        return ldapAndSyntax;
    }

    /**
     * Set the syntax that is defined in supervisor to find each sequence that refers a supervisor in the ldap
     * directory.
     * @param ldapAndSyntax a syntax that must match for the supervisor id.
     * @deprecated
     */
    @Deprecated
    public void setLdapAndSyntax( String ldapAndSyntax )
    {
        this.ldapAndSyntax = ldapAndSyntax;
    }

    /**
     * @see #setName(String)
     * @return the name can be human readable (is not used internal)
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set name for the configuration or null to use generate the name.
     * @param name new name to set
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @see #setLdap(boolean)
     * @return true means the imported source is ldap, false means the source should be a sql database.
     */
    public boolean isLdap()
    {
        return ldap;
    }

    /**
     * Set to true, if the ldap directory is used, check #getConnectionName() that contains the connection name.
     * @param ldap the new state
     */
    public void setLdap( boolean ldap )
    {
        this.ldap = ldap;
    }

    /**
     * GEt the connection name.
     * @return the readed connection.
     */
    public String getConnectionName()
    {
        return connectionName;
    }

    /**
     * Set new connection name. The connection should be one that is needed and existing in the default
     * {@link com.inet.config.structure.sharedproperties.DbConnectionConfig}.
     * @param connectionName the new name.
     * @see DatabaseConnections
     */
    public void setConnectionName( String connectionName )
    {
        this.connectionName = connectionName;
    }

    /**
     * Set the unique id for this configuration. The unique id should be random created but should not change on any
     * update of the config file.
     * @param uid unique random id or null to generate a new unique one.
     */
    public void setUid( String uid )
    {
        this.uid = uid;
    }

    /**
     * @return the unique id (random generated) but should not change on any update.
     */
    public String getUid()
    {
        return uid;
    }

    /**
     * Provide mapping from old schedule option to new {@link DataImportSchedule}.
     * @param timeOption the time options.
     * @return a schedule.
     */
    public DataImportSchedule mapOldSchedule( String timeOption )
    {
        // The old format is "<main><separator><sub>". The first character is the main option and
        // everything from the third character on is the sub option, so "3;7" means daily at hour 7
        // and "4;2" means weekly on Wednesday at hour 3. An empty string means manual. Input of
        // one or two characters, or with non-numeric parts, throws.
        DataImportSchedule schedule = new DataImportSchedule();
        if( timeOption.length() == 0 )
        {
            schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
            return schedule;
        }
        int mainTimeOption = Integer.parseInt( timeOption.substring( 0, 1 ) );
        // The sub option is parsed even when the main option ignores it, so it must be numeric for
        // every main option.
        int subTimeOption = Integer.parseInt( timeOption.substring( 2 ) );
        switch( mainTimeOption )
        {
            case 1:
                // For half-hourly and hourly runs the sub option is not used.
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HALFHOUR );
                break;
            case 2:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HOURLY );
                break;
            case 3:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.DAILY );
                schedule.setHourOfDay( subTimeOption );
                break;
            case 4:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.WEEKLY );
                // Weekday codes 1 to 6 map to Tuesday through Sunday. Every other number,
                // including 0, maps to Monday.
                switch( subTimeOption )
                {
                    case 1:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.TUESDAY );
                        break;
                    case 2:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.WEDNESDAY );
                        break;
                    case 3:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.THURSDAY );
                        break;
                    case 4:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.FRIDAY );
                        break;
                    case 5:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SATURDAY );
                        break;
                    case 6:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SUNDAY );
                        break;
                    default:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.MONDAY );
                }
                // Weekly runs are fixed to hour 3.
                schedule.setHourOfDay( 3 );
                break;
            default:
                // Any unknown main option falls back to manual with no sub option.
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
                schedule.setSubImportTimeOption( null );
                schedule.setHourOfDay( 3 );
                break;
        }

        return schedule;
    }
}
