/*
 * Imports device records from an external source database into the HelpDesk database. The
 * constructor opens the source connection, and the prepared statements inherited from the base
 * class are created by prepareAllStatements and released by closeAllStatements. doImport selects
 * the configured table, turns each row into a trimmed, length-capped String array, finds the user
 * by normalized name and checks the row with checkDbData. Without a listener, accepted rows go to
 * putInDB in batches of 50; putInDB matches them against existing devices by unique key and then
 * inserts the rest through inserten. inserten reads the userGebs map that doImport stores, so it
 * only works once doImport has run; cleanup closes the source connection.
 */
package srv.automatic.deviceimport;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;

/**
 * Implementierung für den Import von Geräteinformationen aus einer Datenbank.
 */
public class DbDeviceImporter extends AbstractDeviceImporter
{
  /** Verbindung zur Quelle. */
  private Connection                fremdC = null;

  /** Lookup-Table Benutzer-ID -> Gebäude-ID (aus HelpDesk). */
  private Map<Integer, Integer>     userGebs;

  /**
   * Opens the source connection from the database configuration; an SQLException from opening it
   * reaches the caller.
   */
  public DbDeviceImporter(DatabaseConfigInfo dbConn) throws SQLException
  {
    fremdC = UserImporter.getConnection(dbConn);
  }

  /**
   * replaceOwnKey
   *
   * @return HashMap mit Schlüssel --> Benutzer-ID
   * @throws DeviceImportingException
   */
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Argument strings are quoted")
  public HashMap<String, Integer> replaceOwnKey( HashMap<String, Integer> userHm,
                                                 String table,
                                                 String keySpalte,
                                                 String userIdSpalte,
                                                 String filter)
       throws DeviceImportingException
  {
    try(Statement st = fremdC.createStatement())
    {
      // The driver's identifier quote string wraps the table and column names, which are
      // concatenated into the query text.
      String qS = fremdC.getMetaData().getIdentifierQuoteString();

      HashMap<String, Integer> newHm = new HashMap<>();
      String statement = "Select " + qS + keySpalte + qS + ", " + qS + userIdSpalte + qS +
                         " From " + qS + table + qS;
      logger.debug( "STATEMENT: " + statement );

      ResultSet rs = st.executeQuery( statement );
      while( rs.next() )
      {
        // Columns are read by the same names that were selected. Rows with a null key, a null user
        // name or a blank user name are skipped, and so are rows whose normalized user name is
        // missing from userHm.
        String key = rs.getString( keySpalte );
        String userName = rs.getString( userIdSpalte );
        logger.debug( "KEY: " + key + " USERNAME: " + userName );
        if( key != null && userName != null && ( !userName.trim().isEmpty() ) )
        {
          key = key.trim();
          Integer userid = userHm.get( GeraeteImporter.normalizeName( userName ) );
          if( userid != null )
          {
            putKontrolle( newHm, key, userid );
          }
        }
      }
      // Only the cursor is closed here, and any failure is ignored; the statement itself is closed
      // by try-with-resources.
      try// Cursor schließen
      {
        rs.close();
      }
      catch( Throwable th )
      {
        // unwichtig
      }
      return newHm;
    }
    catch( SQLException exc )
    {
      logger.error( exc );
      // The SQLException is logged and then rethrown as the method's checked exception type.
      throw new DeviceImportingException( exc );
    }
  }

