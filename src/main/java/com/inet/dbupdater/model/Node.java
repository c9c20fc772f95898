package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * This is the base class for all model nodes.<br>
 * It represents one XML element in the model.
 */
public abstract class Node implements Cloneable {

    private static final Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * Diff states stored by setState; default is STATE_NEW.
     */
    public static final int STATE_NEW     = 0;
    public static final int STATE_CHANGED = 1;
    public static final int STATE_REMOVED = 2;

    /**
     * relevant for comparing:<br>
     * the same as compare type INCLUDE will be used<br>
     * -> compare name etc., but if no node was found, then compare this node with its children
     */
    public static final int COMPARE_ALWAYS  = 0;
    /**
     * relevant for comparing:<br>
     * this node will be transferred from the model to the result model ONLY if we have an element of the same kind up
     * the hierarchy.<br>
     * This means that this node will only be transferred, if we already found a matching element of its parent.
     */
    public static final int COMPARE_ATTACH  = 1;
    /**
     * relevant for comparing:<br>
     * this node will NOT be checked for matching<br>
     * if source node and target node match in name only, they are considered to represent the same object
     */
    public static final int COMPARE_IGNORE  = 2;
    /**
     * relevant for comparing:<br>
     * this node will NOT be checked for matching directly, but if any of its children are a match<br>
     * if source node and target node match in name AND any of their children match, they are considered to represent
     * the same object
     */
    public static final int COMPARE_INCLUDE = 3;

    private static final Comparator<TAG>    TAG_COMPARATOR    = new TagComparator();
    private static final Comparator<String> STRING_COMPARATOR = new StringCIComparator();

    private Node                          parent;
    private TAG                           name;
    /**
     * Keys are exactly the allowed child TAGs; a TAG missing from this map cannot be added as a
     * child.
     */
    private HashMap<TAG, List<Node>>      childList;
    private AttributeMap<String>          attributes;
    private Node                          diffSource = null;
    private Node                          diffTarget = null;
    private int                           state      = STATE_NEW;

    /**
     * create the node and initialize it
     */
    protected Node() {
        childList = new HashMap<TAG, List<Node>>();
        // Runs during construction through the overridden getAllowedChildren, so subclasses must
        // answer that without relying on their own instance fields.
        init();
    }

    /**
     * initializes the child lists for all allowed children of this node.
     */
    private void init() {
        TAG[] allowed = getAllowedChildren();
        if( allowed != null ) {
            for( TAG tag : allowed ) {
                childList.put( tag, new ArrayList<Node>() );
            }
        }
    }

    /**
     * set the name of this node.
     * 
     * @param name The TAG to set
     */
    protected void setName( TAG name ) {
        this.name = name;
    }

    /**
     * set the parent node of this node.
     * 
     * @param parent Node to set
     */
    protected void setParent( Node parent ) {
        this.parent = parent;
    }

    /**
     * read a parameter into this node during XML definitions parsing
     * 
     * @param name parameter name to read in
     * @param value value of the parameter
     */
    public void readParameter( String name, String value ) {
        if( attributes == null ) {
            attributes = new AttributeMap<String>();
        }
        attributes.put( name, value );
    }

    /**
     * removes all attributes that the node has with the given name.
     * 
     * @param name of attribute to remove
     */
    public void dropParameter( String name ) {
        if( attributes != null ) {
            attributes.remove( name );
        }
    }

    /**
     * read the value given in the element text.<br>
     * overwrite to actually read the text.
     * 
     * @param string The text to read in, this may be null
     */
    public void readString( String string ) {
    }

    /**
     * add a child to this node.<br>
     * The child will be appended to the list of children of its type.
     * 
     * @param child to be added to the node
     * @throws IllegalArgumentException if this node may not contain a child of that type
     */
    public void addChild( Node child ) {
        // Checks against the allowed TAGs; a node whose getAllowedChildren returns null accepts no
        // children at all.
        if( !childList.keySet().contains( child.getName() ) ) {
            throw new IllegalArgumentException( "An element of type '" + name + "' cannot contain directly an element of type '" + child.getName() + "'" );
        }
        child.setParent( this );
        List<Node> list = childList.get( child.getName() );
        list.add( child );
    }

