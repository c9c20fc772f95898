package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

import javax.annotation.Nonnull;

/**
 * Subclass of the illegal argument exception that also provides a error code for quicker identification.
 */
public class IllegalArgumentExceptionWithErrorCode extends IllegalArgumentException implements HasErrorCode
{
    /**
     * Only the number is kept, so two ErrorCode types with the same number look alike to readers
     * of getErrorCode.
     */
    private int code;

    /**
     * @param message a description of the error
     * @param code the error code
     */
    public IllegalArgumentExceptionWithErrorCode( String message, @Nonnull ErrorCode code )
    {
        super( message );
        this.code = code.getErrorCodeNumber();
    }

    /**
     * @param e the base exception for transforming
     * @param code the error code
     */
    public IllegalArgumentExceptionWithErrorCode( Throwable e, @Nonnull ErrorCode code )
    {
        // The message is taken from the cause's toString, and the cause stays attached.
        super( e );
        this.code = code.getErrorCodeNumber();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode()
    {
        return code;
    }
}
