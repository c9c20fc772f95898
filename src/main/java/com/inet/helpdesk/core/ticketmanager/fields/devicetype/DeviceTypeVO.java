package com.inet.helpdesk.core.ticketmanager.fields.devicetype;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * Type of a device (like PC, Printer, Router, Scanner, ...).
 * 
 */
public class DeviceTypeVO extends FieldVO
{
    private String Bezeichnung;

    private String Symbol;

    /**
     * Create device type VO.
     * 
     * @param bezeichnung of the device type
     * @param symbol of the device type
     */
    public DeviceTypeVO(String bezeichnung, String symbol)
    {
        // This constructor never calls super(id), so the id is whatever FieldVO's no-argument
        // constructor leaves.
        this.Bezeichnung = bezeichnung;
        this.Symbol = symbol;
    }

    private DeviceTypeVO()
    {
        // used for deserialization
    }

    @Override
    public String getDisplayValue()
    {
        return Bezeichnung;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        // Matching the exact class, not instanceof, keeps equals symmetric if subclasses appear.
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        // Defers to FieldVO's own equality before comparing the name and symbol.
        if( !super.equals( o ) )
        {
            return false;
        }
        DeviceTypeVO that = (DeviceTypeVO)o;
        return Objects.equals( Bezeichnung, that.Bezeichnung ) && Objects.equals( Symbol, that.Symbol );
    }

    @Override
    public int hashCode()
    {
        // Includes super.hashCode() so it stays consistent with the super.equals check above.
        return Objects.hash( super.hashCode(), Bezeichnung, Symbol );
    }

    /**
     * Get symbol of the device type.
     * 
     * @return symbol
     */
    public String getSymbol()
    {
        return Symbol;
    }

}
