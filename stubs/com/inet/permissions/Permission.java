// Stand-in for the platform's com.inet.permissions.Permission, written from its callers in this tree.
package com.inet.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.classloader.I18nMessages;

/**
 * A system permission. All permissions are kept in one registry by key; plug-ins add their own through
 * {@link SystemPermissionManager} and group them in categories.
 */
public final class Permission {

    private static final Map<String, Permission> PERMISSIONS = new ConcurrentHashMap<>();

    private static final Map<String, Class<?>>   CATEGORIES  = new ConcurrentHashMap<>();

    static {
        createCategory( "administration", 6000, Permission.class );
        createCategory( "reports", 5000, Permission.class );
    }

    /**
     * The permission to configure the server.
     */
    public static final Permission CONFIGURATION = add( "configuration", "administration", null, 6000, false, Permission.class );

    private final String   key;

    private final String   categoryKey;

    private final String   parentKey;

    private final int      sortId;

    private final boolean  hidden;

    private final Class<?> owner;

    private Permission( String key, String categoryKey, String parentKey, int sortId, boolean hidden, Class<?> owner ) {
        this.key = key;
        this.categoryKey = categoryKey;
        this.parentKey = parentKey;
        this.sortId = sortId;
        this.hidden = hidden;
        this.owner = owner;
    }

    /**
     * Creates a category of permissions.
     * @param key the key of the category
     * @param sortId the sort position (categories are shown by display name here)
     * @param owner the class next to whose i18n bundle the category's display name is
     */
    public static void createCategory( String key, int sortId, Class<?> owner ) {
        CATEGORIES.putIfAbsent( key, owner );
    }

    /**
     * Registers a permission; an existing permission with the key is kept.
     */
    static Permission add( String key, String categoryKey, String parentKey, int sortId, boolean hidden, Class<?> owner ) {
        return PERMISSIONS.computeIfAbsent( key, k -> new Permission( key, categoryKey, parentKey, sortId, hidden, owner ) );
    }

    /**
     * @return all visible permissions sorted by their sort position, in a new array
     */
    public static Permission[] values() {
        List<Permission> list = new ArrayList<>();
        for( Permission p : PERMISSIONS.values() ) {
            if( !p.hidden ) {
                list.add( p );
            }
        }
        list.sort( ( a, b ) -> a.sortId != b.sortId ? Integer.compare( a.sortId, b.sortId ) : a.key.compareTo( b.key ) );
        return list.toArray( new Permission[list.size()] );
    }

    /**
     * @param key the key of a permission
     * @return the permission
     * @throws IllegalArgumentException if there is no permission with this key
     */
    public static Permission valueOf( String key ) {
        Permission p = key == null ? null : PERMISSIONS.get( key );
        if( p == null ) {
            throw new IllegalArgumentException( "No permission " + key );
        }
        return p;
    }

    /**
     * @param key the key of a permission
     * @return the permission with this key; a new hidden permission without category if there is none yet
     */
    public static Permission valueOfExistingOrCreate( String key ) {
        Permission p = PERMISSIONS.get( key );
        return p != null ? p : add( key, null, null, Integer.MAX_VALUE, true, Permission.class );
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the key of the parent permission or null
     */
    public String getParentKey() {
        return parentKey;
    }

    /**
     * @return the key of the category or null
     */
    public String getCategoryKey() {
        return categoryKey;
    }

    /**
     * @return the display name in the current locale
     */
    public String getDisplayName() {
        return translate( owner, "permission." + key, key );
    }

    /**
     * @return the display name of the category in the current locale
     */
    public String getCategoryDisplayName() {
        if( categoryKey == null ) {
            return "";
        }
        Class<?> categoryOwner = CATEGORIES.get( categoryKey );
        return translate( categoryOwner == null ? owner : categoryOwner, "permission.category." + categoryKey, categoryKey );
    }

    private static String translate( Class<?> owner, String msgKey, String fallback ) {
        String bundle = owner.getPackage().getName() + ".i18n.LanguageResources";
        String text = new I18nMessages( bundle, owner ).getMsg( msgKey );
        return text == null || text.equals( msgKey ) ? fallback : text;
    }

    @Override
    public String toString() {
        return key;
    }
}
