package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Base implementation for simple GenericFieldsManager which allows field changes by database
 *
 * @param <T> Type of the model class
 */
public abstract class GenericFieldsManager<T extends FieldVO>
{

  private Class<T> modelClass;

  private Map<Integer, T> cacheMap;

  private ConnectionFactory factory;

  private String tableName;

  private String idColumnName;

  private boolean isAutoID;

  //validate: synchronized on cacheMonitor
  private List<Field> modelFields = new ArrayList<>();

  //validate: synchronized on cacheMonitor
  private boolean initialized = false;

  //true while reloadFromDatabase is running
  private boolean reloading = false;

  private final Object cacheMonitor = new Object();

  private List<DataChangeListener> listeners = new ArrayList<>();

  /**
   * Create a generic manager for simple model classes where all fields are coupled to a column in a database table
   * 
   * @param modelClass
   *          the class of the model object. This must be a sub class of FieldVO and the data class must have a field
   *          name for each column in the database table. The class must have an empty constructor to create instances.
   * @param tableName
   *          the name of the table in the database. The first column must be the id
   */
  public GenericFieldsManager( Class<T> modelClass, String tableName )
  {
    this.modelClass = modelClass;
    if( modelClass.getAnnotation( JsonData.class ) == null )
    {
      throw new IllegalArgumentException( "The model class " + modelClass + " must be annotated as JsonData" );
    }
    this.tableName = tableName;
    this.cacheMap = new HashMap<>();
  }

  /**
   * Read all data from database into cache map.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "does not take user input")
  private void updateCacheValues()
  {
    // The SELECT lists the id column first and then the model fields in modelFields order, so
    // column 1 is always the id and column i+2 maps to modelFields[i]; setDataFromResult depends
    // on this order.
    StringBuilder insert = new StringBuilder( "SELECT  " );
    insert.append( getJoinedFieldNames() );
    insert.append( " FROM " );
    insert.append( tableName );
    String query = insert.toString();

    synchronized( cacheMonitor )
    {
      // Every cached key starts out marked as deleted and is unmarked when its row is read, so
      // rows removed from the table drop out of the cache after the loop.
      Set<Integer> deletedEntries = new HashSet<>( cacheMap.keySet() );

      try (Connection con = factory.getConnection())
      {
        try (Statement stm = con.createStatement())
        {
          try (ResultSet rs = stm.executeQuery( query ))
          {
            while( rs.next() )
            {
              try
              {
                Integer key = rs.getInt( 1 );
                deletedEntries.remove( key );
                // An existing cached instance is refilled in place instead of replaced, so callers
                // holding a reference see the new values.
                T instance = cacheMap.get( key );
                if( instance == null )
                {
                  instance = createModelInstance();
                }
                setDataFromResult( rs, instance );
                cacheMap.put( instance.getId(), instance );
              }
              catch( InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                  | IllegalArgumentException | InvocationTargetException e )
              {
                throw new IllegalStateException( //
                    "Cannot create model instance. Is there a zero-arg constructor available?", e );
              }
            }
          }
        }
      }
      catch( SQLException e )
      {
        // A failed read leaves the cache partly updated and skips removing deleted entries.
        throw new IllegalStateException( e );
      }
      deletedEntries.forEach( deletedKey -> cacheMap.remove( deletedKey ) );
    }
  }

  /**
   * Create instance of the model class from the database. The class must have an empty constructor.
   * 
   * @return the new instance of the model class
   * @throws NoSuchMethodException there is no empty constructor
   * @throws InstantiationException the model class is an unallowed class for instantiation
   * @throws IllegalAccessException the constructor is not accessible
   * @throws InvocationTargetException could not execute the constructor of the model class
   */
  @SuppressWarnings("javasecurity:S3011") // objects are made accessible to be able to load their content.
  private T createModelInstance() throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException
  {
    Constructor<T> constructor = modelClass.getDeclaredConstructor();
    constructor.setAccessible( true );
    T instance = constructor.newInstance();
    return instance;
  }