    /**
     * Removes a child from the node.
     * 
     * @param child to be removed
     */
    public void removeChild( Node child ) {
        if( ( child != null ) && childList.keySet().contains( child.getName() ) ) {
            List<Node> list = childList.get( child.getName() );
            list.remove( child );
        }
    }

    /**
     * Replaces a given child with a new child.<br>
     * If the child is not found, the new child is appended.
     * 
     * @param child to replace
     * @param newChild to use as the replacement
     */
    public void replaceChild( Node child, Node newChild ) {
        // Does nothing if child is null or of a type this node cannot hold; newChild does not get
        // its parent set here.
        if( ( child == null ) || !childList.keySet().contains( child.getName() ) ) {
            return;
        }
        List<Node> list = childList.get( child.getName() );
        int index = list.indexOf( child );
        if( index >= 0 ) {
            list.set( index, newChild );
        } else {
            list.add( newChild );
        }
    }

    /**
     * get an array of TAGs which are allowed to have the calling node as parent.<br>
     * this will be used during parsing to check validity.
     * 
     * @return An array of TAGs that may be children
     */
    public abstract TAG[] getAllowedChildren();

    /**
     * get the TAG, the repesented name of the node.
     * 
     * @return The name represented by the node
     */
    public TAG getName() {
        return name;
    }

    /**
     * Get the parent of this node.
     * 
     * @return the paranet Node of this node
     */
    public Node getParent() {
        return parent;
    }

    /**
     * get the collection of child nodes matching the given name.
     * 
     * @param type in the TAG of children to get
     * @return A collection of the child nodes
     */
    public List<? extends Node> getChildren( TAG type ) {
        return childList.get( type );
    }

    /**
     * get a collection of all child nodes of this node.
     * 
     * @return A collection of all available children
     */
    public List<? extends Node> getAllChildren() {
        // With a single child type the live internal list is returned, so changes to it change
        // this node; with several types a new combined list is returned.
        if( childList.size() == 0 ) {
            return new ArrayList<Node>();
        }
        if( childList.size() == 1 ) {
            return childList.values().iterator().next();
        }
        ArrayList<Node> list = new ArrayList<Node>();
        for( List<Node> children : childList.values() ) {
            list.addAll( children );
        }
        return list;
    }

    /**
     * get the text, if any, to be contained in the node<br>
     * overwrite this to produce something but null
     * 
     * @return this will always return null
     */
    public String getContent() {
        return null;
    }

    /**
     * checks if the attribute with the given name is defined
     * 
     * @param parameterName name of the parameter to check
     * @return true if the parameter is defined, or false if not
     */
    public boolean isDefined( String parameterName ) {
        if( attributes != null ) {
            return attributes.containsKey( parameterName );
        }
        return false;
    }

    /**
     * get the value of the attribute given by name.
     * 
     * @param name to get the value for
     * @return the the attribute was read with or null
     */
    public String getParameter( String name ) {
        if( attributes != null ) {
            return attributes.get( name );
        }
        return null;
    }

    /**
     * get the names of all attribute which are set for this node.
     * 
     * @return A List of attribute names
     */
    public String[] getParameterNames() {
        if( attributes != null ) {
            return attributes.keySet().toArray( new String[attributes.size()] );
        }
        return new String[0];
    }

    /**
     * gets the compare type for the node.
     * 
     * @return the {@link #COMPARE_ALWAYS}, {@link #COMPARE_ATTACH}, {@link #COMPARE_IGNORE} or {@link #COMPARE_INCLUDE}
     *         value
     */
    public int getCompareType() {
        return COMPARE_ALWAYS;
    }

