package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Provides the AutoText Entries
 *
 */
@JsonData
public class AutoTextEntry
{

    private Integer id;

    private String label;


    private String shortcut;

    private String groupLabel;

    /**
     * Holds the autotext type as a number, as passed in by the creator.
     */
    private Integer typ;

    private Integer userId;

    private GUID userGuid;

    private Boolean hasAttachments;

    private Boolean isSignature;

    private Boolean isPrivate;

    private Boolean isEditable;

    /**
     * All fields are set once in the constructor, and only the label has a getter; the other
     * values are read only through serialization.
     */
    private String previewText;

    /**
     * New {@link AutoTextEntry}
     *
     * @param id {@link Integer} autotextId
     * @param label {@link String}
     * @param userId {@link Integer}
     * @param userGuid {@link GUID}
     * @param shortcut {@link String}
     * @param typ {@link Integer} the AutoTextType
     * @param groupLabel {@link String}
     * @param hasAttachments {@link Boolean}
     * @param previewText {@link String}
     * @param isSignature {@link Boolean}
     * @param isPrivate {@link Boolean}
     * @param isEditable {@link Boolean}
     */
    public AutoTextEntry( Integer id, String label, Integer userId, GUID userGuid,
                          String shortcut, Integer typ, String groupLabel, Boolean hasAttachments,
                          String previewText, Boolean isSignature, Boolean isPrivate, Boolean isEditable )
    {
        // Every argument is stored as given and none is checked, so any of them may be null,
        // including the Boolean flags.
        this.id = id;
        this.label = label;
        this.userGuid = userGuid;
        this.shortcut = shortcut;
        this.typ = typ;
        this.userId = userId;
        this.groupLabel = groupLabel;
        this.hasAttachments = hasAttachments;
        this.isSignature = isSignature;
        this.isPrivate = isPrivate;
        this.previewText = previewText;
        this.isEditable = isEditable;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }
}
