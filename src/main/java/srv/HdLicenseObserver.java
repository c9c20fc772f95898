package srv;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.LicenseInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.id.GUID;
import com.inet.notification.NotificationManager;
import com.inet.search.SearchResult;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This class implements some static methods to 'watch' the license status of HD.
 */
public class HdLicenseObserver
{

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix makes the product a long.
   */
  private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

  /**
   * The count of maximum allowed user.
   */
  private static int maxUsers;

  /**
   * -1 means no limit, 0 means not in named-user mode (or no valid license), positive is the
   * licensed number of named users.
   */
  private static int namedUsers = -1;

  /**
   * The time in MilliSeconds when the License should be checked again.
   */
  private long nextLicenseCheck = 0L;


  /**
   * The existing count of named users.
   */
  private int namedUsersCount = -1;

  /**
   * store the current count-value when a reset is called
   */
  private int previous_namedUsersCount = -1;

  /**
   * Internal: the number of already made resets of license data
   */
  private int licenseDataVersion = 0;

  /**
   * Internal: The company of the license
   */
  private String licensee = "";

  /**
   * Internal: the string-version of licensDataVersion (to make it available without synchronizing)
   */
  private String licenseDataVersionString = "0";




  /**
   * The license key which is set to the object to decode the license int he set method.
   */
  private static ConfigValue<String> LICENSE_KEY;

  private static HdLicenseObserver instance;

  private static boolean recalculationRequested = false;

  private static int resetCount = 0;

  private static final HdLicenseErrorNotificationGenerator licenseErrorNotificationGenerator = new HdLicenseErrorNotificationGenerator();

  /**
   * Timestamp that indicates the last time, resetLicenseCount() was called.
   */
  private static volatile long lastRecalculationRequested = 0;

  private Thread lazyCalculationThread = null;

  /**
   * Create new instance
   */
  protected HdLicenseObserver()
  {

  }

  /**
   * Return singleton instance.
   */
  private static synchronized HdLicenseObserver getInstance()
  {
    if( instance == null )
    {
      instance = new HdLicenseObserver();
    }
    return instance;
  }

  /**
   * Init license value.
   */
  private void initLicenseKey()
  {
    // The ConfigValue subclass reruns the license check whenever the key is set, so a new key
    // immediately updates maxUsers and namedUsers.
    LICENSE_KEY = new ConfigValue<String>( ConfigKey.LICENSEKEY )
    {
      /**
       * {@inheritDoc}
       */
      @Override
      protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException
      {
        super.setValue( strValue );
        checkLicenseAndResetIfNeeded( strValue );
      }
    };
  }

  /**
   * Check the given license and initialize the Observer with values from the given license
   * @param strValue the license to check
   */
  private void checkLicenseAndResetIfNeeded( String strValue )
  {
    // Only the first valid license in the key is used; the loop returns right after applying it.
    List<com.inet.config.LicenseInfo> licenses = new ConfigKeyParser().validate( strValue );
    for( com.inet.config.LicenseInfo info : licenses )
    {
      if( info.isValid() )
      {
        licensee = info.getLicensee();
        String attributeValue = info.getAttributes().get( "usercount" );
        if( attributeValue != null )
        {
          // case licensed to x Users
          maxUsers = Integer.parseInt( attributeValue );
          namedUsers = 0;
        }
        else
        {
          attributeValue = info.getAttributes().get( "namedusers" );
          if( attributeValue != null )
          {
            // case x named users
            maxUsers = -1;
            namedUsers = Integer.parseInt( attributeValue );
          }
          else
          {
            // A license with neither attribute is unlimited and gets a daily recheck, so a
            // time-limited license is validated again later.
            nextLicenseCheck = System.currentTimeMillis() + MILLIS_PER_DAY;
            maxUsers = -1;
            namedUsers = -1;

          }
        }
        licenseDataVersion++;
        licenseDataVersionString = String.valueOf( licenseDataVersion );
        resetLicenseCount();
        return;
      }
    }
    // Error case: we do not have a valid license, so we have allowed him to do nothing....
    licenseDataVersion++;
    licenseDataVersionString = String.valueOf( licenseDataVersion );
    licensee = "";
    maxUsers = 0;
    namedUsers = 0;
    resetLicenseCount();
  }

