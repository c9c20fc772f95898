package srv.controller;

/**
 * Dieser Nachricht ist die Controller-Userseitige Repräsentation im Server
 */
public class UserMessage
{
  private String wholeMessage;

  /**
   *
   * @param senderSession     ShortID der Client-Session, von der die Nachricht stammt
   * @param orderNr           Lfd.Nr. des Tickets, das betroffen ist
   * @param msgTyp            Typ dieser Nachricht
   * @param sendTime          Sendezeit
   * @param displayNameSender displayname des Absenders
   * @param message           Text der Nachricht
   */
  UserMessage( int senderSession, int orderNr, int msgTyp, long sendTime,
               String displayNameSender, String message)
  {
    // Semicolons in the name become commas, so the name cannot split the ';'-separated message
    // into extra fields; the message text itself is not changed and may contain ';'.
    if(displayNameSender.indexOf( ';' ) > -1)
      displayNameSender = displayNameSender.replace( ';', ',' );
    StringBuilder buf = new StringBuilder();
    buf.append( senderSession ).append( ';' );
    buf.append( orderNr ).append( ';' );
    buf.append( msgTyp ).append( ';' );
    buf.append( sendTime ).append( ';' );
    // A null message becomes an empty last field, for example "5;120;3;1700000000000;A, B;".
    buf.append( displayNameSender ).append( ';' ).append( message != null ? message : "" );
    wholeMessage =  buf.toString();
  }

  /**
   * Eine sehr einfache Nachricht.
   * @param topic Prefix
   * @param message Mitteilung der Nachricht
   */
  public UserMessage(String topic, String message)
  {
    // Format "[topic][message]", without the ';' fields of the other constructor.
    wholeMessage = "[" + topic + "][" + message + "]";
  }

  @Override
  public String toString()
  {
    return wholeMessage;
  }
}
