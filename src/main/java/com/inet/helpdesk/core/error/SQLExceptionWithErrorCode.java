package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

import java.sql.SQLException;

/**
 * {@link SQLException} with {@link HasErrorCode} support.
 */
public class SQLExceptionWithErrorCode extends SQLException implements HasErrorCode
{

    /**
     * Shadows SQLException's vendor code: getErrorCode below returns this value, not the driver's
     * code.
     */
    private int errorCode;

    /**
     * @param e the exception to wrap
     * @param errorCode the error code for the client
     */
    public SQLExceptionWithErrorCode( Throwable e, ErrorCode errorCode )
    {
        // The vendor code and SQL state of the wrapped exception are not copied over.
        super( e );
        this.errorCode = errorCode.getErrorCodeNumber();
    }

    @Override
    public int getErrorCode()
    {
        return errorCode;
    }

}
