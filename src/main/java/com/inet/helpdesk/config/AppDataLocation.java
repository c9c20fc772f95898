package com.inet.helpdesk.config;

import com.inet.helpdesk.core.HDLogger;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Grouping class for common appdata / persistence folder locations
 */
public class AppDataLocation
{

  /**
   * @deprecated use {@link AppDataLocation#getBaseLocation()}
   * @return appdata dir as Path
   */
  @Deprecated
  public static Path getBaseLocationPath()
  {
    // Casts the persistence to the file-based kind, so this throws ClassCastException when another
    // persistence implementation is active.
    return ((FilePersistence)Persistence.getInstance()).getPersistenceFolder();
  }

  /**
   * @return the appdata persistence key
   */
  public static PersistenceEntry getBaseLocation()
  {
    // The empty key resolves to the root entry of the persistence.
    return Persistence.getInstance().resolve( "" );
  }

  /**
   * @deprecated use {@link AppDataLocation#getPrintDirLocation()}
   * @return printdir
   */
  @Deprecated
  public static Path getPrintDirLocationPath()
  {
    return getBaseLocationPath().resolve( "print" );
  }

  /**
   * @return persistence entry for the print dir
   */
  public static PersistenceEntry getPrintDirLocation()
  {
    return Persistence.getInstance().resolve( "print" );
  }

  /**
   * @return persistence enty for the ticket attachment folder
   */
  public static PersistenceEntry getAttachmentDirectory()
  {
    return Persistence.getInstance().resolve( "Attachments" );
  }

  /**
   * @param pathToFile path
   * @return entry for a file path in the attachment folder
   */
  public static PersistenceEntry getAttachmentFile( String pathToFile )
  {
    // Drops one leading separator so the path resolves below the attachment folder and not against
    // the root. Only a single leading character is removed, so "//a" still starts with "/".
    if (pathToFile.startsWith( File.separator ) || pathToFile.startsWith( "/" ))
    {
      pathToFile = pathToFile.substring( 1 );
    }
    return getAttachmentDirectory().resolve( pathToFile );
  }

  /**
   * @deprecated use {@link AppDataLocation#getAutoMailTemplate(String)}
   * @return location of the appdata templates dir as Path
   */
  @Deprecated
  public static Path getTemplatesDirectoryPath()
  {
    // Goes through getSubDirectory, so the folder is created on disk as a side effect of this
    // getter.
    return getSubDirectory( "Templates" );
  }

  /**
   * @return persistence entry to the automail template folder
   */
  public static PersistenceEntry getAutoMailTemplateDirectory()
  {
    return Persistence.getInstance().resolve( "Templates" );
  }

  /**
   * @param templateName the template name
   * @return persistence entry to an automail template
   */
  public static PersistenceEntry getAutoMailTemplate( String templateName )
  {
    return getAutoMailTemplateDirectory().resolve( templateName );
  }

  /**
   * @return persistence entry to the triggers folder
   */
  public static PersistenceEntry getTriggersDirectory()
  {
    return Persistence.getInstance().resolve( "Triggers" );
  }

  /**
   * @deprecated use {@link AppDataLocation#getDefaultAdHocTemplatesDirectory()}
   * @return location of the appdata adhoc-templates dir as Path
   */
  @Deprecated
  public static Path getDefaultAdHocTemplatesDirectoryPath()
  {
    // The forward slash yields two nested folders, and both are created if they are missing.
    return getSubDirectory( "reports/adhoc_templates" );
  }

  /**
   * @return  persistence entry to the adhoc templates dir
   */
  public static PersistenceEntry getDefaultAdHocTemplatesDirectory()
  {
    return Persistence.getInstance().resolve( "reports/adhoc_templates" );
  }

  /**
   * @return location of the appdata reports dir as Path
   * @deprecated use {@link AppDataLocation#getDefaultReportsDirectory()}
   */
  @Deprecated
  public static Path getDefaultReportsDirectoryPath()
  {
    return getBaseLocationPath().resolve( "reports" );
  }

  /**
   * @return persistence entry of the appdata reports folder
   */
  public static PersistenceEntry getDefaultReportsDirectory()
  {
    return Persistence.getInstance().resolve( "reports" );
  }

  /**
   * @param dirPath path of the directory inside the appdata location
   * @return location path in appdata
   * @deprecated use the respective persistence entry method
   */
  @Deprecated
  public static Path getSubDirectory( String dirPath )
  {
    // The directory is created only when it is absent. If creation fails the error is logged and
    // the path is still returned, so callers may receive a path that does not exist.
    Path subdirpath = getBaseLocationPath().resolve( dirPath );
    if (!Files.exists( subdirpath ))
    {
      try
      {
        Files.createDirectories( subdirpath );
      }
      catch( IOException e )
      {
        HDLogger.error( "couldn't create appdata subdir " + subdirpath.toString() );
        HDLogger.error( e );
      }
    }
    return subdirpath;
  }

  /**
   * @deprecated use {@link AppDataLocation#getClientImageDirectory}
   * @return location of the appdata-clientimage dir
   */
  @Deprecated
  public static Path getClientImageDirectoryPath()
  {
    return getSubDirectory( "Client/images" );
  }

  /**
   * @return persistence entry of the client image directory
   */
  public static PersistenceEntry getClientImageDirectory()
  {
    return Persistence.getInstance().resolve( "Client/images" );
  }

  /**
   * @return persistence entry of the image dir
   */
  public static PersistenceEntry getImageDirectory()
  {
    return Persistence.getInstance().resolve( "images" );
  }

  /**
   * @param pathToFile path of a file in a client image dir
   * @return full path to the file
   * @deprecated use persistence entries
   */
  @Deprecated
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "only called with splashscreen image location, set by admin")
  public static Path getClientImageFilePath( String pathToFile )
  {
    // An absolute path is returned unchanged and bypasses the client image directory; only
    // relative paths are resolved inside it.
    Path path = Paths.get( pathToFile );
    if (path.isAbsolute())
    {
      return path;
    }
    return getClientImageDirectoryPath().resolve( path );
  }


}
