/*
 * Defines the ticket category column: its icon, its display text as the full category path, its
 * sort groups and ordering, and an editor that offers categories as a selectable tree. The
 * editor's updateCurrentValue puts the current category into newValues as a JSON SelectOption
 * under the field key, and updateTicketData reads an option from the same key and writes the
 * chosen id into MutableTicketData. Category data comes from the CategoryManager singleton, looked
 * up by id, and the hierarchy is found by walking parent ids until one is null or not positive.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOptions;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The field definition from the "CategoryID" field
 *
 */
public class TicketFieldDefinitionCategoryId extends AbstractTicketFieldDefinitionWithGenericFieldsManager {

  /**
   * Create an new Definition for the categoryID.
   */
  public TicketFieldDefinitionCategoryId() {
    super(Tickets.FIELD_CATEGORY_ID, CategoryManager.getInstance());
  }

  @Override
  public URL getColumnIcon(Integer iconSize) {
    // Sizes up to 16 use the base image, sizes up to 32 use the @2x file and larger sizes use the
    // @3x file.
    if (iconSize <= 16) {
      return getClass().getResource("/com/inet/helpdesk/images/ticketfield/kategorie_16.png");
    } else if (iconSize <= 32) {
      return getClass().getResource("/com/inet/helpdesk/images/ticketfield/kategorie_16@2x.png");
    } else {
      return getClass().getResource("/com/inet/helpdesk/images/ticketfield/kategorie_16@3x.png");
    }
  }

