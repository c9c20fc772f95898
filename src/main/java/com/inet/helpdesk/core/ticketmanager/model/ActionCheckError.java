/*
 * Carries the reason an action check failed, as a message paired with an error code. Instances are
 * made only through the static factories. Each factory fixes the code for one kind of failure,
 * except createForGivenCode, which takes the caller's code. The constructor turns a null message
 * into an empty string, so getErrorMessage and toString never return null.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;

import javax.annotation.Nonnull;

public class ActionCheckError {

  private String errorMessage;

  private ErrorCode errorCode;

  /**
   * A null message is replaced even though the parameter is marked non-null. The error code is
   * stored as given.
   */
  private ActionCheckError( @Nonnull String errorMessage, @Nonnull ErrorCode errorCode )
  {
    if (errorMessage == null) {
      errorMessage = "";
    }
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
  }

  @Nonnull
  public String getErrorMessage()
  {
    return errorMessage;
  }

  @Nonnull
  public ErrorCode getErrorCode()
  {
    return errorCode;
  }

  @Override
  public String toString()
  {
    return getErrorMessage();
  }

  public static ActionCheckError createForIllegalTicketState( @Nonnull String msg )
  {
    return new ActionCheckError( msg,HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE );
  }

  public static ActionCheckError createForTicketSettingMismatch( @Nonnull String msg )
  {
    return new ActionCheckError( msg,HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_SETTING );
  }

  public static ActionCheckError createForAccessDenied( @Nonnull String msg )
  {
    return new ActionCheckError( msg,BaseErrorCode.forbidden );
  }

  public static ActionCheckError createForNotLoggedIn( @Nonnull String msg )
  {
    return new ActionCheckError( msg,BaseErrorCode.UserNotLoggedIn );
  }

  public static ActionCheckError createForGivenCode( @Nonnull String msg, ErrorCode errorCode )
  {
    return new ActionCheckError( msg,errorCode );
  }

  /**
   * Illegal arguments are reported with the general FATAL_ERROR code, not with a code of their
   * own.
   */
  public static ActionCheckError createForIllegalArgument( @Nonnull String msg )
  {
    return new ActionCheckError( msg,HelpDeskErrorCodes.FATAL_ERROR );
  }


}
