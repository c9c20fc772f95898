package com.inet.dbupdater.model;

/**
 * Class to construct a <code>Node</code> tree from various sources <br>
 * <br>
 * The constructor can read a dbupdater script, a database model or a diff contents<br>
 * You only need to call the methods providing the needed dta.<br>
 * The <code>NodeFactory</code> controls the returned types and will be responsible if an element and its parameters are valid:
 * <ul>
 * <li>valid parameter name</li>
 * <li>valid parameter data type</li>
 * <li>valid key parameter values</li>
 * <li>if parameters are optional or mandatory.</li>
 * </ul>
 * 
 *
 */
public class Constructor
{

  /**
   * The factory decides which element names become nodes. A null from createNode means the element
   * is not taken into the tree.
   */
  private NodeFactory factory;
  private Node currentNode = null;
  private Node root = null;
  /**
   * The nested elements that the factory rejected and whose end tag has not come yet.
   */
  private int rejected = 0;

  /**
   * Create a new constructor
   * 
   * @param factory The creator used to instanciate new nodes
   */
  public Constructor( NodeFactory factory )
  {
    this.factory = factory;
  }

  /**
   * Parse a start tag
   *
   * @param elementName the name of the element
   */
  public void startElement( String elementName )
  {
    // With no open node, the created node becomes current. Only the first non-null node becomes
    // root, and root is never replaced later.
    if( currentNode == null )
    {
      currentNode = factory.createNode( elementName );
      if( root == null && currentNode != null )
      {
        root = currentNode;
      }
    }
    else
    {
      // If the factory rejects a nested element, the current node stays as it is. That element's
      // parameters and text then go to the enclosing node, and its end tag is counted off.
      Node newNode = factory.createNode( elementName );
      if( newNode != null )
      {
        currentNode.addChild( newNode );
        currentNode = newNode;
      }
      else
      {
        rejected++;
      }
    }
  }

  /**
   * Add a new parameter for the current model element node
   * 
   *
   * @param name The parameter name which is given to the factory and widely used for type conversion
   * @param value The value as a String
   */
  public void setParameterToCurrentElement( Object name, String value )
  {
    if( currentNode == null )
    {
      throw new IllegalStateException( "Cannot set parameters. No current node is set." );
    }
    // A non-String name is passed on as its toString text, and a null name stays null.
    if( name instanceof String )
    {
      currentNode.readParameter( (String)name, value );
    }
    else
    {
      currentNode.readParameter( name != null ? name.toString() : null, value );
    }
  }

  /**
   * Add a text node to the current element node
   *
   * @param string the text content
   */
  public void addText( String string )
  {
    if( currentNode == null )
    {
      throw new IllegalStateException( "Cannot set parameters. No current node is set." );
    }
    currentNode.readString( string );
  }

  /**
   * Set the current node to the parent node
   * 
   * @param elementName The name of the element to close. If this parameter is set to a value and the current element type does not match,
   *          then the call is invalid, unless it closes an element that the factory rejected<br>
   *          If there is no current element, then the constructor will not perform any action
   */
  public void endCurrentElement( String elementName )
  {
    if( currentNode != null )
    {
      // A null name closes the current node unconditionally. Otherwise the names must match,
      // ignoring case, or the end tag must be that of a rejected element, else an
      // IllegalStateException is thrown.
      if( elementName == null || currentNode.getName().toString().equalsIgnoreCase( elementName ) )
      { //end the current element
        currentNode = currentNode.getParent();
      }
      else if( rejected > 0 )
      { //end an element that the factory rejected
        rejected--;
      }
      else
      {
        throw new IllegalStateException( "Closing tag '" + elementName + "' does not match the current element of type '" + currentNode.getName()
                                         + "'" );
      }
    }
  }

  /**
   * Close all elements up to the given elementName
   * 
   *
   * @param targetlevel the element type which becomes the current node; nothing is changed if no such element is open
   */
  public void closeUpToLevel( NodeFactory.TAG targetlevel )
  {
    // The search starts with the current node itself and walks up the parents. Tags are compared
    // by identity. If no open node has the tag, the current node is left unchanged.
    if( currentNode == null )
    {
      return;
    }
    Node slider = currentNode;
    while( slider != null )
    {
      if( slider.getName() == targetlevel )
      {
        currentNode = slider;
        break;
      }
      slider = slider.getParent();
    }
  }

  /**
   * The root of the current model tree.
   * 
   *
   * @return the root node or null if the tree is not valid
   */
  public Node getRoot()
  {
    return root;
  }

  /**
   * The current node which is the parent for any new added elements
   * 
   *
   * @return the current node at the given state of construction
   */
  public Node getCurrentNode()
  {
    return currentNode;
  }
}
