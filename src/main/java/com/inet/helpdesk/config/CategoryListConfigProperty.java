package com.inet.helpdesk.config;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Property that lists all available categories
 *
 */
public class CategoryListConfigProperty extends ItemListConfigProperty
{

  /**
   * A resolver for groups, to allow place this logic in serverside plugin and provide a test here.
   */
  public static PathNameResolver RESOURCE_RESOLVER = ( resourceID ) -> {
    // Builds "root/.../group/resource" by walking parent IDs up to a null parent. A cycle in the
    // group parents would loop forever.
    UserGroupInfo resource = HDUsersAndGroups.getResource( resourceID );
    String displayName = resource.getDisplayName();
    GUID id = resource.getParentID();
    UserGroupInfo group;
    while( id != null )
    {
      group = UserGroupManager.getInstance().getGroup( id );
      displayName = group.getDisplayName() + "/" + displayName;
      id = group.getParentID();
    }
    return displayName;

  };

  /**
   * @param resourceID the resid
   * @return the path name for a resource
   */
  private static String getFullPathName( int resourceID )
  {
    return RESOURCE_RESOLVER.getFullResourcePathName( resourceID );
  }

  /**
   * @param settings settings provider
   * @param translator translator
   */
  public CategoryListConfigProperty( ConfigStructureSettings settings, Translator translator )
  {
    // The row action is built from the same settings, so a new row receives an id below every
    // current one.
    super( 0, "Categories", "CATEGORIES", getObjectListValue( settings, translator ), null, new ConfigRowAction[]{getRowAction( settings, translator )} );
    setReloadAfterRowDeletion( true );
  }

