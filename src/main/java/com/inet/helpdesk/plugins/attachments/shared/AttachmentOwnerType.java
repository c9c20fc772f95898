package com.inet.helpdesk.plugins.attachments.shared;

/**
 * The kinds of owners an attachment can belong to. The id is stored in the column "type" of tblAttachments, the
 * sub context is the part of the RESTful path after "Attachments/".
 */
public enum AttachmentOwnerType
{
    /**
     * Attachment of a ticket step; the owner id is the ticket id (AufID).
     */
    TicketAttachment( 1, "ticket" ),

    /**
     * Attachment of an autotext; the owner id is the autotext id, the step id is always -1.
     * (Type 2 is used by the attachments of inventory devices.)
     */
    AutoTextAttachment( 3, "autotext" );

    /**
     * Stored in the database; changing it breaks the link to existing rows.
     */
    private final int    id;

    /**
     * Part of the paths stored in HTML texts; changing it breaks existing image references.
     */
    private final String subContext;

    private AttachmentOwnerType( int id, String subContext )
    {
        this.id = id;
        this.subContext = subContext;
    }

    /**
     * @return the id of the type as it is stored in the database
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the part of the RESTful path that names this type, e.g. "ticket" in "Attachments/ticket/12/34/a.png"
     */
    public String getAttachmentSubContext()
    {
        return subContext;
    }

    /**
     * @param id the stored id of a type
     * @return the type with this id
     * @throws IllegalArgumentException if no type has this id
     */
    public static AttachmentOwnerType getTypeForId( int id )
    {
        for( AttachmentOwnerType type : values() )
        {
            if( type.id == id )
            {
                return type;
            }
        }
        // An unknown id throws, while getTypeForSubContext returns null.
        throw new IllegalArgumentException( "Unknown attachment owner type: " + id );
    }

    /**
     * @param subContext the part of a RESTful path after "Attachments/"
     * @return the type with this sub context, or null if there is none
     */
    static AttachmentOwnerType getTypeForSubContext( String subContext )
    {
        for( AttachmentOwnerType type : values() )
        {
            // The match is case-sensitive: "Ticket" gives null.
            if( type.subContext.equals( subContext ) )
            {
                return type;
            }
        }
        return null;
    }
}
