/*
 * Constant strings naming options dialog pages, meant as the dialogType argument of
 * OptionsDialogTabExtension, which stores the string and returns it unchanged from getDialogType.
 */
package com.inet.helpdesk.plugin.constants;

/**
 * Collection of possible Dialog Types
 */
public interface DialogType
{
  /**
   * Each value equals its constant's own name, so a stored type string reads the same as the field
   * that produced it.
   */
  String OPTIONS_GENERAL = "OPTIONS_GENERAL";
  String OPTIONS_ITIL_MASTER = "OPTIONS_ITIL_MASTER";
  String OPTIONS_ITIL_SLAVE = "OPTIONS_ITIL_SLAVE";
  String OPTIONS_TEMPLATES = "OPTIONS_TEMPLATES";
  String OPTIONS_RESOURCES = "OPTIONS_RESOURCES";
  String OPTIONS_USERMANAGER_LITE = "OPTIONS_USERMANAGER_LITE";
  String OPTIONS_USERGROUPS = "OPTIONS_USERGROUPS";
  String OPTIONS_USERCONFIGURATION = "OPTIONS_USERCONFIGURATION";
  String OPTIONS_QUICKTICKET = "OPTIONS_QUICKTICKET";
  String OPTIONS_CYCLICTASKS = "OPTIONS_CYCLICTASKS";
  String OPTIONS_CATEGORY = "OPTIONS_CATEGORY";
  String OPTIONS_INVENTORY = "OPTIONS_INVENTORY";
}
