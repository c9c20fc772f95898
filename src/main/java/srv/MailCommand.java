package srv;

import com.inet.jj.srv.JavaCommand;

import java.sql.SQLException;
import java.util.Vector;

import srv.mail.Mail;

/**
 * This commands takes parameters of the "old" mail-sending system written in Server-side Java.
 * It delegates to the helpDESK Server mail-sendong system.
 */

public class MailCommand extends JavaCommand
{
  // implementation dependant params:
  int msgTyp = 0; // unter anderem: BetreffArt, MailArt

  int aufID = 0; // AufragID oder 0

  int bunID = 0; // BenutzerID (Receiver)

  int reaID = 0; // ReaktionID

  int msgResID = 0; // Resource-ID des Type "Textbaustein" für einen Text

  int usrID = -1; // UsrID abhängig von bunID

  boolean html = false; // optional HTML

  String theText = null; // Optional

  String derBetreff = null;

  String absender = null;

  String absenderAlias = null;

  String empfaenger = null;

  String msgkategorie = null;

  String cc = null;

  String bc = null;

  Vector<Object> attachments = new Vector<Object>();

  Vector<Object> fileNames = new Vector<Object>();

  /**
   * Diese Methode setzt typabhängige Paramter
   *
   * @param paramName
   *          The name of the parameter
   * @throws SQLException
   */
  @Override
  public void setObject( String paramName, Object value ) throws SQLException
  {

    // Names must match exactly except Attachment and Filename, which match by prefix. Unknown
    // names raise SQLException, and a value of the wrong type throws ClassCastException.
    if( paramName.equals( "AufID" ) )
    {
      // AufID arrives as a String and is parsed; a non-numeric value throws NumberFormatException.
      aufID = Integer.parseInt( (String)value );
    }
    else if( paramName.equals( "BunID" ) )
    {
      bunID = ((Integer)value).intValue();
    }
    else if( paramName.equals( "ReaID" ) )
    {
      reaID = ((Integer)value).intValue();
    }
    else if( paramName.equals( "HtmlMsg" ) )
    {
      html = (((Integer)value).intValue() == 1);
    }
    else if( paramName.equals( "MsgText" ) )
    {
      theText = (String)value;
    }
    else if( paramName.equals( "MsgKategorie" ) )
    {
      msgkategorie = (String)value;
    }
    else if( paramName.equals( "MsgRes" ) )
    {
      msgResID = ((Number)value).intValue();
    }
    else if( paramName.equals( "UsrID" ) )
    {
      usrID = ((Number)value).intValue();
    }
    else if( paramName.equals( "Betreff" ) )
    {
      derBetreff = (String)value;
    }
    else if( paramName.equals( "Absender" ) )
    {
      absender = (String)value;
    }
    else if( paramName.equals( "AbsenderAlias" ) )
    {
      absenderAlias = (String)value;
    }
    else if( paramName.equals( "Empfaenger" ) )
    {
      empfaenger = (String)value;
    }
    else if( paramName.equals( "CC" ) )
    {
      cc = (String)value;
    }
    else if( paramName.equals( "BCC" ) )
    {
      bc = (String)value;
    }
    else if( paramName.startsWith( "Attachment" ) )
    {
      // Attachments and file names are collected in call order, so the nth attachment pairs with
      // the nth file name only if both are set in the same order.
      attachments.addElement( value );
    }
    else if( paramName.startsWith( "Filename" ) )
    {
      fileNames.addElement( value );
    }
    else
    {
      throw new java.sql.SQLException( "Parameter " + paramName + " not accepted!" );
    }
  }

  /**
   * Diese Methode führt den Mail-Befehl aus.
   *
   * @throws SQLException
   */
  @Override
  public boolean execute() throws SQLException
  {
    // An empty body is rejected before anything is sent.
    if( theText == null || theText.length() == 0 )
    {
      throw new SQLException( "There is no mail Body content!" );
    }

    // all mail-sending code in Mail.java
    Mail.send( bunID, reaID, theText, html, derBetreff, empfaenger, cc == null ? "" : cc, bc == null ? "" : bc, absender, absenderAlias, attachments, fileNames );

    // returns always true
    return true;
  }

  /**
   * Closes the mail object (resets).
   *
   * @throws SQLException
   */
  @Override
  public void close() throws SQLException
  {
    try
    {
      // Any Throwable from the reset is ignored, so close never fails.
      finalize(); // resets the command - like newly initialized ...
    }
    catch( Throwable t )
    {
    }
  }
}
