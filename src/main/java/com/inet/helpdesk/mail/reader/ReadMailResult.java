package com.inet.helpdesk.mail.reader;

/**
 * The result for handling a mail.
 * 
 *
 */
public class ReadMailResult
{

    /**
     * The ticket is created or changed and the mail can be deleted afterwards.
     */
    public static final ReadMailResult SUCCESS_REMOVE_MAIL = new ReadMailResult();
    /**
     * The mail was not read and should not be deleted but processed again if next mail is read again.
     */
    public static final ReadMailResult ERROR_STOP_READING = new ReadMailResult();
    /**
     * The mail should be deleted without further processing.
     */
    public static final ReadMailResult ERROR_DROP_MAIL = new ReadMailResult();

    private String message;

    private ReadMailResult()
    {
        // use static values
    }

    /**
     * Create a result that moves the mail to the error folder.
     * @param problemMessage the error message. May be <code>null</code>.
     * @return the result with the error message
     */
    public static ReadMailResult ERROR_MOVE_MAIL_TO_ERROR_FOLDER( String problemMessage )
    {
        // Replaced by a placeholder because a null message would mark the result as not an error
        // folder move.
        if( problemMessage == null )
        {
            problemMessage = "<No Message>";
        }
        // A new instance is made each time, unlike the three constants, which are compared by
        // identity.
        ReadMailResult result = new ReadMailResult();
        result.message = problemMessage;
        return result;
    }

    /**
     * The error message for the error case.
     * @return the message or <code>null</code> if not an error message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Check if the result is for an error
     * @return <code>true</code> if the mail should be moved to an error folder
     */
    public boolean is_Move_Mail_To_Error_Folder()
    {
        // Only error-folder results carry a message; the three constants always return false.
        return message != null;
    }
    
    @Override
    public String toString()
    {
        if( this == SUCCESS_REMOVE_MAIL )
            return "SUCCESS_REMOVE_MAIL";
        if( this == ERROR_STOP_READING )
            return "ERROR_STOP_READING";
        if( this == ERROR_DROP_MAIL )
            return "ERROR_DROP_MAIL";
        // For error-folder results the message text serves as the display string.
        return message;
    }
}
