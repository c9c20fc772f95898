package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Base class for all Entries from the database
 */
@JsonData
public class Entry extends AbstractData {

    /**
     * Generated serial version id
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<Entry> children = new ArrayList<Entry>();

    /**
     * Creates an empty Entry instance.
     */
    public Entry() {
    }

    /**
     * Constructor without String key
     *
     * @param type the type the entry belongs to
     * @param id the internal id
     * @param name the user visible name
     */
    public Entry( int type, int id, String name ) {
        this( type, id, null, name );
    }

    /**
     * Constructor with all needed information
     *
     * @param type the type the entry belongs to
     * @param id the internal id
     * @param stringKey the string key
     * @param name the user visible name
     */
    public Entry( int type, int id, String stringKey, String name ) {
        super( type, id, name );
        setStringKey( stringKey );
    }

    /**
     * adds at children
     *
     * @param child Entry
     */
    public void addChild( Entry child ) {
        if( child != null ) {
            this.children.add( child );
        }
    }

    /**
     * @return the children
     */
    public ArrayList<Entry> getChildren() {
        return this.children;
    }

    @Override
    public void updateTreeData( Boolean parentWritable, final String userDisplayName ) {
        // Sorts children before recursing, so every level of the tree is ordered. ITIL entries put
        // master types first; equal ids compare as 0 and other ties fall through to the name.
        Collections.sort( this.children, new Comparator<Entry>() {
            @Override
            public int compare( final Entry o1, final Entry o2 ) {
                if( o1.getTypeId() == TYPE_ITIL ) {
                    Boolean type2 = (Boolean) o2.getData(Field.RESOURCE_ITILMASTERTYPE,Boolean.FALSE);
                    Boolean type1 = (Boolean) o1.getData(Field.RESOURCE_ITILMASTERTYPE,Boolean.FALSE);
                    if(type2.booleanValue() != type1.booleanValue()) {
                        return type1.booleanValue() ? -1 : 1; // true first
                    } else if( o1.getId() == o2.getId() )
                        return 0;
                } else if( o1.getTypeId() == TYPE_PRIORITAET ) {
                    // Priorities sort by id descending, e.g. ids 1, 3, 2 become 3, 2, 1; the
                    // subtraction cannot overflow for non-negative ids.
                    return o2.getId() - o1.getId(); // highest value first
                }
                String o1Display = o1.getDisplayName() == null ? "" : o1.getDisplayName();
                String o2Display = o2.getDisplayName() == null ? "" : o2.getDisplayName();
                // For last editor entries the current user's own name sorts first, then names
                // case-insensitively.
                if( o1.getTypeId() == TYPE_LAST_EDITOR ) {
                    if( o1Display.equals( userDisplayName ) )
                        return -1;
                    if( o2Display.equals( userDisplayName ) )
                        return +1;
                }
                return o1Display.compareToIgnoreCase( o2Display );
            }
        } );
        // Null means this entry has no writable flag of its own.
        Boolean ownValue = (Boolean) getData(Field.RESOURCE_WRITABLE, null);
        // A read-only parent forces an unset child to read-only; a writable parent sets nothing,
        // leaving the value unset.
        if( parentWritable != null && ownValue == null  && !parentWritable.booleanValue()) {
            setWriteable(false);
            ownValue = parentWritable;
        }
        if( this.children.size() > 0 ) {
            // With no own or inherited value, children decide: if none ends writable, this entry
            // becomes read-only, otherwise it stays unset and so reads as writable.
            if(ownValue==null) {
                boolean anyChildWritable = false;
                for( Entry child : this.children ) {
                    child.updateTreeData( ownValue, userDisplayName );
                    anyChildWritable |= child.isWriteable();
                }
                // inherit writable from child if nothing set
                if(!anyChildWritable) {
                    setWriteable( false );
                }
            } else {
                for( Entry child : this.children ) {
                    child.updateTreeData( ownValue, userDisplayName );
                }
            }
        }
    }

    /**
     * Get child entry by id
     * @param id the id of the child
     * @return the child with the id, or null if there is none
     */
    public Entry getChildByID(int id) {
        // Only direct children are searched, first match wins.
        for(Entry e : children) {
            if(e.getId()==id) {
                return e;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "Entry: type=" + getTypeId() + ", id=" + getId() + ", name=" + getDisplayName();
    }

}
