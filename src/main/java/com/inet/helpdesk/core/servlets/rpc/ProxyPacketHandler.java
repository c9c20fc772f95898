/*
 * Runs an RPC call by choosing a method of the remote interface from the request path and invoking
 * it on this handler. The command is the interface's fully qualified name. Methods are cached by
 * name on first use. The JSON body is parsed into the method's generic parameter types.
 * LargeContent arguments get their streams from multipart parts, and the result is written back as
 * JSON.
 */
package com.inet.helpdesk.core.servlets.rpc;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.shared.rpc.PrimitiveWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Packet handler that dispatches a restful call to the matching method of the remote interface.
 * 
 */
public abstract class ProxyPacketHandler implements PacketHandler
{

    /**
     * Keyed by method name alone; for overloaded names, whichever method getDeclaredMethods lists
     * last is kept.
     */
    private Map<String, Method> map = Collections.synchronizedMap( new HashMap<String, Method>() );

    public abstract Class<?> getRemoteInterface();

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.servlets.rpc.PacketHandler#handle(javax.servlet.http.HttpServletRequest,
     * java.io.Reader, java.io.Writer)
     */
    @Override
    public void handle( HttpServletRequest request, Reader jsonData, Writer output ) throws Throwable
    {
        // the method name is taken from the path after the command
        String restFullCmd = request.getPathInfo();
        if( restFullCmd == null )
        {
            throw new IOException( "No restful method name. You use an old version of the client." );
        }
        // Example: command "com.x.Remote" and path "/com.x.Remote/getTicket" give cmd
        // "/com.x.Remote/" of length 14 at index 0, so methodName is "getTicket".
        String cmd = "/" + getCommand() + "/";
        int idx = restFullCmd.indexOf( cmd );
        String methodName = restFullCmd.substring( idx + cmd.length() );
        Method method = getMap().get( methodName );

        if( method == null )
        {
            throw new IllegalArgumentException( new NoSuchMethodException( methodName ) );
        }

        Type[] paramTypes = method.getGenericParameterTypes();
        Object[] args;
        if( paramTypes.length > 0 )
        {
            // The whole body is one JSON array whose elements are parsed into the parameter types
            // in order.
            args = JSON.fromJson( jsonData, paramTypes );
        }
        else
        {
            // Method.invoke accepts null as the argument array for a method without parameters.
            args = null;
        }

        // The i-th LargeContent argument is bound to the multipart part named "attachment" + i, so
        // the client must send the parts in argument order.
        List<LargeContent> attachments = LargeContent.getLargeContent( args );
        if( attachments.size() > 0 )
        {
            for( int i = 0; i < attachments.size(); i++ )
            {
                LargeContent att = attachments.get( i );
                String name = "attachment" + i;
                final Part part = request.getPart( name );
                att.setStreamProvider( new LargeContent.InputStreamProvider()
                {

                    @Override
                    public InputStream getStream()
                    {
                        try
                        {
                            // The part stream is opened only when the consumer asks for it; an
                            // IOException is logged and yields null.
                            return part.getInputStream();
                        }
                        catch( IOException e )
                        {
                            HDLogger.error( e );
                            return null;
                        }
                    }

                    @Override
                    public long getSize()
                    {
                        return part.getSize();
                    }
                } );
            }
        }

        try
        {
            // This handler must implement the remote interface, since the interface's Method is
            // invoked on this.
            Object result = method.invoke( this, args );
            result = wrapIfNecessary( result );
            JSON.toJson( result, output );
        }
        catch( InvocationTargetException ex )
        {
            HDLogger.error( ex );
            // Rethrows the invoked method's own exception instead of the reflective wrapper.
            throw ex.getCause();
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
            throw ex;
        }
    }

    private Object wrapIfNecessary( Object result )
    {
        if( result == null )
        {
            return result;
        }
        Class<? extends Object> clazz = result.getClass();
        // Boxed numbers and characters are wrapped, so an Integer 5 becomes a PrimitiveWrapper;
        // String and Boolean results pass through unchanged.
        if( Number.class.isAssignableFrom( clazz ) || Character.class == clazz )
        {
            result = new PrimitiveWrapper( result );
        }
        return result;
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

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.servlets.rpc.PacketHandler#getCommand()
     */
    @Override
    public final String getCommand()
    {
        return getRemoteInterface().getName();
    }

    private Map<String, Method> getMap()
    {
        // The unlocked check skips locking once the map is filled; the second check inside the
        // lock stops a concurrent caller from filling it twice.
        if( map.isEmpty() )
        {
            synchronized( map )
            {
                if( map.isEmpty() )
                {
                    for( Method m : getRemoteInterface().getDeclaredMethods() )
                    {
                        map.put( m.getName(), m );
                    }
                }
            }
        }
        return map;
    }
}
