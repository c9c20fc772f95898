package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * One add-on of the client: the class to start, its dialog key, title, image, position, type, the
 * rights it needs and its parameter. Stored as an entry of {@link AddonConfigList}.
 */
@JsonData
public class AddonConfig
{
    private String className;

    private String dialogKey;

    private String executionParameter;

    private String imageFileName;

    private String position;

    private String requiredRights;

    private String title;

    private String type;

    /**
     * @param className the class of the add-on
     */
    public void setClassName( String className )
    {
        this.className = className;
    }

    /**
     * @param dialogKey the key of the add-on's dialog
     */
    public void setDialogKey( String dialogKey )
    {
        this.dialogKey = dialogKey;
    }

    /**
     * @param executionParameter the parameter for the execution
     */
    public void setExecutionParameter( String executionParameter )
    {
        this.executionParameter = executionParameter;
    }

    /**
     * @param imageFileName the image of the add-on
     */
    public void setImageFileName( String imageFileName )
    {
        this.imageFileName = imageFileName;
    }

    /**
     * @param position the position in the client
     */
    public void setPosition( String position )
    {
        this.position = position;
    }

    /**
     * @param requiredRights the rights a user needs for the add-on
     */
    public void setRequiredRights( String requiredRights )
    {
        this.requiredRights = requiredRights;
    }

    /**
     * @param title the title
     */
    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * @param type the type of the add-on
     */
    public void setType( String type )
    {
        this.type = type;
    }
}
