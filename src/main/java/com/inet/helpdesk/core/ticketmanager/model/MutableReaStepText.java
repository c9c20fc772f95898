package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Mutable REA step text, used in editing contexts.
 * <p>
 * <b>Not used in the storage layer, only in <i>editing contexts</i>!</b>
 *
 */
public class MutableReaStepText
{

  private String text;

  /**
   * Package-private, so code in this package can read or change it without the setter.
   */
  boolean htmlContent;

  /**
   * Constructor
   * 
   * @param text The REA Step text
   * @param htmlContent true if the text is html content
   */
  private MutableReaStepText( String text, boolean htmlContent )
  {
    // Null text becomes "", so getText never returns null.
    this.text = text == null ? "" : text;
    this.htmlContent = htmlContent;
  }

  public String getText()
  {
    return text;
  }

  /**
   * Get whether the REA Step text is HTML
   * 
   * @return True if the REA Step text is HTML
   */
  public boolean hasHtmlContent()
  {
    return htmlContent;
  }

  /**
   * Create a new {@link MutableReaStepText} based on a text and Html status
   * 
   * @param text The REA Step text
   * @param htmlContent true if the text is html content
   * @return The new {@link MutableReaStepText}
   */
  public static MutableReaStepText of( String text, boolean htmlContent )
  {
    return new MutableReaStepText( text, htmlContent );
  }

  /**
   * Create a new {@link MutableReaStepText} based on an existing value object
   * 
   * @param vo The value object
   * @return The new {@link MutableReaStepText}, with an empty non-HTML text if the value object is null
   */
  public static MutableReaStepText of( ReaStepTextVO vo )
  {
    if( vo == null )
    {
      return of( null, false );
    }
    // Text and HTML flag are taken over from the value object as they are, except that null text
    // becomes "".
    return new MutableReaStepText( vo.getText(), vo.hasHtmlContent() );
  }

  /**
   * Create a value object (VO) of the current state
   * 
   * @return The newly created {@link ReaStepTextVO}
   */
  public ReaStepTextVO toVO()
  {
    return ReaStepTextVO.of( text, htmlContent );
  }

  /**
   * Get whether the content is (still) HTML
   * 
   * @return True if the content is HTML
   */
  public boolean isHtml()
  {
    return htmlContent;
  }

  /**
   * Set whether the content is (still) HTML
   * 
   * @param isHtml True if the content is HTML
   */
  public void setIsHtml( boolean isHtml )
  {
    this.htmlContent = isHtml;
  }

  /**
   * Set the current text
   * 
   * @param text The current text
   */
  public void setText( String text )
  {
    // Null becomes "" here as well, so the text stays non-null after every change.
    this.text = text == null ? "" : text;
  }

  /**
   * @return a {@link MutableReaStepText} where the text is an empty String and {@link #hasHtmlContent()} returns false
   */
  public static MutableReaStepText empty()
  {
    return of( "", false );
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The constants 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + ( htmlContent ? 1231 : 1237 );
    result = prime * result + ( text == null ? 0 : text.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    MutableReaStepText other = (MutableReaStepText)obj;
    if( htmlContent != other.htmlContent )
    {
      return false;
    }
    if( text == null )
    {
      if( other.text != null )
      {
        return false;
      }
    }
    else if( !text.equals( other.text ) )
    {
      return false;
    }
    return true;
  }

}
