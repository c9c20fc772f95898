package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * Checked exception that keeps only the numeric code; ErrorCode constructors store
 * getErrorCodeNumber, so the original enum constant cannot be recovered.
 */
public class HelpDeskServerException extends Exception implements HasErrorCode
{

    private int code;

    /**
     * @param message the error message
     * @param throwable the cause
     * @param code the error code
     */
    public HelpDeskServerException( String message, Throwable throwable, int code )
    {
        super( message, throwable );
        this.code = code;
    }

    /**
     * @param message the error message
     * @param throwable the cause
     * @param code the error code
     */
    public HelpDeskServerException( String message, Throwable throwable, ErrorCode code )
    {
        super( message, throwable );
        // A null code throws NullPointerException here, after the message and cause have already
        // been set.
        this.code = code.getErrorCodeNumber();
    }

    /**
     * @param throwable the cause
     * @param code the error code
     */
    public HelpDeskServerException( Throwable throwable, int code )
    {
        super( throwable );
        this.code = code;
    }

    /**
     * @param throwable the cause
     * @param code the error code
     */
    public HelpDeskServerException( Throwable throwable, ErrorCode code )
    {
        super( throwable );
        // With only a cause, the message comes from the cause's toString.
        this.code = code.getErrorCodeNumber();
    }

    /**
     * @param message the error message
     * @param code the error code
     */
    public HelpDeskServerException( String message, int code )
    {
        super( message );
        this.code = code;
    }

    /**
     * @param message the error message
     * @param code the error code
     */
    public HelpDeskServerException( String message, ErrorCode code )
    {
        super( message );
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
