package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.Localization;

import java.util.List;

/**
 * Extension for plug-ins that add fields: gives the display names and maximum lengths of the fields and
 * the images of their values. Registered at the ServerPluginManager.
 */
public interface AdditionalFieldSetting
{
    /**
     * The name, display name and maximum length of an additional field.
     */
    interface FieldData
    {
        /**
         * @return the name (key) of the field
         */
        String getName();

        /**
         * @return the translated name of the field, null if none
         */
        String getDisplayName();

        /**
         * @return the maximum length of a value
         */
        int getMaxLength();
    }

    /**
     * Returns the fields of this extension.
     *
     * @param localization the translations for the language in question
     * @return the fields, can be null
     */
    List<FieldData> getFieldData( Localization localization );

    /**
     * Returns the image of a field value.
     *
     * @param fieldName the name of the field
     * @param typeId the type of the value
     * @param id the id of the value
     * @param stringKey the key of the value for fields with text keys, else null
     * @return the image name, null if this extension has none for the value
     */
    String getImageName( String fieldName, int typeId, int id, String stringKey );
}
