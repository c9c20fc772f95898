package com.inet.helpdesk.core.swing;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * ResultSet-Klasse, erbt von AbstractResultSet.
 * Durch ueberladen von getObject oder getString koennen spaltenspezifische Ersteller vorgenommen werden.
 * 
 */

public class ListResultSet extends AbstractResultSet
{

    /**
     * Selects which data source next() and getObject() read from; an instance created without any
     * setter has type 0, and next() then takes the iterator branch.
     */
    static final int TYPE_ARRAYLIST = 1;

    static final int TYPE_SINGLE_VALUE = 2;

    static final int TYPE_ITERATOR = 3;

    private int pos = 0;

    private String[] columnNames = null;

    private ArrayList daten;

    private Iterator<Object[]> fetcher;

    private int[] columnDataTypes;

    private Object[] datensatz;

    private Object value;

    private int myType;

    private boolean oneValueCanNext;

    public void setColumns( String[] columns )
    {
        columnNames = columns;
    }

    /**
     * Tabellenspaltenbeschreibungen setzen
     * 
     * @param columnTypes int[]
     */
    public void setColumnTypes( int[] columnTypes )
    {
        columnDataTypes = columnTypes;
    }

    /**
     * @param daten Liste der Datensaetze
     */
    public void setValues( ArrayList<Object[]> daten )
    {
        myType = TYPE_ARRAYLIST;
        this.daten = daten;
    }

    /**
     * @return ArrayList
     */
    public ArrayList<String[]> getValueList()
    {
        // Returns the same list passed to setValues, under a different element type by unchecked
        // assignment.
        return daten;
    }

    /**
     * Stellt diesem ResultSet nur einen einzigen Wert bereit
     * 
     * @param wert Object
     * @param next boolean
     * @return this
     */
    public ListResultSet setSingleValue( Object wert, boolean next )
    {
        myType = TYPE_SINGLE_VALUE;
        oneValueCanNext = next;
        // In this mode getObject returns this value for any column index, even before next() or
        // after it returned false.
        value = wert;

        return this;
    }

    /**
     * @param daten Iterator ueber die Datensaetze
     */
    public void setValues( Iterator<Object[]> daten )
    {
        myType = TYPE_ITERATOR;
        this.fetcher = daten;
    }

    /**
     * Liefert den Inhalt der angegebenen Spalte als Object zurueck
     * 
     * @param columnIndex int Spalte 1..n
     * @return Object
     */
    @Override
    public Object getObject( int columnIndex ) throws SQLException
    {
        if( myType == TYPE_SINGLE_VALUE )
        {
            return value;
        }
        // Column indexes are 1-based as in JDBC, so index 1 maps to element 0; calling before a
        // successful next() leaves datensatz null.
        return datensatz[columnIndex - 1];
    }

    /**
     * Setzt den Cursor auf den naechsten Datensatz. Liefert false, wenn es keinen weiteren Datensatz gibt.
     * 
     * @return boolean
     */
    @Override
    public boolean next() throws SQLException
    {
        if( myType == TYPE_ARRAYLIST )
        {
            if( daten == null )
            {
                return false;
            }
            // pos counts rows already delivered; with 3 rows the fourth call makes pos 4 and
            // returns false, and pos keeps growing on further calls.
            pos++;
            if( pos > daten.size() )
            {
                return false;
            }
            datensatz = (Object[])daten.get( pos - 1 );
            return true;
        }
        else if( myType == TYPE_SINGLE_VALUE )
        {
            if( oneValueCanNext )
            {
                // Returns true only once; every later call returns false.
                oneValueCanNext = false;
                return true;
            }
            return false;
        }
        else
        {
            // The iterator signals the end by returning null, not by hasNext(); an iterator that
            // throws when exhausted propagates that exception.
            datensatz = fetcher.next();
            return datensatz != null;
        }
    }

    /**
     * Gibt die Daten frei.
     */
    @Override
    public void close() throws SQLException
    {
        // The data is cleared but myType stays as it was, so next() after close returns false in
        // list mode and fails with a null iterator in iterator mode.
        pos = 0;
        columnNames = null;
        columnDataTypes = null;
        daten = null;
        value = null;
        this.fetcher = null;

    }

    /**
     * Metadaten liefern
     * 
     * @return ResultSetMetaData
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return new MyResultSetMetaData( columnDataTypes, columnNames );
    }

    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException
    {
        Object object = getObject( columnIndex );
        // Any non-Timestamp value, including java.util.Date, is returned as null.
        if( object instanceof Timestamp )
        {
            return (Timestamp)object;
        }
        return null;
    }
}
