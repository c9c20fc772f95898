/*
 * Supplies a fixed yes/no choice for the automailing ticket field, with labels translated for the
 * locale of the current thread; for any other field it offers nothing. getData builds the two
 * entries, and hasData reports whether the field is supported. getDefaultValue picks one of those
 * entries based on a mail authorization setting.
 */
package com.inet.helpdesk.data.valueprovider;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.shared.model.Field;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

/**
 * Provides static values as values.
 */
public class StaticValueProvider implements ServerValuesConnector.ValueProvider
{
    private final Field refField;

    /**
     * Id from notifyRegisteredId, stored on every entry; it is 0 until that call.
     */
    private int yourId;

    private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>(
                                                                                           HDConfigKeys.MAIL_AUTORISIERUNG_USER );

    /**
     * @param refField the referenced field
     */
    public StaticValueProvider( Field refField )
    {
        this.refField = refField;
    }

    @Override
    public String getFieldKey()
    {
        return refField.name();
    }

    @Override
    public void notifyRegisteredId( int yourId )
    {
        this.yourId = yourId;
    }

    @Override
    public ArrayList<Entry> getData( UserAccount currentLogin, boolean isInitial ) throws ServerDataException
    {
        // The translation connector and the localization bundle are looked up on each call, so the
        // labels follow the locale of the thread serving the request.
        TranslationTextConnector connectionFactory = ServerPluginManager.getInstance()
                                                                        .getSingleInstance( TranslationTextConnector.class );
        Localization bundle = ServerPluginManager.getInstance()
                                                 .getSingleInstance( LocalizationBundle.class )
                                                 .getInstance( ClientLocale.getThreadLocale(), connectionFactory );

        ArrayList<Entry> result = new ArrayList<>();
        switch( refField )
        {
            case TICKETDATA_AUTOMAILING:
                // The no option comes first and the yes option second; getDefaultValue selects by
                // this position.
                result.add( new Entry( yourId, 0, bundle.getTranslation( "AutomailNo" ) ) );
                result.add( new Entry( yourId, 1, bundle.getTranslation( "AutomailYes" ) ) );
                return result;
            default:
                // Returning null for other fields matches hasData returning false for them.
                return null;
        }
    }

    @Override
    public boolean hasData( UserAccount currentLogin ) throws ServerDataException
    {
        switch( refField )
        {
            case TICKETDATA_AUTOMAILING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean allowMultipleValues()
    {
        return false;
    }

    @Override
    public boolean allowCustomValues()
    {
        return false;
    }

    @Override
    public Entry getDefaultValue( UserAccount currentLogin ) throws ServerDataException
    {
        // Loaded with isInitial false; getData here does not use the flag.
        ArrayList<Entry> data = getData( currentLogin, false );
        switch( refField )
        {
            case TICKETDATA_AUTOMAILING:
                // Example: with the setting true the default is the second entry, AutomailYes;
                // otherwise it is the first, AutomailNo. The size checks cover a missing or short
                // list.
                if( MAIL_AUTORISIERUNG_USER.get() )
                    return data != null && data.size() > 1 ? data.get( 1 ) : null;
                else
                    return data != null && data.size() > 0 ? data.get( 0 ) : null;
            default:
                return null;
        }
    }
}
