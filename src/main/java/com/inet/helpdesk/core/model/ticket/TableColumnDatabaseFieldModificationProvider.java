package com.inet.helpdesk.core.model.ticket;

/**
 * Allows to modify the display of table columns, which do not represent field data themselves.
 */
public interface TableColumnDatabaseFieldModificationProvider
{

  /**
   * Type "addresses" indicated that the {@link String} value contains addresses in the MIME
   * format ('personal' <email-address>), which will enable format specific handling of this String.
   */
  public static final String ADDRESS_FORMAT = "addresses";

  /**
   * Checks if the provider has a modifying result for the dedicated table and column name.
   * 
   * @param tableName the database name of the table.
   * @param columnName the database name of the table column.
   * @return true, if the provider returns a modifying result for the given column name, false if
   *         the column is unknown to the provider.
   */
  public boolean providesFor( String tableName, String columnName );

  /**
   * Display as String
   * 
   * @param value the current value of the field, maybe null.
   * @return the display string.
   */
  public String getDisplayStringFor( Object value );

  /**
   * See {@link #getDisplayStringFor(Object)}
   * 
   * @param value the current value of the field, maybe null.
   * @param format the return format. If null, a pure text of the value should be returned. It could also be a
   *          json-format.
   * @return the display value
   */
  public String getDisplayStringFor( Object value, String format );
}