  /**
   * Check, if we should validate license again (to avoid using a "we are running out of time" license for ever)
   * @return true, if the time for the next license check has passed
   */
  private boolean needsLicenseCheck()
  {
    // 0 means no recheck was scheduled; only the unlimited case sets a time.
    if( nextLicenseCheck != 0
    && nextLicenseCheck < System.currentTimeMillis() )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Return the maximum number of allowed named users.
   */
  public static int getNamedUserLicenseCount()
  {
    return getInstance().getNamedUserLicenseCountInternal();
  }

  private int getNamedUserLicenseCountInternal()
  {
    // The first call only creates the ConfigValue; the setValue override fills the limits, so
    // until it runs the static defaults are returned.
    if( LICENSE_KEY == null )
    {
      initLicenseKey();
    }
    else if( needsLicenseCheck() )
    {
      checkLicenseAndResetIfNeeded( LICENSE_KEY.get() );
    }
    return namedUsers;
  }

  /**
   * The max allowed users. Hopefully this is the same as existing users...
   * @return the count of maximum allowed users
   */
  public static int getMaxUsers()
  {
    return getInstance().getMaxUsersInternal();
  }

  private int getMaxUsersInternal()
  {
    if( LICENSE_KEY == null )
    {
      initLicenseKey();
    }
    else if( needsLicenseCheck() )
    {
      checkLicenseAndResetIfNeeded( LICENSE_KEY.get() );
    }
    return maxUsers;
  }

  /**
   * Update count of users.
   */
  public static void resetLicenseCount()
  {
    // Flags that the named-user count and license version are stale; readers call
    // resetLicenseCountInternal before using them.
    resetCount++;
    recalculationRequested = true;

    // Don't recalculate immediately. The recalculation will be performed by a thread that runs asynchroneously,
    // 5000msec after the last call of resetLicenseCount() in order to reduce the number of recalculations.
    synchronized( getInstance() )
    {
      lastRecalculationRequested = System.currentTimeMillis();
      // At most one worker thread exists; later calls only push lastRecalculationRequested forward
      // and leave the running thread to do the work.
      if( getInstance().lazyCalculationThread == null )
      {
        getInstance().lazyCalculationThread = new Thread( () -> {
          synchronized( getInstance() )
          {
            while( recalculationRequested )
            {
              try
              {
                // wait releases the monitor, so resetLicenseCount can update the timestamp while
                // the worker sleeps in 500 ms steps.
                getInstance().wait( 500 );
              }
              catch( InterruptedException e )
              {
                HDLogger.error( e );
              }
              // If timestamp "lastRecalculationRequested" is older than 5000 msec, we perform recalculation.
              if( System.currentTimeMillis() - lastRecalculationRequested > 5000 )
              {
                if( recalculationRequested )
                {
                  // In this case, no other/newer call of resetLicenseCount() has occured in the last 5000 msec, so it is okay to perform
                  // the recalculation now.

                  if( namedUsers > 0 )
                  {
                    getInstance().registerLicenseErrorNotificationIfNeeded( getCountOfNamedUsers(), getNamedUserLicenseCount() );
                  }
                  else
                  {
                    getInstance().registerLicenseErrorNotificationIfNeeded( getCurrentActiveUserCount(), getMaxUsers() );
                  }
                  // Finally we reset the recalculation flag, that indicates, that a recalculation is necessary.
                  recalculationRequested = false;
                  lastRecalculationRequested = 0;
                  break;
                }
              }
            }
            // Clearing the field while holding the monitor lets the next resetLicenseCount start a
            // fresh thread.
            getInstance().lazyCalculationThread = null;
          }

        }, "lazy license recalculation thread" );

        getInstance().lazyCalculationThread.start();
      }
    }
  }

  /**
   * Really update count of users with the little Infos that have been set before...
   */
  private synchronized void resetLicenseCountInternal()
  {
    recalculationRequested = false;
    // Keeps the last real count; -1 means not calculated yet.
    if( namedUsersCount > -1 )
    {
      previous_namedUsersCount = namedUsersCount;
    }
    namedUsersCount = -1;
    // A new version number makes addLicenseData rebuild the shared license properties.
    licenseDataVersion++;
    licenseDataVersionString = String.valueOf( licenseDataVersion );
    HDLogger.debug( "Count of resets " + resetCount );
  }

  /**
   * Return the current count of users.
   *
   */
  public static int getCurrentActiveUserCount()
  {

    // The master account is counted in the index but is not a licensed user, so it is subtracted
    // when it exists.
    int delta = ((UserManager.getInstance().getUserAccount( UserManager.MASTER_ACCOUNT_ID ) != null) ? -1 : 0); //There is a master account so subtract this pseudoaccount!
    int result = UserManager.getInstance().getActiveIndexCount() + delta;

    // avoid that the license threads run too often, so use the thread for update police only in non "named user" mode.
    if( namedUsers <= 0 )
    {
      getInstance().registerLicenseErrorNotificationIfNeeded( result, getMaxUsers() );
    }
    return result;
  }

  /**
   * Return the current count of users that had set the "Named User" option.
   */
  public static int getCountOfNamedUsers()
  {
    return getInstance().calculateNamedUsers();
  }


  private synchronized int calculateNamedUsers()
  {
    if( recalculationRequested )
    {
      resetLicenseCountInternal();
    }
    // The cached count is kept until the next reset marks it stale.
    if( namedUsersCount >= 0 )
    {
      return namedUsersCount;
    }

    long calculationStart = System.currentTimeMillis();
    IndexSearchEngine<GUID> searchEngine = UserManager.getInstance().getSearchEngine();
    TextSearchCommandBuilder builder = new TextSearchCommandBuilder( searchEngine, "supporter:named" );
    SearchResult<GUID> result = searchEngine.search( builder.build() );
    namedUsersCount = result.getEntries().size();
    if( UserManager.getInstance().getUserAccount( UserManager.MASTER_ACCOUNT_ID ) != null )
    {
      namedUsersCount--;
    }
    HDLogger.debug( "Calculation of named users in " + (System.currentTimeMillis() - calculationStart) + "ms" );
    if( getNamedUserLicenseCount() > 0 )
    {
      registerLicenseErrorNotificationIfNeeded( namedUsersCount, getNamedUserLicenseCount() );
    }
    return namedUsersCount;
  }

  /**
   * Register the notificiation generator to poll the event, that we have no valid license.
   */
  private void registerLicenseErrorNotificationIfNeeded( int userCount, int maxCount )
  {
    // A negative maxCount means unlimited, so it never registers; any other case unregisters,
    // clearing an earlier alarm.
    if( userCount > maxCount && maxCount >= 0 )
    {
      NotificationManager.getInstance().registerGenerator( licenseErrorNotificationGenerator );
    }
    else
    {
      NotificationManager.getInstance().unregisterGenerator( HdLicenseErrorNotificationGenerator.LICENSE_ERROR_NOTIFICATION_ID );
    }
  }

  /**
   * Return the version string of the license data.
   */
  private String getLicenseDataVersion()
  {
    return licenseDataVersionString;
  }

  public static void addLicenseData( Properties props, String version )
  {
    if( recalculationRequested )
    {
      getInstance().resetLicenseCountInternal();
    }
    String versionString = getInstance().getLicenseDataVersion();
    // Properties are filled only when the caller's version differs or is null; a matching version
    // means the caller is already current.
    if( version == null || !versionString.equals( version ) )
    {
      LicenceInfo licInf = LicenceInfo.getInstance();
      if( !versionString.equals( licInf.getVersion() ) )
      {
        Properties newProps = generateLicenseProperties();
        newProps.setProperty( "licencedata", versionString );
        licInf.updateLicenceInformations( newProps );
      }

      licInf.setLicenceInformations( props );
    }
  }

  /**
   * Generate the Properties that should contain all License infos.
   */
  private static Properties generateLicenseProperties()
  {
    Properties newProps = new Properties();

    newProps.setProperty( "MaxUsers", String.valueOf( getMaxUsers() ) );
    newProps.setProperty( "CountOfUsers", String.valueOf( getCurrentActiveUserCount() ) );
    newProps.setProperty( "NamedUsersLicence", String.valueOf( getNamedUserLicenseCount() ) );
    // The named-user search runs only in named-user mode; otherwise 0 is reported.
    newProps.setProperty( "NamedUsersCount", String.valueOf( (getNamedUserLicenseCount() > 0) ? getCountOfNamedUsers() : 0 ) );

    return newProps;
  }

  /**
   * Return the name of the licensed company.
   */
  public static String getLicensee()
  {
    return getInstance().licensee;
  }

}