  /**
   * @param settings settings provider
   * @param translator translator
   * @return object of the lst
   */
  static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
  {
    // A non-null value means the client sent edited rows. These are rebuilt from the maps;
    // otherwise the stored categories are read.
    List<Map<String, String>> cats = settings.getChangedValue( "Categories", List.class );
    if (cats != null)// create the categorylist based on incoming data from the client
    {
      // sort out the used parents and prepare the category values with needed properties
      Map<String, Map<String, String>> idToValues = new HashMap<>();
      for (int i = 0; i < cats.size(); i++)
      {
        Map<String, String> m = cats.get( i );
        String id = m.get( "id" );
        // Row ids are numeric strings, and new rows carry negative ids.
        Integer idNum = Integer.valueOf( id );
        String parentID = getParentId( m );
        String path = m.get( "Betreff" );
        String resID = m.get( "ResID" );
        String resIDKey;
        // ResID arrives either as a plain key or as a JSON object holding "key".
        if (resID.startsWith( "{" ))
        {
          resIDKey = (String)new Json().fromJson( resID, Map.class ).get( "key" );
        }
        else
        {
          resIDKey = resID;
        }
        // Resource "0" means none, so the row is marked as inheriting and the display value may be
        // taken from an ancestor further down.
        boolean isEmptyRes = "0".equals( resIDKey );
        m.put( "inheritedResource", "" + isEmptyRes );
        m.put( "DisplayResID", isEmptyRes ? "{\"key\":\"0\", \"label\":\"\"}" : resID );
        // Walks up the ancestors, prefixing their names onto path and counting level until the
        // root ("0" or empty) is reached.
        for (int level = 0; true; level++)
        {
          if ("0".equals( parentID ) || "".equals( parentID ))
          {
            // Two rows can share an id, for example after a parent change. The id is decremented
            // until it is free, so 5 may become 4 and then 3 if 4 is taken.
            while (idToValues.containsKey( id ))
            {
              id = "" + (--idNum);//ensure unique -> maybe duplicate for changed parent
            }
            m.put( "id", id );
            m.put( "level", "" + level );
            m.put( "path", path );
            idToValues.put( id, m );
            break;
          }
          Map<String, String> parentMap = idToValues.get( parentID );
          // The parent has not been processed yet. The row is moved to the parent's position,
          // which pushes the parent one slot later, and i is reduced so the same index is visited
          // again. A row whose parent is missing from the list is silently dropped.
          if (parentMap == null)
          {
            // the parent has not been handled yet and is still in the list. we move the element behind its parent so it is handled again later
            for (int j = 0; j < cats.size(); j++)
            {
              Map<String, String> categ = cats.get( j );
              String idString = categ.get( "id" );
              if (parentID.equals( idString ))
              {
                cats.remove( i );
                cats.add( j, m );
                i--;
                break;
              }
            }
            break;
          }
          // A backslash is used as a temporary separator and is swapped for "/" only when sorting.
          path = parentMap.get( "Betreff" ) + "\\" + path;
          String parentResID = parentMap.get( "ResID" );
          String parentResIDKey = parentResID;
          if (parentResID.startsWith( "{" ))
          {
            parentResIDKey = (String)new Json().fromJson( parentResID, Map.class ).get( "key" );
          }
          // The first ancestor that has a resource supplies the display resource, and isEmptyRes
          // stops later ancestors from overriding it.
          if (isEmptyRes && !"0".equals( parentResIDKey ))
          {
            m.put( "DisplayResID", parentResID );
            isEmptyRes = false;
          }
          parentID = getParentId( parentMap );
        }
      }
      // we sort over the values, replace the temporary separation character, lower case and sort

      return idToValues.values().stream().sorted( ( e1, e2 ) ->
          {
            // Sorts case-insensitively with "/" as the separator, so "A\b" and "a/B" compare as
            // equal.
            return e1.get( "path" ).replace( '\\', '/' ).compareToIgnoreCase( e2.get( "path" ).replace( '\\', '/' ) );
          } ) //
                           .collect( Collectors.toList() );
    }
    else
    {
      // Sort the categories by path and collect the relevant properties
      Map<Integer, String> allPathNames = CategoryManager.getInstance().getAllPathNames( true );
      // Key 0 is the invisible root and must not appear in the list.
      allPathNames.remove( Integer.valueOf( 0 ) );
      List<Integer> sortedIds = getSortedIds( allPathNames );

      List<CategoryVO> list = CategoryManager.getInstance().getAll( true );

      CategoryList cList = new CategoryList();
      cList.addAll( list );

      Map<Integer, CategoryVO> idToCategory = new HashMap<>();
      cList.forEach( ( c ) -> {
        idToCategory.put( c.getId(), c );
      } );

      Map<String, Map<String, String>> idToValues = new HashMap<>();
      for (CategoryVO category : cList)
      {
        if (category.getId() == 0)
        {
          // This skips the root. It also keeps the later lookup by sortedIds consistent, since the
          // root was removed from those ids.
          continue;//do not handle the invisible root node
        }

        HashMap<String, String> convertToHashmap = convertToHashmap( idToCategory, category, translator );
        convertToHashmap.put( "isNewlyCreated", "false" );
        convertToHashmap.put( "path", category.getPath() );
        idToValues.put( "" + convertToHashmap.get( "id" ), convertToHashmap );
      }

      // Any id present in the path names but not returned by getAll would map to a null element.
      return sortedIds.stream().map( i -> idToValues.get( "" + i ) ) //
                          .collect( Collectors.toList() );

    }

  }

  /**
   * Get the parent ID from an item. The value can be a plain id or a JSON object with a key.
   *
   * @param m map of the item.
   * @return id string of the parent
   */
  private static String getParentId( Map<String, String> m )
  {
    String parentID = m.get( "ParentID" );
    if (parentID.startsWith( "{" ))
    {
      parentID = (String)new Json().fromJson( parentID, Map.class ).get( "key" );
    }
    return parentID;
  }

  /**
   * Get a list with all ids sorted by their path.
   *
   * @param allPathNames the id to path map.
   * @return a sorted list of ids (sorted by path, invsible root not included).
   */
  private static List<Integer> getSortedIds( Map<Integer, String> allPathNames )
  {
    List<Integer> sortedIds = allPathNames.entrySet().stream()//
                                          .sorted( ( o1, o2 ) ->
                                          { // sort case-insensitive without respect of sorting priority of separator characters
                                            // The replace makes "\" and "/" sort identically
                                            // rather than by their character codes.
                                            return o1.getValue().replace( '\\', '/' ).compareToIgnoreCase( o2.getValue().replace( '\\', '/' ) );
                                          } ) //
                                          .map( Map.Entry::getKey ) //
                                          .collect( Collectors.toList() );
    return sortedIds;
  }