  @Override
  public FieldEditDefinition getEditDefinition() {
    return new SelectEditDefinition() {

      @Override
      public boolean isAvailable(List<TicketVO> tickets) {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Non-supporters never reach the action check below, so for them the ticket list plays no
        // part.
        if (!HDUsersAndGroups.isSupporter(account)) {
          // for a non supporter the field is only visible if it is mandatory set and not hidden
          MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance().getSingleInstance(MandatoryFieldsManager.class);
          List<MandatoryFieldVO> settings = mandatoryFieldsManager.getMandatoryFieldSettings();
          // Only the first setting for the category field counts; with no such setting the field
          // is unavailable to non-supporters.
          MandatoryFieldVO<?> mandatoryField = settings.stream().filter(f -> f.getTicketField().equals(Tickets.FIELD_CATEGORY_ID)).findFirst().orElse(null);
          if(mandatoryField != null && mandatoryField.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN) {
            return true;
          }
          return false;
        }

        // check if at least one ticket is not allowed to be edited by action blocker settings field "Kategorie"
        if (tickets != null) {
          // action for editing the category field
          ActionVO action = ActionManager.getInstance().get(-26);
          for (TicketVO ticket : tickets) {
            if (TicketManager.getTicketActionChecker().checkAction(action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket)) != null) {
              return false;
            }
          }
        }

        return true;
      }

      @Override
      public void updateTicketData(MutableTicketData ticketData, Map<String, String> newValues) {
        String selectValueString = newValues.get(getFieldKey());
        // An empty entry or an option with an empty value leaves the ticket data unchanged; a
        // value that is not a whole number makes Integer.valueOf throw NumberFormatException.
        if (!StringFunctions.isEmpty(selectValueString)) {
          SelectOption optionValue = new Json().fromJson(selectValueString, SelectOption.class);
          String value = optionValue.getValue();
          if (!StringFunctions.isEmpty(value)) {
            Integer categoryId = Integer.valueOf(optionValue.getValue());
            if (categoryId != null) {
              // Id 0 clears the category by storing null, so "0" acts as the no-category choice.
              if (categoryId == 0) {
                ticketData.put(Tickets.FIELD_CATEGORY_ID, null);
              } else {
                ticketData.put(Tickets.FIELD_CATEGORY_ID, categoryId);

              }
            }
          }
        }
      }

      @Override
      public void updateCurrentValue(TicketVO ticket, GUID clientId, Map<String, String> newValues) {
        Integer categoryId = null;
        if (ticket != null) {
          categoryId = ticket.getCategoryID();
        }
        // A null ticket, an unset category or an id the manager does not know all produce this
        // empty option with a null value.
        SelectOption category = new SelectOption(null, "");
        if (categoryId != null) {
          CategoryVO categoryVO = CategoryManager.getInstance().get(categoryId);
          if (categoryVO != null) {
            category = new SelectOption(String.valueOf(categoryId), categoryVO.getDisplayValue(), String.valueOf(categoryVO.getId()));
          }
        }
        newValues.put(getFieldKey(), new Json().toJson(category));
      }

      @Override
      public String getFieldKey() {
        return TicketFieldDefinitionCategoryId.this.getKey();
      }

      @Override
      public String getDisplayName() {
        return TicketFieldDefinitionCategoryId.this.getDisplayName();
      }

      @Override
      public SelectOptions getSelectOptions(List<TicketVO> tickets,
                                            String filterText,
                                            int maxElements,
                                            int startIndex) {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        boolean isSupporter = HDUsersAndGroups.isSupporter(account);

        ArrayList<SelectOption> options = new ArrayList<>();

        // Sorting by path case-insensitively puts each parent ahead of its children, because a
        // parent path is a prefix of the child path; the hidden-prefix check below relies on that
        // order.
        Comparator<CategoryVO> c = new Comparator<>() {
          @Override
          public int compare(CategoryVO o1, CategoryVO o2) {
            return o1.getPath().compareToIgnoreCase(o2.getPath());
          }
        };

        filterText = (filterText != null) ? filterText : "";
        CategoryManager categoryManager = CategoryManager.getInstance();
        List<CategoryVO> list = categoryManager.getAll(true);
        list.sort(c);
        String hiddenPrefix = null;
        for (CategoryVO vo : list) {

          // For non-supporters a hidden category is skipped and its path remembered, and later
          // categories whose path starts with that path plus a backslash are skipped too; with
          // "IT" hidden, "IT\Mail" is dropped, while supporters see every category.
          if (!isSupporter) {
            // only supporters can see all categories
            if (vo.isHidden()) {
              if (hiddenPrefix != null && vo.getPath().startsWith(hiddenPrefix + "\\")) {
                // ignore this vo as it is a hidden child of a already hidden level
                continue;
              }
              hiddenPrefix = vo.getPath();
              continue;
            } else {
              if (hiddenPrefix != null) {
                if (vo.getPath().startsWith(hiddenPrefix + "\\")) {
                  // this is a child of the hidden level -> do not add this category
                  continue;
                }
              } else {
                // no hidden parent -> reset the hidden prefix
                hiddenPrefix = null;
              }
            }
          }


          // An empty filter matches every path; otherwise the test is a case-insensitive substring
          // match on the full path, not only on the display value.
          if (vo.getPath().toLowerCase().contains(filterText.toLowerCase())) {
            int level = getLevel(categoryManager, vo, 0);
            // For example, filter "print" matching the level-1 path "Hardware\Printer" first adds
            // the "Hardware" entry at level 0 and then the matching entry at level 1, so the tree
            // keeps its context.
            if (!StringFunctions.isEmpty(filterText) && level > 0) {
              // the current display value is not a top level display value and may not be covered by the filter
              // add all parent levels (if not already contained)
              addParents(categoryManager, vo, options, level);
            }
            options.add(new SelectOption(String.valueOf(vo.getId()), vo.getDisplayValue(), String.valueOf(vo.getId()), level));
          }
        }
        // A start index past the end returns an empty page with a total of 0; with 25 options,
        // start 20 and at most 10 elements, options 20 to 24 are returned with a total of 25.
        if (options.size() < startIndex) {
          return new SelectOptions(new ArrayList(), 0);
        }
        List<SelectOption> cutList = options.subList(startIndex, Math.min(options.size(), startIndex + maxElements));
        return new SelectOptions(cutList, options.size());
      }

      // Recursing before adding means the outermost ancestor is added first, each one a level
      // shallower than the one below it; an ancestor already present by value is not added again.
      private void addParents(CategoryManager categoryManager, CategoryVO vo, ArrayList<SelectOption> options, int level) {
        Integer parent = vo.getParentCategoryID();
        if (parent != null && parent > 0) {
          vo = categoryManager.get(parent);
          addParents(categoryManager, vo, options, level - 1);
          SelectOption parentOption = new SelectOption(String.valueOf(vo.getId()), vo.getDisplayValue(), String.valueOf(vo.getId()), level - 1);
          if(!options.stream().anyMatch(opt -> opt.getValue().equals(parentOption.getValue()))) {
            options.add(parentOption);
          }
        }
      }

      // Counts parent hops from this category: a top-level category, whose parent id is null or
      // not positive, is level 0, and a child of a top-level one is level 1.
      private int getLevel(CategoryManager categoryManager, CategoryVO vo, int level) {
        Integer parent = vo.getParentCategoryID();
        if (parent != null && parent > 0) {
          vo = categoryManager.get(parent);
          return getLevel(categoryManager, vo, level + 1);
        }
        return level;
      }
    };
  }

  @Override
  public String getDisplayValue(TicketVO ticket) {
    // the display ticket value for tickets contains the full folder path
    Integer categoryID = ticket.getCategoryID();
    if (categoryID != null) {
      CategoryVO categoryVO = CategoryManager.getInstance().get(categoryID);
      if (categoryVO != null) {
        String path = categoryVO.getPath();
        // A path such as "A\B" is returned as "A \ B"; a missing category or an empty path gives
        // null.
        if (!StringFunctions.isEmpty(path)) {
          // separate the path levels with spaced backslashes
          path = path.replace("\\", " \\ ");
          return path;
        }
      }
    }
    return null;
  }

  @Override
  public SortGroupInformation getSortGroupInformation() {
    return new ByIDSortGroupInformation(Tickets.FIELD_CATEGORY_ID.getKey(), sortGroupKey -> {
      // An empty key groups tickets without a category under the unset label.
      if (StringFunctions.isEmpty(sortGroupKey)) {
        return new SortGroup(Tickets.MSG.getMsg("value.unset"), false, null);
      } else {
        CategoryVO cat = CategoryManager.getInstance().get(Integer.parseInt(sortGroupKey));
        // create a parent hierarchy: "A \ B \ C"
        String displayName = cat != null ? cat.getDisplayValue() : sortGroupKey;

        // The name is built by prepending each ancestor's display value, stopping when a parent id
        // is null, not positive or unknown to the manager; an id with no category keeps the raw
        // key as its name.
        Integer parentCatID = cat != null ? cat.getParentCategoryID() : null;
        while (parentCatID != null && parentCatID > 0) {
          CategoryVO parent = CategoryManager.getInstance().get(parentCatID);
          if (parent == null) {
            break;
          }
          displayName = parent.getDisplayValue() + " \\ " + displayName;
          parentCatID = parent.getParentCategoryID();
        }
        return new SortGroup(displayName, true, sortGroupKey);
      }
    });
  }

  @Override
  public Comparator<TicketVO> getComparator() {
    // Tickets without a category have a null display value and sort first; the others order
    // case-insensitively by their spaced full path.
    Comparator<String> sortNulls = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
    return (t1, t2) -> {
      String ticket1 = getDisplayValue(t1);
      String ticket2 = getDisplayValue(t2);
      return sortNulls.compare(ticket1, ticket2);
    };
  }
}