    /**
     * overwrite toString to produce the XML representing this node
     * 
     * @return node, children and content as XML String
     */
    @Override
    public String toString() {
        ModelWriterString writer = new ModelWriterString( this );
        return writer.run();
    }

    /**
     * @param state new state of this new. One of {@link Node#STATE_NEW}, {@link Node#STATE_CHANGED},
     *            {@link Node#STATE_REMOVED}
     * @see Node#STATE_NEW
     * @see Node#STATE_CHANGED
     * @see Node#STATE_REMOVED
     */
    public void setState( int state ) {
        this.state = state;
    }

    /**
     * Get the state of this node.
     * 
     * @return state integer, one of {@link Node#STATE_NEW}, {@link Node#STATE_CHANGED}, {@link Node#STATE_REMOVED}
     * @see Node#STATE_NEW
     * @see Node#STATE_CHANGED
     * @see Node#STATE_REMOVED
     */
    public int getState() {
        return state;
    }

    /**
     * Create a copy of this node and all children.<br>
     * params and content will be cloned, children will be replicated and will be attached hierarchically. the new node
     * will have no parent set.
     * 
     * @param state to assign to the replication
     * @return a replicated copy of this node
     */
    public Node replicate( int state ) {
        Node instance = createEmptyClone();
        instance.setState( state );
        // The clone shares its source's fields until clear and init reset them, so parent,
        // children and attributes have to be replaced.
        instance.parent = null;

        if( attributes != null ) {
            instance.attributes = (AttributeMap<String>)attributes.clone();
        }
        instance.readString( getContent() );

        if( instance != null ) {
            for( Map.Entry<TAG, List<Node>> entry : childList.entrySet() ) {
                List<Node> list = new ArrayList<Node>();
                // Puts an empty list under every key of the source, which also covers child types
                // the clone's init did not create.
                instance.childList.put( entry.getKey(), list );
                for( Node node : entry.getValue() ) {
                    instance.addChild( node.replicate( state ) );
                }
            }
        }
        return instance;
    }

    /**
     * create an empty class of this type
     * 
     * @return An empty shell of this node of same TAG
     */
    protected Node createEmptyClone() {
        try {
            Node instance = (Node)clone();
            // clone() is a shallow copy; without clear and init the copy would share the
            // original's child lists and attribute map.
            instance.clear();
            instance.init();
            return instance;
        } catch( CloneNotSupportedException e ) {
            logger.error( e );
            return null;
        }
    }

    /**
     * clear all additional data from this node
     */
    protected void clear() {
        attributes = null;
        childList = new HashMap<TAG, List<Node>>();
        parent = null;
        state = STATE_NEW;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        if( !( obj instanceof Node ) ) {
            return false;
        }
        Node other = (Node)obj;
        // Children and parent are not compared; two nodes are equal when they have the same TAG,
        // the same attributes and the same content.
        if( other.name != name ) {
            return false;
        }
        if( ( attributes == null )!= ( other.attributes == null ) ) {
            return false;
        }
        if( attributes != null ) {
            // Both nodes must hold the same number of attributes, and each of this node's keys
            // must be found in the other node with the same value.
            if( attributes.size() != other.attributes.size() ) {
                return false;
            }
            for( Map.Entry<Object, String> entry : attributes.entrySet() ) {
                String key = entry.getKey().toString();
                if( !other.attributes.containsKey( key ) ) {
                    return false;
                }
                String otherValue = other.attributes.get( key );
                String value = entry.getValue();
                if( ( value == null )!= ( otherValue == null ) ) {
                    return false;
                }
                if( value != null && !value.equals( otherValue ) ) {
                    return false;
                }
            }
        }
        String thisContent = getContent();
        String otherContent = other.getContent();
        if( ( thisContent == null )!= ( otherContent == null ) ) {
            return false;
        }
        if( thisContent != null && !thisContent.equals( otherContent ) ) {
            return false;
        }
        return true;
    }

    /**
     * get a list of db specification's which are used to gather the key
     * 
     * @return a String array of the parameters that this Node uses as keys
     */
    public String[] getKeyParamNames() {
        return new String[]{"name"};
    }

