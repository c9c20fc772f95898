/*
 * Draws a 300 by 300 avatar for a user: a background color derived from the display name's hash
 * code, with up to three white initials centred on it. createImage strips a domain prefix from the
 * name, gets the letters from generateInitials, picks the color, then shrinks the font until the
 * text fits.
 */
package com.inet.helpdesk.data;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;

/**
 * The default user image. Contains colors and initials.
 *
 */
public class DefaultUserImage
{

  /**
   * Creates the default image for a user.
   *
   * @param userDisplayName the display name
   * @return the image
   */
  public static BufferedImage createImage( String userDisplayName )
  {
    // Backslashes become slashes and only the text after the first slash is kept, so "dom\Ann Lee"
    // yields "Ann Lee".
    userDisplayName = userDisplayName.replaceAll( "\\\\", "/" ); // windows users back support
    if( userDisplayName.indexOf( '/' ) > -1 )
    {
      userDisplayName = userDisplayName.substring( userDisplayName.indexOf( '/' ) + 1 );
    }
    String value = generateInitials( userDisplayName );

    //create the image
    BufferedImage img = new BufferedImage( 300, 300, BufferedImage.TYPE_3BYTE_BGR );
    Color color = null;

    int min = 60;
    int max = 160;
    int diff = max - min;
    // The hash picks y in 0..599, and y / 100 selects one of six segments. Each segment sweeps one
    // channel between 60 and 160, so a name always gets the same color. For example, y = 250 gives
    // segment 2, y becomes 50, and the color is (60, 110, 160).
    int x = userDisplayName.hashCode();
    int y = Math.abs( x % ( 6 * diff ) );
    switch( y / diff )
    {
      case 0:
        color = new Color( max, min, min + y );
        break;
      case 1:
        y -= diff;
        color = new Color( max - y, min, max );
        break;
      case 2:
        y -= 2 * diff;
        color = new Color( min, min + y, max );
        break;
      case 3:
        y -= 3 * diff;
        color = new Color( min, max, max - y );
        break;
      case 4:
        y -= 4 * diff;
        color = new Color( min + y, max, min );
        break;
      case 5:
        y -= 5 * diff;
        color = new Color( max, max - y, min );
        break;
      default:
        break;
    }

    Graphics graphics = img.getGraphics();
    graphics.setColor( color );
    graphics.fillRect( 0, 0, img.getWidth(), img.getHeight() );

    // With no initials the image stays a plain colored square.
    if( value.isEmpty() )
    {
      return img;
    }
    ( (Graphics2D)graphics ).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    Font font = graphics.getFont();

    // optimize the font size
    TextLayout lay = null;
    double width = img.getWidth( null );
    double height = img.getHeight( null );
    float size = img.getHeight();
    // Width and height start at the full image size, so the loop always runs at least once and lay
    // is set before use. The font shrinks one point per round from 300 until both text bounds are
    // below 225 pixels.
    while( width >= img.getWidth( null ) * 0.75 || height >= img.getHeight( null ) * 0.75 )
    {
      font = font.deriveFont( --size );
      lay = new TextLayout( value, font, ((Graphics2D)graphics).getFontRenderContext() );
      width = lay.getBounds().getWidth();
      height = lay.getBounds().getHeight();
    }

    graphics.setFont( font );

    // paint string
    int offsetX = (int)( ( img.getWidth( null ) - width ) / 2 - lay.getBounds().getX() );
    int offsetY = (int)( ( img.getHeight( null ) + height ) / 2 );
    graphics.setColor( Color.WHITE );
    graphics.drawString( value, offsetX, offsetY );

    return img;
  }

  /**
   * generateInitials
   *
   * @param userDisplayName the display name
   * @return the initials
   */
  static String generateInitials( String userDisplayName )
  {
    // The name is split on spaces and hyphens. Each part contributes its first character plus any
    // later letter from A to Z, and the result is cut to three characters and uppercased. For
    // example, "Ann-Marie McDonald" gives A, M, M, D, which is cut to "AMM".
    String[] names = userDisplayName.split( " |-" );
    StringBuilder builder = new StringBuilder( names.length );
    for( String part : names )
    {
      if( !part.isEmpty() )
      {
        for( int i = 0; i < part.length(); i++ )
        {
          char ch = part.charAt( i );
          if( i == 0 || ( ch >= 'A' && ch <= 'Z' ) )
          {
            builder.append( ch );
          }
        }
      }
    }
    if( builder.length() > 3 )
    {
      builder.setLength( 3 );
    }
    return builder.toString().toUpperCase();
  }

}
