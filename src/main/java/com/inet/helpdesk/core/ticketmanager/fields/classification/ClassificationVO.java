package com.inet.helpdesk.core.ticketmanager.fields.classification;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * A classification is a customer specific classification that can be assigned to a ticket.
 * 
 */
@JsonData
public class ClassificationVO extends FieldVO implements Deletable
{
    private String KlassenName;

    private String KlasseInfo;

    private String KlaImage;

    private boolean geloescht;

    /**
     * Create classification VO.
     * 
     * @param id of the classification
     * @param name of the classification
     * @param info of the classification
     * @param imageName of the classification
     */
    public ClassificationVO(int id, String name, String info, String imageName)
    {
        this( id, name, info, imageName, false );
    }

    /**
     * Create classification VO.
     * 
     * @param id of the classification
     * @param name of the classification
     * @param info of the classification
     * @param imageName of the classification
     * @param geloescht to show that the classification is delete
     */
    public ClassificationVO(int id, String name, String info, String imageName, boolean geloescht)
    {
        super( id );
        this.KlassenName = name;
        this.KlasseInfo = info;
        this.KlaImage = imageName;
        this.geloescht = geloescht;
    }

    /**
     * Left without field assignments: deserialization fills the fields directly, so a name may be
     * null here.
     */
    private ClassificationVO()
    {
        // used for deserialization
    }

    @Override
    public String getDisplayValue()
    {
        // Never returns null, even when deserialization left the name unset.
        return KlassenName != null ? KlassenName : "";
    }

    /**
     * Get classification info.
     * 
     * @return info
     */
    public String getInfo()
    {
        return KlasseInfo;
    }

    /**
     * Get image name of the symbol of the classification.
     * 
     * @return image name
     */
    public String getImageName()
    {
        return KlaImage;
    }

    /**
     * Set image name of the symbol of the classification.
     * 
     * @param klaImage imageName
     */
    public void setImageName( String klaImage )
    {
        KlaImage = klaImage;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ClassificationVO ) )
        {
            return false;
        }
        ClassificationVO other = (ClassificationVO)obj;
        // The deleted flag is compared here but left out of hashCode. That is still consistent,
        // since equal objects always get equal hashes.
        return getId() == other.getId() && Objects.equals( KlassenName, other.KlassenName ) && Objects.equals( KlasseInfo, other.KlasseInfo )
            && Objects.equals( KlaImage, other.KlaImage ) && Objects.equals( geloescht, other.geloescht );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the hash from FieldVO with the three strings, and a null string adds 0.
        result = prime * result + (KlaImage == null ? 0 : KlaImage.hashCode());
        result = prime * result + (KlasseInfo == null ? 0 : KlasseInfo.hashCode());
        result = prime * result + (KlassenName == null ? 0 : KlassenName.hashCode());
        return result;
    }
}