  /**
   * @param idToCategory map of ids to category vos
   * @param category the category vo
   * @param translator translator
   * @return map for the json conversion
   */
  private static HashMap<String, String> convertToHashmap( Map<Integer, CategoryVO> idToCategory, CategoryVO category, Translator translator )
  {
    // Last adjustments between server data model and config data model need to happen here or in the row action handler on client side.
    // It depends on what is easier...
    HashMap<String, String> result = new HashMap<>();
    result.put( "id", category.getId() + "" );
    result.put( "Betreff", category.getDisplayValue() );
    result.put( "absender", category.getAbsender() );
    int parentCategoryID = category.getParentCategoryID();
    // A parent of 0 is the root and has no display name, so an empty label is used.
    if (parentCategoryID == 0)
    {
      result.put( "ParentID", new Json().toJson( new LocalizedKey( "0", "" ) ) );
    }
    else
    {
      result.put( "ParentID", new Json().toJson( new LocalizedKey( parentCategoryID + "", CategoryManager.getInstance().get( parentCategoryID ).getDisplayValue() ) ) );
    }
    int resourceID = category.getResourceID();
    if (resourceID == 0)
    {
      // An empty label means no ancestor has a resource. The "inherit" label is used only when
      // some ancestor has one. The walk stops at the first parent missing from the map.
      boolean allAncestorsHaveNoResource = true;
      while (parentCategoryID != 0)
      {
        CategoryVO parent = idToCategory.get( parentCategoryID );
        if( parent == null)
        {
          break;
        }
        allAncestorsHaveNoResource = allAncestorsHaveNoResource && parent.getResourceID() == 0;
        parentCategoryID = parent.getParentCategoryID();
      }
      if( allAncestorsHaveNoResource )
      {
        result.put( "ResID", new Json().toJson( new LocalizedKey( "0", "" ) ) );
      }
      else
      {
        result.put( "ResID", new Json().toJson( new LocalizedKey( "0", translator.translate( "category.inheritFromParent" ) ) ) );
      }
    }
    else
    {
      // The label is the full group path from RESOURCE_RESOLVER.
      result.put( "ResID", new Json().toJson( new LocalizedKey( resourceID + "", getFullPathName( resourceID ) ) ) );
    }
    result.put( "DisplayResID", result.get( "ResID" ) );
    result.put( "inheritedResource", (resourceID == 0) + "" );
    int parent = category.getParentCategoryID();
    int level = 0;
    while (parent != 0)
    {
      CategoryVO categoryVO = CategoryManager.getInstance().get( parent );
      parent = categoryVO.getParentCategoryID();
      // The assignment in the condition makes the nearest ancestor with a resource win, because
      // resourceID stays non-zero afterwards. It does not change the "inheritedResource" value
      // already written.
      if (resourceID == 0 && (resourceID = categoryVO.getResourceID()) != 0)
      {
        result.put( "DisplayResID", new Json().toJson( new LocalizedKey( resourceID + "", getFullPathName( resourceID ) ) ) );
      }
      // level counts ancestors below the root, so a top-level category has level 0.
      level++;
    }
    result.put( "level", level + "" );
    result.put( "UserInVis", category.isHidden() + "" );
    return result;
  }

  /**
   * @param result a map array
   * @return category list from the map array
   */
  public static CategoryList convertToList( HashMap<String, String>[] result )
  {
    CategoryList map = new CategoryList();
    for (HashMap<String, String> category : result)
    {
      CategoryVO info = convertToEntry( category );
      map.add( info );
    }
    return map;
  }

