package com.inet.helpdesk.plugin.extensionpoint.abstracts;

import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * An abstract field is supposed to be filled with information from
 * contact. It has a label for the field and the value will be written to a column in the database table.
 * For example, this table can be a table of contacts or the values for a form of a ticket.
 * 
 *
 */
public abstract class FieldExtension extends AbstractExtension
{
    /**
     * Only the first four fields after this one are set by the constructor. All later fields keep
     * their Java defaults (null or false) until their setters are called.
     */
    private String labelText;

    private String dbColumnName;

    private int componentType;

    private int defaultComponentState;

    /**
     * Stays null unless setRpcCommand() is called.
     */
    private String rpcCommand;

    /**
     * Stays null unless setDataBuilderClass() is called, which is why getDataBuilderClass() may
     * return null.
     */
    private String dataBuilderClass;

    /**
     * Defaults to false, so an empty value is disallowed unless setEmptyValueAllowed(true) is
     * called.
     */
    private boolean emptyValueAllowed;

    private String customId;

    /**
     * Stays null unless setDefaultDataObject() is called.
     */
    private DataObjectDescription defaultDataObject;

    /**
     * The getter and setter for this field are named getTextButtonActionClass and
     * setTextButtonAction. There is no accessor named after the field.
     */
    private String actionClass;

    /**
     * 
     * @param extensionID the extensions id
     * @param labelText the label for the field
     * @param dbColumnName the column name for the database
     * @param componentType the component type
     * @param defaultComponentState the default component state
     * @see ComponentStateType
     */
    public FieldExtension( String extensionID, String labelText, String dbColumnName, int componentType,
                           int defaultComponentState )
    {
        // None of the arguments are validated. dbColumnName may be null when the field has no
        // database column.
        super( extensionID );
        this.labelText = labelText;
        this.dbColumnName = dbColumnName;
        this.componentType = componentType;
        // The component type and state are stored as plain ints. This class does not check their
        // range.
        this.defaultComponentState = defaultComponentState;
    }

    /**
     * @param rpcCommand the rpc command to be executed
     */
    public void setRpcCommand( String rpcCommand )
    {
        // Plain setter with no validation. Passing null clears the value.
        this.rpcCommand = rpcCommand;
    }

    /**
     * Sets the field to be empty allowed.
     * 
     * @param emptyValueAllowed boolean to set if empty value is allowed
     */
    public void setEmptyValueAllowed( boolean emptyValueAllowed )
    {
        // Plain setter. The flag is only stored here, and callers decide what an empty value
        // means.
        this.emptyValueAllowed = emptyValueAllowed;
    }

    /**
     * Get the label for the field.
     * 
     * @return the label text
     */
    public String getLabelText()
    {
        // Returns the label exactly as passed in. It is not translated here.
        return labelText;
    }

    /**
     * Get the database column name fot this field.
     * 
     * @return the name of the column or null if there is no database field for this value
     */
    public String getDbColumnName()
    {
        // Null means the field is not written to a database column.
        return dbColumnName;
    }

    /**
     * Get the component type of this field.
     * 
     * @return the component type
     * @see ComponentType
     */
    public int getComponentType()
    {
        // Returns the int passed to the constructor. It cannot change afterwards.
        return componentType;
    }

    /**
     * Get the default component state for this field.
     * 
     * @return the component state
     * @see ComponentState
     */
    public int getDefaultComponentState()
    {
        // Returns the int passed to the constructor. There is no setter.
        return defaultComponentState;
    }

    /**
     * Get the rpc command for this field.
     * 
     * @return the command
     */
    public String getRpcCommand()
    {
        // Null if setRpcCommand() was never called.
        return rpcCommand;
    }

    /**
     * Get if the field is allowed to be empty.
     * 
     * @return boolean if the field may also be empty
     */
    public boolean isEmptyValueAllowed()
    {
        // False unless setEmptyValueAllowed(true) was called.
        return emptyValueAllowed;
    }

    /**
     * Sets a custom id for the input component.
     * 
     * @param customId the custom id for the input component
     */
    public void setCustomId( String customId )
    {
        // Plain setter. Passing null makes getCustomId() report the id as unset.
        this.customId = customId;
    }

    /**
     * Gets the custom id from the input component.
     * 
     * @return a custom id for the input component. Returns null if not set
     */
    public String getCustomId()
    {
        // Null if setCustomId() was never called.
        return customId;
    }

    /**
     * Get the default data object to build default values for the field
     * 
     * @return the datadescription of the default values of the field
     */
    public DataObjectDescription getDefaultDataObject()
    {
        // Null if setDefaultDataObject() was never called.
        return defaultDataObject;
    }

    /**
     * Sets the default data object with {@link  DataObjectDescription}. Screens values will be set after init.
     * 
     * @param defaultDataObject the default data object desciprtion for the component
     */
    public void setDefaultDataObject( DataObjectDescription defaultDataObject )
    {
        // Only the reference is stored. Later changes to the passed object are visible through the
        // getter.
        this.defaultDataObject = defaultDataObject;
    }

    /**
     * Gets the actionclass, which will be invoked on ComponentType.TEXTBUTTON.
     * 
     * @return the class or null if not available
     */
    public String getTextButtonActionClass()
    {
        // Null if setTextButtonAction() was never called.
        return actionClass;
    }

    /**
     * Sets the actionclass, which is invoked on ComponentType.TEXTBUTTON.
     * 
     * @param textButtonActionClass the action for the button
     */
    public void setTextButtonAction( String textButtonActionClass )
    {
        // Stored in the field named actionClass.
        this.actionClass = textButtonActionClass;
    }

    /**
     * Sets the databuilder class for this field. Will be executed on setting the valuesupplier
     * on the component. MUST dataobjectlistener
     * 
     * @param dataBuilderClass the data builder tos et the data on the components
     */
    public void setDataBuilderClass( String dataBuilderClass )
    {
        // Plain setter that stores the class name only. Nothing is loaded or checked here.
        this.dataBuilderClass = dataBuilderClass;
    }

    /**
     * Get the data builder class to add on setting {@link ValueSupplier} for the field.
     * 
     * @return the class or null if no datafield is defined
     */
    public String getDataBuilderClass()
    {
        // Null if setDataBuilderClass() was never called.
        return dataBuilderClass;
    }
}
