package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.data.TableOptionsIntermediateWriter;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nullable;

public class DefaultValueManagerImpl implements DefaultValuesManager {

    /**
     * The index is the identification setting read from the database: 0 means manual entry with no
     * field, 1 to 4 take the value from the given user field.
     */
    private static final UserField[] IDENTIFIER_FIELD_SETTINGS = new UserField[]{
                                                                                 null, // manuell
                                                                                 HDUsersAndGroups.FIELD_COMPUTER_NAME, // aus Kundenstamm:Computername

                                                                                 HDUsersAndGroups.FIELD_COST_CENTRE, // aus Kundenstamm:Kostenstelle

                                                                                 HDUsersAndGroups.FIELD_DEPARTMENT, // aus Kundenstamm:Abteilung

                                                                                 HDUsersAndGroups.FIELD_CUSTOM_1   // aus Kundenstamm:Text1 (frei wählbar)
    };

    private Integer prioDefault;

    /**
     * Stays 0 (no SLA) if loading fails before the value is read.
     */
    private Integer     slaSettings = 0;
    public int              spezFeld_Def;

    public static DefaultValueManagerImpl getInstance() {
        return (DefaultValueManagerImpl)ServerPluginManager.getInstance().getSingleInstance( DefaultValuesManager.class );
    }

    /**
     * Loads the manager. If no connection is provided, a new database
     * connection is opened and closed after the data is loaded.
     *
     * @param con the database connection or null to open a new one and close it after usage.
     */
    public void init(Connection con)
    {
        // Tracks whether this method opened the connection, so that only a connection it opened is
        // closed; a caller's connection stays open.
        boolean conOpened = false;
        // load priority default and sla settings...
        Statement st = null;
        ResultSet rs = null;
        try
        {
        	if (con == null) {
        		// if no connection is provided we open a new connection and close it afterwards
                ConnectionFactory conFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
                con = conFactory.getConnection();
        		conOpened = true;
            }
            st = con.createStatement();
            rs = st.executeQuery( "SELECT PriID, PrioSelection FROM tblOptionen" );
            // Only the first row of the options table is used. When the table is empty, getInt
            // throws, and the SQLException is only logged.
            rs.next();
            prioDefault = rs.getInt( "PriID" );
            slaSettings = rs.getInt( "PrioSelection" ); // Prio aus Client/Kundenstammauswählen
        }
        catch( SQLException sqlex )
        {
        	HDLogger.error( sqlex );
        }
        finally
        {
            { try { if( rs != null ) rs.close(); } catch( Exception ex ) { HDLogger.error( ex ); } }
            { try { if( st != null ) st.close(); } catch( Exception ex ) { HDLogger.error( ex ); } }
        }
        // load identification type settings
        st = null;
        rs = null;
        try
        {
            // The second query runs even if the first failed, on the same connection.
            st = con.createStatement();
            rs = st.executeQuery( "SELECT Selektion FROM tblSettings WHERE tblSettings.SetID = 13" );
            rs.next();
            // Later used as an index into IDENTIFIER_FIELD_SETTINGS, so it must be between 0 and
            // 4.
            spezFeld_Def = rs.getInt( "Selektion" );
        }
        catch( SQLException sqlex )
        {
        	HDLogger.error( sqlex );
        }
        finally
        {
            { try { if( rs != null ) rs.close(); } catch( Exception ex ) { HDLogger.error( ex ); } }
            { try { if( st != null ) st.close(); } catch( Exception ex ) { HDLogger.error( ex ); } }
        }
        
        if (conOpened) {
        	try {
        	    con.close();
        	}
        	catch(Exception ex) {
        		HDLogger.error( ex );
        	}
        }
        // make sure that the MandatoryFieldsManagerImpl has the right settings
        MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
    }

    /**
     * Gives the priority id which should be set initially in the
     * create ticket dialog.
     *
     * @return the default priority id or null if none is set.
     */
    @Override
    public Integer getPriorityDefault()
    {
        return prioDefault;
    }

    /**
     * Gives true if SLA settings are active and should be taken into
     * account when setting the priority.
     *
     * @return true if SLA settings should be used.
     * @see #getSlaSettings()
     */
    @Override
    public boolean hasSlaSettings()
    {
        // Any positive value counts as active, while getDefaultPriorityID only acts on 1 and 2.
        return slaSettings > 0;
    }

    /**
     * Gives the SLA setting, which has the meaning
     * <ul>
     * <li>0 - no sla use</li>
     * <li>1 - take sla priority from location entry</li>
     * <li>2 - take sla priority from user group entry</li>
     * </ul>
     *
     * @return the SLA settings.
     */
    @Override
    public Integer getSlaSettings()
    {
        return slaSettings;
    }

	@Override
	public UserField<String> getFieldForIdentifierValue() {
		// Returns null for manual mode (0); values outside 0 to 4 throw
		// ArrayIndexOutOfBoundsException.
		return IDENTIFIER_FIELD_SETTINGS[spezFeld_Def];
	}

	/**
	 * Gives the default priority id to be set in e.g. the create ticket dialog.
	 * 
	 * @param userAccount the owner of the ticket. Can be null to get the default value directly.
	 * 
	 * @return the default priority id or null.
	 */
	@Override
	public Integer getDefaultPriorityID(UserAccount userAccount) {
		Integer slaPrid = null;

		// The SLA priority comes from the user's location (1) or user group (2). Any missing link
		// in the chain falls back to the global default.
		if (slaSettings == 1) {
			if (userAccount != null) {
				Integer locationID = userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
				if (locationID != null) {
					LocationVO location = LocationManager.getInstance().get(locationID);
					if (location != null) {
						slaPrid = location.getSLA_PriID();
					}
				}
			}
		} else if (slaSettings == 2) {
			if (userAccount != null) {
				Integer usergroupID = userAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
				if (usergroupID != null) {
					UserGroupVO userGroup = UserGroupVOManager.getInstance().get(usergroupID);
					if (userGroup != null) {
						slaPrid = userGroup.getSLAID();
					}
				}
			}
		}
		
		if (slaPrid != null) {
			PriorityVO privo = PriorityManager.getInstance().get(slaPrid);
			// A deleted or unknown SLA priority is ignored in favour of the default.
			if (privo != null && !privo.isDeleted()) {
				return slaPrid;
			}
		}
		return getPriorityDefault();
	}
	
	/**
	 * Each config change also updates the field default and writes the value to the options table
	 * through the intermediate writer.
	 */
	private static final ConfigValue<Integer> DEFAULT_USER_LOCATION_ID = new ConfigValue<Integer>( HDConfigKeys.DEFAULT_USER_LOCATION_ID ) {
	    @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException {
	        super.setValue( strValue );
	        HDUsersAndGroups.FIELD_LOCATION_ID.setDefaultValue( get() );
	        TableOptionsIntermediateWriter.of( TableOptionsIntermediateWriter.Option.USER_LOCATION )
	        .updateField( get() );
        }
	};

	
    private static final ConfigValue<Integer> DEFAULT_TICKET_ITIL_ID = new ConfigValue<Integer>( HDConfigKeys.DEFAULT_TICKET_ITIL_ID ) {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException {
            super.setValue( strValue );
            Tickets.FIELD_ITIL_ID.setDefaultValue( get() );
            // The ITIL default affects mandatory-field rules, so that manager is told its settings
            // may have changed.
            MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
            TableOptionsIntermediateWriter.of( TableOptionsIntermediateWriter.Option.TICKET_ITIL )
                            .updateField( get() );
        }
    };
}
