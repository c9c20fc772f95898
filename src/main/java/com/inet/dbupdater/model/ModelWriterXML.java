package com.inet.dbupdater.model;

import java.io.PrintWriter;
import java.util.Stack;

/**
 * The model writer writes the model XML data.
 */
public class ModelWriterXML implements IModelWriter {

    private static final String INDENT_SPACE = "   ";

    private PrintWriter out;
    private Node        model;

    private Stack<String> elementStack;
    private boolean       isMonolithic;
    private boolean       wasClosed = true;

    /**
     * create new instance
     * 
     * @param out the PrintWriter the XML should go to
     * @param model the model to write
     */
    public ModelWriterXML( PrintWriter out, Node model ) {
        this.out = out;
        this.model = model;
    }

    public void run() {
        elementStack = new Stack<String>();
        // The XML declaration is written on every run, ahead of the root element.
        out.print( "<?xml version=\"1.0\"?>\n" );
        model.write( this );
    }

    @Override
    public void closeNode() {
        checkClose();
        String name = elementStack.pop();
        if( isMonolithic ) {
            out.print( "/>\n" );
        } else {
            // Indents after the pop, so the end tag lines up with its own start tag.
            indent();
            out.print( "</" + name + ">\n" );
        }
        isMonolithic = false;
    }

    @Override
    public void openNode( String name, boolean isMonolithic ) {
        checkClose();
        // Indents before the push, so a node is indented by its depth: the root gets none and its
        // children get three spaces.
        indent();
        elementStack.push( name );
        out.write( "<" + name );
        wasClosed = isMonolithic;
        this.isMonolithic = isMonolithic;
    }

    @Override
    public void writeContent( String content ) {
        if( content != null ) {
            checkClose();
            indent();
            // Content is wrapped in CDATA and not escaped, so content that itself holds "]]>" ends
            // the section early.
            out.print( "<![CDATA[" );
            out.print( content );
            out.print( "]]>\n" );
        }
    }

    @Override
    public void writeParameter( String name, String value ) {
        out.print( " " );
        out.write( name );
        if( value != null ) {
            out.print( "=\"" );
            out.print( escapeAttribute( value ) );
            out.print( "\"" );
        }
    }

    /**
     * this should be called every time any output will be written<br>
     * If an opening tag was the last output, it should get closed (with a &gt;)
     */
    private void checkClose() {
        if( !wasClosed ) {
            out.write( ">\n" );
            wasClosed = true;
        }
    }

    /**
     * Escape the characters that are not allowed raw inside a double quoted XML attribute value.
     *
     * @param value the raw value
     * @return the escaped value
     */
    private static String escapeAttribute( String value ) {
        return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    /**
     * write correct indenting for the current element depth.
     */
    private void indent() {
        for( int i = 0; i < elementStack.size(); i++ ) {
            out.print( INDENT_SPACE );
        }
    }
}
