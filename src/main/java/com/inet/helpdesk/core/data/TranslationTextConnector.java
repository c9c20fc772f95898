package com.inet.helpdesk.core.data;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Interface for managing mask translation texts.
 */
public interface TranslationTextConnector
{
    /**
     * Saves new translation texts. Will cause the old ones to be deleted.
     * 
     * @param owner translation package to store texts for
     * @param language language to store texts for
     * @param data translation texts as "Key" - "Text" pairs
     * @throws SQLException in case of unsuccessful DB operation
     */
    public void saveTranslationTexts( String owner, String language, Map<String, String> data ) throws SQLException;

    /**
     * Retrieves the saved text from the database
     * 
     * @param owner the owner of the translation
     * @param language the language to load from the database
     * @param key the key of the text to be loaded
     * @return the translated text
     * @throws SQLException
     */
    public String getTranslationText( String owner, String language, String key ) throws SQLException;

    /**
     * Retrieves the saved texts from the database. The returned data maps the texts internal names (keys) to the actual
     * language specific texts.
     * 
     * @param owner translation package to retrieve texts for
     * @param language language to retrieve texts for
     * @return translation texts as "Key" - "Text" pairs
     * @throws SQLException in case of unsuccessful DB operation
     */
    public Map<String, String> getTranslationTexts( String owner, String language ) throws SQLException;

    /**
     * Deletes all saved translation texts for the given translation package.
     * 
     * @param owner translation package to delete texts for
     * @param language language to delete texts for
     * @throws SQLException
     */
    public void deleteTranslationTexts( String owner, String language ) throws SQLException;

    /**
     * Saves a single translation text for the given translation package.
     * 
     * @param owner translation package to store the text for
     * @param language language to store the text for
     * @param key the key of the translation text
     * @param translation the translaction text to store
     * @throws SQLException
     */
    public void saveTranslationText( String owner, String language, String key, String translation )
        throws SQLException;

    /**
     * Retrieves a list of configured language codes
     * 
     * @return a list of language codes
     * @throws SQLException
     */
    public List<String> getLanguages() throws SQLException;
}