  /**
   * Store all fields value from the database into an instance.
   * 
   * @param rs the data
   * @param instance the instance
   * @throws SQLException unable to get values
   * @throws IllegalAccessException unable to set field
   */
  protected void setDataFromResult( ResultSet rs, T instance ) throws SQLException, IllegalAccessException
  {
    // Column 1 is always the id column; the model fields start at column 2.
    instance.setId( rs.getInt( 1 ) );
    for( int i = 0; i < modelFields.size(); i++ )
    {
      int columnIndex = i + 2;
      Object value = rs.getObject( columnIndex );
      Field field = this.modelFields.get( i );
      Class<?> fieldType = field.getType();
      // A DECIMAL column for a double or Double field is stored as a double, for example 12.50
      // becomes 12.5d; other wrapper fields are converted to their own type below.
      if( (Double.class.isAssignableFrom( fieldType ) || double.class.isAssignableFrom( fieldType ))
          && value instanceof BigDecimal && !BigDecimal.class.isAssignableFrom( fieldType ) )
      {
        BigDecimal bigValue = (BigDecimal)value;
        field.set( instance, bigValue.doubleValue() );
      }
      else
      {
        if( value != null )
        {
          if( value instanceof Number )
          {
            Number number = (Number)value;
            if( double.class.isAssignableFrom( fieldType ) )
            {
              field.set( instance, number.doubleValue() );
            }
            else if( long.class.isAssignableFrom( fieldType ) )
            {
              field.set( instance, number.longValue() );
            }
            else if( int.class.isAssignableFrom( fieldType ) )
            {
              field.set( instance, number.intValue() );
            }
            else if( fieldType == boolean.class )
            {
              // Numeric columns map to boolean fields as any non-zero value meaning true, for
              // example 0 gives false and 2 gives true.
              field.set( instance, number.longValue() != 0 );
            }
            else if( value.getClass() != fieldType )
            {
              if( Integer.class.isAssignableFrom( fieldType ) )
              {
                field.set( instance, number.intValue() );
              }
              else if( Long.class.isAssignableFrom( fieldType ) )
              {
                field.set( instance, number.longValue() );
              }
              else if( Double.class.isAssignableFrom( fieldType ) )
              {
                field.set( instance, number.doubleValue() );
              }
              else if( Float.class.isAssignableFrom( fieldType ) )
              {
                // The value is converted with floatValue, so the fraction is kept: 2.75 becomes
                // 2.75f.
                field.set( instance, number.floatValue() );
              }
              else
              {
                updateModelValueFromResultSet( instance, rs, columnIndex, field );
              }
            }
            else
            {
              updateModelValueFromResultSet( instance, rs, columnIndex, field );
            }
          }
          else
          {
            updateModelValueFromResultSet( instance, rs, columnIndex, field );
          }
        }
        else
        {
          // A SQL NULL cannot be stored in a primitive field, so these get 0 or false; object
          // fields keep null through the fallback.
          if( double.class.isAssignableFrom( fieldType ) )
          {
            field.set( instance, 0d );
          }
          else if( long.class.isAssignableFrom( fieldType ) )
          {
            field.set( instance, 0l );
          }
          else if( int.class.isAssignableFrom( fieldType ) )
          {
            field.set( instance, 0 );
          }
          else if( boolean.class.isAssignableFrom( fieldType ) )
          {
            field.set( instance, Boolean.FALSE );
          }
          else
          {
            updateModelValueFromResultSet( instance, rs, columnIndex, field );
          }
        }
      }
    }
  }

  /**
   * Implement this method for fields with custom column type or specific store behavior. By default 
   * {@link ResultSet#getObject(int)} will be called and the value will be converted to a field with Reflection.
   * 
   * @param vo model or instance to update
   * @param rs source result set of the database to get the data
   * @param columnIndex index of the column
   * @param field model field to update
   * @throws IllegalAccessException unable to set field value
   * @throws SQLException unable to set field value
   */
  protected void updateModelValueFromResultSet( T vo, ResultSet rs, int columnIndex, Field field )
      throws IllegalAccessException, SQLException
  {
    Object value = rs.getObject( columnIndex );
    field.set( vo, value );
  }

  /**
   * Get all field names from model class
   * 
   * @return joined string with all field names
   */
  private String getJoinedFieldNames()
  {
    String fieldList = modelFields.stream().map( f -> f.getName() ).collect( Collectors.joining( ", " ) );
    // Returns the id column name followed by the model field names, for example "id, name, color";
    // the id column name is set only in checkInitialization.
    return idColumnName + ", " + fieldList;
  }

