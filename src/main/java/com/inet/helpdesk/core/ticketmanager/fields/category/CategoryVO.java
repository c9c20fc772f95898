package com.inet.helpdesk.core.ticketmanager.fields.category;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Entity to represent a category of the help desk
 */
@JsonData
public class CategoryVO extends FieldVO implements Deletable {

    /** see {@link CategoryManager} */
    public final static int CATEGORY_MAX_LENGTH = 49;

    /**
     * The field names follow the database column names and the JSON mapping, so renaming them
     * breaks loading.
     */
    private String Betreff; // the category name is stored as Betreff in the DB
    private Integer ParentID = 0;
    private int ResID;
    private boolean UserInVis;
    private boolean geloescht;
    private String absender;
    /**
     * Transient, so the cached path is never serialized and is rebuilt after loading.
     */
    private transient String path;

    @SuppressWarnings("unused") // needed for deserialization
    private CategoryVO() {
    }

    public CategoryVO(int id,
                      String name,
                      Integer parentCategoryID,
                      int resourceID,
                      boolean invisibleToUser,
                      boolean deleted,
                      String absender) {
        super(id);
        this.Betreff = name;
        this.ParentID = parentCategoryID;
        this.ResID = resourceID;
        this.UserInVis = invisibleToUser;
        this.geloescht = deleted;
        this.path = null;
        this.absender = absender;
    }

    /**
     * @return displayable name (does not contain path, just the name)
     */
    @Override
    public String getDisplayValue() {
        return Betreff;
    }

    /**
     * @return the sender account of the category or null
     */
    @Nullable
    public String getAbsender() {
        return absender;
    }

    /**
     * @return id of parent category
     */
    public Integer getParentCategoryID() {
        return ParentID;
    }

    /**
     * @return id of resource
     */
    public int getResourceID() {
        return ResID;
    }

    /**
     * @return a flag to show if this category is only visible to supporters
     */
    public boolean isHidden() {
        return UserInVis;
    }

    /**
     * Used to hide the category (but it is not "deleted" from database)
     */
    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    /**
     * Returns the path of this category; the path is 'parent category'\[...]\'this category's displayValue'<br>
     * Note: the path is cached.
     *
     * @return the path string
     */
    public String getPath() {
        // Once cached, the path is not rebuilt when a parent is later renamed; only resetPath
        // clears it.
        if (this.path != null) {
            return this.path;
        }
        Integer parentId = getParentCategoryID();

        String path = getDisplayValue();
        // A null or non-positive parent, or a parent that cannot be found, makes this category a
        // root, and its path is just its name.
        if (parentId != null && parentId > 0) {
            CategoryVO parent = CategoryManager.getInstance().get(parentId);
            if (parent != null) {
                // Builds the path from the top down; "second" under "first" gives "first\second".
                // A cycle in the parent ids would recurse without end.
                path = parent.getPath() + "\\" + path;
            }
        }
        this.path = path;
        return path;
    }

    void resetPath() {
        this.path = null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((Betreff == null) ? 0 : Betreff.hashCode());
        // A null parent or sender hashes as -1, unlike the 0 used for a null name, so null and a
        // parent of 0 stay apart.
        result = prime * result + ((ParentID == null) ? -1 : ParentID.hashCode());
        result = prime * result + ((absender == null) ? -1 : absender.hashCode());
        result = prime * result + ResID;
        result = prime * result + (UserInVis ? 1231 : 1237);
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CategoryVO)) {
            return false;
        }
        CategoryVO other = (CategoryVO)obj;
        return getId() == other.getId() && Objects.equals(ParentID, other.ParentID) && ResID == other.ResID
                && geloescht == other.geloescht && UserInVis == other.UserInVis
                && Objects.equals(Betreff, other.Betreff) && Objects.equals(absender, other.absender);
    }

    /**
     * Sets the id of the parent category
     */
    void setParentCategoryId(Integer id) {
        // The cached path is kept as it is, so callers must call resetPath when the parent
        // changes.
        ParentID = id;
    }
}