    /**
     * Creates the key value as a lower case
     * 
     * @return The lowercase key value
     */
    public String getKeyValueLowerCase() {
        String keyValueOriginalCase = getKeyValueOriginalCase();
        return keyValueOriginalCase != null ? keyValueOriginalCase.toLowerCase() : null;
    }

    /**
     * Creates the key value with original case
     * 
     * @return The key value in its original case
     */
    public String getKeyValueOriginalCase() {
        String[] keys = getKeyParamNames();
        if( keys == null ) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for( String key : keys ) {
            // Key values are joined with no separator, and a missing parameter is appended as the
            // text "null"; a single key "name" with value "T1" gives "T1".
            b.append( getParameter( key ) );
        }
        return b.toString();
    }

    /**
     * returns true if the node has any key values at all
     * 
     * @return True if Keys exist for this
     */
    public boolean hasKey() {
        return true;
    }

    /**
     * Find a child node in this node which has this given name
     * 
     * @param keyValue to compare to
     * @param type of the TAG to compare to
     * @return null or the found match
     * @see Node#getKeyValueLowerCase()
     */
    public Node findChildMatching( String keyValue, TAG type ) {
        // A null key means the node has no key: it matches only if this node has exactly one child
        // and its type fits.
        if( keyValue == null ) {
            // no keys defined
            List<? extends Node> list = getAllChildren();
            if( list.size() == 1 ) {
                Node child = list.get( 0 );
                if( ( type == null ) || ( type == child.getName() ) ) {
                    return child;
                }
            }
            return null;
        }
        keyValue = keyValue.toLowerCase();

        // With no type given, every child type is searched in HashMap order and the first match
        // wins.
        if( type == null ) {
            for( List<Node> list : childList.values() ) {
                Node node = searchList( keyValue, list );
                if( node != null ) {
                    return node;
                }
            }
            return null;
        }

        return searchList( keyValue, childList.get( type ) );
    }

    /**
     * search for a match in a list of nodes
     * 
     * @param keyValue to match
     * @param list the list of Nodes to search through
     * @return null or the found match
     */
    private Node searchList( String keyValue, List<Node> list ) {

        if( list == null ) {
            return null;
        }

        for( Node node : list ) {
            if( !node.hasKey() ) {
                // Stops the search at the first node that has no key, even if a later node would
                // match.
                return null; // no keys -> do not compare, but merge
            }
            if( keyValue.equals( node.getKeyValueLowerCase() ) ) {
                return node;
            }
        }

        return null;
    }

    /**
     * Get all lines of text to be stored as content
     * 
     * @return The lines as a list or null
     */
    public List<String> getContentLines() {
        return null;
    }

    /**
     * Write out the XML of this node and all its children
     * 
     * @param writer Writer to write through
     */
    public void write( IModelWriter writer ) {
        String content = getContent();
        // A node with no content counts as monolithic only when childList is empty, which means it
        // has no allowed child types, not just no children.
        writer.openNode( getName().toString(), childList.size() == 0 && content == null );
        if( attributes != null ) {
            // Sorts attribute names without case so the output order stays the same from run to
            // run.
            TreeSet<String> names = new TreeSet<String>( STRING_COMPARATOR );
            for( Object key : attributes.keySet() ) {
                names.add( key.toString() );
            }
            for( String name : names ) {
                // the schema is never written as attribute
                if( !"schema".equalsIgnoreCase( name ) ) {
                    writer.writeParameter( name, attributes.get( name ) );
                }
            }
        }

        // Child groups are written by TAG name in alphabetical order without case, so the order is
        // stable no matter how the HashMap orders them.
        TreeSet<TAG> sorter = new TreeSet<TAG>( TAG_COMPARATOR );
        sorter.addAll( childList.keySet() );
        for( TAG key : sorter ) {
            List<Node> list = childList.get( key );
            if( list != null ) {
                for( Node node : list ) {
                    node.write( writer );
                }
            }
        }
        // Content comes after the children, right before the end tag.
        writer.writeContent( content );
        writer.closeNode();
    }

