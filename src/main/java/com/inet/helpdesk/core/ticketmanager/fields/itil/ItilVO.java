package com.inet.helpdesk.core.ticketmanager.fields.itil;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * ITIL type value object.
 * 
 */
@JsonData
public class ItilVO extends FieldVO implements Deletable
{

    private String ItilBezeichnung;

    private String ItiImage;

    private boolean geloescht;

    private boolean intern;

    private boolean masterTyp;

    private int protectedContent;

    private String Info;

    private int MsgTyp;

    private String MsgEmail;

    /**
     * Create ITIL VO.
     * 
     * @param id of the ITIL VO
     * @param name of the ITIL VO
     * @param imageName of the ITIL VO
     * @param deleted true if the ITIL VO is deleted
     * @param internal true if the ITIL VO is internal
     * @param masterType true if the ITIL VO is a masterType
     * @param protectedContent content of the ITIL VO
     * @param info info of the ITIL VO
     * @param MsgTyp type of message
     * @param msgEmail e-mail of the message
     */
    public ItilVO(int id, String name, String imageName, boolean deleted, boolean internal, boolean masterType, int protectedContent, String info,
                  int MsgTyp, String msgEmail)
    {
        super( id );
        this.ItilBezeichnung = name;
        this.ItiImage = imageName;
        this.geloescht = deleted;
        this.intern = internal;
        this.masterTyp = masterType;
        this.protectedContent = protectedContent;
        this.Info = info;
        this.MsgTyp = MsgTyp;
        this.MsgEmail = msgEmail;
    }

    /**
     * Create ITIL VO.
     * 
     * @param id of the ITIL VO
     * @param name of the ITIL VO
     */
    public ItilVO(int id, String name)
    {
        // Everything else defaults: no image, not deleted, not internal, not a master type,
        // protectedContent 0 and message type 0.
        this( id, name, null, false, false, false, 0, null, 0, null );
    }

    private ItilVO()
    {
        // used for deserialization
    }

    @Override
    public String getDisplayValue()
    {
        return ItilBezeichnung;
    }

    /**
     * Get image name.
     * 
     * @return image name.
     */
    public String getImageName()
    {
        return ItiImage;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    /**
     * Check if this is a internal VO.
     * 
     * @return true if this is a internal VO.
     */
    public boolean isInternal()
    {
        return intern;
    }

    /**
     * Check if this is a master type.
     * 
     * @return true if this is a master type.
     */
    public boolean isMasterType()
    {
        return masterTyp;
    }

    /**
     * Get protected content value.
     * 
     * @return protected content value.
     */
    public int getProtectedContent()
    {
        return protectedContent;
    }

    /**
     * Get info.
     * 
     * @return info
     */
    public String getInfo()
    {
        return Info;
    }

    /**
     * Get message type.
     * 
     * @return message type.
     */
    public int getMessageType()
    {
        return MsgTyp;
    }

    /**
     * Get message e-mail.
     * 
     * @return message e-mail.
     */
    public String getMessageEmail()
    {
        return MsgEmail;
    }

    /**
     * Check if sub orders should be closed, if the order is closed.
     * 
     * @return true if sub orders should be closed
     */
    public boolean isCloseSubOrders()
    {
        // Only bit 2 of protectedContent carries this flag, and it counts only for master types.
        // For example, protectedContent 3 on a master type gives true, and 1 gives false.
        return isMasterType() && (protectedContent & 2) != 0;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ItilVO ) )
        {
            return false;
        }
        ItilVO other = (ItilVO)obj;
        // Compares every field, so two VOs with the same id but a changed flag are unequal.
        return getId() == other.getId() && protectedContent == other.protectedContent && masterTyp == other.masterTyp && geloescht == other.geloescht
            && intern == other.intern && MsgTyp == other.MsgTyp && Objects.equals( ItilBezeichnung, other.ItilBezeichnung )
            && Objects.equals( ItiImage, other.ItiImage ) && Objects.equals( Info, other.Info ) && Objects.equals( MsgEmail, other.MsgEmail );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (Info == null ? 0 : Info.hashCode());
        result = prime * result + (ItiImage == null ? 0 : ItiImage.hashCode());
        result = prime * result + (ItilBezeichnung == null ? 0 : ItilBezeichnung.hashCode());
        result = prime * result + (MsgEmail == null ? 0 : MsgEmail.hashCode());
        result = prime * result + MsgTyp;
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = prime * result + (geloescht ? 1231 : 1237);
        result = prime * result + (intern ? 1231 : 1237);
        result = prime * result + (masterTyp ? 1231 : 1237);
        result = prime * result + protectedContent;
        return result;
    }
}
