/*
 * Imports device records from an LDAP directory into the helpdesk database, and builds lookup maps
 * from LDAP key values to user ids. Both public entry points, replaceOwnKey and doImport, fill an
 * LdapSearchOptions holder and pass it to a private worker. The worker walks every search context
 * and requests pages of PAGE_SIZE entries through a paged-results control until the server returns
 * no cookie. If the server rejects that control before any search has run, the shared context is
 * closed and reopened, paging is switched off, and the worker runs again. The context is opened in
 * the constructor, shared by all calls and released by cleanup; doImport brackets its work with
 * prepareAllStatements and closeAllStatements.
 */
package srv.automatic.deviceimport;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.core.data.DataImportJob;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import srv.automatic.GeraeteImporter;
import srv.automatic.LdapFormatHandler;
import srv.automatic.LdapUtilities;

/**
 * Importer for device data from an LDAP directory
 */
public class LdapDeviceImporter extends AbstractDeviceImporter
{
  /**
   * Number of entries requested per page; each follow-up request reuses it together with the
   * cookie from the previous response.
   */
  private static final int PAGE_SIZE = 500;

  /**
   * Context shared by both import paths. It is replaced by a fresh one when paging has to be
   * switched off, and cleanup closes it and sets it to null.
   */
  private InitialLdapContext ctxLDAP = null;

  /**
   * Kept so that a new context can be opened with the same settings after a failed paged search.
   */
  private LdapConnectionInfo ldapConn;

  private static final I18nMessages I18N = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", DbDeviceImporter.class );

  /**
   * Konstruktor
   *
   * @param  ldapConn
   * @throws NamingException
   */
  public LdapDeviceImporter( LdapConnectionInfo ldapConn ) throws NamingException
  {
    this.ldapConn = ldapConn;
    // The connection is opened right away, so a NamingException from an unreachable or
    // misconfigured directory is thrown by the constructor.
    ctxLDAP = getDirContextInternal( ldapConn );
  }

  /**
   * Opens a context for the given connection settings by delegating to LdapUtilities; the
   * constructor calls it to get the initial context.
   */
  public InitialLdapContext getDirContextInternal( LdapConnectionInfo ldapConn ) throws NamingException
  {
    return LdapUtilities.getDirContext( ldapConn );
  }

  /**
   * Maps the key attribute values of the LDAP objects to the user ids.
   *
   * @param  userHm             userHm
   * @param  objKlasse          objKlasse
   * @param  keyAttr            keyAttr
   * @param  userNameAttr
   * @param  filter
   * @return                    HashMap<String,Integer>
   * @throws DeviceImportingException
   */
  @Override
  public HashMap<String, Integer> replaceOwnKey( HashMap<String, Integer> userHm, String objKlasse, String keyAttr, String userNameAttr, String filter )
      throws DeviceImportingException
  {
    try
    {
      // Class, key attribute and user name attribute must all be non-empty. A null or empty one is
      // reported as a missing user reference and, like any other failure, wrapped by the outer
      // catch.
      if( keyAttr == null || objKlasse == null || userNameAttr == null || keyAttr.isEmpty() || objKlasse.isEmpty() || userNameAttr.isEmpty() )
        throw new DeviceImportingException( new IllegalArgumentException( I18N.getMsg( "dataImport.userImport.noUserReference" ) ) );
      HashMap<String, Integer> newHm = new HashMap<String, Integer>();

      LdapSearchOptions lso = new LdapSearchOptions();

      lso.ctx = ctxLDAP;
      lso.searchContextValues = LdapUtilities.getSearchContext( lso.ctx, filter );
      String[] atts;
      // The key value "dnX" means the entry's distinguished name is the key, so only the user name
      // attribute has to be fetched. Otherwise the key attribute is requested as the second
      // attribute.
      if( keyAttr.equals( "dnX" ) )
      {
        lso.spezDN = true;
        atts = new String[1];
      }
      else
      {
        atts = new String[2];
        atts[1] = keyAttr;
      }
      atts[0] = userNameAttr;
      lso.sc = LdapUtilities.getSearchControls( atts );
      try
      {
        executeReplaceOwnKey( userHm, newHm, objKlasse, keyAttr, userNameAttr, lso );
      }
      catch( OperationNotSupportedException onse )
      {
        logger.error( onse );
        // The fallback only runs when no search has been issued yet, that is, when the very first
        // request was refused. A failure after that is only logged, and the map filled so far is
        // returned.
        if( lso.searchExecutions == 0 )
        {
          try
          {
            lso.ctx.close();
          }
          catch( Throwable e )
          {
          }
          // Paging is disabled before the retry with a newly opened context, which also replaces
          // the shared ctxLDAP for later calls.
          lso.pagedSearch = false;
          lso.ctx = ctxLDAP = LdapUtilities.getDirContext( ldapConn );
          executeReplaceOwnKey( userHm, newHm, objKlasse, keyAttr, userNameAttr, lso );
        }
      }
      return newHm;
    }
    catch( Exception exc )
    {
      throw new DeviceImportingException( exc );
    }
  }

