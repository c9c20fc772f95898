package srv.automatic.deviceimport;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *
 * Creates requests and handles columns
 *
 *
 */
public class MappingHandler
{
  /** Array of column names to be mapped */
  protected static final String[] MY_COLUMNS = new String[]{ "GerBezeichnung", "Anlagennummer", "Kostenstelle", "GerFeld1", "Computername", "Zimmer",
      "Seriennummer", "Rechnungsnummer", "GerFeld2", "GerFeld3", "GerFeld4", "GerFeld5", "GerFeld6", "GerFeld7", "GerFeld8", "GerFeld9", "Beschreibung" };

  /** Corresponding array of the max value lengths of the columns */
  protected static final int[] MY_COLUMN_LENGTHS =
      new int[]{ 50, 50, 50, 50, 255, 50, 50, 50, 50, 50, 255, 255, 100, 100, 100, 100, 4000 };

  /** Assignment of the external table to the internal table */
  private String[] currentColumnMapping = new String[17];

  /**
   * Creates a new handler
   *
   * @param mappedColumns mapping of the columns
   */
  public MappingHandler( String mappedColumns )
  {
    // Fields are placed by position, so an empty field keeps its slot and the following columns
    // stay aligned.
    int writePos = 0;
    // More than 17 fields would overrun the mapping array.
    String[] parts = mappedColumns.split( "<>" );
    for( String attrName : parts )
    {
      if( attrName.trim().length() > 0 )
        currentColumnMapping[writePos] = attrName;
      else
        currentColumnMapping[writePos] = null;
      writePos++;
    }

    // Each separator is two characters, so fewer than 32 removed characters means fewer than 16
    // separators, i.e. at most 16 fields.
    if( mappedColumns.length() - mappedColumns.replace( "<>", "" ).length() < 32 ) // fewer than 16 separators: move the description column to the last position
    {
      // In shorter mappings field 12 holds the description, which now belongs to index 16.
      currentColumnMapping[16] = currentColumnMapping[12];
      currentColumnMapping[12] = null;
    }
  }

  protected List<MappedColumn> getMappedColumns()
  {
    return getListOfColumnsToSelect( new String[0] );
  }

  /**
   * Generates a list of all the requested columns
   *
   * @param additionals all additional column names
   *
   * @return the list of all requested columns
   */
  @Nonnull
  protected ArrayList<MappedColumn> getListOfColumnsToSelect( @Nonnull String[] additionals )
  {
    ArrayList<MappedColumn> list = new ArrayList<MappedColumn>();

    // Additional columns get negative indices -1, -2 and so on, so they never match a model column
    // and have no length limit of their own.
    int internalKey = -1;
    for( int i = 0; i < additionals.length; i++ )
    {
      list.add( new MappedColumn( null, additionals[i], internalKey--, -1 ) );
    }

    for( int i = 0; i < currentColumnMapping.length; i++ )
    {
      if( currentColumnMapping[i] != null )
      {
        // Only mapped columns are listed, in model order, each with the length limit of its model
        // column.
        list.add( new MappedColumn( MY_COLUMNS[i], currentColumnMapping[i], i, MY_COLUMN_LENGTHS[i] ) );
      }
    }

    return list;
  }

  /**
   * Mapping of a column
   */
  protected class MappedColumn
  {
    private final int modelIndex;

    private final int maxValueLength;

    private final String internalColumnName;

    private final String sourceColumnName;

    /**
     * @param internalColumnName
     * @param sourceColumnName name of the related input field
     * @param modelIndex index in MY_COLUMNS, negative for additional columns
     * @param maxValueLength
     */
    private MappedColumn( String internalColumnName, String sourceColumnName, int modelIndex, int maxValueLength )
    {
      this.internalColumnName = internalColumnName;
      this.sourceColumnName = sourceColumnName;
      this.modelIndex = modelIndex;
      this.maxValueLength = maxValueLength;
    }

    /**
     * Whether the column takes multiple lines.
     *
     * @return true for the last column
     */
    protected boolean allowsMultiRows()
    {
      // Only the last model column, the description, keeps all values of a multi-valued attribute.
      return modelIndex == MY_COLUMNS.length - 1;
    }

    /**
     * @return the max length of a value
     */
    protected int getMaxValueLength()
    {
      return maxValueLength;
    }

    /**
     * @return the internal column name
     */
    protected String getInternalColumnName()
    {
      return internalColumnName;
    }

    /**
     * @return the source column name
     */
    protected String getSourceColumnName()
    {
      return sourceColumnName;
    }
  }

}
