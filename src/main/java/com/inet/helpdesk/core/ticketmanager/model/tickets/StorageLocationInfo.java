package com.inet.helpdesk.core.ticketmanager.model.tickets;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Holds information about where and how a {@link TicketAttribute} should be stored in the DB.
 *
 * @param <VALUE> Type of the values that can be stored
 */
public class StorageLocationInfo<VALUE> {

  /**
   * The table where the attribute should be stored.
   */
  public enum DbTable {
    TBLBUENDEL
  }

  private final DbTable table;

  private final String columnName;

  /**
   * Creates a new instance with the given base values.
   *
   * @param table      the table to store the attribute
   * @param columnName The column in that table to store the attribute
   */
  public StorageLocationInfo(DbTable table, String columnName) {
    if (table == null) {
      throw new IllegalArgumentException("table must not be null");
    }
    if (columnName == null) {
      throw new IllegalArgumentException("columnName must not be null");
    }
    // The trimmed name is what gets stored, so " col " and "col" give the same column.
    String trimmedColumnName = columnName.trim();
    // Blank names are rejected as well, so getColumnName never returns an empty or whitespace-only
    // string.
    if (trimmedColumnName.isEmpty()) {
      throw new IllegalArgumentException("columnName must not be empty after trim");
    }
    this.table = table;
    this.columnName = trimmedColumnName;
  }

  /**
   * @return the table where the attribute should be stored. Will never return <code>null</code>.
   */
  public DbTable getTable() {
    return table;
  }

  /**
   * @return Name of the column in the table where the attribute should be stored. Will never return <code>null</code>
   * or blank string.
   */
  public String getColumnName() {
    return columnName;
  }

  /**
   * Converts the given value to the type which is to be actually stored into the value.
   * <p>
   * By default this class simply returns the value as-is.
   *
   * @param fieldValue the value for the field to be stored in the attribute
   * @return the value which is ready to be stored. May be <code>null</code>.
   */
  public Object convertToValueToStore(VALUE fieldValue) {
    return fieldValue;
  }

  /**
   * Converts a value obtained from the database to the desired type that the field wants.
   * <p>
   * If the <code>storedValue</code> is <code>null</code>, that value should be returned.
   * <p>
   * The default implementation returns the <code>storedValue</code> as-is, unless it needs converting
   *
   * @param storedValue      the value as it is stored in the database. May be <code>null</code>
   * @param desiredValueType the type the field wants the value to be in
   * @return the value converted to the wanted type. May be <code>null</code>.
   */
  public Object convertStoredValueToDesiredType(Object storedValue, Class<VALUE> desiredValueType) {
    Object result = storedValue;
    if (storedValue == null) {
      result = null;
    } else if (storedValue instanceof Long && Integer.class.equals(desiredValueType)) {
      result = ((Long) storedValue).intValue();
    } else if (storedValue instanceof Timestamp && Long.class.equals(desiredValueType)) {
      result = ((Timestamp) storedValue).getTime();
    } else if (storedValue instanceof LocalDateTime && Long.class.equals(desiredValueType)) {
      LocalDateTime time = (LocalDateTime) storedValue;
      ZonedDateTime t = ZonedDateTime.of(time, ZoneId.systemDefault());
      result = t.toInstant().toEpochMilli();
    }
    // Every other pairing of stored type and wanted type is returned unchanged, so callers may
    // still get a type other than VALUE.
    return result;
  }

}
