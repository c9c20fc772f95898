package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

import javax.annotation.Nonnull;

/**
 * Subclass of the illegal state exception that also provides a error code for quicker identification.
 */
public class IllegalStateExceptionWithErrorCode extends IllegalStateException implements HasErrorCode
{
    /**
     * Created by HDErrors for ticket state, setting and unknown codes; callers read the number
     * through HasErrorCode.
     */
    private int code;

    /**
     * @param message a description of the error
     * @param code the error code
     */
    public IllegalStateExceptionWithErrorCode( String message, @Nonnull ErrorCode code )
    {
        super( message );
        this.code = code.getErrorCodeNumber();
    }

    /**
     * @param e the base exception for transforming
     * @param code the error code
     */
    public IllegalStateExceptionWithErrorCode( Throwable e, @Nonnull ErrorCode code )
    {
        // Keeps the cause attached while giving it an error code.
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
