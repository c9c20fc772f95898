// Stand-in for the platform's com.inet.config.structure.provider.AbstractStructureProvider, written from its callers in this tree.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.lib.list.PairList;
import com.inet.permissions.Permission;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the structure providers: helpers that build properties from keys and values, translation from the bundle
 * "&lt;package of the provider&gt;.i18n.ConfigStructure", and the default behaviour (save the value into the
 * configuration, no conditions, no validation).
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    /**
     * Translates a key with the bundle of the provider; the key itself if there is no translation.
     * @param settings gives the language
     * @param key the key
     * @param args the arguments of the message
     * @return the text
     */
    public String translate( ConfigStructureSettings settings, String key, Object... args ) {
        return translate( settings.getLocale(), key, args );
    }

    /**
     * Translates a key with the bundle of the provider; the key itself if there is no translation.
     * @param locale the language
     * @param key the key
     * @param args the arguments of the message
     * @return the text
     */
    public String translate( Locale locale, String key, Object... args ) {
        String text = key;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle( getClass().getPackage().getName() + ".i18n.ConfigStructure",
                                                              locale == null ? Locale.getDefault() : locale, getClass().getClassLoader() );
            text = bundle.getString( key );
        } catch( MissingResourceException | NullPointerException e ) {
            // no translation
        }
        return args == null || args.length == 0 ? text : MessageFormat.format( text, args );
    }

    /**
     * @param settings gives the language
     * @return the group of the communication categories
     */
    protected ConfigGroup getCommunicationGroup( ConfigStructureSettings settings ) {
        return new ConfigGroup( 300, "categorygroup.communication", translate( settings, "categorygroup.communication" ) );
    }

    /**
     * Does nothing: no conditions.
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> actions, String categoryKey, boolean advanced, ConfigStructureSettings settings ) {
        // none
    }

    /**
     * Does nothing: all values are valid.
     */
    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions,
                          ConfigStructureSettings settings ) {
        // none
    }

    /**
     * Saves the value into the configuration.
     */
    @Override
    public SaveState save( String key, String value, ConfigStructureSettings settings ) {
        settings.save( key, value );
        return SaveState.SAVE;
    }

    /**
     * Does nothing: no actions of its own.
     */
    @Override
    public void action( String actionKey, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        // none
    }

    /**
     * @param categoryKey the key of a category
     * @return the icon of the category, null for none
     */
    public URL getCategoryIcon( String categoryKey ) {
        return null;
    }

    /**
     * @param advanced true in the advanced view
     * @param settings the settings
     * @return pairs of group key and category key that are hidden, null for none
     */
    public PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings ) {
        return null;
    }

    /**
     * @return the permissions needed to see the settings of this provider
     */
    public Permission[] getRequiredPermissions() {
        return new Permission[] { Permission.CONFIGURATION };
    }

    /**
     * @param key the key of a select property
     * @param filter the text typed so far
     * @param settings the settings
     * @return the options, null if this provider has none for the key
     */
    public List<LocalizedKey> getSelectValues( String key, String filter, ConfigStructureSettings settings ) {
        return null;
    }

    private static int next( Collection<ConfigProperty> configProperties ) {
        return configProperties.size() * 100;
    }

    private static String typeOf( ConfigKey key ) {
        Object value;
        try {
            value = key.getCurrent();
        } catch( RuntimeException e ) {
            value = null;
        }
        if( value instanceof Boolean ) {
            return "Boolean";
        }
        if( value instanceof Integer || value instanceof Long ) {
            return "FixNumber";
        }
        if( value instanceof Number ) {
            return "FloatNumber";
        }
        return "SimpleText";
    }

    /**
     * Adds a property for the key with the input type of the key's type.
     */
    protected void addTo( Collection<ConfigProperty> configProperties, ConfigKey key, ConfigStructureSettings settings ) {
        addTo( configProperties, key, typeOf( key ), settings, null );
    }

    /**
     * Adds a property for the key with the input type of the key's type and a placeholder.
     */
    protected void addTo( Collection<ConfigProperty> configProperties, ConfigKey key, ConfigStructureSettings settings, String placeholder ) {
        addTo( configProperties, key, typeOf( key ), settings, placeholder );
    }

    /**
     * Adds a property for the key with the given input type.
     */
    protected void addTo( Collection<ConfigProperty> configProperties, ConfigKey key, String type, ConfigStructureSettings settings ) {
        addTo( configProperties, key, type, settings, null );
    }

    /**
     * Adds a property for the key with the given input type and placeholder.
     */
    protected void addTo( Collection<ConfigProperty> configProperties, ConfigKey key, String type, ConfigStructureSettings settings, String placeholder ) {
        addTo( configProperties, key.getKey(), type, settings.getValue( key ), settings, placeholder );
    }

    /**
     * Adds a property (for example a label) with the value of the settings.
     */
    protected void addTo( Collection<ConfigProperty> configProperties, String key, String type, ConfigStructureSettings settings ) {
        addTo( configProperties, key, type, settings.getValue( key ), settings, null );
    }

    /**
     * Adds a property with the given value.
     */
    protected void addTo( Collection<ConfigProperty> configProperties, String key, String type, String value, ConfigStructureSettings settings ) {
        addTo( configProperties, key, type, value, settings, null );
    }

    /**
     * Adds a property with the given value and placeholder.
     */
    protected void addTo( Collection<ConfigProperty> configProperties, String key, String type, String value, ConfigStructureSettings settings,
                          String placeholder ) {
        configProperties.add( new ConfigProperty( next( configProperties ), key, type, translate( settings, key ), value, null, placeholder ) );
    }

    /**
     * Adds a check box for the key.
     */
    protected void addBooleanTo( Collection<ConfigProperty> configProperties, ConfigKey key, ConfigStructureSettings settings ) {
        configProperties.add( new BooleanConfigProperty( next( configProperties ), key.getKey(), "Boolean", translate( settings, key.getKey() ), null, null,
                                                         settings.getValue( key ) ) );
    }

    /**
     * Adds a check box "key.bit" for one bit of an integer value.
     */
    protected void addBitMaskTo( Collection<ConfigProperty> configProperties, ConfigKey configKey, ConfigStructureSettings settings, int bitMask ) {
        addBit( configProperties, configKey, settings, bitMask, false );
    }

    /**
     * Adds a check box "key.bit" for one bit of an integer value that is checked while the bit is not set.
     */
    protected void addFlippedBitMaskTo( Collection<ConfigProperty> configProperties, ConfigKey configKey, ConfigStructureSettings settings, int bitMask ) {
        addBit( configProperties, configKey, settings, bitMask, true );
    }

    private void addBit( Collection<ConfigProperty> configProperties, ConfigKey configKey, ConfigStructureSettings settings, int bitMask, boolean flipped ) {
        int value;
        try {
            value = Integer.parseInt( settings.getValue( configKey ).trim() );
        } catch( RuntimeException e ) {
            value = Integer.parseInt( configKey.getDefault() );
        }
        boolean set = ( value & bitMask ) == bitMask;
        String key = configKey.getKey() + "." + bitMask;
        configProperties.add( new BooleanConfigProperty( next( configProperties ), key, "Boolean", translate( settings, key ), null, null,
                                                         String.valueOf( set != flipped ) ) );
    }

    /**
     * Adds a selection.
     */
    protected void addSelectTo( Collection<ConfigProperty> configProperties, String key, String value, String type, ConfigStructureSettings settings,
                                List<LocalizedKey> options ) {
        configProperties.add( new SelectConfigProperty( next( configProperties ), key, type, translate( settings, key ), value, null, options ) );
    }

    /**
     * Adds a selection for the key with its value.
     */
    protected void addSelectTo( Collection<ConfigProperty> configProperties, ConfigKey key, ConfigStructureSettings settings, List<LocalizedKey> options ) {
        addSelectTo( configProperties, key.getKey(), settings.getValue( key ), typeOf( key ), settings, options );
    }

    /**
     * Adds a table with columns of equal width.
     */
    protected void addTableTo( Collection<ConfigProperty> configProperties, String key, String type, ConfigStructureSettings settings, List<String[]> rows,
                               ConfigAction[] actions, ConfigProperty[] columns ) {
        int[] sizes = new int[columns.length];
        Arrays.fill( sizes, columns.length == 0 ? 100 : 100 / columns.length );
        configProperties.add( new TableConfigProperty( next( configProperties ), key, type, translate( settings, key ), null, rows, columns, sizes, actions,
                                                       null ) );
    }

    /**
     * Adds a number that can be entered in one of the units.
     */
    protected void addUnitTo( Collection<ConfigProperty> configProperties, ConfigKey key, ConfigStructureSettings settings, List<UnitConfigProperty.Unit> units ) {
        configProperties.add( new UnitConfigProperty( next( configProperties ), key.getKey(), "FloatNumber", translate( settings, key.getKey() ),
                                                      settings.getValue( key ), null, units, null ) );
    }

    /**
     * Adds a file selection.
     */
    protected void addFileTo( Collection<ConfigProperty> configProperties, String key, ConfigStructureSettings settings, String directory, String baseDirectory,
                              String[] filters, String value ) {
        String description = filters == null ? null : String.join( ";", filters );
        configProperties.add( new ConfigProperty( next( configProperties ), key, "File", translate( settings, key ), value, description,
                                                  directory != null ? directory : baseDirectory ) );
    }

    /**
     * Adds a file selection for the key.
     */
    protected void addFileTo( Collection<ConfigProperty> configProperties, ConfigKey key, ConfigStructureSettings settings, String directory,
                              String baseDirectory, String[] filters ) {
        addFileTo( configProperties, key.getKey(), settings, directory, baseDirectory, filters, settings.getValue( key ) );
    }

    /**
     * Adds a directory selection.
     */
    protected void addDirectoryTo( Collection<ConfigProperty> configProperties, String key, ConfigStructureSettings settings, String directory,
                                   String baseDirectory, String value ) {
        configProperties.add( new ConfigProperty( next( configProperties ), key, "Directory", translate( settings, key ), value, null,
                                                  directory != null ? directory : baseDirectory ) );
    }
}
