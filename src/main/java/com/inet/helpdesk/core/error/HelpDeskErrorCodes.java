package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;

/**
 * The error codes of the help desk server.
 */
public enum HelpDeskErrorCodes implements ErrorCode
{

    /**
     * Indicates an error during the login process to the mail server
     */
    MAIL_ACCOUNT_OPEN_ERROR( 7001 ),

    /**
     * Indicates an error during the closing of connections to the mail server
     */
    MAIL_ACCOUNT_CLOSE_ERROR( 7002 ),

    /**
     * Indicates an error during the creation of a java mail message for the given ticket.
     */
    MAIL_CREATION_ERROR( 7003 ),

    /**
     * Indicates an error during the instantiation of the database connection
     */
    SQL_CONNECTION_INIT_ERROR( 7010 ),

    /**
     * general error during the init connection test
     */
    SQL_CONNECTION_TEST_ERROR( 7011 ),

    /**
     * general error while executing SQL
     */
    SQL_EXECUTION_ERROR( 7012 ),

    /**
     * general error while executing the scheduled timer action
     */
    TIMER_EXECUTION_ERROR( 7020 ),

    /**
     * general error during the instantiation of the timer thread
     */
    TIMER_THREAD_ERROR( 7021 ),

    /**
     * An action could not be started because of lack of its dependencies.
     */
    UNFINISHED_PROCESS_ERROR( 7022 ),

    /**
     * Indicates an error during the creation of a new attachment file on the system drive
     */
    ATTACHMENT_FILE_ERROR( 7030 ),

    /**
     * Indicates an error during the creation a new attachment object
     */
    ATTACHMENT_DATA_ERROR( 7031 ),

    /**
     * Indicates an error during the creation a new attachment database ref
     */
    ATTACHMENT_DATABASE_ERROR( 7032 ),

    /**
     * Generic error that indicates a major problem in the server side logic.
     */
    FATAL_ERROR( 7777 ),

    /**
     * Error message that describes a general problem in the data of a ticket from the database.
     */
    TICKET_DATA_CORRUPTED( 7100 ),

    /**
     * Error message that describes a general problem in trying to perform an action with a ticket.
     */
    TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE( 7101 ),

    /**
     * Error message that describes a general problem in trying to perform an action on a ticket. The reason for the
     * problem is a wrong setting in the configuration
     */
    TICKET_OPERATION_NOT_POSSIBLE_WRONG_SETTING( 7102 ),

    /**
     * Error message that describes a general problem in the data of a ticket from the database, with details about
     * what has happened.
     */
    TICKET_DATA_CORRUPTED_DETAILS( 7103 ),

    /**
     * Error message that describes a general problem in trying to perform an action on a ticket. It cannot be clearly
     * determined if the ticket or the configuration is wrong.
     */
    TICKET_OPERATION_NOT_POSSIBLE_CORRUPTED_SETTING( 7104 ),

    /**
     * Error message that describes a general problem in trying to perform an action on a ticket. The reason for the
     * problem is a wrong value in one of the ticket fields.
     */
    TICKET_FIELD_VALUE_NOT_VALID( 7105 );

    /**
     * Numbers are grouped by area: 70xx for mail, SQL, timer and attachment problems, 71xx for
     * ticket problems, and 7777 for fatal errors.
     */
    private int code;

    /**
     * Numbers are not checked for uniqueness; a new constant must pick an unused value because
     * clients identify errors by number.
     */
    private HelpDeskErrorCodes( int code )
    {
        this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCodeNumber()
    {
        return code;
    }
}