  /**
   * Searches each context for entries of the given object class. For every entry whose
   * single-valued user name resolves through userHm, it records key value to user id in newHm.
   * With spezDN the key is the entry name joined with the search context, so "cn=PC1" found in
   * "ou=Dev,dc=x" gives "cn=PC1,ou=Dev,dc=x". Otherwise every value of the key attribute becomes a
   * key for the same user.
   */
  @SuppressFBWarnings( value = "LDAP_INJECTION", justification = "custom ldap query is expected" )
  private void executeReplaceOwnKey( HashMap<String, Integer> userHm, HashMap<String, Integer> newHm, String objKlasse, String keyAttr,
                                     String userNameAttr, LdapSearchOptions lso ) throws NamingException, IOException
  {
    Attributes attrs = null;
    NamingEnumeration<SearchResult> enumeration = null;
    String addString = null;
    for( String searchContext : lso.searchContextValues )
    {
      // Blanks are removed from the context before it is used; only a non-empty context sets the
      // suffix that is appended to entry names.
      searchContext = removeBlanks( searchContext );
      if( searchContext.length() > 0 )
        addString = "," + searchContext;
      byte[] cookie = null;
      // The first request of each context carries a control without a cookie, so paging starts
      // over for every context.
      if( lso.pagedSearch )
        lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, true ) } );
      do
      {
        enumeration = lso.ctx.search( searchContext, "objectClass=" + objKlasse, lso.sc );
        // Counted so that the caller can tell whether a retry without paging is still possible.
        lso.searchExecutions++;
        while( LdapUtilities.enumerationHasMore( enumeration ) )
        {
          String fremdKey = null;
          String userName = null;
          SearchResult sr = enumeration.nextElement();
          attrs = sr.getAttributes();

          Attribute attr = attrs.get( userNameAttr );
          if( attr != null )
          {
            // Only a single-valued user name is used; with no value or several values userName
            // stays null before normalizing.
            if( attr.size() == 1 )
              userName = attr.get().toString();
          }
          userName = GeraeteImporter.normalizeName( userName );
          Integer realUserId;
          if( userName != null && ( realUserId = userHm.get( userName ) ) != null )
          {
            if( lso.spezDN )
            {
              fremdKey = sr.getName();
              if( addString != null )
                fremdKey += addString;
              if( logger.isDebug() )
                logger.debug( "User mapping: '" + userName + "' -> '" + realUserId + "' ref '" + fremdKey + "'" );
              putKontrolle( newHm, fremdKey, realUserId );
            }
            else
            {
              attr = attrs.get( keyAttr );
              if( attr != null )
                for( int i = 0; i < attr.size(); i++ )
                {
                  if( logger.isDebug() )
                    logger.debug( "User mapping: '" + userName + "' -> '" + realUserId + "' ref '" + attr.get( i ).toString() + "'" );
                  putKontrolle( newHm, attr.get( i ).toString(), realUserId );
                }
            }
          }
        }
        try
        {
          // Close errors are ignored so that reading the paging cookie can still follow.
          enumeration.close();
        }
        catch( Exception e )
        {
        }
        // The cookie in the response control tells the server where to continue; when no more
        // entries remain, getCookie returns null and the do-while ends. Without paging the cookie
        // stays null, so each context is searched exactly once.
        if( lso.pagedSearch )
        { //get cookie
          Control[] controls = lso.ctx.getResponseControls();
          if( controls != null )
            for( Control control : controls )
              if( control instanceof PagedResultsResponseControl )
              {
                PagedResultsResponseControl prrc = (PagedResultsResponseControl)control;
                cookie = prrc.getCookie();
              }
          // The next page is requested with the same page size and the received cookie. This also
          // runs after the last page, with a null cookie.
          lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
        }
      }
      while( cookie != null );
    }
  }

  /**
   * Main method for data import
   *
   * @param  dataImportJob      job for handle of loging
   * @param  userGebs           map from User assigned budget id
   * @param  userHm             map of user identification to user id
   * @param  conHD              connection to helpdesk database
   * @param  importConfig       the information about the import file
   * @param  name               name of imported assets file
   * @param  filter             filter for LDAP connection
   * @param  newVersID          new version id for the data to import
   * @param  gerTyp             general type of the import
   * @param  mappingHandler
   * @param  nameRef            reference to user (User name alias)
   * @param  indirekt           indicator of link between user id and asset or linkg between user name and asset.
   * @return                    the collected rows if a listener is given, otherwise null
   * @throws Exception if an error occurred.
   */
  @Override
  public List<Map<String, String>> doImport(
      DataImportJob dataImportJob,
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
      AbstractDeviceImporter.RowAddedListener listener ) throws Exception
  {
    // The mapped columns come back in MappingHandler order, and executeDoImport fills its data
    // buffer in that same order, so the first mapped column decides whether a row is written.
    ArrayList<MappingHandler.MappedColumn> requiredAttributes = mappingHandler.getListOfColumnsToSelect( new String[0] );
    List<String> attributeNames = new ArrayList<>();
    // The user reference attribute is always requested first. Duplicates are skipped, and "dnX" is
    // left out because the distinguished name comes from the search result, not from an attribute.
    attributeNames.add( nameRef );
    for( MappingHandler.MappedColumn attribute : requiredAttributes )
    {
      String colName = attribute.getSourceColumnName();
      if( !attributeNames.contains( colName ) && !"dnX".equals( colName ) )
        attributeNames.add( colName );
    }
    LdapSearchOptions lso = new LdapSearchOptions();
    lso.sc = LdapUtilities.getSearchControls( attributeNames.toArray( new String[attributeNames.size()] ) );
    lso.ctx = ctxLDAP;
    lso.searchContextValues = LdapUtilities.getSearchContext( lso.ctx, filter );
    lso.indirekt = indirekt;
    // Statements must be prepared before the search, since executeDoImport uses pstSelect,
    // pstInsert and pstSimpleUpdate directly.
    prepareAllStatements( conHD, name, newVersID, gerTyp, mappingHandler );

    List<Map<String, String>> result = null;
    try
    {
      result = executeDoImport( dataImportJob, userGebs, userHm, importConfig, nameRef, lso, requiredAttributes, listener, conHD );
    }
    catch( OperationNotSupportedException onse )
    {
      logger.error( onse );
      // Same fallback as in replaceOwnKey: the import is retried without paging only when no
      // search had run; otherwise result stays null after logging.
      if( lso.searchExecutions == 0 )
      {
        try
        {
          lso.ctx.close();
        }
        catch( Throwable e )
        {
        }
        lso.pagedSearch = false;
        lso.ctx = ctxLDAP = LdapUtilities.getDirContext( ldapConn );
        result = executeDoImport( dataImportJob, userGebs, userHm, importConfig, nameRef, lso, requiredAttributes, listener, conHD );
      }
    }
    closeAllStatements();
    return result;
  }

  /**
   * Searches each context for entries of the import source class and resolves each entry's user
   * reference values to user ids. It reads the mapped attributes into one reused buffer, then
   * either writes them to the database or, when a listener is given, collects copies for it. Every
   * entry raises the data count. Entries with no user reference, no known user or an empty first
   * column raise the error count instead of being written.
   */
  @SuppressFBWarnings( value = { "SQL_INJECTION_JDBC", "LDAP_INJECTION" }, justification = "internally created statement, custom ldap query is expected" )
  private List<Map<String, String>> executeDoImport(
      DataImportJob dataImportJob,
      Map<Integer, Integer> userGebs,
      HashMap<String, Integer> userHm,
      DeviceImportConfigInfo importConfig,
      String nameRef,
      LdapSearchOptions lso,
      ArrayList<MappingHandler.MappedColumn> requiredAttributes,
      AbstractDeviceImporter.RowAddedListener listener,
      Connection conHD ) throws Exception
  {
    String addString = null;
    Attributes attrs = null;
    NamingEnumeration<SearchResult> enumeration = null;
    List<Integer> userIds = new ArrayList<Integer>();
    // One slot per mapped column, reused for every entry; each slot is overwritten for every entry
    // that has a known user.
    String[] dataBuf = new String[requiredAttributes.size()];
    String importSourceClass = importConfig.getImportSource();
    Vector<DeviceData> existingDeviceData = new Vector<DeviceData>();
    // Used to decide whether an unchanged existing record only needs its version updated.
    int gerType = importConfig.getGerTyp();
    for( String searchContext : lso.searchContextValues )
    {
      searchContext = removeBlanks( searchContext );
      if( searchContext.length() > 0 )
      {
        addString = "," + searchContext;
      }
      logger.info( "searchContext: '" + searchContext + "' objectClass '" + importSourceClass + "' Username-Attribut '" + nameRef + "'" );

      byte[] cookie = null;
      if( lso.pagedSearch )
      {
        lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, true ) } );
      }
      // Rows for the listener; the list is created per search context, but the method returns
      // after the first search pass when a listener is set.
      final List<String[]> exampleBuffer = new ArrayList<>();
      do
      {
        enumeration = lso.ctx.search( searchContext, "objectClass=" + importSourceClass, lso.sc );
        lso.searchExecutions++;
        while( LdapUtilities.enumerationHasMore( enumeration ) )
        {
          available++;
          dataImportJob.incrementDataCount();
          SearchResult sr = enumeration.nextElement();
          attrs = sr.getAttributes();

          String dnString = sr.getName();
          if( addString != null )
          {
            dnString += addString;
          }
          Attribute nameAttr = attrs.get( nameRef );

          // The name is cut to 250 characters after the context is appended; a 300 character name
          // keeps its first 250. The stored reference and the lookup in checkBestand both use this
          // cut value.
          if( dnString.length() > 250 )
          {
            dnString = dnString.substring( 0, 250 );
          }
          if( nameAttr != null )
          {
            int datensatzCount = nameAttr.size();

            if( datensatzCount > 0 )
            {
              userIds.clear();
              for( int valueIndex = 0; valueIndex < datensatzCount; valueIndex++ )
              {
                String test = nameAttr.get( valueIndex ).toString();
                // Names are normalized only for a direct link; with indirekt the raw value is
                // looked up in userHm. Values without a matching user are dropped, so an entry
                // with two names, one of them known, yields one user id.
                if( !lso.indirekt )
                {
                  test = GeraeteImporter.normalizeName( test );
                }
                Integer uId = userHm.get( test );
                if( uId != null )
                {
                  userIds.add( uId );
                }
              }
              if( userIds.size() > 0 )
              {
                for( int attrIndex = 0; attrIndex < requiredAttributes.size(); attrIndex++ )
                {
                  String attrName = requiredAttributes.get( attrIndex ).getSourceColumnName();
                  try
                  {
                    // "dnX" columns take the cut distinguished name instead of an attribute value.
                    if( "dnX".equals( attrName ) )
                      dataBuf[attrIndex] = dnString;
                    else
                    {
                      Attribute someAttr;
                      if( ( someAttr = attrs.get( attrName ) ) != null )
                      {
                        // Only the last MappingHandler column accepts several values; any other
                        // column takes the first value, passed through LdapFormatHandler.
                        if( !requiredAttributes.get( attrIndex ).allowsMultiRows() )
                        {
                          dataBuf[attrIndex] = LdapFormatHandler.handleLdapFormat( attrName, someAttr.get().toString() );
                        }
                        else
                        {
                          // All values are joined, each followed by a newline, so the values a and
                          // b become a, newline, b, newline.
                          int countMemo = someAttr.size();
                          final StringBuffer buf = new StringBuffer();
                          for( int n = 0; n < countMemo; n++ )
                          {
                            buf.append( someAttr.get( n ) ).append( '\n' );
                          }
                          dataBuf[attrIndex] = buf.toString();
                        }
                      }
                      else
                      {
                        dataBuf[attrIndex] = null;
                      }
                    }
                    // Values longer than the column limit are cut; 60 characters in a column
                    // limited to 50 keep the first 50.
                    if( dataBuf[attrIndex] != null && dataBuf[attrIndex].length() > requiredAttributes.get( attrIndex ).getMaxValueLength() )
                    {
                      dataBuf[attrIndex] = dataBuf[attrIndex].substring( 0, requiredAttributes.get( attrIndex ).getMaxValueLength() );
                    }
                  } catch( Throwable e )
                  {
                    // A failure while reading one column leaves that slot null, and the remaining
                    // columns are still filled.
                    dataBuf[attrIndex] = null;
                    logger.error( e );
                  }
                }
                // The first mapped column must hold a value; otherwise the entry is counted as
                // inconsistent and nothing is written.
                if( dataBuf[0] != null && dataBuf[0].length() > 0 )
                {
                  if( listener == null )
                  {
                    // update and insert have to be processed for each row, if no listener is active
                    existingDeviceData.removeAllElements();
                    // checkBestand removes from userIds every user who already has a record under
                    // this name and collects those records, so the insert below only runs for the
                    // users that remain.
                    checkBestand( dnString, userIds, existingDeviceData );

                    if( existingDeviceData.size() > 0 )
                    {
                      logger.debug( "Update Anzahl: " + existingDeviceData.size() );

                      for( DeviceData devDat : existingDeviceData )
                      {
                        // An existing record with identical data and the same device type only
                        // gets its version updated. Any difference rewrites its data columns,
                        // which are bound from parameter 1, with the record id bound after them.
                        if( compareData( devDat.getData(), dataBuf ) && devDat.gerTyp == gerType )
                        {
                          updateVersion( devDat.getId() );
                        }
                        else
                        {
                          setUpdateData( pstSimpleUpdate, null, dataBuf, 1 );
                          pstSimpleUpdate.setInt( requiredAttributes.size() + 1, devDat.getId() );
                          pstSimpleUpdate.execute();
                          updates++;
                          dataImportJob.incrementUpdatedCount();
                        }
                      }
                    }
                    // Checked again because checkBestand may have emptied userIds.
                    if( userIds.size() > 0 )
                    {
                      logger.debug( "Insert Anzahl: " + userIds.size() );

                      pstInsert.setString( 1, dnString );
                      // Name and data are bound once. For each user only parameters 2 and 3
                      // change: the user id and its budget id from userGebs.
                      setUpdateData( pstInsert, null, dataBuf, 4 );
                      for( int userIndex = 0; userIndex < userIds.size(); userIndex++ )
                      {
                        Integer userId = userIds.get( userIndex );
                        pstInsert.setInt( 2, userId.intValue() );
                        pstInsert.setInt( 3, userGebs.get( userId ).intValue() );
                        try
                        {
                          pstInsert.execute();
                          newImports++;
                        }
                        catch( Exception ex )
                        {
                          // A failed insert is counted as an error. The statement is then prepared
                          // again from theInsertStatement and the name and data are bound anew, so
                          // the remaining users can still be inserted.
                          dataImportJob.incrementErrorsCount();

                          logger.error( ex );
                          logger.debug( "dnString:-" + dnString + "-" );
                          logger.debug( "un:-" + userId + "-" );
                          logger.debug( "Geb:-" + userGebs.get( userId ) + "-" );
                          try
                          {
                            pstInsert.close();
                          }
                          catch( Throwable e )
                          {
                          }
                          pstInsert = conHD.prepareStatement( theInsertStatement );
                          pstInsert.setString( 1, dnString );
                          setUpdateData( pstInsert, requiredAttributes, dataBuf, 4 );
                        }
                        // The added count rises for every user, including one whose insert failed.
                        dataImportJob.incrementAddedCount();
                      }
                    }
                  }
                  else
                  {
                    // collect the rows for the listener instead of writing them
                    exampleBuffer.add( dataBuf.clone() );
                    // The buffer is cloned because dataBuf is reused for the next entry. The
                    // listener decides, from the number of rows so far, when enough have been
                    // collected.
                    if( listener.finishedWithRowCount( exampleBuffer.size() ) )
                      break;
                  }
                }
                else
                {
                  dataImportJob.incrementErrorsCount();

                  logger.info( "Daten inkonsistent f\u00fcr '" + dnString + "'" );
                }
              }
              else
              {
                dataImportJob.incrementErrorsCount();

                logger.info( "Keine User f\u00fcr '" + dnString + "' gefunden" );
              }
            }
            else
            {
              dataImportJob.incrementErrorsCount();

              logger.info( "Kein Eintrag f\u00fcr Attribut '" + nameRef + "' in '" + dnString + "'" );
            }
          }
          else
          {
            dataImportJob.incrementErrorsCount();

            logger.info( "Kein Eintrag f\u00fcr Attribut '" + nameRef + "' in '" + dnString + "'" );
          }
        }
        try
        {
          enumeration.close();
        }
        catch( Exception e )
        {
        }
        // With a listener, the collected rows are turned into entries and returned right away,
        // without reading further pages or contexts.
        if( listener != null )
          return createEntrys( exampleBuffer, requiredAttributes );

        if( lso.pagedSearch )
        { //get cookie
          Control[] controls = lso.ctx.getResponseControls();
          if( controls != null )
          {
            for( Control control : controls )
            {
              if( control instanceof PagedResultsResponseControl )
              {
                PagedResultsResponseControl prrc = (PagedResultsResponseControl)control;
                cookie = prrc.getCookie();
              }
            }
          }
          lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
        }
      } while( cookie != null );
    }
    // Without a listener the rows have already been written to the database, so nothing is
    // returned.
    return null;
  }

  /**
   * Beendet den aktuellen Ldap Connection Context
   */
  @Override
  public void cleanup()
  {
    try
    {
      // Close errors are ignored, and the field is cleared so that the closed context is not used
      // again.
      ctxLDAP.close();
    }
    catch( Throwable t )
    {
    }
    ctxLDAP = null;
  }

  /**
   * Runs the prepared select with the device name and keeps only the records owned by a user in
   * the list.
   */
  private void checkBestand( String uniqueName, List<Integer> users, Vector<DeviceData> gerids ) throws SQLException
  {
    pstSelect.setString( 2, uniqueName );
    ResultSet rs = pstSelect.executeQuery();
    while( rs.next() )
    {
      DeviceData devDat = getDataFromResultSet( rs );
      if( devDat.getUserId() != null )
      {
        int index = users.indexOf( devDat.getUserId() );
        if( index > -1 )
        {
          // Removes by position, not by value, so the matching user id leaves the list; as a
          // result, each user is paired with at most one existing record.
          users.remove( index );
          gerids.addElement( devDat );
        }
      }
    }
  }

  /**
   * Holds options for searching in ldap
   */
  private class LdapSearchOptions
  {
    /**
     * Search requests issued so far; zero means the failure happened on the first request, which
     * allows the retry without paging.
     */
    private int searchExecutions = 0;

    /**
     * Cleared for the retry when the server refuses the paged-results control.
     */
    private boolean pagedSearch = true;

    /**
     * Set from doImport; when true, user reference values are looked up without normalizing.
     */
    private boolean indirekt = false;

    /**
     * Set when the key attribute is "dnX", so that the entry name serves as the key.
     */
    private boolean spezDN = false;

    private InitialLdapContext ctx;

    private SearchControls sc;

    /**
     * Contexts to search, obtained from LdapUtilities for the filter; each one is searched in
     * turn.
     */
    private String[] searchContextValues;

  }

}
