package com.inet.helpdesk.core.ticketmanager.fields.category;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The Manager for Categories
 */
public class CategoryManager extends GenericFieldsManager<CategoryVO> {
    /**
     * Longer category names are cut to this length when a path is split.
     */
    private final static int CATEGORY_MAX_LENGTH = 49;

    private static CategoryManager manager = new CategoryManager();

    private CategoryManager() {
        super(CategoryVO.class, "tblBetreffs");
    }

    /**
     * @return an instance of this manager
     */
    public static CategoryManager getInstance() {
        return manager;
    }

    @Override
    public URL getIcon(int id, int size) {
        return resolveImageURL("kategorie_16.gif", size);
    }

    @Override
    protected void addDefaultData(Map<Integer, CategoryVO> map) {
        // Id 0 is a default category with an empty name; new top-level categories use 0 as their
        // parent id.
        map.put(Integer.valueOf(0), new CategoryVO(0, "", null, 0, false, false, null));
    }

    /**
     * Retrieves a category for "\" seperated path<br>
     * eg: "first\second\third"
     *
     * @param path the path of the category
     * @return the category or null
     */
    public CategoryVO getCategoryByPath(String path) {
        if (path != null) {
            Optional<CategoryVO> first =
                    getAll(false).stream().filter(cat -> cat.getPath().equals(path)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        // A null path is also logged here, then null is returned.
        HDLogger.warn("No Category can be found for path: " + path);
        return null;
    }

    /**
     *
     * @param categoryID an ID referencing an existing category
     * @return the category path for the given category ID or an empty string if <code>categoryID</code> is <code>null</code>
     * @throws ServerDataException if the categoryID is not <code>null</code> but does not reference an existing category
     */
    public String findCategoryPathOrThrow(@Nullable Integer categoryID) throws ServerDataException {
        if (categoryID == null) {
            return "";
        }
        CategoryVO category = get(categoryID);
        if (category == null) {
            String msg = String.format("category with ID = \"%d\" does not exist", categoryID);
            throw new ServerDataException(new IllegalArgumentException(msg));
        }
        return category.getPath();
    }

    /**
     * Find the category for the given category path. If there is no category for the path a new category is being created.
     * The newly created category is *not* created as deleted<br>
     * Note: be aware that category name max length is limited to 49 characters
     *
     * @param categoryPath a category path. Each category is seperated by '\'
     * @return ID of existing category or of newly created category or <code>null</code> for empty category paths
     * @throws SQLException if a new category could not be persisted
     * @see #findOrCreateCategory(String, boolean)
     */
    public Integer findOrCreateCategory(String categoryPath) throws SQLException {
        return findOrCreateCategory(categoryPath, false);
    }

    /**
     * Find the category for the given category path. If there is no category for the path a new category is being created.
     * Note: be aware that category name max length is limited to 49 characters
     *
     * @param categoryPath a category path. Each category is seperated by '\'
     * @param createAsDeleted whether to create the category as deleted, if it does not exist.
     * @return ID of existing category or of newly created category or <code>null</code> for empty category paths
     * @throws SQLException if a new category could not be persisted
     */
    public Integer findOrCreateCategory(String categoryPath, boolean createAsDeleted) throws SQLException {
        List<String> splittedCategoryPath = splitIntoCategoryNames(categoryPath);
        if (splittedCategoryPath.isEmpty()) {
            return null;
        }
        Integer categoryID = null;
        String currentPath = "";
        for (String categoryName : splittedCategoryPath) {
            // The path is built from the shortened names, so lookups match categories created by
            // an earlier call with the same long names.
            currentPath = currentPath.isEmpty() ? categoryName : currentPath + "\\" + categoryName;
            // Each level uses the previous level's id as its parent; for "a\b" first "a" is found
            // or created, then "a\b" with the id of "a" as parent.
            CategoryVO createdCategory = findOrCreateCategory(categoryName, currentPath, categoryID, createAsDeleted);
            categoryID = createdCategory.getId();
        }
        return categoryID;
    }

    private CategoryVO findOrCreateCategory(String categoryName, String categoryPath, @Nullable Integer parentCategoryID, boolean createAsDeleted)
            throws SQLException {
        CategoryVO category = getCategoryByPath(categoryPath);
        if (category != null) {
            return category;
        }
        final int parentID = parentCategoryID == null ? 0 : parentCategoryID.intValue();
        // The id -1 is only a placeholder. The code relies on add setting the real id on vo,
        // because the caller reads it right after.
        CategoryVO vo = new CategoryVO(-1, categoryName, Integer.valueOf(parentID), 0, false, createAsDeleted, null);
        add(vo);
        return vo;
    }

    /**
     * splits the given path into its category names whereas a category name length must not exceed
     * {@value #CATEGORY_MAX_LENGTH}. A category name that exceeds this max length will be shortened.
     *
     * @param value category path whose category names are sperated via '\'
     * @return a list of category names. If <var>value</var> is empty, an empty list is returned.
     */
    private static List<String> splitIntoCategoryNames(String value) {
        List<String> categoryNames = new ArrayList<String>();
        // A separator doubled or at either end gives empty tokens, and whitespace-only tokens are
        // dropped; "\a\\b\" yields [a, b]. Names are not trimmed otherwise.
        for (String token : value.split("\\\\")) {
            if (!token.trim().isEmpty()) {
                if (token.length() > CATEGORY_MAX_LENGTH) {
                    token = token.substring(0, CATEGORY_MAX_LENGTH);
                }
                categoryNames.add(token);
            }
        }
        return categoryNames;
    }

    /**
     * @see com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager#setDataFromResult(java.sql.ResultSet,
     *      java.lang.Object)
     */
    @Override
    protected void setDataFromResult(ResultSet rs, CategoryVO instance) throws SQLException, IllegalAccessException {
        super.setDataFromResult(rs, instance);
        // The path cache is cleared because the row may have changed this category's name or
        // parent.
        instance.resetPath();
    }

    /**
     * Returns the categories as a map from their category IDs to their category paths
     *
     * @param onlyActiveEntries if <code>true</code> then only active (not deleted) entries are returned
     * @return map from category IDs to their category paths; the returned map is modifiable.
     * @see #getAll(boolean)
     * @see CategoryVO#getPath()
     */
    public Map<Integer, String> getAllPathNames(boolean onlyActiveEntries) {
        List<CategoryVO> all = getInstance().getAll(onlyActiveEntries);
        // Collectors.toMap throws on duplicate keys, but the ids are unique, so it does not fail
        // here.
        return all.stream().collect(Collectors.toMap(CategoryVO::getId, CategoryVO::getPath));

    }

}