  /**
   * @param categoryMap map of the category
   * @return new category vo
   */
  private static CategoryVO convertToEntry( HashMap<String, String> categoryMap )
  {
    String id = categoryMap.get( "id" );
    if (id == null)
    {
      // A missing id becomes -1, which marks a new entry.
      id = "-1";
    }
    int idNum = Integer.valueOf( id );
    String name = categoryMap.get( "Betreff" );
    String absender = categoryMap.get( "absender" );
    String parentIDString = categoryMap.get( "ParentID" );
    Integer parentId = null;
    if (parentIDString != null && !parentIDString.isEmpty())
    {
      // Here ParentID must be a plain number. A JSON object form would fail in Integer.valueOf.
      parentId = Integer.valueOf( parentIDString );
    }

    String resIDString = categoryMap.get( "ResID" );
    if (resIDString == null || resIDString.isEmpty())
    {
      // A missing or empty resource maps to 0, meaning none.
      resIDString = "0";
    }
    Integer resId = Integer.valueOf( resIDString );

    Boolean invisible = Boolean.valueOf( categoryMap.get( "UserInVis" ) );

    return new CategoryVO( idNum, name, parentId, resId, invisible, false, absender );
  }

  /**
   * @param settings the settings
   * @param translator the translator
   * @return a rowaction
   */
  private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
  {
    int defaultIdForNew = -1;

    // use an id below all existing ids for a new category
    List<Map<String, String>> cats = settings.getChangedValue( "Categories", List.class );
    if (cats != null)
    {
      // Throws if any row lacks a numeric id. An empty list gives -1.
      Optional<Integer> findMin = cats.stream()//
                                .map( m -> Integer.valueOf( m.get( "id" ) ) ) //
                                .min( Comparator.naturalOrder() );
      defaultIdForNew = Math.min( findMin.orElse( 0 ).intValue(), 0 ) - 1;
    }

    // row action for adding categories
    ConfigAction action = new ConfigAction( "category.new", translator.translate( "AddCategory" ) );
    ConfigCategory category = new ConfigCategory( 0, "category.new", translator.translate( "Category" ), "ticket.values.categories" );

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    propertyGroups.add( new ConfigPropertyGroup( 0, "category.new.group", "" ) );

    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put( "category.new.group", propertyList );

    // the parent choice field is only enabled for newly created rows
    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
    ConditionGenerator g = new ConditionGenerator();
    // ParentID can be edited only while isNewlyCreated is "true", so existing categories cannot be
    // re-parented.
    conditions.add( g.enableActionFor( g.createCondition().property( "isNewlyCreated" ).equals().value( "true" ), "ParentID" ) );

    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
    propertyList.add( propWith( "SimpleText", translator.translate( "Betreff" ), "Betreff", "" ) );
    propertyList.add( propWith( "SelectFiltered", translator.translate( "ParentID" ), "ParentID", "0" ) );
    propertyList.add( propWith( "SelectFiltered", translator.translate( "ResID" ), "ResID", "0" ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "absender" ), "absender", "" ) );
    propertyList.add( new BooleanConfigProperty( 0, "UserInVis", "Boolean", translator.translate( "UserInVis" ), null, null, "false" ) );
    propertyList.add( propWith( "Hidden", "id", "id", defaultIdForNew + "" ) );
    propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );

    return rowAction;
  }

  /**
   * @param type the type
   * @param label the label
   * @param keyName the key-name
   * @param value the value
   * @return a config property
   */
  private static ConfigProperty propWith( String type, String label, String keyName, String value )
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, null );
  }

  /**
   * @param type the type
   * @param label the label
   * @param keyName the key-name
   * @param value the value
   * @param placeholder the placeholder
   * @return a config property
   */
  private static ConfigProperty propWith( String type, String label, String keyName, String value, String placeholder )
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, placeholder );
  }
  /**
   * Interface for resolver that provides the names of a group and its parents as path name.
   */
  public interface PathNameResolver
  {

    /**
     * @param resourceID the resID of the group.
     * @return the display path name in the format group1/group2/group3
     */
    String getFullResourcePathName( int resourceID );

  }
}
