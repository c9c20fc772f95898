package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Rpc object for one possible search result.
 */
@JsonData
public class UserListEntry2 extends UserListEntry {
    /**
     * Holds an empty string for every entry type other than User, whatever the constructor was
     * given.
     */
    private String userDisplayText;
    private String toolTipText;

    private UserListEntry2() {
    }

    /**
     * @param idName
     *        the id of this entry.
     * @param userDisplayText
     *        text displayed if the searched entry is one user.
     * @param displayText
     *        the first line of text. Must be not empty or the line will not shown.
     * @param detailDisplayText
     *        the display text contains the second line of text shown in the list entry. It can be null or empty, in
     *        this case no second line of text is displayed.
     * @param entryType
     *        The type of this entry.
     */

    public UserListEntry2(String idName, String userDisplayText, @Nonnull String displayText, String detailDisplayText,
            UserListEntryType entryType) {
        super(idName, displayText, detailDisplayText, entryType);
        // Only User entries keep the given text. All others, and a null entryType, get "", so
        // getUserDisplayText is empty for them.
        this.userDisplayText = entryType == UserListEntryType.User ? userDisplayText : "";
    }

    /**
     * Text displayed if the string is a identifier for the search text result.
     *
     * @return empty iff current entry is no user.
     */
    public String getUserDisplayText() {
        return userDisplayText;
    }

    /**
     *
     * @return tooltip
     */
    public String getToolTipText() {
        // Null is returned as an empty string, so callers need no null check.
        return toolTipText == null ? "" : toolTipText;
    }

    /**
     *
     * @param toolTipText
     *        the tool tip text to use
     */
    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    @Override
    public String getIdName() {
        // Types without their own object report their fixed type ID instead of idName, e.g.
        // NoResults gives "-1". A null entry type throws NullPointerException here.
        switch (super.getEntryType()) {
            case User:
            case Group:
            case Location:
                return super.getIdName();
            default:
                return super.getEntryType().getTypeId();
        }
    }

    /**
     * This gives the display text for the entry. For more informations about the display value, see {@link
     * UserListEntry#getDisplayText()}.
     *
     * @return the first line of text.
     */
    @Nonnull
    public String getFirstLine() {
        return super.getDisplayText();
    }

    /**
     * This gives the detail display text. For more informations about the display value, see {@link
     * UserListEntry#getDisplayText()}
     *
     * @return the second line of text.
     */
    public String getSecondLine() {
        return super.getDetailDisplayText();
    }
}
