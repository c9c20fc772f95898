package com.inet.dbupdater.model;

import java.io.StringWriter;
import java.util.Stack;

/**
 * The model writer builds a single long string of the model XML data.
 */
public class ModelWriterString implements IModelWriter {

    private StringWriter out;
    private Node         model;

    private Stack<String> elementStack;
    private boolean       isMonolithic;
    private boolean       wasClosed = true;

    /**
     * create new instance
     * 
     * @param model the Model to write
     */
    public ModelWriterString( Node model ) {
        this.out = new StringWriter();
        this.model = model;
    }

    /**
     * Builds a fresh element stack on each call, so one writer can be run more than once, but the
     * StringWriter is never reset, so a second run appends to the first output.
     */
    public String run() {
        elementStack = new Stack<String>();
        model.write( this );

        return out.toString();
    }

    @Override
    public void closeNode() {
        checkClose();
        String name = elementStack.pop();
        if( isMonolithic ) {
            out.write( "/>\n" );
        } else {
            out.write( "</" + name + ">\n" );
        }
        // Only the innermost node can be monolithic, so once it is closed every enclosing tag
        // needs a full end tag.
        isMonolithic = false;
    }

    @Override
    public void openNode( String name, boolean isMonolithic ) {
        checkClose();
        elementStack.push( name );
        out.write( "<" + name );
        // A monolithic tag is finished by closeNode with "/>", so it must not get a ">" first; any
        // other tag stays open until the next output calls checkClose.
        wasClosed = isMonolithic;
        this.isMonolithic = isMonolithic;
    }

    @Override
    public void writeContent( String content ) {
        if( content != null ) {
            checkClose();
            out.write( content );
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

    @Override
    public void writeParameter( String name, String value ) {
        // Parameters must be written right after openNode and before any content or child, while
        // the start tag is still unfinished; a null value writes the bare name with no "=".
        out.write( " " );
        out.write( name );
        if( value != null ) {
            out.write( "=\"" );
            out.write( value );
            out.write( "\"" );
        }
    }
}
