package com.inet.helpdesk.core.servlets.rpc;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract super class for packet handler that determines the type of the input packet. The handler implementation get
 * the object type parsed from the incomming packet.
 *
 */
public abstract class AbstractPacketHandler<InputType, OutputType> implements PacketHandler
{

    private Class<InputType> inputType;

    /**
     * Create a new instance. The input type is determined from the handler class.
     * 
     * @throws IllegalArgumentException if the class is not a parameterized class.
     * @see AbstractPacketHandler#determineInputType(Class)
     */
    @SuppressWarnings("unchecked")
    public AbstractPacketHandler()
    {
        // Walks up from the concrete subclass, so an anonymous or multi-level subclass still
        // resolves the first type argument of the nearest parameterized superclass.
        determineInputType( getClass() );

        if( inputType == null )
        {
            // Thrown when no superclass in the chain is parameterized, so a raw subclass fails at
            // construction rather than at the first request.
            throw new IllegalArgumentException( getClass() + " is not a ParameterizedType" );
        }
    }

    /**
     * Determine the input type from the parmeterized class type. The superclasses are walked up until a parameterized
     * superclass is found, its first type argument is used as input type.
     * 
     * @param clazz type to start check.
     */
    private void determineInputType( Class<? extends Object> clazz )
    {
        Type type = clazz.getGenericSuperclass();
        if( type instanceof ParameterizedType )
        {
            Type[] actualTypeArguments = ( (ParameterizedType)type ).getActualTypeArguments();
            // The cast assumes the argument is a concrete class; a type variable or nested generic
            // argument such as List<String> fails here with ClassCastException.
            inputType = (Class)actualTypeArguments[0];
        }
        else
        {
            Class superclass = clazz.getSuperclass();
            if( superclass != null )
            {
                // Recursion ends at Object, whose superclass is null, leaving inputType null.
                determineInputType( superclass );
            }
        }
    }

    /**
     * Gets the type based on {@link ParameterizedType} to parse the client input data.
     * 
     * @return the input type.
     */
    protected Class<InputType> getInputType()
    {
        return inputType;
    }

    /**
     * Handle the parsed input.
     * 
     * @param request http servlet request,
     * @param input the parsed instance or null if the input type is Void.
     * @return the output object
     */
    protected abstract OutputType handle( HttpServletRequest request, InputType input );

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.servlets.rpc.PacketHandler#handle(javax.servlet.http.HttpServletRequest,
     * java.io.Reader, java.io.Writer)
     */
    @Override
    public void handle( HttpServletRequest request, Reader jsonData, Writer output ) throws IOException
    {
        Class<InputType> type = getInputType();
        // A Void input type skips reading the body entirely, so handlers declared with Void always
        // receive null.
        InputType input = type != Void.class ? JSON.fromJson( jsonData, type ) : null;
        OutputType result = handle( request, input );
        // The result is serialized even when null, so the writer always receives a JSON value.
        JSON.toJson( result, output );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.servlets.rpc.PacketHandler#encryptionRequired()
     */
    @Override
    public boolean encryptionRequired()
    {
        return true;
    }

}
