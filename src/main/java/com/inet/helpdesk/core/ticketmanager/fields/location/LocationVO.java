package com.inet.helpdesk.core.ticketmanager.fields.location;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * Location of a customer.
 * 
 */
@JsonData
public class LocationVO extends FieldVO implements Deletable
{
    private String GebBezeichnung;

    private String Kommentar;

    private String Adresse;

    private String Werte;

    /**
     * The field is named SLA_PriID while the constructor parameter is SLA_PrID. The stored value
     * is exposed through getSLA_PriID.
     */
    private int SLA_PriID;

    private boolean geloescht;

    /**
     * Create location VO.
     * 
     * @param id of the location
     * @param name of the location
     * @param comment of the location
     * @param address of the location
     * @param values of the location
     * @param SLA_PrID of the location
     * @param deleted true of the location is deleted
     */
    public LocationVO(int id, String name, String comment, String address, String values, int SLA_PrID, boolean deleted)
    {
        super( id );
        this.GebBezeichnung = name;
        this.Kommentar = comment;
        this.Adresse = address;
        this.Werte = values;
        this.SLA_PriID = SLA_PrID;
        this.geloescht = deleted;
    }

    private LocationVO()
    {
        // used for deserialization
    }

    @Override
    public String getDisplayValue()
    {
        return GebBezeichnung;
    }

    /**
     * Get comment of the location.
     * 
     * @return comment
     */
    public String getComment()
    {
        return Kommentar;
    }

    /**
     * Get address of the location.
     * 
     * @return address
     */
    public String getAddress()
    {
        return Adresse;
    }

    /**
     * Get values of the location.
     * 
     * @return values
     */
    public String getValues()
    {
        return Werte;
    }

    /**
     * Get SLA priority ID.
     * 
     * @return SLA priority ID
     */
    public int getSLA_PriID()
    {
        return SLA_PriID;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof LocationVO ) )
        {
            return false;
        }
        LocationVO other = (LocationVO)obj;
        // Uses instanceof, so a subclass instance can equal a LocationVO.
        return getId() == other.getId() && SLA_PriID == other.SLA_PriID && geloescht == other.geloescht
            && Objects.equals( GebBezeichnung, other.GebBezeichnung ) && Objects.equals( Kommentar, other.Kommentar )
            && Objects.equals( Adresse, other.Adresse ) && Objects.equals( Werte, other.Werte );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (Adresse == null ? 0 : Adresse.hashCode());
        result = prime * result + (GebBezeichnung == null ? 0 : GebBezeichnung.hashCode());
        result = prime * result + (Kommentar == null ? 0 : Kommentar.hashCode());
        result = prime * result + SLA_PriID;
        result = prime * result + (Werte == null ? 0 : Werte.hashCode());
        // 1231 and 1237 match Boolean.hashCode for true and false.
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }
}