  /**
   * Get the object with a specific ID associated with the database entry with the primary key value name of idColumnName
   * in {@link #checkInitialization()}
   * 
   * @param id id of the entry the primary key field
   * @return current model field or null
   */
  public T get( int id )
  {
    checkInitialization();

    synchronized( cacheMonitor )
    {
      return cacheMap.get( id );
    }
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "does not take user input")
  protected void checkInitialization()
  {
    // Double-checked init: the first read runs without the lock, the second read under
    // cacheMonitor stops two threads from loading the cache at once.
    if( initialized )
    {
      return;
    }
    synchronized( cacheMonitor )
    {
      if( initialized )
      {
        return;
      }
      factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );

      // Transient, final and static fields are skipped. Keys are lower-cased so they match column
      // names from the database regardless of case; two fields whose names differ only in case
      // would make toMap throw.
      Map<String, Field> fieldMap = Arrays.stream( modelClass.getDeclaredFields() ).filter( //
          (f) -> (!Modifier.isTransient( f.getModifiers() ) && !Modifier.isFinal( f.getModifiers() )
              && !Modifier.isStatic( f.getModifiers() )) ).collect( Collectors.toMap( f -> {
                           f.setAccessible( true );
                           return f.getName().toLowerCase();
                         }, Function.identity() ) );
      try (Connection con = factory.getConnection())
      {
        try (Statement stm = con.createStatement())
        {
          try (ResultSet rs = stm.executeQuery( "SELECT * FROM " + tableName ))
          {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> missingColumns = new ArrayList<>();
            for( int i = 1; i <= meta.getColumnCount(); i++ )
            {
              String name = meta.getColumnName( i ).toLowerCase();
              // A column is matched only if a field with that name exists, so modelFields ends up
              // in table column order, not in field declaration order.
              Field field = fieldMap.remove( name );
              if( field != null )
              {
                modelFields.add( field );
              }
              else
              {
                // Column 1 becomes the id only when no model field has that name. If the first
                // column matches a field, idColumnName and isAutoID stay unset.
                if( i == 1 )
                {
                  isAutoID = meta.isAutoIncrement( i );
                  idColumnName = meta.getColumnName( i );
                }
                else
                {
                  missingColumns.add( name );
                }
              }
            }
            // Columns with no matching field are only logged, because database defaults can fill
            // them on insert. Fields with no matching column are an error.
            if( missingColumns.size() > 0 )
            {
              LogManager.getApplicationLogger().warn( "Missing model fields for database columns: "
                  + missingColumns + " of table '" + tableName
                  + "'. This may have no visible effect if there are defaults defined for these columns in the database" );
            }
            if( fieldMap.size() > 0 )
            {
              throw new IllegalStateException( "Missing database columns for model fields: " + Arrays.toString( fieldMap.keySet().toArray() )
                  + " in database table '" + tableName + "'" );
            }
          }
        }
      }
      catch( Exception e )
      {
        throw new IllegalStateException( "Cannot create cache instance for table '" + tableName + "'", e );
      }

      updateCacheValues();
      addDefaultData( cacheMap );
      initialized = true;
    }
    // Listeners are called outside the lock and even when this call did nothing because init was
    // already done, so a listener must not expect a change on each call.
    notifyListeners();
  }

  /**
   * Reinitialize the cache data from database.
   * 
   * @deprecated manipulating the database directly can cause errors, generally database table are not supported to be
   *             manipulated directly
   */
  @Deprecated
  public void reloadFromDatabase()
  {
    // This check runs without the lock and only skips a reload that is already running; the lock
    // is still taken below.
    if( reloading )
    {
      return;
    }
    synchronized( cacheMonitor )
    {
      reloading = true;
      try
      {
        // Runs while cacheMonitor is held; the lock is reentrant, so nested synchronized blocks do
        // not deadlock.
        checkInitialization();

        updateCacheValues();
        addDefaultData( cacheMap );
        initialized = true;
        notifyListeners();
      }
      finally
      {
        reloading = false;
      }
    }

  }

  /**
   * Add default field entries to map of fields
   * 
   * @param map to put entries into
   */
  protected void addDefaultData( Map<Integer, T> map )
  {
    // to be implemented
  }

  /**
   * Get all model object
   * 
   * @param validOnly false to get all field, if true only not deleted fields
   * @return the list of data
   */
  public List<T> getAll( boolean validOnly )
  {
    try
    {
      checkInitialization();
    }
    catch( IllegalStateException exc )
    {
      HDLogger.error( "initialization of fields manager " + this.modelClass + " failed" );
      HDLogger.error( exc );
      return new ArrayList<>();
    }
    List<T> result;
    synchronized( cacheMonitor )
    {
      // The values are copied under the lock so filtering and returning happen on a snapshot; the
      // elements are still the shared cached instances.
      result = new ArrayList<>( cacheMap.values() );
    }

    if( validOnly )
    {
      result = result.stream().filter( e -> !(e instanceof Deletable)
                                            || !((Deletable)e).isDeleted() ).collect( Collectors.toList() );
    }
    return result;
  }

  /**
   * Put a new model class into the database and into cache. A model with the same id and primary key must not exists.
   * 
   * @param vo model to put
   * @return new id (created)
   * @throws SQLException unable to store model into database
   */
  public int add( T vo ) throws SQLException
  {
    addOrUpdate( vo, false, false );
    return vo.getId();
  }

  /**
   * Put a new model class into the database and into cache. A model with the same id and primary key must not exists.
   * This can be used to insert predefined models with own values.
   * 
   * @param vo the values to put to database
   * @return id
   * @throws SQLException unable to store model into database
   */
  public int addPredefined( T vo ) throws SQLException
  {
    addOrUpdate( vo, false, true );
    return vo.getId();
  }

  /**
   * Set a change to model class into the database and into cache. A model with the same id and this primary key must
   * exists.
   * 
   * @param vo model to put
   * @throws SQLException unable to store model into database
   */
  public void update( T vo ) throws SQLException
  {
    addOrUpdate( vo, true, false );
  }

  /**
   * For internal use. Add or update a model to the database and cache.
   *
   * @param vo the model values
   * @param update true for update, false for insert to database
   * @param addIdentity true if a sql identity value can be added in the insert
   * @throws SQLException unable to store values to database
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "does not take user input")
  private void addOrUpdate( T vo, boolean update, boolean addIdentity ) throws SQLException
  {
    if( vo == null )
    {
      throw new IllegalArgumentException( "Cannot update a null-Object" );
    }
    checkInitialization();
    synchronized( cacheMonitor )
    {
      Integer idObject = vo.getId();
      // The cache check comes first so a wrong add or update fails before any database access; the
      // row lookup below checks again against the table itself.
      T current = cacheMap.get( idObject );

      if( (update && current == null)
          || !update && current != null )
      {
        if( update )
        {
          throw new IllegalArgumentException( "Cannot update entry ID " + vo.getId()
              + " since there is no such entry in the database" );
        }
        else
        {
          throw new IllegalArgumentException( "Cannot add ID=" + vo.getId()
              + " since there already is such entry, call update() to update the dataset" );
        }
      }

      // An update with another instance whose values equal the cached entry skips the database
      // write and listener calls; the cached instance itself is always stored.
      if( current != null && current != vo && vo.equals( current ) )
      {
        return;
      }

      StringBuilder insert = new StringBuilder( "SELECT " );
      insert.append( getJoinedFieldNames() );
      insert.append( " FROM " );
      insert.append( tableName );
      insert.append( " WHERE " );
      insert.append( idColumnName );
      insert.append( "=" );
      insert.append( vo.getId() );
      String query = insert.toString();

      try (Connection con = factory.getConnection())
      {
        // An updatable, scrollable result set is needed for moveToInsertRow, insertRow, last and
        // updateRow below.
        try (Statement stm = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ))
        {
          try (ResultSet rs = stm.executeQuery( query ))
          {
            if( rs.next() )
            {
              // nothing to do. Store values in next step
              if( !update )
              {
                throw new IllegalArgumentException( "Cannot add ID=" + vo.getId()
                    + " since there already is such entry, call update() to update the dataset" );
              }
            }
            else
            {
              if( update )
              {
                throw new IllegalArgumentException( "There is no dataset for ID=" + vo.getId() + " to be updated" );
              }
              rs.moveToInsertRow();

              current = createModelInstance();
            }
            // An auto-increment id is written only when addIdentity asks for it; otherwise the
            // database assigns the id.
            if( !isAutoID || addIdentity )
            {
              final Object idRowValue = vo.getId();
              rs.updateObject( 1, idRowValue );
            }
            for( int i = 0; i < modelFields.size(); i++ )
            {
              int columnIndex = i + 2;
              updateResultSetValueFromModelValue( vo, modelFields.get( i ), rs, columnIndex );
            }
            beforeUpdateOrInsertRow( rs, vo, con, update );
            if( update )
            {
              rs.updateRow();
            }
            else
            {
              rs.insertRow();
              // After insertRow the cursor sits on the insert row, so it moves to the last row to
              // read the stored values, including any generated id, back.
              rs.last();
            }
            // If the database ignored the given id on insert, the id is written again as an update
            // so predefined entries keep their intended id.
            if( addIdentity && rs.getInt( 1 ) != vo.getId() )
            {
              rs.updateObject( 1, vo.getId() );
              rs.updateRow();
            }
            // current is the cached instance, or a fresh one on insert; it is filled from the
            // stored row, and vo also gets the stored values back, including a generated id.
            setDataFromResult( rs, current );
            if( !update )
            {
              // New entries are cached under the id read back from the row, which can differ from
              // the id vo had before.
              cacheMap.put( current.getId(), current );
            }
            setDataFromResult( rs, vo );
          }
        }
      }
      catch( IllegalArgumentException e )
      {
        // Argument errors are passed on as they are; all other failures are wrapped in
        // SQLException.
        throw e;
      }
      catch( Exception e )
      {
        throw new SQLException( "Unable to store field value to database", e );
      }
    }
    notifyListeners();
  }

  /**
   * Implement this method for fields with custom column type or specific store behavior. By default 
   * {@link ResultSet#updateObject(int, Object)} will be called and the value will be set from field value with 
   * Reflection.
   * 
   * @param vo model or instance to update
   * @param field model field to save into the result set row (record, row)
   * @param rs source result set of the database to set the data
   * @param columnIndex index of the column
   * @throws IllegalAccessException unable to get field value
   * @throws SQLException unable to set database value
   */
  protected void updateResultSetValueFromModelValue( T vo, Field field, ResultSet rs, int columnIndex )
      throws IllegalAccessException, SQLException
  {
    Object value = field.get( vo );
    rs.updateObject( columnIndex, value );
  }

  /**
   * Run any action before data are inserted into the database. The method will be called to add and update cases. If
   * necessary, the method should add additional data into the current row or must take of a foreign key.
   * 
   * @param row result set of the sql table selection for the current model type
   * @param vo dataset to store into row
   * @param con used connection to the database
   * @param update true if an existing data set is updated
   * @throws SQLException database exception
   */
  protected void beforeUpdateOrInsertRow( ResultSet row, T vo, Connection con, boolean update ) throws SQLException
  {
    // to be implemented
  }

  /**
   * Remove field by id
   * 
   * @param id primary id key in database
   * @return old field data
   * @throws SQLException unable to remove from database
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "does not take user input")
  public T remove( int id ) throws SQLException
  {
    checkInitialization();
    T result;
    synchronized( cacheMonitor )
    {
      try (Connection con = factory.getConnection())
      {
        try (Statement stm = con.createStatement())
        {
          // The database row is deleted before the cache entry; if the delete throws, the cache is
          // left unchanged.
          stm.execute( "DELETE FROM " + tableName + " WHERE " + idColumnName + "=" + id );
        }
      }
      result = cacheMap.remove( id );
    }
    notifyListeners();
    return result;
  }

  /**
   * Add a data change listener to notify changes of the cache.
   * 
   * @param listener listener to add, not already added
   */
  public void addDataChangeListener( @Nonnull DataChangeListener listener )
  {
    // Listeners are kept once each and are called in the order they were added.
    if( !listeners.contains( listener ) )
    {
      listeners.add( listener );
    }
  }

  /**
   * Remove a data change listener
   * 
   * @param listener listener to remove
   */
  public void removeDataChangeListener( @Nonnull DataChangeListener listener )
  {
    listeners.remove( listener );
  }

  private void notifyListeners()
  {
    // Each listener runs in its own try block, so one failing listener is logged and the rest are
    // still called.
    listeners.forEach( l -> {
      try
      {
        l.cacheUpdated();
        // CHECKSTYLE:OFF any kind of listener failure is only logged
      }
      catch( Throwable th )
      // CHECKSTYLE:ON
      {
        LogManager.getApplicationLogger().error( th );
      }
    } );
  }

  /**
   * Get Icon for a field entry and size
   * 
   * @param id the primary key in the database of the entry
   * @param size relative size of the image buffer but the pixel size can vary
   * @return the URL of the icon, if an icon is defined
   */
  public abstract URL getIcon( int id, int size );

  /**
   * Resolve an image URL from the given URL as String
   * 
   * @param relativePath a URL as String
   * @param size the requested size of the image buffer but the pixel size can vary
   * @return {@link URL} image or a data image for the given {@link URL}
   */
  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Further up, we already make sure the relativePath is relative and contains no traversals.")
  protected URL resolveImageURL( String relativePath, int size )
  {
    // Sources are tried in this order: data image resolver, image directory with
    // "<path>/<size>.png", client image directory, base location, classpath images, then the path
    // itself as a URL.
    if( StringFunctions.isEmpty( relativePath ) )
    {
      return null;
    }
    URL urlToServe = null;
    try
    {
      urlToServe = TicketValuesImageResolver.getInstance().resolveDataImage( relativePath, size );
      if( urlToServe != null )
      {
        return urlToServe;
      }

      PersistenceEntry file;
      try
      {
        file = AppDataLocation.getImageDirectory().resolve( relativePath + "/" + size + ".png" );
        if( !file.exists() )
        {
          file = AppDataLocation.getClientImageDirectory().resolve( relativePath );
        }
        if( !file.exists() )
        {
          file = AppDataLocation.getBaseLocation().resolve( relativePath );
        }
      }
      catch( Exception exc )
      {
        file = null;
      }

      if( file != null && file.exists() )
      {
        urlToServe = file.toURL();
      }
      else
      {
        String resPath = "com/inet/helpdesk/images/" + relativePath;
        urlToServe = getClass().getClassLoader().getResource( resPath );
        // A classpath hit ending in "/" is a directory, not an image, so it is not used.
        if( urlToServe != null && urlToServe.toString().endsWith( "/" ) )
        {
          urlToServe = null;
        }
        if( urlToServe == null )
        {
          urlToServe = new URL( relativePath );
        }
      }

      // Size 16 returns the URL as it is; any other size is scaled and returned as a base64 PNG
      // data URL, marked "#scaled" if scaling happened.
      if( size == 16 )
      {
        return urlToServe;
      }

      try( InputStream inputStream = urlToServe.openStream(); )
      {
        ImageScaler.ImageScalerResult result = ImageScaler.scale( inputStream, size );
        return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( result.getImageData() )
                        + (result.isScaled() ? "#scaled" : "") );
      }
      catch( Throwable exc )
      {
        // If reading or scaling fails, the unscaled URL found above is returned.
        HDLogger.error( exc );
      }
    }
    catch( MalformedURLException e )
    {
      // Do nothing, the previous URL is already set and will be returned in the end
    }
    return urlToServe;
  }

  /**
   * Get all attribute display names for all attributes from this manager
   * 
   * @param onlyActiveEntries if true only all active entries is used, else all entries
   * @return a Map where key for each attribute is the ID and the values are the values
   */
  public Map<Integer, String> getAllAttributeDisplayNames( boolean onlyActiveEntries )
  {
    List<T> all = getAll( onlyActiveEntries );
    // Collectors.toMap throws on duplicate ids; null display values are stored as "".
    return all.stream().collect( Collectors.toMap( c -> { return c.getId(); },
                                                   c -> { return c.getDisplayValue() == null ? ""
                                                                                             : c.getDisplayValue(); } ) );
  }

  /**
   * Search for an attribute by its displayed name in this manager
   * 
   * @param displayName the displayed name to search for, compared case insensitive
   * @param onlyActiveEntries false to get all field, if true only not deleted fields
   * @return the first attribute whose displayed name matches the provided, null if no such attribute is found.
   */
  public T getByDisplayName( String displayName, boolean onlyActiveEntries )
  {
    return getAll( onlyActiveEntries ).stream().filter( f -> f.getDisplayValue() != null && f.getDisplayValue().equalsIgnoreCase( displayName ) )
                                      .findFirst()
                                      .orElse( null );
  }

  /**
   * Change listener
   */
  public static interface DataChangeListener
  {
    /**
     * Called after the values of the cache map have changed.
     */
    public void cacheUpdated();
  }
}
