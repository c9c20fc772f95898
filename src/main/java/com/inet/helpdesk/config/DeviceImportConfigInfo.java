/*
 * Holds one device-import entry and builds it from legacy Properties. importFrom gives it a random
 * UID and keeps the three schedule keys in local holders. It sets connectionName directly and
 * writes every other key by reflection into the field with the lowercased key name. Only after all
 * keys are read is the schedule built with mapOldSchedule. Selection columns are stored as one
 * string joined with "<>".
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Info object with the data of one entry in the device config.
 */
@JsonData
public class DeviceImportConfigInfo
{
    /**
     * Set in importFrom from the key "indirekt"; true only for the text "true", in any letter
     * case.
     */
    private boolean indirekt;

    /**
     * Parsed with Integer.valueOf in importFrom; a non-numeric value is logged and the field keeps
     * 0.
     */
    private int gertyp;

    /**
     * The String fields start as "" so their getters return "" when a key is absent.
     */
    private String selektionusermain = "";

    private String selektionuserref1 = "";

    private String selektionuserref2 = "";

    private String selektionuserref3 = "";

    private String selektionlist = "";

    /**
     * Exposed through isDelete and setDelete.
     */
    private boolean loeschen;

    // reference to a schedule object
    private DataImportSchedule schedule;

    // the import source
    private String selektion1 = "";
    
    // the unique identifier of an entry
    private String uniqueident = "";
    
    // the UID of this import
    private String uid;

    /**
     * Like the other boolean fields, set only when the value is "true" in any letter case.
     */
    private boolean ldap;

    // the connection name for the assigned connection
    private String connectionName = "";

    /**
     * Creates a new DeviceImportConfigInfo object from the properties Value map.
     */
    public static DeviceImportConfigInfo importFrom(Properties importProps)
    {
        // before it is know whether the schedule is defined, we need to check zeit properties
        AtomicInteger mainTimeOption = new AtomicInteger(0);
        // -1 marks a missing zeit2; in the weekly case of mapOldSchedule it falls to Monday.
        AtomicInteger subTimeOption = new AtomicInteger(-1);
        AtomicReference<String> specialTimeOption = new AtomicReference<>("");
        
        DeviceImportConfigInfo info = new DeviceImportConfigInfo();
        info.setUid( UUID.randomUUID().toString() );
        // Properties iteration order is not fixed, so the time values are only collected here and
        // turned into a schedule after the loop.
        importProps.entrySet().stream().forEach( e -> {
            // Lowercasing matches the all-lowercase field names, e.g. "Selektion1" finds
            // selektion1. A key "uid" would replace the random UID set above.
            String key = ((String)e.getKey()).toLowerCase();
            if( "zeit1".equalsIgnoreCase( key ) )
            {
                // A non-numeric zeit1 or zeit2 throws NumberFormatException, which is not caught
                // here and ends importFrom.
                mainTimeOption.set( Integer.valueOf( (String)e.getValue() ) );
            }
            else if( "zeit2".equalsIgnoreCase( key ) )
            {
                subTimeOption.set( Integer.valueOf( (String)e.getValue()) );
            }
            else if( "specialTimeIntervalOption".equalsIgnoreCase( key ) )
            {
                specialTimeOption.set( (String)e.getValue() );
            }
            else if( "connectionName".equalsIgnoreCase( key ) )
            {
                // Needs its own branch because the lowercased key "connectionname" matches no
                // field, while the field is named connectionName.
                info.setConnectionName( (String)e.getValue() );
            }
            else
            {
                // assign values via reflection to keep it manageable
                // assumption: each key has a field of the same name
                try
                {
                    Field field = DeviceImportConfigInfo.class.getDeclaredField(key);
                    if (field.getType() == Integer.TYPE)
                    {
                        try
                        {
                            field.setInt(info, Integer.valueOf((String)e.getValue()));
                        }
                        catch (NumberFormatException exc)
                        {
                            HDLogger.error(exc);
                        }
                    }
                    else if (field.getType() == Boolean.TYPE)
                    {
                        field.setBoolean(info, "true".equalsIgnoreCase( (String)e.getValue() ));
                    }
                    else
                    {
                        // Any other field type receives the raw property value, so String fields
                        // get the text unchanged.
                        field.set(info, e.getValue());
                    }
                }
                catch( NoSuchFieldException ex )
                {
                    // Keys without a matching field are ignored and only logged at debug level.
                    HDLogger.debug("while reading device config: unknown/unnecessary field " + key);
                }
                catch( IllegalAccessException ex )
                {
                    HDLogger.error(ex);
                }
            }
        } );
        
        // set the schedule after reading all keys
        info.setSchedule( mapOldSchedule( mainTimeOption.get(), subTimeOption.get(), specialTimeOption.get() ) );

        return info;
    }

    public int getGerTyp()
    {
        return gertyp;
    }

    public void setGerTyp(int gertyp)
    {
        this.gertyp = gertyp;
    }

    public boolean isIndirekt()
    {
        return indirekt;
    }

    public void setIndirekt(boolean indirekt)
    {
        this.indirekt = indirekt;
    }

    public String getSelektionUserMain()
    {
        return selektionusermain;
    }

    public void setSelektionUserMain(String selektionusermain)
    {
        this.selektionusermain = selektionusermain;
    }

    /**
     * The three indirect-user accessors are backed by selektionuserref1, selektionuserref2 and
     * selektionuserref3, in that order, which are the names importFrom matches by reflection.
     */
    public String getIndirectUserReferenceObject()
    {
        return selektionuserref1;
    }

    public void setIndirectUserReferenceObject(String selectionuserref1)
    {
        this.selektionuserref1 = selectionuserref1;
    }

