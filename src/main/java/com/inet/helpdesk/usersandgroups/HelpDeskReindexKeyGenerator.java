package com.inet.helpdesk.usersandgroups;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.JsonException;

/**
 * A recovery context aware way to combine a key used to uniquely identify the database and schema used with a
 * reindex job.
 */
public class HelpDeskReindexKeyGenerator
{

  /**
   * @param useOriginalInRecoveryMode - Will return the reindex-key for the original data if the server runs in
   *          recovery-mode.
   * @return the reindex-key to identify the used database-schema.
   */
  public static String createReindexKey( boolean useOriginalInRecoveryMode )
  {
    ConfigurationManager cfgManager = ConfigurationManager.getInstance();
    Configuration config;
    // In recovery mode the original data is read from the configuration named by the recovery
    // setting. Outside recovery mode the current configuration is used; if the named configuration
    // does not exist there is no original database to key, so null is returned.
    if( useOriginalInRecoveryMode && ConfigurationManager.getRecoveryConfiguration() != null )
    {
      String recoveryCfgName = ConfigurationManager.getRecoveryConfiguration();
      config = cfgManager.get( recoveryCfgName );
      if( config == null )
      {
        return null;
      }
    }
    else
    {
      config = cfgManager.getCurrent();
    }

    String dbConfigString = config.get( HDConfigKeys.DB_CONFIGS.getKey() );

    DatabaseConfigInfo hds = null;
    // An unparsable database configuration value is logged, not thrown, and the result is a null
    // key.
    try
    {
      hds = DatabaseConfigInfoList.valueOf( dbConfigString ).get( "HDS" );
    }
    catch( IllegalArgumentException | JsonException ex )
    {
      HDLogger.error( ex );
    }

    String reindexKey = null;
    if( hds != null )
    {
      // The key joins URL and user with ";", so the same URL used with a different user gives a
      // different key.
      reindexKey = hds.getUrl() + ";" + hds.getUser();
    }

    return reindexKey;
  }
}
