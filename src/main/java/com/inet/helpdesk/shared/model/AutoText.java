package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * A class to handle AutoText-Entries for the admin-dialog to edit and insert the AutoText.
 *
 */
@JsonData
public class AutoText {

  /**
   * Children form a tree of groups and entries. The getter returns this live list, so callers can
   * change it directly.
   */
  private ArrayList<AutoText> children = new ArrayList<AutoText>();

  private String shortcutKey;

  private String htmlContent;

  private String label;

  /**
   * Defaults to a plain entry; only entries marked as groups are meant to hold children.
   */
  private boolean group = false;

  /**
   * Adds a child to this AutoText-Entry
   *
   * @param entry The child to be added
   */
  public void addChild( AutoText entry ) {
    children.add( entry );
  }

  /**
   * Gets the children of this AutoText-Entry
   *
   * @return The children of this AutoText-Entry
   */
  public ArrayList<AutoText> getChildren() {
    return children;
  }

  /**
   * Gets the shortcut-key associated with this AutoText-Entry. Will
   * be a dollar-sign (by default) followed by the shortcut.
   *
   * @return The shortcut-key.
   */
  public String getShortcutKey() {
    return shortcutKey;
  }

  /**
   * Sets the shortcut-key associated with this AutoText-Entry. Will
   * be a dollar-sign (by default) followed by the shortcut.
   */
  public void setShortcutKey( String shortcutKey ) {
    this.shortcutKey = shortcutKey;
  }

  /**
   * Gets the html-content of this AutoText-Entry
   *
   * @return The html-content of this AutoText-Entry
   */
  public String getHtmlContent() {
    return htmlContent;
  }

  /**
   * Sets the html-content of this AutoText-Entry
   */
  public void setHtmlContent( String htmlContent ) {
    this.htmlContent = htmlContent;
  }

  /**
   * Sets the label of this AutoText-Entry
   *
   * @param label The label to set.
   */
  public void setLabel( String label ) {
    this.label = label;
  }

  /**
   * Gets the label of this AutoText-Entry
   *
   * @return The label of this AutoText-Entry
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the group-status of this AutoText-Entry to true or false
   * @param group either true or false
   */
  public void setGroup( boolean group ) {
    this.group = group;
  }

  /**
   * Indicates whether or not this AutoText-Entry is a group
   *
   * @return {@code true}, if this AutoText-Entry is a group.
   */
  public boolean isGroup() {
    return group;
  }
}
