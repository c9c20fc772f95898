package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;

/**
 * <b>Name: UserDataSet</b><br> This class is a little DataObject. It only contains some
 * information of the User Objects.<br>
 *
 */
@JsonData
public class UserDataSet
{
    private int usrId;

    private int usrGroupId;

    /**
     * Backs getLocationId and setLocationId. No accessor uses the customerId name.
     */
    private int customerId;

    /**
     * Only a stored flag. Nothing in this class hides or clears other data when it is true.
     */
    private boolean deleted;

    private String username;

    private String lastname;

    private String firstname;

    private String email;

    private String telefon;

    private String department;

    private String room;

    private String costcenter;

    /**
     * Six customization fields here, while NewTicketData has five.
     */
    private String customizationField1;
    private String customizationField2;
    private String customizationField3;
    private String customizationField4;
    private String customizationField5;
    private String customizationField6;

    private String computername;

    private String languageKey;

    /**
     * Stored and returned by reference. A caller that edits the array returned by getUserSettings
     * changes this object.
     */
    private byte[] userSettings;

    /**
     * Three independent values with no shared constraint. Negative values are accepted.
     */
    private double lumpSumValue1;
    private double lumpSumValue2;
    private double lumpSumValue3;

    /**
     * Creates an empty data set.
     */
    public UserDataSet()
    {
    }

    /**
     * @return username of the user
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * @param username username
     */
    public void setUsername( String username )
    {
        this.username = username;
    }

    /**
     * @return Surname of the user
     */
    public String getLastname()
    {
        return lastname;
    }

    /**
     * @param lastname Surname
     */
    public void setLastname( String lastname )
    {
        this.lastname = lastname;
    }

    /**
     * @return First name of the user
     */
    public String getFirstname()
    {
        return firstname;
    }

    /**
     * @param firstname First name
     */
    public void setFirstname( String firstname )
    {
        this.firstname = firstname;
    }

    /**
     * @return Database row id of the user
     */
    public int getUsrId()
    {
        return usrId;
    }

    /**
     * @param usrId Database row id
     */
    public void setUsrId( int usrId )
    {
        this.usrId = usrId;
    }

    /**
     * @return Assigned location id
     */
    public int getLocationId()
    {
        return customerId;
    }

    /**
     * @param customerId Assigned location id
     */
    public void setLocationId( int customerId )
    {
        this.customerId = customerId;
    }

    /**
     * @return assigned usergroupId
     */
    public int getUsergroupId()
    {
        return usrGroupId;
    }

    /**
     * @param usrGroupId User group id
     */
    public void setUsergroupId( int usrGroupId )
    {
        this.usrGroupId = usrGroupId;
    }

    /**
     * @return telefon number
     */
    public String getTelefon()
    {
        return telefon;
    }

    /**
     * @param telefon telefon number
     */
    public void setTelefon( String telefon )
    {
        this.telefon = telefon;
    }

    /**
     * @return assigned department
     */
    public String getDepartment()
    {
        return department;
    }

    /**
     * @param department department
     */
    public void setDepartment( String department )
    {
        this.department = department;
    }

    /**
     * @return assigned costcenter
     */
    public String getCostcenter()
    {
        return costcenter;
    }

    /**
     * @param costcenter costcenter
     */
    public void setCostcenter( String costcenter )
    {
        this.costcenter = costcenter;
    }

    /**
     * @return customization field
     */
    public String getCustomizationField1()
    {
        return customizationField1;
    }

    /**
     * @param customizationField customization field
     */
    public void setCustomizationField1( String customizationField )
    {
        this.customizationField1 = customizationField;
    }

    /**
     * @return customization field
     */
    public String getCustomizationField2()
    {
        return customizationField2;
    }

    /**
     * @param customizationField customization field
     */
    public void setCustomizationField2( String customizationField )
    {
        this.customizationField2 = customizationField;
    }

    /**
     * @return customization field
     */
    public String getCustomizationField3()
    {
        return customizationField3;
    }

    /**
     * @param customizationField customization field
     */
    public void setCustomizationField3( String customizationField )
    {
        this.customizationField3 = customizationField;
    }

    /**
     * @return customization field
     */
    public String getCustomizationField4()
    {
        return customizationField4;
    }

    /**
     * @param customizationField customization field
     */
    public void setCustomizationField4( String customizationField )
    {
        this.customizationField4 = customizationField;
    }

    /**
     * @return customization field
     */
    public String getCustomizationField5()
    {
        return customizationField5;
    }

    /**
     * @param customizationField customization field
     */
    public void setCustomizationField6( String customizationField )
    {
        this.customizationField6 = customizationField;
    }

    /**
     * @return customization field
     */
    public String getCustomizationField6()
    {
        return customizationField6;
    }

    /**
     * @param customizationField customization field
     */
    public void setCustomizationField5( String customizationField )
    {
        this.customizationField5 = customizationField;
    }

    /**
     * @return computername
     */
    public String getComputername()
    {
        return computername;
    }

    /**
     * @param computername computername
     */
    public void setComputername( String computername )
    {
        this.computername = computername;
    }

    /**
     * @return deleted
     */
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * @param deleted deleted
     */
    public void setDeleted( boolean deleted )
    {
        this.deleted = deleted;
    }

    /**
     * @return email
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * @param email email
     */
    public void setEmail( String email )
    {
        this.email = email;
    }

    /**
     * @return languageKey
     */
    public String getLanguageKey()
    {
        return languageKey;
    }

    /**
     * @param languageKey languageKey
     */
    public void setLanguageKey( String languageKey )
    {
        this.languageKey = languageKey;
    }

    /**
     * @return room
     */
    public String getRoom()
    {
        return room;
    }

    /**
     * @param room room
     */
    public void setRoom( String room )
    {
        this.room = room;
    }

    /**
     * @return getter lumpsum
     */
    public double getLumpSumValue1()
    {
        return lumpSumValue1;
    }

    /**
     * @param lumpSumValue setting lumpSumValue
     */
    public void setLumpSumValue1( double lumpSumValue )
    {
        this.lumpSumValue1 = lumpSumValue;
    }

    /**
     * @return getter lumpsum
     */
    public double getLumpSumValue2()
    {
        return lumpSumValue2;
    }

    /**
     * @param lumpSumValue setting lumpSumValue
     */
    public void setLumpSumValue2( double lumpSumValue )
    {
        this.lumpSumValue2 = lumpSumValue;
    }

    /**
     * @return getter lumpsum
     */
    public double getLumpSumValue3()
    {
        return lumpSumValue3;
    }

    /**
     * @param lumpSumValue setting lumpSumValue
     */
    public void setLumpSumValue3( double lumpSumValue )
    {
        this.lumpSumValue3 = lumpSumValue;
    }

    /**
     * @return getter userSettings
     */
    public byte[] getUserSettings()
    {
        return userSettings;
    }

    /**
     * @param userSettings setting user setting attributes
     */
    public void setUserSettings( byte[] userSettings )
    {
        this.userSettings = userSettings;
    }

}
