package com.inet.helpdesk.core.error;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.permissions.AccessDeniedException;

/**
 * Helper class for common error messages during server-side logic.
 */
public class HDErrors
{

    /**
     * Creates an exception with the provided message that an operation on some ticket was not possible because of
     * wrong state of the ticket.
     *
     * @param message the message describing the error
     * @return the created exception
     */
    public static IllegalStateException createIllegalTicketStateException( String message )
    {
        // The cast relies on this code mapping to IllegalStateExceptionWithErrorCode below;
        // changing that branch would cause a ClassCastException here.
        return (IllegalStateException)createExceptionForCode( message, HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE );
    }

    /**
     * Creates an exception for the provided error.
     *
     * @param error the error to be created
     * @return a runtime exception matching the kind of error
     */
    public static RuntimeException createExceptionForCode( ActionCheckError error )
    {
        // Copies the message and code from the check result; a null error throws
        // NullPointerException.
        return createExceptionForCode( error.getErrorMessage(), error.getErrorCode() );
    }

    /**
     * Creates an exception for the provided error.
     *
     * @param message the message text
     * @param code the code identifying the error type
     * @return a runtime exception matching the kind of error
     */
    public static RuntimeException createExceptionForCode( String message, ErrorCode code )
    {
        // Codes are compared by identity, which works for enum constants and shared singleton
        // instances.
        if( code == HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_SETTING )
        {
            return new IllegalStateExceptionWithErrorCode( message, code );
        }
        else if( code == HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_CORRUPTED_SETTING )
        {
            return new IllegalStateExceptionWithErrorCode( message, code );
        }
        else if( code == HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE )
        {
            return new IllegalStateExceptionWithErrorCode( message, code );
        }
        else if( code == BaseErrorCode.forbidden || code == BaseErrorCode.UserLoginRequired || code == BaseErrorCode.UserNotLoggedIn )
        {
            // Authentication and permission codes become AccessDeniedException so callers can
            // treat them as access problems, not as ticket state problems.
            return new AccessDeniedException( message, code );
        }
        else if( code == HelpDeskErrorCodes.FATAL_ERROR )
        {
            // This branch drops the error code; the returned exception carries only the message.
            return new IllegalArgumentException( message );
        }
        else
        {
            // Unmapped codes are logged but still come back as an illegal state exception carrying
            // their code, so callers always get an exception.
            HDLogger.warn( "[Server] Unknown error type: " + code );
            return new IllegalStateExceptionWithErrorCode( message, code );
        }
    }

}