    /**
     * get Map of attributes for this node
     * 
     * @return Map of attribute names and values
     */
    public AttributeMap<String> getAttributeMap() {
        return attributes;
    }

    /**
     * Comparator for TAG-objects
     */
    private static class TagComparator implements Comparator<TAG> {
        @Override
        public int compare( TAG o1, TAG o2 ) {
            if( ( o1 == null ) && ( o2 == null ) ) {
                return 0;
            }
            if( ( o1 == null ) && ( o2 != null ) ) {
                return 1;
            }
            if( ( o1 != null ) && ( o2 == null ) ) {
                return -1;
            }
            return o1.toString().toLowerCase().compareTo( o2.toString().toLowerCase() );
        }
    }

    /**
     * Comparator for Strings which is case insensitive
     */
    private static class StringCIComparator implements Comparator<String> {
        @Override
        public int compare( String o1, String o2 ) {
            if( ( o1 == null ) && ( o2 == null ) ) {
                return 0;
            }
            if( ( o1 == null ) && ( o2 != null ) ) {
                return 1;
            }
            if( ( o1 != null ) && ( o2 == null ) ) {
                return -1;
            }
            return o1.toString().toLowerCase().compareTo( o2.toString().toLowerCase() );
        }
    }

    /**
     * Set the two nodes which were compared by this one
     * 
     * @param source the node of this change
     * @param target the node/model which was changed
     */
    public void setDiffReferences( Node source, Node target ) {
        diffSource = source;
        diffTarget = target;
    }

    /**
     * Get the source node used by diff.
     * 
     * @return A node representing the changed model
     */
    public Node getDiffSource() {
        return diffSource;
    }

    /**
     * Get the target node used by diff.
     * 
     * @return A node representing the target model
     */
    public Node getDiffTarget() {
        return diffTarget;
    }

    /**
     * Get the value of the specified key which was found last
     * 
     * @param key to look up
     * @return the value to return
     * @see Node#setDiffReferences(Node, Node)
     */
    public String getRecentValue( String key ) {
        if( key == null ) {
            return null;
        }
        Node target = getDiffTarget();
        Node source = getDiffSource();

        // An attribute this node defines wins; if it is defined as null, the target's value is
        // used and the source is not consulted.
        if( isDefined( key ) ) {
            String value = getParameter( key );
            if( value != null ) {
                return value;
            }
            if( target != null && target.isDefined( key ) ) {
                return target.getParameter( key );
            }
            return null;
        }

        if( target != null && target.isDefined( key ) ) {
            return target.getParameter( key );
        }

        // Without the key here or on the target, the source's value is used.
        return source != null ? source.getParameter( key ) : null;
    }

    /**
     * A Set of keys which should be handled case insesetive by this node (i.e. for diff)
     * 
     * @return The set of keys to handle case insesetive
     */
    public abstract HashSet<String> getCIkeys();

    /**
     * Get optional attributed which may be defined for this node
     * 
     * @return alist of optional attributes (XML), an empty list, if none are supported
     */
    public List<String> getOptionalAttributes() {
        List<String> list = new ArrayList<String>();
        return list;
    }

    /**
     * check if a default exists for the given attribute of this node
     * 
     * @param parameterName name of the parameter to check
     * @param dbDescription The database info object to access describing data
     * @return true if there is a default value for the given attribute
     */
    public boolean hasDefault( String parameterName, DatabaseInfos dbDescription ) {
        return false;
    }

    /**
     * Get the default value for this attribute, if any defined.<br>
     * Delivers null if no default specified
     * 
     * @param parameterName name of the parameter to check
     * @param dbDescription The database info object to access describing data
     * @return the String representing the default, or null
     */
    public String getDefault( String parameterName, DatabaseInfos dbDescription ) {
        return null;
    }
}