    public String getIndirectUserKeyReference()
    {
        return selektionuserref2;
    }

    public void setIndirectUserKeyReference(String indirectUserKeyReference)
    {
        this.selektionuserref2 = indirectUserKeyReference;
    }

    public String getIndirectUsernameReference()
    {
        return selektionuserref3;
    }

    public void setIndirectUsernameReference(String selektionUserRef3)
    {
        this.selektionuserref3 = selektionUserRef3;
    }

    public String getSelektionList()
    {
        return selektionlist;
    }

    public void setSelektionList(String selektionList)
    {
        this.selektionlist = selektionList;
    }

    public boolean isDelete()
    {
        return loeschen;
    }

    public void setDelete(boolean delete)
    {
        this.loeschen = delete;
    }

    public DataImportSchedule getSchedule()
    {
        return schedule;
    }

    public void setSchedule(DataImportSchedule schedule)
    {
        this.schedule = schedule;
    }

    /**
     * Backed by selektion1.
     */
    public String getImportSource()
    {
        return selektion1;
    }

    public void setImportSource(String importSource)
    {
        this.selektion1 = importSource;
    }

    /**
     * @return the uniqueident
     */
    public String getUniqueIdent() {
        return uniqueident;
    }

    /**
     * @param uniqueIdent the uniqueident to set
     */
    public void setUniqueIdent(String uniqueIdent) {
        this.uniqueident = uniqueIdent;
    }

    public String getConnectionName()
    {
        return connectionName;
    }

    public void setConnectionName(String connectionName)
    {
        this.connectionName = connectionName;
    }

    /**
     * Returns the selection columns, split at "&lt;&gt;".
     * 
     * @return the columns or null
     */
    public List<String> getSelectionColumns()
    {
        if( selektionlist == null )
        {
            return null;
        }
        // split drops trailing empty parts: "a<>b" gives [a, b], "a<>" gives [a], and "" gives one
        // empty element. The list from Arrays.asList has a fixed size.
        String[] parts = selektionlist.split("<>");
        return Arrays.asList(parts);
    }

    /**
     * Sets the selection columns, joined with "&lt;&gt;".
     * 
     * @param columns the columns
     */
    public void setSelectionColumns(List<String> columns)
    {
        // The inverse of getSelectionColumns: [a, b] becomes "a<>b" and an empty list becomes "".
        // A null element is appended as the text "null".
        StringBuilder b = new StringBuilder();
        for( int i = 0; i < columns.size(); i++ )
        {
            String col = columns.get(i);
            if( i > 0 )
            {
                b.append("<>");
            }
            b.append(col);
        }

        selektionlist = b.toString();
    }

    public boolean isLdap()
    {
        return ldap;
    }

    public void setLdap(boolean ldap)
    {
        this.ldap = ldap;
    }

    public void setUid( String uid )
    {
        this.uid = uid;
    }

    public String getUid()
    {
        return uid;
    }

    /**
     * Map an old schedule one to the schedule object
     * 
     * @param mainTimeOption
     * @param subTimeOption
     * @param specialTimeOption 
     * @return the schedule
     */
    public static DataImportSchedule mapOldSchedule(int mainTimeOption, int subTimeOption, String specialTimeOption)
    {
        DataImportSchedule schedule = new DataImportSchedule();

        // 1 means daily, with subTimeOption as the hour of day. 2 means weekly at hour 3, where
        // subTimeOption 1 to 6 picks Tuesday to Sunday and any other value picks Monday. Any other
        // main option means manual at hour 3.
        switch( mainTimeOption )
        {
            case 1:
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.DAILY);
                schedule.setSubImportTimeOption(null);
                schedule.setHourOfDay(subTimeOption);
                break;
            case 2:
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.WEEKLY);
                switch( subTimeOption )
                {
                    case 1:
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.TUESDAY);
                        break;
                    case 2:
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.WEDNESDAY);
                        break;
                    case 3:
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.THURSDAY);
                        break;
                    case 4:
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.FRIDAY);
                        break;
                    case 5:
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.SATURDAY);
                        break;
                    case 6:
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.SUNDAY);
                        break;
                    default:
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.MONDAY);
                        break;
                }
                schedule.setHourOfDay(3);
                break;
            default:
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.MANUAL);
                schedule.setSubImportTimeOption(null);
                schedule.setHourOfDay(3);
                break;
        }
        
        // check whether a special time option is set
        if( specialTimeOption.length() > 0 ) {
            int minTime = 24;
            int maxTime = 0;
            
            String[] split = specialTimeOption.split( "<>" );
            for( String string : split )
            {
                // Each "<>"-separated part keeps only its digits and is clamped to 0..24. For
                // example "8h<>17<>30" gives 8, 17 and 24, so the range is 8 to 24. A digit string
                // beyond the int range throws NumberFormatException.
                string = string.replaceAll( "[^\\d]", "" );
                if( string.length() > 0 )
                {
                    int cTime = Integer.valueOf( string );
                    cTime = Math.min( Math.max( 0 , cTime ) , 24 );
                    maxTime = Math.max( maxTime , cTime );
                    minTime = Math.min( minTime , cTime );
                }
            }
            
            // After any number has been read, minTime is at most that number and maxTime at least
            // it, so both start values cannot remain. This branch therefore runs exactly when a
            // part contained digits; otherwise the schedule above is kept.
            if( minTime != 24 || maxTime != 0 )
            {
                // An hourly window replaces whatever main option was set above, using the smallest
                // and largest hours found.
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.HOURLY);
                schedule.setSubImportTimeOption(null);
                schedule.setHourOfDay(3);
                schedule.setStartHour(minTime);
                schedule.setEndHour(maxTime);
            }
        }
        
        return schedule;
    }
}
