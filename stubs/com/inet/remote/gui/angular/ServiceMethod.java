// Stand-in for the platform's com.inet.remote.gui.angular.ServiceMethod, written from its callers in this tree.
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.error.HasErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;

/**
 * A method that the web interface calls by name with a JSON argument.
 * @param <I> the type of the argument
 * @param <O> the type of the result
 */
public abstract class ServiceMethod<I, O>
{
    /**
     * Method type: the result is written as JSON by {@link #call}.
     */
    private static final short TYPE_JSON = 1;

    private static final Json JSON        = new Json();

    /**
     * @return the name under which the method is called
     */
    public abstract String getMethodName();

    /**
     * @return 1: the result is written as JSON; 2: the method writes the response itself
     */
    public abstract short getMethodType();

    /**
     * @param req the request
     * @param resp the response
     * @param input the argument
     * @return the result
     * @throws IOException if reading or writing fails
     */
    public abstract O invoke( HttpServletRequest req, HttpServletResponse resp, I input ) throws IOException;

    /**
     * Calls the method with a JSON argument (done by the host): reads the argument into the declared type, invokes the
     * method and, for {@link #TYPE_JSON}, writes the result as JSON. A refusal for the user (a ClientMessageException or
     * an exception with an error code) answers 400 with its message.
     * @param req the request
     * @param resp the response
     * @param jsonArgument the argument as JSON, can be null or empty
     * @throws IOException if reading or writing fails
     */
    @SuppressWarnings( "unchecked" )
    public void call( HttpServletRequest req, HttpServletResponse resp, String jsonArgument ) throws IOException
    {
        Type inputType = inputType();
        I input = null;
        if( inputType != null && inputType != Void.class && jsonArgument != null && !jsonArgument.trim().isEmpty() ) {
            input = (I)JSON.fromJson( jsonArgument, inputType );
        }
        O result;
        try {
            result = invoke( req, resp, input );
        } catch( Exception e ) {
            // an access denied goes to the host, other errors as they are
            if( !( e instanceof ClientMessageException || e instanceof HasErrorCode ) || e instanceof AccessDeniedException ) {
                throw e;
            }
            if( !resp.isCommitted() ) {
                resp.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            }
            return;
        }
        if( getMethodType() == TYPE_JSON && !resp.isCommitted() ) {
            resp.setContentType( "application/json" );
            resp.setCharacterEncoding( "UTF-8" );
            resp.getWriter().write( JSON.toJson( result ) );
            resp.getWriter().flush();
        }
    }

    private Type inputType()
    {
        for( Class<?> cls = getClass(); cls != null && cls != ServiceMethod.class; cls = cls.getSuperclass() ) {
            Type sup = cls.getGenericSuperclass();
            if( sup instanceof ParameterizedType && ((ParameterizedType)sup).getRawType() == ServiceMethod.class ) {
                return ((ParameterizedType)sup).getActualTypeArguments()[0];
            }
        }
        return null;
    }
}
