/*
 * Builds the critical notification shown to holders of the named-user license permission when the
 * help desk is over its license limit. HdLicenseObserver registers this generator when the user
 * count exceeds the allowed count and unregisters it by ID otherwise. The generator refreshes the
 * shared LicenceInfo through HdLicenseObserver.addLicenseData, then formats a localized message
 * from the licensed and used counts. When the current license key reports an error mentioning
 * "expire", the title and text switch to the test-version-ends translations.
 */
package srv;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.ServerPluginManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates a notification if hd is not properly licensed.
 */
public class HdLicenseErrorNotificationGenerator extends PermissionNotificationGenerator
{
  /**
   * The GUID of the notification generator.
   */
  public static final GUID LICENSE_ERROR_NOTIFICATION_ID = GUID.valueOf( "lfjvirn43459ns23jfm" );

  /**
   * Create new generator for {@link HdPermissions#getNamedUserLicensePermissions()}.
   */
  public HdLicenseErrorNotificationGenerator()
  {
    super( HdPermissions.getNamedUserLicensePermissions() );
  }

  /**
   * Return the day of the year as period key.
   * In this way the alarm will pop once per day, if there's a problem
   */
  @Override
  @Nullable
  public String getPeriodKey()
  {
    // The key changes each calendar day, but the same day of different years yields the same key.
    return String.valueOf( Calendar.getInstance().get( Calendar.DAY_OF_YEAR ) );
  }

  @Override
  @Nonnull
  public GUID getId()
  {
    return LICENSE_ERROR_NOTIFICATION_ID;
  }

  @Override
  public String getGroupingKey()
  {
    return "hdlicenseerror";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Notification createNotification()
  {
    Properties licenseProps = new Properties();

    // A null version skips the version comparison in addLicenseData, so license data is always
    // copied into these properties.
    HdLicenseObserver.addLicenseData( licenseProps, null );

    LicenceInfo licenseInfo = LicenceInfo.getInstance();
    licenseInfo.updateLicenceInformations( licenseProps );
    if( !licenseInfo.gotLicenceProblem() )
    {
      // A Throwable is logged so the stack shows the caller; the notification is still built.
      HDLogger.debug( new Throwable( "No license problem but the notification is still active...???" ) );
    }

    int count = licenseInfo.getLicenceCount();
    int used = licenseInfo.getUsedLicences();

    I18nMessages msg = new I18nMessages( ServerUtilities.hdsLangRess.getBaseBundleName(), this );
    String errorMsgToDisplay = msg.getMsg( "LicenseProblemNotification.message", String.valueOf( count ), String.valueOf( used ) );

    String errorTitleToDisplay = msg.getMsg( "LicenseProblemNotification.title" );
    // The English locale keeps the "expire" match independent of the user's language.
    if( ConfigKeyParser.getCurrent( Locale.ENGLISH ).getErrorMessage() != null
    && ConfigKeyParser.getCurrent( Locale.ENGLISH ).getErrorMessage().contains( "expire" ) )
    {
      errorMsgToDisplay = ServerPluginManager.getInstance().getSingleInstance( LocalizationBundle.class ).getTranslation( "TestversionEnds" );
      errorTitleToDisplay = ServerPluginManager.getInstance().getSingleInstance( LocalizationBundle.class ).getTranslation( "TestversionEnds.title" );
    }

    Notification notification = new Notification( errorTitleToDisplay, errorMsgToDisplay );
    notification.setCritical( true );

    return notification;
  }

}