  /**
   * Liest die Geräte aus der Quelldatenbank und importiert sie in die HD-DB.
   * @throws Exception
   */
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "input strings are quoted")
  public List<Map<String, String>> doImport( DataImportJob dataImportJob,
                                             Map<Integer, Integer> userGebs,
                                             HashMap<String, Integer> userHm,
                                             Connection conHD,
                                             DeviceImportConfigInfo importConfig,
                                             String name,
                                             String filter,
                                             int newVersID,
                                             int gerTyp,
                                             MappingHandler mappingHandler,
                                             String nameRef,
                                             boolean indirekt,
                                             RowAddedListener rowAddedListener ) throws Exception
  {
    ResultSet rs = null;
    try(Statement st = fremdC.createStatement())
    {
      String qS = fremdC.getMetaData().getIdentifierQuoteString();
      // Kept in a field because inserten, which runs later, needs the building ID of each user.
      this.userGebs = userGebs;

      String importTabelle = importConfig.getImportSource();
      // A null or blank unique identifier turns off key matching, so putInDB then inserts every
      // accepted row as a new device.
      String identString = importConfig.getUniqueIdent() == null ? "" : importConfig.getUniqueIdent().trim();
      boolean uniqueIdentAvailable = identString.length() > 0;

      // The user-name column and the optional unique-key column are selected in addition to the
      // mapped columns, so their values end up in the buffer even though they are not part of the
      // row data.
      List<String> additinalNames = new ArrayList<>();
      additinalNames.add( nameRef );
      if( uniqueIdentAvailable )
      {
        additinalNames.add( identString );
      }

      prepareAllStatements( conHD, name, newVersID, gerTyp, mappingHandler );

      // This list, requested with no extra names, sets the order of the values in each rowData
      // array; selectionColumns is the deduplicated, larger set that is actually queried.
      ArrayList<MappingHandler.MappedColumn> requiredDataColumns = mappingHandler.getListOfColumnsToSelect( new String[0] );
      List<String> selectionColumns = getSelectionColumns( mappingHandler, additinalNames.toArray( new String[additinalNames.size()] ) );

      String selectString = createSelectString( filter, importTabelle, qS, selectionColumns );
      logger.debug( "SELECTSTRING: " + selectString );

      rs = st.executeQuery( selectString );
      ArrayList<SourceData> data = new ArrayList<>();
      HashMap<String, String> buffer = new HashMap<>();
      while( rs.next() )
      {
        String[] rowData = getRowData( rs, requiredDataColumns, selectionColumns, buffer );
        ++available;

        // getRowData turns null into "", so value is never null. For example, with three mapped
        // columns that are all empty, emptyColumns reaches 3, equals the length and the row is
        // dropped.
        int emptyColumns = 0;
        for( String value : rowData )
        {
          if( value.length() == 0 )
          {
            ++emptyColumns;
          }
        }
        if( emptyColumns == rowData.length )
        {
          logger.debug( "row contains only null values" );
          --available; // Zähler korrigieren, da leere Zeilen nur eine debug-Meldung produzieren!
          continue;
        }

        // The data count goes up before the user-name check, so rows without a user name still
        // count here even though available is decremented for them.
        dataImportJob.incrementDataCount();
        SourceData sd = new SourceData();
        sd.deviceData = rowData;
        // Daten-Assembling und -Überprüfung
        String uname = buffer.get( nameRef );
        if( uname == null || uname.trim().isEmpty() )
        {
          logger.debug( "row has empty user name" );
          --available; // Zähler korrigieren, da empty Name nur debug-Meldung produzieren!
          continue; // Sonderfall!
        }
        // userid stays null when the name is unknown; checkDbData then rejects the row.
        sd.userid = userHm.get( GeraeteImporter.normalizeName( uname ) );
        if( uniqueIdentAvailable )
        {
          sd.uniqueKey = buffer.get( identString );
        }
        // available is passed on as the row number that appears in log messages.
        if( checkDbData( dataImportJob, available, userHm, sd, indirekt, uniqueIdentAvailable ) )
        {
          data.add( sd );
        }
        if( rowAddedListener == null )
        {
          // Only accepted rows count toward the batch. Each time 50 are collected, they are
          // written and the list is cleared, so each query to the HD database stays bounded.
          if( data.size() == 50 ) // Sammeln zum Überprüfen von Duplikaten!
          {
            putInDB( dataImportJob, conHD, name, data, importConfig.getGerTyp(), uniqueIdentAvailable );
            data.clear();
          }
        }
        else
        {
          // In preview mode nothing is written; the listener decides from the number of accepted
          // rows when reading stops.
          if( rowAddedListener.finishedWithRowCount( data.size() ) )
          {
            break;
          }
        }
      }

      if( rowAddedListener != null )
      {
        List<String[]> exampleBuffer = new ArrayList<>();
        for( SourceData sd : data )
        {
          exampleBuffer.add( sd.deviceData );
        }
        // Returns the collected rows as example entries without touching the HD database; in write
        // mode the method ends by returning null.
        return createEntrys( exampleBuffer, requiredDataColumns );
      }

      putInDB( dataImportJob, conHD, name, data, importConfig.getGerTyp(), uniqueIdentAvailable );
    }
    catch( Exception e )
    {
      logger.error( e );
      throw e;
    }
    finally
    {
      // The statements are closed on every exit. If the query never ran, rs is still null and the
      // resulting exception is swallowed by the Throwable handler.
      closeAllStatements();
      try
      {
        rs.close();
      }
      catch( Throwable th )
      {
      }
    }
    return null;
  }


  /**
   * Methode sucht DB-Geräte nach IDs heraus, vergleicht und verschiebt oder updatet
   * erneuerte Geräte. Die übrigen kommen dann neu hinzu.
   * @param dataImportJob Import-Job für die Zähler
   * @param conHD Verbindung zur HD-DB
   * @param name Name des Imports
   * @param data zu verarbeitende Daten
   * @param gerType Gerätetyp
   * @param vergleichen ob vorhandene Geräte über den eindeutigen Schlüssel abgeglichen werden
   * @throws Exception
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  private void putInDB(DataImportJob dataImportJob, Connection conHD, String name, ArrayList<SourceData> data, int gerType, boolean vergleichen ) throws Exception
  {
    // An empty batch makes no query and inserts nothing.
    if( data.size() == 0 )
    {
      return;
    }

    ResultSet rs = null;
    if( vergleichen )
    {
      // One placeholder is added per row. For example, 3 rows give "IN (?,?,?)", with the import
      // name at parameter 1 and the keys at parameters 2 to 4.
      StringBuffer buf = new StringBuffer( baseSelectString + " IN (?" );
      for( int i = 1; i < data.size(); i++ )
      {
        buf.append( ",?" );
      }
      buf.append( ')' );
      try(PreparedStatement pst = conHD.prepareStatement( buf.toString() ))
      {
        pst.setString( 1, name );
        for( int i = 0; i < data.size(); i++ )
        {
          pst.setString( i + 2, data.get( i ).uniqueKey );
        }
        rs = pst.executeQuery();

        DeviceData devDat;
        SourceData device;

        while( rs.next() )
        {
          devDat = getDataFromResultSet( rs );

          // The list is scanned from the end so that removing an index does not shift entries not
          // yet visited. A matched row is removed, which keeps inserten from adding it again;
          // break ends the scan after the first match.
          for( int i = data.size() - 1; i >= 0; i-- )
          {
            if( devDat.getForeignKey().equals( data.get( i ).uniqueKey ) )
            {
              device = data.remove( i );
              // unverändert: nur die Version aktualisieren
              if( compareData( devDat.getData(), device.deviceData ) && devDat.gerTyp == gerType )
              {
                updateVersion( devDat.getId() );
              }
              else
              {
                boolean move = !devDat.getUserId().equals( device.userid );
                if( move && logger.isDebug() )
                {
                  logger.debug( "Move " + devDat.getId() + " Userid " + devDat.getUserId() + " -> " + device.userid );
                }
                setDBUpdateData( device, devDat.getId(), move );
                dataImportJob.incrementUpdatedCount();
              }
              break; // nach klappendem Update nächster Eintrag
            }
          }
        }
      }
      catch( SQLException sqlex )
      {
        logger.error( sqlex );
      }
      finally
      {
        try// Cursor schließen
        {
          rs.close();
        }
        catch( Throwable th )
        {
          // unwichtig
        }
      }

    }
    // What remains in data are rows with no existing device under the same key.
    inserten( dataImportJob, data );
  }


  /**
   * inserten
   * @param data ArrayList<SourceData>
   * @throws Exception
   */
  private void inserten( DataImportJob dataImportJob, ArrayList<SourceData> data ) throws Exception
  {
    // Rows are processed from the end and each one is removed after insertion, so the list is
    // empty on success. Parameters are the key (null without a unique identifier), the user ID and
    // the building ID, followed by the device data starting at index 4.
    for( int i = data.size() - 1; i >= 0; i-- )
    {
      SourceData sd = data.get( i );
      pstInsert.setString( 1, sd.uniqueKey );
      pstInsert.setInt( 2, sd.userid );
      // userGebs must contain an entry for every user ID that passed checkDbData.
      int gebID = userGebs.get( sd.userid ).intValue();
      pstInsert.setInt( 3, gebID );
      setUpdateData( pstInsert, null, sd.deviceData, 4 );
      pstInsert.execute();
      data.remove( i );
      dataImportJob.incrementAddedCount();
      ++newImports;
    }
  }


  /**
   * getRowData
   * @param rs ResultSet
   * @param requiredDataColumns benötigte Datenspalten
   * @param selectionColumns ausgewählte Spalten
   * @param buffer Spaltenname -> Wert der aktuellen Zeile
   * @return String[]
   * @throws SQLException SQLException
   */
  private String[] getRowData( ResultSet rs, ArrayList<MappingHandler.MappedColumn> requiredDataColumns, List<String> selectionColumns, HashMap<String, String> buffer ) throws SQLException
  {
    // The buffer is reused across rows and each selected column is overwritten, so it always holds
    // the current row's trimmed values, with null stored as "".
    for( String column : selectionColumns )
    {
      String testString = rs.getString( column );
      if( testString != null )
      {
        testString = testString.trim();
      }
      else
      {
        testString = "";
      }
      buffer.put( column, testString );
    }

    String[] rowData = new String[requiredDataColumns.size()];
    for( int i = 0; i < rowData.length; i++ )
    {
      // Values are cut to the column's maximum length. For example, a maximum of 10 turns
      // "ABCDEFGHIJKL" into "ABCDEFGHIJ".
      String value = buffer.get( requiredDataColumns.get( i ).getSourceColumnName() );
      if( value.length() > requiredDataColumns.get( i ).getMaxValueLength() )
      {
        value = value.substring( 0, requiredDataColumns.get( i ).getMaxValueLength() );
      }
      rowData[i] = value;
    }
    return rowData;
  }


  private static List<String> getSelectionColumns( MappingHandler mappingHandler, String[] addNames )
  {
    List<MappingHandler.MappedColumn> toSelect = mappingHandler.getListOfColumnsToSelect( addNames );
    List<String> names = new ArrayList<>();
    for( int i = 0; i < toSelect.size(); i++ )
    {
      String colName = toSelect.get( i ).getSourceColumnName();
      // The additional names can coincide with mapped columns, so duplicates are dropped while the
      // first-seen order is kept.
      if( !names.contains( colName ) )
      {
        names.add( colName );
      }
    }
    return names;
  }


  private static String createSelectString( String filter, String importTabelle, String qS, List<String> toSelect )
  {
    String selectString = "Select ";
    // Needs at least one column. For example, columns A and B, table T, quote " and filter x=1
    // give: Select "A", "B" From "T" Where x=1. The filter is appended unquoted and must not be
    // null.
    selectString += qS + toSelect.get( 0 ) + qS;
    for( int i = 1; i < toSelect.size(); i++ )
    {
      selectString += (", " + qS + toSelect.get( i ) + qS);
    }
    selectString += (" From " + qS + importTabelle + qS);

    if( filter.length() > 0 )
    {
      selectString += (" Where " + filter);
    }
    return selectString;
  }


  @Override
  public void cleanup()
  {
    try
    {
      // Close failures are ignored. The field is set to null, so the importer cannot read from the
      // source after cleanup.
      fremdC.close();
    }
    catch( Throwable th )
    {
    }
    fremdC = null;
  }


  /**
   * setDBUpdateData
   * @param data SourceData
   * @param gerID int
   * @param verschieben ob das Gerät einem anderen Benutzer zugeordnet wird
   * @throws SQLException
   */
  private void setDBUpdateData( SourceData data, int gerID, boolean verschieben ) throws SQLException
  {
    ++updates;
    if( verschieben ) // verschieben
    {
      // When moving, the owner is changed first, and then the same field update runs as for an
      // ordinary change.
      pstVerschieben.setInt( 1, data.userid );
      pstVerschieben.setInt( 2, gerID );
      pstVerschieben.execute();
    }
    setUpdateData( pstSimpleUpdate, null, data.deviceData, 1 );
    // The device ID follows the data values. For example, with 5 values the data takes parameters
    // 1 to 5 and the ID takes parameter 6.
    pstSimpleUpdate.setInt( data.deviceData.length + 1, gerID );
    pstSimpleUpdate.execute();
  }


  /**
   * Testet Datenrationalität
   *
   * @param dataImportJob Import-Job für die Zähler
   * @param debugCounter Zeilennummer für die Log-Ausgabe
   * @param userHm  Nutzernamen->ID
   * @param sd SourceData
   * @param indirekt boolean
   * @param uniqueTest boolean
   * @return boolean
   */
  private boolean checkDbData( DataImportJob dataImportJob,
                               int debugCounter,
                               HashMap<String, Integer> userHm,
                               SourceData sd,
                               boolean indirekt,
                               boolean uniqueTest )
  {
    // Checks run in this order: a missing user is rejected without any counter, a missing key
    // counts as a duplicate, and an empty first value, treated as the device name, counts as an
    // error.
    Integer userid = sd.userid;
    if( userid == null )
    {
      logger.warn( "Row " + debugCounter + " no Userid!" );
      return false;
    }

    if( uniqueTest )
    {
      if( sd.uniqueKey == null || sd.uniqueKey.length() == 0 )
      {
        logger.warn( "Row " + debugCounter + " no reference: " + sd.uniqueKey );
        dataImportJob.incrementDuplicatesCount();
        return false;
      }
    }
    if( sd.deviceData[0] == null || sd.deviceData[0].length() == 0 )
    {
      logger.error( "Row " + debugCounter + " no Name" );
      dataImportJob.incrementErrorsCount();
      return false;
    }

    logger.debug( "Row " + debugCounter + "  UserId " + sd.userid + "  Key: " + sd.uniqueKey + "  Name: " + sd.deviceData[0] );
    return true;
  }


  /** Container für die Daten einer Zeile aus der Quelldatenbank. */
  private class SourceData
  {
    /** Die Id des HD-Benutzers, dem dieses Gerät zugeordnet ist. */
    private Integer  userid;

    /** Der den Eintrag eindeutig identifizierende Wert. */
    private String   uniqueKey;

    /** Die passenden Daten für die Überprüfung und den Austausch mit der HD-DB. */
    private String[] deviceData;
  }
}
