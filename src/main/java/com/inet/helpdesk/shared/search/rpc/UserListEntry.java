package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * This class represent one entry for list of the user search panel. An entry contains maximum three texts:
 * <ul>
 * <li>The ID of the entry</li>
 * <li>The display Text of the entry</li>
 * <li>A second line of text, that contains additional information. This can be null or an empty string when no
 * additional info is requested.</li>
 * </ul>
 * The display text will be highlighted during the display, so the display text and second must partially contain the
 * searched tags (for User filter).
 */
@JsonData
public class UserListEntry implements Serializable {

    @JsonData
    public enum UserListEntryType {
        /**
         * User, Group and Location have no type ID, so UserListEntry2 returns their own idName.
         * The others carry fixed negative IDs as text, e.g. Tag gives "-5".
         */
        User(null),
        Group(null),
        Location(null),
        Tag(-5 + ""),
        NoResults(-1 + ""),
        AddNew(-2 + ""),
        Information(-3 + ""),
        CustomEntry(-4 + "");
        private String typeID;

        UserListEntryType(String id) {
            this.typeID = id;
        }

        public String getTypeId() {
            return typeID;
        }
    }

    /**
     * Kept at 1 for Java serialization. Change it only when stored or sent serialized forms must
     * stop being compatible.
     */
    private static final long serialVersionUID = 1L;

    private String idName;

    @Nonnull
    private String displayText;

    private String detailDisplayText;

    private UserListEntryType entryType;

    /**
     * Private constructor for JSON only.
     *
     */
    protected UserListEntry() {
    }

    /**
     * @param idName
     *            the id of this entry.
     * @param displayText
     *            the first line of text. Must be not empty or the line will not shown.
     * @param detailDisplayText
     *            the display text contains the second line of text shown in the list entry. It can be null or empty, in
     *            this case no second line of text is displayed.
     * @param entryType
     *            The type of this entry.
     */
    public UserListEntry(final String idName, @Nonnull final String displayText, final String detailDisplayText,
                         final UserListEntryType entryType) {
        this.idName = idName;
        this.displayText = displayText;
        this.detailDisplayText = detailDisplayText;
        this.entryType = entryType;
    }

    /**
     * @return the id of this entry.
     */
    public String getIdName() {
        return idName;
    }

    /**
     * @return the first line of text.
     */
    @Nonnull
    public String getDisplayText() {
        return displayText;
    }

    /**
     * @return the second line of text.
     */
    public String getDetailDisplayText() {
        return detailDisplayText;
    }

    /**
     * @return The type of this entry.
     */
    public UserListEntryType getEntryType() {
        return entryType;
    }

    /**
     * Set the first part of text.
     *
     * @param firstLine the new text. This will replace the text given by constructor.
     */
    public void setFirstLine(@Nonnull String firstLine) {
        // Writes the same field as displayText, so getDisplayText and UserListEntry2.getFirstLine
        // return the new value.
        displayText = firstLine;
    }

    /**
     * Set a sencond line in the item panel.
     *
     * @param secondLine the text
     */
    public void setSecondLine(String secondLine) {
        detailDisplayText = secondLine;
    }
}
