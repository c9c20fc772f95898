package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfoFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAXHandler to read xml model contents and to construct a tree of <code>Node</code>
 * 
 *
 */
public class ConstructorSAX extends DefaultHandler
{

  /**
   * just a container to handle the data construction of the model
   */
  private Constructor constructor;

  /**
   * A tag name which is skipped fro parsing.
   * 
   */
  private String skipUntil = null;

  /**
   * an integer value matching the <code>DatabaseInfoFactory</code> type codes. Used to skip database models of other database types
   */
  private final int dbConstant;

  /**
   * Create a new SAX handler for reading model contents
   * 
   * @param factory The creator used to instanciate new nodes
   * @param dbConstant a integer value matching one of the <code>DatabaseInfoFactory</code> type codes
   */
  public ConstructorSAX( NodeFactory factory, int dbConstant )
  {
    this.dbConstant = dbConstant;
    constructor = new Constructor( factory );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
  {
    // While skipping, every nested element, its attributes and its text are ignored.
    if( skipUntil != null )
    {
      return;
    }

    // A dbConstant of -1 turns off filtering. With filtering on, a database element whose
    // productname maps to a different type is skipped with its whole subtree.
    if( dbConstant != -1 && NodeFactory.TAG.database.toString().equalsIgnoreCase( name ) )
    {
      if( attributes == null )
      {
        // A database element without attributes cannot be matched to a type, so it is skipped.
        skipUntil = name;
        return;
      }
      String productName = attributes.getValue( "productname" );
      int type = DatabaseInfoFactory.getDatabaseType( productName );
      if( type != dbConstant )
      { //skip this model
        // Skipping ends at the first closing tag with this name, ignoring case, at any depth.
        skipUntil = name;
        return;
      }
    }
    constructor.startElement( name );
    if( attributes != null )
    {
      for( int i = 0; i < attributes.getLength(); i++ )
      {
        // Attributes are keyed by their qualified name.
        String attName = attributes.getQName( i );
        String value = attributes.getValue( i );
        constructor.setParameterToCurrentElement( attName, value );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters( char[] ch, int start, int length ) throws SAXException
  {
    if( skipUntil != null )
    {
      return;
    }
    // SAX may deliver one text run in several chunks, and each chunk reaches readString
    // separately. Whitespace between tags arrives here too.
    constructor.addText( new String( ch, start, length ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement( String uri, String localName, String name ) throws SAXException
  {
    if( skipUntil != null )
    {
      if( skipUntil.equalsIgnoreCase( name ) )
      {
        skipUntil = null; //stop skipping
      }
      return;
    }
    // A closing tag that does not match the current node raises an IllegalStateException out of
    // this callback.
    constructor.endCurrentElement( name );

  }

  /**
   * The root of the current model tree.
   * 
   *
   * @return the root node or null if the tree is not valid
   */
  public Node getRoot()
  {
    return constructor.getRoot();
  }
}
